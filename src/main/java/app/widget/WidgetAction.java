/*
 * Each widget action is tied to a string resource, and the enum converts between actions and their
 * localized labels. A picker can show the list from getActionLabels and map the chosen label back
 * with fromLabel, so the two rely on labels being distinct in the current locale.
 */
package app.widget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.saptco.android.afct.R;

import java.util.LinkedList;
import java.util.List;

public enum WidgetAction {
    CHOOSE(R.string.widget_action_choose),
    PAY_NFC(R.string.widget_action_pay_nfc),
    SCAN_QR(R.string.widget_action_scan_qr),
    BALANCE(R.string.widget_action_balamce);

    private final int labelRes;

    WidgetAction(int labelRes) {
        this.labelRes = labelRes;
    }

    /**
     * Labels come out in declaration order, then CHOOSE's label is moved to the front so it stays
     * first even if the constants are reordered.
     */
    public static List<String> getActionLabels(@NonNull Context context) {
        List<String> result = new LinkedList<>();
        for (WidgetAction action : values()) {
            result.add(context.getString(action.labelRes));
        }

        // Переносим CHOOSE в начало
        result.remove(context.getString(CHOOSE.labelRes));
        result.add(0, context.getString(CHOOSE.labelRes));

        return result;
    }

    @Nullable
    public static WidgetAction fromLabel(@NonNull Context context, String label) {
        // Compares against labels in the current locale: an unknown string or a label from another
        // locale gives null, and if two actions share a label the earlier constant wins.
        for (WidgetAction action : values()) {
            if (context.getString(action.labelRes).equals(label)) {
                return action;
            }
        }
        return null;
    }

    @NonNull
    public String getLabel(@NonNull Context context) {
        return context.getString(labelRes);
    }
}
