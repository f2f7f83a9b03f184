package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;

/**
 * Holds the server's answer to a SetPrivacySettingsIQ: whether the change was applied.
 */
public class SetPrivacySettingsResultIQ extends IQ {

	private final boolean success;

	/**
	 * Used by the provider in the same package.
	 */
	SetPrivacySettingsResultIQ(boolean success) {
		super(SetPrivacySettingsIQ.ELEMENT, SetPrivacySettingsIQ.NAMESPACE);
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.append("<status>").append(success ? "success" : "error").append("</status>");
		return xml;
	}
}
