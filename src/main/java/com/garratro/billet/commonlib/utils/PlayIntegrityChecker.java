/*
 * Runs a Play Integrity check and stores its outcome as a single integer preference, which
 * isBlocked and the three check methods read. start resets the state, marks the check as running
 * and requests a token. The success listener decrypts the token with the local AES key, reads the
 * app, account and device verdicts and stores the worst of them. The failure listener either
 * retries transient errors with growing delays or stores 4. The success path, the final failure
 * and the missing-key case each post the completion callback to the main thread.
 */
package com.garratro.billet.commonlib.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.ResponsePlayIntegrity;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.lang.JoseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prefs.Prefs;

public class PlayIntegrityChecker {
    // Base64 encoded AES key used to decrypt the integrity token
    private static final String DECRYPTION_KEY = "YOUR_DECRYPTION_KEY_BASE64";
    // Stored integrity level: 0 = ok, 1 = weak, 2 = failed, 3 = check running, 4 = check not completed
    private static final String INTEGRITY_PREF = "i37";

    /**
     * Created on the first request and reused by later requests and later runs.
     */
    private IntegrityManager tokenProvider;
    /**
     * Counts retries after the first request; it is capped at 3, so one start makes at most four
     * requests.
     */
    private int retryCount = 0;
    private Runnable callback;
    /**
     * Grows by one for each throttling error and scales every later retry delay within the same
     * run.
     */
    private int throttleMultiplier = 1;

    private static PlayIntegrityChecker instance;

    public static PlayIntegrityChecker getInstance() {
        if (instance == null) {
            instance = new PlayIntegrityChecker();
        }
        return instance;
    }

    private PlayIntegrityChecker() {
        resetState();
    }

    /**
     * True only when the stored value is 4 (the check did not complete); a running check (3) is
     * not counted as blocked.
     */
    public boolean isBlocked() {
        return Prefs.getInt(INTEGRITY_PREF) == 4;
    }

    /* 0 = SETTINGS DISABLEINTEGRITYPROTECTION
     * 1 = SETTINGS WARNONLYINTEGRITYPROTECTION
     * 2* = SETTINGS BLOCKINTEGRITYPROTECTION
     * */
    public boolean isPrimaryCheckPassed() {
        // Level 0 passes whatever is stored. Level 1 accepts a stored 0 or 1, and any other level
        // accepts only 0. A running (3) or unfinished (4) check therefore fails both non-zero
        // levels.
        if (SettingsManager.getInstance().getIntegrityProtection() == 0) {
            return true;
        } else if (SettingsManager.getInstance().getIntegrityProtection() == 1) {
            return Prefs.getInt(INTEGRITY_PREF) <= 1;
        } else {
            return Prefs.getInt(INTEGRITY_PREF) == 0;
        }
    }

    public boolean isSecondaryCheckPassed() {
        // Applies the same thresholds as isPrimaryCheckPassed, using the level from
        // getIntegrityProtection1.
        if (SettingsManager.getInstance().getIntegrityProtection1() == 0) {
            return true;
        } else if (SettingsManager.getInstance().getIntegrityProtection1() == 1) {
            return Prefs.getInt(INTEGRITY_PREF) <= 1;
        } else {
            return Prefs.getInt(INTEGRITY_PREF) == 0;
        }
    }

    public boolean isTertiaryCheckPassed() {
        // Applies the same thresholds as isPrimaryCheckPassed, using the level from
        // getIntegrityProtection2.
        if (SettingsManager.getInstance().getIntegrityProtection2() == 0) {
            return true;
        } else if (SettingsManager.getInstance().getIntegrityProtection2() == 1) {
            return Prefs.getInt(INTEGRITY_PREF) <= 1;
        } else {
            return Prefs.getInt(INTEGRITY_PREF) == 0;
        }
    }

