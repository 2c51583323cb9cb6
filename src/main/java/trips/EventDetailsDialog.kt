/*
 * Shows one stored trip or payment event in a bottom sheet and offers follow-up actions on it.
 * onCreateView loads the event by id from the local object store and fills the detail rows, hiding
 * each row whose value is empty. It places a map marker when the event has a location and, when
 * actions are enabled, builds a popup menu plus animated shortcut buttons. Those actions fetch
 * data from the server only on first use and cache it in fields: receipt text, a QR code, and a
 * PDF ticket written to app storage and exposed through a FileProvider URI. The host must
 * implement FromDialogEventDetails; it is captured in onAttach, cleared in onDetach, and told
 * about appeals, dismissal and the active state passed up from the nested QR dialog.
 */
package trips

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import app.dashboard.EventQrDialog
import app.dashboard.HtmlDialog
import binding.DialogEventDetailsBinding
import com.garratro.billet.commonlib.App
import com.garratro.billet.commonlib.control.ImageButtonAccent
import com.garratro.billet.commonlib.control.MessageBar
import com.garratro.billet.commonlib.data.dto.Account
import com.garratro.billet.commonlib.data.dto.AuditEvent
import com.garratro.billet.commonlib.data.dto.EventEntry
import com.garratro.billet.commonlib.data.dto.EventEntryRaw
import com.garratro.billet.commonlib.data.dto.NfcTag
import com.garratro.billet.commonlib.data.dto.ServiceStopRaw
import com.garratro.billet.commonlib.model.settings.SettingsManager
import com.garratro.billet.commonlib.transport.retrofit.AuthException
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient
import com.garratro.billet.commonlib.utils.AppUtils
import com.garratro.billet.commonlib.utils.DateFormatter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.saptco.android.afct.R
import currency.CurrencyFormat
import prefs.Prefs
import app.trip.EventViewHolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class EventDetailsDialog : BottomSheetDialogFragment(), OnMapReadyCallback, EventQrDialog.ScreenStateListener {

    /**
     * Callbacks the host implements: onAppeal fires from popup item 1, onDismissed fires with this
     * dialog's event id when the sheet closes, and setActive relays the state reported by the
     * nested EventQrDialog.
     */
    interface FromDialogEventDetails {
        fun onAppeal(eventId: Long)
        fun setActive(active: Boolean)
        fun onDismissed(eventId: Long)
    }

    companion object {
        private const val ARG_EVENT_ID = "argEventId"
        private const val ARG_SHOW_ACTIONS = "argShowActions"

        /**
         * Both values travel in the arguments Bundle so they survive fragment recreation; onCreate
         * reads them back under the same keys.
         */
        @JvmStatic
        fun newInstance(eventId: Long, showActions: Boolean): EventDetailsDialog {
            val f = EventDetailsDialog()
            val args = Bundle()
            args.putLong(ARG_EVENT_ID, eventId)
            args.putBoolean(ARG_SHOW_ACTIONS, showActions)
            f.arguments = args
            return f
        }
    }

    /**
     * Stays 0 when no arguments were given, and onCreateView never looks up ids below 1, so such a
     * dialog only shows "No event 0 found." in the message bar.
     */
    private var eventId = 0L
    private var routeName: String? = null
    /**
     * Holds the event's orderId; the QR action is offered only when it is non-empty, and
     * loadQrCode sends it to getEventByOrder.
     */
    private var eventCode: String? = null
    private var showActions = false
    private var listener: FromDialogEventDetails? = null
    /**
     * Assigned in onCreateView before getMapAsync is called, and read with !! in onMapReady, so
     * the map is requested only when this is non-null.
     */
    private var location: LatLng? = null
    /**
     * Current camera zoom; onMapReady starts it at 17 and each map tap raises it up to 19 before
     * it wraps to 15.
     */
    private var zoom = 0
    private var messageBar: MessageBar? = null
    /**
     * Cached after the first successful fetch, so later QR clicks open the dialog without another
     * request.
     */
    private var qrCode: String? = null
    private var qrButton: ImageButtonAccent? = null
    /**
     * True while the popup is showing; the click handler checks it so a second tap cannot show the
     * menu again, and the dismiss listener resets it.
     */
    private var menuOpen = false
    private var openButton: ImageButtonAccent? = null
    private var shareButton: ImageButtonAccent? = null
    /**
     * Content URI of the downloaded PDF ticket; once set, runWithTicketPdf runs its action at once
     * and never downloads again.
     */
    private var receiptUri: Uri? = null
    /**
     * Receipt body decoded as UTF-8 and shown as HTML; non-null means loadReceipt skips the
     * network call.
     */
    private var receiptText: String? = null

    /**
     * The attaching Context is checked first and wins if it implements the interface; otherwise
     * the parent fragment must. Any other host makes attach throw, so the dialog can only be shown
     * from an implementing activity or fragment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val parentFromParent: Any? = if (context is FromDialogEventDetails) context else parentFragment
        if (parentFromParent !is FromDialogEventDetails) {
            throw RuntimeException(EventDetailsDialog::class.java.simpleName + " can be attached only to " + FromDialogEventDetails::class.java.simpleName + " implementation.")
        }
        listener = parentFromParent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Allows back press and outside taps to close the sheet, which reaches onDismiss and so
        // the host's onDismissed callback.
        isCancelable = true
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyleBpcBottom)
        // Without arguments both fields keep their defaults: event id 0 and no actions.
        if (arguments != null) {
            eventId = requireArguments().getLong(ARG_EVENT_ID)
            showActions = requireArguments().getBoolean(ARG_SHOW_ACTIONS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = DialogEventDetailsBinding.inflate(inflater)
        messageBar = binder.commonMsgError
        var entry: EventEntry? = null
        // An id below 1 or a missing record leaves entry null; the sheet then shows only the
        // message and the layout stays as inflated.
        if (eventId >= 1) entry = App.getBoxStore().boxFor(EventEntry::class.java).get(eventId)
        if (entry == null) {
            messageBar?.setText(String.format("No event %s found.", eventId))
        } else {
            routeName = getString(R.string.route_name_not_set)
            eventCode = entry.orderId
            binder.itemEventDate.setText(DateFormatter.formatDateAndTime(entry.eventDate))
            val format = CurrencyFormat.getInstance(entry.amountCurrency)
            val sumString = DateFormatter.formatDecimalWithUnit(
                entry.amount,
                format.fractionDigits, format.symbol
            )
            // When the amount is hidden, the sum view keeps its inflated text and color.
            if (!entry.isAmountHidden) {
                binder.itemEventSum.setText(sumString)
                var color: Int = SettingsManager.getInstance().primaryDarkColor
                var prefix = ""
                // Debit is tested first, so it wins if both flags are set. The 1e-5 threshold
                // treats tiny amounts as zero: 0.000001 gets no sign and the default color.
                // Credits get "+" and green, with a lighter green in night mode.
                if (entry.isDebit && entry.amount > 1e-5) prefix = "-" else if (entry.isCredit && entry.amount > 1e-5) {
                    prefix = "+"
                    color = if (Prefs.isNightMode(requireContext())) EventViewHolder.LIGHT_GREEN_COLOR else EventViewHolder.GREEN_COLOR
                }
                binder.itemEventSum.text = prefix + sumString
                binder.itemEventSum.setTextColor(color)
            }
            binder.itemEventAction.text = entry.actionName
            if (entry.isTrip) {
                binder.itemEventActionType.visibility = View.VISIBLE
                binder.itemEventActionType.text = entry.fareName
            } else {
                binder.itemEventActionType.visibility = View.GONE
            }
            // The closed and open icons are mutually exclusive, so exactly one is visible.
            binder.itemEventIconStatusClosed.visibility = if (entry.isClosed) View.VISIBLE else View.GONE
            binder.itemEventIconStatusOpen.visibility = if (entry.isClosed) View.GONE else View.VISIBLE
            binder.tripDataId.text = entry.eventNumber.toString()
            binder.tripDataAction.text = entry.actionName
            binder.tripDataStatus.text = entry.getStatusText(requireContext())
            // Rows are hidden through the value view's parent, so each value view must sit
            // directly inside its own row container in the layout.
            if (entry.operationDate == null) {
                binder.tripDataEventDate.parent.let {
                    (it as View).visibility = View.GONE
                }
            } else {
                binder.tripDataEventDate.text = DateFormatter.formatDotDateTime(entry.operationDate)
            }
            if (entry.operationDate == null) {
                binder.tripDataPayDate.parent.let {
                    (it as View).visibility = View.GONE
                }
            } else {
                binder.tripDataPayDate.text = DateFormatter.formatDotDateTime(entry.operationDate)
            }
            // The terminal date row is set both ways and its text is cleared when absent, so no
            // stale text remains.
            val tdDate = entry.terminalDate
            binder.tripDataTerminalDate.parent.let {
                (it as View).visibility = if (tdDate == null) View.GONE else View.VISIBLE
            }
            binder.tripDataTerminalDate.text = if (tdDate == null) "" else DateFormatter.formatDotDateTime(tdDate)
            // The stop rows are made visible only when both ids are positive and both stops exist
            // with non-empty names; otherwise they keep their inflated visibility.
            if (entry.stpId1 > 0 && entry.stpId2 > 0) {
                val stopsBox = App.getBoxStore().boxFor(ServiceStopRaw::class.java)
                val stop1 = stopsBox[entry.stpId1]
                val stop2 = stopsBox[entry.stpId2]
                if (stop1 != null && stop2 != null && !TextUtils.isEmpty(
                        stop1.getName()
                    )
                    && !TextUtils.isEmpty(stop2.getName())
                ) {
                    binder.tripDataStopFrom.parent.let {
                        (it as View).visibility = View.VISIBLE
                    }
                    binder.tripDataStopTo.parent.let {
                        (it as View).visibility = View.VISIBLE
                    }
                    binder.tripDataStopFrom.text = stop1.getName()
                    binder.tripDataStopTo.text = stop2.getName()
                }
            }
            binder.tripDataMerchant.parent.let {
                (it as View).visibility = if (TextUtils.isEmpty(entry.merchantName)) View.GONE else View.VISIBLE
            }
            binder.tripDataMerchant.text = entry.merchantName
            binder.tripDataTransport.parent.let {
                (it as View).visibility =
                    if (TextUtils.isEmpty(entry.transportType)) View.GONE else View.VISIBLE
            }
            binder.tripDataTransport.text = entry.transportType
            binder.tripDataTrNumber.parent.let {
                (it as View).visibility = if (TextUtils.isEmpty(entry.depId)) View.GONE else View.VISIBLE
            }
            binder.tripDataTrNumber.text = entry.depId

            binder.tripDataFare.parent.let {
                (it as View).visibility = if (TextUtils.isEmpty(entry.fareName)) View.GONE else View.VISIBLE
            }
            binder.tripDataFare.text = entry.fareName

            if (TextUtils.isEmpty(entry.serviceName)) {
                binder.tripDataService.parent.let {
                    (it as View).visibility = View.GONE
                }
            } else {
                binder.tripDataService.text = entry.serviceName
            }
            // This row uses 1e-6 while the sign uses 1e-5, so an amount of 0.000005 appears here
            // but gets no "+" or "-" in the header sum.
            binder.tripDataAmount.parent.let {
                (it as View).visibility = if (entry.amount < 1e-6) View.GONE else View.VISIBLE
            }
            binder.tripDataAmount.text = DateFormatter.formatDecimal(entry.amount, format.fractionDigits)
            binder.tripDataCurrency.parent.let {
                (it as View).visibility = if (entry.amount < 1e-6) View.GONE else View.VISIBLE
            }
            binder.tripDataCurrency.text = format.symbol
            binder.tripDataTicket.parent.let {
                (it as View).visibility = if (TextUtils.isEmpty(entry.ticketNumber)) View.GONE else View.VISIBLE
            }
            binder.tripDataTicket.text = entry.ticketNumber
            // A resource id of 0 means the event has no description, and setText is skipped so no
            // lookup of resource 0 is attempted.
            val descRes = entry.descriptionRes
            binder.tripDataDesc.parent.let {
                (it as View).visibility = if (descRes == 0) View.GONE else View.VISIBLE
            }
            if (descRes != 0) binder.tripDataDesc.setText(descRes)
            binder.deviceNumber.parent.let {
                (it as View).visibility =
                    if (entry.deviceNumber.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            binder.deviceNumber.text = entry.deviceNumber
            binder.tripDataTagName.parent.let {
                (it as View).visibility = if (TextUtils.isEmpty(entry.tagName)) View.GONE else View.VISIBLE
            }
            binder.tripDataTagName.text = entry.tagName
            // Tag ids below 1 are not looked up. For a found tag, bank cards display their card
            // number and other tags their tag number.
            var tag: NfcTag? = null
            if (entry.tagId >= 1) tag = App.getBoxStore().boxFor(NfcTag::class.java).get(entry.tagId)
            var tagNumberDsp: String? = ""
            if (tag == null) tagNumberDsp = "" else {
                tagNumberDsp = if (tag.isBankCard) {
                    tag.alias
                } else {
                    tag.alias
                }
            }
            // The number row appears only when it has a value that differs from the tag name, so
            // the same text is not shown twice.
            if (tagNumberDsp != null && tagNumberDsp != "" && tagNumberDsp != entry.tagName) {
                binder.tripDataTagNumberDsp.parent.let { (it as View).visibility = View.VISIBLE }
                binder.tripDataTagNumberDsp.text = tagNumberDsp
            } else {
                binder.tripDataTagNumberDsp.parent.let { (it as View).visibility = View.GONE }
            }
            // The type name is empty only when no tag was found, so the type row is visible for
            // every found tag.
            var tagTypeName = ""
            if (tag == null) tagTypeName = "" else {
                tagTypeName =
                    if (tag.isBankCard) getString(R.string.tag_type_name_bank) else getString(R.string.tag_type_name_transport)
            }
            binder.tripDataTagType.parent.let {
                (it as View).visibility = if (TextUtils.isEmpty(tagTypeName)) View.GONE else View.VISIBLE
            }
            binder.tripDataTagType.text = tagTypeName
            // Account ids of 0 or less skip the store lookup; the row then hides and its text is
            // cleared.
            val account =
                if (entry.accountId <= 0) null else App.getBoxStore().boxFor(Account::class.java)
                    .get(entry.accountId
                    )
            binder.tripDataAccount.parent.let {
                (it as View).visibility = if (account == null || TextUtils.isEmpty(account.number)) View.GONE else View.VISIBLE
            }
            binder.tripDataAccount.text = if (account == null) "" else account.number
            // getMapAsync hands the map to onMapReady on this dialog, which reads this field for
            // the marker and camera.
            location = entry.location
            if (location == null) {
                binder.tripDataMap.visibility = View.GONE
            } else {
                binder.tripDataMap.visibility = View.VISIBLE
                binder.tripDataMap.onCreate(null)
                binder.tripDataMap.getMapAsync(this)
            }
            if (showActions) {
                // Each action needs a trip, purchase or top-up event and its own settings switch;
                // the QR action also needs a non-empty order id.
                val rcptAction = (entry.isTrip || entry.isPurchase || entry.isTopUp) && SettingsManager.getInstance().isAllowHtmlReceipt
                val ticketAction = (entry.isTrip || entry.isPurchase || entry.isTopUp) && SettingsManager.getInstance().isAllowPdfReceipt
                val passAction = (entry.isTrip || entry.isPurchase || entry.isTopUp) && SettingsManager.getInstance().isAllowQrReceipt && !TextUtils.isEmpty(
                    eventCode
                )
                // Status code 9 removes the receipt, QR and ticket actions, but the appeal item is
                // always added.
                val refused = entry.statusCode == 9
                val showR = if (refused) false else rcptAction
                val showT = if (refused) false else ticketAction
                val showP = if (refused) false else passAction

                // Buttons are collected in order (menu icon, QR, share, open), and
                // animateButtonsIn fades them in with that order's stagger.
                val buttons: MutableList<ImageButtonAccent?> = ArrayList()

                val clickView = binder.itemEventActionIcon
                buttons.add(clickView)
                val menu = PopupMenu(clickView.context, clickView)
                // Item ids 1 to 5 are the values matched in onMenuItemClick, so ids and handler
                // must change together.
                menu.menu.add(Menu.NONE, 1, 1, R.string.menu_entry_make_appeal)
                if (showR) menu.menu.add(Menu.NONE, 2, 2, R.string.menu_entry_receipt)
                if (showP) {
                    menu.menu.add(Menu.NONE, 3, 3, R.string.menu_entry_qr_receipt)
                    qrButton = binder.itemEventActionQr
                    // qrButton is assigned only here, so loadQrCode's !! relies on it being
                    // reached only when the QR action exists.
                    qrButton!!.setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            loadQrCode()
                        }
                    })
                    buttons.add(qrButton)
                }
                if (showT) {
                    menu.menu.add(Menu.NONE, 4, 3, R.string.ticket_open_chooser_title)
                    menu.menu.add(Menu.NONE, 5, 3, R.string.chooser_share_receipt)
                    shareButton = binder.showHtmlBtnShare
                    // Share and open go through runWithTicketPdf so the PDF is downloaded and
                    // receiptUri set before the intent is built.
                    if (shareButton != null) shareButton!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            runWithTicketPdf(object : Runnable {
                                override fun run() {
                                    shareReceipt()
                                }
                            })
                        }
                    })
                    buttons.add(shareButton)
                    openButton = binder.showHtmlBtnOpen
                    openButton!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            runWithTicketPdf(object : Runnable {
                                override fun run() {
                                    openReceipt()
                                }
                            })
                        }
                    })
                    buttons.add(openButton)
                }
                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Item 1 is consumed only when a listener is attached. Otherwise it falls
                        // through to the last branch, where any id other than 4 or 5 returns true
                        // without action.
                        if (item.itemId == 1) {
                            if (listener != null) {
                                listener!!.onAppeal(eventId)
                                return true
                            }
                        }
                        // Receipt and QR items call their loaders directly; items 4 and 5 pick
                        // open or share and run it through runWithTicketPdf so the PDF exists first.
                        if (item.itemId == 2) loadReceipt() else if (item.itemId == 3) loadQrCode() else {
                            val r = if (item.itemId == 4) Runnable { openReceipt() } else {
                                if (item.itemId != 5) return true
                                Runnable { shareReceipt() }
                            }
                            runWithTicketPdf(r)
                        }
                        return true
                    }
                })
                menu.setOnDismissListener(object : PopupMenu.OnDismissListener {
                    override fun onDismiss(v: PopupMenu) {
                        menuOpen = false
                    }
                })
                // The menuOpen check together with the dismiss listener keeps one popup on screen
                // at a time.
                clickView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (menuOpen) return
                        menuOpen = true
                        menu.show()
                    }
                })
                // The 400 ms delay runs the fade-in after the sheet has opened; the buttons are
                // first set invisible inside animateButtonsIn.
                AppUtils.postDelayedOnMain(object : Runnable {
                    override fun run() {
                        animateButtonsIn(buttons)
                    }
                }, 400)
            }
        }
        return binder.root
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The listener is null after onDetach, so a dismiss that arrives later notifies no one.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (listener != null) listener!!.onDismissed(eventId)
    }

    /**
     * The context check drops a callback that arrives after the fragment has detached, since
     * requireContext would throw then.
     */
    override fun onMapReady(map: GoogleMap) {
        if (context == null) return
        MapsInitializer.initialize(requireContext())
        map.clear()
        // location is non-null here because getMapAsync is only requested when onCreateView found
        // a location.
        map.addMarker(MarkerOptions().position(location!!))
        // Each map-ready call resets the zoom to 17, so the tap cycle restarts from there.
        zoom = 17
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location!!, zoom.toFloat()))
        // Each tap on the map zooms in one step, wrapping back to 15 after 19
        map.setOnMapClickListener { latLng ->
            zoom = if (zoom < 19) ++zoom else 15
            map.moveCamera(CameraUpdateFactory.zoomTo(zoom.toFloat()))
        }
    }

    /**
     * Called by the nested EventQrDialog through ScreenStateListener and passed straight to the
     * host when one is attached.
     */
    override fun setActive(active: Boolean) {
        if (listener != null) listener!!.setActive(active)
    }

    /**
     * Uses the cached text when present. Otherwise it downloads bytes, decodes them as UTF-8 and
     * shows them in HtmlDialog. HTTP 400 and an empty body both mean "no receipt"; any other error
     * shows the network message.
     */
    private fun loadReceipt() {
        if (receiptText != null) {
            showReceiptDialog()
        } else {
            RetrofitClient.getInstance().downloadReceiptPdf(eventId, object : RetrofitClient.ApiCallback<ByteArray> {
                override fun onResult(body: ByteArray?, ex: AuthException?) {
                    // The callback can arrive after detach, when getString would throw, so it is
                    // dropped then.
                    if (context == null) return
                    if (ex != null) {
                        if (ex.code == 400) showErrorResource(R.string.f_trips_no_receipt) else showErrorResource(
                            R.string.err_network
                        )
                    } else {
                        if (body != null && body.size > 0) {
                            receiptText = String(body, Charsets.UTF_8)
                            showReceiptDialog()
                        } else showErrorResource(R.string.f_trips_no_receipt)
                    }
                }
            })
        }
    }

    /**
     * Makes sure the PDF ticket is stored before running next. It disables open and share while
     * the request runs and passes the stored "locale" preference to the server. It writes to
     * filesDir/pdf as receipt plus the event id plus ".pdf", so event 42 becomes receipt42.pdf,
     * and it sets receiptUri so later calls run next at once.
     */
    private fun runWithTicketPdf(next: Runnable) {
        if (receiptUri != null) {
            next.run()
            return
        }

        openButton!!.isEnabled = false
        shareButton!!.isEnabled = false

        val lang = Prefs.getString("locale")

        RetrofitClient.getInstance().getTicketPdf(eventId, lang, object : RetrofitClient.ApiCallback<ByteArray> {
            override fun onResult(pdf: ByteArray?, ex: AuthException?) {
                if (context == null) return

                // Buttons are re-enabled 500 ms after any response that reaches here, whether it
                // succeeded or failed.
                AppUtils.postDelayedOnMain(object : Runnable {
                    override fun run() {
                        openButton!!.isEnabled = true
                        shareButton!!.isEnabled = true
                    }
                }, 500)

                // Cancelled requests fail silently; other failures show the network error text in
                // the message bar.
                if (ex != null) {
                    if (!ex.isCanceled()) {
                        showError(ex.toUserMessage(requireContext()))
                    }
                    return
                }

                if (pdf == null) {
                    showErrorResource(R.string.err_server_neutral)
                    return
                }

                val receiptFileName = "receipt" + eventId + ".pdf"
                var fDir: File? = null
                try {
                    fDir = File(requireContext().getFilesDir(), "pdf")
                } catch (ex2: Exception) {
                }

                // If the directory cannot be resolved or created, the method returns without a
                // message, and only the posted re-enable runs.
                if (fDir == null) return
                if (!fDir.exists())
                    if (!fDir.mkdirs()) return

                val receiptFile = File(fDir, receiptFileName)
                var error: IOException? = null
                try {
                    FileOutputStream(receiptFile).use { output ->
                        output.write(pdf)
                    }
                } catch (ex2: IOException) {
                    error = ex2
                }

                // A failed write is logged, receiptUri stays null and next does not run, so the
                // next tap retries the whole download.
                if (error != null) {
                    AuditEvent.log(error)
                    AppUtils.logException(error)
                } else {
                    // The authority string must match the FileProvider declared in the app
                    // manifest, or getUriForFile throws.
                    receiptUri = FileProvider.getUriForFile(requireContext(), "com.saptco.android.afct.provider", receiptFile)
                    next.run()
                }
            }
        })
    }

    /**
     * Opens the cached QR at once. Otherwise it fetches the event by its order id with the QR
     * button disabled, takes the "qr" parameter, saves the refreshed entry to the local store,
     * then shows the dialog. A response without a QR shows a dedicated message.
     */
    private fun loadQrCode() {
        if (qrCode != null) {
            showQrDialog()
        } else {
            qrButton!!.setEnabled(false)
            RetrofitClient.getInstance().getEventByOrder(eventCode, null, object : RetrofitClient.ApiCallback<EventEntryRaw> {
                override fun onResult(raw: EventEntryRaw?, ex: AuthException?) {
                    if (context == null) return
                    // Re-enabled before the result is checked, so the button works again after
                    // both success and failure.
                    qrButton!!.setEnabled(true)
                    if (ex != null) {
                        showErrorResource(R.string.err_network)
                    } else {
                        if (raw != null && raw.parameters != null &&
                            !TextUtils.isEmpty(raw.parameters.get("qr"))) {
                            qrCode = raw.parameters.get("qr")
                            val entry: EventEntry = EventEntry.fromProxy(raw)
                            App.getBoxStore().boxFor(EventEntry::class.java).put(entry)
                            showQrDialog()
                        } else showErrorResource(R.string.err_event_no_qr)
                    }
                }
            })
        }
    }

    /**
     * Opens the stored PDF through a chooser. The read grant lets the chosen viewer open the
     * content URI, and NEW_TASK is added to the intent.
     */
    private fun openReceipt() {
        val targetIntent: Intent = Intent(Intent.ACTION_VIEW)
        targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        targetIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        targetIntent.setDataAndType(receiptUri, "application/pdf")
        requireContext().startActivity(Intent.createChooser(targetIntent, getString(R.string.ticket_open_chooser_title)))
    }

    /**
     * Sends the PDF as a stream attachment with an email MIME type, using the same title for
     * subject, body and chooser. Both ticket buttons are re-enabled 800 ms later.
     */
    private fun shareReceipt() {
        val title = getString(R.string.chooser_share_receipt)
        val emailIntent: Intent = Intent(Intent.ACTION_SEND)
        emailIntent.setType("vnd.android.cursor.dir/email")
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        emailIntent.putExtra(Intent.EXTRA_TEXT, title)
        emailIntent.putExtra(Intent.EXTRA_STREAM, receiptUri)
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        requireContext().startActivity(Intent.createChooser(emailIntent, title))
        AppUtils.postDelayedOnMain(Runnable {
            openButton!!.isEnabled = true
            shareButton!!.isEnabled = true
        }, 800)
    }

    /**
     * Hides every button first, then fades them in 50 ms apart: 50, 100, 150 and 200 ms for four
     * buttons. Every entry must be non-null because of the !!.
     */
    private fun animateButtonsIn(list: List<ImageButtonAccent?>) {
        for (b in list) AppUtils.runOnMainThread({
            b!!.visibility = View.INVISIBLE
        })
        var delay = 0
        for (b in list) {
            delay += 50
            AppUtils.postDelayedOnMain({ AppUtils.fadeToVisibility(b, View.VISIBLE) }, delay.toLong())
        }
    }

    /**
     * Called only after receiptText has been set, either from the cache check or right after
     * decoding the body.
     */
    private fun showReceiptDialog() {
        HtmlDialog.newInstance(receiptText!!).show(childFragmentManager, HtmlDialog::class.java.simpleName)
    }

    private fun showErrorResource(resId: Int) {
        showError(getString(resId))
    }

    /**
     * Called only after qrCode has been set, either from the cache check or right after a
     * successful fetch.
     */
    private fun showQrDialog() {
        EventQrDialog.newInstanceFromEntry(requireContext(), eventId, qrCode!!, getString(R.string.d_event_qr_show))
            .show(childFragmentManager, EventQrDialog::class.java.simpleName)
    }

    /**
     * Errors appear in the message bar, which is null until onCreateView runs, so earlier calls
     * show nothing.
     */
    private fun showError(message: String) {
        if (messageBar != null) messageBar!!.setText(message)
    }

}
