/*
 * Lets the user edit name, gender and email, shows the login phone read-only, and saves through
 * RetrofitClient.updateProfile. The host, held as callback between onAttach and onDetach, receives
 * errors, messages and navigation requests. When confirming contact changes is enabled in
 * settings, a changed email first triggers editUserContacts and a code prompt. The code comes back
 * through onInputConfirmed, which reruns the save listener. A successful save merges the edited
 * profile into the stored one.
 */
package app.payment

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.trip.TicketScreenView
import binding.ProfileBinding
import com.garratro.billet.clientv2.RemoveAccountDialog
import com.garratro.billet.commonlib.InputDialogFragment2
import com.garratro.billet.commonlib.control.CommonButtonRightIcon
import com.garratro.billet.commonlib.control.CommonText
import com.garratro.billet.commonlib.control.HeaderBar
import com.garratro.billet.commonlib.control.SpinnerString
import com.garratro.billet.commonlib.data.dto.NfcTag
import com.garratro.billet.commonlib.data.dto.UserProfile
import com.garratro.billet.commonlib.model.settings.SettingsManager
import com.garratro.billet.commonlib.transport.retrofit.AuthException
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient
import com.garratro.billet.commonlib.utils.AppUtils
import com.saptco.android.afct.R

class UserProfileFragment : Fragment(), RemoveAccountDialog.RemoveAccountListener,
    InputDialogFragment2.InputDialogListener {

    private var callback: TicketScreenView? = null
    private var firstNameField: CommonText? = null
    private var lastNameField: CommonText? = null
    private var genderSpinner: SpinnerString? = null
    private var phoneField: CommonText? = null
    private var emailField: CommonText? = null
    private var saveButton: CommonButtonRightIcon? = null

    /**
     * Loaded once per fragment instance and edited in place by the save listener, so edits from a
     * failed save stay in memory but never reach the stored profile.
     */
    private val profile: UserProfile = UserProfile.getStored()
    /**
     * emailCode belongs to pendingEmail, the address the last editUserContacts call was made for;
     * a new address clears it.
     */
    private var emailCode: String? = null
    private var pendingEmail: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity takes precedence over a parent fragment; a host that implements
        // neither makes attachment fail at once.
        callback = when {
            context is TicketScreenView -> context
            parentFragment is TicketScreenView -> parentFragment as TicketScreenView
            else -> throw RuntimeException("${UserProfileFragment::class.java.simpleName} can be attached only to ${TicketScreenView::class.java.simpleName} implementation.")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val binding = ProfileBinding.inflate(inflater)

        HeaderBar(
            binding.root.findViewById(R.id.header_inner),
            getString(R.string.d_user_profile_title)
        ) { onBackClicked() }

        firstNameField = binding.firstName
        firstNameField?.text = profile.firstName

        lastNameField = binding.lastName
        lastNameField?.text = profile.lastName

        emailField = binding.email
        emailField?.text = profile.email
        if (SettingsManager.getInstance().isChangeContactDetailsCodeEnabled) {
            emailField?.setLabel(R.string.d_profile_contact_email_verify)
        }
        // The stored address is kept to detect whether the user changed it.
        emailField?.tag = profile.email


        genderSpinner = binding.gender
        val items: MutableList<String> = ArrayList()
        // The leading empty entry stands for no gender and maps to setNoGender on save.
        items.add("")
        items.add(getString(R.string.gender_male))
        items.add(getString(R.string.gender_female))
        genderSpinner!!.setItems(items)

        genderSpinner!!.selectItem(
            when {
                profile.isMale -> getString(R.string.gender_male)
                profile.isFemale -> getString(R.string.gender_female)
                else -> ""
            }
        )

        saveButton = binding.save
        saveButton?.setOnClickListener(saveClickListener)

        phoneField = binding.phone
        // The !! requires the host to provide an account store. The field only displays the login,
        // and the save path never reads it.
        phoneField?.setText(AppUtils.formatPhoneNumber(requireContext(), callback?.accountStore!!.currentLogin))
        phoneField?.setReadonly(true)

        binding.cancel.setOnClickListener(cancelClickListener)
        binding.info.setOnClickListener(infoClickListener)

        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        callback = null

    }

    private val saveClickListener = View.OnClickListener {
        // Also reached with a null view from onInputConfirmed; this guard stops it once the
        // fragment is detached.
        if (context == null || callback == null) return@OnClickListener

        if (TextUtils.isEmpty(firstNameField!!.text)) {
            firstNameField!!.resetError()
            firstNameField!!.markInvalid()
            callback?.showErrorResource(R.string.err_enter_first_name)
            return@OnClickListener
        }

        if (TextUtils.isEmpty(lastNameField!!.text)) {
            lastNameField!!.resetError()
            lastNameField!!.markInvalid()
            callback?.showErrorResource(R.string.err_enter_last_name)
            return@OnClickListener
        }

        // Name and gender are copied into profile before the email check, so a rejected email
        // still leaves them changed in memory.
        profile.firstName = firstNameField!!.text
        profile.lastName = lastNameField!!.text

        val gender = genderSpinner!!.item as String

        // Gender is matched by its localized label; any other value, including the empty entry,
        // clears it.
        when {
            gender == getString(R.string.gender_male) -> profile.setMale()
            gender == getString(R.string.gender_female) -> profile.setFemale()
            else -> profile.setNoGender()
        }

        if (emailField!!.text.isNullOrBlank() || !AppUtils.isValidEmail(emailField!!.text)) {
            callback?.showErrorResource(R.string.err_invalid_email)
            return@OnClickListener
        }

        if (SettingsManager.getInstance().isChangeContactDetailsCodeEnabled) {
            // The tag holds the address shown when the view was created, so an unchanged email
            // skips confirmation.
            if (emailField!!.text != emailField!!.tag as String?) {
                // editUserContacts runs once per new address. On the rerun from onInputConfirmed
                // the text still equals pendingEmail, so no second request is made and the entered
                // code is kept.
                if (emailField!!.text != pendingEmail) {
                    pendingEmail = emailField!!.text
                    emailCode = null
                    RetrofitClient.getInstance().editUserContacts(pendingEmail, null, null)
                }
                // Without a code, the dialog opens and saving stops until onInputConfirmed resumes
                // it. With a code, it goes into params as emailCode and the save continues.
                when (emailCode) {
                    null -> {
                        InputDialogFragment2.newInstance(
                            0,
                            null,
                            getString(R.string.dlg_enter_code_title),
                            getString(R.string.d_edit_confirm_msg_code, pendingEmail),
                            getString(R.string.d_remove_account_label_code_email),
                            "",
                            InputType.TYPE_CLASS_NUMBER,
                            true
                        ).show(childFragmentManager, InputDialogFragment2::class.java.canonicalName)
                        return@OnClickListener
                    }
                    else -> {
                        profile.params["emailCode"] = emailCode
                    }
                }
            }
        }

        profile.email = emailField!!.text

        // The response body is ignored; only the exception decides the outcome.
        val apiCallback = RetrofitClient.ApiCallback<Void> { _, e -> onSaveResult(e) }

        saveButton!!.startLoading()
        RetrofitClient.getInstance().updateProfile(profile, apiCallback)
    }

    private fun onSaveResult(e: AuthException?) {
        if (context == null) return
        saveButton?.isEnabled = true
        if (e != null) {
            // Sub-code 4 shows the invalid-code message and clears emailCode. The next save then
            // reopens the dialog for the same pendingEmail without calling editUserContacts again.
            if (e.subCode == 4) {
                callback?.showErrorResource(R.string.err_invalid_verification_code)
                emailCode = null
            } else
                callback?.showError(e.toUserMessage(requireContext()))
            return
        }

        UserProfile.mergeWithStored(profile)

        callback?.showMessageResource(R.string.msg_user_profile_saved)
        callback?.refreshList()
    }

    private fun onBackClicked() {
        callback!!.onHomeRequested()
    }

    override fun onInputConfirmed(requestId: Int, tag: NfcTag?, value: String) {
        emailCode = value
        // Passing null works because the listener never reads its view argument.
        saveClickListener.onClick(null)
    }

    override fun onInputSkipped(requestId: Int, tag: NfcTag?) {
    }

    /**
     * Returning null accepts the input; a returned string is shown as the error. "123456" passes,
     * while "12345" fails on length, and any value that differs from its extractDigits result fails
     * too.
     */
    override fun validateInput(requestId: Int, value: String?): String? {
        if (value.isNullOrEmpty())
            return getString(R.string.err_invalid_verification_code)

        // The code must consist of exactly six digits.
        val digits = AppUtils.extractDigits(value)
        if (digits == value && digits.length == 6)
            return null

        return getString(R.string.err_invalid_verification_code)
    }

    private fun showInfoDialog(v: View?) {
        val dlg = RemoveAccountDialog.newInstance()
        dlg.show(childFragmentManager, RemoveAccountDialog::class.java.simpleName)
    }

    private val cancelClickListener = View.OnClickListener { onCancelClicked(it) }

    private val infoClickListener = View.OnClickListener { showInfoDialog(it) }

    private fun onCancelClicked(v: View?) {
        callback?.requestLogout(false)
    }

    companion object {
        @JvmStatic
        fun newInstance(): UserProfileFragment {
            val fragment = UserProfileFragment()
            // An empty arguments bundle is attached, so arguments is non-null from the start.
            fragment.setArguments(Bundle())
            return fragment
        }
    }

    /**
     * Comes from RemoveAccountDialog through RemoveAccountListener and logs the user out at once
     * (onCancelClicked asks for the logout first).
     */
    override fun onVerified() {
        callback!!.requestLogout(true)
    }
}
