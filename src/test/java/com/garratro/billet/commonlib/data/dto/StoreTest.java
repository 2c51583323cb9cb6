package com.garratro.billet.commonlib.data.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

/** The app's ObjectBox store, as App opens it, through the first commit's Cursor classes. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void eventsReadBackAndTheStartUpInQueryRemovesTheRightActions() {
        Box<EventEntry> box = App.getBoxStore().boxFor(EventEntry.class);
        long tap = box.put(event("TAP"));
        box.put(event("tap"));
        long topUp = box.put(event("TOPUP"));
        box.put(event("LEGACY_BONUS"));

        assertEquals("TAP", box.get(tap).getAction());
        assertEquals(4, box.count());

        // ActivitySplash's pruning: every stored action not in the supported list, removed case-insensitively.
        List<String> toDelete = new ArrayList<>();
        toDelete.add("legacy_bonus");
        toDelete.add("Tap");
        box.query().in(EventEntryEntityInfo.actionProperty, toDelete.toArray(new String[0]), QueryBuilder.StringOrder.CASE_INSENSITIVE).build().remove();

        assertEquals(1, box.count());
        assertEquals("TOPUP", box.get(topUp).getAction());
        assertTrue(String.join(",", EventEntry.getSupportedActions()).contains("TOPUP"));
    }

    @Test
    public void menuTileKeepsItsFieldsThroughItsCursor() {
        Box<MenuTile> box = App.getBoxStore().boxFor(MenuTile.class);
        MenuTile tile = MenuTile.createHeader("Pay");
        tile.position = 3;
        tile.description = "Pay by QR";
        tile.tintColor = 0xFF1565C0;
        long id = box.put(tile);
        MenuTile read = box.get(id);
        assertEquals(3, read.position);
        assertEquals("Pay by QR", read.description);
        assertEquals(0xFF1565C0, read.tintColor);
        assertTrue(read.isHeader);
    }

    private static EventEntry event(String action) {
        EventEntry entry = new EventEntry();
        entry.setAction(action);
        return entry;
    }
}
