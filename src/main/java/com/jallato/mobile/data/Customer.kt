package com.jallato.mobile.data

/** A customer of a dialling task. */
data class Customer(val name: String, val phone: String)

/** The result a call was tagged with, such as 意向 or 拒绝; blank when untagged. */
data class CallOutcome(val label: String)

/** Customers imported in a batch. */
object CustomerBatch {
    /**
     * Keeps digits only and drops the +86 / 0086 prefix of a longer number: "+86 138-0013-8000"
     * becomes "13800138000".
     */
    fun normalize(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        return if (digits.length > 11 && (digits.startsWith("86") || digits.startsWith("0086"))) digits.takeLast(11) else digits
    }
}
