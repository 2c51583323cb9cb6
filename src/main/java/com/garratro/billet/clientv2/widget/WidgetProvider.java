/*
 * Renders home-screen widgets that show either an account balance or a shortcut to QR scanning or
 * NFC payment. onUpdate passes each widget id to updateWidget. updateWidget reads that widget's
 * stored settings through ActivityWidgetConfig, builds one RemoteViews with theme, icon, name and
 * balance, and pushes it with updateAppWidget. Accounts come from AccountsFragment.findAccount and
 * NFC tags from the ObjectBox store held by App, so both must be available when an update runs.
 * updateWidget is static and package-private, so a single widget can be refreshed without a
 * provider instance.
 */
package com.garratro.billet.clientv2.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import currency.CurrencyFormat;
import prefs.Prefs;

import app.widget.WidgetAction;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is rendered on its own; an empty array does nothing.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    /**
     * Writes the balance of the matching account into widget_balance, using the decimal count of
     * the account's currency. If no account matches, the text keeps whatever the layout or an
     * earlier call set.
     */
    private static void setBalanceText(RemoteViews views, long accountID) {
        Account account = AccountsFragment.findAccount(accountID);
        if (account != null) {
            CurrencyFormat currencyFormat = CurrencyFormat.forCode(account.getCurrency());
            views.setTextViewText(R.id.widget_balance, DateFormatter.formatDecimal(account.getBalance(), currencyFormat.getDecimals()));
        }
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        boolean night = Prefs.isNightMode(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

        // Text color and background both follow the single night-mode value read above, so dark
        // mode pairs white text with the dark background.
        int color = night ? Color.WHITE : Color.BLACK;
        if (night) {
            views.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.bg_widget_dark);
        } else {
            views.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.bg_widget);
        }
        views.setTextColor(R.id.widget_balance, color);
        views.setTextColor(R.id.widget_account, color);

        String actionName = ActivityWidgetConfig.loadWidgetSetting(context, "Action", widgetId);
        WidgetAction action = null;
        // valueOf throws for a missing or unknown action name, and a null name also throws; the
        // exception is swallowed and the null check below handles it.
        try {
            action = WidgetAction.valueOf(actionName);
        } catch (Exception ignore) {
        }
        // Without a valid action the method returns before updateAppWidget, so the widget keeps
        // its previous view and the theme set above is never applied.
        if (action == null) {
            return;
        }

        switch (action) {
            case BALANCE:
                views.setImageViewResource(R.id.widget_image, night ? R.mipmap.img_coins_white : R.mipmap.img_coins_black);
                // The stored account id is parsed as a long; an empty setting leaves name and
                // balance unset.
                String accountId = ActivityWidgetConfig.loadWidgetSetting(context, "Account", widgetId);
                if (!TextUtils.isEmpty(accountId) && accountId != null) {
                    Account account = AccountsFragment.findAccount(Long.parseLong(accountId));
                    if (account != null) {
                        views.setTextViewText(R.id.widget_account, account.getName());
                        setBalanceText(views, account.getId());
                    }
                }
                // BALANCE sets no click PendingIntent in this pass.
                break;
            case SCAN_QR:
            case PAY_NFC:
                Intent intent;
                int intentUpdateFlags;

                // The tag is optional: with no stored tag id, or no tag with that id in the box,
                // the widget still gets a click action, just without the TAG_ID extra.
                NfcTag tag = null;
                String tagId = ActivityWidgetConfig.loadWidgetSetting(context, "Tag", widgetId);
                if (!TextUtils.isEmpty(tagId) && tagId != null) {
                    tag = App.getBoxStore().boxFor(NfcTag.class).get(Long.parseLong(tagId));
                    if (tag != null) {
                        views.setTextViewText(R.id.widget_account, tag.getName());
                        // The balance shown is that of the account the tag is linked to, not of
                        // the tag itself.
                        setBalanceText(views, tag.getAccountId());
                    }
                }

                if (action == WidgetAction.PAY_NFC) {
                    views.setImageViewResource(R.id.widget_image, night ? R.mipmap.img_card_white : R.mipmap.img_card_black);

                    intent = new Intent(context, ActivityPayNfc.class);
                    // NEW_TASK is needed because the activity is started from outside any existing
                    // activity task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (tag != null) {
                        intent.putExtra("com.garratro.billet.clientv2.TAG_ID", tag.getId());
                    }
                    intentUpdateFlags = ViewUtils.combineFlags(PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    views.setImageViewResource(R.id.widget_image, night ? R.mipmap.img_qr_white : R.mipmap.img_qr_black);

                    intent = new Intent(context, ActivityScanQr.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (tag != null) {
                        intent.putExtra("com.garratro.billet.clientv2.TAG_ID", tag.getId());
                    }
                    intentUpdateFlags = ViewUtils.combineFlags(PendingIntent.FLAG_CANCEL_CURRENT);
                }

                // The widget id is the request code, so each widget gets its own PendingIntent.
                // FLAG_CANCEL_CURRENT makes a later update of the same widget replace the earlier
                // intent and its extras instead of reusing them.
                PendingIntent pIntent = PendingIntent.getActivity(context, widgetId, intent, intentUpdateFlags);
                views.setOnClickPendingIntent(R.id.widget_content, pIntent);
                break;
            default:
                break;
        }

        // The RemoteViews replace the widget's whole view, so every field has to be set in this
        // same pass.
        appWidgetManager.updateAppWidget(widgetId, views);
    }
}
