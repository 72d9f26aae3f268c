/*
 * Push message title, body, action and two action parameters, each starting as an empty string.
 */
package no.lanvara.seebrite.retail.mobile.model

class PushMessage {
  var title:String = ""
  var body:String = ""
  var action:String = ""
  var actionParameter1:String = ""
  var actionParameter2:String = ""
}
