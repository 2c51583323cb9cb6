/*
 * Runs the startup sequence before opening ActivityMain. On a fresh start it first seeds
 * preferences, migrates accounts, prunes and re-sorts stored events and probes NFC support once.
 * Control then flows from onCreate through an optional integrity check to fetchSettings,
 * SettingsLoader and handleSettingsLoaded, through a second optional integrity check to
 * checkForUpdates, and then to the update-info task, which either opens the main screen or shows a
 * dialog. Dialog ids 1, 2 and 3 link the places that create dialogs to onDialogDismissed and
 * onDialogReady.
 */
package com.garratro.billet.clientv2;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.accounts.AccountStore;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import bpc.billet.transport.bpclibrary.nfclibrary.NfcLibrary;
import bpc.billet.transport.bpclibrary.nfclibrary.PcdManager;
import com.garratro.billet.commonlib.ActivityCrash;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.model.settings.SettingsLoader;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.PlayIntegrityChecker;
import com.saptco.android.afct.R;
import prefs.Prefs;
import tags.NfcTagHolder;
import com.google.android.gms.tasks.Task;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivitySplash extends FragmentActivity implements AlertDialogFragment.AlertListener {

    private void initAppSettings() {
        // The locale is seeded only when empty, so a locale chosen earlier survives restarts.
        if (TextUtils.isEmpty(Prefs.getString("locale"))) Prefs.putString("locale", getString(R.string.app_lang));
        Rect dimensionsRect = AppUtils.getScreenRect(this);
        // The right and bottom edges of the screen rect are stored under "i28" and "i29" on every
        // fresh start.
        Prefs.putInt("i28", dimensionsRect.right);
        Prefs.putInt("i29", dimensionsRect.bottom);
        AuditEvent.init(false);
        AccountStore accountStore = new AccountStore(this);
        accountStore.migrateIfNeeded();

        // delete stored events whose action is not in the current list
        final String check = TextUtils.join(",", EventEntry.getSupportedActions());
        final List<String> supported = Arrays.asList(check.split(","));
        List<String> toDelete = new ArrayList<>();
        for (String action : EventEntry.getAllActions()) {
            if (!supported.contains(action)) toDelete.add(action);
        }
        // The matching events are removed through a case-insensitive IN query on the action
        // property.
        App.getBoxStore().boxFor(EventEntry.class).query().in(EventEntryEntityInfo.actionProperty, toDelete.toArray(new String[0]), QueryBuilder.StringOrder.CASE_INSENSITIVE).build().remove();
        // One-time migration guarded by a flag: each event's sort order becomes its id, so
        // existing events keep their insertion order.
        if (!Prefs.getBoolean("ssEventsSortSet")) {
            // recalculate sort
            List<EventEntry> currentEvents = App.getBoxStore().boxFor(EventEntry.class).getAll();
            for (EventEntry event : currentEvents) event.setSortOrder(event.getId());
            App.getBoxStore().boxFor(EventEntry.class).put(currentEvents);
            Prefs.putBoolean("ssEventsSortSet", true);
        }
        // store NFC support information
        if (!Prefs.getBoolean("s6")) {
            AuditEvent.log("nfc", "NFC support test: start");
            try {
                PcdManager pcdManager = NfcLibrary.getPcdManager(this);
                int initResult = pcdManager.init();
                if (initResult == 0) {
                    AuditEvent.log("nfc", "NFC support test: full support");
                    Prefs.putInt("s7", 2);
                    // A successful init is disconnected, while a failed one is released; both
                    // paths then disable the manager.
                    pcdManager.disconnect();
                } else {
                    if (initResult == 8) {
                        AuditEvent.log("nfc", "NFC support test: no adapter INIT_FAILED_NFC_NOT_SUPPORTED");
                        Prefs.putInt("s7", 0);
                    } else if (initResult == 6) {
                        AuditEvent.log("nfc", "NFC support test: partial support INIT_FAILED_HCE_NOT_SUPPORTED");
                        Prefs.putInt("s7", 1);
                    } else {
                        AuditEvent.log("nfc", "NFC support test: unknown code " + initResult + ", assume no support");
                        Prefs.putInt("s7", 0);
                    }
                    pcdManager.release();
                }
                pcdManager.setEnabled(false);
            } catch (Exception e) {
                AuditEvent.logError(e);
                AppUtils.logException(e);
                AuditEvent.log("nfc", "NFC support test: failed with exception, assume no support");
                Prefs.putInt("s7", 0);
                // Release is attempted on a freshly obtained manager, and a failure in it is
                // ignored so the probe still records its result.
                try {
                    NfcLibrary.getPcdManager(this).release();
                } catch (Exception ignored) {
                }
            }
            Prefs.putBoolean("s6", true);
            AuditEvent.log("nfc", "NFC support test: finish");
        }

        // Reapplied on every fresh start from the stored preference.
        NfcTagHolder.setEnabled(Prefs.getBoolean("s9"));
    }

    private Intent buildStoreIntent() {
        String packageName = getPackageName();

        // Google Play Store
        Intent focusedOnGoogle = new Intent(Intent.ACTION_VIEW);
        focusedOnGoogle.setData(Uri
                .parse("https://play.google.com/store/"
                        + "apps/details?id=" + packageName));
        // Pinning the store app's package keeps the details page from opening in a browser.
        focusedOnGoogle.setPackage("com.android.vending");
        focusedOnGoogle.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        focusedOnGoogle.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        focusedOnGoogle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return focusedOnGoogle;
    }

    /**
     * Only availability value 2 leads to a dialog: id 2 when the minimal version forces an update,
     * otherwise id 1. Any other value opens the main screen.
     */
    private void onUpdateCheckSucceeded(boolean forceUpdate, AppUpdateInfo appUpdateInfo) {
        AuditEvent.log("log", "check for updates succeeded");
        if (appUpdateInfo.updateAvailability() == 2) {
            // An update is available.
            DialogFragment dialog;
            if (forceUpdate) {
                String btnUpd = getString(R.string.dlg_update_button);
                dialog = AlertDialogFragment.newInstance(2, getString(R.string.dlg_update_title), getString(R.string.dlg_force_update_msg, btnUpd), btnUpd, false, false, null);
            } else {
                dialog = AlertDialogFragment.newInstance(1, getString(R.string.dlg_update_title), getString(R.string.dlg_update_msg), getString(R.string.dlg_update_button), true, true, null);
            }
            dialog.show(getSupportFragmentManager(), AlertDialogFragment.class.getCanonicalName());
        } else {
            // Exit splash screen
            openMain();
        }
    }

    /**
     * A failed update lookup never blocks startup.
     */
    private void onUpdateCheckFailed(Exception e) {
        AuditEvent.log("log", "check for updates fail: " + e.getMessage());
        // Exit splash screen
        openMain();
    }

    /**
     * The secondary integrity result gates everything; on failure the error dialog is shown
     * instead of the version checks.
     */
    private void checkForUpdates() {
        if (!PlayIntegrityChecker.getInstance().isSecondaryCheckPassed()) {
            showIntegrityError();
            return;
        }
        // check version first
        boolean forceUpdate = SettingsManager.getInstance().getMinimalVersion() > 24184;
        boolean blockAppVersion = SettingsManager.getInstance().getMinimalVersionBlock() > 24184;
        if (blockAppVersion) {
            String btnUpd = getString(R.string.dlg_update_button);
            String msg = getString(R.string.dlg_force_update_msg, btnUpd);
            DialogFragment dialog = AlertDialogFragment.newInstance(2, getString(R.string.dlg_update_title), msg, btnUpd, false, false, null);
            dialog.show(getSupportFragmentManager(), AlertDialogFragment.class.getCanonicalName());
        } else {
            Task<AppUpdateInfo> appUpdateInfoTask = AppUpdateManagerFactory.create(this).getAppUpdateInfo();

            // Check the task to see if there is an update available.
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> onUpdateCheckSucceeded(forceUpdate, appUpdateInfo));
            appUpdateInfoTask.addOnFailureListener(e -> onUpdateCheckFailed(e));
        }
    }

    private void showIntegrityError() {
        // The message distinguishes a check that failed to run from one that ran and did not pass;
        // dialog id 3 gets the report link in onDialogReady.
        int errorMessage = PlayIntegrityChecker.getInstance().isBlocked() ? R.string.msg_integrity_check_error : R.string.msg_integrity_check_not_pass;
        AlertDialogFragment.newInstance(3, getString(R.string.msg_integrity_check_title), getString(errorMessage), getString(R.string.btn_ok), false, false, null).show(getSupportFragmentManager(), AlertDialogFragment.class.getCanonicalName());
    }

    private void openMain() {
        // The activity finishes before starting main, and the zero transition hides the switch.
        Intent mainIntent = new Intent(App.getContext(), ActivityMain.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        overridePendingTransition(0, 0);
        finish();
        startActivity(mainIntent);
    }

    private void handleSettingsLoaded(boolean recoverData) {
        // The city is read before the reload, because the reload reports whether that city still
        // exists. When the loader passes recoverData and the city is gone, the city is kept in
        // "s5" and user data is cleared.
        String currentCity = (String) SettingsManager.getInstance().getSelectedCountryAndCity().second;
        boolean currentCityFound = SettingsManager.getInstance().reloadCityConfigs();
        if(recoverData && !currentCityFound && currentCity != null) {
            Prefs.putString("s5", currentCity);
            ActivityMain.clearUserData(this);
            AuditEvent.log("log", "City " + currentCity + " not found, logging out user");
        }
        // A second integrity stage runs only when enabled and calls checkForUpdates when it
        // completes.
        if (SettingsManager.getInstance().getIntegrityProtection1() > 0) {
            PlayIntegrityChecker.getInstance().start(this::checkForUpdates);
        } else {
            checkForUpdates();
        }
    }

    private void fetchSettings() {
        SettingsLoader.Callback callback = this::handleSettingsLoaded;
        // Settings load only after the integrity check has passed; otherwise the error dialog ends
        // the flow.
        if (PlayIntegrityChecker.getInstance().isPrimaryCheckPassed()) {
            new SettingsLoader().load(callback);
        } else {
            showIntegrityError();
        }
    }

    private void openPlayStoreUpdate() {
        AppUtils.logDebug("----- START REQUIRED UPDATE");
        startActivity(buildStoreIntent());
        AppUtils.logDebug("----- FINISH REQUIRED UPDATE");
        // The splash screen finishes after handing off to the store, so the app does not continue
        // past a required update.
        finish();
    }

    @Override
    public void onDialogReady(int dialogId, AlertDialogFragment dialog) {
        // Only the integrity dialog (id 3) gets the link, and only once its view exists.
        if(dialogId != 3 || dialog.getView() == null) return;
        // Добавляем в диалог ошибки проверки возможность отправить отчет
        ViewGroup vgParent = dialog.getView().findViewById(R.id.dialog_content);
        TextView textViewSendReport = new TextView(dialog.requireContext());
        textViewSendReport.setId(R.id.d_profile_personal_id_number);
        textViewSendReport.setPadding(0, AppUtils.dpToPx(this, 24), 0, 0);
        textViewSendReport.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        textViewSendReport.setText(R.string.menu_send_feedback);
        textViewSendReport.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AppUtils.underlineText(textViewSendReport);
        textViewSendReport.setOnClickListener(this::sendFeedback);
        // The link is appended inside the dialog's dialog_content group, with 24 dp top padding.
        vgParent.addView(textViewSendReport);

    }

    private void sendFeedback(View v) {
        ActivityCrash.sendCrashReport(this, "", "", "v5.15711.transit.release", false, true, true, true);
    }

    @Override
    public void onDialogDismissed(int dialogId, boolean cancelled, boolean confirmed, Bundle data) {

        // Confirmed, dialogs 1 and 2 open the store and dialog 3 closes the app; a cancelled
        // dialog 1 proceeds to main. Any other combination leaves the splash screen
        // shown.
        if (dialogId == 2 && confirmed) {
            AppUtils.runOnMainThread(this::openPlayStoreUpdate);
        } else if (dialogId == 1 && confirmed) {
            AppUtils.runOnMainThread(this::openPlayStoreUpdate);
        } else if (dialogId == 1 && cancelled) {
            // Exit splash screen
            AppUtils.runOnMainThread(this::openMain);
        } else if (dialogId == 3 && confirmed) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set before super.onCreate so the first inflation already uses it.
        AppCompatDelegate.setDefaultNightMode(Prefs.getNightMode());
        super.onCreate(savedInstanceState);
        AuditEvent.log("log", "VERSION: com.example.transit, v5.15711.transit.release / 24184");
        // Setup runs only on first creation, not when restoring from saved state.
        if(savedInstanceState == null) initAppSettings();
        int integrityLevel = SettingsManager.getInstance().getIntegrityProtection();
        // The first integrity stage gates fetchSettings; when it is off, fetchSettings is posted
        // to the main thread.
        if (integrityLevel > 0) {
            PlayIntegrityChecker.getInstance().start(this::fetchSettings);
        } else {
            AppUtils.runOnMainThread(this::fetchSettings);
        }
    }
}
