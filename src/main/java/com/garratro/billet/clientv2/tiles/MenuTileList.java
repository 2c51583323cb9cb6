/*
 * Keeps an in-memory, ordered list of MenuTile records loaded from storage. After each add, move
 * or removal it writes the whole list back through MenuTile.saveAll.
 */
package com.garratro.billet.clientv2.tiles;

import com.garratro.billet.commonlib.data.dto.MenuTile;

import java.util.ArrayList;
import java.util.List;

public class MenuTileList {
    private final List<MenuTile> tiles = new ArrayList<>();

    public MenuTileList() {
        reload();
    }

    /**
     * Appends at the end, so the returned index is always the last position, which is size minus
     * one.
     */
    public int addTile(MenuTile tile) {
        tiles.add(tile);
        MenuTile.update(tile);
        MenuTile.saveAll(tiles);
        return tiles.size() - 1;
    }

    public int tileCount() {
        return tiles.size();
    }

    public MenuTile getTile(int index) {
        if (index < 0 || index >= tileCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }
        return tiles.get(index);
    }

    /**
     * Linear scan. The first tile with a matching id wins, and null means no loaded tile has that
     * id.
     */
    public MenuTile findTileById(long id) {
        for (MenuTile tile : tiles) {
            if (tile.id == id) {
                return tile;
            }
        }
        return null;
    }

    public int indexOfTile(MenuTile tile) {
        return tiles.indexOf(tile);
    }


    /**
     * The target index counts positions after the removal. For example, moving 0 to 2 in [A, B, C]
     * gives [B, C, A]. An out-of-range index throws from the list before saveAll runs.
     */
    public void moveTile(int sourceIndex, int targetIndex) {
        if (sourceIndex == targetIndex) {
            // nothing to move
            return;
        }
        MenuTile movedTile = tiles.remove(sourceIndex);
        tiles.add(targetIndex, movedTile);
        MenuTile.saveAll(tiles);
    }

    /**
     * Returns the position the tile had, or -1 when indexOf finds no equal tile, in which case
     * nothing is changed.
     */
    public int removeTile(MenuTile tile) {
        int index = tiles.indexOf(tile);
        if (index > -1) {
            tiles.remove(tile);
            MenuTile.delete(tile);
            MenuTile.saveAll(tiles);
        }
        return index;
    }

    public void reload() {
        tiles.clear();
        tiles.addAll(MenuTile.findAll());
    }
    /**
     * Swaps in the given tile at the same position as the equal one, so the order is kept. Returns
     * that position, or -1 when no equal tile is loaded.
     */
    public int updateTile(MenuTile tile) {
        int position = -1;
        int index = tiles.indexOf(tile);
        if (index > -1) {
            tiles.remove(index);
            tiles.add(index, tile);
            position = index;
            MenuTile.update(tile);
            return position;
        }
        return position;
    }
}
