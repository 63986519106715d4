/*
 * Obtains a Google ID token, or clears stored credential state, through the Android Credential
 * Manager and reports the outcome to the web layer through WebViewCallbacks. Each public method
 * starts a coroutine on Dispatchers.IO for the credential call, then switches to Dispatchers.Main
 * before calling WebViewCallbacks. Results go either to a named callback as a JSON object or to a
 * redirect URL with query parameters. signIn and signOut choose between these by whether
 * redirectUrl is empty, while signInOneTap only uses the callback. All flows share one
 * CredentialManager and the clientId given at construction.
 */
package app.auth.signin

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import org.json.JSONObject

/**
 * clientId is passed to the Sign in with Google option in signIn and set as the server client id
 * in signInOneTap.
 */
class SignInClient(context: Context, private val clientId: String) {
    /**
     * Created once per instance from the constructor's context and reused by every flow.
     */
    private val authClient: CredentialManager = CredentialManager.create(context)

    /**
     * Triggers sign in flow for the given user
     *
     * @param redirectUrl optional URL to redirect for sign in callback
     * @param state optional state variable that would be added as query parameter on redirect.
     */
    fun signIn(activity: Activity, callback: String, redirectUrl: String,  state: String) {
        // The scope is new on each call and is not cancelled by this class, so the method returns
        // at once and results arrive only through WebViewCallbacks.
        CoroutineScope(Dispatchers.IO).launch {
            val request = GetCredentialRequest.Builder().addCredentialOption(
                GetSignInWithGoogleOption.Builder(clientId).build()
            ).build()
            try {
                // Passes the activity because the credential sheet is shown over it. The call
                // suspends until the user finishes, and failures, including dismissal, surface as
                // GetCredentialException in the outer catch.
                val result = authClient.getCredential(
                    context = activity,
                    request = request
                ).credential
                // Handle result.
                if (result is CustomCredential) {
                    try {
                        // A bundle that is not a Google ID token throws here. The inner catch then
                        // reports it through the error callback, even when a redirectUrl was
                        // given.
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(result.data)

                        // An empty redirectUrl selects the callback path, which receives an object
                        // with idToken and type set to "google".
                        if( redirectUrl.isEmpty()) {
                            val res = JSONObject()
                            res.put("idToken", googleIdTokenCredential.idToken)
                            res.put("type", "google")
                            withContext(Dispatchers.Main) {
                                WebViewCallbacks.runCallback(activity, callback, res)
                            }
                        } else {
                            // buildUpon keeps any query already in redirectUrl and appends idToken
                            // and then type after it, each encoded by the builder.
                            val uriBuilder = Uri.parse(redirectUrl).buildUpon()
                                .appendQueryParameter("idToken", googleIdTokenCredential.idToken)
                                .appendQueryParameter("type", "google")
                            // An empty state adds no parameter, so the redirect never carries an
                            // empty state value.
                            if(state.isNotEmpty()) {
                                uriBuilder.appendQueryParameter("state", state)
                            }

                            // Both delivery paths switch to the main thread before calling
                            // WebViewCallbacks, because they act on the activity.
                            withContext(Dispatchers.Main) {
                                WebViewCallbacks.loadUrlInActivity(activity, uriBuilder.toString())
                            }
                        }

                    } catch (e: GoogleIdTokenParsingException) {
                        Log.e(TAG, "signIn: ", e)
                        withContext(Dispatchers.Main) {
                            WebViewCallbacks.runErrorCallback(
                                activity,
                                callback,
                                e.message,
                                "google"
                            )
                        }
                    }
                } else {
                    // Catch any unrecognized credential type here.
                    withContext(Dispatchers.Main) {
                        // Any credential other than a CustomCredential ends here with a fixed
                        // message and no token.
                        WebViewCallbacks.runErrorCallback(
                            activity,
                            callback,
                            "Unexpected type of credential",
                            "google"
                        )
                    }
                }
            } catch (e: GetCredentialException) {
                Log.e(TAG, "signIn: ", e)
                withContext(Dispatchers.Main) {
                    WebViewCallbacks.runErrorCallback(
                        activity,
                        callback,
                        e.message,
                        "google"
                    )
                }
            }
        }
    }

