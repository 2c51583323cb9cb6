/*
 * Runs a two-step sign-in screen: the user enters a phone number or an email, depending on the
 * settings login type, asks for a one-time code, then enters the six-digit code to get tokens.
 * Text watchers on the two inputs decide which buttons are enabled. The login button's listener
 * normalizes the login and calls requestOtp or sendLogin. The confirm button's listener calls
 * verifyCode, which chains a login-or-confirm request into a registration request. Callbacks
 * re-check context and navigate through the ListenerActivityBase host found in onAttach, while a
 * java.util.Timer countdown tied to an OTP time kept in Prefs gates the resend.
 */
package com.garratro.billet.commonlib

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import contract.ListenerActivityBase
import app.ui.binding.ActionFormBinding
import io.objectbox.query.QueryBuilder
import prefs.Prefs
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber

import com.garratro.billet.commonlib.control.CommonButtonRightIcon
import com.garratro.billet.commonlib.control.CommonText
import com.garratro.billet.commonlib.control.MenuButton
import com.garratro.billet.commonlib.data.dto.ServerCity
import com.garratro.billet.commonlib.data.dto.ServerCity_
import com.garratro.billet.commonlib.model.settings.SettingsManager
import com.garratro.billet.commonlib.transport.retrofit.AuthException
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient.AuthResponse
import com.garratro.billet.commonlib.utils.Credentials
import com.garratro.billet.commonlib.utils.PlayIntegrityChecker
import com.garratro.billet.commonlib.utils.StringPair
import com.garratro.billet.commonlib.utils.ViewUtils

