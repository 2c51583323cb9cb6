/*
 * Shows a screen of event statistics for a chosen date range, grouped by event kind with a count
 * and a summed amount for each group. Events are requested through the host's TicketScreenView
 * callback, stored in the EventEntry box, and then read back from that box whenever the list is
 * rebuilt. The two date fields keep the range bounds as Date tags on their edit texts, and
 * updateList reads those tags, so setFromDate and setToDate must run before any refresh. Picker,
 * preset and reload actions all finish by calling updateList, often after a short post to the main
 * thread.
 */
package app.stats

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import binding.FragmentStatsBinding
import binding.ItemStatsRowBinding
import com.garratro.billet.commonlib.App
import com.garratro.billet.commonlib.control.CommonText
import com.garratro.billet.commonlib.data.dto.EventEntry
import com.garratro.billet.commonlib.model.settings.Config
import com.garratro.billet.commonlib.utils.DateFormatter
import com.garratro.billet.commonlib.utils.ViewUtils
import com.saptco.android.afct.R
import app.trip.TicketScreenView
import currency.CurrencyFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class EventStatsFragment : Fragment() {

    private lateinit var fromDateText: CommonText
    private lateinit var toDateText: CommonText
    private var callbacks: TicketScreenView? = null

    private lateinit var listView: ListView
    private lateinit var progressView: LinearLayout

    /**
     * Binds StatsRow items to list rows, formatting each total with the default currency's symbol
     * and decimal count.
     */
    private class StatsAdapter(context: Context, items: List<StatsRow>) : ArrayAdapter<StatsRow>(context, android.R.layout.simple_list_item_1, items) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        private val currencyFormat: CurrencyFormat = CurrencyFormat.getInstance(Config.get().defaultCurrency)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row view is inflated on every call, and convertView is never reused.
            val vbinding = ItemStatsRowBinding.inflate(inflater)
            val view = vbinding.root

            val row = getItem(position)!!

            // Highlighted rows take one tint for true and another for false. Rows with a null
            // highlight alternate by position, so odd positions stay transparent and even
            // positions get a light fill.
            vbinding.layoutRow.setBackgroundColor(
                when {
                    row.getHighlight() == true -> {
                        Color.parseColor("#FFF0FFF0")
                    }
                    row.getHighlight() != null -> {
                        Color.parseColor("#FFFFF0F0")
                    }
                    (position and 1) == 1 -> {
                        Color.TRANSPARENT
                    }
                    else -> {
                        Color.parseColor("#FFF8F8F8")
                    }
                }
            )
            vbinding.textTitle.setText(row.getTitle())
            vbinding.textCount.setText(row.getCount().toString())
            vbinding.textAmount.setText(
                DateFormatter.formatDecimalWithUnit(
                    row.getTotal(),
                    currencyFormat.getSymbol(),
                    currencyFormat.getDecimals(),
                )
            )

            return view
        }
    }

    /**
     * Accumulator for one group. The highlight is fixed when the row is created, and true, false
     * or null picks the row color in StatsAdapter.
     */
    private class StatsRow(private val title: String, private val highlight: Boolean?) {
        private var count = 0
        private var total = 0.0

        /**
         * Each entry adds one to count and its amount to total, so the total is the plain sum of
         * amounts with no sign applied for direction.
         */
        fun addEntry(entry: EventEntry) {
            count++
            total += entry.amount
        }

        fun getCount(): Int {
            return count
        }

        fun getTotal(): Double {
            return total
        }

        fun getTitle(): String {
            return title
        }

        fun getHighlight(): Boolean? {
            return highlight
        }
    }

    /**
     * Keeps only the events whose timestamp falls inside the inclusive range [from, to], then
     * groups them by a display key. The groups follow HashMap iteration, so they are not sorted;
     * the total row comes last.
     */
    private fun buildStats(events: List<EventEntry>, from: Date, to: Date): List<StatsRow> {
        val rows = ArrayList<StatsRow>()
        val map: MutableMap<String, StatsRow> = HashMap()
        val totalRow = StatsRow(getString(R.string.lbl_yemen_stats_total), false)

        for (entry in events) {
            // Both bounds are inclusive. setFromDate and setToDate widen them to the start and end
            // of the day, so an event at any time on the last day still counts.
            if (entry.date.time >= from.time && entry.date.time <= to.time) {
                totalRow.addEntry(entry)

                val key: String
                val highlight: Boolean?

                if (entry.isIncoming && entry.operationCode == 40) {
                    key = getString(R.string.lbl_driver_yemen_action_topup)
                    highlight = true
                } else if (entry.isOutgoing && entry.operationCode == 6) {
                    key = getString(R.string.lbl_driver_yemen_action_withdraw)
                    highlight = false
                } else {
                    key = if (entry.actionExtendedName != 0) getString(entry.actionExtendedName) else entry.action
                    highlight = null
                }

                var subRow = map[key]

                // The first entry seen for a key creates the row, so the row keeps that entry's
                // highlight even if later entries with the same key carry a different one.
                if (subRow == null) {
                    subRow = StatsRow(key, highlight)
                    map[key] = subRow
                }

                subRow.addEntry(entry)
            }
        }

        rows.addAll(map.values)
        rows.add(totalRow)

        return rows
    }

    /**
     * Rebuilds the list from every stored EventEntry using the current range tags. It returns
     * quietly once the fragment has no context.
     */
    private fun updateList() {
        if (getContext() == null) {
            return
        }

        val box = App.getBoxStore().boxFor(EventEntry::class.java)
        val events = box.getAll()

        // The tags are the normalized Dates that setFromDate and setToDate stored, not the
        // displayed text.
        val svals = buildStats(events, fromDateText.getEditText().getTag() as Date, toDateText.getEditText().getTag() as Date)

        listView.setAdapter(StatsAdapter(requireContext(), ArrayList(svals)))
    }

    /**
     * The callback comes from the host activity if it implements TicketScreenView, and from the
     * parent fragment otherwise. Any other host fails at once with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val parent = when {
            context is TicketScreenView -> context
            parentFragment is TicketScreenView -> parentFragment as TicketScreenView
            else -> throw RuntimeException(
                EventStatsFragment::class.java.simpleName
                        + " can be attached only to "
                        + TicketScreenView::class.java.simpleName
                        + " implementation."
            )
        }

        callbacks = parent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val binding = FragmentStatsBinding.inflate(inflater)

        // The home button asks the host to navigate home through callbacks, so it needs the
        // fragment to be attached.
        binding.btnHome.setOnClickListener { onHomeClick(this, it) }
        binding.btnMenu.setOnClickListener { onOverflowClick(this, it) }
        listView = binding.listEvents
        listView.setEmptyView(binding.emptyView)
        progressView = binding.layoutContent

        fromDateText = binding.textFrom
        // The date fields are read-only and are changed only through the pickers or the preset
        // buttons. Their text is empty until a range is set.
        fromDateText.setReadonly(true)
        fromDateText.setText(null)
        fromDateText.setOnClickListener(fromClickListener)

        toDateText = binding.textTo
        toDateText.setReadonly(true)
        toDateText.setText(null)
        toDateText.setOnClickListener(toClickListener)

        binding.btnToday.setText(binding.btnToday.getText().toString().uppercase(Locale.ROOT))
        binding.btnToday.setOnClickListener { onTodayClick(this, it) }

        binding.btnWeek.setText(binding.btnWeek.getText().toString().uppercase(Locale.ROOT))
        binding.btnWeek.setOnClickListener { onWeekClick(this, it) }
        binding.btnMonth.setText(binding.btnMonth.getText().toString().uppercase(Locale.ROOT))
        binding.btnMonth.setOnClickListener { onMonthClick(this, it) }

        // The first fetch is posted 300 ms after the view is created, so the view fields above are
        // already assigned when fetchEvents uses them.
        ViewUtils.postDelayedOnMain(
            { fetchEventsDeferred(this) },
            300
        )

        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    /**
     * Property initializers run during construction, so this listener exists before onCreateView
     * attaches it.
     */
    private val fromClickListener = View.OnClickListener { openFromPicker(this, it) }

    companion object {
        @JvmStatic
        fun newInstance(): EventStatsFragment {
            val args = Bundle()
            val fragment = EventStatsFragment()
            fragment.setArguments(args)
            return fragment
        }

        private fun openFromPicker(self: EventStatsFragment, view: View) {
            val listener: DatePickerDialog.OnDateSetListener =
                DatePickerDialog.OnDateSetListener { v, y, m, d ->
                    onFromDatePicked(self, v, y, m, d)
                }
            if (self.getActivity() != null) {
                ViewUtils.showDatePicker(
                    self.getActivity(),
                    view.getTag() as Date,
                    listener
                )
            }
        }

        /**
         * Calendar.getInstance keeps the current time of day, but setFromDate then moves the date
         * to the start of the chosen day. The list refresh is posted 100 ms later.
         */
        private fun onFromDatePicked(self: EventStatsFragment, v: DatePicker, y: Int, m: Int, d: Int) {
            val c: Calendar = Calendar.getInstance()
            c.set(Calendar.YEAR, y)
            c.set(Calendar.MONTH, m)
            c.set(Calendar.DAY_OF_MONTH, d)
            val date = c.getTime()
            self.setFromDate(date)
            ViewUtils.postDelayedOnMain(
                { refreshAfterFromPick(self) },
                100
            )
        }

        private fun refreshAfterFromPick(self: EventStatsFragment) {
            self.updateList()
        }

        private fun onHomeClick(self: EventStatsFragment, view: View) {
            self.callbacks!!.onHomeRequested()
        }

        private fun onOverflowClick(self: EventStatsFragment, view: View) {
            self.showReloadMenu(view)
        }

        /**
         * Both bounds use the same instant, and normalization turns that into today from 00:00 to
         * the end of the day.
         */
        private fun onTodayClick(self: EventStatsFragment, view: View) {
            self.setFromDate(Date())
            self.setToDate(Date())

            self.updateList()
        }

        private fun onWeekClick(self: EventStatsFragment, view: View) {
            // Going back 6 days plus today gives a seven-day span. 1000*60*60*24*6 = 518,400,000
            // fits in an Int.
            self.setFromDate(Date(Date().time - 1000 * 60 * 60 * 24 * 6))
            self.setToDate(Date())

            self.updateList()
        }

        private fun onMonthClick(self: EventStatsFragment, view: View) {
            // Going back 29 days plus today gives 30 days. The Long literal matters here because
            // 1000*60*60*24*29 = 2,505,600,000 is above Int.MAX_VALUE (2,147,483,647) and would
            // overflow as an Int.
            self.setFromDate(Date(Date().time - 1000L * 60 * 60 * 24 * 29))
            self.setToDate(Date())

            self.updateList()
        }

        private fun fetchEventsDeferred(self: EventStatsFragment) {
            self.fetchEvents()
        }

        private fun refreshAfterFetch(self: EventStatsFragment) {
            self.updateList()
        }

        /**
         * Receives the loaded entries, stores them in the box, and sets the range to cover their
         * earliest and latest dates. A null result or a detached fragment leaves everything
         * unchanged, including the hidden content layout.
         */
        private fun handleFetchedEvents(self: EventStatsFragment, entries: List<EventEntry?>?) {
            if (self.getContext() == null) {
                return  // fragment detached
            }

            if (entries == null) {
                return
            }

            val box = App.getBoxStore().boxFor(EventEntry::class.java)
            box.put(entries)
            // The min starts at Long.MAX_VALUE and the max starts at 0, so the first entry
            // replaces both.
            var mindate = Long.MAX_VALUE
            var maxdate: Long = 0
            for (e in entries) {
                mindate = min(e!!.date.time, mindate)
                maxdate = max(e!!.date.time, maxdate)
            }

            // If the list is empty the max stays 0, so both bounds fall back to now, which gives a
            // range of today only.
            if (maxdate == 0L) {
                mindate = Date().time
                maxdate = mindate
            }

            self.setFromDate(Date(mindate))
            self.setToDate(Date(maxdate))

            // This reveals the content that fetchEvents hid, and the list refresh then runs on the
            // main thread.
            ViewUtils.fadeToVisibility(self.progressView, View.VISIBLE)
            ViewUtils.runOnMainThread(
                { refreshAfterFetch(self) })
        }

        /**
         * The click is always reported as handled, and only the reload id starts a new fetch.
         */
        private fun onReloadMenuItem(reloadId: Int, self: EventStatsFragment, item: MenuItem): Boolean {
            if (item.itemId == reloadId) {
                ViewUtils.runOnMainThread(
                    { reloadEvents(self) })
            }
            return true
        }

        private fun reloadEvents(self: EventStatsFragment) {
            self.fetchEvents()
        }

        private const val MENU_RELOAD_ID = 1

        /**
         * Minimum gap in milliseconds between two openings of the reload menu, checked in
         * showReloadMenu.
         */
        private const val DELAY_BETWEEN_RELOAD = 1500

        private fun openToPicker(self: EventStatsFragment, view: View) {
            val listener: DatePickerDialog.OnDateSetListener =
                DatePickerDialog.OnDateSetListener { v, y, m, d ->
                    onToDatePicked(self, v, y, m, d)
                }
            if (self.getActivity() != null) {
                ViewUtils.showDatePicker(
                    self.getActivity(),
                    view.getTag() as Date,
                    listener
                )
            }
        }

        /**
         * This mirrors onFromDatePicked, but setToDate moves the picked day to its end before the
         * delayed refresh.
         */
        private fun onToDatePicked(self: EventStatsFragment, v: DatePicker, y: Int, m: Int, d: Int) {
            val c: Calendar = Calendar.getInstance()
            c.set(Calendar.YEAR, y)
            c.set(Calendar.MONTH, m)
            c.set(Calendar.DAY_OF_MONTH, d)
            val date = c.getTime()
            self.setToDate(date)
            ViewUtils.postDelayedOnMain(
                { refreshAfterToPick(self) },
                100
            )
        }

        private fun refreshAfterToPick(self: EventStatsFragment) {
            self.updateList()
        }
    }

    /**
     * The end bound is pushed to the end of the given day, so the inclusive filter in buildStats
     * covers that whole day.
     */
    private fun setToDate(date: Date) {
        val actualDate = ViewUtils.startOrEndOfDay(date, false)

        toDateText.getEditText().setTag(actualDate)
        toDateText.setText(DateFormatter.formatLocalDate(actualDate))
    }

    private val toClickListener = View.OnClickListener { openToPicker(this, it) }

    /**
     * The start bound is pulled back to the start of the given day.
     */
    private fun setFromDate(date: Date) {
        val actualDate = ViewUtils.startOrEndOfDay(date, true)

        fromDateText.getEditText().setTag(actualDate)
        fromDateText.setText(DateFormatter.formatLocalDate(actualDate))
    }

    /**
     * Hides the content, clears the list with an empty adapter, and asks the host to load events.
     * The result arrives in onFetched and goes on to handleFetchedEvents.
     */
    private fun fetchEvents() {
        if (getContext() == null) {
            return
        }

        val onFetched: Consumer<List<EventEntry?>?> =
            Consumer<List<EventEntry?>?> { entries ->
                handleFetchedEvents(
                    this,
                    entries
                )
            }

        ViewUtils.fadeToVisibility(progressView, View.INVISIBLE)
        listView.setAdapter(StatsAdapter(requireContext(), ArrayList()))
        callbacks!!.requestEvents(null, false, null, null, null, 2500, null, onFetched)
    }

    private fun showReloadMenu(anchorView: View) {
        // The anchor's tag holds the last time the menu opened, and no tag means 0. For example,
        // with a tag of 10,000 and now at 11,000, 10,000 + 1,500 > 11,000, so the tap is ignored.
        val lastClick =
            if (anchorView.getTag() == null) 0L else anchorView.getTag() as Long
        val now = Date().time

        if (lastClick + DELAY_BETWEEN_RELOAD > now) {
            return
        }

        // The time is recorded before the menu is shown, so quick repeat taps are dropped even
        // while the menu is still open.
        anchorView.setTag(now)

        val reloadText = getString(R.string.lbl_menu_reload)
        val menu = PopupMenu(getContext(), anchorView)

        menu.getMenu().add(Menu.NONE, MENU_RELOAD_ID, 1, reloadText)
        menu.setOnMenuItemClickListener { item -> onReloadMenuItem(MENU_RELOAD_ID, this, item) }

        menu.show()
    }
}
