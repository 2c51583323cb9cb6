/*
 * Turns a Status into an exception: a ResolvableApiException when the status carries a resolution,
 * else a plain ApiException.
 */
package e5;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class b_2 {
    public static ApiException a(Status status) {
        if (status.hasResolution()) {
            return new ResolvableApiException (status);
        }
        return new ApiException (status);
    }
}
