package com.jalranex.droidtranslator.xmpp.filters;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class RoomPresenceFilter implements StanzaFilter{
	@Override
	public boolean accept(Stanza stanza) {
		// Accepts only presence stanzas with a sender. The null check must come before asUnescapedString() is
		// called on the sender.
		return Presence.class.isInstance(stanza) && stanza.getFrom() != null && stanza.getFrom().asUnescapedString().startsWith("group_");
	}
}
