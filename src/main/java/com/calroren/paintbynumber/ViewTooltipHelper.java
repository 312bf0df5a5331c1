/*
 * Forwards tooltip text to the given color view's setTooltipText.
 */
package com.calroren.paintbynumber;

public final class ViewTooltipHelper {

    public static void setTooltip(MyColorView view, CharSequence tooltipText) {
        view.setTooltipText(tooltipText);
    }
}
