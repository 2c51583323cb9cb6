/*
 * Signs the user in and syncs their selected city and country with server-side user fields before
 * handing control back to the host. startLoading picks a path: a token passed in arguments is used
 * directly, otherwise a stored refresh token is exchanged or the credentials log in, and each
 * success stores the tokens and calls loadUserFields. That method chains callbacks: all server
 * fields are fetched and matched, the user's current fields are fetched, old city and country
 * entries are sent to updateUserFields, matched fields are posted, then pending profile edits are
 * uploaded and the host's onSignInFinished runs. Failures show a status message with a retry
 * control that reruns startLoading.
 */
package com.garratro.billet.commonlib

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ui.binding.FragmentContainerBinding
import com.garratro.billet.commonlib.control.ImageButtonAccent
import com.garratro.billet.commonlib.data.FieldDto
import com.garratro.billet.commonlib.data.FieldPostDto
import com.garratro.billet.commonlib.data.Paged
import com.garratro.billet.commonlib.data.dto.AuditEvent
import com.garratro.billet.commonlib.data.dto.UserProfile
import com.garratro.billet.commonlib.model.settings.SettingsManager
import com.garratro.billet.commonlib.transport.retrofit.AuthException
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient
import com.garratro.billet.commonlib.utils.Credentials
import com.garratro.billet.commonlib.utils.StringPair
import com.garratro.billet.commonlib.utils.ViewUtils
import callbacks.CountryListener
import prefs.Prefs
import java.util.ArrayList
import java.util.Date

/**
 * The suppression covers the untyped getParcelable calls used below API 33 in onCreate.
 */
@Suppress("DEPRECATION")
class SecondaryFragment : Fragment(), ChoiceDialogFragment.ChoiceListener {

    /**
     * Host resolved in onAttach; the network callbacks check it together with context before
     * touching the UI.
     */
    private var navigationHost: CountryListener? = null
    /**
     * Holds the access token in first and the refresh token in second, as startLoading uses them;
     * when present, login and refresh are skipped.
     */
    private var token: StringPair? = null
    /**
     * Taken from arguments and saved to the host's store, or reloaded from that store when absent;
     * null leads to the empty state.
     */
    private var credentials: Credentials? = null
    /**
     * Set true when the user's current fields contain a BlockAddCard entry, then passed to the
     * host at the end.
     */
    private var hasAddCardBlock: Boolean = false
    /**
     * First template field of the first BlockAddCard entry among all server fields; stays null
     * when there is none and is passed to the host in notifyCallback.
     */
    private var blockAddCardField: FieldDto? = null

    private var loadingView: View? = null
    private var contentView: View? = null
    private var statusText: TextView? = null
    private var backButton: View? = null
    private var statusPanel: View? = null
    private var retryPanel: View? = null
    private var menuButton: ImageButtonAccent? = null

    private fun loginWithCredentials(userCredentials: Credentials) {
        val callback = UserApiClient.AuthCallback { result -> handleLoginResult(result) }
        UserApiClient.fromSettings().loginWithPassword(userCredentials.username, userCredentials.password, callback)
    }

    /**
     * On error the result is logged and an error panel is posted to the main thread; on success
     * the access token is set app-wide, the new refresh token replaces the one under s26, and
     * field loading starts on the main thread.
     */
    private fun handleLoginResult(tokenResult: UserApiClient.AuthResult) {
        // A fragment detached while the request ran has no context, so the result is dropped.
        if (context == null) return
        if (tokenResult.error != null) {
            AuditEvent.e(tokenResult.error)
            ViewUtils.logException(tokenResult.error)

            // A locked account, wrong password and expired session all show the connection error
            // text; any other error shows the load error text.
            ViewUtils.runOnMainThread(when {
                tokenResult.error.isAccountLocked -> Runnable { showConnectionError() }
                tokenResult.error.isBadPassword -> Runnable { showConnectionError() }
                tokenResult.error.isSessionExpired -> Runnable { showConnectionError() }
                else -> Runnable { showLoadError() }
            })
            return
        }

        App.setAccessToken(tokenResult.accessToken)
        Prefs.putString("s26", tokenResult.refreshToken)
        ViewUtils.runOnMainThread { loadUserFields() }
    }

    private fun refreshAccessToken(refreshToken: String) {
        UserApiClient.fromSettings().refreshToken(refreshToken) { result -> handleRefreshResult(result) }
    }

