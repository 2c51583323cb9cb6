/*
 * Stand-in for the Android support library class hellocharts calls, not the real library: only
 * the member hellocharts' chart views call, delegating to the androidx equivalent.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        androidx.core.view.ViewCompat.postInvalidateOnAnimation(view);
    }
}
