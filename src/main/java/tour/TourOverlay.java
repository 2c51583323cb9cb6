/*
 * A guided help tour drawn over a dialog or screen: hints are queued for views, then start() shows
 * them one at a time in a bubble placed under (or, for a negative offset, over) the view. A tap on
 * the bubble moves to the next hint; after the last one, or on hide(), the tour stops and the queue
 * is empty. show() and isHidden() are the same as start() and isIdle().
 */
package tour;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedList;

public class TourOverlay {

    public interface TourListener {
        void onTourStarted();

        void onTourStopped();
    }

    private static final class Hint {
        final View target;
        final String text;
        final int offset;

        Hint(View target, String text, int offset) {
            this.target = target;
            this.text = text;
            this.offset = offset;
        }
    }

    private final RelativeLayout container;
    private final LinkedList<Hint> hints = new LinkedList<>();
    private TourListener listener;
    private TextView bubble;

    public TourOverlay(RelativeLayout container) {
        this.container = container;
    }

    public void setListener(TourListener listener) {
        this.listener = listener;
    }

    public void addHint(View target, String text, int offset) {
        hints.add(new Hint(target, text, offset));
    }

    /** True while no tour is running. */
    public boolean isIdle() {
        return bubble == null;
    }

    public void start() {
        if (!isIdle() || hints.isEmpty()) {
            return;
        }
        bubble = new TextView(container.getContext());
        bubble.setBackgroundColor(0xE0303030);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                container.getResources().getDisplayMetrics());
        bubble.setPadding(padding, padding, padding, padding);
        bubble.setOnClickListener(v -> next());
        container.addView(bubble, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        if (listener != null) {
            listener.onTourStarted();
        }
        next();
    }

    private void next() {
        if (bubble == null) {
            return;
        }
        Hint hint = hints.poll();
        if (hint == null) {
            stop();
            return;
        }
        bubble.setText(hint.text);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubble.getLayoutParams();
        int[] target = new int[2];
        int[] origin = new int[2];
        hint.target.getLocationInWindow(target);
        container.getLocationInWindow(origin);
        int top = target[1] - origin[1];
        int width = Math.max(0, container.getWidth() - container.getPaddingLeft() - container.getPaddingRight());
        bubble.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        params.topMargin = hint.offset < 0
                ? Math.max(0, top + hint.offset - bubble.getMeasuredHeight())
                : top + hint.target.getHeight() + hint.offset;
        bubble.setLayoutParams(params);
    }

    private void stop() {
        container.removeView(bubble);
        bubble = null;
        hints.clear();
        if (listener != null) {
            listener.onTourStopped();
        }
    }

    public void show() {
        start();
    }

    /** Stops a running tour; the remaining hints are dropped. */
    public void hide() {
        if (bubble != null) {
            stop();
        } else {
            hints.clear();
        }
    }

    public boolean isHidden() {
        return isIdle();
    }
}
