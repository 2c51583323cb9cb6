/*
 * Settings screen of one home-screen widget, opened by the launcher when the widget is placed
 * (APPWIDGET_CONFIGURE). The user picks the widget's action (WidgetAction) and, for a balance widget,
 * the account or, for the pay and scan widgets, the card; the choice is stored per widget id and read
 * back by WidgetProvider and ActivityPayNfc through loadWidgetSetting. Only a signed-in user can set a
 * widget up.
 */
package com.garratro.billet.clientv2.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.accounts.AccountStore;
import app.widget.WidgetAction;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one widget's settings session. widgetId comes from the launcher intent, and itemIds
 * mirrors the item spinner's rows by position, so save can turn the chosen row back into an
 * account or card id.
 */
public class ActivityWidgetConfig extends AppCompatActivity {

    /**
     * The settings of all widgets share this one preferences file. Each value is stored under its
     * key name followed by the widget id, so the action of widget 42 is kept as "Action42".
     */
    private static final String PREFS_NAME = "com.garratro.billet.clientv2.widget.WidgetProvider";

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Spinner actionSpinner;
    private Spinner itemSpinner;
    private TextView itemLabel;
    /**
     * showItems fills this in the same order as the names it gives itemSpinner, so index i holds
     * the id of spinner row i.
     */
    private final List<Long> itemIds = new ArrayList<>();

    /**
     * A user counts as signed in when AccountStore.reloadCredentials returns non-null credentials.
     */
    public static boolean isSignedIn(Activity activity) {
        return new AccountStore(activity).reloadCredentials() != null;
    }

    /**
     * Returns null for a widget or key that was never saved. save writes an empty string when no
     * item was chosen, so callers can get either null or "".
     */
    public static String loadWidgetSetting(Context context, String key, int widgetId) {
        return prefs(context).getString(key + widgetId, null);
    }

    static void saveWidgetSetting(Context context, String key, int widgetId, String value) {
        prefs(context).edit().putString(key + widgetId, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Backing out of the screen cancels the widget placement.
        setResult(RESULT_CANCELED);
        // If the intent has no extras or no widget id, widgetId stays invalid and the screen
        // closes with the cancelled result already set.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_widget_config);
        TextView message = findViewById(R.id.widget_config_message);
        View saveButton = findViewById(R.id.widget_config_save);
        actionSpinner = findViewById(R.id.widget_config_action);
        itemSpinner = findViewById(R.id.widget_config_item);
        itemLabel = findViewById(R.id.widget_config_item_label);
        // A signed-out user sees only the login message. The action spinner and the save button
        // are hidden and no listeners are set, so nothing can be saved.
        if (!isSignedIn(this)) {
            message.setText(R.string.err_widget_login);
            actionSpinner.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            return;
        }
        actionSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, WidgetAction.getActionLabels(this)));
        // The item list follows the chosen action. Each reported selection, including the
        // spinner's first one, rebuilds the list through showItems.
        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showItems(selectedAction());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showItems(null);
            }
        });
        saveButton.setOnClickListener(v -> save());
    }

    private WidgetAction selectedAction() {
        Object label = actionSpinner.getSelectedItem();
        return label == null ? null : WidgetAction.fromLabel(this, label.toString());
    }

    /** A balance widget lists the accounts, a pay or scan widget the cards; CHOOSE lists nothing. */
    private void showItems(WidgetAction action) {
        // Cleared before refilling, so ids left from the previous action never line up with the
        // new names.
        itemIds.clear();
        List<String> names = new ArrayList<>();
        if (action == WidgetAction.BALANCE) {
            for (Account account : AccountsFragment.getAllAccounts()) {
                itemIds.add(account.getId());
                names.add(account.getName());
            }
            itemLabel.setText(R.string.widget_config_account);
        } else if (action == WidgetAction.PAY_NFC || action == WidgetAction.SCAN_QR) {
            for (NfcTag tag : App.getBoxStore().boxFor(NfcTag.class).getAll()) {
                itemIds.add(tag.getId());
                names.add(tag.getName());
            }
            itemLabel.setText(R.string.widget_config_card);
        }
        // An empty list hides both the label and the spinner. The empty adapter is still set,
        // which leaves no selected position for save to read.
        int visibility = names.isEmpty() ? View.GONE : View.VISIBLE;
        itemLabel.setVisibility(visibility);
        itemSpinner.setVisibility(visibility);
        itemSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    }

    private void save() {
        WidgetAction action = selectedAction();
        // CHOOSE is the placeholder action. Saving it, or saving with no action selected, only
        // shows a prompt and writes nothing.
        if (action == null || action == WidgetAction.CHOOSE) {
            ((TextView) findViewById(R.id.widget_config_message)).setText(R.string.widget_config_choose_action);
            return;
        }
        saveWidgetSetting(this, "Action", widgetId, action.name());
        // With no selection, getSelectedItemPosition gives -1, so the bounds check stores the
        // empty string instead of an id. Example: with rows [card 7, card 9] and position 1, "9"
        // is saved.
        int position = itemSpinner.getSelectedItemPosition();
        String itemId = position >= 0 && position < itemIds.size() ? String.valueOf(itemIds.get(position)) : "";
        // BALANCE stores its account id under "Account". Every other action that reaches this line
        // stores a card id under "Tag".
        saveWidgetSetting(this, action == WidgetAction.BALANCE ? "Account" : "Tag", widgetId, itemId);
        // The widget is redrawn only after both settings are written, so WidgetProvider reads the
        // new values.
        WidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), widgetId);
        // RESULT_OK with the widget id in the extras replaces the cancelled result; this is what
        // makes the launcher keep the placed widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }
}
