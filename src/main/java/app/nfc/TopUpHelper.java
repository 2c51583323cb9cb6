/*
 * Routes a top-up request to a dialog or payment flow according to a numeric top-up mode (0 to 5)
 * read once from SettingsManager. The show methods open input or selection dialogs and store the
 * chosen tag id under the Prefs key "s1"; the start methods, called later with an amount, read
 * that key back, call a RetrofitClient endpoint and report the outcome on a TicketScreenView
 * through the handle callbacks. Online card payments go through a checkout whose order number is
 * saved under "s0". isTopUpAllowed and isTopUpAllowedForTag apply the same mode table to decide
 * whether top-up is offered.
 */
package app.nfc;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import app.dashboard.TopUpCardDialog;
import app.dashboard.VictoriaWebDialog;
import app.dialogs.TagsFragment;
import app.topup.TopUpListener;
import app.trip.TicketScreenView;
import app.util.CurrencyFormat;
import prefs.Prefs;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.Response3DsCheck;
import com.garratro.billet.commonlib.data.Response3DsHyperPayCheck;
import com.garratro.billet.commonlib.data.ResponseTopupVictoria;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.InputDialogFragment;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.oppwa.mobile.connect.provider.Connect;
import com.oppwa.mobile.connect.provider.OppPaymentProvider;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.oppwa.mobile.connect.checkout.meta.CheckoutBrandDetectionType;
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings;

public class TopUpHelper {

    /**
     * Filled from SettingsManager on first use and then kept while the class stays loaded, so a
     * later change to the setting is not seen.
     */
    private static Integer cachedMode = null;

    private static void showTopUpDialogForMode5(Fragment parent, NfcTag tagId) {
        // Stores the tag id under "s1", the key the start methods read once the amount is entered.
        Prefs.putLong("s1", tagId.getId());
        // The leading 5 is what sets this dialog apart from the otherwise identical ones opened
        // with 2 and 3.
        InputDialogFragment.newInstance(5, parent.getString(R.string.top_up0_header),
                parent.getString(R.string.top_up0_message, SettingsManager.getInstance().getCurrencyCode()),
                parent.getString(R.string.top_up0_label), 0.0, true)
                .show(parent.getChildFragmentManager(), InputDialogFragment.class.getSimpleName());
    }

    public static void startCardTopUp(Fragment parent, TicketScreenView errorTrigger, double amount) {
        RetrofitClient.ApiCallback<Void> callback = (p, e) -> handleTopUpResult(parent, errorTrigger, p, e);
        CurrencyFormat format = CurrencyFormat.forCurrency(SettingsManager.getInstance().getCurrencyCode());
        // The amount is converted with the settings currency's format and rounded to a whole
        // number; the tag id comes from "s1", so a dialog method must have stored it first.
        RetrofitClient.getInstance().topUpFromAccount(Math.round(format.convert(amount)), errorTrigger.getAccountStore().getCurrentLogin(), Prefs.getLong("s1"), callback);
    }

    public static boolean isTopUpAllowed() {
        // Modes 1 and 3 always allow top-up, 2 and 4 only with at least one virtual tag; 0, 5 and
        // any other value return false here even though isTopUpAllowedForTag can approve tags in
        // modes 0 and 5.
        if (1 == getTopUpMode())
            return true;
        if (2 == getTopUpMode() && TagsFragment.countVirtualCards() > 0)
            return true;
        if (3 == getTopUpMode())
            return true;
        if (4 == getTopUpMode() && TagsFragment.countVirtualCards() > 0)
            return true;

        return false;
    }

    public static boolean isTopUpAllowedForTag(NfcTag tag) {
        // Per tag: mode 0 needs a transport or virtual tag with an account id above zero, 1 and 2
        // any virtual tag, 3 any tag, 4 a virtual tag with an account, 5 any tag with an account.
        if (0 == getTopUpMode() && (tag.isTransportCard() || tag.isVirtualCard()) && tag.getAccountId() > 0)
            return true;
        if (1 == getTopUpMode() && tag.isVirtualCard())
            return true;
        if (2 == getTopUpMode() && tag.isVirtualCard())
            return true;
        if (3 == getTopUpMode())
            return true;
        if (4 == getTopUpMode() && tag.isVirtualCard() && tag.getAccountId() > 0)
            return true;
        if (5 == getTopUpMode() && tag.getAccountId() > 0)
            return true;

        return false;
    }

