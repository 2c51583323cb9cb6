/*
 * Lists accounts with a rounded outline per row and passes each row holder's action, keyed by
 * account id, on to an AccountAdapterListener. Add, remove, replace and update requests can come
 * from any thread and are applied on the main looper. Replacing sorts the accounts by name, while
 * updating copies fields into the account already in the list, so its row keeps its place.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.trip.AccountItemHolder;

public final class AccountAdapter extends ArrayAdapter<Account> implements AccountItemHolder.AccountListener {

  /**
   * Outline drawables keyed by account id, created on first use and never evicted. Each account
   * therefore keeps the stroke color that was read when its drawable was made.
   */
  private final LongSparseArray<GradientDrawable> drawableCache;
  private final app.ui.adapter.AccountAdapter.AccountAdapterListener listener;
  private boolean selectable = true;

  public AccountAdapter(
      Context ctx,
      app.ui.adapter.AccountAdapter.AccountAdapterListener listener,
      ArrayList<Account> accounts
  ) {
    super(ctx, R.layout.item_account, accounts);
    this.listener = listener;
    drawableCache = new LongSparseArray<>();
  }

  private GradientDrawable getBackground(Account account) {
    if (drawableCache.get(account.getId()) == null) {
      int strokeWidth = ViewUtils.dpToPx(getContext(), 1);
      int roundRadius = ViewUtils.dpToPx(getContext(), 12);
      GradientDrawable gd = new GradientDrawable();
      gd.setShape(GradientDrawable.RECTANGLE);
      // Eight values, an x and a y radius for each of the four corners, all 12 dp.
      gd.setCornerRadii(new float[]{roundRadius, roundRadius, roundRadius, roundRadius,
          roundRadius, roundRadius, roundRadius, roundRadius});
      gd.setColor(Color.TRANSPARENT);
      gd.setStroke(strokeWidth, SettingsManager.getInstance().getPrimaryDarkColor());
      drawableCache.put(account.getId(), gd);
    }
    return drawableCache.get(account.getId());
  }

  @Override
  public void onDelete(long accountId) {
    listener.onAccountDeleteRequested(accountId);
  }

  @Override
  public void onEdit(long accountId) {
    listener.onAccountEdited(accountId);
  }

  @Override
  public void onDetails(long accountId) {
    listener.onAccountDetailsRequested(accountId);
  }

  @Override
  public void onTransfer(long accountId) {
    listener.onAccountTransferRequested(accountId);
  }

  private void addAccount(Account a) {
    add(a);
    notifyDataSetChanged();
  }

  private void removeAccount(Account a) {
    remove(a);
    notifyDataSetChanged();
  }

  private void replaceSorted(List<Account> accounts) {
    clear();
    // Sorts the caller's list in place before adding it. String compareTo is case-sensitive, so
    // "Zeta" sorts ahead of "alpha", and names must be non-null.
    Collections.sort(accounts, AccountAdapter::compareByName);
    addAll(accounts);
  }

  private void updateAccount(Account source) {
    // getPosition finds the existing item by equality with source. Source's fields are then copied
    // onto it, so the adapter keeps its own instance; an account no longer listed is skipped.
    Account acc = getPosition(source) < 0 ? null : getItem(getPosition(source));
    if (acc != null) {
      acc.setName(source.getName());
      acc.setNumber(source.getNumber());
      acc.setBalance(source.getBalance());
      acc.setStatus(source.getStatus());
      acc.setCurrency(source.getCurrency());
      notifyDataSetChanged();
    }
  }

  @Override
  public View getView(
      int position,
      View cnv,
      ViewGroup ptr
  ) {
    AccountItemHolder holder;

    if (cnv == null) {
      cnv =
          LayoutInflater.from(getContext()).inflate(R.layout.item_account, ptr, false);
      // selectable is read only when a holder is created, so setSelectable affects only rows
      // inflated after the call.
      holder = new AccountItemHolder(cnv, this, selectable);
    } else {
      holder = (AccountItemHolder) cnv.getTag();
    }

    Account curAccount = getItem(position);
    // A null item leaves the recycled view's previous background and content in place.
    if (curAccount != null) {
      cnv.setBackground(getBackground(curAccount));
      holder.bind(curAccount);
    }
    cnv.setTag(holder);

    return cnv;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public void addAccountLater(Account a) {
    // Always posted, even from the main thread, so the add lands after the current message
    // finishes. The other Later methods, and replaceAccounts, run at once when already on the main
    // thread.
    Runnable rn = () -> addAccount(a);
    (new Handler(Looper.getMainLooper()))
        .post(rn);
  }

  public void removeAccountLater(Account a) {
    Runnable rn = () -> removeAccount(a);
    if (ViewUtils.isMainThread()) rn.run();
    else new Handler(Looper.getMainLooper()).post(rn);
  }

  public void replaceAccounts(List<Account> accounts) {
    Runnable rn = () -> replaceSorted(accounts);
    if (ViewUtils.isMainThread()) rn.run();
    else new Handler(Looper.getMainLooper()).post(rn);
  }

  public void updateAccountLater(Account acc) {
    Runnable rn = () -> updateAccount(acc);
    if (ViewUtils.isMainThread()) rn.run();
    else new Handler(Looper.getMainLooper()).post(rn);
  }

  private static int compareByName(
      Account a,
      Account b
  ) {
    return a.getName().compareTo(b.getName());
  }

  public interface AccountAdapterListener {

    void onAccountEdited(long accountId);

    void onAccountTransferRequested(long accountId);

    void onAccountDetailsRequested(long accountId);

    void onAccountDeleteRequested(long accountId);
  }

}
