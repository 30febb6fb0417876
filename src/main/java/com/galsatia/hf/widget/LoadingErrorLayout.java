/*
 * Shows one of three inflated status panels (loading, error and empty) or a separately bound
 * content view inside a LinearLayout. init inflates the panels once and keeps references to them;
 * setStatus and its five shorthands then switch their visibilities, and the setters fill in text
 * and images by id. Tapping the error panel calls OnRefreshListener.refresh; setStatus wires that
 * click only for SHOW_ERROR, though init also wires it at construction.
 */
package com.galsatia.hf.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsatia.hf.R;

public class LoadingErrorLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Values accepted by setStatus; any other int matches no case and leaves every view as it was.
     */
    public static final int SHOW_LOADING = 0;
    public static final int SHOW_ERROR = 1;
    public static final int SHOW_VIEW = 2;
    public static final int SHOW_NULL = 3;
    public static final int HIDE = 4;

    /**
     * Panel references stay null when no inflater is returned or the id is missing from the
     * layout; setStatus skips null ones.
     */
    private View mErrorLayout;
    private View mLoadView;
    private View mLoadingLayout;
    private View mNullLayout;
    private TextView mErrorText;

    /**
     * Receives refresh calls from onClick; null means taps on the error panel do nothing.
     */
    public OnRefreshListener mOnRefreshListener;

    public LoadingErrorLayout(Context context) {
        super(context);
        init(context);
    }

    public LoadingErrorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingErrorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from every constructor, so the panels exist before any status call; calling it again
     * would add a second inflated copy and point the fields at the new copy.
     */
    public void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            // With a null parent the root's XML layout params are dropped, which is why explicit
            // params of -1 by -1, MATCH_PARENT in both directions, are supplied when adding it.
            View rootView = layoutInflater.inflate(R.layout.loading, null);
            addView(rootView, new LayoutParams(-1, -1));
            mLoadingLayout = rootView.findViewById(R.id.loading_layout);
            mErrorLayout = rootView.findViewById(R.id.error_layout);
            mNullLayout = rootView.findViewById(R.id.null_layout);
            mErrorText = (TextView) rootView.findViewById(R.id.error_text);
            // The error panel is clickable from construction, before any setStatus call.
            mErrorLayout.setOnClickListener(this);
        }
    }

    /**
     * The content view is only shown for SHOW_VIEW and hidden for every other status. It must be
     * bound before those calls to be affected.
     */
    public void bindLoadView(View view) {
        mLoadView = view;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.mOnRefreshListener = listener;
    }

    /**
     * Each of these five shorthands only forwards its matching constant to setStatus.
     */
    public void showData() {
        setStatus(SHOW_VIEW);
    }

    public void showError() {
        setStatus(SHOW_ERROR);
    }

    public void showNull() {
        setStatus(SHOW_NULL);
    }

    public void hide() {
        setStatus(HIDE);
    }

    public void showLoading() {
        setStatus(SHOW_LOADING);
    }

    /**
     * Exactly one panel ends up visible. HIDE hides all of them.
     */
    public void setStatus(int status) {
        // For example, setStatus(SHOW_NULL) leaves only mNullLayout visible, while setStatus(7)
        // changes nothing because the switch has no default.
        switch(status) {
            case SHOW_LOADING:
                if (this.mLoadView != null) {
                    this.mLoadView.setVisibility(View.GONE);
                }

                if (this.mErrorLayout != null) {
                    this.mErrorLayout.setVisibility(View.GONE);
                    // The refresh click is detached whenever the error panel is hidden and
                    // attached again only for SHOW_ERROR.
                    this.mErrorLayout.setOnClickListener(null);
                }

                if (this.mNullLayout != null) {
                    this.mNullLayout.setVisibility(View.GONE);
                }

                if (this.mLoadingLayout != null) {
                    this.mLoadingLayout.setVisibility(View.VISIBLE);
                }
                break;
            case SHOW_ERROR:
                if (this.mLoadView != null) {
                    this.mLoadView.setVisibility(View.GONE);
                }

                if (this.mErrorLayout != null) {
                    this.mErrorLayout.setVisibility(View.VISIBLE);
                    // Reattaching this class as the listener lets onClick forward taps to
                    // mOnRefreshListener.
                    this.mErrorLayout.setOnClickListener(this);
                }

                if (this.mLoadingLayout != null) {
                    this.mLoadingLayout.setVisibility(View.GONE);
                }

                if (this.mNullLayout != null) {
                    this.mNullLayout.setVisibility(View.GONE);
                }
                break;
            case SHOW_VIEW:
                if (this.mLoadView != null) {
                    this.mLoadView.setVisibility(View.VISIBLE);
                }

                if (this.mErrorLayout != null) {
                    this.mErrorLayout.setVisibility(View.GONE);
                    this.mErrorLayout.setOnClickListener(null);
                }

                if (this.mLoadingLayout != null) {
                    this.mLoadingLayout.setVisibility(View.GONE);
                }

                if (this.mNullLayout != null) {
                    this.mNullLayout.setVisibility(View.GONE);
                }
                break;
            case SHOW_NULL:
                if (this.mLoadView != null) {
                    this.mLoadView.setVisibility(View.GONE);
                }

                if (this.mErrorLayout != null) {
                    this.mErrorLayout.setVisibility(View.GONE);
                    this.mErrorLayout.setOnClickListener(null);
                }

                if (this.mLoadingLayout != null) {
                    this.mLoadingLayout.setVisibility(View.GONE);
                }

                if (this.mNullLayout != null) {
                    this.mNullLayout.setVisibility(View.VISIBLE);
                }
                break;
            // As the last case it needs no break; it also hides the bound content view.
            case HIDE:
                if (this.mLoadView != null) {
                    this.mLoadView.setVisibility(View.GONE);
                }

                if (this.mErrorLayout != null) {
                    this.mErrorLayout.setVisibility(View.GONE);
                    this.mErrorLayout.setOnClickListener(null);
                }

                if (this.mLoadingLayout != null) {
                    this.mLoadingLayout.setVisibility(View.GONE);
                }

                if (this.mNullLayout != null) {
                    this.mNullLayout.setVisibility(View.GONE);
                }
        }

    }

    /**
     * Precondition: the null_layout panel must have been found in init, since mNullLayout is used
     * without a check.
     */
    public void setNullListener(View.OnClickListener l) {
        mNullLayout.setOnClickListener(l);
    }

    public void setNullImage(int img) {
        findSetImage(R.id.null_img, img);
    }

    public void setNullText(String str) {
        findSetText(R.id.null_text, str);
    }

    public void setNullTextHint(String str) {
        findSetText(R.id.null_text_hint, str);
    }

    public void setErrorText(String s) {
        findSetText(R.id.error_text , s);
    }

    public void setErrorImage(int img) {
        findSetImage(R.id.error_img, img);
    }

    /**
     * Looks the id up anywhere below this layout; an id that is not found is ignored, and a found
     * view is made visible even if the layout hid it.
     */
    private void findSetText(int id, String str) {
        TextView nullText = (TextView) findViewById(id);
        if (nullText != null) {
            nullText.setText(str);
            nullText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * img is a drawable resource id; as in findSetText a missing view is ignored, but visibility
     * is left untouched.
     */
    private void findSetImage(int id, int img) {
        ImageView nullImg = (ImageView) findViewById(id);
        if (nullImg != null) {
            nullImg.setImageResource(img);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the error panel is given this listener here, so this runs on error-panel taps and
        // does nothing without a refresh listener.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.refresh();
        }
    }

    /**
     * Implemented by the owner to reload data when the user taps the error panel.
     */
    public interface OnRefreshListener {
        public void refresh();
    }
}
