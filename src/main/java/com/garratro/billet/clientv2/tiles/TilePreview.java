/*
 * The home tiles grid's adapter: it shows the tiles of a MenuTileList in their stored order, a
 * header tile as a section title across the grid and every other tile as a cell with its framed
 * picture and name. Adding, updating and removing go through the list (which stores them) and
 * refresh the grid. A tap or a long press on a cell goes to the TileListener. The cells follow the
 * large-font and advanced settings like the tile create dialog's preview (18 or 12 sp, 5 or 2
 * lines), and in edit mode every cell is outlined. TilePreviewHolder binds one tile view, also the
 * preview in TileCreateDialog.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import drag.DragDropManager;
import prefs.Prefs;

public class TilePreview extends RecyclerView.Adapter<TilePreview.TileHolder> implements DragDropManager.Movable {

    /** Highlight states for createHighlight: the outline of edit mode, and the selected tile. */
    public static final int OUTLINED = 0;
    public static final int SELECTED = 1;

    private static final int TYPE_TILE = 0;
    private static final int TYPE_HEADER = 1;

    /** Receives taps and long presses on tiles. */
    public interface TileListener {
        void onTilePressed(MenuTile tile);
    }

    /**
     * The views of one tile; position is the tile's place in the list, 0 for a lone preview.
     */
    public static class TilePreviewHolder {
        public final View view;
        public final ImageView imageView;
        public final TextView textView;
        public final int position;

        public TilePreviewHolder(View view, int position) {
            this.view = view;
            this.position = position;
            this.imageView = view.findViewById(R.id.tile_preview_image);
            this.textView = view.findViewById(R.id.tile_preview_text);
        }
    }

    /** A row of the grid. busy is set while the tile's action runs, and dims the row. */
    public static class TileHolder extends RecyclerView.ViewHolder {
        public boolean busy;

        TileHolder(View itemView) {
            super(itemView);
        }

        public void setBusy(boolean busy) {
            this.busy = busy;
            itemView.setAlpha(busy ? 0.5f : 1f);
        }
    }

    /** A tile cell: its frame, the tile's views and the busy indicator. */
    public static class TileCell extends TileHolder {
        public final View frame;
        public final TilePreviewHolder preview;
        private final View progress;

        TileCell(View itemView) {
            super(itemView);
            frame = itemView.findViewById(R.id.tile_cell_frame);
            preview = new TilePreviewHolder(itemView.findViewById(R.id.tile_cell_tile), 0);
            progress = itemView.findViewById(R.id.tile_cell_busy);
        }

        @Override
        public void setBusy(boolean busy) {
            super.setBusy(busy);
            progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    private final TileListener listener;
    private final MenuTileList tiles;
    private boolean editMode;
    private boolean largeFont;
    private boolean advanced;

    public TilePreview(TileListener listener, MenuTileList tiles) {
        this.listener = listener;
        this.tiles = tiles;
    }

    /**
     * A rounded frame: outlined in the colour (the accent colour when 0), and filled with it
     * lightly when selected.
     */
    public static Drawable createHighlight(Context context, int color, int state) {
        int stroke = color != 0 ? color : SettingsManager.getInstance().getAccentColor();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(ViewUtils.dpToPx(context, 12));
        drawable.setStroke(ViewUtils.dpToPx(context, state == SELECTED ? 3 : 1), stroke);
        drawable.setColor(state == SELECTED ? ViewUtils.withAlpha(stroke, 48) : 0);
        return drawable;
    }

    public int addTile(MenuTile tile) {
        int position = tiles.addTile(tile);
        notifyItemInserted(position);
        return position;
    }

    public int updateTile(MenuTile tile) {
        int position = tiles.updateTile(tile);
        if (position > -1) {
            notifyItemChanged(position);
        }
        return position;
    }

    public void removeTile(MenuTile tile) {
        int position = tiles.removeTile(tile);
        if (position > -1) {
            notifyItemRemoved(position);
        }
    }

    /** A tile dragged to another place in the grid; the list stores the new order. */
    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        tiles.moveTile(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public int indexOf(MenuTile tile) {
        return tiles.indexOfTile(tile);
    }

    /** Reloads the tiles from storage. */
    public void resetTiles() {
        tiles.reload();
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void setLargeFont(boolean largeFont) {
        this.largeFont = largeFont;
        notifyDataSetChanged();
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
        notifyDataSetChanged();
    }

    /** The view of the first tile cell on screen, or null when none is shown. */
    public View findFirstTileView(StaggeredGridLayoutManager layoutManager, RecyclerView recyclerView) {
        int[] first = layoutManager.findFirstVisibleItemPositions(null);
        int start = first.length == 0 ? 0 : Math.max(0, first[0]);
        for (int i = start; i < getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                return null;
            }
            if (holder instanceof TileCell) {
                return holder.itemView;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return tiles.tileCount();
    }

    @Override
    public int getItemViewType(int position) {
        return tiles.getTile(position).isHeader ? TYPE_HEADER : TYPE_TILE;
    }

    @NonNull
    @Override
    public TileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new TileHolder(inflater.inflate(R.layout.item_tile_header, parent, false));
        }
        return new TileCell(inflater.inflate(R.layout.item_tile_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TileHolder holder, int position) {
        MenuTile tile = tiles.getTile(position);
        tile.holder = holder;
        holder.setBusy(false);
        if (!(holder instanceof TileCell)) {
            ((TextView) holder.itemView).setText(tile.description);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
            }
            return;
        }
        TileCell cell = (TileCell) holder;
        Context context = cell.itemView.getContext();
        cell.preview.imageView.setImageBitmap(tile.getBitmap());
        if (tile.canColorize) {
            cell.preview.imageView.setColorFilter(tile.tintColor != 0 ? tile.tintColor : defaultTintColor(context));
        } else {
            cell.preview.imageView.clearColorFilter();
        }
        cell.preview.textView.setText(tile.description);
        cell.preview.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeFont ? 18 : 12);
        cell.preview.textView.setMaxLines(advanced ? 5 : 2);
        cell.frame.setBackground(editMode ? createHighlight(context, 0, OUTLINED) : null);
        cell.itemView.setOnClickListener(v -> listener.onTilePressed(tile));
        cell.itemView.setOnLongClickListener(v -> {
            listener.onTilePressed(tile);
            return true;
        });
    }

    /** The theme colour of tiles without their own tint, as in the tile create dialog. */
    private static int defaultTintColor(Context context) {
        return Prefs.isNightMode(context)
                ? SettingsManager.getInstance().getAccentColor()
                : SettingsManager.getInstance().getPrimaryDarkColor();
    }
}
