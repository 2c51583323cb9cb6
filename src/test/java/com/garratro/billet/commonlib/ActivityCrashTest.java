/*
 * Checks the crash path from end to end. An audit marker is recorded, then an exception is passed
 * to the default uncaught-exception handler that App installed. The intent that handler starts
 * must resolve to ActivityCrash. The test builds that activity from the intent, has it send a
 * report, and unpacks the mailed attachment to find both the marker and the exception message in
 * audit_log.json. crashIntentFromHandler blocks the handler's process exit with a temporary
 * security manager, and readZipEntry scans the attachment entry by entry.
 */
package com.garratro.billet.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.saptco.android.afct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** An uncaught exception opens the crash screen, which mails a report with the zipped audit log. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCrashTest {

    @Test
    public void uncaughtExceptionOpensCrashScreenThatOffersZippedAuditLog() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The marker is recorded before the crash, so finding it later shows that the report
        // carries events from before the failure, not only the crash itself.
        AuditEvent.record("log", "marker before the crash");

        Intent crash = crashIntentFromHandler(new IllegalStateException("boom"));
        assertEquals("com.saptco.android.afct.dialog.crash", crash.getAction());
        // Resolving through the package manager checks that the custom action maps to
        // ActivityCrash, not merely that the intent carries that action string.
        ResolveInfo target = app.getPackageManager().resolveActivity(crash, 0);
        assertEquals(ActivityCrash.class.getName(), target.activityInfo.name);

        ActivityCrash screen = Robolectric.buildActivity(ActivityCrash.class, crash).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) screen.findViewById(R.id.crash_text)).getText().toString());

        // The report is sent straight from the built screen, and the activity it starts is then
        // read back from that screen's shadow.
        ActivityCrash.sendCrashReport(screen, null, null, "1.0", false, true, true, true);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the mail fields are
        // read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(attachment);

        // The attachment is opened through the app's content resolver, as a receiving mail app
        // would open it.
        String log = readZipEntry(app.getContentResolver().openInputStream(attachment), "audit_log.json");
        assertTrue(log, log.contains("marker before the crash"));
        // "boom" is the exception's message, so the crash path must also have written the error
        // itself into the audit log.
        assertTrue(log, log.contains("boom"));
    }

    /** Runs the default handler App installed; its System.exit is refused so the test survives it. */
    private static Intent crashIntentFromHandler(Throwable error) {
        // The current manager is kept so that the finally block restores it, whether the handler
        // exits, throws something else or returns.
        SecurityManager previous = System.getSecurityManager();
        // Every permission check is allowed, so the only behaviour this manager changes is process
        // exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turning exit into an exception unwinds the handler back into this method instead
                // of ending the test JVM.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            // Reaching this line means the handler returned without calling exit, which the test
            // counts as a failure.
            fail("the handler ends the process");
        } catch (SecurityException expected) {
            // System.exit(1) was called after the crash screen was started
        } finally {
            System.setSecurityManager(previous);
        }
        // The crash intent is read from the application's shadow, which recorded the start the
        // handler made before exiting.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String readZipEntry(InputStream in, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Entries are walked in stream order, and readAllBytes reads only the current entry's
            // data up to its end.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(name)) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Reached when the stream runs out without an entry of that name, including an empty
        // archive.
        throw new AssertionError("no " + name + " in the report");
    }
}
