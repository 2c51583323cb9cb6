/*
 * What the main screen (MainFragment) asks of the activity that hosts it, on top of what the
 * sign-in host (HostActivity) already offers: the message calls of the screens map onto
 * HostActivity's three message bars (errors on the top bar, warnings and confirmations in the
 * middle, information, notices, hints and delayed actions on the bottom bar), feedback onto its
 * report dialog, logout onto its logout prompt, and the profile onto its account store.
 */
package base;

import app.accounts.AccountStore;

public interface BaseHost {

    // ----- offered by HostActivity

    AccountStore getSession();

    void showError(String message);

    void setTopMessageResId(int resourceId);

    void showTopMessageAction(int resourceId, Runnable runnable);

    void setMiddleMessageText(String text);

    void setMiddleMessageResId(int resourceId);

    void setMiddleMessageAction(int resourceId, Runnable toRun);

    void showMiddleMessageAction(String text, Runnable toRun);

    void setBottomMessageResId(int resourceId);

    void setBottomMessageText(String text);

    void setBottomMessageAction(int resourceId, Runnable toRun);

    void setBottomMessageAction(String text, Runnable toRun);

    void showLogoutPrompt(boolean confirmed);

    void showErrorDialog(String msg, String address, String userEmail, boolean sendLog, boolean sendConfig,
                         boolean sendLogin, boolean sendEmailCheckbox, boolean chooseApp);

    void setTitle(int titleId);

    void setKeepScreenOn(boolean keepScreenOn);

    // ----- the main screen's names for them

    default AccountStore getProfile() {
        return getSession();
    }

    default void showError(int resId) {
        setTopMessageResId(resId);
    }

    default void showWarning(String message) {
        setMiddleMessageText(message);
    }

    default void showWarning(int resId) {
        setMiddleMessageResId(resId);
    }

    default void showWarning(int resId, Runnable action) {
        setMiddleMessageAction(resId, action);
    }

    default void showConfirmation(String message, Runnable onConfirm) {
        showMiddleMessageAction(message, onConfirm);
    }

    default void showInfo(String message) {
        setBottomMessageText(message);
    }

    default void showInfo(int resId) {
        setBottomMessageResId(resId);
    }

    default void showInfo(int resId, Runnable action) {
        setBottomMessageAction(resId, action);
    }

    default void showNotice(String message) {
        setBottomMessageText(message);
    }

    default void showNotice(int resId) {
        setBottomMessageResId(resId);
    }

    default void showNotice(int resId, Runnable action) {
        setBottomMessageAction(resId, action);
    }

    default void showNotice(String message, Runnable action) {
        setBottomMessageAction(message, action);
    }

    default void showMessage(String message) {
        setBottomMessageText(message);
    }

    default void showHint(String message) {
        setBottomMessageText(message);
    }

    /** A message whose action runs only when the user taps it. */
    default void showDelayed(int resId, Runnable action) {
        setBottomMessageAction(resId, action);
    }

    /** While a screen is busy or shows a payment code, the window is held (HostActivity's flag). */
    default void setBusy(boolean busy) {
        setKeepScreenOn(busy);
    }

    /**
     * The activity asks for no runtime permissions itself: each screen asks for the ones it needs
     * (camera, location) when it uses them.
     */
    default void checkPermissions(int required, int optional) {
    }

    /** The window title is not drawn (the theme has no action bar): the text goes on the top bar. */
    default void showTitle(int resId) {
        setTopMessageResId(resId);
    }

    /** false asks first; true logs out at once. */
    default void logout(boolean confirmed) {
        showLogoutPrompt(confirmed);
    }

    default void sendFeedback(String prefix, String comment, String version, boolean includeLogs, boolean includeScreenshot,
                              boolean simplified, boolean linkAccount, boolean badOrder) {
        showErrorDialog(prefix, comment, version, includeLogs, includeScreenshot, simplified, linkAccount, badOrder);
    }
}
