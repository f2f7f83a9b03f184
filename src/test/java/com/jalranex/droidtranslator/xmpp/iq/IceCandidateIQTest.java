/*
 * Round-trips IceCandidateIQ through its XML child element and back through
 * IceCandidateIQProvider. It checks that every field survives, including XML-special characters in
 * the candidate line. It also checks that empty or null fields are dropped and come back as null.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** The call's ICE signalling: the candidate IQ as sent, read back by the provider the peer registers. */
@RunWith(RobolectricTestRunner.class)
public class IceCandidateIQTest {

    private static IceCandidateIQ sendAndParse(IceCandidateIQ sent) throws Exception {
        // Only the child element is serialized, so the provider reads from that element with no IQ
        // wrapper around it.
        XmlPullParser parser = PacketParserUtils.getParserFor(sent.getChildElementXML().toString());
        return new IceCandidateIQProvider().parse(parser, parser.getDepth());
    }

    @Test
    public void candidateCrossesTheWireIntact() throws Exception {
        IceCandidateIQ back = sendAndParse(
                new IceCandidateIQ("candidate:1 1 UDP 2122252543 host.local 5000 typ host <&>", "audio", "0"));
        // The candidate holds characters XML must escape; equality shows they were escaped on
        // writing and restored on parsing.
        assertEquals("candidate:1 1 UDP 2122252543 host.local 5000 typ host <&>", back.getSdp());
        assertEquals("audio", back.getSdpMid());
        assertEquals("0", back.getSdpMLineIndex());
    }

    @Test
    public void emptyFieldsAreLeftOutAndReadBackAsNull() throws Exception {
        // An empty mid and a null index both read back as null, so a receiver cannot tell "" from
        // absent.
        IceCandidateIQ back = sendAndParse(new IceCandidateIQ("candidate:2", "", null));
        assertEquals("candidate:2", back.getSdp());
        assertNull(back.getSdpMid());
        assertNull(back.getSdpMLineIndex());
    }
}
