/*
 * Immutable description of a sticker (box name, author, numeric id, price and a free flag),
 * rendered as an x element in the drotr:messaging:extension:sticker namespace with one sticker
 * child. MessagingStickerExtensionProvider parses the same attributes back, so the two classes
 * must agree on attribute names and on free being written as 1 or 0.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MessagingStickerExtensions implements PacketExtension {

	public static final String NAMESPACE = "drotr:messaging:extension:sticker";
	public static final String ELEMENT = "x";

	private final String stickerAuthor;
	private final String stickerBoxName;
	private final int stickerId;
	private final int stickerPrice;
	private final boolean stickerIsFree;


	public MessagingStickerExtensions(String stickerAuthor, String stickerBoxName, int stickerId, int stickerPrice, boolean stickerIsFree) {
		this.stickerAuthor = stickerAuthor;
		this.stickerBoxName = stickerBoxName;
		this.stickerId = stickerId;
		this.stickerPrice = stickerPrice;
		this.stickerIsFree = stickerIsFree;
	}

	public String getStickerAuthor() {
		return stickerAuthor;
	}

	public String getStickerBoxName() {
		return stickerBoxName;
	}

	public int getStickerId() {
		return stickerId;
	}

	public int getStickerPrice() {
		return stickerPrice;
	}

	public boolean isStickerIsFree() {
		return stickerIsFree;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder result = new StringBuilder("");

		result.append("<").append(ELEMENT);
		result.append(" xmlns='").append(NAMESPACE).append("'>");

		// Whether the sticker child is written depends on the box name alone. When it is null or
		// empty, only the empty x wrapper is written, and parsing that yields the provider's
		// defaults.
		if(stickerBoxName != null && !stickerBoxName.isEmpty()) {
			result.append("<sticker boxName ='");
			result.append(StringUtils.escapeForXml(stickerBoxName));
			result.append("' author='");
			result.append(StringUtils.escapeForXml(stickerAuthor));
			result.append("' id='");
			result.append(stickerId);
			result.append("' free='");
			// The flag is written as 1 or 0 because the provider compares the parsed integer with
			// 1.
			result.append(stickerIsFree?1:0);
			result.append("' price='");
			result.append(stickerPrice);
			result.append("'></sticker>");
		}

		result.append("</").append(ELEMENT).append(">");

		return result.toString();
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
