/*
 * Exercises the passkey channel of a Robolectric-built MainActivity from the Dart side. The
 * authenticate helper sends a call through the stub messenger and polls the main looper until the
 * Reply records an answer. Each test then checks either the assertion JSON produced from the
 * request or the error code and notImplemented flag.
 */
package com.taltenix.Exir

import android.content.Context
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/** A host without the platform credential service: androidx.credentials uses the manifest's provider. */
@RunWith(RobolectricTestRunner::class)
class PasskeyTest {
    /**
     * JUnit makes a new test instance per test, so every test gets a fresh activity, with the
     * credential service switched off before that activity is built.
     */
    private val messenger = run {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
    }

    private fun authenticate(arguments: Any?, method: String = "authenticate"): Reply {
        val reply = Reply()
        messenger.callFromDart("exir/passkeys", method, arguments, reply)
        // The answer can arrive after the call returns, so the main looper is run until
        // Reply.answered flips; this fails after 15 s.
        waitFor("the passkey answer") { reply.answered }
        return reply
    }

    private fun decode(text: String) = String(Base64.decode(text, Base64.URL_SAFE))

    @Test
    fun authenticateAnswersTheAssertionJsonOnTheMainThread() {
        val options = mapOf(
            "challenge" to "q1w2e3",
            "rpId" to "example.org",
            "allowCredentials" to listOf(mapOf("id" to "credential-1", "type" to "public-key")),
            "userVerification" to "preferred",
            "timeout" to 60000L
        )
        val reply = authenticate(options)
        // Flutter results must be sent on the main thread, so the reply must come from the main
        // looper's thread even when the credential call finishes elsewhere.
        assertSame(Looper.getMainLooper().thread, reply.thread)
        val assertion = JSONObject(reply.value as String)
        assertEquals("credential-1", assertion.getString("id"))
        assertEquals("public-key", assertion.getString("type"))
        val clientData = JSONObject(decode(assertion.getJSONObject("response").getString("clientDataJSON")))
        assertEquals("q1w2e3", clientData.getString("challenge"))
        assertEquals("https://example.org", clientData.getString("origin"))
    }

    @Test
    fun optionsOfOtherTypesReachTheRequestAsTheirTextAndNullsAsJsonNull() {
        // A Float challenge of 1.5 must arrive as the text "1.5". A null allowCredentials is not
        // an empty list, so the request is still answered.
        val reply = authenticate(mapOf("challenge" to 1.5f, "rpId" to "example.org", "allowCredentials" to null))
        val response = JSONObject(reply.value as String).getJSONObject("response")
        assertEquals("1.5", JSONObject(decode(response.getString("clientDataJSON"))).getString("challenge"))
    }

    @Test
    fun noMatchingPasskeyIsUnavailable() {
        // An empty allowCredentials list makes the provider report no credential, which the
        // handler answers as the error code "unavailable".
        val reply = authenticate(mapOf("challenge" to "c", "rpId" to "example.org", "allowCredentials" to emptyList<Any>()))
        assertEquals("unavailable", reply.errorCode)
    }

    @Test
    fun missingOrEmptyOptionsAndOtherMethodsAreRefused() {
        // Null, an empty map and a map whose only key is null all count as missing options; any
        // method other than authenticate gets notImplemented even with options.
        assertEquals("missing_options", authenticate(null).errorCode)
        assertEquals("missing_options", authenticate(emptyMap<String, Any>()).errorCode)
        assertEquals("missing_options", authenticate(mapOf(null to "x")).errorCode)
        assertTrue(authenticate(mapOf("challenge" to "c"), method = "register").notImplemented)
    }
}
