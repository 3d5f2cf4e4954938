// Stand-in for the QuickAction library's net.londatiga.android.ActionItem (not served here): one
// entry of a QuickAction popup (title, optional icon, action id).
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

    private String mTitle;
    private Drawable mIcon;
    private int mActionId = -1;

    public ActionItem() {
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public void setActionId(int actionId) {
        mActionId = actionId;
    }
}
