package com.jallato.mobile.telecom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands the call notification's actions to CallRuntime; the extra "id" names the call. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("id", 0)
        when (intent.action) {
            "answer" -> CallRuntime.answer(id)
            "reject" -> CallRuntime.reject(id)
            "hangup" -> CallRuntime.hangup(id)
        }
    }
}
