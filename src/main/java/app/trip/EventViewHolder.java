/*
 * Shows one event record in a list row and, when the row is made expandable, unfolds it in place
 * to show nested child events. The constructor finds the views and attaches the click handler.
 * `bind` fills the views and resets the row to collapsed. A click does one of three things:
 * forwards the event to the listener, fills the row from a local store query, or sends a server
 * request whose callback builds the children. Child holders keep a reference to their parent, so
 * each animation frame re-measures the ancestors' containers and their heights follow the child as
 * it grows or shrinks.
 */
package app.trip;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import currency.CurrencyFormat;
import retrofit2.Call;

/**
 * Event list item view holder.
 */
public class EventViewHolder
{
    /**
     * Credit amounts are tinted with the green pair: `LIGHT_GREEN_COLOR` when `useAltColors` is
     * set, `GREEN_COLOR` otherwise.
     */
    public static final int GREEN_COLOR = Color.parseColor("#22CE22");
    public static final int LIGHT_GREEN_COLOR = Color.parseColor("#6AF66A");
    public static final int RED_COLOR = Color.parseColor("#F00000");
    public static final int LIGHT_RED_COLOR = Color.parseColor("#FF7373");

    /**
     * The same listener is handed to every child holder built in `addChildEvents`, which builds
     * nothing while it is null.
     */
    private EventItemListener listener;
    /**
     * When false, `onItemClick` ignores every click; the value is copied into each child holder.
     */
    private boolean clickable;
    private final boolean useAltColors;
    /**
     * Only `setExpandable` turns this on. Children built in `addChildEvents` never get it, so a
     * click on a child always goes to the listener.
     */
    private boolean expandable = false;
    /**
     * Copied from the event in `bind`; it selects the local-store path instead of the network
     * request in `onItemClick`.
     */
    private boolean isTapGroup = false;

    /**
     * Kept from `bind` so a later click can ask the server for this event's children.
     */
    private long eventId;
    private EventEntry event;
    /**
     * Flipped as soon as an animation starts, not when it ends, so a click during an animation
     * already takes the opposite branch.
     */
    private boolean expanded = false;

    /**
     * Set only on holders created by `addChildEvents`; null for a top-level row, which ends the
     * upward height updates.
     */
    private EventViewHolder parentHolder = null;
    /**
     * The handle returned by `getEvent`, kept so that rebinding or clicking again can cancel it.
     */
    private Call<EventEntryRaw> request;

    /**
     * Its width is the exact width used whenever the expandable container is measured.
     */
    private final LinearLayout root;
    private final ViewGroup line1;

    private TextView dateText;
    private final TextView actionText;
    private final TextView sumText;
    private final TextView actionTypeText;
    private final LinearLayout extendedContainer;
    private final ImageViewAccent tapGroupIcon;
    private final ImageView closedIcon;
    private final ImageView openIcon;

    public EventViewHolder(final View itemView, EventItemListener listener, boolean clickable, boolean altColors)
    {
        this.listener = listener;
        this.clickable = clickable;
        this.useAltColors = altColors;

        root = itemView.findViewById(R.id.item_event_root);
        line1 = itemView.findViewById(R.id.item_event_line1);
        dateText = itemView.findViewById(R.id.item_event_date);
        actionText = itemView.findViewById(R.id.item_event_action);
        sumText = itemView.findViewById(R.id.item_event_sum);
        actionTypeText = itemView.findViewById(R.id.item_event_action_type);
        extendedContainer = itemView.findViewById(R.id.item_event_container_extended);
        tapGroupIcon = itemView.findViewById(R.id.item_event_icon_status_open_tap_group);
        closedIcon = itemView.findViewById(R.id.item_event_icon_status_closed);
        openIcon = itemView.findViewById(R.id.item_event_icon_status_open);

        // `clickListener` is a field initializer, which Java runs before this constructor body, so
        // it is already set here.
        itemView.setOnClickListener(clickListener);
    }

    /**
     * Animates the container from its current height down to 0 over 400 ms with deceleration, one
     * `collapseStep` per frame.
     */
    private void collapse()
    {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(extendedContainer.getHeight(), 0);
        valueAnimator.setDuration(400);
        valueAnimator.setInterpolator(new DecelerateInterpolator(1f));
        valueAnimator.addUpdateListener(animation -> collapseStep(animation));
        valueAnimator.start();

        expanded = false;
    }

    /**
     * Each frame writes the animated height into the container, then walks up the chain through
     * `updateParentHeight` so every ancestor shrinks around this row.
     */
    private void collapseStep(ValueAnimator animation)
    {
        int animatedValue = (int) animation.getAnimatedValue();
        extendedContainer.getLayoutParams().height = animatedValue;
        extendedContainer.requestLayout();
        if(parentHolder != null) parentHolder.updateParentHeight();
    }

