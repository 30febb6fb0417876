/*
 * Subclasses CollapsingToolbarLayout so that it consumes every touch event without processing it
 * and reports every trackball event as unhandled.
 */
package com.galsatia.hf.widget;

import android.content.Context;
import android.support.design.widget.CollapsingToolbarLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class JudgeCollapsingToolbarLayout extends CollapsingToolbarLayout {

    public JudgeCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public JudgeCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JudgeCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d("baok","JudgeCollapsingToolbarLayout:dispatchTouchEvent:\n");
        // Returning true without calling super marks the event handled, while neither this
        // layout's own touch handling nor any child ever sees it.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This class's dispatchTouchEvent never calls super, so that path does not reach here.
        Log.d("baok","JudgeCollapsingToolbarLayout:onInterceptTouchEvent:\n");
        return true;
    }
}