import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class PhoneLoginFragment : Fragment() {

    /**
     * Host used for navigation and top messages; set in onAttach and cleared in onDetach, hence
     * the null-checked calls in async callbacks.
     */
    private var listener: ListenerActivityBase? = null
    private var loginEditText: EditText? = null
    private var loginInput: CommonText? = null
    private var loginButton: CommonButtonRightIcon? = null
    private var codeInput: CommonText? = null
    private var confirmButton: CommonButtonRightIcon? = null
    private var timerText: TextView? = null
    /**
     * Created in onCreateView; phoneWatcher and loginClickListener use it, so neither may run
     * before the view is built.
     */
    private lateinit var phoneUtil: PhoneNumberUtil
    /**
     * Written from the main thread and from the timer thread (cancelResendTimer inside
     * ResendTimerTask), hence volatile; non-null means a countdown is running, which keeps the
     * login button disabled.
     */
    @Volatile
    private var resendTimer: Timer? = null
    /**
     * Becomes true once an integrity check has let the flow continue; after that, sendLogin and
     * requestOtp skip the check.
     */
    private var connecting: Boolean = false
    /**
     * Current login: digits only for phone, raw text for email. It is filled from arguments,
     * overwritten by the login click, and read by the request callbacks and verifyCode.
     */
    private var login: String = ""

    /**
     * Ticks once a second on the Timer's own thread.
     */
    inner class ResendTimerTask : TimerTask() {
        override fun run() {
            // A null context means the fragment is detached, so the timer stops itself instead of
            // updating views.
            if (context == null) {
                cancelResendTimer()
                return
            }

            val seconds = getResendSecondsLeft()

            if (seconds > 0) {
                showCountdown(seconds)
            } else {
                cancelResendTimer()
                ViewUtils.fadeToVisibility(timerText, View.INVISIBLE)
            }
        }
    }

    /**
     * Email mode: the login button is enabled only while the text passes ViewUtils.isValidEmail.
     */
    private var loginWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        @SuppressLint("SetTextI18n")
        override fun afterTextChanged(s: Editable) {
            // An empty field returns without touching button state, so the previous enabled state
            // stays.
            if (TextUtils.isEmpty(s)) return
            if (ViewUtils.isValidEmail(s.toString())) setLoginReady()
            else disableAllButtons()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    private var codeWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        @SuppressLint("SetTextI18n")
        override fun afterTextChanged(s: Editable) {
            if (TextUtils.isEmpty(s)) return
            val value = ViewUtils.extractDigits(s.toString())
            // Only digits are counted, so "12 34 56" gives "123456", length 6, and enables
            // confirm; any other count keeps confirm disabled.
            if (value.length == 6) enableControls()
            else setCodeWaiting()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    private var phoneWatcher = object : TextWatcher {
        // Set just before the watcher rewrites the field itself, so the afterTextChanged call that
        // setText triggers is swallowed.
        var ignoreChange = false
        // Last text that was formatted; its digits are compared to skip re-formatting when only
        // separators changed.
        var lastText: String? = null

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        @SuppressLint("SetTextI18n")
        override fun afterTextChanged(s: Editable) {
            // Second pass caused by setText: only the cursor is moved to the end, since setText
            // resets it.
            if (ignoreChange) {
                ignoreChange = false
                loginEditText?.setSelection(s.length)
                return
            }

            if (TextUtils.isEmpty(s)) return

            var text = s.toString()
            val value = ViewUtils.extractDigits(text)
            var pn: PhoneNumber? = null
            try {
                // The leading plus makes the digits parse as an international number, so no
                // default region is passed.
                pn = phoneUtil.parse("+$value", null)
            } catch (e: NumberParseException) {
            }

            if (pn != null) {
                // Possible-number check for the mobile type, a length-based test against the
                // library's metadata rather than full validation.
                if (phoneUtil.isPossibleNumberForType(pn, PhoneNumberUtil.PhoneNumberType.MOBILE)) {
                    setLoginReady()
                } else {
                    disableAllButtons()
                }
            } else {
                disableAllButtons()
            }

            val previousText = lastText
            // Deleting a space or dash leaves the same digits, so formatting is skipped and the
            // user's edit stands; button state above is still updated on every change.
            if (previousText != null && ViewUtils.extractDigits(previousText) == value) return
            lastText = text
            // Feeding '+' first makes the formatter treat the digits as international; non-digit
            // characters in the text are dropped.
            val formatter = phoneUtil.getAsYouTypeFormatter(Locale.getDefault().country)
            var formatted = formatter.inputDigit('+')
            for (char in text.toCharArray()) {
                if (char in '0'..'9') formatted = formatter.inputDigit(char)
            }

            // Only a changed string is written back, which together with ignoreChange stops a
            // setText/afterTextChanged loop.
            if (formatted != text) {
                ignoreChange = true
                loginEditText!!.setText(formatted)
            }
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    private var confirmClickListener: View.OnClickListener = View.OnClickListener {
        ViewUtils.debugPrint("----- listenerLogin")
        // The field is normalized to digits before the length check, so it shows exactly what gets
        // sent.
        val codeText = ViewUtils.extractDigits(codeInput?.text)
        codeInput?.setText(codeText)
        if (codeText.length != 6) listener?.setTopMessageResId(ResourceIds.txt_wrong_code)
        else verifyCode(codeText)
    }

    private var loginClickListener: View.OnClickListener = View.OnClickListener {
        loginEditText?.clearFocus()
        // Login type 1 means email: the raw text is used, and the button was only enabled once
        // loginWatcher accepted the address.
        if (SettingsManager.getInstance().loginType == 1) {
            login = loginEditText!!.text.toString()
            // Demo users skip the OTP request and go to the host's number screen.
            if (SettingsManager.getInstance().isDemoUser(login)) sendLogin(login) else requestOtp()
            return@OnClickListener
        }

        // Phone mode keeps only digits, e.g. "+1 (555) 010-0000" becomes "15550100000".
        login = ViewUtils.extractDigits(loginEditText!!.text.toString())
        if (SettingsManager.getInstance().isDemoUser(login)) {
            sendLogin(login)
            return@OnClickListener
        }

        // обработка мобильного номера
        if (login.startsWith("9660")) {
            // The 0 right after 966 is dropped: "966050123456" becomes "966" + "50123456" =
            // "96650123456", and the field is rewritten with the formatted result.
            login = login.substring(0, 3) + login.substring(4)
            loginEditText!!.setText(ViewUtils.formatPhoneNumber(loginEditText!!.context, login))
        }
        var pn: PhoneNumber? = null
        try {
            pn = phoneUtil.parse("+$login", null)
        } catch (e: NumberParseException) {
        }

        // Same mobile possibility check as phoneWatcher; on pass the keyboard is hidden and the
        // code is requested, otherwise a wrong-phone message is shown.
        if (pn != null && phoneUtil.isPossibleNumberForType(pn, PhoneNumberUtil.PhoneNumberType.MOBILE)) {
            ViewUtils.hideKeyboard(loginEditText)
            requestOtp()
        } else listener!!.setTopMessageResId(ResourceIds.txt_wrong_phone)
    }

    // handlers impl
    private fun sendLogin(login: String) {
        // Skips the integrity check when connecting is already true or the protection setting is
        // zero or less.
        if (connecting || SettingsManager.getInstance().getIntegrityProtection2() <= 0) {
            listener?.openNumberFragment(login)
            return
        }
        // Controls stay disabled while PlayIntegrityChecker runs asynchronously; its callback
        // re-checks context because the fragment may be gone by then.
        disableControls()
        PlayIntegrityChecker.getInstance().start {
            if (context == null) return@start
            if (PlayIntegrityChecker.getInstance().isTertiaryCheckPassed()) {
                connecting = true
                listener?.openNumberFragment(login)
            } else listener?.openExitFragment()
        }
    }

    private fun requestOtp() {
        val callback = RetrofitClient.ApiCallback<AuthResponse> { response: AuthResponse?, error: AuthException? ->
            if (context == null) return@ApiCallback
            // A missing response, an error or any status other than "OK" returns the form to the
            // login-ready state so the user can retry.
            if (response == null || error != null || "OK" != response.status) {
                setLoginReady()
                return@ApiCallback
            }
            // lastOtpTime drives getResendSecondsLeft and "s16" supplies the number shown by
            // showCountdown; both are kept in Prefs, so a rebuilt view resumes the countdown.
            Prefs.putLong("lastOtpTime", Date().time)
            Prefs.putString("s16", login)
            startResendTimer()
            setCodeWaiting()
            codeInput?.focusInput()
        }

        disableControls()
        // Here the check is skipped only when the setting equals zero; the same callback is handed
        // to both the password-reset and registration-check requests.
        if (connecting || SettingsManager.getInstance().getIntegrityProtection2() == 0) {
            val client = UserApiClient(SettingsManager.getInstance().hostUrl)
            client.requestPasswordReset(login, false, callback)
            client.checkRegistration(login, 0L, callback)
            return
        }
        PlayIntegrityChecker.getInstance().start {
            if (context == null) return@start
            if (PlayIntegrityChecker.getInstance().isTertiaryCheckPassed()) {
                listener?.openExitFragment()
            } else {
                // Set before the requests so later calls bypass the integrity check.
                connecting = true

                val client = UserApiClient(SettingsManager.getInstance().hostUrl)
                client.requestPasswordReset(login, false, callback)
                client.checkRegistration(login, 0L, callback)
            }
        }
    }

    private fun verifyCode(code: String) {
        // One generated password is shared by the login-or-confirm call, the registration fallback
        // and the Credentials passed on, so all three use the same value.
        val password = ChangePasswordFragment.generatePassword()

        // Last step of the chain: a missing access token means the code was rejected, so the
        // message is shown and controls are re-enabled.
        val verifyListener = RetrofitClient.ApiCallback<AuthResponse> { response: AuthResponse?, error: AuthException? ->
            if (context == null) return@ApiCallback
            if (response == null || response.accessToken == null) {
                listener?.setTopMessageResId(ResourceIds.txt_wrong_code)
                enableControls()
            } else listener?.openCredentialsSetup(Credentials(login, password), StringPair(response.accessToken, response.refreshToken))

        }

        // Result of the first request: a token opens credentials setup directly; otherwise the
        // code is tried as a registration confirmation.
        val registrationResultListener = RetrofitClient.ApiCallback<AuthResponse> { response: AuthResponse?, error: AuthException? ->
            if (context == null) return@ApiCallback

            if (response == null || response.accessToken == null) {
                val cityName = SettingsManager.getInstance()
                    .getCityNameEnFromSelection(SettingsManager.getInstance().selectedCountryAndCity.second)
                // Looks up the selected city by its English name in the local ObjectBox store,
                // case-sensitive; a null name queries "" and no match gives cityId 0.
                val cityOpt = App.getBoxStore().boxFor(ServerCity::class.java).query()
                    .equal(ServerCity_.nameEn, cityName ?: "", QueryBuilder.StringOrder.CASE_SENSITIVE)
                    .build().findFirst()
                val cityId = cityOpt?.id ?: 0L

                UserApiClient(SettingsManager.getInstance().hostUrl)
                    .confirmRegistration(code, login, password, cityId, null, verifyListener)
            } else listener?.openCredentialsSetup(Credentials(login, password), StringPair(response.accessToken, response.refreshToken))
        }
        // lockControls shows progress on the confirm button; only verifyListener's failure path
        // re-enables the controls.
        ViewUtils.hideKeyboard(codeInput)
        lockControls()
        UserApiClient(SettingsManager.getInstance().hostUrl).confirmPasswordOrLogin(code, login, password, registrationResultListener)
    }


    private fun showCountdown(seconds: Int) {
        // Formats the number saved under "s16", not the field's current text, so the message names
        // the number the code was sent to.
        val string = getString(ResourceIds.txt_sms_code_send, ViewUtils.formatPhoneNumber(App.getContext(), Prefs.getString("s16")), seconds)

        // Called from the timer thread, so the view update is posted to the main thread.
        ViewUtils.runOnMainThread { timerText?.text = string }
    }

    /**
     * Enables both inputs and confirm; the login button stays off while resendTimer is set.
     */
    private fun enableControls() {
        loginInput?.setEnabled(true)
        loginButton?.setEnabled(resendTimer == null)
        loginButton?.hideProgress()
        codeInput?.setEnabled(true)
        confirmButton?.setEnabled(true)
        confirmButton?.hideProgress()
    }

    private fun setLoginReady() {
        loginInput?.setEnabled(true)
        loginButton?.setEnabled(resendTimer == null)
        loginButton?.hideProgress()
        codeInput?.setEnabled(true)
        confirmButton?.setEnabled(false)
        confirmButton?.hideProgress()
    }

    /**
     * Same state as setLoginReady: inputs on, confirm off, login button gated by resendTimer.
     */
    private fun setCodeWaiting() {
        loginInput?.setEnabled(true)
        loginButton?.setEnabled(resendTimer == null)
        loginButton?.hideProgress()
        codeInput?.setEnabled(true)
        confirmButton?.setEnabled(false)
        confirmButton?.hideProgress()
    }

    /**
     * Inputs stay editable but both buttons are off; used while the typed login is invalid and as
     * the initial state.
     */
    private fun disableAllButtons() {
        loginInput?.setEnabled(true)
        loginButton?.setEnabled(false)
        loginButton?.hideProgress()
        codeInput?.setEnabled(true)
        confirmButton?.setEnabled(false)
        confirmButton?.hideProgress()
    }

    /**
     * Progress on the login button while an OTP or integrity request runs, with both inputs
     * locked.
     */
    private fun disableControls() {
        loginInput?.setEnabled(false)
        loginButton?.showProgress()
        codeInput?.setEnabled(false)
        confirmButton?.setEnabled(false)
        confirmButton?.hideProgress()
    }

    private fun lockControls() {
        loginInput?.setEnabled(false)
        loginButton?.setEnabled(false)
        loginButton?.hideProgress()
        codeInput?.setEnabled(false)
        confirmButton?.showProgress()
    }

    /**
     * Any running timer is cancelled first, so at most one task ticks. The first tick has zero
     * delay, yet the text is also set here so it is ready before the fade-in.
     */
    private fun startResendTimer(){
        cancelResendTimer()

        val timer = Timer()
        timer.schedule(ResendTimerTask(), 0, 1000)

        resendTimer = timer

        val seconds = getResendSecondsLeft()

        if (seconds > 0) {
            showCountdown(seconds)
            ViewUtils.fadeToVisibility(timerText, View.VISIBLE)
        }
    }

    /**
     * Called from both threads; controls are re-enabled on the main thread, which also lifts the
     * resendTimer gate on the login button.
     */
    private fun cancelResendTimer(){
        resendTimer?.cancel()
        resendTimer?.purge()
        resendTimer = null
        ViewUtils.runOnMainThread { enableControls() }
    }

    /**
     * With getSmsTimer 60 and lastOtpTime 15.5 s ago: 60000 - 15500 = 44500 ms, so 44 is returned.
     * Under one second left gives 0, and a passed pause gives -1. Both end the countdown.
     */
    private fun getResendSecondsLeft(): Int {
        val pause = SettingsManager.getInstance().getSmsTimer() * 1000L
        val remaining = pause + Prefs.getLong("lastOtpTime") - Date().time

        return if (remaining < 0) {
            -1
        } else {
            remaining.toInt() / 1000
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host may be the activity or a parent fragment; anything else throws at attach time.
        this.listener = context as? ListenerActivityBase ?: parentFragment as? ListenerActivityBase
                ?: throw RuntimeException(PhoneLoginFragment::class.java.simpleName + " can be attached only to " + ListenerActivityBase::class.java.simpleName + " implementation.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments survive recreation, so login is restored from them even though create also
        // sets the field directly.
        arguments?.getString("login")?.let { login = it }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ActionFormBinding.inflate(inflater)

        // Must come before any text is set below, because phoneWatcher uses phoneUtil.
        phoneUtil = PhoneNumberUtil.createInstance(context)

        timerText = binding.counterText

        MenuButton(binding.root.findViewById(ViewIds.statusViewId), getString(ResourceIds.txt_login_title))

        loginButton = binding.secondaryButton
        loginButton?.setOnClickListener(loginClickListener)

        confirmButton = binding.primaryButton
        confirmButton?.setOnClickListener(confirmClickListener)

        // code input init
        codeInput = binding.firstText
        codeInput?.getEditText()?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f)
        codeInput?.getEditText()?.addTextChangedListener(codeWatcher)

        // Initial state before any input; the watchers change it once text arrives.
        disableAllButtons()

        // phone input init
        loginInput = binding.secondText
        loginEditText = loginInput?.getEditText()
        loginEditText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f)

        // Login type 0 selects phone mode, anything else email. The phone watcher is attached
        // before setText, so the prefilled login is formatted and validated at once.
        if (SettingsManager.getInstance().loginType == 0) {
            loginEditText?.addTextChangedListener(phoneWatcher)
            loginEditText?.setText(login)
        } else {
            // Email mode switches the keyboard and label and does not prefill the login.
            loginInput?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            loginEditText?.addTextChangedListener(loginWatcher)
            loginInput?.setLabel(ResourceIds.txt_email)
        }

        // Resumes a countdown left from an earlier OTP request, since lastOtpTime is kept in
        // Prefs.
        if (getResendSecondsLeft() > 0) startResendTimer()
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so callbacks arriving after detach cannot reach the old host.
        listener = null
    }

    companion object Factory {
        @JvmStatic
        fun create(name: String): PhoneLoginFragment {
            val fragment = PhoneLoginFragment()

            val args = Bundle()

            // The login goes into arguments so onCreate can restore it after recreation, and into
            // the field for immediate use.
            args.putString("login", name)
            fragment.login = name

            fragment.arguments = args

            return fragment
        }
    }

}