    /**
     * Same handling as handleLoginResult, so a failed refresh ends on an error panel and does not
     * fall back to a password login.
     */
    private fun handleRefreshResult(tokenResult: UserApiClient.AuthResult) {
        if (context == null) return
        if (tokenResult.error != null) {
            AuditEvent.e(tokenResult.error)
            ViewUtils.logException(tokenResult.error)

            ViewUtils.runOnMainThread(when {
                tokenResult.error.isAccountLocked -> Runnable { showConnectionError() }
                tokenResult.error.isBadPassword -> Runnable { showConnectionError() }
                tokenResult.error.isSessionExpired -> Runnable { showConnectionError() }
                else -> Runnable { showLoadError() }
            })
            return
        }

        App.setAccessToken(tokenResult.accessToken)
        Prefs.putString("s26", tokenResult.refreshToken)
        ViewUtils.runOnMainThread { loadUserFields() }
    }

    // Loads the server fields, removes the user's old city/country fields and stores the selected ones.
    private fun loadUserFields() {
        // Filled by onPagedFieldsLoaded with the matched city and country fields and read by the
        // later steps, so all callbacks of one run share this list.
        val storeFields = ArrayList<FieldDto>()
        // Callbacks are built in reverse of their run order: userFieldsCallback runs first and
        // hands deleteCallback to getUserFields, that handler calls updateUserFields with
        // storeCallback, and onFieldsStored posts with saveCallback.
        val saveCallback = RetrofitClient.ApiCallback<Void> { v, error -> onFieldsSaved(v, error) }
        val storeCallback = RetrofitClient.ApiCallback<Void> { v, error -> onFieldsStored(storeFields, saveCallback, v, error) }
        val deleteCallback = RetrofitClient.ApiCallback<FieldPostDto> { dto, error -> onFieldsDeletedAndStored(storeFields, storeCallback, saveCallback, dto, error) }
        val userFieldsCallback = RetrofitClient.ApiCallback<Paged<FieldDto>> { paged, error -> onPagedFieldsLoaded(storeFields, deleteCallback, paged, error) }
        // Only this request starts now; each later one is started by the previous callback.
        RetrofitClient.getInstance().getFields(userFieldsCallback)
    }

    /**
     * Last step after posting: success continues, and a failure stops with the save error only
     * when the settings require a city update, otherwise sign-in still continues; the when also
     * yields the log text.
     */
    private fun onFieldsSaved(v: Void?, error: AuthException?) {
        AuditEvent.d("net", when {
            error == null -> {
                saveProfileAndContinue()
                "----- USER CITY FIELDS SAVED"
            }
            SettingsManager.getInstance().isRequireUpdateCity -> {
                showSaveError()
                "----- USER CITY FIELDS SAVE ERROR!"
            }
            else -> {
                saveProfileAndContinue()
                "----- USER CITY FIELDS SAVE ERROR, isRequireUpdateCity == false "
            }
        })
    }

    private fun onFieldsStored(
        storeFields: MutableList<FieldDto>,
        callbackStore: RetrofitClient.ApiCallback<Void>,
        v: Void?,
        error: AuthException?
    ) {
        // Runs after updateUserFields; an error is only logged and the chain still goes on.
        if (navigationHost == null || context == null) return
        if (error != null) AuditEvent.e(error)

        for (postFieldDto in storeFields) postFieldDto.clearSubFields()
        when {
            // Posting uses saveCallback, so onFieldsSaved decides the outcome; with nothing
            // matched, the city requirement setting alone chooses between the save error and
            // continuing.
            storeFields.isNotEmpty() -> RetrofitClient.getInstance().postFields(storeFields, callbackStore)
            SettingsManager.getInstance().isRequireUpdateCity -> showSaveError()
            else -> saveProfileAndContinue()
        }
    }

