// Stand-in passkey provider (a sign-in service, not rebuilt here). androidx.credentials finds it
// through the app's manifest when the platform credential service is absent, as it is under
// Robolectric. It answers a public-key request from the request itself with a WebAuthn-shaped
// assertion carrying the request's challenge and rpId, signed by a key it makes on the spot; an
// empty allowCredentials list means no passkey matches. It creates and clears nothing.
package stubs.credentials

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject

class StandInPasskeyProvider(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
        val options = option?.let { JSONObject(it.requestJson) }
        val allowed = options?.optJSONArray("allowCredentials")
        // An absent allowCredentials list, like a non-empty one, always yields an assertion, since
        // nothing is looked up from stored passkeys.
        if (options == null || (allowed != null && allowed.length() == 0)) {
            executor.execute { callback.onError(NoCredentialException("No passkey for this request")) }
            return
        }
        // Only the first allowed id is used, and it is echoed back unchecked; with no list a
        // random id is made for each call.
        val response = assertion(options, allowed?.optJSONObject(0)?.optString("id"))
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(response))) }
    }

    private fun assertion(options: JSONObject, allowedId: String?): String {
        val rpId = options.optString("rpId", context.packageName)
        val clientData = JSONObject()
            .put("type", "webauthn.get")
            .put("challenge", options.optString("challenge"))
            .put("origin", "https://$rpId")
            .toString().toByteArray()
        val sha256 = MessageDigest.getInstance("SHA-256")
        // rpIdHash, flags (user present and verified), signature counter
        val authenticatorData = ByteBuffer.allocate(37)
            .put(sha256.digest(rpId.toByteArray())).put(0x05.toByte()).putInt(1).array()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(KeyPairGenerator.getInstance("EC").generateKeyPair().private)
            update(authenticatorData + sha256.digest(clientData))
            sign()
        }
        val id = allowedId ?: encode(UUID.randomUUID().toString().toByteArray())
        return JSONObject()
            .put("id", id)
            .put("rawId", id)
            .put("type", "public-key")
            .put("response", JSONObject()
                .put("clientDataJSON", encode(clientData))
                .put("authenticatorData", encode(authenticatorData))
                .put("signature", encode(signature)))
            .toString()
    }

    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("The stand-in creates no passkeys")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }
}
