/*
 * Lets the user choose a country and, when the settings hold cities for it, a city, then saves the
 * choice and reports the country's dial code to the hosting activity or parent fragment. After the view
 * is built, a posted detection step picks a country from saved settings or telephony data. Any
 * country selection, whether from the picker or from detection, refills the city spinner. The
 * confirm button reopens the picker while no country is set; otherwise it stores country and city
 * and notifies the listener on the main thread. Detection needs the picker, spinner and
 * CountryPicker that onCreateView assigns.
 */
package com.garratro.billet.commonlib

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import contract.ListenerActivityBase
import com.garratro.billet.commonlib.control.CommonButtonRightIcon
import com.garratro.billet.commonlib.control.CommonCountryPicker
import com.garratro.billet.commonlib.control.MenuButton
import com.garratro.billet.commonlib.control.SpinnerString
import com.garratro.billet.commonlib.model.settings.SettingsManager
import com.garratro.billet.commonlib.utils.AppUtils
import com.garratro.billet.countrypicker.Country
import com.garratro.billet.countrypicker.CountryPicker
import app.ui.binding.CountryFormBinding
import java.util.Locale

class StartFragment : Fragment() {

    companion object {
        /**
         * Creates the fragment with an empty argument bundle, so no state is passed in.
         */
        @JvmStatic
        fun newInstance(): StartFragment {
            val args = Bundle()

            val fragment = StartFragment()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Set in onAttach and cleared in onDetach, so a notification after detach is dropped.
     */
    private var listener: ListenerActivityBase? = null
    private var countryPicker: CommonCountryPicker? = null
    private var spinner: SpinnerString? = null
    private var buttonConfirm: CommonButtonRightIcon? = null
    private var selectedCountry: Country? = null
    /**
     * Becomes true only when detectCountry finishes, so the selection it makes never
     * auto-confirms, while later picks of a country without cities do.
     */
    private var countryDetected: Boolean = false
    private var countryList: CountryPicker? = null

    private val onCountrySelected = CommonCountryPicker.OnSelectListener {
        selectedCountry = it
        val cityNames = SettingsManager.getInstance().getCityNames(it.getCode())
        // A null list means the country has no cities, so the spinner holds one empty item and is
        // hidden.
        if (cityNames != null) {
            spinner!!.setItems(cityNames)
            AppUtils.fadeToVisibility(spinner!!, View.VISIBLE)
        } else {
            spinner!!.setItems(listOf(""))
            AppUtils.fadeToVisibility(spinner!!, View.INVISIBLE)

            // No cities to choose from: confirm right away once the country was detected
            if (countryDetected)
                AppUtils.runOnMainThread(Runnable { clickRightIcon() })
        }
    }

    private fun clickRightIcon() {
        buttonConfirm?.performClick()
    }

    private val onConfirmClick = View.OnClickListener {

        // With no country chosen yet, confirming opens the picker instead of saving anything.
        if (selectedCountry == null) {
            countryPicker!!.showPicker()
            return@OnClickListener
        }

        val countryCode = selectedCountry!!.getCode()
        // The spinner's current item is stored as the city for the chosen country code.
        SettingsManager.getInstance().selectCity(
            countryCode, spinner!!.getItem()
        )

        AppUtils.runOnMainThread(Runnable { notifyCountrySelected() })
    }

    private fun notifyCountrySelected() {
        if (listener != null)
            listener!!.proceedWithPhoneNumber(selectedCountry!!.getDialCode())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The activity is tried first, then the parent fragment; if neither implements the
        // listener, attaching fails with a RuntimeException.
        if (context !is ListenerActivityBase) {
            if (parentFragment != null && (parentFragment is ListenerActivityBase)) {
                this.listener = parentFragment as ListenerActivityBase
            } else {
                throw RuntimeException(StartFragment::class.java.simpleName + " can be attached only to " + ListenerActivityBase::class.java.simpleName + " implementation.")
            }
        } else {
            this.listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        with(CountryFormBinding.inflate(inflater)) {

            MenuButton(
                root.findViewById(
                    R.id.header
                ), getString(R.string.header_title)
            )

            // Inside this with-block the binding's countryPicker shadows the field, so the
            // fragment field is named through this@StartFragment.
            this@StartFragment.countryPicker = this.countryPicker
            this@StartFragment.countryPicker!!.setOnSelectListener(onCountrySelected)
            spinner = this.regionSpinner
            spinner!!.setLabel(R.string.label_city)

            buttonConfirm = this.submitButton
            buttonConfirm!!.setOnClickListener(onConfirmClick)

            if (BuildConfig.APPLICATION_ID.endsWith(".demo"))
                this.titleText.visibility = View.VISIBLE

            countryList = CountryPicker(context)
            // Posting runs detection on the main thread after onCreateView returns and every field
            // above has been assigned.
            spinner!!.post { detectCountry() }
            return this.root
        }

    }

    // Picks the saved country, else the network or SIM country, else falls back to "CH"
    private fun detectCountry() {
        // The posted call may run after the fragment has detached, when context is null.
        if (context == null) {
            return
        }

        var countrySelected: Boolean
        val countryCode = SettingsManager.getInstance().getDefaultCountry()

        // A saved code is used only if the country list knows it; otherwise the telephony codes
        // are tried.
        if (countryCode != null && countryList!!.getCountryByIso(countryCode) != null) {
            countrySelected = selectCountry(countryCode)
        } else {
            val tm = App.getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var countryIso = tm.networkCountryIso
            // Only two-letter values are accepted, so an empty network code falls through to the
            // SIM code, e.g. network "" and SIM "fr" selects FR.
            if (countryIso != null && countryIso.length == 2) {
                countrySelected = selectCountry(countryIso)
            } else {
                countryIso = tm.simCountryIso
                countrySelected = if (countryIso != null && countryIso.length == 2) {
                    selectCountry(countryIso)
                } else {
                    false
                }
            }
        }

        if (!countrySelected) {
            selectCountry("CH")
        }
        // Set only after the whole fallback chain, so none of the selections above triggers an
        // automatic confirm.
        countryDetected = true
    }

    private fun selectCountry(countryCode: String): Boolean {
        // Codes are uppercased before lookup because telephony codes may arrive in lowercase.
        val country = countryList!!.getCountryByIso(countryCode.uppercase(Locale.ROOT))
        if (country != null) {
            countryPicker!!.setCountry(country)
            // Calling the select listener directly makes the spinner update exactly as it does for
            // a manual pick.
            onCountrySelected.onSelect(country)
            return true
        }
        return false
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }
}
