/*
 * Answers the Flutter method channel's "authenticate" call by turning the argument map into a
 * WebAuthn request JSON string and asking the Android Credential Manager for a public-key
 * credential. Calls with another method name, on API levels below 28, or with missing or empty
 * options get a reply at once. Otherwise the reply waits on the asynchronous callback. Credential
 * Manager runs that callback on the private single-thread executor, so succeed and fail post every
 * outcome to the main looper before they touch the Flutter Result.
 */
package com.taltenix.Exir

import android.app.Activity
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges a Flutter MethodChannel to the Android Credential Manager API (androidx).
 * Forwards WebAuthn assertion options to the system passkey sheet and returns the
 * authentication response JSON.
 */
class PasskeyMethodHandler(
    private val activity: Activity
) : MethodCallHandler {

    /**
     * Credential Manager runs its callbacks on this one background thread, so replies cannot be
     * sent from there directly.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The callbacks post to this main-looper handler, and the Flutter Result is answered on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method != "authenticate") {
            result.notImplemented()
            return
        }

        // API 28 is Build.VERSION_CODES.P, so earlier devices are turned away before any
        // Credential Manager object is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            result.error("unavailable", "Passkeys require Android 9 or later", null)
            return
        }

        // An argument that is not a map, such as a plain string or a list, also ends up null here
        // and gets missing_options.
        val options = call.arguments as? Map<*, *>
        if (options == null) {
            result.error("missing_options", "WebAuthn options are required", null)
            return
        }

        // An empty argument map serializes to "{}", which the next check rejects.
        val requestJson = toJson(options).toString()
        if (requestJson.isEmpty() || requestJson == "{}") {
            result.error("missing_options", "WebAuthn options are empty", null)
            return
        }

        val credentialManager = CredentialManager.create(activity)
        // The request carries one option, whose JSON is passed on exactly as toJson built it.
        val request = GetCredentialRequest(
            listOf(GetPublicKeyCredentialOption(requestJson))
        )
        val cancellationSignal = CancellationSignal()

        credentialManager.getCredentialAsync(
            activity,
            request,
            cancellationSignal,
            executor,
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(response: GetCredentialResponse) {
                    val credential = response.credential
                    // Any other credential type is reported as unexpected_type, with the
                    // credential's type string as the message.
                    if (credential is PublicKeyCredential) {
                        succeed(result, credential.authenticationResponseJson)
                    } else {
                        fail(result, "unexpected_type", credential.type)
                    }
                }

                override fun onError(e: GetCredentialException) {
                    // The exception class picks the error code: cancellation gives "cancelled", a
                    // missing credential gives "unavailable", and anything else gives "failed".
                    // The message may be null.
                    when (e) {
                        is GetCredentialCancellationException ->
                            fail(result, "cancelled", e.message)
                        is NoCredentialException ->
                            fail(result, "unavailable", e.message)
                        else -> fail(result, "failed", e.message)
                    }
                }
            }
        )
    }

    private fun succeed(result: Result, payload: String) {
        mainHandler.post { result.success(payload) }
    }

    private fun fail(result: Result, code: String, message: String?) {
        mainHandler.post { result.error(code, message, null) }
    }

    /**
     * Works recursively. Null becomes JSONObject.NULL, maps become JSONObject, lists become
     * JSONArray, and the listed scalar types pass through unchanged. Any other value becomes its
     * toString, so a Float 1.5f is sent as the string "1.5".
     */
    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply {
            for ((k, v) in value) {
                // Entries with a null key are dropped, so {null: 1, "a": 2} becomes {"a":2}.
                if (k != null) put(k.toString(), toJson(v))
            }
        }
        is List<*> -> JSONArray().apply { for (item in value) put(toJson(item)) }
        is Boolean, is Int, is Long, is Double, is String -> value
        else -> value.toString()
    }
}
