// Stand-in for ImmersionBar (com.gyf.barlibrary), the status-bar helper library, which is not
// served for the support library. It does the status-bar work itself on the window of the
// activity, fragment or dialog it is bound to: bar colour, transparent bar, dark status-bar icons
// and fitsSystemWindows of the content view. Only the members this app calls exist.
package com.gyf.barlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class ImmersionBar {
    private Context mContext;
    private Window mWindow;

    private int mStatusBarColor = Color.TRANSPARENT;
    private boolean mStatusBarColorSet = false;
    private boolean mTransparent = false;
    private boolean mDarkFont = false;
    private Boolean mFitsSystemWindows = null;

    private ImmersionBar(Context context, Window window) {
        this.mContext = context;
        this.mWindow = window;
    }

    /** Binds to the window of the activity. */
    public static ImmersionBar with(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        return new ImmersionBar(activity, activity.getWindow());
    }

    /** Binds to the window of the activity the fragment is attached to. */
    public static ImmersionBar with(Fragment fragment) {
        if (fragment == null || fragment.getActivity() == null) {
            throw new IllegalArgumentException("fragment is not attached to an activity");
        }
        return with(fragment.getActivity());
    }

    /** Binds to the window of a dialog shown by a (dialog) fragment. */
    public static ImmersionBar with(Fragment fragment, Dialog dialog) {
        Context context = fragment != null && fragment.getActivity() != null ? fragment.getActivity()
                : dialog != null ? dialog.getContext() : null;
        if (context == null) {
            throw new IllegalArgumentException("fragment is not attached and the dialog is null");
        }
        Window window = dialog != null ? dialog.getWindow() : fragment.getActivity().getWindow();
        return new ImmersionBar(context, window);
    }

    /** Dark (true) or light (false) status-bar icons and text. */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont) {
        mDarkFont = isDarkFont;
        return this;
    }

    /** Status-bar colour from a colour resource id. */
    public ImmersionBar statusBarColor(int colorRes) {
        mStatusBarColor = ContextCompat.getColor(mContext, colorRes);
        mStatusBarColorSet = true;
        mTransparent = false;
        return this;
    }

    /** A transparent status bar that the content draws under. */
    public ImmersionBar transparentStatusBar() {
        mTransparent = true;
        mStatusBarColor = Color.TRANSPARENT;
        return this;
    }

    /** Whether the content view keeps clear of the status bar. */
    public ImmersionBar fitsSystemWindows(boolean fits) {
        mFitsSystemWindows = fits;
        return this;
    }

    /** Applies the settings to the window. */
    public void init() {
        if (mWindow == null) {
            return;
        }
        View decor = mWindow.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (mTransparent) {
                mWindow.setStatusBarColor(Color.TRANSPARENT);
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                if (mStatusBarColorSet) {
                    mWindow.setStatusBarColor(mStatusBarColor);
                }
                flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
        } else if (mTransparent) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mDarkFont) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        decor.setSystemUiVisibility(flags);
        if (mFitsSystemWindows != null) {
            View content = decor.findViewById(android.R.id.content);
            if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
                View child = ((ViewGroup) content).getChildAt(0);
                child.setFitsSystemWindows(mFitsSystemWindows);
            }
        }
    }

    /** Releases the window and context this bar was bound to. */
    public void destroy() {
        mWindow = null;
        mContext = null;
    }

    /** Height of the status bar in pixels, 0 when the system does not define it. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Moves a title bar below a transparent status bar: its top padding, and a fixed height, grow
     * by the status-bar height.
     */
    public static void setTitleBar(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        int height = getStatusBarHeight(activity);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.height > 0) {
            lp.height += height;
            view.setLayoutParams(lp);
        }
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height,
                view.getPaddingRight(), view.getPaddingBottom());
    }
}