    /**
     * Storing 3 first means readers see a running check, which fails every non-zero protection
     * level until a result is stored. resetState clears any earlier callback before the new one is
     * saved, so a second start replaces the first caller's callback.
     */
    public void start(Runnable completionCallback) {
        resetState();
        callback = completionCallback;
        Prefs.putInt(INTEGRITY_PREF, 3);
        // When the key is empty, 4 is stored at once and the callback is posted without making any
        // request.
        if (!TextUtils.isEmpty(DECRYPTION_KEY)) {
            requestToken();
        } else {
            Prefs.putInt(INTEGRITY_PREF, 4);
            AppUtils.runOnMainThread(completionCallback);
        }
    }

    private void resetState() {
        retryCount = 0;
        callback = null;
        throttleMultiplier = 1;
    }

    private void requestToken() {
        log("Requesting integrity token, retry = " + retryCount + "...");

        // The nonce is this text followed by the current milliseconds, Base64 encoded without line
        // wraps, so it changes with the clock on every request, retries included.
        String message = "iWillPutSomethingSmartHere" + new Date().getTime();
        if (tokenProvider == null) {
            tokenProvider = IntegrityManagerFactory.create(App.getContext());
        }
        IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                .setNonce(Base64.encodeToString(message.getBytes(), Base64.NO_WRAP))
                .build();

        // Request the token, then handle the result using the returned Task object.
        Task<IntegrityTokenResponse> integrityTokenResponse = tokenProvider.requestIntegrityToken(request);
        // Both listeners are attached to this request's Task. The failure path may schedule
        // requestToken again, and that call builds a new request with a new nonce.
        integrityTokenResponse.addOnSuccessListener(this::onTokenReceived);
        integrityTokenResponse.addOnFailureListener(this::onTokenError);
    }

    private void onTokenReceived(IntegrityTokenResponse response) {
        log("Token received, decoding...");
        // Got the token, decode it locally.
        try {
            // Any of the listed decode failures stores 4 instead of a verdict; the callback is
            // posted either way.
            decodeToken(response.token());
        } catch (JoseException | NoSuchAlgorithmException | InvalidKeySpecException | JSONException e) {
            AppUtils.logException(e);
            Prefs.putInt(INTEGRITY_PREF, 4);
            log("Error decoding integrity token: " + e.getMessage());
        }
        AppUtils.runOnMainThread(callback);
    }

    private void onTokenError(Exception e) {
        log("Error getting integrity token: " + e.getMessage());

        boolean transient_error = false;
        // "-17" is treated as a transient error, should retry
        if (e.getMessage() != null && e.getMessage().startsWith("-17:")) {
            transient_error = true;
        }

        // A message starting with "-8:" counts as throttling. It is retried like other transient
        // errors and raises the multiplier for this delay and all later ones.
        if (e.getMessage() != null && e.getMessage().startsWith("-8:")) {
            throttleMultiplier++;
            log("----- Throttling error, increased throttleMultiplier to " + throttleMultiplier);
            transient_error = true;
        }

        if (!transient_error) {
            log("----- Permanent error, finishing checks");
        } else if (retryCount < 3) {
            retryCount++;

            log("----- TRANSIENT ERROR, retry count: " + retryCount);

            // The delay is 2000 ms × retryCount × throttleMultiplier. With no throttling, the
            // retries wait 2, 4 and 6 seconds. If the first failure is a throttling error, its
            // retry waits 2000 × 1 × 2 = 4 seconds.
            AppUtils.postDelayedOnMain(() -> requestToken(), 2000L * retryCount * throttleMultiplier);
            return;
        } else {
            // Reached when the third retry has also failed, after four requests in all.
            log("----- ATTEMPTS LIMIT OF 4 REACHED, finishing checks");
        }

        Prefs.putInt(INTEGRITY_PREF, 4);
        AppUtils.runOnMainThread(callback);
    }

