/*
 * A screen that can close something of its own (an open sheet or panel) when back is pressed;
 * MainFragment asks it before handling back itself.
 */
package app.trip;

public interface Dismissable {
    boolean canDismiss();
}
