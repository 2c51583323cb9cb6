/*
 * Posted on the EventBus by ActivityMain for an activity result (request 991) that the current
 * NFC-writing screen waits for: the result code and the returned intent.
 */
package events;

import android.content.Intent;

public class ActivityResultEvent {
    public final int resultCode;
    public final Intent data;

    public ActivityResultEvent(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
