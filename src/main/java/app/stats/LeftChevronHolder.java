/*
 * Holder for the second pager page, whose chevron sits on the left.
 */
package app.stats;

import android.view.View;

class LeftChevronHolder extends WalletPagerAdapter.ItemHolder {
    /**
     * Constructor
     *
     * @param v the view
     */
    public LeftChevronHolder(View v) {
        super(v);
    }
}
