/*
 * Fills a result screen with the values of a CalculatorModel passed through the fragment's
 * arguments. A "more" flag decides whether the detail section is visible. The detail button
 * forwards the host activity's INFO extra to ForceCalculatorResultInfoActivity. The button does
 * that only when the host is a ForceCalculatorResultActivity.
 */
package com.galsatia.hf.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.activity.ForceCalculatorResultActivity
import com.galsatia.hf.activity.ForceCalculatorResultInfoActivity
import com.galsatia.hf.model.CalculatorModel
import com.galsatia.hf.widget.NoPaddingTextView

class ForceCalculatorResultFragment : BaseFragment() {

    companion object {
        /**
         * Stores the model as a Parcelable and the flag in the arguments. onCreateView reads both
         * back under the same keys.
         */
        private fun newInstance(model: CalculatorModel, more: Boolean): ForceCalculatorResultFragment {
            val fragment = ForceCalculatorResultFragment()
            val bundle = Bundle()
            bundle.putParcelable("model", model)
            bundle.putBoolean("more", more) // 更多按钮
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = attachView(inflater!!, R.layout.fragment_calculator_result_fragment)
        // The value is read untyped and checked with is below. A missing model, or one of another
        // type, leaves the text views unfilled instead of throwing.
        val model = arguments!!["model"]
        // Defaults to false, so the detail section stays hidden when the flag is absent.
        val more = arguments!!.getBoolean("more", false)

        val unit = v.findViewById<TextView>(R.id.unit)
        val singleProfitCny = v.findViewById<NoPaddingTextView>(R.id.single_profit_cny)
        val produceBtc = v.findViewById<TextView>(R.id.produce_btc)
        val produceCny = v.findViewById<TextView>(R.id.produce_cny)
        val electricityFeesBtc = v.findViewById<TextView>(R.id.electricity_fees_btc)
        val electricityFeesCny = v.findViewById<TextView>(R.id.electricity_fees_cny)
        val profitBtc = v.findViewById<TextView>(R.id.profit_btc)
        val profitCny = v.findViewById<TextView>(R.id.profit_cny)
        val detailHint = v.findViewById<TextView>(R.id.detail_hint)

        if (model is CalculatorModel) {
            // detailHint takes singleProfitBtc and the large singleProfitCny view takes number.
            // The other fields map in pairs: BTC values go to the *_btc views and CNY values to
            // the *_cny views.
            detailHint.text = model.singleProfitBtc
            singleProfitCny.text = model.number
            // append keeps the label already in the view and adds the company in parentheses. For
            // example, a label "Output" with company "T" becomes "Output ( T )".
            unit.append(" ( ${model.company} )")
            produceBtc.text = model.produceBtc
            produceCny.text = model.produceCny
            electricityFeesBtc.text = model.electricityFeesBTC
            electricityFeesCny.text = model.electricityFeesCny
            profitBtc.text = model.profitBTC
            profitCny.text = model.profitCny
        }

        val detailLayout = v.findViewById<View>(R.id.detail_layout)
        if (more) {
            detailLayout.visibility = View.VISIBLE
        } else {
            detailLayout.visibility = View.GONE
        }

        // The listener is attached whatever the more flag is.
        v.findViewById<View>(R.id.detail).setOnClickListener {
            // Opens the info screen with the text passed to the host activity
            if (activity != null && activity is ForceCalculatorResultActivity) {
                val resultActivity = activity as ForceCalculatorResultActivity
                // Throws if the host's intent lacks the extra under INFO.
                ForceCalculatorResultInfoActivity.start(resultActivity, resultActivity.intent.getStringExtra(ForceCalculatorResultActivity.INFO)!!)
            }
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
