/*
 * Builds and drives the settings screen: on view creation it inflates the binding, fills the
 * dark-mode and locale spinners from stored preferences, and wires the support, biometric, hint
 * and account-removal controls. When the preference checks allow it, it also binds the NFC tag
 * section after a short delay. Choices leave as preference writes through Prefs, global night-mode
 * changes, dialogs on the child fragment manager, or QR requests through RetrofitClient, whose
 * callbacks store the tag and QR in NfcTagHolder. The NFC switch and spinner are shared fields
 * filled only by bindNfcTags, so NFC paths check context and nulls before using them. Dialog
 * results return through the listener interfaces this class implements, and host calls are valid
 * only between onAttach and onDetach.
 */
package com.garratro.billet.clientv2

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.CancellationSignal
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import app.dialogs.TagsFragment
import app.trip.TicketScreenView
import binding.SettingsBinding
import biometric.BiometricAuthenticator
import biometric.BiometricException
import biometric.BiometricHelper
import com.garratro.billet.clientv2.control.NfcTokenView
import com.garratro.billet.clientv2.control.SpinnerNfcTag
import com.garratro.billet.commonlib.App
import com.garratro.billet.commonlib.AlertDialogFragment
import com.garratro.billet.commonlib.HtmlDialogFragment
import com.garratro.billet.commonlib.control.HeaderBar
import com.garratro.billet.commonlib.control.LabeledSpinner
import com.garratro.billet.commonlib.control.SwitchAccent
import com.garratro.billet.commonlib.data.common.QrResponse
import com.garratro.billet.commonlib.data.dto.NfcTag
import com.garratro.billet.commonlib.data.dto.UserProfile
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson
import com.garratro.billet.commonlib.model.settings.SettingsManager
import com.garratro.billet.commonlib.transport.retrofit.AuthException
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient
import com.garratro.billet.commonlib.utils.DateFormatter
import com.garratro.billet.commonlib.utils.ViewUtils
import holder.NfcTagHolder
import prefs.Prefs
import com.saptco.android.afct.R
import java.util.Date

/**
 * Must be attached to a TicketScreenView, either the activity or the parent fragment. The listener
 * interfaces let dialogs shown on childFragmentManager report their results back here.
 */
