/*
 * Subclasses AppBarLayout so that it takes every touch itself: dispatch rewrites each event to
 * ACTION_UP, interception always claims the event, and onTouchEvent swallows ACTION_MOVE while
 * handing other actions to AppBarLayout.
 */
package com.galsatia.hf.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class JudgeAppBarLayout extends AppBarLayout {

    public JudgeAppBarLayout(Context context) {
        super(context);
    }

    public JudgeAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d("baok","JudgeAppBarLayout:dispatchTouchEvent:\n");
        // The action is changed on the event object itself before super dispatch, so the
        // onTouchEvent reached from here sees ACTION_UP.
        ev.setAction(MotionEvent.ACTION_UP);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d("baok","JudgeAppBarLayout:onInterceptTouchEvent:\n");
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("baok","JudgeAppBarLayout:onTouchEvent:\n");
        return event.getAction() == MotionEvent.ACTION_MOVE ? true : super.onTouchEvent(event);
    }
}
