package com.jallato.mobile.ui

import android.content.Context
import com.jallato.mobile.cloud.CrmApi
import com.jallato.mobile.cloud.CrmAuthStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sends the saved account's deletion request to the CRM; done gets the answer on the main thread. */
internal fun requestAccountDeletion(context: Context, done: (String) -> Unit) {
    val session = CrmAuthStore(context).session()
    if (session == null) {
        done("Nessun account: accedi prima di chiedere la cancellazione")
        return
    }
    MainScope().launch {
        done(
            runCatching { withContext(Dispatchers.IO) { CrmApi().requestAccountDeletion(session) } }.fold(
                { "Richiesta di cancellazione n. $it inviata per ${session.username}" },
                { it.message ?: "Richiesta non inviata, riprova" },
            ),
        )
    }
}
