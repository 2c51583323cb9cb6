/*
 * The view-side name of the app's static helpers. Every helper lives in AppUtils; this subclass
 * only lets callers reach them as ViewUtils.dpToPx, ViewUtils.runOnMainThread and so on.
 */
package com.garratro.billet.commonlib.utils;

public final class ViewUtils extends AppUtils {

    private ViewUtils() {
    }
}