    private void decodeToken(String token) throws JoseException, NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
        // The AES key decrypts the outer JWE. Its payload is a compact JWS whose payload segment
        // is Base64-decoded to get the JSON verdict text.
        byte[] key = Base64.decode(DECRYPTION_KEY, Base64.DEFAULT);
        SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, "AES");
        JsonWebEncryption encryptedToken = (JsonWebEncryption) JsonWebStructure.fromCompactSerialization(token);
        encryptedToken.setKey(secretKey);
        JsonWebSignature decodedToken = (JsonWebSignature) JsonWebStructure.fromCompactSerialization(encryptedToken.getPayload());
        String payload = new String(Base64.decode(decodedToken.getEncodedPayload(), Base64.DEFAULT), StandardCharsets.UTF_8);
        log("TOKEN:\n" + payload);

        // A JSON section that is missing leaves its verdict object created but with no field set
        // from the token.
        ResponsePlayIntegrity response = new ResponsePlayIntegrity();
        JSONObject json = new JSONObject(payload);
        response.app = new ResponsePlayIntegrity.AppVerdict();
        JSONObject jsonApp = json.optJSONObject("appIntegrity");
        if (jsonApp != null) {
            response.app.verdict = jsonApp.optString("appRecognitionVerdict");
        }
        response.account = new ResponsePlayIntegrity.AccountVerdict();
        JSONObject jsonAcc = json.optJSONObject("accountDetails");
        if (jsonAcc != null) {
            response.account.verdict = jsonAcc.optString("appLicensingVerdict");
        }
        response.device = new ResponsePlayIntegrity.DeviceVerdict();
        JSONObject jsonDev = json.optJSONObject("deviceIntegrity");
        if (jsonDev != null) {
            JSONArray jsonDevArray = jsonDev.optJSONArray("deviceRecognitionVerdict");
            if (jsonDevArray != null) {
                List<String> devList = new ArrayList<>();
                for (int i = 0; i < jsonDevArray.length(); i++) {
                    devList.add(jsonDevArray.getString(i));
                }
                response.device.verdicts = devList.toArray(new String[0]);
            }
        }

        log(String.format("Integrity token decoded, result: app %1$s; device %2$s; account %3$s.",
                response.getApp(),
                String.join(",", response.getDevice()),
                response.getAcc()));

        // Each verdict maps to 0 (good), 1 (weak) or 2 (failed). The app verdict is 0 only for
        // PLAY_RECOGNIZED. The device verdict is 0 with device or strong integrity and 1 with
        // basic or virtual integrity. The account verdict is 0 for LICENSED and 1 for UNLICENSED.
        // Anything else is 2.
        int appStrength = "PLAY_RECOGNIZED".equals(response.getApp())
                ? 0
                : 2;
        int deviceStrength = 2;
        if (response.getDevice().contains("MEETS_DEVICE_INTEGRITY")
                || response.getDevice().contains("MEETS_STRONG_INTEGRITY")) {
            deviceStrength = 0;
        } else if (response.getDevice().contains("MEETS_BASIC_INTEGRITY")
                || response.getDevice().contains("MEETS_VIRTUAL_INTEGRITY")) {
            deviceStrength = 1;
        }
        int accountStrength = 2;
        if ("UNLICENSED".equals(response.getAcc())) {
            accountStrength = 1;
        } else if ("LICENSED".equals(response.getAcc())) {
            accountStrength = 0;
        }
        // The stored level is the worst of the three. For example, app 0, device 1 and account 0
        // store 1, which passes level-1 checks but fails the strict level.
        int integrityStrength = Math.max(accountStrength,
                Math.max(appStrength, deviceStrength));

        Prefs.putInt(INTEGRITY_PREF, integrityStrength);
        log("Overall device integrity: " + integrityStrength);
    }


    /**
     * Every message goes to both the debug output and the audit event log, including the decoded
     * token text logged in decodeToken.
     */
    private void log(String message) {
        AppUtils.debugPrint(message);
        AuditEvent.d("log", message);
    }
}
