/*
 * The sequence of tutorial hints a host screen hands to its fragments (TicketScreenView.getNavigator,
 * the tags host's getHintSequence): the fragments queue hints on it and start it. The members that
 * queue and play hints come with the screens that call them.
 */
package hints;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.LinkedList;

import app.hint.Hint;
import prefs.Prefs;

public class FragmentNavigator {

    private final LinkedList<Hint> queue = new LinkedList<>();
    private PopupWindow current;

    /**
     * Queues a hint; returns this navigator so that calls chain.
     */
    public FragmentNavigator add(Hint hint) {
        queue.add(hint);
        return this;
    }

    /**
     * Plays the queued hints one after another: each is shown until it is tapped (or, when it
     * allows it, a touch outside it); hints already remembered as shown, or without a target on
     * screen, are skipped.
     */
    public void show() {
        if (current != null && current.isShowing()) {
            return;
        }
        while (!queue.isEmpty()) {
            Hint hint = queue.poll();
            if (hint.target == null || hint.target.getWindowToken() == null
                    || (hint.rememberShown && hint.key != null && Prefs.getBoolean(hint.key))) {
                continue;
            }
            if (hint.rememberShown && hint.key != null) {
                Prefs.putBoolean(hint.key, true);
            }
            TextView text = new TextView(hint.target.getContext());
            text.setText(hint.textRes);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0xCC000000);
            int pad = (int) (12 * hint.target.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            PopupWindow popup = new PopupWindow(text, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(hint.closeOnTouchOutside);
            popup.setFocusable(hint.closeOnTouchOutside);
            text.setOnClickListener((View v) -> popup.dismiss());
            popup.setOnDismissListener(() -> {
                current = null;
                show();
            });
            current = popup;
            popup.showAsDropDown(hint.target, 0, 0, hint.align == Gravity.NO_GRAVITY ? Gravity.START : hint.align);
            return;
        }
    }

    /** The same as show() (the card list screen starts its hints under this name). */
    public void start() {
        show();
    }
}
