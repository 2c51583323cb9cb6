/*
 * Holder for the first pager page, whose chevron sits on the right.
 */
package app.stats;

import android.view.View;

class RightChevronHolder extends WalletPagerAdapter.ItemHolder {
    /**
     * Constructor
     *
     * @param v the view
     */
    public RightChevronHolder(View v) {
        super(v);
    }
}
