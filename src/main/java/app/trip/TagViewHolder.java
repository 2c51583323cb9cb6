/*
 * Renders one payment tag or card as a row in a RecyclerView and turns taps on its buttons and
 * popup menu into TagActionListener callbacks, each carrying the id of the bound tag. bind must
 * run before clicks mean anything: it stores tagId and, from the tag's kind, block state and
 * SettingsManager flags, chooses between the PAN row and the alias/account rows, the block banner,
 * and the QR, NFC, info and default-QR buttons. The action menu is built fresh on every tap from
 * the same inputs, and its numeric item ids are mapped back to callbacks in onMenuItemSelected.
 * The default-QR choice lives in Prefs under "qrDefaultTagId" and is shared by all rows, as are
 * the static typeface and deleted-account label caches.
 */
package app.trip;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.List;
import java.util.Locale;

import app.nfc.TopUpHelper;
import prefs.Prefs;

public class TagViewHolder extends RecyclerView.ViewHolder {
    /**
     * Shared by every holder; the font asset is read once, by the first constructor that runs, and
     * reused after that.
     */
    private static Typeface panTypeface;
    /**
     * Resolved lazily from resources by the first bind that finds no account, then reused by every
     * holder.
     */
    private static String deletedAccountName;


    private final TagActionListener listener;

    /**
     * True while this holder's popup is showing, so repeated taps cannot stack menus; it is
     * cleared on item selection, on dismissal and on every rebind.
     */
    private boolean menuOpen;

    /**
     * Id of the tag last passed to bind; every callback sends this value, so a click before the
     * first bind sends 0.
     */
    private long tagId;

    private final TextView nameView;
    private final TextView typeView;
    private final TextView numberView;
    private final TextView accountView;
    private final TextView balanceView;
    private final LinearLayout accountContainer;
    private final TextView blockedView;
    private final TextView panView;
    private final ImageView brandingLogo; // Branding logo
    private final ImageButtonAccent qrButton; // QR code button
    private final ImageButtonAccent nfcButton; // NFC button
    private final ImageButtonAccent actionButton; // Action menu button
    private final ImageButtonAccent infoButton;

    /**
     * Its tint shows whether this row's tag matches the default-QR id stored in Prefs.
     */
    private final ImageButtonAccent defaultQrButton;

    public TagViewHolder(View itemView, TagActionListener listener) {
        super(itemView);
        this.listener = listener;

        nameView = itemView.findViewById(R.id.item_tag_card_name);
        typeView = itemView.findViewById(R.id.item_tag_card_type);
        numberView = itemView.findViewById(R.id.item_tag_card_number);
        accountView = itemView.findViewById(R.id.item_tag_account);
        balanceView = itemView.findViewById(R.id.item_tag_balance);
        accountContainer = itemView.findViewById(R.id.item_tag_account_container);
        blockedView = itemView.findViewById(R.id.item_tag_text_block);
        panView = itemView.findViewById(R.id.item_tag_pan);

        // Only the PAN text gets the custom font, and it comes from the static cache after the
        // first load.
        panView.setTypeface(loadPanTypeface(panView.getContext()));

        brandingLogo = itemView.findViewById(R.id.item_tag_branding_logo);
        qrButton = itemView.findViewById(R.id.item_tag_btn_qr);
        nfcButton = itemView.findViewById(R.id.item_tag_btn_nfc);
        actionButton = itemView.findViewById(R.id.item_tag_action_icon);

        defaultQrButton = itemView.findViewById(R.id.item_tag_btn_default_qr);
        infoButton = itemView.findViewById(R.id.item_tag_btn_info);


        // Only the QR listener is fixed here; the NFC, info, action and default-QR listeners are
        // attached in bind because they depend on the tag and on settings.
        qrButton.setOnClickListener(this::onQrClick);
    }

    private static Typeface loadPanTypeface(Context context) {
        if (panTypeface == null) {
            panTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/pan.otf");
        }
        return panTypeface;
    }

    private long getTagId() {
        return tagId;
    }

    private void onQrClick(View view) {
        if (listener != null) {
            listener.onQrClick(tagId, qrButton);
        }
    }

    private void onInfoClick(View view) {
        listener.onInfoClick(tagId);
    }

