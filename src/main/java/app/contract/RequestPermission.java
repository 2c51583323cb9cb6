/*
 * Single-permission variant. It wraps the name in a one-element array so the multiple-permission
 * request Intent is reused. It answers at once when the permission is already held, and otherwise
 * folds the returned grant results into one Boolean.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class RequestPermission extends ActivityResultContract<String, Boolean> {
    @Override
    public Intent createIntent(Context context, String input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return RequestMultiplePermissions.Companion.createIntent(new String[]{input});
    }

    @Override
    public ActivityResultContract.SynchronousResult<Boolean> getSynchronousResult(Context context, String input) {
        boolean z;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // 0 is PERMISSION_GRANTED. When the permission is held the result is true without a
        // launch; otherwise null forces the request.
        if (ContextCompat.checkSelfPermission(context, input) == 0) {
            z = true;
        } else {
            z = false;
        }
        if (z) {
            return new ActivityResultContract.SynchronousResult<>(true);
        }
        return null;
    }

    @Override
    public Boolean parseResult(int i, Intent intent) {
        boolean z = false;
        // A non-OK result code or a missing Intent counts as denied.
        if (intent == null || i != -1) {
            return false;
        }
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        // A missing results array, or one with no 0 entry, falls through to false; [-1, 0] returns
        // true because one entry is 0.
        if (intArrayExtra != null) {
            int length = intArrayExtra.length;
            int i2 = 0;
            // Granted if any grant result is PERMISSION_GRANTED
            while (true) {
                if (i2 < length) {
                    if (intArrayExtra[i2] != 0) {
                        i2++;
                        continue;
                    }
                    z = true;
                }
                break;
            }
            if (z) {
                return true;
            }
        }
        return false;
    }
}