    /**
     * Measuring with the root's exact width and an unbounded height gives the natural height of
     * the current children. For example, three children measured at 60 px each give 180, and the
     * animation then runs from 0 to 180.
     */
    private void expand()
    {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        extendedContainer.measure(widthSpec, heightSpec);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, extendedContainer.getMeasuredHeight());
        valueAnimator.setDuration(400);
        valueAnimator.setInterpolator(new DecelerateInterpolator(1f));
        valueAnimator.addUpdateListener(animation -> expandStep(animation));
        valueAnimator.start();

        expanded = true;
    }

    /**
     * Only the direct parent is re-measured here. Its new height goes into its layout params and
     * takes effect in the layout pass requested above.
     */
    private void expandStep(ValueAnimator animation)
    {
        int animatedValue = (int) animation.getAnimatedValue();
        extendedContainer.getLayoutParams().height = animatedValue;
        extendedContainer.requestLayout();

        if(parentHolder != null)
        {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parentHolder.root.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            parentHolder.extendedContainer.measure(widthSpec, heightSpec);
            parentHolder.extendedContainer.getLayoutParams().height = parentHolder.extendedContainer.getMeasuredHeight();
        }
    }

    /**
     * Fits this container to its measured content height, then recurses so each ancestor refits
     * around it in turn.
     */
    private void updateParentHeight()
    {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        extendedContainer.measure(widthSpec, heightSpec);
        extendedContainer.getLayoutParams().height = extendedContainer.getMeasuredHeight();
        extendedContainer.requestLayout();

        if(parentHolder != null) parentHolder.updateParentHeight();
    }

    /**
     * Takes effect on the next click; the value is read in `onItemClick`.
     */
    public void setExpandable(boolean expandable)
    {
        this.expandable = expandable;
    }

    public void setParentHolder(EventViewHolder parentHolder)
    {
        this.parentHolder = parentHolder;
    }

    /**
     * Binds event to this view holder.
     */
    public void bind(EventEntry event)
    {
        // A null event leaves the previous contents on screen untouched.
        if(event == null) return;

        this.eventId = event.getId();
        this.event = event;
        this.isTapGroup = event.isOpenTapGroup;

        // This happens before either branch, so rebinding drops an earlier request even when the
        // new event is a tap group.
        if(request != null)
        {
            // Cancel previous call
            request.cancel();
        }

        // Tap group rows show today's date and a fixed label, hide the first line, and reset
        // `expanded` and the container height before returning.
        if(isTapGroup)
        {
            tapGroupIcon.setVisibility(View.VISIBLE);
            closedIcon.setVisibility(View.GONE);
            openIcon.setVisibility(View.GONE);

            dateText.setText(DateFormatter.formatLocalDate(new Date()));
            actionText.setText(actionText.getContext().getString(R.string.item_event_tap_group));
            sumText.setText(null);
            actionTypeText.setText(null);

            line1.setVisibility(View.GONE);
            expanded = false;
            extendedContainer.getLayoutParams().height = 0;
            return;
        }
        else
        {
            // `INVISIBLE` keeps the icon's space in the layout, unlike `GONE`, so regular rows
            // stay aligned with tap group rows.
            tapGroupIcon.setVisibility(View.INVISIBLE);
            line1.setVisibility(View.VISIBLE);

            Date eventDate = event.getDate();
            if(eventDate != null) dateText.setText(DateFormatter.formatDateAndTime(eventDate));
            else dateText.setText(null);

            CurrencyFormat currencyFormat = CurrencyFormat.forCurrency(event.getCurrency());
            // The amount is formatted with the unit and precision of its currency before any sign
            // is added.
            String sumStr = DateFormatter.formatDecimalWithUnit(event.getAmount(), currencyFormat.getUnit(), currencyFormat.getPrecision());
            // When the amount is hidden, the text of `sumText` is cleared.
            if(event.isAmountHidden()) sumText.setText(null);
            if(!event.isAmountHidden())
            {
                int color = SettingsManager.getInstance().getPrimaryDarkColor();
                String sign = "";
                // Amounts at or below 0.00001 get no sign. Examples: a debit of 12.5 gives "-"
                // with the primary dark color; a credit of 3 gives "+" in green; a debit of 0
                // gives no sign with the primary color.
                if (event.isDebit() && event.getAmount() > 0.00001)
                {
                    sign = "-";
                }
                else if (event.isCredit() && event.getAmount() > 0.00001)
                {
                    color = useAltColors ? LIGHT_GREEN_COLOR : GREEN_COLOR;
                    sign = "+";
                }
                sumStr = sign + sumStr;
                sumText.setText(sumStr);
                sumText.setTextColor(color);
            }
            actionText.setText(event.getAction());
            // The action-type line is removed from the layout entirely when the event has none.
            if(event.hasActionType())
            {
                actionTypeText.setVisibility(View.VISIBLE);
                actionTypeText.setText(event.getActionType());
            }
            else
            {
                actionTypeText.setVisibility(View.GONE);
            }

            if(isTapGroup)
            {
                tapGroupIcon.setVisibility(View.VISIBLE);
                closedIcon.setVisibility(View.GONE);
                openIcon.setVisibility(View.GONE);
            }
            else
            {
                // Exactly one of the closed and open icons is visible, chosen by `isClosed`.
                tapGroupIcon.setVisibility(View.INVISIBLE);
                closedIcon.setVisibility(event.isClosed() ? View.VISIBLE : View.GONE);
                openIcon.setVisibility(event.isClosed() ? View.GONE : View.VISIBLE);
            }
        }

        // Reset expanded status
        expanded = false;
        // Height 0 hides any children at once, without animation; `expand` later measures the
        // content height from scratch.
        extendedContainer.getLayoutParams().height = 0;
        extendedContainer.removeAllViews();
    }

    private void onItemClick(View v)
    {
        // A null view or a non-clickable holder ignores the click.
        if(v == null || !clickable) return;

        // This branch covers every child row, since children are never made expandable.
        if(!expandable)
        {
            // Pass click to listener for further processing
            listener.onEventClick(event);
            return;
        }

        // A collapsed tap group is filled synchronously and expanded. An expanded one falls
        // through to `collapse`.
        if(isTapGroup)
        {
            if(!expanded)
            {
                // The list comes from the chained store call on `EventEntry`, given the action and
                // status properties with "TAP" and "OPEN", both case-insensitive.
                List<EventEntry> tapEvents = App.getBoxStore().boxFor(EventEntry.class).query()
                        .equal(EventEntryEntityInfo.actionProperty, "TAP", QueryBuilder.StringOrder.CASE_INSENSITIVE).and()
                        .equal(EventEntryEntityInfo.statusProperty, "OPEN", QueryBuilder.StringOrder.CASE_INSENSITIVE).build()
                        .find();
                addChildEvents(tapEvents);
                expand();
                return;
            }
        }
        else
        {
            // This runs on every click of a regular row, including a click that will collapse it.
            if(request != null) request.cancel(); // Cancel previous call

            if(!expanded)
            {
                // Nothing changes on screen until `responseCallback` delivers the reply to
                // `handleResponse`.
                request = RetrofitClient.getInstance().getEvent(eventId, responseCallback);
                return;
            }
        }

        // Collapse event
        collapse();
    }

    private final View.OnClickListener clickListener = v -> onItemClick(v);

    /**
     * A reply with at least one child replaces the children and expands. Any other outcome still
     * expands with whatever children the container already holds, or none. A network error is
     * shown unless the error code is 400; a null error with an empty list stays silent.
     */
    private void handleResponse(EventEntryRaw eventRaw, AuthException error)
    {
        if (error == null && eventRaw != null && eventRaw.events != null && eventRaw.events.size() != 0)
        {
            List<EventEntry> childEvents = new ArrayList<>();
            for(EventEntryRaw child : eventRaw.events)
            {
                childEvents.add(EventEntry.fromRaw(child));
            }
            addChildEvents(childEvents);
            expand();
            return;
        }

        expand();

        if(listener != null && error != null && error.code != 400)
        {
            listener.onError(dateText.getContext().getString(R.string.err_network));
        }
    }

    /**
     * Existing children are removed first, so repeated expansions never stack duplicates. Each
     * child inherits the listener, clickability and colors, and gets this holder as its parent
     * before binding.
     */
    private void addChildEvents(List<EventEntry> childEvents)
    {
        if(listener == null || extendedContainer == null) return;

        // Fill container with events
        extendedContainer.removeAllViews();
        for(EventEntry childEvent : childEvents)
        {
            // Create child view holder
            LinearLayout childView = (LinearLayout) LayoutInflater.from(extendedContainer.getContext())
                    .inflate(R.layout.item_event, extendedContainer, false);
            EventViewHolder childHolder = new EventViewHolder(childView, listener, clickable, useAltColors);
            childHolder.setParentHolder(this);
            childHolder.bind(childEvent);

            extendedContainer.addView(childView);
        }
    }

    private final RetrofitClient.ApiCallback<EventEntryRaw> responseCallback = (result, error) -> handleResponse(result, error);

    public interface EventItemListener
    {
        public void onEventClick(EventEntry event);
        public void onError(String message);
    }
}