    private void onNfcClick(View view) {
        if (listener != null) {
            listener.onNfcClick(tagId, nfcButton);
        }
    }
    /**
     * Ids match those assigned in showTagMenu; edit card (2) and edit tag (3) differ only in their
     * label and reach the same callback. A missing listener or an unknown id returns false,
     * leaving the click unhandled.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        // Cleared before the listener check so the menu can open again even when no listener is
        // set.
        menuOpen = false;
        if (listener == null) {
            return false;
        }
        switch (item.getItemId()) {
            case 1: // System Unblock
                listener.onSystemUnblock(getTagId());
                return true;
            case 2: // Edit Card
            case 3: // Edit Tag
                listener.onEditTag(tagId);
                return true;
            case 4: // Block
                listener.onBlockTag(getTagId());
                return true;
            case 5: // User Unblock
                listener.onUnblockTag(getTagId());
                return true;
            case 6: // Delete
                listener.onDeleteTag(getTagId());
                return true;
            case 7: // TopUp
                listener.onTopUp(getTagId());
                return true;
            case 8: // PurchaseSubscription
                listener.onPurchaseSubscription(getTagId());
                return true;
            default:
                return false;
        }
    }

    private void onMenuDismissed(PopupMenu menu) {
        menuOpen = false;
    }

    /**
     * Uses the tag captured at bind time, so the items reflect that tag's state until the row is
     * rebound.
     */
    private void showTagMenu(NfcTag tag, View view) {
        if (menuOpen) {
            return;
        }
        menuOpen = true;
        PopupMenu menu = new PopupMenu(view.getContext(), view);

        // Each item's order equals its id and Android sorts menu items by order, so system unblock
        // (1) appears above the edit entry even though it is added later.
        if (tag.isBankCard() || tag.isQrCode()) {
            menu.getMenu().add(Menu.NONE, 2, 2, actionButton.getContext().getString(R.string.menu_item_tag_edit_card));
        } else {
            menu.getMenu().add(Menu.NONE, 3, 3, actionButton.getContext().getString(R.string.menu_item_tag_edit_tag));
        }

        if (tag.isSystemBlocked()) {
            menu.getMenu().add(Menu.NONE, 1, 1, R.string.menu_item_tag_system_unblock);
        }
        // A system-blocked tag is offered only edit and system unblock; block toggling, delete,
        // top-up and purchase appear only when no system block is set.
        if (!tag.isSystemBlocked()) {
            if (!SettingsManager.getInstance().isHideBlockTransport()) {
                // Exactly one of unblock or block is added, chosen by the current user-block flag.
                if (tag.isUserBlocked()) {
                    menu.getMenu().add(Menu.NONE, 5, 5, actionButton.getContext().getString(R.string.menu_item_tag_unblock));
                } else {
                    menu.getMenu().add(Menu.NONE, 4, 4, actionButton.getContext().getString(R.string.menu_item_tag_block));
                }
            }
            // Deletion is permitted per tag kind by separate settings; a tag that is none of bank,
            // transport or virtual never gets a delete item.
            if ((tag.isBankCard() && SettingsManager.getInstance().isAllowDeleteBank())
                    || (tag.isTransportCard() && SettingsManager.getInstance().isAllowDeleteTransport())
                    || (tag.isVirtualCard() && SettingsManager.getInstance().isAllowDeleteVirtual())) {
                menu.getMenu().add(Menu.NONE, 6, 6, actionButton.getContext().getString(R.string.menu_item_tag_delete_tag));
            }

            if (TopUpHelper.isTopUpAllowedForTag(tag)) {
                menu.getMenu().add(Menu.NONE, 7, 7, actionButton.getContext().getString(R.string.tag_menu_topup));
            }

            if (!SettingsManager.getInstance().isHideTicketStore()) {
                if (tag.isTransportCard() || tag.isVirtualCard()) {
                    menu.getMenu().add(Menu.NONE, 8, 8, actionButton.getContext().getString(R.string.action_purchase_subscription));
                }
            }
        }

        menu.setOnMenuItemClickListener(this::onMenuItemSelected);
        menu.setOnDismissListener(this::onMenuDismissed);

        menu.show();
    }


    /**
     * Stores this tag as the default and tints its own button with the accent color; other rows
     * lose their tint only when updateDefaultQrHighlight is called on them.
     */
    private void onDefaultQrClick(View view) {
        Prefs.putLong("qrDefaultTagId", tagId);
        defaultQrButton.setColorFilter(SettingsManager.getInstance().getAccentColor()); // Change color
        if (listener != null) {
            listener.onSetDefaultQr(tagId);
        }
    }

