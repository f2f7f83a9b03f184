package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smackx.rsm.provider.RSMSetProvider;

/**
 * Parses XEP-0059 result set management elements (set, http://jabber.org/protocol/rsm) into
 * Smack's RSMSet.
 */
public class RSMPacketExtensionProvider extends RSMSetProvider {

	public RSMPacketExtensionProvider() {}
}
