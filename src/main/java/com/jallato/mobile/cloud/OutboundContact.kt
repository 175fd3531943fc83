package com.jallato.mobile.cloud

/** A contact of the CRM's customer pool; origin says where the lead came from. */
data class OutboundContact(
    val id: String,
    val name: String,
    val phone: String,
    val whatsapp: String = "",
    val origin: String = "",
)