    /**
     * Handles the reply of getUserFields; as wired in loadUserFields, callbackDelete receives
     * storeCallback and callbackStore receives saveCallback.
     */
    private fun onFieldsDeletedAndStored(
        storeFields: MutableList<FieldDto>,
        callbackDelete: RetrofitClient.ApiCallback<Void>,
        callbackStore: RetrofitClient.ApiCallback<Void>,
        dto: FieldPostDto?,
        error: AuthException?
    ) {
        if (navigationHost == null || context == null) return
        if (error != null) {
            AuditEvent.e(error)
            showLoadError()
            return
        }

        var data = dto
        // A reply without a field list is treated as empty, so nothing is updated and the flow
        // moves straight to posting.
        if (data?.fields == null) {
            AuditEvent.d("net", "Null user fields returned")
            data = FieldPostDto()
            data.fields = ArrayList()
        }
        val fieldsForUpdates = FieldDto.getFieldsByKey("BlockAddCard", data.fields)
        hasAddCardBlock = fieldsForUpdates.isNotEmpty()

        for (postFieldDto in data.fields) postFieldDto.clearSubFields()
        val fields = ArrayList<FieldDto>()
        val fieldsForDelete = FieldDto.getFieldsByKey("city", data.fields)
        val fieldsForDeleteCountry = FieldDto.getFieldsByKey("country", data.fields)
        // Country entries are merged into the city map; putAll replaces any entry with an equal
        // key.
        fieldsForDelete.putAll(fieldsForDeleteCountry)
        for (entry in fieldsForDelete.entries) {
            val postFieldDto = entry.value
            postFieldDto.clearSubFields()
            fields.add(postFieldDto)
        }
        AuditEvent.d("net", "Fields to delete: " + fields.size)
        AuditEvent.d("net", "Fields to store: " + storeFields.size)
        // Example: two old city entries and one matched city give fields.size 2, so
        // updateUserFields runs and posting waits for onFieldsStored; with no old entries the
        // matched fields are posted at once.
        when {
            fields.isNotEmpty() -> RetrofitClient.getInstance().updateUserFields(fields, callbackDelete)
            storeFields.isNotEmpty() -> RetrofitClient.getInstance().postFields(storeFields, callbackStore)
            SettingsManager.getInstance().isRequireUpdateCity -> showSaveError()
            else -> saveProfileAndContinue()
        }
    }

    private fun onPagedFieldsLoaded(
        storeFields: MutableList<FieldDto>,
        callbackUserFields: RetrofitClient.ApiCallback<FieldPostDto>,
        paged: Paged<FieldDto>?,
        error: AuthException?
    ) {
        // Only the page content decides here: a null or empty content list shows the load error
        // and ends the chain.
        if (navigationHost == null || context == null) return
        if (paged?.content == null || paged.content.size == 0) {
            showLoadError()
            return
        }
        val fieldsForUpdates = FieldDto.getFieldsByKey("BlockAddCard", paged.content)
        if (!fieldsForUpdates.isEmpty()) {
            // Only the first entry of the map is used, and only its first template field becomes
            // the member blockAddCardField.
            val fieldsForTemplateId = fieldsForUpdates.entries.iterator().next().value.fieldsForTemplateId
            if (fieldsForTemplateId.size > 0) {
                blockAddCardField = fieldsForTemplateId[0]
                blockAddCardField?.clearSubFields()
            }
        }
        val selectedCountryAndCity = SettingsManager.getInstance().selectedCountryAndCity
        // The English name of the selected city is used for the lookup in the server content.
        var ourCityName = SettingsManager.getInstance().getCityNameEnFromSelection(selectedCountryAndCity.second)
        AuditEvent.d("log", "User city: " + (if (TextUtils.isEmpty(ourCityName)) "not selected" else ourCityName))
        AuditEvent.d("log", "Server cities found: " + java.lang.String.join("; ", FieldDto.getCityNames(paged.content)))
        var cityField: FieldDto? = null
        if (!TextUtils.isEmpty(ourCityName)) cityField = FieldDto.getCity(ourCityName, paged.content)
        if (cityField != null) {
            storeFields.add(cityField)
            // The matched city's id is kept under s11.
            Prefs.putString("s11", cityField.id)
        }
        AuditEvent.d("log", "User city found on server: " + (cityField != null))
        var countryField: FieldDto? = null
        // The country lookup uses the selected country value as is; either match may be missing,
        // so the list holds zero, one or two fields.
        if (!TextUtils.isEmpty(selectedCountryAndCity.first)) countryField = FieldDto.getCountry(selectedCountryAndCity.first!!, paged.content)
        if (countryField != null) storeFields.add(countryField)
        // Passes deleteCallback, so onFieldsDeletedAndStored handles the reply.
        RetrofitClient.getInstance().getUserFields(callbackUserFields)
    }

