package events;

import android.content.Intent;

/** The result of a Google Pay request, posted on the EventBus for the checkout screen. */
public class GooglePayResultEvent {
    private final int resultCode;
    private final Intent data;

    public GooglePayResultEvent(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
