package app.auth.signin

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import h2.GetGoogleIdOption
import h2.GetSignInWithGoogleOption
import h2.GoogleIdTokenCredential
import h2.GoogleIdTokenParsingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m0.ClearCredentialStateRequest
import m0.CredentialManager
import m0.CustomCredential
import m0.GetCredentialRequest
import n0.ClearCredentialException
import n0.GetCredentialException
import n0.NoCredentialException
import org.json.JSONObject

class SignInClient(context: Context, private val clientId: String) {
    private val authClient: CredentialManager = CredentialManager.create(context)

    /**
     * Triggers sign in flow for the given user
     *
     * @param redirectUrl optional URL to redirect for sign in callback
     * @param state optional state variable that would be added as query parameter on redirect.
     */
    fun signIn(activity: Activity, callback: String, redirectUrl: String,  state: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val request = GetCredentialRequest.Builder().addCredentialOption(
                GetSignInWithGoogleOption.Builder(clientId).build()
            ).build()
            try {
                val result = authClient.getCredential(
                    context = activity,
                    request = request
                ).credential
                // Handle result.
                if (result is CustomCredential) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(result.data)

                        if( redirectUrl.isEmpty()) {
                            val res = JSONObject()
                            res.put("idToken", googleIdTokenCredential.idToken)
                            res.put("type", "google")
                            withContext(Dispatchers.Main) {
                                SignInResults.success(activity, callback, res)
                            }
                        } else {
                            val uriBuilder = Uri.parse(redirectUrl).buildUpon()
                                .appendQueryParameter("idToken", googleIdTokenCredential.idToken)
                                .appendQueryParameter("type", "google")
                            if(state.isNotEmpty()) {
                                uriBuilder.appendQueryParameter("state", state)
                            }

                            val redirectUri = uriBuilder.toString()
                            withContext(Dispatchers.Main) {
                                SignInResults.redirect(activity, redirectUri)
                            }
                        }

                    } catch (e: GoogleIdTokenParsingException) {
                        Log.e(TAG, "signIn: ", e)
                        withContext(Dispatchers.Main) {
                            SignInResults.error(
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
                        SignInResults.error(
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
                    SignInResults.error(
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
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(result.data)
                    val res = JSONObject()
                    res.put("idToken", googleIdTokenCredential.idToken)
                    res.put("type", "google")
                    withContext(Dispatchers.Main) {
                        SignInResults.success(activity, callback, res)
                    }
                } else {
                    // Catch any unrecognized credential type here.
                    SignInResults.error(activity, callback, "Unexpected type of credential", "google")
                }
            } catch (e: GetCredentialException) {
                if(autoSelectEnabled && e is NoCredentialException) {
                    // No more auto select available, should call the method back with auto select disabled.
                    signInOneTap(activity, callback, filterByAuthorizedAccounts, false)
                } else {
                    Log.e(TAG, "signInOneTap: ", e)
                    withContext(Dispatchers.Main) {
                        SignInResults.error(activity, callback, e.message, "google")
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
                authClient.clearCredentialState(ClearCredentialStateRequest())
                withContext(Dispatchers.Main) {
                    if( redirectUrl.isEmpty() ) {
                        SignInResults.signOutSuccess(activity, callback, "google")
                    } else {
                        val uriBuilder = Uri.parse(redirectUrl).buildUpon()
                            .appendQueryParameter("result", "success")
                        val redirectUri = uriBuilder.toString()
                        SignInResults.redirect(activity, redirectUri)
                    }
                }

            } catch (e: ClearCredentialException) {
                withContext(Dispatchers.Main) {
                    signOutFailure(redirectUrl, activity, callback, e)
                }
            }
        }
    }

    companion object {
        private val TAG: String? = SignInClient::class.simpleName
    }

}
