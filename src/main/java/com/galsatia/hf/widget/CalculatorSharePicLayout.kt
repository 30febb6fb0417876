/*
 * Builds the content of a calculator share picture: the constructors inflate a fixed layout into
 * this LinearLayout and keep references to its text fields, which the public setters then fill.
 * The references are nullable because inflation only happens when the context yields a
 * LayoutInflater. If it does not, every setter does nothing.
 */
package com.galsatia.hf.widget

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galsatia.hf.R
import com.galsatia.hf.utils.DisplayUtil

class CalculatorSharePicLayout : LinearLayout {

    private var shareInfoTitle: TextView? = null
    private var shareInfo1: TextView? = null
    private var shareInfo2: TextView? = null

    var shareBtc: TextView? = null
    private var shareBtcCny: TextView? = null

    constructor(context: Context) : super(context) {
        inflateViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateViews(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateViews(context)
    }

    /**
     * Passing this as the root attaches the inflated children here, so the returned view is this
     * layout itself and bindViews searches it.
     */
    private fun inflateViews(context: Context?) {
        val layoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        if (layoutInflater != null && layoutInflater is LayoutInflater) {
            val layout = layoutInflater.inflate(R.layout.calculator_share_layout, this)
            bindViews(layout)
        }
    }

    private fun bindViews(layout: View) {
        shareBtc = layout.findViewById(R.id.share_btc)
        shareBtcCny = layout.findViewById(R.id.share_btc_cny)
        shareInfoTitle = layout.findViewById(R.id.share_info_title)
        shareInfo1 = layout.findViewById(R.id.share_info_1)
        shareInfo2 = layout.findViewById(R.id.share_info_2)
    }

    /**
     * Appends the unit to the amount and sizes only the unit at 16dp. For example, "0.5" and "BTC"
     * give "0.5BTC", where BTC is drawn at 16dp and 0.5 keeps the view's own text size. The span
     * is set on the unit builder before appending, so it covers just the unit characters.
     */
    private fun setShareBtcText(btc: String, btcUnit: String) {
        val btcBuilder = SpannableStringBuilder(btc)
        val btcUnitBuilder = SpannableStringBuilder(btcUnit)
        val sizeSpan = AbsoluteSizeSpan(DisplayUtil.dp2px(context, 16f))
        btcUnitBuilder.setSpan(sizeSpan, 0, btcUnitBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        btcBuilder.append(btcUnitBuilder)
        shareBtc?.text = btcBuilder
    }

    fun setShareBtcCny(shareBtcCny: String) {
        this.shareBtcCny?.text = shareBtcCny
    }

    fun setShareInfoTitle(shareInfoTitle: String) {
        this.shareInfoTitle?.text = shareInfoTitle
    }

    fun setShareInfo1(shareInfo1: String) {
        this.shareInfo1?.text = shareInfo1
    }

    fun setShareInfo2(shareInfo2: String) {
        this.shareInfo2?.text = shareInfo2
    }
}
