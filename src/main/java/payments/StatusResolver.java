package payments;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/** Reads the Google Pay error status that a failed payment request puts in its result intent. */
public final class StatusResolver {

    private StatusResolver() {
    }

    public static Status getStatusFromIntent(Intent data) {
        if (data == null || !data.hasExtra("com.google.android.gms.common.api.AutoResolveHelper.status")) {
            return null;
        }
        return new Status(data.getIntExtra("com.google.android.gms.common.api.AutoResolveHelper.status", 0));
    }
}
