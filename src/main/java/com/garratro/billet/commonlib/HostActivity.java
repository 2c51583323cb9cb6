/*
 * Runs an onboarding and login flow in one activity, where every screen is a fragment swapped into
 * one container by replaceFragment, which also remembers the current screen. On a fresh start,
 * device checks (Play Integrity results, then optional tamper, root and Frida probes) run before
 * the welcome screen is shown, and any failed check leads to the exit screen. Fragments move the
 * flow forward through the RegistrationListener callbacks, and values in Prefs and SettingsManager
 * pick the next screen. onBackPressed maps each screen to its previous step. Lifecycle hooks keep
 * the pause time for an inactivity PIN prompt, save and restore state, and register with EventBus
 * between onStart and onStop.
 */
package com.garratro.billet.commonlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.accounts.LoginDialogFragment;
import app.accounts.AccountStore;

import biometric.BiometricHelper;

import com.garratro.billet.commonlib.authentication.CredentialResolver;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.FieldDto;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.ParcelableInt;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.PlayIntegrityChecker;
import com.garratro.billet.commonlib.utils.StringPair;
import com.garratro.billet.commonlib.utils.Triplet;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.countrypicker.Country;
import com.garratro.billet.countrypicker.CountryPicker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import callbacks.CountryListener;

import contract.AccountFragment;
import contract.AccountNumberProvider;
import contract.ListenerActivityBase;
import contract.LoginModeProvider;
import contract.PhoneNumberProvider;
import contract.RegistrationListener;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import navigation.FragmentNavigator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.registration.RegistrationFragment;

import rootcheck.RootChecker;

import prefs.Prefs;

