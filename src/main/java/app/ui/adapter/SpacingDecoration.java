/*
 * Reserves a band under every item and paints a centered row of dots along the bottom of the
 * RecyclerView, one per adapter item. It then repaints one dot, at a position taken from the
 * layout manager, with the second paint. Sizes are fixed in the constructor, and all geometry is
 * recomputed from the parent's size and the item count on each draw.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Draws a row of dots below the items and marks the first visible position.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int dotRadius;
    private int dotGap;
    private int bottomMargin;
    private Paint paintActive = new Paint();
    private Paint paintInactive = new Paint();

    public SpacingDecoration(Context context) {
        this.dotRadius = ViewUtils.dpToPx(context, 6);
        // The gap between dots equals the radius: a 6 dp radius gives dots 12 dp wide spaced 6 dp
        // apart.
        this.dotGap = this.dotRadius;
        // Height of the band each item gets below it through getItemOffsets. The dots sit in its
        // vertical middle.
        this.bottomMargin = ViewUtils.dpToPx(context, 24);
        float strokeWidth = 0 * Resources.getSystem().getDisplayMetrics().density;

        paintActive.setStrokeCap(Paint.Cap.ROUND);
        paintActive.setStrokeWidth(strokeWidth);
        paintActive.setStyle(Paint.Style.FILL);
        paintActive.setAntiAlias(true);
        paintActive.setColor(SettingsManager.getInstance().getPrimaryDarkColor());

        paintInactive.setStrokeCap(Paint.Cap.ROUND);
        paintInactive.setStrokeWidth(strokeWidth);
        paintInactive.setStyle(Paint.Style.FILL);
        paintInactive.setAntiAlias(true);
        paintInactive.setColor(SettingsManager.getInstance().getAccentColor());
    }

    /**
     * Paints every dot with paintActive. topMargin is the left x of the dot row, and each centre
     * moves right by one diameter plus one gap.
     */
    private void drawActiveDots(Canvas canvas, float topMargin, float dotY, int dotCount) {
        float delta = this.dotRadius * 2 + this.dotGap;
        float dotX = topMargin + (float) this.dotRadius;

        for (int i = 0; i < dotCount; ++i) {
            canvas.drawCircle(dotX, dotY, (float) this.dotRadius, this.paintActive);
            dotX += delta;
        }

    }

    private void drawInactiveDot(Canvas canvas, float topMargin, float dotY, int dotIndex) {
        // Recomputes the same centre as the dot loop for a single index, so the second paint lands
        // exactly on top of it. With radius 12 px, gap 12 px and start x 152, index 1 is centred
        // at 152 + 12 + 36 = 200.
        float delta = (float) (this.dotRadius * 2 + this.dotGap) * (float) dotIndex;
        float dotX = topMargin + (float) this.dotRadius + delta;
        canvas.drawCircle(dotX, dotY, (float) this.dotRadius, this.paintInactive);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = this.bottomMargin;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        RecyclerView.Adapter adapter;
        if ((adapter = parent.getAdapter()) != null) {
            int dotCount = adapter.getItemCount();
            float dotSize = (float) (this.dotRadius * 2);
            // The row width is all the diameters plus the gaps between them. Three dots of 24 px
            // with 12 px gaps give 72 + 24 = 96 px, so on a 400 px parent the row starts at (400 -
            // 96) / 2 = 152. Math.max keeps the gap count at zero when the adapter is empty.
            float totalDotsWidth = dotSize * (float) dotCount + (float) Math.max(0, dotCount - 1) * (float) this.dotGap;
            float topMargin = ((float) parent.getWidth() - totalDotsWidth) / (float) 2;
            // Vertical centre of the reserved bottom band, bottomMargin / 2 above the parent's
            // bottom edge.
            float dotY = (float) parent.getHeight() - (float) this.bottomMargin / (float) 2;
            drawActiveDots(canvas, topMargin, dotY, dotCount);
            LinearLayoutManager lm;
            // GridLayoutManager is a subclass of LinearLayoutManager, so both are accepted. Any
            // other layout manager throws.
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                lm = (GridLayoutManager) parent.getLayoutManager();
            } else {
                if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
                    throw new RuntimeException("Unsupported layout manager.");
                }

                lm = (LinearLayoutManager) parent.getLayoutManager();
            }

            int position;
            // No second-paint dot is drawn when findFirstVisibleItemPosition returns -1, or when
            // findViewByPosition returns null for that position.
            if ((position = lm.findFirstVisibleItemPosition()) == -1) {
                return;
            }

            if ((parent.getLayoutManager().findViewByPosition(position)) == null) {
                return;
            }

            this.drawInactiveDot(canvas, topMargin, dotY, position);
        }
    }
}
