/*
 * Records which screens the user opens: attach notes the host a screen fragment was attached to,
 * track notes a screen view. The last screen and the number of views are kept in memory for the
 * running process.
 */
package app.tracking;

import android.content.Context;

public final class ScreenTracker {

    private static String lastScreen;
    private static int viewCount;

    private ScreenTracker() {
    }

    /**
     * A screen was attached to the given host.
     */
    public static synchronized void attach(Context context) {
        lastScreen = context.getClass().getSimpleName();
    }

    /**
     * A screen was shown in the given context.
     */
    public static synchronized void track(Context context) {
        lastScreen = context.getClass().getSimpleName();
        viewCount++;
    }

    public static synchronized String getLastScreen() {
        return lastScreen;
    }

    public static synchronized int getViewCount() {
        return viewCount;
    }
}
