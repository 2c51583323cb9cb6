/*
 * Shows the wallet balance summed from the user's accounts, with buttons to reload it, start a
 * top-up, add a card and open the transaction list. loadBalance disables and spins the reload
 * button, then asks the host for accounts. onAccountsLoaded stops the spin, re-enables the button,
 * stores the accounts in the box store and shows their summed balance. Top-up amounts pass through
 * validateValue and onValueConfirmed to TopUpHelper, and a successful top-up reloads the balance.
 */
package app.payment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import currency.CurrencyFormat;
import prefs.Prefs;
import app.accounts.AccountStore;
import app.dashboard.TopUpCardDialog;
import app.nfc.TopUpHelper;
import app.topup.TopUpListener;
import app.trip.TicketScreenView;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.InputDialogFragment;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.ImageButtonColor;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.Iterator;
import java.util.List;

/**
 * Attaches only to a host implementing TicketScreenView, which serves navigation, messages and
 * account requests.
 */
public class WalletFragment extends Fragment implements InputDialogFragment.InputListener, TopUpListener.Callback,
        TopUpCardDialog.TopUpListener {

    private TextView tvBalance;
    /**
     * Disabled and spinning while a load is in flight; it also starts a reload when tapped.
     */
    private ImageButtonColor btnReload;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private TicketScreenView listener;

    /**
     * The click is ignored unless TopUpHelper.isTopUpAllowed returns true.
     */
    private void onTopUpClick(View view) {
        if (TopUpHelper.isTopUpAllowed()) {
            TopUpHelper.startTopUp(this, this.listener);
        }
    }

    private void onAddCardClick(View view) {
        this.listener.navigateToItem(ItemType.CARDS_LIST, false);
    }

    private void onTransactionsClick(View view) {
        this.listener.navigateToItem(ItemType.EVENTS, false);
    }

    /**
     * The spin is stopped and the button re-enabled before the null check, so a failed load does
     * not leave the button stuck.
     */
    private void onAccountsLoaded(List list) {
        if (getContext() == null) {
            return;
        }
        if (this.btnReload.getAnimation() != null) {
            this.btnReload.getAnimation().cancel();
        }
        this.btnReload.setEnabled(true);
        if (list == null) {
            return;
        }
        App.getBoxStore().boxFor(Account.class).put(list);
        // Sums raw account balances; for example, 10.5 and 4.25 give 14.75, which is then
        // formatted with the currency's decimals.
        double total = 0.0d;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            total += ((Account) it.next()).getBalance();
        }
        CurrencyFormat format = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
        this.tvBalance.setText(DateFormatter.formatDecimal(total, format.getDecimals()));
    }

    public static WalletFragment newInstance() {
        WalletFragment fragment = new WalletFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Dispatches by type code; other codes do nothing. The online path rounds the amount to an
     * int, so 12.5 becomes 13.
     */
    @Override
    public void onValueConfirmed(int type, double amount) {
        if (type == 2) {
            TopUpHelper.startVictoriaTopUp(this, this.listener, amount);
        } else if (type == 5) {
            TopUpHelper.startCardTopUp(this, this.listener, amount);
        } else if (type == 3) {
            TopUpHelper.startMpesaTopUp(this, this.listener, amount);
        } else if (type == 4) {
            TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), null, (int) Math.round(amount), Prefs.getLong("s1"), this.listener);
        }
    }

    @Override
    public void onNoopAction() {
    }

    /**
     * Reloads the balance so the new funds show.
     */
    public void onTopUpSuccess() {
        this.listener.showSuccessMessage(R.string.msg_stt_topup_success);
        loadBalance();
    }

    /** The card top-up (TopUpCardDialog, top-up mode 2) reports to this screen as well. */
    @Override
    public void onTopUpSucceeded() {
        onTopUpSuccess();
    }

    @Override
    public AccountStore getAccount() {
        return this.listener.getAccount();
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void onCancelled(int code) {
    }

    /**
     * Shows the banner, then starts the online top-up with the supplied amount, data and id.
     */
    @Override
    public void onKhalesOpened(int amount, String data, long id) {
        this.listener.setBannerText(getString(R.string.d_webview_khales_banner));
        this.listener.showBanner();
        TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), data, amount, id, this.listener);
    }

    /**
     * The activity is checked first, then the parent fragment; any other host throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TicketScreenView) {
            this.listener = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            this.listener = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Builds the view, then loads the balance, so the listener from onAttach and btnReload must
     * already be set.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_wallet, viewGroup, false);
        ViewGroup headerLayout = view.findViewById(R.id.header_inner);
        new HeaderBar(headerLayout, getString(R.string.drawer_wallet), new Runnable() {
            @Override
            public final void run() {
                WalletFragment.this.onHeaderBackClick();
            }
        });
        LinearLayout balanceHeader = view.findViewById(R.id.f_wallet_balance);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(SettingsManager.getInstance().getPrimaryDarkColor());
        background.setStroke(ViewUtils.dpToPx(balanceHeader.getContext(), 2), SettingsManager.getInstance().getAccentColor());
        int px = ViewUtils.dpToPx(balanceHeader.getContext(), 12);
        // Eight values give the x and y radius of each of the four corners, all 12 dp.
        background.setCornerRadii(new float[]{px, px, px, px, px, px, px, px});
        balanceHeader.setBackground(background);
        this.tvBalance = view.findViewById(R.id.f_wallet_balance_value);
        this.btnReload = view.findViewById(R.id.f_wallet_btn_balance_reload);
        this.btnReload.setColor(Color.WHITE);
        this.btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WalletFragment.this.loadBalance();
            }
        });
        ((TextView) view.findViewById(R.id.f_wallet_balance_currency)).setText(SettingsManager.getInstance().getCurrencyCode());
        view.findViewById(R.id.f_wallet_btn_topup).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WalletFragment.this.onTopUpClick(v);
            }
        });
        view.findViewById(R.id.f_wallet_btn_add_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WalletFragment.this.onAddCardClick(v);
            }
        });
        view.findViewById(R.id.f_wallet_btn_transactions).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WalletFragment.this.onTransactionsClick(v);
            }
        });
        // Runs after btnReload is assigned, since loadBalance disables it and animates it.
        loadBalance();
        return view;
    }

    private void onHeaderBackClick() {
        this.listener.onHomeRequested();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Returns an error string, or null when valid: zero or negative amounts fail, and so do
     * amounts above getMaxTopupAmount.
     */
    @Override
    public String validateValue(int type, double amount) {
        if (amount <= 0.0d) {
            return getString(R.string.ac_addcard_err_sum);
        }
        if (amount > SettingsManager.getInstance().getMaxTopupAmount()) {
            CurrencyFormat format = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
            return getString(R.string.err_topup_amount_over_limit, DateFormatter.formatDecimalWithUnit(SettingsManager.getInstance().getMaxTopupAmount(), format.getDecimals(), format.getSymbol()));
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // Spins the reload button until the accounts are loaded
    public void loadBalance() {
        Consumer<List<Account>> consumer = accounts -> onAccountsLoaded(accounts);
        this.btnReload.setEnabled(false);
        // The pivot is relative to the button itself, so it turns about its own centre.
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setDuration(1000L);
        // Repeats forever, one turn per second, until onAccountsLoaded cancels the animation.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        this.btnReload.startAnimation(rotateAnimation);
        this.listener.requestAccounts(null, false, null, consumer);
    }
}
