/*
 * Hears what the user asks of a dashboard item, by its id: zoom, delete or edit. The dashboard
 * list (DashAdapter) is the listener, and its DashViewHolder reports through it.
 */
package app.trip;

public interface CountdownListener {

    void onDashZoom(long id);

    void onDashDelete(long id);

    void onDashEdit(long id);
}
