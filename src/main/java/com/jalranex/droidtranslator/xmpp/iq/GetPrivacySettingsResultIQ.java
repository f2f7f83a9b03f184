/*
 * Holds the parsed reply to a privacy-settings query: a success flag and a collection of items,
 * each pairing a JID with an action string and a disabled flag. GetPrivacySettingsResultIQProvider
 * fills it through the package-private constructor.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;

public class GetPrivacySettingsResultIQ extends IQ {
	
	private boolean success;
	private Collection<Item> items;

	/**
	 * With this constructor, success stays false and getItems returns null.
	 */
	protected GetPrivacySettingsResultIQ(String childElementName, String childElementNamespace) {
		super(childElementName, childElementNamespace);
	}

	GetPrivacySettingsResultIQ(String childElementName, String childElementNamespace, boolean success, Collection<Item> items) {
		super(childElementName, childElementNamespace);
		this.success = success;

		this.items = items;
	}

	public boolean isSuccess() {
		return success;
	}

	public Collection<Item> getItems() {
		return items;
	}

	/**
	 * One entry, as read from the jid, action and disabled attributes of an item element.
	 */
	public static class Item {
		private final String jid;
		private final String action;
		private final boolean disabled;

		public Item(String jid, String action, boolean disabled) {
			this.jid = jid;
			this.action = action;
			this.disabled = disabled;
		}

		public String getJid() {
			return jid;
		}

		public String getAction() {
			return action;
		}

		public boolean isDisabled() {
			return disabled;
		}
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		return null;
	}


}
