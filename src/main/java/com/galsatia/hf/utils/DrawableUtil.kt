package com.galsatia.hf.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import android.widget.TextView

/**
 * Builds checked-state colours and drawables for tab buttons.
 */
object DrawableUtil {

    private fun isSet(id: Int) = id != 0 && id != -1

    /**
     * Text colours: the selected colour while checked, the normal colour otherwise (both colour
     * resource ids).
     */
    @JvmStatic
    fun createCheckedColorStateList(context: Context, normalColorId: Int, selectedColorId: Int): ColorStateList {
        val normal = ContextCompat.getColor(context, normalColorId)
        val selected = ContextCompat.getColor(context, selectedColorId)
        return ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(selected, normal))
    }

    /**
     * A drawable showing the selected drawable while checked and the normal one otherwise.
     */
    private fun createCheckedDrawable(context: Context, normalId: Int, selectedId: Int): Drawable? {
        val normal = if (isSet(normalId)) ContextCompat.getDrawable(context, normalId) else null
        val selected = if (isSet(selectedId)) ContextCompat.getDrawable(context, selectedId) else null
        if (normal == null && selected == null) {
            return null
        }
        val states = StateListDrawable()
        if (selected != null) {
            states.addState(intArrayOf(android.R.attr.state_checked), selected)
        }
        states.addState(intArrayOf(), normal ?: selected)
        return states
    }

    /**
     * Puts the top drawable of a tab button: [drawableId] when given, else a checked/unchecked
     * pair built from [topNormalId] and [topSelectedId]; then the checked text colours when both
     * colour ids are given.
     */
    @JvmStatic
    fun setCompoundDrawablesWithIntrinsicBounds(context: Context, view: TextView, drawableId: Int, topNormalId: Int,
                                                topSelectedId: Int, normalColorId: Int, selectedColorId: Int) {
        val top = if (isSet(drawableId)) ContextCompat.getDrawable(context, drawableId)
        else createCheckedDrawable(context, topNormalId, topSelectedId)
        view.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null)
        if (isSet(normalColorId) && isSet(selectedColorId)) {
            view.setTextColor(createCheckedColorStateList(context, normalColorId, selectedColorId))
        }
    }
}
