/*
 * Shows the outcome of a successful withdrawal using the userName and money extras that
 * WithdrawActivity puts in its intent. Any click reaching onClick closes the screen.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galsatia.hf.R

class WithdrawResultActivity : BaseActionBarActivity() {
    override fun onClick(v: View?) {
        super.onClick(v)
        finish()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_result)
        setCustomTitle(getString(R.string.result_detail))
        setLeftImage(R.mipmap.action_bar_close, this)
        findViewById<View>(R.id.close).setOnClickListener(this)
        val userNameView = findViewById<TextView>(R.id.username)
        val moneyView = findViewById<TextView>(R.id.money)
        // A missing extra gives null text, which shows as empty; the else branch runs only when
        // there is no intent at all.
        if (intent != null) {
            val userName = intent.getStringExtra("userName")
            val money = intent.getStringExtra("money")
            userNameView.text = userName
            moneyView.text = money
        } else finish()
    }
}
