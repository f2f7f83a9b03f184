/*
 * Decides whether a push map has the keys its kind needs. Call pushes are checked first, then
 * group pushes; every other push must have all six keys for a one-to-one message. Callers can
 * therefore read keys such as "peer_id" without a null check.
 */
package com.jalranex.droidtranslator.push

object PushFilter {

    fun isSupportedPush(extras: Map<String, String>): Boolean {
        return if (extras.containsKey("type") && extras["type"] == "call") {
            hasCallFields(extras)
        } else if (extras.containsKey("sended_from") && extras["sended_from"] == "groupchat") {
            hasGroupchatFields(extras)
        } else {
            // A call push is recognised only by type "call", so an incomplete call push returns
            // false here and never falls through to this general check.
            extras.containsKey("id")
                    && extras.containsKey("sended_from")
                    && extras.containsKey("stamp")
                    && extras.containsKey("type")
                    && extras.containsKey("peer_id")
                    && extras.containsKey("sender")
        }
    }

    private fun hasGroupchatFields(extras: Map<String, String>): Boolean {
        return extras.containsKey("room_name") && extras.containsKey("peer_id")
    }

    private fun hasCallFields(extras: Map<String, String>): Boolean {
        return extras.containsKey("peer_id") && extras.containsKey("call_type") && extras.containsKey("sender")
    }

}