    private fun onBackClick(view: View) { navigationHost?.showLogoutPrompt(true) }

    private fun onRetryClick(view: View) { startLoading() }

    private fun onMenuClick(view: View) { showOverflowMenu() }

    /**
     * The three error panels differ only in the message; each shows the retry and back controls,
     * hides the loading view and fades content and menu back in.
     */
    private fun showConnectionError() {
        statusPanel!!.visibility = View.VISIBLE
        retryPanel!!.visibility = View.VISIBLE
        backButton!!.visibility = View.VISIBLE
        statusText!!.setText(ResourceIds2.connectionError)

        ViewUtils.fadeToVisibility(loadingView, View.INVISIBLE)
        ViewUtils.fadeToVisibility(contentView, View.VISIBLE)
        ViewUtils.fadeToVisibility(menuButton, View.VISIBLE)
    }

    private fun showSaveError() {
        statusPanel!!.visibility = View.VISIBLE
        retryPanel!!.visibility = View.VISIBLE
        backButton!!.visibility = View.VISIBLE
        statusText!!.setText(ResourceIds2.citySaveError)

        ViewUtils.fadeToVisibility(loadingView, View.INVISIBLE)
        ViewUtils.fadeToVisibility(contentView, View.VISIBLE)
        ViewUtils.fadeToVisibility(menuButton, View.VISIBLE)
    }

    private fun showLoadError() {
        statusPanel!!.visibility = View.VISIBLE
        retryPanel!!.visibility = View.VISIBLE
        backButton!!.visibility = View.VISIBLE
        statusText!!.setText(ResourceIds2.loadError)

        ViewUtils.fadeToVisibility(loadingView, View.INVISIBLE)
        ViewUtils.fadeToVisibility(contentView, View.VISIBLE)
        ViewUtils.fadeToVisibility(menuButton, View.VISIBLE)
    }

    /**
     * Any non-empty pending name or email under s31, s34 or s32 is merged into the stored profile
     * and uploaded before the host is told sign-in finished.
     */
    private fun saveProfileAndContinue() {
        if (!TextUtils.isEmpty(Prefs.getString("s32")) ||
            !TextUtils.isEmpty(Prefs.getString("s31")) ||
            !TextUtils.isEmpty(Prefs.getString("s34"))) {

            val profile = UserProfile.getStored()
            profile.email = Prefs.getString("s32")
            profile.lastName = Prefs.getString("s34")
            profile.firstName = Prefs.getString("s31")
            // Its outcome does not hold up the sign-in.
            RetrofitClient.getInstance().updateProfile(UserProfile.mergeWithStored(profile)) { _, error ->
                if (error == null) {
                    // All five pending keys are cleared, including s30 and s36 which are not sent, so the
                    // upload is not repeated on a later run.
                    Prefs.putString("s30", "")
                    Prefs.putString("s36", "")
                    Prefs.putString("s31", "")
                    Prefs.putString("s34", "")
                    Prefs.putString("s32", "")
                }
            }
        }

        ViewUtils.runOnMainThread { notifyCallback() }
    }

    private fun notifyCallback() {
        // Reports whether credentials are held, the add-card block flag and the member blockAddCardField.
        navigationHost!!.onBlockFieldUpdated(this.credentials != null, hasAddCardBlock, blockAddCardField)
    }

    /**
     * Shown when no credentials exist; the status and retry panels are hidden, so only back leaves
     * this state.
     */
    private fun showEmptyState() {
        statusPanel!!.visibility = View.GONE
        retryPanel!!.visibility = View.GONE
        backButton!!.visibility = View.VISIBLE
        statusText!!.setText(ResourceIds2.noCredentials)

        ViewUtils.fadeToVisibility(loadingView, View.INVISIBLE)
        ViewUtils.fadeToVisibility(contentView, View.VISIBLE)
        ViewUtils.fadeToVisibility(menuButton, View.VISIBLE)
    }

