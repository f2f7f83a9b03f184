package com.jalranex.droidtranslator.xmpp.iq;

import android.util.Base64;

import org.jivesoftware.smack.packet.IQ;

/**
 * Carries one WebRTC session description (offer or answer) and the media the sender offers to
 * receive. The type and the description are sent Base64-encoded, like the ICE candidate fields.
 */
public class SdIQ extends IQ {

	private final String sType;
	private final String sDescription;
	private final boolean offerToReceiveAudio;
	private final boolean offerToReceiveVideo;

	public SdIQ(String sType, String sDescription, boolean offerToReceiveAudio, boolean offerToReceiveVideo) {
		super("sd", "drotr:iq:webrtc:sdp");
		this.sType = sType;
		this.sDescription = sDescription;
		this.offerToReceiveAudio = offerToReceiveAudio;
		this.offerToReceiveVideo = offerToReceiveVideo;
	}

	public String getSType() {
		return sType;
	}

	public String getSDescription() {
		return sDescription;
	}

	public boolean getOfferToReceiveAudio() {
		return offerToReceiveAudio;
	}

	public boolean getOfferToReceiveVideo() {
		return offerToReceiveVideo;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// The builder still holds the open sd start tag, so the text starts with ">".
		StringBuilder sb = new StringBuilder(">");
		if (sType != null && !sType.isEmpty()) {
			sb.append("<type>");
			sb.append(new String(Base64.encode(sType.getBytes(), Base64.DEFAULT)));
			sb.append("</type>");
		}
		if (sDescription != null && !sDescription.isEmpty()) {
			sb.append("<description>");
			sb.append(new String(Base64.encode(sDescription.getBytes(), Base64.DEFAULT)));
			sb.append("</description>");
		}
		sb.append("<offerToReceiveAudio>").append(offerToReceiveAudio).append("</offerToReceiveAudio>");
		sb.append("<offerToReceiveVideo>").append(offerToReceiveVideo).append("</offerToReceiveVideo>");
		xml.append(sb.toString());
		return xml;
	}
}
