/*
 * Receives a string result or error body, with error set only on failure.
 */
package app.network;

public interface ResultCallback {

    void onResult(String data, UserError error);
}
