/*
 * Supplies a fixed list of two tabs and builds their buttons for TabBallGroup, acting as both its
 * view factory and its check interceptor. Each item's fragment id becomes its button's view id, so
 * ids passed to check and onCheckedChanged equal the Fragments constants. The interceptor allows
 * every change.
 */
package com.galsatia.hf.widget.tab;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RadioGroup;

import com.galsatia.hf.R;
import com.galsatia.hf.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class TabBallDataProvider implements TabBallGroup.ViewFactory, TabBallGroup.ITabBallCheckInterceptor {

    public static class Fragments{
        public static final int FRAGMENT_FORTUNE = 0;
        public static final int FRAGMENT_MY_SELF = 1;
    }

    private Context mContext;

    /**
     * List order is tab order; the list is filled in the constructor.
     */
    private List<TabBallItem> mTabBallItemList = new ArrayList<>();

    public TabBallDataProvider(Context context) {
        this.mContext = context;
        init();
    }

    /**
     * Each call appends both items again, so a second call leaves four entries.
     */
    public void init() {
        initTabBallItems();
    }

    public List<TabBallItem> getTabBallItems() {
        return mTabBallItemList;
    }


    /**
     * 写死传入的Item
     */
    private void initTabBallItems() {
        addNewFragmentInfo(Fragments.FRAGMENT_FORTUNE, R.string.main_tab_fortune,  R.drawable.tab_fortune_selector, R.color.main_title_tab_color);
        addNewFragmentInfo(Fragments.FRAGMENT_MY_SELF, R.string.main_tab_my,  R.drawable.tab_my_selector, R.color.main_title_tab_color);
    }

    public void addNewFragmentInfo(int fragmentId, int titleId, int drawableId, int textColor) {
        mTabBallItemList.add(new TabBallItem(fragmentId, titleId, drawableId, textColor));
    }

    public int getCounts() {
        return mTabBallItemList != null ? mTabBallItemList.size() : 0;
    }

    public int getCheckIndex(int index) {
        // TabBallGroup.initTabs adds one button per item and no centre button between them, so a
        // tab's index is its child's index; shifting the indices past the middle by one would
        // point at a child that does not exist.
        return index;
    }

    @Override
    public TabBallButton makeView(TabBallItem tabBallItem) {
        TabBallButton button = null;
        // Returns null when mContext is null.
        if (mContext != null && mTabBallItemList != null) {

            button = new TabBallButton(mContext);
            //设置文本
            if (tabBallItem.tabTitle != -1) button.setText(tabBallItem.tabTitle);
            //设置大小
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            //设置内边距
            button.setPadding(0, DisplayUtil.dp2px(mContext, 8), 0, 0);
            //设置icon
            button.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(tabBallItem.tabIcon), null, null);
            //设置颜色
            button.setTextColor(mContext.getResources().getColorStateList(tabBallItem.textColor));
            //设置ID
            button.setId(tabBallItem.fragmentId);
        }
        return button;
    }

    /**
     * Never vetoes, so TabBallGroup forwards every checked change.
     */
    @Override
    public boolean allowCheckedChange(RadioGroup group, int checkedId) {
        return true;
    }
}
