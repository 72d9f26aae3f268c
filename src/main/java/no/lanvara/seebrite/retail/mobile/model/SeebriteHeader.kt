package no.lanvara.seebrite.retail.mobile.model

import kotlinx.serialization.Serializable

/**
 * SeebriteHeader
 *
 * Class containing device information.
 *
 * @property deviceId       Unique device identifier
 * @property appVersion     Version of application
 * @property model          Device model
 * @property manufacturer   Device manufacturer
 * @property platform       Underlying platform
 * @property platformVersion Version of the platform
 * @property utcOffset      UTC offset for local time of device
 */
@Serializable
data class SeebriteHeader(
    var deviceId: String,
    var appVersion: String,
    var model: String,
    var manufacturer: String,
    var platform: String,
    var platformVersion: String,
    var utcOffset: String
)
