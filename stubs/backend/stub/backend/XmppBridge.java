package stub.backend;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.delivery.failure.ReturnErrorToSenderFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.IQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.storage.InMemoryOccupantStorageProvider;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.storage.InMemoryRoomStorageProvider;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.components.ComponentStanzaProcessor;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The XMPP side: Apache Vysper 0.7 in this JVM, domain "localhost", plain TCP without TLS on loopback. Users log
 * in over SASL PLAIN with the REST access token as password; rosters are the state's; rooms created over REST are
 * MUC rooms on conference.localhost; the app's server IQs (privacy settings, user search) get their answers; IQs
 * between users (drotr:iq:webrtc:*) and error replies between users are relayed whether or not the two share a roster
 * subscription. The REST side sends its stanzas through {@link #deliver}.
 */
public class XmppBridge {
    private final State state;
    private XMPPServer server;
    private Conference conference;

    public XmppBridge(State state) {
        this.state = state;
    }

    public void start(int port) throws Exception {
        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        registry.add(new TokenAuthorization());
        registry.add(state.roster);
        registry.add(new MemoryOfflineStorageProvider());
        registry.add(new InMemoryRoomStorageProvider());
        registry.add(new InMemoryOccupantStorageProvider());

        server = new XMPPServer(State.DOMAIN);
        server.setStorageProviderRegistry(registry);
        // Vysper 0.7 builds its TLS context at start: an empty key store (no certificate), as no stream is encrypted here
        server.setTLSCertificateInfo((java.io.InputStream) null, "no-tls");
        server.addEndpoint(new PlainEndpoint(port));
        server.start();
        server.getServerRuntimeContext().getServerFeatures().setStartTLSRequired(false);
        server.addModule(new XmppPingModule());
        conference = new Conference("Rooms");
        MUCModule muc = new MUCModule(State.MUC_DOMAIN.split("\\.")[0], conference);
        server.addModule(muc);
        ((ComponentStanzaProcessor) muc.getStanzaProcessor()).addHandler(new RoomOwnerHandler());
        server.addModule(new AppModule());
    }

    public void stop() {
        if (server != null) server.stop();
    }

    /** Whether the user has a bound XMPP resource. */
    public boolean isOnline(String userId) {
        ServerRuntimeContext ctx = server.getServerRuntimeContext();
        return !ctx.getResourceRegistry().getBoundResources(State.bare(userId), false).isEmpty();
    }

    /** Hands a server-made stanza to Vysper's relay: to a bound resource, or the offline store. */
    public void deliver(Stanza stanza) {
        // as a message / presence / iq stanza, which the offline store keeps (it ignores a plain Stanza)
        Stanza typed = XMPPCoreStanza.getWrapper(stanza);
        try {
            server.getServerRuntimeContext().getStanzaRelay().relay(stanza.getTo(), typed != null ? typed : stanza,
                    IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
        } catch (Exception e) {
            Backend.log("xmpp delivery to " + stanza.getTo() + " failed: " + e);
        }
    }

    /**
     * For groupchat stanzas, which a server does not deliver to a bare JID (RFC 6121 8.5.2.1.1): one copy to each
     * resource the user has bound; the bare JID (the offline store) when there is none.
     */
    public void deliverToEachResource(Stanza stanza) {
        Entity to = stanza.getTo();
        List<String> bound = server.getServerRuntimeContext().getResourceRegistry().getBoundResources(to.getBareJID(), false);
        if (bound.isEmpty()) {
            deliver(stanza);
            return;
        }
        for (String resource : bound) {
            Attribute target = new Attribute("to", new EntityImpl(to.getBareJID(), resource).getFullQualifiedName());
            deliver((Stanza) StanzaBuilder.createClone(stanza, true, Collections.singletonList(target)).build());
        }
    }

    /** A message stanza from one JID to another, its inner elements to be added by the caller. */
    public static StanzaBuilder message(String from, String to, String type, String id) {
        StanzaBuilder b = new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT);
        b.addAttribute("from", from).addAttribute("to", to).addAttribute("type", type)
                .addAttribute("id", id == null ? UUID.randomUUID().toString() : id);
        return b;
    }

    // ---- rooms

    /** Makes the REST room a MUC room with its owner and members as affiliations. */
    public void syncRoom(State.Room room) {
        Entity jid = EntityImpl.parseUnchecked(room.jid());
        Room muc = conference.findRoom(jid);
        if (muc == null) {
            muc = conference.createRoom(jid, room.name, RoomType.Persistent, RoomType.MembersOnly, RoomType.NonAnonymous);
        }
        for (Map.Entry<String, String> m : room.members.entrySet()) {
            muc.getAffiliations().add(State.bare(m.getKey()),
                    "owner".equals(m.getValue()) ? Affiliation.Owner : Affiliation.Member);
        }
    }

    public void removeFromRoom(State.Room room, String userId) {
        Room muc = conference.findRoom(EntityImpl.parseUnchecked(room.jid()));
        if (muc != null) muc.getAffiliations().remove(State.bare(userId));
    }

    /**
     * The room owner's configuration (XEP-0045 10.2), which Vysper 0.7's MUC leaves unanswered: a get gives the room's
     * form (its name, whether it is public and persistent), a submitted form is kept as the room's configuration and
     * answered with an empty result. Anyone but an owner of the room is forbidden.
     */
    private class RoomOwnerHandler extends DefaultIQHandler {
        private final Map<Entity, Map<String, String>> configs = new ConcurrentHashMap<>();

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NamespaceURIs.XEP0045_MUC_OWNER);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext ctx, SessionContext session) {
            Room room = conference.findRoom(stanza.getTo().getBareJID());
            if (!isOwner(room, stanza.getFrom())) return forbidden(stanza);
            Map<String, String> config = configs.getOrDefault(room.getJID(), Collections.emptyMap());
            // built here, as Vysper's DataFormEncoder adds an empty <reported/>, which makes the form a result to clients
            StanzaBuilder reply = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID());
            reply.startInnerElement("query", NamespaceURIs.XEP0045_MUC_OWNER)
                    .startInnerElement("x", NamespaceURIs.JABBER_X_DATA).addAttribute("type", "form");
            field(reply, "FORM_TYPE", "hidden", null, NamespaceURIs.XEP0045_MUC + "#roomconfig");
            field(reply, "muc#roomconfig_roomname", "text-single", "Room name",
                    config.getOrDefault("muc#roomconfig_roomname", room.getName()));
            field(reply, "muc#roomconfig_publicroom", "boolean", "Public room",
                    config.getOrDefault("muc#roomconfig_publicroom", room.isRoomType(RoomType.Public) ? "1" : "0"));
            field(reply, "muc#roomconfig_persistentroom", "boolean", "Persistent room",
                    config.getOrDefault("muc#roomconfig_persistentroom", room.isRoomType(RoomType.Persistent) ? "1" : "0"));
            reply.endInnerElement().endInnerElement();
            return reply.build();
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext ctx, SessionContext session) {
            Room room = conference.findRoom(stanza.getTo().getBareJID());
            if (!isOwner(room, stanza.getFrom())) return forbidden(stanza);
            Map<String, String> config = new LinkedHashMap<>();
            for (XMLElement x : stanza.getFirstInnerElement().getInnerElementsNamed("x")) {
                for (XMLElement field : x.getInnerElementsNamed("field")) {
                    XMLElement value = field.getFirstInnerElement();
                    if (value != null && value.getInnerText() != null) {
                        config.put(field.getAttributeValue("var"), value.getInnerText().getText());
                    }
                }
            }
            configs.put(room.getJID(), config);
            return StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID()).build();
        }

        private void field(StanzaBuilder form, String var, String type, String label, String value) {
            form.startInnerElement("field", NamespaceURIs.JABBER_X_DATA).addAttribute("var", var).addAttribute("type", type);
            if (label != null) form.addAttribute("label", label);
            if (value != null) form.startInnerElement("value", NamespaceURIs.JABBER_X_DATA).addText(value).endInnerElement();
            form.endInnerElement();
        }

        private boolean isOwner(Room room, Entity user) {
            return room != null && user != null && room.getAffiliations().getAffiliation(user.getBareJID()) == Affiliation.Owner;
        }

        private Stanza forbidden(IQStanza stanza) {
            return ServerErrorResponses.getStanzaError(StanzaErrorCondition.FORBIDDEN, stanza, StanzaErrorType.AUTH,
                    null, null, null);
        }
    }

    /** The MUC Light affiliation change the app's MessagesManager reads, sent to each of the recipients. */
    public void announceAffiliation(State.Room room, String userId, String affiliation, List<String> recipients) {
        String id = UUID.randomUUID().toString();
        for (String to : recipients) {
            StanzaBuilder b = message(room.jid(), State.bare(to).getFullQualifiedName(), "groupchat", id);
            b.startInnerElement("x", "urn:xmpp:muclight:0#affiliations")
                    .startInnerElement("user", "urn:xmpp:muclight:0#affiliations")
                    .addAttribute("affiliation", affiliation).addText(State.bare(userId).getFullQualifiedName())
                    .endInnerElement().endInnerElement();
            deliverToEachResource(b.build());
        }
    }

    /** The presence whose status tells the app's RoomManager that a room changed ("room_changed", ...). */
    public void announceRoomChange(State.Room room, String byUserId, String status) {
        for (String member : room.members.keySet()) {
            StanzaBuilder b = new StanzaBuilder("presence", NamespaceURIs.JABBER_CLIENT);
            b.addAttribute("from", room.jid() + "/" + byUserId)
                    .addAttribute("to", State.bare(member).getFullQualifiedName());
            b.startInnerElement("status", NamespaceURIs.JABBER_CLIENT).addText(status).endInnerElement();
            deliver(b.build());
        }
    }

    // ---- SASL: the REST access token is the password

    private class TokenAuthorization implements UserAuthorization, AccountManagement {
        public boolean verifyCredentials(Entity jid, String password, Object credentials) {
            State.User user = state.tokenUser(password, "access");
            boolean ok = user != null && jid != null && user.id.equals(jid.getNode());
            Backend.log("xmpp login " + jid + (ok ? " accepted" : " refused"));
            return ok;
        }

        public boolean verifyCredentials(String username, String password, Object credentials) {
            return verifyCredentials(State.bare(username), password, credentials);
        }

        public void addUser(Entity username, String password) throws AccountCreationException {
            throw new AccountCreationException("accounts are made by signing in over REST");
        }

        public void changePassword(Entity username, String password) throws AccountCreationException {
            throw new AccountCreationException("the password is the REST access token");
        }

        public boolean verifyAccountExists(Entity jid) {
            return jid != null && State.DOMAIN.equals(jid.getDomain()) && state.user(jid.getNode()) != null;
        }
    }

    // ---- plain TCP: Vysper's TCP endpoint, its sessions starting past TLS (loopback only)

    private static class PlainEndpoint implements Endpoint {
        private final int port;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        PlainEndpoint(int port) {
            this.port = port;
        }

        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        public void start() throws java.io.IOException {
            acceptor = new NioSocketAcceptor();
            // Vysper 0.7 ignores the client's </stream:stream>: answer it and close, so the client need not time out
            acceptor.getFilterChain().addLast("streamEnd", new IoFilterAdapter() {
                @Override
                public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
                    next.messageReceived(session, message);
                    if (message instanceof IoBuffer) {
                        IoBuffer in = ((IoBuffer) message).duplicate();
                        in.rewind();
                        byte[] bytes = new byte[in.limit()];
                        in.get(bytes);
                        if (new String(bytes, StandardCharsets.UTF_8).contains("</stream:stream>")) {
                            session.write(IoBuffer.wrap("</stream:stream>".getBytes(StandardCharsets.UTF_8)));
                            session.close(false);
                        }
                    }
                }
            });
            acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            // the app's InvisiblePresence (<presence type="invisible">, sent while it is in the background) is taken as
            // the unavailable presence it is to others: Vysper keeps the session, delivers its messages and sends the
            // sender nothing back (Smack cannot parse the type "invisible")
            acceptor.getFilterChain().addLast("invisiblePresence", new IoFilterAdapter() {
                @Override
                public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
                    if (message instanceof Stanza && "presence".equals(((Stanza) message).getName())
                            && "invisible".equals(((Stanza) message).getAttributeValue("type"))) {
                        message = StanzaBuilder.createClone((Stanza) message, true,
                                Collections.singletonList(new Attribute("type", "unavailable"))).build();
                    }
                    next.messageReceived(session, message);
                }
            });
            // Vysper 0.7 races on its "stream reopened" flag after SASL (a second connection's bind result then went out
            // as "<?xml ...?><iq ...>" with no </iq>): only a stream opener is written with the prolog, left open
            acceptor.getFilterChain().addLast("prologOnStreamsOnly", new IoFilterAdapter() {
                @Override
                public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
                    Object m = request.getMessage();
                    if (m instanceof StanzaWriteInfo && ((StanzaWriteInfo) m).isWriteProlog()
                            && !"stream".equals(((StanzaWriteInfo) m).getStanza().getName())) {
                        request = new DefaultWriteRequest(new StanzaWriteInfo(((StanzaWriteInfo) m).getStanza(), false),
                                request.getFuture(), request.getDestination());
                    }
                    next.filterWrite(session, request);
                }
            });
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
                @Override
                public void sessionCreated(IoSession session) throws Exception {
                    super.sessionCreated(session);
                    // no STARTTLS on loopback: the stream goes straight to SASL
                    ((SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER))
                            .setState(SessionState.ENCRYPTED);
                }

                @Override
                public void messageReceived(IoSession session, Object message) throws Exception {
                    super.messageReceived(session, message instanceof Stanza ? toBoundResource((Stanza) message) : message);
                }
            };
            handler.setServerRuntimeContext(context);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress("127.0.0.1", port));
        }

        /**
         * Vysper binds a random resource whatever the client asks for, while the app addresses its peers' IQs to
         * "id@localhost/DROTR": a stanza to a resource that the user has not bound goes to one that it has.
         */
        private Stanza toBoundResource(Stanza stanza) {
            Entity to = stanza.getTo();
            if (to == null || !to.isResourceSet() || !State.DOMAIN.equals(to.getDomain())) return stanza;
            List<String> bound = context.getResourceRegistry().getBoundResources(to.getBareJID(), false);
            if (bound.isEmpty() || bound.contains(to.getResource())) return stanza;
            Attribute target = new Attribute("to", new EntityImpl(to.getBareJID(), bound.get(0)).getFullQualifiedName());
            return (Stanza) StanzaBuilder.createClone(stanza, true, Collections.singletonList(target)).build();
        }

        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }

    // ---- the IQs the app sends to the server

    private class AppModule extends DefaultModule {
        public String getName() {
            return "drotr stand-in IQs";
        }

        public String getVersion() {
            return "1";
        }

        @Override
        protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
            for (String ns : Arrays.asList("drotr:iq:privacy-settings:set", "drotr:iq:privacy-settings:get",
                    "jabber:iq:search", "jabber:iq:vjud")) {
                dictionary.add(new NamespaceHandlerDictionary(ns, new AppIqHandler(ns)));
            }
            dictionary.add(new PeerIqRelay());
        }
    }

    /**
     * The call IQs between users (drotr:iq:webrtc:*) and error replies between users (a client answers an IQ it has
     * no handler for with one) go to the addressee, at the resource toBoundResource picked, whatever the two users'
     * rosters say: Vysper's own IQ relay wants a presence subscription, answers service-unavailable without one, and
     * closes the stream of a user whose error reply it cannot relay.
     */
    private static class PeerIqRelay extends IQHandler implements HandlerDictionary {
        public void register(StanzaHandler handler) {
        }

        public void seal() {
        }

        public StanzaHandler get(Stanza stanza) {
            Entity to = stanza.getTo();
            XMLElement child = stanza.getFirstInnerElement();
            boolean call = child != null && String.valueOf(child.getNamespaceURI()).startsWith("drotr:iq:webrtc:");
            boolean toUser = to != null && to.isNodeSet() && State.DOMAIN.equals(to.getDomain());
            return verify(stanza) && toUser && (call || "error".equals(stanza.getAttributeValue("type"))) ? this : null;
        }

        @Override
        protected Stanza executeIQLogic(IQStanza stanza, ServerRuntimeContext ctx, boolean outbound, SessionContext session) {
            if (!outbound) {
                session.getResponseWriter().write(stanza);
                return null;
            }
            Entity from = new EntityImpl(session.getInitiatingEntity(),
                    ctx.getResourceRegistry().getUniqueResourceForSession(session));
            try {
                ctx.getStanzaRelay().relay(stanza.getTo(), StanzaBuilder.createForward(stanza, from, null).build(),
                        new ReturnErrorToSenderFailureStrategy(ctx.getStanzaRelay()));
            } catch (DeliveryException e) {
                Backend.log("xmpp relay to " + stanza.getTo() + " failed: " + e);
            }
            return null;
        }
    }

    private class AppIqHandler extends DefaultIQHandler {
        private final String ns;

        AppIqHandler(String ns) {
            this.ns = ns;
        }

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, ns);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext ctx, SessionContext session) {
            return answer(stanza, session);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext ctx, SessionContext session) {
            return answer(stanza, session);
        }

        private Stanza answer(IQStanza stanza, SessionContext session) {
            State.User me = state.user(session.getInitiatingEntity().getNode());
            XMLElement query = stanza.getFirstInnerElement();
            StanzaBuilder reply = StanzaBuilder.createIQStanza(session.getServerJID(), stanza.getFrom(),
                    IQStanzaType.RESULT, stanza.getID());
            reply.startInnerElement("query", ns);
            if (ns.startsWith("drotr:iq:privacy-settings")) {
                privacy(me, stanza.getIQType() == IQStanzaType.SET, query, reply);
            } else {
                search(stanza.getIQType() == IQStanzaType.SET, query, reply);
            }
            reply.endInnerElement();
            return reply.build();
        }

        /** set: stores each item's disabled flag; get: lists the items (for the jid asked, or all). */
        private void privacy(State.User me, boolean set, XMLElement query, StanzaBuilder reply) {
            List<String[]> items = new ArrayList<>();
            synchronized (state) {
                if (set) {
                    for (XMLElement item : query.getInnerElementsNamed("item")) {
                        String key = item.getAttributeValue("jid") + "|" + item.getAttributeValue("action");
                        me.privacy.put(key, Boolean.parseBoolean(item.getAttributeValue("disabled")));
                        Backend.log("privacy " + me.id + ": " + key + " disabled=" + me.privacy.get(key));
                    }
                } else {
                    String jid = query.getAttributeValue("jid");
                    for (Map.Entry<String, Boolean> e : me.privacy.entrySet()) {
                        String[] parts = e.getKey().split("\\|", 2);
                        if (jid == null || jid.equals(parts[0])) {
                            items.add(new String[]{parts[0], parts[1], String.valueOf(e.getValue())});
                        }
                    }
                }
            }
            reply.startInnerElement("status", ns).addText(me == null ? "error" : "success").endInnerElement();
            for (String[] item : items) {
                reply.startInnerElement("item", ns).addAttribute("jid", item[0]).addAttribute("action", item[1])
                        .addAttribute("disabled", item[2]).endInnerElement();
            }
        }

        /** get: the search fields (XEP-0055); set: the users whose name, phone or e-mail hold the values given. */
        private void search(boolean set, XMLElement query, StanzaBuilder reply) {
            List<String> fields = Arrays.asList("first", "last", "nick", "email");
            if (!set) {
                reply.startInnerElement("instructions", ns).addText("Fill in a field to search for users.").endInnerElement();
                for (String f : fields) reply.startInnerElement(f, ns).endInnerElement();
                return;
            }
            List<String> terms = new ArrayList<>();
            for (XMLElement child : query.getInnerElements()) {
                if ("x".equals(child.getName())) {
                    for (XMLElement field : child.getInnerElementsNamed("field")) {
                        for (XMLElement value : field.getInnerElementsNamed("value")) {
                            if (value.getInnerText() != null) terms.add(value.getInnerText().getText());
                        }
                    }
                } else if (child.getInnerText() != null) {
                    terms.add(child.getInnerText().getText());
                }
            }
            for (State.User u : state.allUsers()) {
                String hay = (u.name() + " " + u.phone + " " + u.email).toLowerCase();
                boolean match = false;
                for (String t : terms) if (!t.trim().isEmpty() && hay.contains(t.trim().toLowerCase())) match = true;
                if (!match) continue;
                reply.startInnerElement("item", ns).addAttribute("jid", u.jid());
                reply.startInnerElement("first", ns).addText(u.name() == null ? "" : u.name()).endInnerElement();
                reply.startInnerElement("last", ns).endInnerElement();
                reply.startInnerElement("nick", ns).addText(u.phone == null ? "" : u.phone).endInnerElement();
                reply.startInnerElement("email", ns).addText(u.email == null ? "" : u.email).endInnerElement();
                reply.endInnerElement();
            }
        }
    }
}
