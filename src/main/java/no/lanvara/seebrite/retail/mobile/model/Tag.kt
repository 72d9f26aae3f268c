package no.lanvara.seebrite.retail.mobile.model

import kotlinx.serialization.Serializable

/**
 * Tag
 *
 * Simple key-value pair class.
 *
 * @property name Label (key)
 * @property value Value
 */
@Serializable
data class Tag(
    val name: String,
    val value: String
)
