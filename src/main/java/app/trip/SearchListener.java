/*
 * Receives what a scan dialog read (CameraTagDialog, PatternCameraTagDialog): the text, or onClear
 * when no value will come (camera permission denied).
 */
package app.trip;

public interface SearchListener {

    void onQuery(String raw);

    void onClear();
}