    /**
     * Resets the tint only on rows whose tag differs from selectedTagId; the matching row keeps
     * its current tint, which onDefaultQrClick sets to the accent color.
     */
    public void updateDefaultQrHighlight(long selectedTagId) {
        if (selectedTagId != tagId) {
            defaultQrButton.setColorFilter(ContextCompat
                    .getColor(defaultQrButton.getContext(), R.color.colorControlDecorInactive)); // Reset color
        }
    }


    /**
     * Must run on every recycle, because it overwrites tagId and rewires the tag-dependent
     * listeners; enableFeatures gates only the NFC button.
     */
    public void bind(NfcTag tag, boolean enableFeatures) {
        AppUtils.debugPrint("render tag: " + tag.getType());

        // A recycled holder may still carry the flag from its previous tag.
        this.menuOpen = false;

        tagId = tag.getId();


        // A null name is shown as empty text.
        String tagName = tag.getName() == null ? "" : tag.getName();
        // Names starting with a fixed prefix are shown under a fixed label; trimming and
        // lower-casing in Locale.ROOT make the match ignore surrounding spaces, letter case and
        // the device language.
        if (tagName.trim().toLowerCase(Locale.ROOT).startsWith("landbank pay")) {
            tagName = "EXAMPLE WALLET";
        }

        nameView.setText(tagName);


        if (tag.isBankCard()) {
            typeView.setText(R.string.menu_item_add_bank);
        } else if (tag.isTransportCard()) {
            typeView.setText(R.string.tag_type_transport);
        } else if (tag.isVirtualCard()) {
            typeView.setText(R.string.menu_item_add_vurtual);
        } else {
            typeView.setText("Unknown tag type");
        }

        // The layout may lack the info button; it starts hidden on each bind and is shown again
        // only for a tag with a found account when isShowTagBalanceInfo is set.
        if(infoButton != null){
            infoButton.setVisibility(View.GONE);
        }


        if (SettingsManager.getInstance().isHideAccountInfo()) {
            // INVISIBLE keeps the space these views take in the layout.
            balanceView.setVisibility(View.INVISIBLE);
            accountView.setVisibility(View.INVISIBLE);
        }

        // the priority is given to system block
        if (tag.isSystemBlocked()) {
            blockedView.setVisibility(View.VISIBLE);
            blockedView.setAlpha(1);
            blockedView.setText(R.string.item_tag_blocked_system);
        } else if (tag.isUserBlocked()) {
            blockedView.setVisibility(View.VISIBLE);
            // User blocks are drawn dimmed at 0.7 alpha, while system blocks are drawn at full
            // opacity.
            blockedView.setAlpha(.7f);
            blockedView.setText(R.string.item_tag_blocked_user);
        } else {
            blockedView.setVisibility(View.GONE);
        }
        if (tag.isBankCard()) {
            numberView.setVisibility(View.GONE);
            accountContainer.setVisibility(View.GONE);
            // Each "**" in the masked UID widens to six asterisks before grouping, so "1234**5678"
            // becomes "1234******5678"; the chunks of 4 are then joined with two spaces, so "1234"
            // and "5678" give "1234  5678".
            String beautifiedPan = tag.getUid().replace("**", "******");
            List<String> panNumbersChunks = AppUtils.splitIntoChunks(beautifiedPan, 4);
            StringBuilder sb = new StringBuilder(panNumbersChunks.get(0));
            for (int i = 1; i < panNumbersChunks.size(); i++) {
                sb.append("  ");
                sb.append(panNumbersChunks.get(i));
            }
            panView.setText(sb.toString());
            panView.setVisibility(View.VISIBLE);
        } else {
            // for tags: no pan, for account and balance
            List<String> numbersChunks = AppUtils.splitIntoChunks(tag.getAlias(), 4);
            // An alias that yields no chunks leaves the number row empty instead of indexing into
            // an empty list.
            if (numbersChunks.size() > 0) {
                StringBuilder sb = new StringBuilder(numbersChunks.get(0));
                for (int i = 1; i < numbersChunks.size(); i++) {
                    sb.append("  ");
                    sb.append(numbersChunks.get(i));
                }
                numberView.setText(sb.toString());
            } else {
                numberView.setText("");
            }
            accountContainer.setVisibility(View.VISIBLE);
            panView.setVisibility(View.GONE);
            numberView.setVisibility(View.VISIBLE);

            // An account id of 0 means no linked account and skips the lookup; both that and a
            // lookup returning null show the shared deleted-account label with an empty balance.
            Account account = tag.getAccountId() == 0 ? null :
                    (Account) App.getBoxStore().boxFor(Account.class)
                            .get(tag.getAccountId());
            if (account == null) {
                if (deletedAccountName == null) {
                    deletedAccountName = blockedView.getContext()
                            .getString(R.string.item_tag_deleted_account_name);
                }
                accountView.setText(deletedAccountName);
                balanceView.setText(null);
            } else {
                accountView.setText(account.getName());
                balanceView.setText(account.getBalanceText());

                if (infoButton != null && SettingsManager.getInstance().isShowTagBalanceInfo()) {
                    infoButton.setOnClickListener(this::onInfoClick);
                    infoButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Any block, system or user, hides both pay buttons whatever the settings say.
        if (tag.isSystemBlocked() || tag.isUserBlocked()) {
            qrButton.setVisibility(View.GONE);
            nfcButton.setVisibility(View.GONE);
        } else {
            // Since && binds tighter than ||, each QR-pay setting applies only to its own tag
            // kind.
            if (SettingsManager.getInstance().isAllowQrPayForQrCard() && tag.isQrCode()
                    || SettingsManager.getInstance().isAllowQrPayTransport() && tag.isTransportCard()
                    || SettingsManager.getInstance().isAllowQrPayVirtual() && tag.isVirtualCard()) {
                qrButton.setVisibility(View.VISIBLE);
            } else {
                qrButton.setVisibility(View.GONE);
            }


            // The caller's enableFeatures flag and the per-kind setting must both be true; the
            // click listener is attached only when the button is shown.
            boolean showNfcBtn = enableFeatures && ((tag.isTransportCard() && SettingsManager.getInstance().isAllowNfcPayTransport()) ||
                    (tag.isVirtualCard() && SettingsManager.getInstance().isAllowNfcPayVirtual()) ||
                    (tag.isQrCode() && SettingsManager.getInstance().isAllowNfcPayForQrCard()) ||
                    (tag.isQrCode() && SettingsManager.getInstance().isAllowNfcPayForQrCard()));

            if (showNfcBtn) {
                nfcButton.setVisibility(View.VISIBLE);
                nfcButton.setOnClickListener(this::onNfcClick);
            } else {
                nfcButton.setVisibility(View.GONE);
            }
        }

        // The lambda captures this bind's tag, so the menu always reflects the tag as it was when
        // bound.
        actionButton.setOnClickListener(view -> showTagMenu(tag, view));

        if (tag.isTransportCard() || tag.isVirtualCard()) {
            brandingLogo.setVisibility(View.VISIBLE);
        } else {
            brandingLogo.setVisibility(View.GONE);
        }


        // With no configured QR prefixes, or for a bank card, the default-QR control is hidden and
        // gets no listener.
        if (SettingsManager.getInstance().getQrPrefixes() == null ||
                SettingsManager.getInstance().getQrPrefixes().length <= 0 ||
                tag.isBankCard()) {
            defaultQrButton.setVisibility(View.GONE);
        } else {
            defaultQrButton.setVisibility(View.VISIBLE);
            defaultQrButton.setOnClickListener(this::onDefaultQrClick);

            // Rows whose tag is not the saved default are tinted inactive; the matching row gets
            // the accent color.
            long savedTagId = Prefs.getLong("qrDefaultTagId");

            if (savedTagId != tag.getId()) {
                defaultQrButton.setColorFilter(ContextCompat
                        .getColor(defaultQrButton.getContext(), R.color.colorControlDecorInactive));
            } else {
                defaultQrButton.setColorFilter(SettingsManager.getInstance().getAccentColor());
            }
        }
    }


    /**
     * Implemented by the list's owner; every method receives the id of the tag last bound, and the
     * QR and NFC methods also receive the pressed button.
     */
    public interface TagActionListener {

        void onPurchaseSubscription(long tagId);
        void onSetDefaultQr(long tagId);
        void onInfoClick(long tagId);
        void onNfcClick(long tagId, ImageButtonAccent button);
        void onQrClick(long tagId, ImageButtonAccent button);
        void onSystemUnblock(long tagId);
        void onEditTag(long tagId);

        void onBlockTag(long tagId);

        void onUnblockTag(long tagId);

        void onDeleteTag(long tagId);

        void onTopUp(long tagId);

    }
}
