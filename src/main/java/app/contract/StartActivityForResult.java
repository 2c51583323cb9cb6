/*
 * Launches an Intent the caller built, unchanged, and wraps whatever code and data come back in an
 * ActivityResult. No result code is filtered here.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return input;
    }

    @Override
    public ActivityResult parseResult(int i, Intent intent) {
        // The Intent may be null and is passed on as is, together with the raw code.
        return new ActivityResult(i, intent);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker kDDefaultConstructorMarker) {
            this();
        }
    }
}
