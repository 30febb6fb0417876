/*
 * A horizontal, bottom-aligned RadioGroup that builds one equally weighted button per TabBallItem
 * through its ViewFactory. It listens to its own checked changes, lets an interceptor, when
 * present, veto them, and forwards allowed ones to the listener given to
 * setOnCheckedChangeListener. setFactory must be called before initTabs, and checkIndex works only
 * after tabs exist.
 */
package com.galsatia.hf.widget.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioGroup;

import java.util.List;

/**
 * 设置中心按钮的TAB
 */
public class TabBallGroup extends RadioGroup implements RadioGroup.OnCheckedChangeListener, View.OnClickListener{

    private OnCheckedChangeListener mOuterChangedListener;
    private View.OnClickListener mOuterOnClickListener;
    private ViewFactory mFactory;
    private ITabBallCheckInterceptor mTabBallCheckInterceptor;

    public interface ViewFactory {
        /** 通过一个TabBallItem生成TabBallButton */
        TabBallButton makeView(TabBallItem tabBallItem);
    }

    public interface ITabBallCheckInterceptor {
        /** 是否允许改变Tab */
        boolean allowCheckedChange(RadioGroup group, int checkedId);
    }

    public TabBallGroup(Context context) {
        this(context, null);
    }

    public TabBallGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.BOTTOM);
        // Calls super because this class's override only stores an outer listener; this way
        // RadioGroup itself reports changes to onCheckedChanged.
        super.setOnCheckedChangeListener(this);
    }

    /**
     * 内部创建所有Tab
     */
    public void initTabs(List<TabBallItem> tabs ){
        // Lists with fewer than two items, empty or null included, return early and keep the
        // existing children.
        if (tabs == null || tabs.isEmpty() || tabs.size() < 2) return;
        this.removeAllViews();
        for (int i=0; i<tabs.size(); i++) {
            // Width 0 with weight 1 splits the row equally; for example, two tabs each take half.
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0,LayoutParams.MATCH_PARENT, 1);
            TabBallButton tbb = mFactory.makeView(tabs.get(i));
            // MATCH_PARENT is -1 here, used as the child index, which appends the button at the
            // end.
            this.addView(tbb, LayoutParams.MATCH_PARENT, lp);
        }
    }

    public void checkIndex(int index){
        // index must be non-negative; values at or past the child count are ignored.
        if(index < getChildCount()) {
            int checkIndex = index;
            if (mFactory != null && mFactory instanceof TabBallDataProvider) {
                TabBallDataProvider tabBallDataProvider = (TabBallDataProvider) mFactory;
                checkIndex = tabBallDataProvider.getCheckIndex(index);
            }
            this.check(this.getChildAt(checkIndex).getId());
        }
    }

    /**
     * 重写自身的改变事件
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (mTabBallCheckInterceptor != null ) {
            // A veto only stops forwarding: RadioGroup has already checked the new button.
            if (!mTabBallCheckInterceptor.allowCheckedChange(group, checkedId)) {
                return;
            }
        }
        if(mOuterChangedListener != null) {
            mOuterChangedListener.onCheckedChanged(group, checkedId);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOuterChangedListener = listener;
    }

    /**
     * 设置Item的View生成
     */
    public TabBallGroup setFactory(ViewFactory factory) {
        this.mFactory = factory;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (mOuterOnClickListener != null) {
            mOuterOnClickListener.onClick(v);
        }
    }
}
