/*
 * Supplies the login screen's action name as the default target for the inherited base activity.
 */
package com.zalvono.dsvideo;

import com.zalvono.sylib.ui.app.AbsEmptyGuardActivity;

public class EmptyGuardActivity extends AbsEmptyGuardActivity {

    @Override
    public String getDefaultTargetActivityName() {
        return "com.zalvono.dsvideo.LOGIN";
    }
}
