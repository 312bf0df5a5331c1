/*
 * show calls the caller's processOk right away for either feature, so the gated action always
 * proceeds, and processCancel is never called from here.
 */
package com.calroren.paintbynumber;

import android.app.Activity;

public class Monetization {
    enum FEATURES { MORE_COLORS, SEND_ZIP }

    public interface IFeatureProcess {
        void processOk(Activity activity);
        void processCancel(Activity activity);
    }

    public static void initInter(Activity activity) {
    }

    public static void showInter(Activity activity) {
    }

    static public void show(Activity activity, FEATURES feature, IFeatureProcess fproc) {
        fproc.processOk(activity);
    }
}