    /**
     * Triggers one tap auto sign in flow for the given user
     */
    fun signInOneTap(
        activity: Activity,
        callback: String,
        filterByAuthorizedAccounts: Boolean,
        autoSelectEnabled: Boolean)
    {
        // The request is built once before launching. filterByAuthorizedAccounts and
        // autoSelectEnabled are passed to the option unchanged, together with clientId as the
        // server client id.
        val request = GetCredentialRequest.Builder().addCredentialOption(
            GetGoogleIdOption.Builder()
                .setAutoSelectEnabled(autoSelectEnabled)
                .setServerClientId(clientId)
                .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
                .build()
        ).build()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = authClient.getCredential(
                    context = activity,
                    request = request
                ).credential
                // Handle result.
                if( result is CustomCredential) {
                    // Unlike signIn, a parse failure here is caught by the outer
                    // GoogleIdTokenParsingException handler, which reports it the same way.
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(result.data)
                    val res = JSONObject()
                    res.put("idToken", googleIdTokenCredential.idToken)
                    res.put("type", "google")
                    withContext(Dispatchers.Main) {
                        WebViewCallbacks.runCallback(activity, callback, res)
                    }
                } else {
                    // Catch any unrecognized credential type here.
                    withContext(Dispatchers.Main) {
                        WebViewCallbacks.runErrorCallback(activity, callback, "Unexpected type of credential", "google")
                    }
                }
            } catch (e: GoogleIdTokenParsingException) {
                Log.e(TAG, "signInOneTap: ", e)
                withContext(Dispatchers.Main) {
                    WebViewCallbacks.runErrorCallback(activity, callback, e.message, "google")
                }
            } catch (e: GetCredentialException) {
                // The retry ends after one step, because the repeat call passes false. For
                // example, (filter = true, autoSelect = true) fails with no credential, then runs
                // again as (true, false), and a second NoCredentialException goes to the error
                // callback.
                if(autoSelectEnabled && e is NoCredentialException) {
                    // No more auto select available, should call the method back with auto select disabled.
                    signInOneTap(activity, callback, filterByAuthorizedAccounts, false)
                } else {
                    Log.e(TAG, "signInOneTap: ", e)
                    withContext(Dispatchers.Main) {
                        WebViewCallbacks.runErrorCallback(activity, callback, e.message, "google")
                    }
                }
            }
        }
    }

    /**
     * Triggers sign out flow.
     */
    fun signOut(activity: Activity, callback: String, redirectUrl: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Clears the Credential Manager's stored state. Success is reported only if this
                // returns without throwing.
                authClient.clearCredentialState(ClearCredentialStateRequest())
                withContext(Dispatchers.Main) {
                    // The success redirect adds only result=success and no type parameter, while
                    // the failure redirect adds both error and type.
                    if( redirectUrl.isEmpty() ) {
                        WebViewCallbacks.runSuccessCallback(activity, callback, "google")
                    } else {
                        val uriBuilder = Uri.parse(redirectUrl).buildUpon()
                            .appendQueryParameter("result", "success")
                        WebViewCallbacks.loadUrlInActivity(activity, uriBuilder.toString())
                    }
                }

            } catch (e: ClearCredentialException) {
                withContext(Dispatchers.Main) {
                    // signOutFailure is invoked inside the main-thread context, so its
                    // WebViewCallbacks calls run on the main thread.
                    signOutFailure(redirectUrl, activity, callback, e)
                }
            }
        }
    }

    /**
     * Mirrors signOut's choice of delivery: an empty redirectUrl reports to the error callback,
     * and otherwise the redirect gets the exception message as error plus type=google.
     */
    private fun signOutFailure(redirectUrl: String, activity: Activity, callback: String, e: ClearCredentialException) {
        Log.e(TAG, "signOut: ", e)
        if (redirectUrl.isEmpty()) {
            WebViewCallbacks.runErrorCallback(activity, callback, e.message, "google")
        } else {
            val redirectUri = Uri.parse(redirectUrl).buildUpon()
                .appendQueryParameter("error", e.message)
                .appendQueryParameter("type", "google")
                .toString()
            WebViewCallbacks.loadUrlInActivity(activity, redirectUri)
        }
    }

    companion object {
        /**
         * The tag is nullable because it comes from simpleName. It is used for every Log.e call in
         * this class.
         */
        private val TAG: String? = SignInClient::class.simpleName
    }

}
