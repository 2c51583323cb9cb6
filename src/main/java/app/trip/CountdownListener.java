/*
 * Hears the events of an item by its id: started, each tick and finished. The dashboard list
 * (DashAdapter) is one such listener: its DashViewHolder reports zoom, delete and edit through it.
 */
package app.trip;

public interface CountdownListener {

    void onStarted(long id);

    void onTick(long id);

    void onFinished(long id);
}
