/*
 * Draws an on/off switch whose only drawing state is `progress`, the thumb position from 0 to 1.
 * The `isChecked` setter is the single place the state changes. It moves `progress` toward 0 or 1
 * and then tells the listener. `toggle` and `performClick` both go through it, so clicks and code
 * behave the same. Setting the current value again does nothing and reports nothing. While
 * detached or not yet laid out, the thumb jumps straight to its end, and detaching snaps it to
 * match `isChecked`.
 */
package com.galsatia.hf.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.galsatia.hf.utils.DisplayUtil

/**
 * An on/off switch: a rounded track with a round thumb that slides to the right when checked.
 * A click toggles it; every change of state, by click or by [isChecked], is reported to the
 * [OnCheckedChangeListener]. A disabled switch is drawn faded and ignores clicks.
 */
class SwitchButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * The listener gets the switch itself, so it reads the new state from `isChecked`.
     */
    interface OnCheckedChangeListener {
        fun onCheckedChanged(b: SwitchButton?)
    }

    /**
     * Holds one listener only; setting another replaces it.
     */
    private var listener: OnCheckedChangeListener? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val uncheckedColor = Color.parseColor("#E5E5E5")
    private val checkedColor = Color.parseColor("#4CD864")
    private val thumbColor = Color.WHITE
    /**
     * Gap in pixels between the thumb's edge and the track's edge, converted once from 2 dp.
     */
    private val thumbInset = DisplayUtil.dp2px(context, 2f).toFloat()

    /** Thumb position, 0 = left (off) to 1 = right (on). */
    private var progress = 0f
    /**
     * Kept so that a later change or a detach can cancel a running animation; otherwise two
     * animators would both write `progress`.
     */
    private var animator: ValueAnimator? = null

    var isChecked: Boolean = false
        set(value) {
            // Leaving early on an unchanged value keeps a repeated set from restarting the
            // animation or calling the listener twice.
            if (field == value) {
                return
            }
            field = value
            // The animation starts before the listener runs, so the listener sees the new
            // `isChecked` while the thumb is still moving.
            animateThumb(if (value) 1f else 0f)
            listener?.onCheckedChanged(this)
        }

    init {
        // Clickable, so the view's own touch handling ends in `performClick`.
        isClickable = true
        isFocusable = true
    }

    fun setOnCheckedChangeListener(l: OnCheckedChangeListener?) {
        listener = l
    }

    fun toggle() {
        isChecked = !isChecked
    }

    /**
     * Toggles before `super`, so an OnClickListener called from `super.performClick` already sees
     * the new state.
     */
    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Alpha fades the whole view, track and thumb together.
        alpha = if (enabled) 1f else 0.5f
    }

    private fun animateThumb(target: Float) {
        // A cancelled ValueAnimator leaves `progress` where it stopped, and the new animation
        // starts from there. A quick second tap therefore reverses from mid-way.
        animator?.cancel()
        // With no window or no width, no frame would show the animation, so the end position is
        // set at once.
        if (!isAttachedToWindow || width == 0) {
            progress = target
            invalidate()
            return
        }
        // Always lasts 200 ms, however far it goes: reversing from 0.6 to 0 takes as long as 1 to
        // 0.
        val a = ValueAnimator.ofFloat(progress, target)
        a.duration = 200
        a.addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
        animator = a
        a.start()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        // Any animation cut short here would leave the thumb stranded, so it is placed at its
        // final position.
        progress = if (isChecked) 1f else 0f
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // `resolveSize` keeps an exact size from the parent, caps the wanted 51 × 31 dp plus
        // padding at an at-most size, and uses it unchanged otherwise.
        val w = resolveSize(DisplayUtil.dp2px(context, 51f) + paddingLeft + paddingRight, widthMeasureSpec)
        val h = resolveSize(DisplayUtil.dp2px(context, 31f) + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (width - paddingRight).toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val h = bottom - top
        // Padding larger than the view leaves nothing to draw.
        if (right <= left || h <= 0) {
            return
        }
        // Half the content height, so both ends of the track are semicircles.
        val radius = h / 2
        // Track, its colour blended from off to on as the thumb moves.
        paint.color = blend(uncheckedColor, checkedColor, progress)
        rect.set(left, top, right, bottom)
        canvas.drawRoundRect(rect, radius, radius, paint)
        // Thumb.
        val thumbRadius = radius - thumbInset
        // The thumb centre runs from `left + radius` to `right - radius`. With a 51 dp by 31 dp
        // box, radius is 15.5 and travel is 20, so `progress` 0.5 puts it 25.5 from `left`.
        val cx = left + radius + (right - left - 2 * radius) * progress
        paint.color = thumbColor
        canvas.drawCircle(cx, top + radius, thumbRadius, paint)
    }

    /**
     * Mixes each RGB channel linearly, truncating toward zero, and the result is opaque. From 200
     * to 100 at t = 0.25, a channel gives 200 + (-25) = 175.
     */
    private fun blend(from: Int, to: Int, t: Float): Int {
        val r = Color.red(from) + ((Color.red(to) - Color.red(from)) * t).toInt()
        val g = Color.green(from) + ((Color.green(to) - Color.green(from)) * t).toInt()
        val b = Color.blue(from) + ((Color.blue(to) - Color.blue(from)) * t).toInt()
        return Color.rgb(r, g, b)
    }
}