class SettingsFragment : Fragment(),
    RemoveAccountDialog.RemoveAccountListener,
    PersonProfileDialog.PersonProfileListener,
    UserProfileDialog.ProfileListener,
    AlertDialogFragment.AlertListener,
    HtmlDialogFragment.DismissListener {

    companion object FACTORY {
        /**
         * Request id that onDialogDismissed matches. showRestartDialog passes the literal 1, so
         * the two values must stay equal or a confirmed locale change will never restart the app.
         */
        private val REQTAG_RESTART = 1

        /** Create a new instance.  */
        @JvmStatic
        fun newInstance(): SettingsFragment {
            val instance = SettingsFragment()
            val args = Bundle()
            instance.arguments = args
            return instance
        }
    }

    /** Parent host.  */
    private var host: TicketScreenView? = null
    /**
     * Set by startFingerprintListening and left null when listening could not start.
     * stopFingerprintListening cancels it only when it is non-null.
     */
    private var cancellationSignal: CancellationSignal? = null
    private var binding: SettingsBinding? = null
    /**
     * Stays null until bindNfcTags runs, which happens only when the NFC section is shown. Every
     * NFC handler depends on that call having happened.
     */
    private var nfcTagSpinner: SpinnerNfcTag? = null
    private var nfcSwitch: SwitchAccent? = null

    /** Authentication callback.  */
    private val biometricCallback: BiometricAuthenticator.AuthListener = BiometricCallback()

    /**
     * A locale pick only opens the restart confirmation. Nothing is stored until the dialog is
     * confirmed in onDialogDismissed.
     */
    private val localeSelectListener: LabeledSpinner.SelectListener<String> =
        LabeledSpinner.SelectListener<String> { newItem -> this.showRestartDialog(newItem) }


    /** Selection listener.  */
    private val nfcSwitchChangeListener: CompoundButton.OnCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { button, checked -> this.onNfcSwitchChanged(button, checked) }

    /**
     * Handles a tag picked in the NFC spinner by requesting that tag's QR. If no QR comes back, it
     * returns the spinner to the last tag that was accepted, which it keeps in selectedTag.
     */
    private val nfcTagSelectListener: LabeledSpinner.SelectListener<NfcTag> =
        object : LabeledSpinner.SelectListener<NfcTag> {
            /** Last selected value.  */
            private var selectedTag: NfcTag? = null

            private fun onTagRead(
                fragment: SettingsFragment,
                tag: NfcTag,
                response: QrResponse?,
                error: AuthException?
            ) {
                // The QR callback can arrive after the fragment has detached. A null context stops
                // all UI work at that point.
                if (fragment.context == null) return

                // There are three outcomes. An error shows the host's message and leaves the
                // holder unchanged. A missing or empty QR turns NFC off, clears the holder and
                // reselects the previous tag. Otherwise the holder stores both the tag and its QR.
                if (error != null) {
                    fragment.host!!.showError(error.toUserMessage(fragment.context!!))
                } else if (response == null || TextUtils.isEmpty(response.qr)) {
                    fragment.resetNfc()
                    // restore previous
                    NfcTagHolder.setTag(null)
                    if (this.selectedTag != null) {
                        fragment.nfcTagSpinner!!.selectItem(this.selectedTag!!)
                    }
                } else {
                    NfcTagHolder.setTag(tag)
                    NfcTagHolder.setQr(response.qr)
                }

                // This re-enables the spinner that showLoading disabled. Recording the item shown
                // now means the next failed pick falls back to it.
                val spinner = fragment.nfcTagSpinner
                spinner!!.setEnabled(true)
                this.selectedTag = spinner.item
            }

            override fun onSelect(item: NfcTag?) {
                val fragment = this@SettingsFragment
                // A null pick clears both the holder and the remembered tag without sending any
                // request.
                if (fragment.context == null) return
                if (item == null) {
                    // reset
                    NfcTagHolder.setTag(null)
                    selectedTag = null
                    return
                }

                val callback =
                    RetrofitClient.ApiCallback<QrResponse?> { response: QrResponse?, error: AuthException? ->
                        onTagRead(
                            fragment,
                            item, response, error
                        )
                    }

                // show stub
                fragment.nfcTagSpinner!!.showLoading()

                // The request runs asynchronously, and its result is handled in onTagRead.
                RetrofitClient.getInstance().getQr(item, callback)
            }
        }

    /** Listener.  */
    private val removeAccountClickListener = View.OnClickListener { view ->
        // show dialog
        this.showDebouncedDialog(view)
    }

    /** Listener.  */
    private val showDialogClickListener = View.OnClickListener { view ->
        // show dialog
        this.showSettingsDialog(view)
    }

    /** Listener.  */
    private val settingsCheckedListener = CompoundButton.OnCheckedChangeListener { button, checked ->
        this.saveSettingsFlags(button, checked)
    }

    /** Listener.  */
    private val marketingInfoClickListener = View.OnClickListener { view ->
        // show dialog
        this.showMarketingInfo(view)
    }

    /** Shows dialog with user profile editing.  */
    private fun showSettingsDialog(btnView: View) {
        // create dialog
        val fragment = UserProfileDialog.newInstance()
        // show dialog
        fragment.show(childFragmentManager, UserProfileDialog::class.java.simpleName)
    }

    /** Shows dialog with marketing info.  */
    private fun showMarketingInfo(btnView: View) {
        val context = btnView.context
        // If the raw HTML resource reads as null, no dialog is shown.
        val content = ViewUtils.readRawResource(context, R.raw.dsk_html_marketing_info) ?: return
        // show dialog
        val header = getString(R.string.lbl_dsk_marketing_header)
        val fragment = HtmlDialogFragment.newInstance(header, content)
        fragment.show(childFragmentManager, HtmlDialogFragment::class.java.canonicalName)
    }

    /** Show restart dialog.  */
    private fun showRestartDialog(newItem: String?) {
        // Nothing happens when the selection is empty or when DateFormatter has no label for it.
        if (TextUtils.isEmpty(newItem)) return

        // Spinner items are values, while the stored preference holds labels. For a value V, the
        // label L = valueToLabel(V) travels in the dialog args and is later saved. On reopening,
        // labelToValue(L) gives back V to select.
        val locale = DateFormatter.valueToLabel(newItem) ?: return

        val title = getString(R.string.dlg_title_warning)
        val text = getString(R.string.locale_msg_restart, newItem)
        val buttonText = getString(R.string.btn_restart)
        val args = Bundle()
        args.putString("locale", locale)
        // show dialog
        val tag = 1
        // The request id is 1, which equals REQTAG_RESTART. The args bundle returns unchanged to
        // onDialogDismissed.
        val fragment = AlertDialogFragment.newInstance(tag, title, text, buttonText, true, true, args)
        fragment.show(childFragmentManager, AlertDialogFragment::class.java.canonicalName)
    }

    /**
     * Both arguments are ignored. The string is rebuilt from all three switches every time, so
     * switches on, off, on store "101" under "s38".
     */
    private fun saveSettingsFlags(button: CompoundButton, checked: Boolean) {
        val b = binding!!
        val sb = StringBuilder()
        sb.append(if (b.flagSwitch1.isChecked()) '1' else '0')
        sb.append(if (b.flagSwitch2.isChecked()) '1' else '0')
        sb.append(if (b.flagSwitch3.isChecked()) '1' else '0')
        // save
        Prefs.putString("s38", sb.toString())
    }

    /**
     * Switching off clears the holder and disables the spinner. Switching on first checks NFC
     * readiness, then requests the QR for the tag shown in the spinner.
     */
    private fun onNfcSwitchChanged(button: CompoundButton, checked: Boolean) {
        if (context == null) return

        if (!checked) {
            NfcTagHolder.setTag(null)
            this.nfcTagSpinner!!.setEnabled(false)
            return
        }

        // check NFC
        if (!NfcTokenView.checkNfcReady(requireContext(), activity as ActivityMain?)) {
            // reset
            this.resetNfc()
            // resetNfc only posts the switch reset, so the spinner is disabled here right away as
            // well.
            this.nfcTagSpinner!!.setEnabled(false)
            return
        }

        val tag = this.nfcTagSpinner!!.item
        val callback =
            RetrofitClient.ApiCallback<QrResponse?> { response: QrResponse?, error: AuthException? -> this.onNfcTagRead(
                tag,
                response, error
            ) }

        // show stub
        this.nfcTagSpinner!!.showLoading()
        RetrofitClient.getInstance().getQr(tag, callback)
    }

    /**
     * Unlike the spinner listener, this path never reselects a previous tag. An error leaves the
     * holder as it was, and the spinner is re-enabled in every case.
     */
    private fun onNfcTagRead(tag: NfcTag, response: QrResponse?, error: AuthException?) {
        if (context == null) return

        this.nfcTagSpinner!!.setEnabled(true)
        if (error != null) {
            this.host!!.showError(error.toUserMessage(requireContext()))
        } else if (response == null || TextUtils.isEmpty(response.qr)) {
            this.resetNfc()
            NfcTagHolder.setTag(null)
        } else {
            NfcTagHolder.setTag(tag)
            NfcTagHolder.setQr(response.qr)
        }
    }

    /** Resets NFC UI.  */
    private fun resetNfc() {
        // The reset is deferred through ViewUtils.runOnMainThread, so network callbacks can call
        // this method too.
        ViewUtils.runOnMainThread ({ this.disableNfcSwitch() })
    }

    private fun showDebouncedDialog(btnView: View) {
        // The last click time is kept in the view's tag, and it starts at 0 while the tag holds no
        // Long. Example: a click at 10000 stores 10000. A click at 11200 is ignored because 11500
        // > 11200, while a click at 11600 opens the dialog.
        var lastClickTime = if ((btnView.tag as? Long) != null) btnView.tag as Long else 0L
        val now = Date()
            .time

        // is locked?
        if ((lastClickTime + 1500) > now) {
            return
        }

        // save last click time
        lastClickTime = now
        btnView.tag = lastClickTime

        // show dialog
        val fragment = RemoveAccountDialog.newInstance()
        fragment.show(childFragmentManager, RemoveAccountDialog::class.java.canonicalName)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The activity is checked first, then the parent fragment. Any other host throws, so a
        // wrong attachment fails at once.
        val host = if (context is TicketScreenView) context
        else (this.parentFragment as? TicketScreenView?)
        if (host != null) {
            this.host = host
            return
        }

        throw RuntimeException(
            (SettingsFragment::class.java.simpleName + " can be attached only to "
                    + TicketScreenView::class.java.simpleName + " implementation.")
        )
    }

    override fun onDetach() {
        super.onDetach()
        // After this point, host!! calls would throw. The async callbacks avoid that by checking
        // context first.
        this.host = null
    }

    private fun stopFingerprintListening() {
        // Release and cancel happen only when an earlier listen left a signal. A null signal means
        // there is nothing to stop. Listening then starts afresh.
        if (this.cancellationSignal != null) {
            BiometricHelper.release()
            this.cancellationSignal!!.cancel()
        }
        startFingerprintListening()
    }

    /**
     * Turning the switch off disables the helper. Turning it on goes through
     * stopFingerprintListening.
     */
    private fun setFingerprintEnabled(value: Boolean) {
        if (!value) {
            BiometricHelper.disable()
        } else {
            stopFingerprintListening()
        }
    }

    private fun onHeaderBack() {
        this.host!!.onHomeRequested()
    }

    private fun applyDarkMode(label: String) {
        val value: Int

        // The match is by displayed label, so any label other than system or light is treated as
        // dark. The mode is both persisted and applied to the whole app right away.
        value = if (label == getString(R.string.dark_mode_system))
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        else if (label == getString(R.string.dark_mode_light))
            AppCompatDelegate.MODE_NIGHT_NO
        else
            AppCompatDelegate.MODE_NIGHT_YES

        Prefs.setDarkMode(value)
        AppCompatDelegate.setDefaultNightMode(value)
    }

    private fun sendFeedback(v: View) {
        host!!.sendFeedbackMail(null, null, "com.saptco.android.afct",
            true,
            true,
            true,
            false,
            true
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val b = SettingsBinding.inflate(inflater)
        binding = b

        // Places the header into header_inner, and its back action calls onHomeRequested on the
        // host.
        val container = b.getRoot().findViewById<ViewGroup>(R.id.header_inner)
        val title = getString(R.string.action_drawer_settings)
        HeaderBar(container, title, Runnable { this.onHeaderBack() })

        // DarkMode
        val viewDark = b.spinnerDark
        // The item order follows the numbered comments. The stored mode is mapped back to a label,
        // and any unrecognised stored value shows as dark.
        val items = ArrayList<String>()
        items.add(getString(R.string.dark_mode_system)) // 0
        items.add(getString(R.string.dark_mode_light)) // 1
        items.add(getString(R.string.dark_mode_dark)) // 2
        viewDark.setItems(items)
        // select
        viewDark.selectItem(
            when (Prefs.getDarkMode()) {
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> getString(R.string.dark_mode_system)
                AppCompatDelegate.MODE_NIGHT_NO -> getString(R.string.dark_mode_light)
                else -> getString(R.string.dark_mode_dark)
            }
        )
        viewDark.setOnSelectListener { selectedItem -> this.applyDarkMode(selectedItem) }

        // Locales
        if (DateFormatter.getLabels().size < 2) {
            // expected no or default
            b.localeSpinner.visibility = View.GONE
        } else {
            // This only runs when at least two locales exist. A stored label that does not map to
            // a value leaves the spinner on its default item.
            val localeView = b.localeSpinner
            localeView.setItems(listOf(*DateFormatter.getValues()))
            // select
            val item = DateFormatter.labelToValue(Prefs.getString("locale"))
            if (item != null) {
                localeView.selectItem(item)
            }
            // change listener
            localeView.setOnSelectListener(this.localeSelectListener)
        }

        // The secondary section is always hidden on this screen.
        b.secondaryView.visibility = View.GONE

        // Support
        val supportView = b.sendFeedbackText
        ViewUtils.underlineText(supportView)
        supportView.setOnClickListener { v: View -> this.sendFeedback(v) }

        // Biometric
        val bioSwitch = b.bioSwitch
        // When "s12" is enabled, the biometric switch is hidden. Otherwise it is usable only if
        // biometrics are available, and it shows the helper's current state.
        if (Prefs.getBoolean("s12")) {
            bioSwitch.visibility = View.GONE
        } else {
            bioSwitch.isEnabled = BiometricHelper.isAvailable()
            bioSwitch.isChecked = BiometricHelper.isEnabled()
            bioSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                this.setFingerprintEnabled(isChecked)
            }
        }

        // The flag is inverted: a checked hint switch passes false to resetTipSettings.
        b.hintSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            App.resetTipSettings(!isChecked)
        }
        val nfcContainer = b.nfcContainer
        // The NFC section appears only when "s7" equals 2, instant NFC is allowed, MojaCard is not
        // allowed, and at least one NFC-pay tag exists. Binding waits 250 ms, and bindNfcTags
        // then waits another 400 ms before restoring the selection.
        if (2 == Prefs.getInt("s7")
            && SettingsManager.getInstance().isAllowInstantNfc()
            && !SettingsManager.getInstance().isAllowMojaCard()
        ) {
            val tags = TagsFragment.getNfcPayTags(false)
            if (tags != null && tags.size > 0) {
                nfcContainer.postDelayed({
                    this@SettingsFragment.bindNfcTags(
                        nfcContainer,
                        tags
                    )
                }, 250)
            }
        }


        val removeAccountView = b.removeAccountText
        ViewUtils.underlineText(removeAccountView)
        removeAccountView.setOnClickListener(this.removeAccountClickListener)

        return b.getRoot()
    }

    /**
     * The listener is removed before unchecking, so setting isChecked to false does not re-enter
     * onNfcSwitchChanged and start another request. The listener is put back in a later posted
     * task.
     */
    private fun disableNfcSwitch() {
        if (context == null || nfcSwitch == null) return

        // disable spinner
        this.nfcTagSpinner!!.setEnabled(false)

        // reset state of the checkbox
        nfcSwitch!!.setOnCheckedChangeListener(null)
        nfcSwitch!!.isChecked = false

        // restore event on next view action
        ViewUtils.runOnMainThread ({ this.restoreNfcSwitchListener() })
    }

    /** Resets listener after disableNfcSwitch()  */
    private fun restoreNfcSwitchListener() {
        // Does nothing while the NFC section has not been bound.
        if (nfcSwitch != null) nfcSwitch!!.setOnCheckedChangeListener(nfcSwitchChangeListener)
    }

    /** Binds NFC container.  */
    private fun bindNfcTags(container: LinearLayout, nfcTags: List<NfcTag>) {
        // This is a delayed task, so it may run after the fragment has detached.
        if (context == null) return

        container.visibility = View.VISIBLE

        // spinner
        nfcTagSpinner =
            container.findViewById<SpinnerNfcTag?>(R.id.f_settings_nfc_tag)
        if (nfcTagSpinner != null) {
            nfcTagSpinner!!.setItems(nfcTags)
        }

        // switch
        nfcSwitch = container.findViewById<SwitchAccent?>(R.id.f_settings_nfc_switch)

        // text
        val hintText = container.findViewById<TextView>(R.id.f_settings_nfc_hint)
        // The hint view is looked up without a null check, so the layout must contain
        // f_settings_nfc_hint.
        hintText.setText(R.string.f_settings_nfc_hint)

        // restore checked selection
        hintText.postDelayed({ this.restoreNfcSelection(nfcTags) }, 400)
    }

    /** Restores selected NFC tag.  */
    private fun restoreNfcSelection(nfcTags: List<NfcTag>) {
        if (context == null) return

        // A held tag counts only if it is in the current eligible list. Otherwise NFC is reset to
        // off and the holder is cleared.
        val selectedTag = NfcTagHolder.getTag()
        if (selectedTag == null || !nfcTags.contains(selectedTag)) {
            // restore unchecked state
            if (nfcSwitch != null) nfcSwitch!!.isChecked = false
            NfcTagHolder.setTag(null)
            if (nfcTagSpinner != null) nfcTagSpinner!!.setEnabled(false)
        } else {
            // restore the state
            if (nfcSwitch != null) nfcSwitch!!.isChecked = true
            if (nfcTagSpinner != null) nfcTagSpinner!!.selectItem(selectedTag)
            if (nfcTagSpinner != null) nfcTagSpinner!!.setEnabled(true)
        }

        // can switch
        if (nfcSwitch != null) nfcSwitch!!.setEnabled(true)
        // restore event
        if (nfcSwitch != null) nfcSwitch!!.setOnCheckedChangeListener(nfcSwitchChangeListener)
        // restore event
        if (nfcTagSpinner != null) nfcTagSpinner!!.setOnSelectListener(nfcTagSelectListener)
    }

    /** The class for callbacks of Fingerprint.  */
    private class BiometricCallback : BiometricAuthenticator.AuthListener {
        /**
         * Only a successful authentication releases the helper. Errors are logged, and the other
         * events are ignored.
         */
        override fun onReady() {
        }

        override fun onError(id: Int, reason: String) {
            ViewUtils.debugPrint("ERROR: $id $reason")
        }

        override fun onHelp(id: Int, reason: String) {
        }

        override fun onSuccess() {
            BiometricHelper.release()
        }
    }

    private fun startFingerprintListening() {
        // The signal is cleared first, so any early return or caught exception leaves it null.
        // Listening needs availability, enrolled fingerprints and a cipher.
        cancellationSignal = null
        if (context == null || activity == null) return
        if (!BiometricHelper.isAvailable()) return

        val fm = requireContext().getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        if (!fm.hasEnrolledFingerprints()) return

        try {
            // get cipher
            val cipher = BiometricHelper.createCipher() ?: return

            cancellationSignal = BiometricAuthenticator(activity)
                .authenticate(
                    fm,
                    FingerprintManager.CryptoObject(cipher),
                    biometricCallback
                )
        } catch (e: BiometricException) {
            ViewUtils.logException(e)
        }
    }

    override fun onProfileSaved(profile: UserProfile) {
        // Saves that arrive while no view exists are ignored, and the host list is not refreshed.
        if (view == null) return

        requireView()
            .findViewById<TextView>(R.id.txt_user_profile)
            .setText(profile.displayName)

        // refresh
        host!!.refreshList()
    }

    override fun onDialogReady(reqId: Int, fragment: AlertDialogFragment) {
    }

    override fun onDialogDismissed(
        reqId: Int,
        canceled: Boolean,
        confirmed: Boolean,
        args: Bundle?
    ) {
        // A confirmed change saves the label from args and restarts through ActivityMain. A cancel
        // reselects the stored locale, because the spinner already shows the rejected choice.
        if (reqId == REQTAG_RESTART) {
            if (confirmed && args != null) {
                // save locale
                Prefs.putString("locale", args.getString("locale"))
                // on confirmed
                val host = getActivity() as ActivityMain
                // restart app
                host.restartActivity(host)
            } else {
                // get stored value
                val prevLocale =
                    DateFormatter.labelToValue(Prefs.getString("locale"))
                if (prevLocale != null) {
                    if (binding != null) binding!!.localeSpinner.selectItem(prevLocale)
                }
            }
        }
    }

    override fun onPersonConfirmed(person: TrainPerson, newPerson: Boolean) {
        // Without a binding, nothing happens, including the save below.
        if (binding == null) return

        val b = binding

        // save linked user
        App.getBoxStore().boxFor(TrainPerson::class.java)
            .put(person)
        val profile = UserProfile.updateFromLinkedPerson(person)
        // update UI
        b!!.nameView.setText(profile.displayName)
        // refresh
        this.host?.refreshList()
    }

    override fun onSheetDismissed() {}

    override fun onVerified() {
        // Re-enables back navigation on the host. This assumes the fragment is still attached.
        host!!.requestLogout(true)
    }
}
