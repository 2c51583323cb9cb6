/*
 * A view that runs one NFC pay session for a token: setSource starts it, setLooping ends it with its
 * outcome, isRunning tells whether one is on, destroy releases the view.
 */
package app.trip;

public interface MediaController {
    void setSource(String data);

    void setLooping(boolean succeeded);

    boolean isRunning();

    void destroy();

    /** The QR panel's name for ending its session (QrCodeView's close button, the tags screen). */
    default void stop() {
        destroy();
    }
}
