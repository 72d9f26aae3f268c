/*
 * Serializable message pairing an action name with optional key-value entries, which default to
 * null.
 */
package no.lanvara.seebrite.retail.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class ActionMessage(
    val action: String,
    val data: List<ActionMessageData>? = null
)
