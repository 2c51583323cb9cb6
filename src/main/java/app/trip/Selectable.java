/*
 * A screen with a selection mode (e.g. tiles being edited); while something is selected, back
 * leaves the selection first and MainFragment lets the screen handle it. Such a screen also passes
 * the host's account and whether a menu item can be opened on to its dialogs.
 */
package app.trip;

import app.accounts.AccountStore;
import com.garratro.billet.clientv2.control.navigation.ItemType;

public interface Selectable {
    boolean isSelectable();

    AccountStore getAccount();

    boolean canNavigate(ItemType tab);
}
