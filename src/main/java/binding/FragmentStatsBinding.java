/*
 * A view binding that wraps R.layout.fragment_stats (EventStatsFragment): home and menu buttons,
 * the from/to date fields, the today/week/month presets, and the statistics list with its empty
 * view inside the content layout.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.saptco.android.afct.R;

/**
 * Looks up the statistics screen's views once, right after inflation, and keeps them as public
 * final fields. Callers then reach the header buttons, the from and to date texts, the three
 * preset buttons and the event list without repeated findViewById calls. inflate is the only way
 * to get an instance, and getRoot hands back the inflated RelativeLayout for the caller to place.
 */
public final class FragmentStatsBinding {
    private final RelativeLayout rootView;
    public final ImageButtonAccent btnHome;
    public final ImageButtonAccent btnMenu;
    public final CommonText textFrom;
    public final CommonText textTo;
    public final CommonButtonLight btnToday;
    public final CommonButtonLight btnWeek;
    public final CommonButtonLight btnMonth;
    public final LinearLayout layoutContent;
    public final ListView listEvents;
    public final TextView emptyView;

    private FragmentStatsBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        // findViewById is not checked here, so a field is null when the layout lacks its ID rather
        // than failing at construction.
        btnHome = rootView.findViewById(R.id.btn_home);
        btnMenu = rootView.findViewById(R.id.btn_menu);
        textFrom = rootView.findViewById(R.id.text_from);
        textTo = rootView.findViewById(R.id.text_to);
        btnToday = rootView.findViewById(R.id.btn_today);
        btnWeek = rootView.findViewById(R.id.btn_week);
        btnMonth = rootView.findViewById(R.id.btn_month);
        layoutContent = rootView.findViewById(R.id.layout_content);
        listEvents = rootView.findViewById(R.id.list_events);
        emptyView = rootView.findViewById(R.id.empty_view);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static FragmentStatsBinding inflate(LayoutInflater inflater) {
        // With a null parent and no attach, the root is built on its own and the caller attaches
        // it; a root that is not a RelativeLayout makes the cast below throw ClassCastException.
        View root = inflater.inflate(R.layout.fragment_stats, null, false);
        return new FragmentStatsBinding((RelativeLayout) root);
    }
}
