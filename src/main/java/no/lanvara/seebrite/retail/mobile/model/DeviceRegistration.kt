/*
 * Serializable record tying registration, provider and user ids to a mutable tag list that starts
 * empty.
 */
package no.lanvara.seebrite.retail.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistration(
    var registrationId: String,
    var providerId: String,
    var userId: String,
    val Tags: MutableList<Tag> = mutableListOf<Tag>(),
)
