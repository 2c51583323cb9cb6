/*
 * A labelled spinner of the user's accounts: each row shows the account name and, at the row's end,
 * its balance in the accent colour (the account counterpart of SpinnerNfcTag).
 */
package com.garratro.billet.clientv2.control;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;

/**
 * Rows are built in code by createItemView and filled by AccountViewHolder, which finds its two
 * text views again through the fixed ids below; two accounts count as the same item when their ids
 * match.
 */
public class SpinnerAccount extends LabeledSpinner<Account> {

    /**
     * Ids given to the name and balance views in createItemView and looked up again in
     * AccountViewHolder; the two only need to differ from each other within one row, and each
     * constant serves both places.
     */
    private static final int NAME_VIEW_ID = 7;
    private static final int BALANCE_VIEW_ID = 3;

    public SpinnerAccount(Context context) {
        this(context, null);
    }

    public SpinnerAccount(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerAccount(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Selects the account with the same id, if it is in the list. */
    public void setSelected(Account account) {
        selectItem(account);
    }

    @Override
    protected boolean isSameItem(Account item1, Account item2) {
        // Null on either side never matches, so even two null entries are not treated as the same
        // item.
        return item1 != null && item2 != null && item1.getId() == item2.getId();
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean dropDown) {
        // Drop-down rows get 8dp of padding, the closed spinner 4dp.
        int padding = AppUtils.dpToPx(getContext(), dropDown ? 8 : 4);
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The closed row has no start padding and five times the padding at its end, 20dp from the
        // 4dp value, while drop-down rows get 8dp on all four sides.
        rootLayout.setPadding(dropDown ? padding : 0, padding, dropDown ? padding : 5 * padding, padding);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        TextView nameView = new TextView(getContext());
        nameView.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        nameView.setId(NAME_VIEW_ID);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameView.setMaxLines(1);
        rootLayout.addView(nameView);

        // Zero width with weight 1 lets the balance take all the width the name leaves, and END
        // gravity then pushes its text to the row's end.
        LinearLayout.LayoutParams balanceLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT);
        balanceLp.setMarginStart(AppUtils.dpToPx(getContext(), 16));
        balanceLp.weight = 1;
        TextViewAccent balanceView = new TextViewAccent(getContext());
        balanceView.setLayoutParams(balanceLp);
        balanceView.setGravity(Gravity.END);
        balanceView.setId(BALANCE_VIEW_ID);
        balanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        balanceView.setTypeface(balanceView.getTypeface(), Typeface.BOLD);
        balanceView.setMaxLines(1);
        rootLayout.addView(balanceView);
        return rootLayout;
    }

    @Override
    protected Account getDesignItem() {
        // Sample account with only a name and a currency; no id or balance is set.
        Account result = new Account();
        result.setName("Some account");
        result.setCurrency("SAR");
        return result;
    }

    @Override
    protected AccountViewHolder createViewHolder(View v, boolean dropDown) {
        // One holder type serves closed and drop-down rows; bind tells the two apart through its
        // dropDown flag.
        return new AccountViewHolder(v);
    }

    protected class AccountViewHolder extends ItemHolder {

        final View rootView;
        final TextView nameView;
        final TextView balanceView;

        private AccountViewHolder(View itemView) {
            rootView = itemView;
            // Found by the ids set in createItemView, so the row must come from that method for
            // these lookups to find the views.
            nameView = itemView.findViewById(NAME_VIEW_ID);
            balanceView = itemView.findViewById(BALANCE_VIEW_ID);
        }

        @Override
        protected void bind(Account item, int position, boolean dropDown) {
            nameView.setText(item.getName());
            balanceView.setText(item.getFormattedBalance());
            if (dropDown) {
                // In the drop-down the row background takes the accent colour, and only the row at
                // the spinner's selected position gets the settings accent colour for its name;
                // other rows use the default colour.
                rootView.setBackgroundColor(accentColor);
                nameView.setTextColor(position == spinner.getSelectedItemPosition()
                        ? SettingsManager.getInstance().getAccentColor() : defaultColor);
            } else {
                // Resets both colours that the drop-down branch sets, so a closed row never keeps
                // the accent background or highlight.
                rootView.setBackgroundColor(Color.TRANSPARENT);
                nameView.setTextColor(defaultColor);
            }
        }
    }
}
