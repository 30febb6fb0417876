/*
 * Holds one tab's fragment id plus title, icon and text colour resource ids; the constructor takes
 * icon before colour.
 */
package com.galsatia.hf.widget.tab;

public class TabBallItem {

    public int fragmentId;
    public int tabTitle;
    public int textColor;
    public int tabIcon;

    public TabBallItem(int fragmentId, int tabTitle, int tabIcon, int textColor) {
        this.fragmentId = fragmentId;
        this.tabTitle = tabTitle;
        this.tabIcon = tabIcon;
        this.textColor = textColor;
    }
}
