/*
 * Looks for signs of a rooted device: the su binary or a root manager app.
 */
package rootcheck;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Reports the device as rooted as soon as one sign turns up: first any listed su path that exists
 * on disk, then any listed root manager package the package manager knows; false only when neither
 * check finds anything.
 */
public class RootChecker {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };
    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser"
    };

    private final Context context;

    public RootChecker(Context context) {
        this.context = context;
    }

    public boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager pm = context.getPackageManager();
        for (String name : ROOT_PACKAGES) {
            // getPackageInfo returns only for an installed package and throws
            // NameNotFoundException otherwise, so reaching the return means the package is
            // present.
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}
