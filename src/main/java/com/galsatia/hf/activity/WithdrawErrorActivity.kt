/*
 * Shows the failed-withdrawal screen. Both the close view and the left image get this activity as
 * their listener, and any click reaching onClick finishes it.
 */
package com.galsatia.hf.activity

import android.os.Bundle
import android.view.View
import com.galsatia.hf.R

class WithdrawErrorActivity : BaseActionBarActivity() {
    override fun onClick(v: View?) {
        super.onClick(v)
        finish()
    }
    
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_error)
        setCustomTitle(getString(R.string.result_detail))
        setLeftImage(R.mipmap.action_bar_close, this)
        findViewById<View>(R.id.close).setOnClickListener(this)
    }
}
