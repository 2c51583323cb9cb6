/*
 * Shows a crash screen and builds a support email with optional login, device details and a zipped
 * audit log. App starts this activity after an uncaught exception and passes the app and version
 * names as intent extras. onCreate shows the app name and wires both buttons to onClick. onClick
 * sends a report only for the send button, and in either case finishes the activity and ends the
 * process. sendCrashReport is public and static, so other screens can call it with their own
 * subject, body and options.
 */
package com.garratro.billet.commonlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.accounts.AccountStore;

public class ActivityCrash extends Activity implements View.OnClickListener {

    /**
     * Version name from the launching intent, or a placeholder; onClick passes it to
     * sendCrashReport as the app name in the device section.
     */
    private String versionName;

    /**
     * Does nothing when no support address is configured. The body is the given text (empty for
     * null) followed by three line breaks, then the optional login and device lines. The result
     * opens in a chooser, so the user picks the app and sends it.
     */
    public static void sendCrashReport(Context context, String subject, String reportBody, String appName, boolean addLogin, boolean addDeviceInfo, boolean attachLog, boolean useMailSelector) {
        if (TextUtils.isEmpty(SettingsManager.getInstance().getSupportEmail())) {
            return;
        }

        String emailText = (reportBody == null ? "" : reportBody) + "\n\n\n";
        if (addLogin) {
            // Any failure while reading the current login still adds an auth line, with [no login]
            // in place of the login.
            try {
                AccountStore accountStore = new AccountStore(context);
                String login = accountStore.getCurrentLogin();
                emailText = emailText + context.getString(R.string.report_email_auth_text, login) + '\n';
            }
            catch (Exception ex) {
                emailText = emailText + context.getString(R.string.report_email_auth_text, "[no login]") + '\n';
            }
        }
        if (addDeviceInfo) {
            Pair<String, String> cc = SettingsManager.getInstance().getSelectedCountryAndCity();
            String cci = (cc.first == null ? "<none>" : cc.first) + " / " + (TextUtils.isEmpty(cc.second) ? "<none>" : cc.second);
            emailText = emailText +
                    context.getString(R.string.report_email_device_text,
                            appName == null ? "com.saptco.android.afct" : appName, "" + Build.VERSION.SDK_INT, Build.MODEL, cci);
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String[] destinations = new String[]{SettingsManager.getInstance().getSupportEmail()};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, destinations);
        String emailSubject = subject == null ? "" : subject;
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        // With a mailto: selector only email apps are offered while the SEND action keeps its
        // extras; without it, the wildcard type lets any share target appear.
        if (useMailSelector) {
            Intent sel = new Intent(Intent.ACTION_SENDTO);
            sel.setData(Uri.parse("mailto:"));
            emailIntent.setSelector( sel );
        } else {
            emailIntent.setType("*/*");
        }
        // If the attachment cannot be built, the IOException is dropped and the email is offered
        // without it.
        if (attachLog) {
            try {
                Uri logAtt = createLogAttachment(context);
                emailIntent.putExtra(Intent.EXTRA_STREAM, logAtt);

                // The grant flags let the receiving app open the FileProvider URI.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            catch (IOException e) {
                // no log file
            }
        }

        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.report_dialog_title)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crash_send_report) {
            // The crash report has no subject or body and skips the login, but adds device info,
            // the log file and the mail selector.
            sendCrashReport(this, null, null, versionName, false, true, true, true);
        }
        finish();
        // The process ends whichever button was pressed.
        System.exit(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog window do not close it.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_crash);
        Intent intent = getIntent();
        String appName = intent == null ? null : intent.getStringExtra(App.INTENT_KEY_APP_NAME);
        versionName = intent == null ? null : intent.getStringExtra(App.INTENT_KEY_VERSION_NAME);
        // Missing extras fall back to the app name resource and a fixed placeholder version.
        if (TextUtils.isEmpty(appName)) {
            appName = getString(R.string.app_name);
        }
        if (TextUtils.isEmpty(versionName)) {
            versionName = "version name";
        }
        TextView textView = findViewById(R.id.crash_text);
        textView.setText(appName);
        Button buttonClose = findViewById(R.id.crash_close);
        buttonClose.setOnClickListener(this);
        Button buttonReport = findViewById(R.id.crash_send_report);
        buttonReport.setOnClickListener(this);
    }

    /**
     * Writes the JSON export of the audit log, zipped as a single entry, to a fixed file under the
     * app's files directory and returns a FileProvider URI for it. Each call overwrites the
     * previous archive. Every failure, including an IllegalArgumentException from FileProvider,
     * leaves as IOException, so the caller has one case to handle.
     */
    private static Uri createLogAttachment(Context context) throws IOException {
        File cacheDir = new File(context.getFilesDir(), "audit_logs");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("Cannot create log file: cannot create log file dir.");
        }
        File logFile = new File(cacheDir, "audit_log.zip");
        ByteArrayOutputStream baos = null;
        ZipOutputStream zos = null;
        FileOutputStream fos = null;
        try {
            // zip json log into memory first
            baos = new ByteArrayOutputStream();
            zos = new ZipOutputStream(baos);
            byte[] content = AuditEvent.exportJson().getBytes(StandardCharsets.UTF_8);
            ZipEntry ze = new ZipEntry("audit_log.json");
            ze.setSize(content.length);
            zos.putNextEntry(ze);
            zos.write(content);
            zos.closeEntry();
            // The zip stream is closed before the bytes are copied, because closing writes the
            // archive's central directory; copying earlier would produce an incomplete archive.
            zos.close();
            // Streams are set to null once closed, so the finally block closes only those left
            // open by an exception.
            zos = null;

            fos = new FileOutputStream(logFile);
            baos.writeTo(fos);
            baos.close();
            baos = null;
            fos.close();
            fos = null;

            // The authority must match the provider declared in the manifest, and the audit_logs
            // directory must be among its shared paths; otherwise getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(context, "com.saptco.android.afct.provider", logFile);
        }
        catch (IOException ex) {
            throw new IOException("Cannot create file", ex);
        }
        catch (IllegalArgumentException ex) {
            throw new IOException("Cannot create file", ex);
        }
        finally {
            if (zos != null) {
                try { zos.close(); } catch (Exception ignore) { }
            }
            if (baos != null) {
                try { baos.close(); } catch (Exception ignore) { }
            }
            if (fos != null) {
                try { fos.close(); } catch (Exception ignore) { }
            }
        }
    }
}
