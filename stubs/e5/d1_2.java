/*
 * Stand-in for a minified Google Play services internal (play-services-base: a callback that a
 * client posts to its handler e5.c1_2), not the real code. Written from e5.c1_2.
 */
package e5;

/**
 * A callback for one listener. The handler either delivers it (c()) or drops it, in which case
 * it calls b() and then e().
 */
public abstract class d1_2<L> {
    private L listener;

    protected d1_2(L listener) {
        this.listener = listener;
    }

    /** Hands the callback to the listener. */
    protected abstract void a(L listener);

    /** Told that the callback will not be delivered. Does nothing unless overridden. */
    protected void b() {
    }

    /** Delivers the callback once, unless it was released before. */
    public final void c() {
        L target;
        synchronized (this) {
            target = listener;
        }
        if (target != null) {
            a(target);
        }
        e();
    }

    /** Releases the listener: the callback is not delivered after this. */
    public final void e() {
        synchronized (this) {
            listener = null;
        }
    }
}
