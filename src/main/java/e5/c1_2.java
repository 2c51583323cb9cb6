/*
 * Dispatches Message objects for the client held in b by their what code. A message whose arg1
 * differs from b.C.get() is dropped, except that codes 1, 2 and 7 still have their d1_2 passed to
 * a(). Matching messages also go to a() when d() is false, for codes 1, 7 and 5, and for 4 without
 * s(). The rest build ConnectionResults by code, and unknown codes are logged with Log.wtf.
 */
package e5;

import android.app.PendingIntent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

final class c1_2 extends w5.e_2 {
    final c_2 b;

    public c1_2(c_2 client, Looper looper) {
        super(looper);
        this.b = client;
    }

    /**
     * Calls b() then e(), in that order, on the d1_2 carried in obj.
     */
    private static final void a(Message message) {
        d1_2 task = (d1_2) message.obj;
        task.b();
        task.e();
    }

    /**
     * True for codes 1, 2 and 7, the codes whose obj is cast to d1_2 below.
     */
    private static final boolean b(Message message) {
        int what = message.what;
        return what == 2 || what == 1 || what == 7;
    }

    @Override
    public final void handleMessage(Message message) {
        if (this.b.C.get() != message.arg1) {
            if (b(message)) {
                a(message);
                return;
            }
            return;
        }
        if ((message.what == 1 || message.what == 7 || (message.what == 4 && !this.b.s()) || message.what == 5) && !this.b.d()) {
            a(message);
            return;
        }
        final int what = message.what;
        if (what == 4) {
            // The ConnectionResult built from arg2 goes to Y. After that check, S's value is
            // reported when non-null, otherwise a ConnectionResult with code 8.
            c_2.Y(this.b, new ConnectionResult(message.arg2));
            if (c_2.g0(this.b) && !c_2.e0(this.b)) {
                c_2.a0(this.b, 3, null);
                return;
            }
            ConnectionResult result;
            if (c_2.S(this.b) != null) {
                result = c_2.S(this.b);
            } else {
                result = new ConnectionResult(8);
            }
            this.b.p.a(result);
            this.b.K(result);
            return;
        } else if (what == 5) {
            ConnectionResult result;
            if (c_2.S(this.b) != null) {
                result = c_2.S(this.b);
            } else {
                result = new ConnectionResult(8);
            }
            this.b.p.a(result);
            this.b.K(result);
            return;
        } else if (what == 3) {
            final Object obj = message.obj;
            // obj is used as the resolution only when it is a PendingIntent; anything else gives a
            // result without one.
            final PendingIntent pendingIntent = obj instanceof PendingIntent ? (PendingIntent) obj : null;
            ConnectionResult result = new ConnectionResult(message.arg2, pendingIntent);
            this.b.p.a(result);
            this.b.K(result);
            return;
        } else if (what == 6) {
            c_2.a0(this.b, 5, null);
            if (c_2.T(this.b) != null) {
                // arg2 goes to T's v() only when T is non-null, then to L, between the a0 and f0
                // calls.
                c_2.T(this.b).v(message.arg2);
            }
            this.b.L(message.arg2);
            c_2.f0(this.b, 5, 1, null);
            return;
        } else if (message.what == 2 && !this.b.isConnected()) {
            a(message);
            return;
        } else if (b(message)) {
            ((d1_2)message.obj).c();
            return;
        } else {
            Log.wtf("GmsClient", "Don't know how to handle message: " + message.what, new Exception());
            return;
        }
    }
}
