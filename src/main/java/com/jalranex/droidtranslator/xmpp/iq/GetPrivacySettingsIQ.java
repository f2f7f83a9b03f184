/*
 * Builds a query IQ in the drotr:iq:privacy-settings:get namespace that names one JID as an
 * escaped jid attribute.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class GetPrivacySettingsIQ extends IQ {
	private final String jid;

	public GetPrivacySettingsIQ(String jid) {
		super("query", "drotr:iq:privacy-settings:get");
		this.jid = jid;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// This one append both adds the jid attribute and closes the query start tag with '>'.
		xml.append(" jid=\""+StringUtils.escapeForXml(jid)+"\">");
		return xml;
	}
}
