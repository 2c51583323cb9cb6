/*
 * Receives a result (ServerApi's string result) or error body, with error set only on failure.
 */
package app.network;

public interface ResultCallback<T> {

    void onResult(T data, UserError error);
}
