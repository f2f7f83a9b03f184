package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Turns one privacy action on or off for one JID. The server answers with a status, read by
 * SetPrivacySettingsResultIQProvider.
 */
public class SetPrivacySettingsIQ extends IQ {
	public static final String ELEMENT = "query";
	public static final String NAMESPACE = "drotr:iq:privacy-settings:set";

	private final String jid;
	private final String action;
	private final boolean disabled;

	public SetPrivacySettingsIQ(String jid, String action, boolean disabled) {
		super(ELEMENT, NAMESPACE);
		this.jid = jid;
		this.action = action;
		this.disabled = disabled;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// The builder still holds the open query start tag, so this text closes it first. The item
		// has the same attributes as the items of a privacy-settings reply.
		xml.append(">");
		xml.append("<item jid=\"" + StringUtils.escapeForXml(jid)
				+ "\" action=\"" + StringUtils.escapeForXml(action)
				+ "\" disabled=\"" + disabled + "\"/>");
		return xml;
	}
}
