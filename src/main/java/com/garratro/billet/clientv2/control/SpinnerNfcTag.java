/*
 * Shows NfcTag items as a row of a type icon, a one-line name and, when the tag is tied to a
 * stored account, a bold balance aligned to the end. createItemView builds the row in code and
 * gives each child a fixed id; NfcTagViewHolder finds the children by those ids. bind picks the
 * icon from the tag's kind, looks up the linked Account in the app's box store, and sets colors
 * for dropdown versus closed display. Paddings are converted from dp each time a row is built.
 */
package com.garratro.billet.clientv2.control;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

public class SpinnerNfcTag extends LabeledSpinner<NfcTag> {

    /**
     * Child ids looked up only within one row by the holder, so they only need to differ from each
     * other.
     */
    private final int iconViewId = 12 * 168;
    private final int nameViewId = 7;
    private final int balanceViewId = 3;


    public SpinnerNfcTag(Context context) {
        this(context, null);
    }

    public SpinnerNfcTag(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public SpinnerNfcTag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean dropDown) {
        int verticalPadding = AppUtils.dpToPx(getContext(), 4);
        int selectedPadding = AppUtils.dpToPx(getContext(), 8);
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (dropDown) {
            rootLayout.setPadding(selectedPadding, selectedPadding,
                    selectedPadding, selectedPadding);
        } else {
            // The closed view gets no start padding, 4 dp top and bottom, and 5 × 4 = 20 dp at the
            // end. Drop-down rows get 8 dp all round.
            rootLayout.setPadding(0, verticalPadding, 5*verticalPadding, verticalPadding);
        }
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // The icon box is 6 × 4 = 24 dp square, and CENTER_INSIDE shrinks larger images to fit
        // without cropping.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(6*verticalPadding, 6*verticalPadding);
        ImageViewAccent iconView = new ImageViewAccent(getContext());
        iconView.setLayoutParams(iconLp);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setId(iconViewId);
        rootLayout.addView(iconView);

        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        nameLp.setMarginStart(AppUtils.dpToPx(getContext(), 8));
        TextView nameView = new TextView(getContext());
        nameView.setLayoutParams(nameLp);
        nameView.setId(nameViewId);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameView.setMaxLines(1);
        rootLayout.addView(nameView);

        // The balance takes all remaining width through weight 1 and aligns its text to the end,
        // so balances line up at the row's end whatever the name length.
        LinearLayout.LayoutParams balanceLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT);
        balanceLp.setMarginStart(AppUtils.dpToPx(getContext(), 16));
        balanceLp.weight = 1;
        TextViewAccent balanceView = new TextViewAccent(getContext());
        balanceView.setLayoutParams(balanceLp);
        balanceView.setGravity(Gravity.END);
        balanceView.setId(balanceViewId);
        balanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        balanceView.setTypeface(balanceView.getTypeface(), Typeface.BOLD);
        balanceView.setMaxLines(1);
        rootLayout.addView(balanceView);

        return rootLayout;
    }

    @Override
    protected NfcTag getDesignItem() {
        NfcTag result = new NfcTag();

        result.setName("Some tag");
        // The account id is set after applyDefaults, so it is 0 whatever the defaults are; bind
        // then skips the account lookup for this sample tag.
        result.applyDefaults();
        result.setAccountId(0);
        return result;
    }


    @Override
    protected NfcTagViewHolder createViewHolder(View v, boolean dropdownView) {
        return new NfcTagViewHolder(v);
    }

    protected class NfcTagViewHolder extends ItemHolder {

        final View rootView;
        final ImageViewAccent iconView;
        final TextView nameView;
        final TextViewAccent balanceView;

        private NfcTagViewHolder(View itemView) {
            rootView = itemView;
            iconView = itemView.findViewById(iconViewId);
            nameView = itemView.findViewById(nameViewId);
            balanceView = itemView.findViewById(balanceViewId);
        }

        @Override
        protected void bind(NfcTag item, int position, boolean dropdown) {
            // Icon checks run in this order, so a tag that reports more than one kind shows the
            // first match. A tag of none of these kinds gets no image, which clears any icon left
            // on a reused row.
            if (item.isNfc()) {
                iconView.setImageResource(R.mipmap.ic_nfc_black_128);
            } else if (item.isBankCard()) {
                iconView.setImageResource(R.drawable.ic_credit_card_black_24dp);
            } else if (item.isTransportCard()) {
                iconView.setImageResource(R.mipmap.ic_transport_black_128);
            } else if (item.isQrCode()) {
                iconView.setImageResource(R.drawable.ic_qr_code_black_24);
            } else {
                iconView.setImageDrawable(null);
            }
            Account account;
            // The balance shows only when the account id is non-zero and the box store returns an
            // Account for it. An id of 0 skips the lookup, and a missing account hides the balance
            // with GONE so the row keeps no empty gap.
            if (item.getAccountId() != 0 &&
                    (account = App.getBoxStore().boxFor(Account.class)
                            .get(item.getAccountId())) != null) {
                balanceView.setVisibility(View.VISIBLE);
                balanceView.setText(account.getFormattedBalance());
            } else {
                balanceView.setVisibility(View.GONE);
            }
            // In the dropdown the background is accentColor, and only the selected position's name
            // gets the app accent color. Every other row gets defaultColor back, so reused rows do
            // not keep an old highlight. The closed view is transparent with the default name
            // color.
            if (dropdown) {
                rootView.setBackgroundColor(accentColor);
                if (position == spinner.getSelectedItemPosition()) {
                    nameView.setTextColor(SettingsManager.getInstance().getAccentColor());
                } else {
                    nameView.setTextColor(defaultColor);
                }
            } else {
                rootView.setBackgroundColor(Color.TRANSPARENT);
                nameView.setTextColor(defaultColor);
            }

            nameView.setText(item.getName());

        }


    }
}
