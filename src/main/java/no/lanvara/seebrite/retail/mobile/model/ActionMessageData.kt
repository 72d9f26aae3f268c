/*
 * Serializable string key-value pair that fills the data list of an action message.
 */
package no.lanvara.seebrite.retail.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class ActionMessageData(
    val key: String,
    val value: String
)
