/*
 * Stores one secret string behind a biometric or device-credential prompt and lets web pages check
 * status, save, get and delete it through auth URIs. The lifecycle hooks create the shared
 * AndroidKeyStore handle and keep an RSA key pair ready, setting the static keyReady flag that
 * saving and status checks depend on. Saving encrypts the secret with a fresh AES-GCM key, wraps
 * that key with the RSA public key, and writes the Base64 parts to private SharedPreferences.
 * Getting reads them back, shows a BiometricPrompt, and unwraps with the private key only inside
 * the success callback. Results reach the page as callback scripts run through the activity's
 * ScriptRunner.
 */
package app.biometric;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED;
import static androidx.biometric.BiometricManager.BIOMETRIC_STATUS_UNKNOWN;
import static androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import app.AppConfig;
import app.JavascriptCallbacks;

import plugins.BasePlugin;
import plugins.ScriptHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintAuth extends BasePlugin {
    private static final String logTag = "FingerprintAuth";

    /**
     * Alias of the RSA key pair inside AndroidKeyStore, used for creating, checking, wrapping and
     * unwrapping.
     */
    private static final String keyName = "io.gonative.Authentication.Fingerprint.v1";
    /**
     * SharedPreferences file holding encryptedMessage, iv, encryptedSecretKey, authVersion and
     * authType; the presence of encryptedMessage is what counts as having a secret.
     */
    private static final String prefsName = "gonativeAuthentication";
    /**
     * Static, so all instances share it; onActivityCreate sets it, and while it is null prepareKey
     * returns at once and onActivityResume skips it.
     */
    private static KeyStore keyStore;
    /**
     * Becomes true once an existing key opens for decryption or a new pair is generated, and false
     * on any key error; encryptSecret and checkAvailability refuse to proceed while it is false.
     */
    private static boolean keyReady = false;

    public interface StatusCallback {
        void onStatus(boolean available, boolean hasSecret);
    }

    /**
     * Error strings passed to onError are "unimplemented", "itemNotFound", "authenticationFailed"
     * and "userCanceled".
     */
    public interface SecretCallback {
        void onSecret(String secret);
        void onError(String error);
    }

    /**
     * Shared by save and delete; onError receives "unimplemented", "genericError" or
     * "itemNotFound".
     */
    public interface ResultCallback {
        void onSuccess();
        void onError(String error);
    }


    // callbacks

    private interface EncryptCallback {
        /**
         * All three arguments are Base64 with NO_WRAP, in the form they are later stored in
         * preferences.
         */
        void onEncrypted(String encryptedMessage, String iv, String encryptedKey);
        void onFailure(Exception e);
    }

    /**
     * onCancel is kept apart from onFailure so getSecret can report "userCanceled" instead of
     * "authenticationFailed".
     */
    private interface DecryptCallback {
        void onDecrypted(String decryptedMessage);
        void onCancel();
        void onFailure(Exception e);
    }

    /**
     * Makes sure a usable RSA key exists under keyName. An existing key is tested by initializing
     * a decrypt cipher with it. If that throws KeyPermanentlyInvalidatedException, the stored
     * secret is deleted and a new pair is generated in the background. Any other error leaves
     * keyReady false and keeps the old key.
     */
    private void prepareKey(
            final Activity activity,
            final BiometricManager biometricManager) {
        if (keyStore == null) return;

        if (!hasBiometricHardware(biometricManager)) {
            Log.d(logTag, "No fingerprints available. Skipping key generation.");
        }

        try {
            // AndroidKeyStore has to be loaded, with a null parameter, before containsAlias or
            // getKey can be used.
            keyStore.load(null);

            if (keyStore.containsAlias(keyName)) {
                // check that it's valid
                try {
                    final PrivateKey secretKey = (PrivateKey) keyStore.getKey(keyName, null);
                    final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey);
                    Log.d(logTag, "Using existing key");
                    keyReady = true;
                    return;
                } catch (Exception e) {
                    // Only invalidation falls through to regeneration; other exceptions are
                    // rethrown to the outer catch, which returns without touching stored data.
                    if (e instanceof KeyPermanentlyInvalidatedException) {
                        Log.d(logTag, "Key has been invalidated. Regenerating.");
                    }
                    else {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Error checking key", e);
            keyReady = false;
            return;
        }

        // wipe out any existing data with this key
        deleteSecret(activity, null);

        // Generation runs on AsyncTask's executor, so this method returns while keyReady is still
        // false; a save arriving first fails with "Key not ready".
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // generate key
                try {
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    Log.d(logTag, "Generating new key");
                    // The private key only needs PURPOSE_DECRYPT because it is used for unwrapping
                    // only; wrapping uses the public key.
                    keyPairGenerator.initialize(
                            new KeyGenParameterSpec.Builder(
                                    keyName,
                                    KeyProperties.PURPOSE_DECRYPT)
                                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                                    .setKeySize(2048)
                                    .build()
                    );
                    keyPairGenerator.generateKeyPair();
                    Log.d(logTag, "Generated new key");
                    keyReady = true;

                } catch (Exception e) {
                    Log.e(logTag, "Error generating key", e);
                    keyReady = false;
                }
            }
        });
    }

    /**
     * Hybrid encryption: a new 256-bit AES key encrypts the message with GCM, and the RSA public
     * key wraps that AES key. A null message is encrypted as the empty string. A null callback
     * makes the call a no-op, and every exception goes to onFailure.
     */
    private void encryptSecret(@Nullable String message, final EncryptCallback callback) {
        if (callback == null) return;
        if (message == null) message = "";
        if (!keyReady) {
            callback.onFailure(new Exception("Key not ready"));
            return;
        }

        try {
            // do AES encryption with gcm

            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            keyGen.init(256);
            // A fresh key per call means each save produces its own wrapped key and IV.
            SecretKey aesKey = keyGen.generateKey();

            // encrypt the AES key using the public key
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            // getCertificate returns null when the alias is absent; the NullPointerException that
            // follows is caught below and reported as a failure.
            final PublicKey publicKeyOrig = keyStore.getCertificate(keyName).getPublicKey();
            final KeyFactory keyFactory = KeyFactory.getInstance(publicKeyOrig.getAlgorithm());
            // Rebuilds the public key from its X.509-encoded bytes, giving a plain PublicKey
            // object that is not the keystore's own key object.
            final PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyOrig.getEncoded()));
            // OAEP with SHA-256 as the main digest and SHA-1 for MGF1. With a 2048-bit RSA key the
            // wrapped output is 256 bytes, which is 344 Base64 characters.
            cipher.init(Cipher.WRAP_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
            String encryptedKeyString = Base64.encodeToString(cipher.wrap(aesKey), Base64.NO_WRAP);

            // encrypt message with the aesKey
            Cipher fpCipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the provider generates one; it is read back with getIV and
            // stored, because decryption needs it.
            fpCipher.init(Cipher.ENCRYPT_MODE, aesKey);

            byte[] iv = fpCipher.getIV();
            // Output is the ciphertext followed by a 16-byte GCM tag. For example, "abc" (3 bytes)
            // gives 19 bytes, which encodes to 28 Base64 characters.
            byte[] encrypted = fpCipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            String ivString = Base64.encodeToString(iv, Base64.NO_WRAP);
            String encryptedString = Base64.encodeToString(encrypted, Base64.NO_WRAP);

            callback.onEncrypted(encryptedString, ivString, encryptedKeyString);
        }
        catch (Exception e) {
            callback.onFailure(e);
        }
    }

    /**
     * Reverses encryptSecret. The given cipher must already be in UNWRAP_MODE with the private
     * key. Base64.DEFAULT decoding accepts the NO_WRAP strings that were stored. If the
     * ciphertext, IV or tag was altered, doFinal throws, because GCM checks the tag.
     */
    private String decryptSecret(Cipher cipher, String encryptedKeyString, String ivString, String encryptedString) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // decrypt AES key
        byte[] encryptedKey = Base64.decode(encryptedKeyString, Base64.DEFAULT);
        SecretKey aesKey = (SecretKey) cipher.unwrap(encryptedKey, KeyProperties.KEY_ALGORITHM_AES, Cipher.SECRET_KEY);

        Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = Base64.decode(ivString, Base64.DEFAULT);
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));

        // decrypt data
        byte[] encrypted = Base64.decode(encryptedString, Base64.DEFAULT);
        byte[] outputBytes = aesCipher.doFinal(encrypted);

        return new String(outputBytes, StandardCharsets.UTF_8);
    }

    /**
     * Checks inputs and permission, prepares an RSA unwrap cipher, then shows a BiometricPrompt;
     * decryption happens only in onAuthenticationSucceeded. Every result goes to the callback
     * asynchronously on the main executor. A null callback makes the call a no-op.
     */
    private void promptAndDecrypt(
            final Activity activity,
            final String encryptedMessageStr,
            final String ivStr,
            final String encryptedKeyStr,
            final String minimumBiometric,
            final DecryptCallback callback) {

        if (callback == null) return;

        // Each missing stored part fails with its own message before any prompt is shown.
        if (encryptedMessageStr == null) {
            callback.onFailure(new Exception("Missing cipherText"));
            return;
        } else if (encryptedKeyStr == null) {
            callback.onFailure(new Exception("Missing encryptedAESKey"));
            return;
        } else if (ivStr == null) {
            callback.onFailure(new Exception("Missing iv"));
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            callback.onFailure(new Exception("Fingerprint permission denied"));
            return;
        }

        //biometric prompt
        try {
            // The cipher is set up before prompting. The strong path passes it in a CryptoObject;
            // the weak path uses it directly after authentication.
            final PrivateKey secretKey = (PrivateKey) keyStore.getKey(keyName, null);
            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.UNWRAP_MODE, secretKey);

            Executor executor = ContextCompat.getMainExecutor(activity);
            // BiometricPrompt needs a FragmentActivity; for any other activity no prompt is shown
            // and callback receives no call.
            if (activity instanceof androidx.fragment.app.FragmentActivity) {
                final BiometricPrompt biometricPrompt = new BiometricPrompt(
                        (androidx.fragment.app.FragmentActivity) activity,
                        executor,
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                                // User cancel, the negative button and system cancel all map to
                                // onCancel; every other error code becomes a failure.
                                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_CANCELED) {
                                    callback.onCancel();
                                }
                                else {
                                    Log.w(logTag, "decrypt(): scan error " + errorCode + ", " + errString);
                                    callback.onFailure(new Exception("Error authenticating fingerprint"));
                                }
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                // A rejected scan keeps the prompt open for another try, so
                                // callback is not called.
                                super.onAuthenticationFailed();
                                // Fingerprint/face not recognized; the user can retry.
                                Log.e("BIO", "Fingerprint/Face not recognized. User shall retry.");
                            }

                            @Override
                            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                try {
                                    String secret;
                                    // A CryptoObject is returned only when authenticate was given
                                    // one, which happens on the strong path.
                                    if (result.getCryptoObject() != null) {
                                        // fingerprint authentication, use crypto object
                                        Cipher fpCipher = result.getCryptoObject().getCipher();
                                        secret = decryptSecret(fpCipher, encryptedKeyStr, ivStr, encryptedMessageStr);
                                        callback.onDecrypted(secret);
                                    }
                                    else {
                                        // device credential authentication. Use wrapped key instead.
                                        secret = decryptSecret(cipher, encryptedKeyStr, ivStr, encryptedMessageStr);
                                        callback.onDecrypted(secret);
                                    }
                                }
                                catch (Exception e) {
                                    Log.w(logTag, "Scan succeeded but with exception. " + e);
                                    callback.onFailure(e);
                                }
                            }
                        });

                // Without confirmation, a passive biometric such as a face unlock completes
                // without an extra tap.
                BiometricPrompt.PromptInfo.Builder promptInfoBuilder
                        = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(activity.getString(PromptStringIds.promptTitleId))
                        .setSubtitle(activity.getString(PromptStringIds.promptSubtitleId))
                        .setConfirmationRequired(false);

                if ("weak".equals(minimumBiometric)) {
                    // When DEVICE_CREDENTIAL is allowed, the builder rejects a negative button.
                    // Crypto-based authentication also requires BIOMETRIC_STRONG, so this branch
                    // calls authenticate without a CryptoObject.
                    promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
                    biometricPrompt.authenticate(promptInfoBuilder.build());
                }
                else {
                    // With only BIOMETRIC_STRONG allowed, the builder requires a negative button
                    // text.
                    promptInfoBuilder.setNegativeButtonText("Cancel");
                    promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG);
                    biometricPrompt.authenticate(promptInfoBuilder.build(), new BiometricPrompt.CryptoObject(cipher));
                }
            }
        }
        catch (Exception e) {
            // Covers keystore and cipher setup errors as well as builder or authenticate
            // exceptions thrown before the prompt appears.
            Log.w(logTag, "decryptMessage failed. " + e);
            callback.onFailure(e);
        }
    }

    /**
     * Reads minimumAndroidBiometric, falls back to supportedAndroidBiometrics, then to "strong".
     * Any value other than weak or strong (ignoring case) becomes "strong". For example,
     * {"supportedAndroidBiometrics":"weak"} gives "weak", and {"minimumAndroidBiometric":"face"}
     * gives "strong". An accepted value is returned in its original case.
     */
    private String resolveBiometricType(JSONObject params) {
        if (params == null) {
            return "strong";
        }

        final String newParam = params.optString("minimumAndroidBiometric", params.optString("supportedAndroidBiometrics", "strong"));
        if (!newParam.equalsIgnoreCase("weak") &&
                !newParam.equalsIgnoreCase("strong")) {
            return "strong";
        }
        else return newParam;

    }

    // api functions

    private void saveSecret(
            final Activity activity,
            @Nullable String value,
            final String authType,
            final ResultCallback callback) {
        // A null activity is reported as "unimplemented", since the preferences cannot be reached
        // without it.
        if (activity == null) {
            if (callback != null) callback.onError("unimplemented");
            return;
        }

        // Stores the three encrypted parts together with authType, so a later get can refuse a
        // prompt weaker than the one used at save time. apply() writes to disk in the background,
        // but the values are visible to readers at once.
        encryptSecret(value, new EncryptCallback() {
            @Override
            public void onEncrypted(String encryptedMessage, String iv, String encryptedKey) {
                SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("encryptedMessage", encryptedMessage);
                editor.putString("iv", iv);
                editor.putString("encryptedSecretKey", encryptedKey);
                editor.putInt("authVersion", 1);
                editor.putString("authType", authType);
                editor.apply();

                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onFailure(Exception e) {
                // The exception detail is dropped; the page only receives "genericError".
                if (callback != null) callback.onError("genericError");
            }
        });
    }

    private void getSecret(
            final Activity activity,
            final BiometricManager biometricManager,
            final String minimumBiometric,
            final SecretCallback callback) {
        // Returns "unimplemented" when biometricManager is null. activity is used below without a
        // null check.
        if (biometricManager == null) {
            if (callback != null) callback.onError("unimplemented");
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (!prefs.contains("encryptedMessage")) {
            if (callback != null) callback.onError("itemNotFound");
            return;
        }

        // Entries saved without authType are treated as "strong".
        final String storedAuthType = prefs.getString("authType", "strong");

        // A secret saved as strong cannot be read through a weak prompt. For example, saved
        // "strong" with requested "weak" gives "authenticationFailed" and no prompt. Saved "weak"
        // with requested "strong" goes on to the strong prompt.
        if (storedAuthType.equalsIgnoreCase("strong") && minimumBiometric.equalsIgnoreCase("weak")) {
            if (callback != null) callback.onError("authenticationFailed");
            return;
        }

        // A missing iv or key arrives here as null, and promptAndDecrypt turns it into a failure,
        // which is reported as "authenticationFailed".
        promptAndDecrypt(activity,
                prefs.getString("encryptedMessage", null),
                prefs.getString("iv", null),
                prefs.getString("encryptedSecretKey", null),
                minimumBiometric,
                new DecryptCallback() {
                    @Override
                    public void onDecrypted(String decryptedMessage) {
                        if (callback != null) callback.onSecret(decryptedMessage);
                    }

                    @Override
                    public void onCancel() {
                        if (callback != null) callback.onError("userCanceled");
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e(logTag, "Error decrypting secret", e);
                        if (callback != null) callback.onError("authenticationFailed");
                    }
                });
    }

    /**
     * Removes all five stored entries only when encryptedMessage exists; otherwise it reports
     * "itemNotFound". prepareKey calls it with a null callback, so that wipe reports nothing.
     */
    private void deleteSecret(final Activity activity, final ResultCallback callback) {
        if (activity == null) {
            if (callback != null) callback.onError("unimplemented");
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs.contains("encryptedMessage")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("encryptedMessage");
            editor.remove("iv");
            editor.remove("encryptedSecretKey");
            editor.remove("authVersion");
            editor.remove("authType");
            editor.apply();

            if (callback != null) callback.onSuccess();
        }
        else {
            if (callback != null) callback.onError("itemNotFound");
        }
    }

    /**
     * True only when canAuthenticate(BIOMETRIC_STRONG) reports success; a null manager gives
     * false.
     */
    private boolean hasBiometricHardware(BiometricManager biometricManager) {
        if (biometricManager == null) return false;
        return biometricManager.canAuthenticate(BIOMETRIC_STRONG) == BIOMETRIC_SUCCESS;
    }

    /**
     * Reports hasSecret in every case. Availability needs all three checks to pass in turn: strong
     * biometrics usable, key ready, and USE_FINGERPRINT granted. activity must not be null.
     */
    private void checkAvailability(final Activity activity, final BiometricManager biometricManager, final StatusCallback callback) {
        if (callback == null) return;

        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean hasSecret = prefs.contains("encryptedMessage");

        if (!hasBiometricHardware(biometricManager)) {
            callback.onStatus(false, hasSecret);
            return;
        }

        if (!keyReady) {
            callback.onStatus(false, hasSecret);
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            callback.onStatus(false, hasSecret);
            return;
        }

        callback.onStatus(true, hasSecret);
    }

    /**
     * Builds the status JSON for the page. hasTouchId and hasAndroidFingerprint carry the same
     * value. For example, if strong returns BIOMETRIC_ERROR_NONE_ENROLLED and DEVICE_CREDENTIAL
     * succeeds, the JSON is {hasTouchId:false, hasAndroidFingerprint:false, error:"none_enrolled",
     * hasSecret:…, supportedAndroidBiometrics:["weak"]}.
     */
    private static void sendStatus(final Activity activity, final BiometricManager biometricManager, @Nullable final String callbackFunction, boolean available, boolean hasSecret) {

        try {
            // for calling from web
            if (!(activity instanceof ScriptHost)) return;

            JSONObject data = new JSONObject();
            data.put("hasTouchId", available);
            data.put("hasAndroidFingerprint", available);
            if (!available) {
                String error = "";
                // Unavailability may come from keyReady or the permission while strong biometrics
                // still succeed; that case, and any code not listed, leaves error empty and omits
                // the key.
                switch (biometricManager.canAuthenticate(BIOMETRIC_STRONG)) {
                    case BIOMETRIC_SUCCESS:
                        break;
                    case BIOMETRIC_ERROR_NO_HARDWARE:
                        error = "no_hardware";
                        break;
                    case BIOMETRIC_STATUS_UNKNOWN:
                        error = "unknown";
                        break;
                    case BIOMETRIC_ERROR_NONE_ENROLLED:
                        error = "none_enrolled";
                        break;
                    case BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        error = "unavailable";
                        break;
                    case BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                        error = "security_update_required";
                        break;
                    case BIOMETRIC_ERROR_UNSUPPORTED:
                        error = "unsupported";
                        break;
                }
                if (!TextUtils.isEmpty(error)) {
                    data.put("error", error);
                }
            }

            data.put("hasSecret", hasSecret);

            JSONArray supportedBiometrics = new JSONArray();
            if (available) supportedBiometrics.put("strong");
            // "weak" is offered when weak biometrics or a device credential can authenticate, even
            // when available is false.
            if (biometricManager.canAuthenticate(BIOMETRIC_WEAK) == BIOMETRIC_SUCCESS || biometricManager.canAuthenticate(DEVICE_CREDENTIAL) == BIOMETRIC_SUCCESS) {
                supportedBiometrics.put("weak");
            }
            data.put("supportedAndroidBiometrics", supportedBiometrics);

            // With no callback name nothing is sent, although the JSON is still built.
            if (!TextUtils.isEmpty(callbackFunction)) {
                CallbackHelper.invokeCallback(((ScriptHost) activity).getScriptRunner(), JavascriptCallbacks.createCallbackScript(callbackFunction, data));
            }
        }
        catch (JSONException e) {
            Log.e(logTag, "getStatus Failed: " + e);
        }
    }

    /**
     * Handles auth URIs with the median or gonative scheme, checks the page URL against the
     * configured allow-list, then dispatches on the path. Unknown paths are ignored.
     */
    public void handleAuthUri(final Activity activity, Uri uri, JSONObject params, final String url) {
        if (!"median".equals(uri.getScheme()) && !"gonative".equals(uri.getScheme())) return;

        if (!"auth".equals(uri.getHost())) return;

        BiometricManager biometricManager = BiometricManager.from(activity);

        // check url authorization
        AppConfig appConfig = AppConfig.getInstance(activity);
        // The allow-list applies only when it is non-empty. The page URL must match one pattern in
        // full, since matches() is used rather than find(), and an empty URL is rejected.
        if (appConfig.authAllowedUrls != null && appConfig.authAllowedUrls.size() > 0) {
            if (TextUtils.isEmpty(url)) return;

            Iterator<Pattern> iterator = appConfig.authAllowedUrls.iterator();
            boolean matches = false;
            while (iterator.hasNext()) {
                if (iterator.next().matcher(url).matches()) {
                    matches = true;
                    break;
                }
            }

            if (!matches) {
                Log.e(logTag, "URL not authorized for fingerprint: " + url);
                return;
            }
        }

        // The callback name is taken from callbackFunction, then from callback, and defaults to ""
        // when neither is present.
        final String callbackFunction = params.optString("callbackFunction", params.optString("callback"));
        String path = uri.getPath();
        if ("/status".equals(path)) {
            checkAvailability(activity, biometricManager, (available, hasSecret) -> FingerprintAuth.sendStatus(activity, biometricManager, callbackFunction, available, hasSecret));
        }
        else if ("/save".equals(path) || "/delete".equals(path)) {
            // One callback serves both save and delete; either one reports {success:true}, or
            // {success:false, error} on failure.
            final ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onSuccess() {
                    Log.d(logTag, "onSuccess: saved or delete success");
                    try {
                        // Without a ScriptHost activity there is no way to run the script, so
                        // results are dropped.
                        if (!(activity instanceof ScriptHost)) return;

                        JSONObject data = new JSONObject();
                        data.put("success", true);
                        if (!TextUtils.isEmpty(callbackFunction)) {
                            CallbackHelper.invokeCallback(((ScriptHost) activity).getScriptRunner(), JavascriptCallbacks.createCallbackScript(callbackFunction, data));
                        }
                    }
                    catch (JSONException e) {
                        Log.e(logTag, "Save Failed: " + e);
                    }
                }

                @Override
                public void onError(String error) {
                    try {
                        if (!(activity instanceof ScriptHost)) return;

                        JSONObject data = new JSONObject();
                        data.put("success", false);
                        if (error != null) data.put("error", error);

                        if (!TextUtils.isEmpty(callbackFunction)) {
                            CallbackHelper.invokeCallback(((ScriptHost) activity).getScriptRunner(), JavascriptCallbacks.createCallbackScript(callbackFunction, data));
                        }
                    }
                    catch (JSONException e) {
                        Log.e(logTag, "Save Failed: " + e);
                    }

                }
            };

            if ("/save".equals(path)) {
                String secretValue = params.optString("secret");
                if (TextUtils.isEmpty(secretValue)) secretValue = "";

                // resolveBiometricType decides the authType that is stored with the secret.
                saveSecret(activity, secretValue, resolveBiometricType(params), resultCallback);
            }
            else {
                deleteSecret(activity, resultCallback);
            }
        }
        else if ("/get".equals(path)) {

            String cancelledString = params.optString("callbackOnCancel");
            // Cancel notifications are off when callbackOnCancel is missing, empty, "0", "false"
            // or "no" (any case); any other value, such as "1" or "true", turns them on.
            final boolean sendOnCancel = !(TextUtils.isEmpty(cancelledString) || cancelledString.equalsIgnoreCase("0") || cancelledString.equalsIgnoreCase("false") || cancelledString.equalsIgnoreCase("no"));

            // get the biometricType
            final String biometricType = resolveBiometricType(params);

            getSecret(activity, biometricManager, biometricType, new SecretCallback() {
                @Override
                public void onSecret(String s) {
                    try {
                        if (!(activity instanceof ScriptHost)) return;

                        JSONObject data = new JSONObject();
                        data.put("success", true);
                        data.put("secret", s);

                        if (!TextUtils.isEmpty(callbackFunction)) {
                            CallbackHelper.invokeCallback(((ScriptHost) activity).getScriptRunner(), JavascriptCallbacks.createCallbackScript(callbackFunction, data));
                        }
                    }
                    catch (JSONException e) {
                        Log.e(logTag, "GET Failed:" + e);
                    }
                }

                @Override
                public void onError(String error) {
                    // A user cancel is silently dropped unless callbackOnCancel asked for it;
                    // other errors are always reported.
                    if (!sendOnCancel && "userCanceled".equals(error)) {
                        // callback not requested so do not notify
                        return;
                    }

                    try {
                        if (!(activity instanceof ScriptHost)) return;

                        JSONObject data = new JSONObject();
                        data.put("success", false);
                        if (error != null) data.put("error", error);

                        if (!TextUtils.isEmpty(callbackFunction)) {
                            CallbackHelper.invokeCallback(((ScriptHost) activity).getScriptRunner(), JavascriptCallbacks.createCallbackScript(callbackFunction, data));
                        }
                    }
                    catch (JSONException e) {
                        Log.e(logTag, "GET Failed:" + e);
                    }
                }
            });
        }
    }

    // lifecycle functions

    @Override
    public void onActivityCreate(final Activity activity, boolean isOrientationChange) {
        // Gets a new AndroidKeyStore handle each time an activity is created, replacing the static
        // one, then checks or creates the key.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            prepareKey(activity, BiometricManager.from(activity));
        } catch (KeyStoreException e) {
            Log.e(logTag, "Error getting AndroidKeyStore", e);
        }
    }

    /**
     * Checks the key again on every resume, so a key invalidated while the app was in the
     * background is regenerated, which also deletes the stored secret.
     */
    @Override
    public void onActivityResume(final Activity activity) {
        if (keyStore != null) {
            prepareKey(activity, BiometricManager.from(activity));
        }
    }

    /**
     * Returns false in every case, including after an auth URI has been handled.
     */
    @Override
    public boolean handleUrl(Activity activity, Uri url, JSONObject params, String pageUrl) {
        if ("auth".equals(url.getHost())) {
            handleAuthUri(activity, url, params, pageUrl);
        }

        return false;
    }
}
