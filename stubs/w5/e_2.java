/*
 * Stand-in for a minified Google Play services internal (play-services-base: the Handler its
 * clients post to), not the real code. Written from its subclass e5.c1_2.
 */
package w5;

import android.os.Handler;
import android.os.Looper;

/** A Handler bound to the given looper. */
public class e_2 extends Handler {

    public e_2(Looper looper) {
        super(looper);
    }
}
