/*
 * Requests a batch of runtime permissions and maps each name to whether it was granted.
 * createIntent builds the request Intent through the companion, which RequestPermission also
 * reuses. getSynchronousResult answers without a launch only when every permission is already
 * held. parseResult turns the returned name and grant-result arrays into a map, and any non-OK
 * code, missing Intent or missing extra gives an empty map.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return Companion.createIntent(input);
    }

    @Override
    public ActivityResultContract.SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        // z stays true only while no permission is denied, and the loop stops at the first denial.
        boolean z = true;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // An empty request needs no launch and gives an empty map at once.
        if (input.length == 0) {
            return new ActivityResultContract.SynchronousResult<>(MapsKt.emptyMap());
        }
        int length = input.length;
        int i = 0;
        while (true) {
            if (i < length) {
                // A result of 0 (PERMISSION_GRANTED) lets the scan go on to the next name.
                boolean z2 = ContextCompat.checkSelfPermission(context, input[i]) == 0;
                if (z2) {
                    i++;
                } else if (!z2) {
                    z = false;
                    break;
                }
            } else {
                break;
            }
        }
        if (!z) {
            // Null tells the caller that at least one permission is missing, so the request Intent
            // has to be launched.
            return null;
        }
        // Every permission is already granted: report them all as granted
        Map<String, Boolean> map = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));
        for (String permission : input) {
            Pair<String, Boolean> pair = TuplesKt.to(permission, Boolean.TRUE);
            map.put(pair.getFirst(), pair.getSecond());
        }
        return new ActivityResultContract.SynchronousResult<>(map);
    }

    @Override
    public Map<String, Boolean> parseResult(int i, Intent intent) {
        // -1 is RESULT_OK, so a cancelled or failed launch reports nothing as granted.
        if (i != -1) {
            return MapsKt.emptyMap();
        } else if (intent == null) {
            return MapsKt.emptyMap();
        } else {
            String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            if (intArrayExtra == null || stringArrayExtra == null) {
                return MapsKt.emptyMap();
            }
            ArrayList<Boolean> arrayList = new ArrayList<>(intArrayExtra.length);
            int i2 = intArrayExtra.length;
            for (int i3 = 0; i3 < i2; i3++) {
                boolean z = true;
                if (intArrayExtra[i3] != 0) {
                    z = false;
                }
                arrayList.add(Boolean.valueOf(z));
            }
            // Null names are dropped, then names and flags are paired by position. zip stops at
            // the shorter list, so names [A, B] with results [0] give {A=true}, and a repeated
            // name keeps its last flag.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(stringArrayExtra), arrayList));
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker kDDefaultConstructorMarker) {
            this();
        }

        public final Intent createIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            // The action and the permissions extra key must match what parseResult reads back.
            Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return putExtra;
        }
    }
}
