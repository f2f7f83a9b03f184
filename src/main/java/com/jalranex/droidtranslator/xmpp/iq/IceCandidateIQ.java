/*
 * Carries one WebRTC ICE candidate as three strings in a candidate IQ of the drotr:iq:webrtc:ice
 * namespace. On the way out, each string is Base64-encoded into its own child element.
 * IceCandidateIQProvider decodes the same three elements back into a new instance.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import android.util.Base64;

import org.jivesoftware.smack.packet.IQ;

public class IceCandidateIQ extends IQ {
	
	private String sdp;
	private String sdpMid;
	private String sdpMLineIndex;
	
	public IceCandidateIQ(String sdp, String sdpMid, String sdpMLineIndex) {
		super("candidate", "drotr:iq:webrtc:ice");
		this.sdp = sdp;
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
	}

	public String getSdp() {
		return sdp;
	}

	public void setSdp(String sdp) {
		this.sdp = sdp;
	}

	public String getSdpMid() {
		return sdpMid;
	}

	public void setSdpMid(String sdpMid) {
		this.sdpMid = sdpMid;
	}

	public String getSdpMLineIndex() {
		return sdpMLineIndex;
	}

	public void setSdpMLineIndex(String sdpMLineIndex) {
		this.sdpMLineIndex = sdpMLineIndex;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

		// Starting with '>' closes the candidate start tag before the children are added.
		StringBuilder sb = new StringBuilder(">");
		// Null or empty fields are left out, and the provider then leaves them null.
		// Base64.DEFAULT ends its output with a line break, so an sdpMid of "0" is written as
		// <sdpMid>MA==, a newline, then </sdpMid>.
		if(sdp != null && !sdp.isEmpty()) {
			sb.append("<sdp>");
			sb.append(new String(Base64.encode(sdp.getBytes(), Base64.DEFAULT)));
			sb.append("</sdp>");
		}
		if(sdpMid != null && !sdpMid.isEmpty()) {
			sb.append("<sdpMid>");
			sb.append(new String(Base64.encode(sdpMid.getBytes(), Base64.DEFAULT)));
			sb.append("</sdpMid>");
		}
		if(sdpMLineIndex != null && !sdpMLineIndex.isEmpty()) {
			sb.append("<sdpMLineIndex>");
			sb.append(new String(Base64.encode(sdpMLineIndex.getBytes(), Base64.DEFAULT)));
			sb.append("</sdpMLineIndex>");
		}
		xml.append(sb.toString());
		return xml;
	}
	
}
