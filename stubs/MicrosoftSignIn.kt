// Stand-in for Microsoft sign-in, a sign-in service that is not rebuilt here: no real OAuth. It
// signs in the Microsoft account set on this device by its caller, and issues a token that only the
// CRM stand-in of this process checks.
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object MicrosoftSignIn {
    /** The Microsoft account on this device; with none, sign-in is refused. */
    @Volatile var account: String? = null
    private val issued = ConcurrentHashMap<String, String>()

    fun acquireToken(): String {
        val signedIn = account ?: throw IllegalStateException("Nessun account Microsoft su questo dispositivo")
        return UUID.randomUUID().toString().also { issued[it] = signedIn }
    }

    /** The account a token was issued to, or null. */
    fun verify(token: String): String? = issued[token]
}