    private static int getTopUpMode() {
        if (cachedMode == null) {
            cachedMode = SettingsManager.getInstance().getTopupCode();
        }
        return cachedMode;
    }

    public static Set<String> getCardSchemes() {
        // LinkedHashSet keeps insertion order, so callers iterate VISA, MASTER, MADA.
        Set<String> schemes = new LinkedHashSet<>();
        schemes.add("VISA");
        schemes.add("MASTER");
        schemes.add("MADA");

        return schemes;
    }

    private static void finishPaymentActivity(ActivityMain act) {
        try {
            // Acts only while the activity is at least CREATED; finishActivity ends the activity
            // started with request code 242, and any exception is ignored.
            if (act.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
                act.finishActivity(242);
        } catch (Exception e) {

        }
    }

    private static void handlePaymentCheck(final TicketScreenView screen, final ActivityMain act, final String scheme, Response3DsHyperPayCheck p, AuthException e) {

        // Cleared first so the progress message disappears on every outcome.
        screen.setProgressMessage(null);
        if (e != null) {
            screen.showError(act.getString(R.string.err_topup_start_msg, e.details));
            return;
        }
        // A reply without a checkout id or order number cannot start a checkout, so it is reported
        // as a network error.
        if (p == null || !p.hasCheckoutId() || TextUtils.isEmpty(p.ordernumber)) {
            screen.showError(act.getString(R.string.err_network));
            return;
        }

        Set<String> paymentBrands = new LinkedHashSet<>();
        // An empty scheme offers all three brands; otherwise only the requested one.
        if (TextUtils.isEmpty(scheme)) {
            paymentBrands.addAll(Arrays.asList("VISA", "MASTER", "MADA"));
        } else {
            paymentBrands.add(scheme);
        }
        Connect.ProviderMode mode = Connect.ProviderMode.LIVE;
        // A name stored under "s3" overrides LIVE; it must match a Connect.ProviderMode constant exactly,
        // since valueOf throws IllegalArgumentException otherwise.
        if (!TextUtils.isEmpty(Prefs.getString("s3"))) {
            mode = Connect.ProviderMode.valueOf(Prefs.getString("s3"));
        }

        new OppPaymentProvider(act, mode)
                .setThreeDSWorkflowListener(() -> asActivity(act));

        CheckoutSettings checkoutSettings = new CheckoutSettings(p.getCheckoutId(),
                paymentBrands, mode);
        checkoutSettings.setTotalAmountRequired(true);
        checkoutSettings.setWebViewEnabledFor3DSecure(true);
        checkoutSettings.setBrandDetectionType(CheckoutBrandDetectionType.BINLIST);
        // Arabic app language maps to "ar_AR", everything else to "en_US".
        checkoutSettings.setLocale("ar".equals(act.getString(R.string.app_lang)) ? "ar_AR" : "en_US");
        checkoutSettings.setShopperResultUrl("com.saptco.android.afct.hyperpay.scheme://result");
        act.launchCheckout(checkoutSettings);

        Integer timeOutSec = SettingsManager.getInstance().getCheckoutTimeoutSec();
        // With a configured timeout of, say, 120 seconds, the checkout is closed after 120000 ms;
        // null means no timer.
        if (timeOutSec != null)
            ViewUtils.postDelayedOnMain(() -> finishPaymentActivity(act), timeOutSec * 1000);


        // Saved only after the checkout has been launched, so error paths above leave the previous
        // value.
        Prefs.putString("s0", p.ordernumber);


    }

    private static void handle3DsResult(Fragment parent, TicketScreenView screen, Response3DsCheck p, AuthException error) {
        // Returns without any message once the fragment is no longer attached to a context.
        if (parent.getContext() == null)
            return;
        if (error != null) {
            screen.showError(error.toUserMessage(parent.getContext()));
            return;
        }
        if (p == null) {
            // A null body without an error gets the neutral server message.
            screen.showError(parent.getString(R.string.err_server_neutral));
            return;
        }
        if (screen != null)
            screen.showSuccess(R.string.msg_mpesa_payment_done);
    }

    private static void handleVictoriaResponse(final TicketScreenView errorTrigger, Fragment parent, ResponseTopupVictoria p, AuthException error) {
        // An error and an empty body show the same network error; otherwise the response is shown
        // in VictoriaWebDialog.
        if (error != null || p == null) {
            errorTrigger.showError(parent.getString(R.string.err_network));
            return;
        }

        VictoriaWebDialog.newInstance(p)
                .show(parent.getChildFragmentManager(), VictoriaWebDialog.class.getSimpleName());
    }


    private static void handleTopUpResult(Fragment parent, TicketScreenView screen, Void p, AuthException error) {
        // Skips all UI work once the fragment is detached.
        if (parent.getContext() == null)
            return;

        if (error != null) {
            screen.showError(error.toUserMessage(parent.getContext()));
        } else {
            screen.showSuccess(R.string.msg_stt_topup_success);
        }
    }

    private static void showTransportTopUp(Fragment parent, TicketScreenView topup, long id) {
        // Needs at least one transport or virtual tag; with none, warns when a view is given and
        // stops.
        if (TagsFragment.countTransportCards() == 0 && TagsFragment.countVirtualCards() == 0) {
            if (topup != null)
                topup.showWarning(R.string.wrn_need_add_transport_virtual_before_topup);
            return;
        }
        // The flag passed is the negation of isTopUpRestricted.
        TopUpListener.newInstance(id, !SettingsManager.getInstance().isTopUpRestricted())
                .show(parent.getChildFragmentManager(), TopUpListener.class.getSimpleName());
    }


    private static void showAccountTopUp(FragmentManager parent, TicketScreenView screen) {
        List<Account> accounts = AccountsFragment.getAllAccounts();
        if (accounts.isEmpty()) {
            screen.showWarning(R.string.f_tags_error_no_accounts);
            return;
        }
        // Only the first account from getAllAccounts is topped up.
        Account account = accounts.get(0);

        AccountsFragment.showTopupDialog(account.getAccountId(), parent);
    }

    /**
     * Plain upcast, used as the Activity supplier passed to d_2.T.
     */
    private static Activity asActivity(ActivityMain act) {
        return act;
    }

    public static void startOnlineTopUp(ActivityMain act, String scheme, int amount, long tagId, TicketScreenView screen) {
        RetrofitClient.ApiCallback<Response3DsHyperPayCheck> callback = (p, error) -> handlePaymentCheck(screen, act, scheme, p, error);

        List<Account> accounts = new ArrayList<>();
        // With a tag id, the NfcTag fetched for it supplies the Account fetched by its account id
        // when that id is above zero; if that yields nothing, or there is no tag id, every account
        // from getAllAccounts is used. Only the first entry matters below.
        if (tagId != 0) {
            NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(tagId);

            if (tag != null) {
                if (tag.getAccountId() > 0) {
                    Account account = App.getBoxStore().boxFor(Account.class).get(tag.getAccountId());
                    if (account != null)
                        accounts.add(account);
                }
            }
            if (accounts.size() == 0) {
                accounts.addAll(AccountsFragment.getAllAccounts());
            }
        } else {
            accounts.addAll(AccountsFragment.getAllAccounts());

        }
        if (accounts.size() == 0) {
            // An empty list ends here without a request.
            screen.showError("No accounts in system, cannot top-up");
            return;
        }

        // Conversion uses the chosen account's currency, unlike the other start methods, which use
        // the settings currency.
        CurrencyFormat format = CurrencyFormat.forCurrency(accounts.get(0).getCurrency());
        // The unconverted amount is kept under "s2".
        Prefs.putInt("s2", amount);
        // An empty scheme is sent as null.
        RetrofitClient.getInstance().check3dsHyperPay(TextUtils.isEmpty(scheme) ? null : scheme, Math.round(format.convert(amount)), accounts.get(0).getAccountId(), tagId, callback);
    }

    private static void showTopUpDialogWithBalance(Fragment parent, TicketScreenView screen, long tagId) {
        // The warning and early return happen only with a non-null screen; with a null screen the
        // dialog opens even without virtual tags.
        if (TagsFragment.countVirtualCards() == 0 && screen != null) {
            screen.showWarning(R.string.wrn_need_add_transport_virtual_before_topup);
            return;
        }
        Prefs.putLong("s1", tagId);
        InputDialogFragment.newInstance(3, parent.getString(R.string.top_up0_header),
                parent.getString(R.string.top_up0_message, SettingsManager.getInstance().getCurrencyCode()),
                parent.getString(R.string.top_up0_label), 0.0, true)
                .show(parent.getChildFragmentManager(), InputDialogFragment.class.getSimpleName());

    }

    public static void startMpesaTopUp(Fragment fragment,
                                       TicketScreenView screen,
                                       double amount) {
        RetrofitClient.ApiCallback<Response3DsCheck> callback = (p, error) -> handle3DsResult(fragment, screen, p, error);
        CurrencyFormat.forCurrency(SettingsManager.getInstance().getCurrencyCode());
        // The amount is only rounded, not converted: 12.5 becomes 13.
        RetrofitClient.getInstance().check3dsMpesa(Math.round(amount), screen.getAccountStore().getCurrentLogin(), Prefs.getLong("s1"), 0.0, 0.0, callback);

    }

    public static void startTopUp(Fragment fragment, TicketScreenView screen) {
        // Modes 0 and 5 do nothing here; they are handled per tag in onTopUpRequested.
        if (1 == getTopUpMode()) {
            showAccountTopUp(fragment.getChildFragmentManager(), screen);
        } else if (2 == getTopUpMode()) {
            showVirtualTopUp(fragment.getChildFragmentManager());
        } else if (3 == getTopUpMode()) {
            showTransportTopUp(fragment, screen, 0);
        } else if (4 == getTopUpMode()) {
            // Mode 4 uses the first tag from getTagsWithCards.
            showTopUpDialogWithBalance(fragment, screen, TagsFragment.getTagsWithCards().get(0).getId());
        }
    }

    private static void showVirtualTopUp(FragmentManager parent) {
        TopUpCardDialog.newInstance()
                .show(parent, TopUpCardDialog.class.getSimpleName());
    }

    private static void showTopUpDialogForTag(Fragment parent, NfcTag tagId) {
        Prefs.putLong("s1", tagId.getId());
        InputDialogFragment.newInstance(2, parent.getString(R.string.top_up0_header),
                parent.getString(R.string.top_up0_message, SettingsManager.getInstance().getCurrencyCode()),
                parent.getString(R.string.top_up0_label), 0.0, true)
                .show(parent.getChildFragmentManager(), InputDialogFragment.class.getSimpleName());
    }

    public static void onTopUpRequested(Fragment parent, TicketScreenView ticketScreenView, NfcTag tag) {
        // Separate ifs, but the cached mode holds one value, so at most one branch runs, and none
        // for a mode outside 0 to 5.
        if (0 == getTopUpMode()) {
            showTopUpDialogForTag(parent, tag);
        }
        if (1 == getTopUpMode()) {
            showAccountTopUp(parent.getChildFragmentManager(), ticketScreenView);
        }
        if (2 == getTopUpMode()) {
            // Mode 2 opens the same TopUpCardDialog as showVirtualTopUp.
            TopUpCardDialog.newInstance()
                    .show(parent.getChildFragmentManager(), TopUpCardDialog.class.getSimpleName());
        }
        if (3 == getTopUpMode()) {
            showTransportTopUp(parent, ticketScreenView, tag.getId());

        }
        if (4 == getTopUpMode()) {
            showTopUpDialogWithBalance(parent, ticketScreenView, tag.getId());

        }
        if (5 == getTopUpMode()) {
            showTopUpDialogForMode5(parent, tag);
        }
    }

    public static void startVictoriaTopUp(Fragment fragment, final TicketScreenView errorTrigger, double amount) {

        RetrofitClient.ApiCallback<ResponseTopupVictoria> callback = (p, e) -> handleVictoriaResponse(errorTrigger, fragment, p, e);
        CurrencyFormat format = CurrencyFormat.forCurrency(SettingsManager.getInstance().getCurrencyCode());
        // Unlike the card top-up, the converted amount is passed without rounding.
        RetrofitClient.getInstance().topupVictoria(Prefs.getLong("s1"), format.convert(amount), callback);
    }
}