    private fun showOverflowMenu() {
        if (menuButton == null) return

        // Ignore repeated taps within 1.5 seconds.
        val currentTime = Date().time
        // The last opening time lives in the button's tag and a missing tag counts as 0. Example:
        // last at 10,000 ms, a tap at 11,200 gives 11,500 > 11,200 and is ignored, a tap at 11,600
        // opens the menu.
        val lastClickTime = (menuButton!!.getTag() as? Long) ?: 0L
        if (lastClickTime + 1500 > currentTime) return

        menuButton!!.setTag(currentTime)
        val popup = PopupMenu(context, menuButton)
        // Item id 1 is the one onMenuItemSelected matches.
        popup.menu.add(Menu.NONE, 1, 1, getString(ResourceIds2.overflowMenuItem))
        popup.setOnMenuItemClickListener { item -> onMenuItemSelected(item) }
        popup.show()
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The seventh flag passed is the inverse of the b21 setting.
            1 -> navigationHost?.showErrorDialog(null, null, "com.example.android.transit", true, true, true, !Prefs.getBoolean("b21"), true)
        }
        // Every item is reported as handled.
        return true
    }

    /**
     * Runs on first show and on each retry; fades in the loading view before picking a sign-in
     * path.
     */
    private fun startLoading() {
        if (context == null || navigationHost == null) return

        ViewUtils.fadeToVisibility(loadingView, View.VISIBLE)
        ViewUtils.fadeToVisibility(contentView, View.INVISIBLE)
        ViewUtils.fadeToVisibility(menuButton, View.INVISIBLE)

        // Credentials from arguments are saved to the host's store; otherwise the store's copy is
        // loaded and kept for later retries.
        if (credentials != null) navigationHost?.getSession()!!.saveCredentials(credentials, null)
        else credentials = navigationHost!!.getSession().reloadCredentials()

        when {
            credentials == null -> showEmptyState()
            // Without a passed token, a stored refresh token is used only when sessions are
            // enabled; otherwise a full password login runs.
            token == null -> when {
                SettingsManager.getInstance().isSessionsEnabled && !TextUtils.isEmpty(Prefs.getString("s26")) -> refreshAccessToken(Prefs.getString("s26"))
                else -> loginWithCredentials(credentials!!)
            }
            else -> {
                // A passed token skips the network sign-in: first becomes the access token and
                // second replaces the refresh token.
                App.setAccessToken(token!!.first)
                Prefs.putString("s26", token!!.second)
                loadUserFields()
            }
        }
    }

    override fun onChoiceMade(reqCode: Int, idx: Int, makeDefault: Boolean) {
        // Sets b33 when the choice should become the default, then finishes as after a field save.
        if (makeDefault) Prefs.putBoolean("b33", true)
        saveProfileAndContinue()
    }

    override fun onCancelled(reqCode: Int, isSystem: Boolean) { }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context is checked before the parent fragment, so an implementing activity wins; any
        // other host fails at attach time.
        navigationHost = when {
            context is CountryListener -> context
            parentFragment is CountryListener -> parentFragment as CountryListener
            else -> throw RuntimeException(SecondaryFragment::class.java.simpleName + " can be attached only to " + CountryListener::class.java.simpleName + " implementation.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both stay null, so startLoading reloads credentials and signs in from
        // scratch.
        if (arguments != null) {
            // API 33 has the typed getParcelable; older levels use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                token = requireArguments().getParcelable("arg_token", StringPair::class.java)
                credentials = requireArguments().getParcelable("argCredentials", Credentials::class.java)
            } else {
                token = requireArguments().getParcelable("arg_token")
                credentials = requireArguments().getParcelable("argCredentials")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentContainerBinding.inflate(inflater)
        loadingView = binding.firstLayout
        contentView = binding.secondLayout
        statusText = binding.title
        backButton = binding.iconButton
        if (backButton != null) backButton!!.setOnClickListener { view -> onBackClick(view) }
        statusPanel = binding.divider
        retryPanel = binding.secondIconButton
        if (retryPanel != null) retryPanel!!.setOnClickListener { view -> onRetryClick(view) }

        // The first load is posted to run 350 ms later instead of here.
        ViewUtils.postDelayedOnMain({ startLoading() }, 350)

        menuButton = binding.imageButton
        if (menuButton != null) menuButton!!.setOnClickListener { view -> onMenuClick(view) }

        return binding.root
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(credentials: Credentials?, token: StringPair?): SecondaryFragment {
            val fragment = SecondaryFragment()
            val args = Bundle()
            args.putParcelable("arg_token", token)
            args.putParcelable("argCredentials", credentials)
            fragment.arguments = args
            return fragment
        }
    }
}
