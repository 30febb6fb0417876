/*
 * A centred, clickable and focusable radio button for one tab. The five-id setter records its
 * resource ids and has DrawableUtil build the icons and colours; setTextColor() later rebuilds the
 * checked colour list from the recorded colour ids, so it has effect only after that setter.
 * setTabMark stores a string and requests a redraw.
 */
package com.galsatia.hf.widget.tab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.Gravity;

import com.galsatia.hf.utils.DrawableUtil;

public class TabBallButton extends AppCompatRadioButton {

    private Context mContext;
    private Paint mPaint;
    private String mark;

    private int mDrawableId;
    private int mTopNormalId;
    private int mTopSelectedId;
    private int mNormalColorId;
    private int mSelectedColorId;

    public TabBallButton(Context context) {
        this(context, null);
    }

    public TabBallButton(Context context, AttributeSet attrs) {
        // The two-argument form passes android.R.attr.textStyle as the default style attribute to
        // the three-argument constructor.
        this(context, attrs, android.R.attr.textStyle);
    }

    public TabBallButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        this.setClickable(true);
        this.setFocusable(true);
        mContext = context;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setTabMark(String mark) {
        this.mark = mark;

        invalidate();
    }

    public void setTextColor() {
        // Both 0 and -1 count as unset; if either colour id is unset, for example selectedColorId
        // 0, the text colour is left as it was.
        if (mNormalColorId != -1 && mNormalColorId != 0 && mSelectedColorId != -1 && mSelectedColorId != 0) {
            ColorStateList colorStateList = DrawableUtil.createCheckedColorStateList(mContext, mNormalColorId, mSelectedColorId);
            this.setTextColor(colorStateList);
        }
    }

    public void setCompoundDrawablesWithIntrinsicBounds(int drawableId, int topNormalId, int topSelectedId, int normalcolorId, int selectedColorId) {
        this.mDrawableId = drawableId;
        this.mTopNormalId = topNormalId;
        this.mTopSelectedId = topSelectedId;
        this.mNormalColorId = normalcolorId;
        this.mSelectedColorId = selectedColorId;
        DrawableUtil.setCompoundDrawablesWithIntrinsicBounds(mContext, this, drawableId, topNormalId, topSelectedId, normalcolorId, selectedColorId);
    }
}
