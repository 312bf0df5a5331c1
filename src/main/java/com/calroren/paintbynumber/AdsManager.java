/*
 * Provides ad and contest hooks that do nothing; show displays no ad and at once calls the
 * callback's processOk with the activity.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.content.Context;

public class AdsManager {
    static public void huaweiDummyContestDlg(Activity act, boolean bHuaweiDummyContest) {

    }

    public static void initOnStart(Context context) {

    }

    public static void show(Activity act, Monetization.FEATURES plus_editor_palette, Monetization.IFeatureProcess featureProcess) {
        featureProcess.processOk(act);

    }
}