// Base activity class for host, implements the registration flow listener and the alert and e-mail dialog listeners
public class HostActivity extends AppCompatActivity implements RegistrationListener, CountryListener, ListenerActivityBase,
    LoginDialogFragment.LoginListener, AlertDialogFragment.AlertListener, EmailDialogFragment.SendListener {
  /**
   * Class that restartActivity launches. It stays null until setActivityClass is called, so
   * restarting needs that call first.
   */
  private Class<? extends HostActivity> activityClass;
  /**
   * Fragment last passed to replaceFragment, or after recreation the first non-null fragment the
   * manager holds. Back navigation and the inactivity check both branch on its type.
   */
  protected Fragment currentFragment;
  /**
   * Created lazily by getLoadingHelper. Every screen change and onPause dismiss it when it exists.
   */
  private FragmentNavigator fragmentNavigator;
  /**
   * The bars are looked up in onCreate. Every setter checks them for null, so calls made before
   * the layout exists are ignored.
   */
  private MessageBar topMessageBar;
  private MessageBar middleMessageBar;
  private MessageBar bottomMessageBar;
  private CustomFragmentContainerRelative fragmentContainer;
  private LinearLayout errorLayout;
  /**
   * Set by onBlockFieldUpdated and carried across recreation as a 0/1 int in the saved state.
   */
  protected boolean userBlockAddCardField;
  protected FieldDto fieldBlockAddCard;
  /**
   * Zero or a negative value turns the inactivity PIN prompt in onResume off. Subclasses set it
   * through setInactivityTimeout.
   */
  private long inactivityTimeoutMillis = 0;
  /**
   * True for two seconds after a first back press at a screen that has no previous step. A second
   * press inside that window leaves through the default back handling.
   */
  private boolean exitPending;
  /**
   * Created in onCreate, so methods that read it, such as proceedWithPhoneNumber and
   * openChangePassword, need onCreate to have run.
   */
  protected AccountStore session;

  /**
   * Android only accepts an override configuration before the activity's resources are first used,
   * so the saved locale is applied here, before onCreate. A missing or empty locale value keeps
   * the system locale.
   */
  public HostActivity() {
    DateFormatter.initSystemFormats(App.getContext());
    if (!TextUtils.isEmpty(Prefs.getString("locale"))) {
      Configuration config = new Configuration();
      config.setLocale(new Locale(Prefs.getString("locale")));
      applyOverrideConfiguration(config);
    }
  }

  /**
   * Wipes the session first, then shows the welcome screen as a back transition on the main
   * thread.
   */
  private void clearSessionAndRestart() {
    clearUserData(this);
    ViewUtils.runOnMainThread(()->openWelcomeFragmentBack());
  }

  private void openSecondaryFragment() {
    replaceFragment(SecondaryFragment.newInstance(null, null), true);
  }

  private void openPinCheckFragment() {
    replaceFragment(PinFragment.newInstance(true, null, null), true);
  }

  private void openStartFragment() {
    replaceFragment(StartFragment.newInstance(), true);
  }

  private void proceedWithAuth(Credentials credentials) {
    openCredentialsSetup(credentials, null);
  }

  private void proceedWithoutAuth() {
    openCredentialsSetup(null, null);
  }

  /**
   * Sends the reset request with no callback and stores the send time under "lastOtpTime". The
   * "autoPassword" flag then picks the OTP screen or the recovery screen.
   */
  private void startPasswordRecovery(String login) {
    UserApiClient.fromSettings().requestPasswordReset(login, false, null);
    Prefs.putLong("lastOtpTime", (new Date()).getTime());
    replaceFragment(Prefs.getBoolean("autoPassword") ? ChangePasswordFragment.newInstance(ChangePasswordFragment.OtpMode.CHANGE_PASSWORD, login) : AccountRecoveryFragment.newInstance(AccountRecoveryFragment.RecoveryMode.RESTORE_ACCOUNT, login), true);
  }

  private void openHomeFragment() {
    replaceFragment(LanguageFragment.newInstance(), false);
  }

  private void openStartFragmentBack() {
    replaceFragment(StartFragment.newInstance(), false);
  }

  /**
   * Posted two seconds after a first back press, so leaving needs a second press inside that
   * window.
   */
  private void clearBackPressedFlag() {
    exitPending = false;
  }

  private void openCheckNumberFragment() {
    replaceFragment(createCheckFragment(PhoneLoginFragment2.LoginMode.CHECK_NUMBER, ""), false);
  }

  private void openHomeFragmentForward() {
    replaceFragment(LanguageFragment.newInstance(), true);
  }

  // Runs the extra tamper check; exits on a tampered app, otherwise goes on with the device check
  private void verifyIntegrityAndStart() {
    // This runs on the thread started by checkDeviceAndStart, so the chosen screen is posted back
    // to the main thread.
    if (ViewUtils.isAppTampered()) {
      ViewUtils.runOnMainThread(this::openExitFragment);
    } else {
      checkDeviceSecurity();
    }
  }

  /**
   * The true flag makes this a forward transition. returnFragmentInContainer below uses
   * returnFragment for backward moves into the same container.
   */
  private static void showFragmentInContainer(FragmentManager fm, Fragment fragment) {
    CustomFragmentContainerRelative.setFragment(R.id.fragment_container, fm, fragment, true);
  }

  private static void returnFragmentInContainer(FragmentManager fm, Fragment fragment) {
    CustomFragmentContainerRelative.returnFragment(R.id.fragment_container, fm, fragment);
  }

  /**
   * A non-null message fills error_text, when the layout has one, and fades the layout in. Null
   * fades it to INVISIBLE, which keeps its space in the layout.
   */
  private void updateErrorLabel(String msg) {
    int visibility;
    if (msg != null) {
      TextView error = errorLayout.findViewById(R.id.error_text);
      if (error != null) {
        error.setText(msg);
      }

      visibility = View.VISIBLE;
    } else {
      visibility = View.INVISIBLE;
    }

    ViewUtils.fadeToVisibility(errorLayout, visibility);
  }

  private void openWelcomeFragment() {
    this.replaceFragment(WelcomeFragment.newInstance(), true);
  }

  /**
   * Acts as the startup gate, posted from onCreate only on a fresh start. Both Play Integrity
   * checks must pass, or the exit screen opens. When the tamper-check setting is on, the tamper,
   * root and Frida checks run on a new thread to keep the main thread free. Otherwise the welcome
   * screen opens directly.
   */
  private void checkDeviceAndStart() {
    Runnable safetyNetRunnable = this::verifyIntegrityAndStart;
    boolean isSafeDevice = PlayIntegrityChecker.getInstance().isPrimaryCheckPassed()
            && PlayIntegrityChecker.getInstance().isSecondaryCheckPassed();
    if (!isSafeDevice) {
      openExitFragment();
    } else if (SettingsManager.getInstance().isCheckTamperedDevice()) {
      Thread tamperChkThread = new Thread(safetyNetRunnable);
      tamperChkThread.start();
    } else {
      openWelcomeFragment();
    }
  }

  private void checkDeviceSecurity() {
    // One probe returning true is enough. The || chain short-circuits, so later probes are skipped
    // after the first hit.
    boolean isDeviceTampered = ViewUtils.isRooted()
        || new RootChecker(this).isRooted()
        || ViewUtils.isFridaInMemoryMaps()
        || ViewUtils.hasFridaPackage(getPackageManager())
        || ViewUtils.hasFridaProcess()
        || ViewUtils.hasFridaFiles();

    Runnable toRun = isDeviceTampered ? this::openExitFragment : this::openWelcomeFragment;
    ViewUtils.runOnMainThread(toRun);
  }

  @Override
  public void openAltFragment(Credentials auth, StringPair pair) {
    replaceFragment(SecondaryFragment.newInstance(auth, pair), true);
  }

  @Override
  public void showTopMessageAction(int resourceId, Runnable runnable) {
    if (topMessageBar != null) {
      topMessageBar.setStickyAction(resourceId, runnable);
    }
  }

  @Override
  public void setBottomMessageResId(int resourceId) {
    if (bottomMessageBar != null) {
      bottomMessageBar.setText(resourceId);
    }
  }

  @Override
  public void setBottomMessageText(String text) {
    if (bottomMessageBar != null) {
      bottomMessageBar.setText(text);
    }
  }

  @Override // Show error dialog and send crash report (if allowed)
  public void showErrorDialog(String subject, String body, String appName, boolean addLogin, boolean addDeviceInfo,
                              boolean attachLog, boolean useMailSelector, boolean chooseApp) {
    // chooseApp true sends the report at once through ActivityCrash. False first shows
    // EmailDialogFragment, whose send button comes back through onSend.
    if (chooseApp) {
      ActivityCrash.sendCrashReport(this, subject, body, appName, addLogin, addDeviceInfo, attachLog, useMailSelector);
    } else {
      EmailDialogFragment.newInstance(subject, body, appName, addLogin, addDeviceInfo, attachLog, useMailSelector)
          .show(getSupportFragmentManager(), EmailDialogFragment.class.getCanonicalName());
    }
  }

  @Override
  public void onEmptyAction() {
  }

  @Override
  public void openHomeDeferred() {
    // Posted to the main thread so that callers on background threads can use it.
    ViewUtils.runOnMainThread(this::openHomeFragmentForward);
  }

  @Override
  public void proceedAfterAccountCheck() {
    // Only a setting value of 1 clears the "autoPassword" preference; any other value leaves it as
    // it is.
    if (SettingsManager.getInstance().getAutoPassword() == 1) {
      Prefs.putBoolean("autoPassword", false);
    }
    // With a single city, the stored selection's ISO code is looked up and its dial code becomes
    // the starting number, or an empty string when no country matches. Otherwise the country
    // picker opens.
    if (SettingsManager.getInstance().autoSelectSingleCity()) {
      Country country = new CountryPicker.Builder()
          .with(this)
          .build().getCountryByIso(SettingsManager.getInstance().getSelectedCountryAndCity().first);

      String phone = country != null ? country.getDialCode() : "";
      ViewUtils.runOnMainThread(() -> proceedWithPhoneNumber(phone));
    } else {
      ViewUtils.runOnMainThread(this::openStartFragment);
    }
  }

  @Override
  public void proceedWithPhoneNumber(String phone) {
    // Drops the shared Retrofit client so the next request builds a fresh one.
    RetrofitClient.getInstance().clearInstance();
    // A value of "1" means alphanumeric login, so the dial code is not used as a prefix. For
    // example, phone "+7" gives prefix "+7" under "0" and "" under "1". The account login branch
    // always gets the raw phone.
    String prefix = "1".equals(Prefs.getString("numberUseAlpha")) ? "" : phone;
    // Order matters: an unaccepted license comes first, then the "b21" account login, then the
    // credential paths. acceptLicenseAndProceed sets the flag and calls this method again, so the
    // license screen shows only until it is accepted.
    if (SettingsManager.getInstance().getLicenseAssets().size() > 0 && !Prefs.getBoolean("licenseAccepted")) {
      replaceFragment(AssetPageFragment.newInstance(prefix), true);
    } else if (Prefs.getBoolean("b21")) {
      replaceFragment(LoginDialogFragment.newInstance(), true);
    } else if (SettingsManager.getInstance().isAllowCursorAccess()) {
      CredentialResolver resolver = new CredentialResolver();
      Credentials authResult = resolver.fetchCredentials();
      // Credentials found by the resolver are used only when the session has none stored. Stored
      // session credentials go to setup without them, and with neither the number check opens.
      // reloadCredentials is called again in each test.
      if (authResult != null && session.reloadCredentials() == null) {
        ViewUtils.runOnMainThread(() -> proceedWithAuth(authResult));
      } else if (session.reloadCredentials() != null) {
        ViewUtils.runOnMainThread(this::proceedWithoutAuth);
      } else {
        replaceFragment(this.createCheckFragment(PhoneLoginFragment2.LoginMode.CHECK_NUMBER, prefix), true);
      }
    } else if (session.reloadCredentials() != null) {
      ViewUtils.runOnMainThread(this::proceedWithoutAuth);
    } else {
      replaceFragment(this.createCheckFragment(PhoneLoginFragment2.LoginMode.CHECK_NUMBER, prefix), true);
    }
  }

  /**
   * The client id of the current host in the bundled endpoint table, as the number check shows it
   * under the host name; empty when the host is not in the table.
   */
  @Override
  public String getClientId() {
    String hostUrl = SettingsManager.getInstance().getHostUrl();
    for (Map.Entry<String, Triplet<String, String, String>> entry : SettingsDialogFragment.loadEndpointMap().entrySet()) {
      if (hostUrl.equals(entry.getValue().first)) {
        return entry.getValue().second;
      }
    }
    return "";
  }

  /**
   * The extended login signed in against a host chosen from the endpoint table. That host becomes
   * the override host for every later request, and the flow goes on to the credentials setup with
   * the access token it got.
   */
  @Override
  public void onCredentialsChosen(Credentials credentials, String hostUrl, String accessToken) {
    Prefs.putBoolean("overrideHostEnable", true);
    Prefs.putString("overrideHostUrl", hostUrl);
    RetrofitClient.getInstance().clearInstance();
    openCredentialsSetup(credentials, StringPair.of(accessToken, ""));
  }

  /** The extended login is turned off again and the number check comes back. */
  @Override
  public void onLoginCancelled() {
    Prefs.putBoolean("b21", false);
    returnToCheckNumber();
  }

  @Override
  public String getPhonePrefix() {
    // Always returns an empty prefix.
    return "";
  }

  @Override
  public void openNumberFragment(String phone) {
    replaceFragment(NumberFragment.newInstance(phone), true);
  }

  @Override
  public void openNumberEntry(String accountNumber, boolean alphaNumUse) {
    // The alphanumeric case always opens PhoneLoginFragment2 and skips the OTP and "b21" choices
    // that createCheckFragment makes.
    if (alphaNumUse) {
      replaceFragment(PhoneLoginFragment2.newInstance(PhoneLoginFragment2.LoginMode.CHECK_NUMBER, accountNumber), true);
    } else {
      replaceFragment(createCheckFragment(PhoneLoginFragment2.LoginMode.CHECK_NUMBER, accountNumber), true);
    }
  }

  @Override
  public void returnToCheckNumber() {
    replaceFragment(createCheckFragment(PhoneLoginFragment2.LoginMode.CHECK_NUMBER, ""), false);
  }

  /**
   * The code-sent setting wins first, then "b21". Only the last branch passes the mode on, so the
   * first two return the same screen for CHECK_NUMBER and CHANGE_PASSWORD.
   */
  private Fragment createCheckFragment(PhoneLoginFragment2.LoginMode mode, String phone) {
    boolean otpCodeRequired = SettingsManager.getInstance().isCodeWasSentEnabled();
    if (otpCodeRequired) {
      return PhoneLoginFragment.create(phone);
    }

    return Prefs.getBoolean("b21") ? LoginDialogFragment.newInstance() :
        PhoneLoginFragment2.newInstance(mode, phone);
  }

  @Override
  public void showLogoutPrompt(boolean confirmed) {
    // A confirmed call skips the dialog and calls onDialogDismissed with the same request code the
    // dialog uses, so both paths end in clearSessionAndRestart.
    if (confirmed) {
      this.onDialogDismissed(-1121342334, false, true, null);
    } else {
      AlertDialogFragment.newInstance(-1121342334, getString(R.string.dialog_title), getString(R.string.logout_message),
          getString(android.R.string.ok), true, true, null)
          .show(this.getSupportFragmentManager(), AlertDialogFragment.class.getCanonicalName());
    }
  }

  @Override
  public void onBlockFieldUpdated(boolean hasCredentials, boolean hasUserBlockAddCardField, FieldDto fieldBlockAddCard) {
    // The stored flag comes from hasUserBlockAddCardField. The onDataReady hook then runs on the
    // main thread, where subclasses can read both fields.
    this.userBlockAddCardField = hasUserBlockAddCardField;
    this.fieldBlockAddCard = fieldBlockAddCard;
    ViewUtils.runOnMainThread(this::onDataReady);
  }

  private void openWelcomeFragmentBack() {
    this.replaceFragment(WelcomeFragment.newInstance(), false);
  }

  /**
   * Finishes the given activity and starts activityClass with CLEAR_TOP. If setActivityClass was
   * never called, the intent has no target class.
   */
  public void restartActivity(Activity activity) {
    Intent restartIntent = new Intent(activity, this.activityClass);
    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.finish();
    activity.startActivity(restartIntent);
  }

  @Override
  public AccountStore getSession() {
    return session;
  }

  @Override
  public void openAuthFragment(String identifier, boolean available, PhoneLoginFragment2.LoginMode mode) {
    Fragment target;
    // Demo login is allowed when the identifier is available, the code-sent setting is on, or the
    // host URL starts with the fixed test prefix.
    boolean demoAllowed = available || SettingsManager.getInstance().isCodeWasSentEnabled()
        || SettingsManager.getInstance().getHostUrl().startsWith("https://app-test");
    // A demo user checking a number goes straight to the password screen. Otherwise, with the
    // identifier available and either auto-password or CHANGE_PASSWORD mode, the auto-password
    // flag picks OTP or recovery. Unavailable identifiers go to registration, and the rest go to
    // the password screen. Example: available, auto-password off, CHECK_NUMBER, not a demo user
    // gives NumberFragment.
    if (!demoAllowed || mode != PhoneLoginFragment2.LoginMode.CHECK_NUMBER || !SettingsManager.getInstance().isDemoUser(identifier)) {
      if (available && (PhoneLoginFragment2.isAutoPasswordEnabled() || mode == PhoneLoginFragment2.LoginMode.CHANGE_PASSWORD)) {
        target = !PhoneLoginFragment2.isAutoPasswordEnabled() ? AccountRecoveryFragment.newInstance(AccountRecoveryFragment.RecoveryMode.CHANGE_PASSWORD, identifier) :
            ChangePasswordFragment.newInstance(ChangePasswordFragment.OtpMode.CHANGE_PASSWORD, identifier);
      } else if (!available) {
        // With registration hidden, the error goes to the top bar and the screen stays as it is,
        // because of the early return.
        if (SettingsManager.getInstance().isHideRegister()) {
          showError(getString(R.string.registration_disabled));
          return;
        } else {
          target = PhoneLoginFragment2.isAutoPasswordEnabled() ? ChangePasswordFragment.newInstance(ChangePasswordFragment.OtpMode.REGISTER, identifier) :
              AccountRecoveryFragment.newInstance(AccountRecoveryFragment.RecoveryMode.REGISTER, identifier);
        }
      } else {
        target = !PhoneLoginFragment2.isAutoPasswordEnabled() ? NumberFragment.newInstance(identifier) :
            ChangePasswordFragment.newInstance(ChangePasswordFragment.OtpMode.CHANGE_PASSWORD, identifier);
      }
    } else {
      target = NumberFragment.newInstance(identifier);
    }
    replaceFragment(target, true);
  }

  public void setActivityClass(Class<? extends HostActivity> activityClass) {
    this.activityClass = activityClass;
  }

  @Override
  public void setTopMessageResId(int resourceId) {
    if (topMessageBar != null) {
      topMessageBar.setText(resourceId);
    }
  }

  @Override
  public void acceptLicenseAndProceed(String phone) {
    Prefs.putBoolean("licenseAccepted", true);
    proceedWithPhoneNumber(phone);
  }

  /**
   * Read on each onResume; zero turns the inactivity prompt off.
   */
  protected void setInactivityTimeout(long timeoutMillis) {
    inactivityTimeoutMillis = timeoutMillis;
  }

  @Override
  public void setBottomMessageAction(int resourceId, Runnable toRun) {
    if (bottomMessageBar != null) {
      bottomMessageBar.setAction(resourceId, toRun);
    }
  }

  public void setBottomMessageAction(String text, Runnable toRun) {
    if (bottomMessageBar != null) {
      bottomMessageBar.setAction(text, toRun);
    }
  }

  protected void onDataReady() {
  }

  @Override
  public void setBottomMessageSticky(String text) {
    if (bottomMessageBar != null) {
      bottomMessageBar.setTextSticky(text);
    }
  }

  /**
   * Must be called after onCreate, because the navigator wraps fragmentContainer, which is null
   * before the layout is set.
   */
  public FragmentNavigator getLoadingHelper() {
    if (fragmentNavigator == null) {
      fragmentNavigator = new FragmentNavigator(fragmentContainer);
    }

    return fragmentNavigator;
  }

  @Override
  public void onSend(Context context, String subject, String body, String appName, boolean addLogin, boolean addDeviceInfo,
                     boolean attachLog, boolean useMailSelector) {
    // Called by EmailDialogFragment when the user confirms sending.
    ActivityCrash.sendCrashReport(context, subject, body, appName, addLogin, addDeviceInfo, attachLog, useMailSelector);
  }

  @Override
  public void setMiddleMessageText(String text) {
    if (middleMessageBar != null) {
      middleMessageBar.setText(text);
    }
  }

  /**
   * Toggles FLAG_SECURE, which blocks screenshots and hides the recents thumbnail. It is added
   * only when "b21" is false. It is cleared unless thumbnail masking is on and "b21" is false. So
   * with masking on and "b21" false, the flag stays set.
   */
  @Override
  public void setKeepScreenOn(boolean keepScreenOn) {
    if (getWindow() == null) {
      return;
    }

    if (keepScreenOn) {
      if (!Prefs.getBoolean("b21")) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
    } else if (!SettingsManager.getInstance().isMaskAppThumbnail() || Prefs.getBoolean("b21")) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
  }

  @Override
  public void setMiddleMessageResId(int resourceId) {
    if (middleMessageBar != null) {
      middleMessageBar.setText(resourceId);
    }
  }

  @Override
  public void setMiddleMessageAction(int resourceId, Runnable toRun) {
    if (middleMessageBar != null) {
      middleMessageBar.setAction(resourceId, toRun);
    }
  }

  @Override
  public void onBackPressed() {
    ViewUtils.debugPrint("BASE ON BACK PRESSED");
    // The OTP screen steps back to the number check, filled with its number. The cast relies on
    // ChangePasswordFragment implementing PhoneNumberProvider.
    if (this.currentFragment instanceof ChangePasswordFragment) {
      replaceFragment(createCheckFragment(PhoneLoginFragment2.LoginMode.CHECK_NUMBER,
          ((PhoneNumberProvider) this.currentFragment).getPhoneNumber()), false);
      return;
    } else if (this.currentFragment instanceof RegistrationFragment) {
      ViewUtils.runOnMainThread(this::openCheckNumberFragment);
      return;
    } else if (this.currentFragment instanceof StartFragment && LanguageFragment.canSwitchLocale()) {
      ViewUtils.runOnMainThread(this::openHomeFragment);
      return;
    } else if (this.currentFragment instanceof AssetPageFragment) {
      ViewUtils.runOnMainThread(this::openStartFragmentBack);
      return;
    } else if (this.currentFragment instanceof LoginModeProvider) {
      // From a number check, the country picker opens when path finding is off. Otherwise the
      // language screen opens when locale switching is allowed. Any other case reaches the exit
      // step.
      if (((LoginModeProvider) this.currentFragment).getMode() == PhoneLoginFragment2.LoginMode.CHECK_NUMBER) {
        if (!SettingsManager.getInstance().isAllowPathFind()) {
          replaceFragment(StartFragment.newInstance(), false);
          return;
        }
        if (LanguageFragment.canSwitchLocale()) {
          replaceFragment(LanguageFragment.newInstance(), false);
          return;
        }
      }
    } else if (this.currentFragment instanceof AccountNumberProvider) {
      // Account-number screens step back to the number check, filled with that account number.
      replaceFragment(this.createCheckFragment(PhoneLoginFragment2.LoginMode.CHECK_NUMBER, ((AccountNumberProvider)
          this.currentFragment).getAccountNumber()), false);
      return;
    } else if (this.currentFragment instanceof AccountFragment) {
      AccountFragment accountFragment = (AccountFragment) currentFragment;
      // With "autoPassword" on, every recovery mode returns to the number check. Otherwise
      // REGISTER returns to the number check and CHANGE_PASSWORD to the password screen. Other
      // modes reach the exit step.
      if (Prefs.getBoolean("autoPassword")) {
        replaceFragment(createCheckFragment(PhoneLoginFragment2.LoginMode.CHECK_NUMBER, accountFragment.getLogin()), false);
        return;
      } else if (accountFragment.getRecoveryMode() == AccountRecoveryFragment.RecoveryMode.REGISTER) {
        replaceFragment(this.createCheckFragment(PhoneLoginFragment2.LoginMode.CHECK_NUMBER, accountFragment.getLogin()), false);
        return;
      } else if (accountFragment.getRecoveryMode() == AccountRecoveryFragment.RecoveryMode.CHANGE_PASSWORD) {
        replaceFragment(NumberFragment.newInstance(accountFragment.getLogin()), false);
        return;
      }
    }

    // The first press shows a toast and sets exitPending for 2000 ms. A second press inside that
    // window goes to the default back handling.
    if (this.exitPending) {
      super.onBackPressed();
    } else {
      Toast.makeText(this, R.string.press_back_to_exit, Toast.LENGTH_SHORT).show();
      this.exitPending = true;
      (new Handler(Looper.getMainLooper())).postDelayed(this::clearBackPressedFlag, 2000L);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ViewUtils.debugPrint("----- ON CREATE");
    // Set before super.onCreate so the layout is first inflated in the saved night mode.
    AppCompatDelegate.setDefaultNightMode(Prefs.getNightMode());
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_base);
    this.fragmentContainer = findViewById(R.id.fragment_container);
    this.errorLayout = findViewById(R.id.error_layout);
    this.topMessageBar = findViewById(R.id.top_message_bar);
    this.middleMessageBar = findViewById(R.id.middle_message_bar);
    this.bottomMessageBar = findViewById(R.id.bottom_message_bar);
    // On recreation, the FragmentManager restores the fragments itself, so only currentFragment is
    // rebuilt. The device checks run only on a fresh start.
    if (savedInstanceState != null) {
      Iterator<Fragment> iterator = this.getSupportFragmentManager().getFragments().iterator();

      while (iterator.hasNext()) {
        Fragment fragment = iterator.next();
        if (fragment != null) {
          this.currentFragment = fragment;
          break;
        }
      }
    } else {
      ViewUtils.runOnMainThread(this::checkDeviceAndStart);
    }

    // Asks Play services to update the security provider. A failure is logged and startup goes on.
    try {
      ProviderInstaller.installIfNeeded(App.getContext());
    } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
      ViewUtils.logException(e);
      ViewUtils.debugPrint("Provider update failed");
    }

    ViewUtils.setStatusBarColor(this, SettingsManager.getInstance().getPrimaryDarkColor());
    this.session = new AccountStore(this);
    // Modes 0 and 1 force "numberUseAlpha" to "0" or "1". Modes 2 and 3 only set that value when
    // nothing is stored yet, so an existing choice is kept. Other modes leave it untouched.
    switch (SettingsManager.getInstance().getLoginType()) {
      case 0:
        Prefs.putString("numberUseAlpha", "0");
        break;
      case 1:
        Prefs.putString("numberUseAlpha", "1");
        break;
      case 2:
        if ("".equals(Prefs.getString("numberUseAlpha"))) {
          Prefs.putString("numberUseAlpha", "0");
        }
        break;
      case 3:
        if ("".equals(Prefs.getString("numberUseAlpha"))) {
          Prefs.putString("numberUseAlpha", "1");
        }
    }
  }

  @Override
  public void onPause() {
    ViewUtils.debugPrint("ON PAUSE");
    super.onPause();
    // The pause time feeds the inactivity check in onResume. An open overlay is dismissed so it
    // does not outlive the pause.
    Prefs.putLong("pauseMillis", (new Date()).getTime());
    if (fragmentNavigator != null) {
      fragmentNavigator.dismiss();
    }
  }

  @Override
  public void showError(String errorMessage) {
    if (topMessageBar != null) {
      topMessageBar.setText(errorMessage);
    }
  }

  @Override
  public void setTopMessageSticky(String text) {
    if (topMessageBar != null) {
      topMessageBar.setTextSticky(text);
    }
  }

  @Override
  public void confirmPasswordReset(String phone) {
    ViewUtils.showAlertDialog(this, this.getString(R.string.dialog_title),
        this.getString(R.string.password_reset_message, phone),
        this.getString(R.string.password_reset_confirm),
        R.drawable.dialog_icon, () -> startPasswordRecovery(phone));
  }

  /**
   * Returns true when an overlay was open and has been hidden, so a caller can treat the back
   * press as handled. Returns false otherwise.
   */
  protected boolean closeTopOverlay() {
    if (fragmentNavigator != null && fragmentNavigator.isShowing()) {
      fragmentNavigator.hide(true);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onDialogDismissed(int requestCode, boolean canceled, boolean confirmed, Bundle extras) {
    // Only the logout request code with confirmed set reacts. Cancellations and other codes are
    // ignored.
    if (requestCode == -1121342334 && confirmed) {
      ViewUtils.runOnMainThread(this::clearSessionAndRestart);
    }
  }

  @Override
  public void onDialogReady(int code, AlertDialogFragment fragment) {
  }

  @Override
  public void openCredentialsSetup(Credentials accountInfo, StringPair editFieldArgument) {
    // The save-credentials setting picks the screen, and both screens get the same arguments.
    Fragment fragment = SettingsManager.getInstance().isCredentialsSafeMode() ?
        CardFragment.newInstance(accountInfo, editFieldArgument) :
        PinFragment.newInstance(false, accountInfo, editFieldArgument);
    replaceFragment(fragment, true);
  }

  @Override
  public void openUserSetup(Credentials accountInfo, StringPair editFieldArgument) {
    // The "s12" preference picks the screen. startRegistrationFlow makes the same choice with the
    // same preference.
    Fragment fragment = Prefs.getBoolean("s12") ? SecondaryFragment.newInstance(accountInfo, editFieldArgument) :
        PinFragment.newInstance(false, accountInfo, editFieldArgument);
    replaceFragment(fragment, true);
  }

  @Override
  public void openAccountLogin(String newNumber) {
    replaceFragment(LoginDialogFragment.newInstance(), true);
  }

  @Override
  public void startRegistrationFlow() {
    Runnable toRun = Prefs.getBoolean("s12") ? this::openSecondaryFragment :
        this::openPinCheckFragment;
    ViewUtils.runOnMainThread(toRun);
  }

  protected void replaceFragment(Fragment fragment, boolean forward) {
    AuditEvent.record("log", "ActivityBase.replaceCurrentFragment: " + fragment.getClass().getName());
    if (fragmentNavigator != null) {
      fragmentNavigator.dismiss();
    }

    // The comparison is by class name, so a new instance of the current screen's class is dropped
    // and currentFragment stays the same. For example, a NumberFragment replacing a
    // NumberFragment does nothing, even with a different login. forward false is a backward move.
    if (currentFragment == null || !currentFragment.getClass().getName().equals(fragment.getClass().getName())) {
      currentFragment = fragment;
      if (forward) {
        showFragment(fragment);
      } else {
        returnToFragment(fragment);
      }
    }
  }

  private void showFragment(Fragment fragment) {
    if (fragmentNavigator != null) {
      fragmentNavigator.dismiss();
    }

    ViewUtils.debugPrint("SET FRAGMENT " + fragment.getClass().getSimpleName());
    FragmentManager manager = getSupportFragmentManager();
    // The manager is taken now, and the transaction is posted to the main thread so this can be
    // called from any thread.
    ViewUtils.runOnMainThread(() -> showFragmentInContainer(manager, fragment));
  }

  private void returnToFragment(Fragment fragment) {
    if (fragmentNavigator != null) {
      fragmentNavigator.dismiss();
    }

    ViewUtils.debugPrint("RETURN FRAGMENT " + fragment.getClass().getSimpleName());
    FragmentManager fragmentManager = getSupportFragmentManager();
    ViewUtils.runOnMainThread(() -> returnFragmentInContainer(fragmentManager, fragment));
  }

  /**
   * Static so it can run with any context. The server logout comes first because it reads the
   * current access token, which is cleared last. The other steps clear the license acceptance (so
   * the license shows again), preference values, the profile photo, stored credentials, the
   * selection, the local object store and biometric data.
   */
  public static void clearUserData(Context context) {
    UserApiClient.fromSettings().logout(App.getAccessToken());
    Prefs.putBoolean("licenseAccepted", false);
    Prefs.putString("tagBlockNotifyIds", "");
    Prefs.putString("s15", "");
    Prefs.putBoolean("b33", false);
    UserProfile.storePhoto(App.getContext(), null);
    (new AccountStore(context)).saveCredentials(null, null);
    SettingsManager.clearSelection();
    App.getBoxStore().removeAllObjects();
    BiometricHelper.clear();
    Prefs.putString("s26", "");
    App.setAccessToken(null);
  }

  @Override
  public void openChangePassword(String phone) {
    // A null or empty phone falls back to the session's current login. The check screen opens in
    // CHANGE_PASSWORD mode as a back transition.
    String prefix = !TextUtils.isEmpty(phone) ? phone : getSession().getCurrentLogin();
    replaceFragment(createCheckFragment(PhoneLoginFragment2.LoginMode.CHANGE_PASSWORD, prefix), false);
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onReceive(ParcelableInt event) {
    ViewUtils.runOnMainThread(this::openExitFragment);
  }

  @Override
  public void openExitFragment() {
    replaceFragment(ExitFragment.newInstance(), true);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the app-wide access token. The field is rebuilt from bytes only when the flag is 1,
    // matching onSaveInstanceState.
    App.setAccessToken(savedInstanceState.getString("mAppToken"));
    userBlockAddCardField = savedInstanceState.getInt("mHasUserBlockAddCardField") == 1;
    if (savedInstanceState.getInt("mFieldBlockAddCard_flag") == 1) {
      fieldBlockAddCard = ViewUtils.bytesToParcelable(savedInstanceState.getByteArray("mFieldBlockAddCard"),
          FieldDto.CREATOR);
    }
  }

  @Override
  protected void onResume() {
    ViewUtils.debugPrint("ON RESUME");
    super.onResume();
    // Needs a positive timeout, "s12" false, and a current screen outside the listed login and
    // setup screens. Example: with a 60000 ms timeout, a pause at 1000000 and a resume at 1070000
    // gives a gap of 70000, which is over the timeout, so the PIN screen opens.
    if (currentFragment != null && inactivityTimeoutMillis > 0L && !Prefs.getBoolean("s12")) {
      if (!(currentFragment instanceof CardFragment) && !(currentFragment instanceof WelcomeFragment)
          && !(currentFragment instanceof LanguageFragment) && !(currentFragment instanceof AssetPageFragment) && !(currentFragment instanceof StartFragment) && !(currentFragment instanceof NumberFragment) && !(currentFragment instanceof PhoneLoginFragment2) && !(currentFragment instanceof ChangePasswordFragment) && !(currentFragment instanceof PinFragment) && !(currentFragment instanceof AccountRecoveryFragment) && !(currentFragment instanceof ExitFragment) && !(currentFragment instanceof LoginDialogFragment) && !(currentFragment instanceof SecondaryFragment) && !(currentFragment instanceof RegistrationFragment) && !(currentFragment instanceof PhoneLoginFragment)) {
        long currentTime = (new Date()).getTime();
        if (currentTime - Prefs.getLong("pauseMillis") > inactivityTimeoutMillis) {
          replaceFragment(PinFragment.newInstance(true, null, null), true);
        }
      }
    }

    // Clears any half-finished double-press exit and reapplies the secure flag when thumbnail
    // masking is on.
    exitPending = false;
    if (SettingsManager.getInstance().isMaskAppThumbnail()) {
      setKeepScreenOn(true);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("mAppToken", App.getAccessToken());
    outState.putInt("mHasUserBlockAddCardField", userBlockAddCardField ? 1 : 0);
    // The int flag tells onRestoreInstanceState whether the byte array is present. The FieldDto is
    // stored as parcel bytes.
    outState.putInt("mFieldBlockAddCard_flag", fieldBlockAddCard == null ? 0 : 1);
    if (fieldBlockAddCard != null) {
      outState.putByteArray("mFieldBlockAddCard", ViewUtils.parcelToBytes(fieldBlockAddCard));
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with unregister in onStop, so events arrive only while the activity is started.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void setMessageColors(int textColor, int bgColor) {
    // Applies the same text and background colors to all three bars, skipping any that is missing.
    if (topMessageBar != null) {
      topMessageBar.setColors(textColor, bgColor);
    }

    if (middleMessageBar != null) {
      middleMessageBar.setColors(textColor, bgColor);
    }

    if (bottomMessageBar != null) {
      bottomMessageBar.setColors(textColor, bgColor);
    }
  }

  @Override
  public void setTopMessageStickyResId(int resourceId) {
    if (topMessageBar != null) {
      topMessageBar.setTextSticky(resourceId);
    }
  }

  @Override
  public void setMiddleMessageSticky(String text) {
    if (middleMessageBar != null) {
      middleMessageBar.setTextSticky(text);
    }
  }

  @Override
  public void showBottomMessageAction(int resourceId, Runnable toRun) {
    if (bottomMessageBar != null) {
      bottomMessageBar.setAction(resourceId, toRun);
    }
  }

  @Override
  public void showMiddleMessageAction(String text, Runnable toRun) {
    if (middleMessageBar != null) {
      middleMessageBar.setTextAction(text, toRun);
    }
  }

  @Override
  public void setMiddleMessageStickyResId(int resourceId) {
    if (middleMessageBar != null) {
      middleMessageBar.setTextSticky(resourceId);
    }
  }

  /**
   * Despite the name, this only shows the message in the error layout. A null message hides it.
   * Nothing happens before onCreate has found errorLayout.
   */
  public void showLoading(String message) {
    if (errorLayout != null) {
      new Handler(Looper.getMainLooper()).post(() -> updateErrorLabel(message));
    }
  }
}
