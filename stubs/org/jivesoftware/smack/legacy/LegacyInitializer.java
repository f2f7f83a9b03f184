// Stand-in for smack-legacy (org.igniterealtime.smack:smack-legacy 4.2.x, not served), XEP-0022 message events: working replacement.
package org.jivesoftware.smack.legacy;

import org.jivesoftware.smack.initializer.SmackInitializer;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.jivesoftware.smackx.xevent.provider.MessageEventProvider;

import java.util.Collections;
import java.util.List;

/**
 * Named in smack-core's smack-config.xml among the optional startup classes: Smack runs it when it
 * starts, so incoming jabber:x:event extensions parse into MessageEvent from the first stanza on.
 */
public class LegacyInitializer implements SmackInitializer {
    @Override
    public List<Exception> initialize() {
        ProviderManager.addExtensionProvider(MessageEvent.ELEMENT, MessageEvent.NAMESPACE, new MessageEventProvider());
        return Collections.emptyList();
    }
}
