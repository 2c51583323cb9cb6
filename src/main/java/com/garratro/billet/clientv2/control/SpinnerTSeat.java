/*
 * Drop-down of the seats of one coach. Each row shows the seat number; a seat another passenger
 * of the booking already holds shows that passenger's name and is drawn faded. The owner check
 * is asked of the SeatOwnerChecker given with the id of the passenger this spinner is for.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.data.dtotrain.TSeat;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.Pair;

/**
 * Seat rows show the number and, in the drop-down only, the holder's name; the checker and
 * passenger id come from setOwnerChecker and are read on each bind.
 */
public class SpinnerTSeat extends LabeledSpinner<TSeat> {

    /**
     * Tells who holds a seat: the holder's name ("" when nobody) and whether the holder is the
     * passenger with the given id (true also when nobody holds it).
     */
    public interface SeatOwnerChecker {
        Pair<String, Boolean> checkSeatOwner(TSeat seat, String personId);
    }

    /**
     * View ids shared by createItemView, which sets them, and SeatHolder, which looks them up.
     */
    private static final int numberViewId = 1;
    private static final int ownerViewId = 2;

    /**
     * Until setOwnerChecker is called both are null, and bind then treats every seat as having no
     * holder and as the passenger's own.
     */
    private SeatOwnerChecker ownerChecker;
    private String personId;

    public SpinnerTSeat(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerTSeat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Checker and id are stored together, so every check is asked on behalf of this spinner's
     * passenger.
     */
    public void setOwnerChecker(SeatOwnerChecker checker, String personId) {
        this.ownerChecker = checker;
        this.personId = personId;
    }

    public void select(TSeat seat) {
        selectItem(seat);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean dropDown) {
        int padding = AppUtils.dpToPx(getContext(), dropDown ? 8 : 4);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView numberView = new TextView(getContext());
        numberView.setId(numberViewId);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(numberView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView ownerView = new TextView(getContext());
        ownerView.setId(ownerViewId);
        ownerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // 16dp of start padding keeps the holder's name apart from the seat number.
        ownerView.setPadding(AppUtils.dpToPx(getContext(), 16), 0, 0, 0);
        root.addView(ownerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    protected ItemHolder createViewHolder(View view, boolean dropDown) {
        return new SeatHolder(view);
    }

    @Override
    protected TSeat getDesignItem() {
        TSeat seat = new TSeat();
        // Sample seat with only its number set.
        seat.number = "12";
        return seat;
    }

    protected class SeatHolder extends ItemHolder {
        final TextView numberView;
        final TextView ownerView;

        SeatHolder(View itemView) {
            numberView = itemView.findViewById(numberViewId);
            ownerView = itemView.findViewById(ownerViewId);
        }

        @Override
        protected void bind(TSeat item, int position, boolean dropDown) {
            numberView.setText(item.number);
            String owner = "";
            boolean own = true;
            // Only NORMAL seats are checked; any other type keeps the empty owner and counts as
            // the passenger's own.
            if (ownerChecker != null && item.type == TSeat.Type.NORMAL) {
                Pair<String, Boolean> check = ownerChecker.checkSeatOwner(item, personId);
                owner = check.first;
                own = check.second;
            }
            // The closed spinner never shows an owner; in the drop-down the view is hidden when
            // the owner is empty, so it takes no space.
            ownerView.setText(dropDown ? owner : "");
            ownerView.setVisibility(dropDown && !owner.isEmpty() ? View.VISIBLE : View.GONE);
            // && binds before ||, so a drop-down row fades when it is a taken NORMAL seat or held
            // by another passenger; e.g. a NORMAL seat with free false fades to 0.4, as does a
            // free seat the checker reports as not own, while closed rows always stay at 1.
            float alpha = dropDown && (!item.free && item.type == TSeat.Type.NORMAL || !own) ? 0.4f : 1f;
            numberView.setAlpha(alpha);
        }
    }
}
