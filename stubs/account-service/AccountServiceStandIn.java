// Stand-in for the game's account web service, for development and tests only. The real service
// cannot be had here; this plain, in-memory HTTP service on loopback answers the same requests:
// sign-in, profile, placeholder skin and capes, and friends, presence, hosted sessions, world
// invites and join tickets, and the hosts' side of joining: ticket consumption and reverse-connect
// requests. Its accounts come from accounts.txt beside this file;
// everything else lives in memory and is gone when it stops.
//
// Run (Java 21+ source launcher, no other dependencies):
//   java stubs/account-service/AccountServiceStandIn.java --port 18080 [--accounts FILE]
// Port 0 picks a free port. The first line printed names the address it listens on; the game
// is then started with --account-service http://127.0.0.1:PORT/ --session TOKEN.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountServiceStandIn {
    private static final Duration TICKET_LIFETIME = Duration.ofMinutes(2);
    private static final Duration INVITE_LIFETIME = Duration.ofMinutes(10);
    /** A peer-to-peer host takes itself and seven remote players. */
    private static final int HOSTED_MAX_PLAYERS = 8;

    private final Map<String, Account> accountsBySession = new LinkedHashMap<>();
    private final Map<String, Account> accountsById = new LinkedHashMap<>();
    private final Set<String> friendships = new TreeSet<>();
    private final Map<Long, FriendRequest> friendRequests = new LinkedHashMap<>();
    private final Map<String, HostedSession> sessionsByHost = new LinkedHashMap<>();
    private final Map<Long, Invite> invites = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    /** Reverse-connect requests by the ticket they were registered with. */
    private final Map<String, ReverseRequest> reverseRequests = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] placeholderSkin;
    private long nextRequestId = 1;
    private long nextInviteId = 1;
    private long nextReverseId = 1;

    public static void main(String[] arguments) throws Exception {
        int port = 18080;
        Path accountsFile = Path.of(AccountServiceStandIn.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).resolveSibling("accounts.txt");
        for (int index = 0; index + 1 < arguments.length; index++) {
            if ("--port".equals(arguments[index])) {
                port = Integer.parseInt(arguments[++index]);
            } else if ("--accounts".equals(arguments[index])) {
                accountsFile = Path.of(arguments[++index]);
            }
        }
        AccountServiceStandIn service = new AccountServiceStandIn(accountsFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        System.out.println("Account service stand-in listening on http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    private AccountServiceStandIn(Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] fields = trimmed.split("\\s+");
            if (fields.length < 3) {
                throw new IOException("Account lines need a session, an id and a username: " + line);
            }
            Set<String> capes = new LinkedHashSet<>();
            if (fields.length > 3 && !"-".equals(fields[3])) {
                for (String code : fields[3].split(",")) {
                    if (!code.isBlank()) capes.add(code.strip().toLowerCase(Locale.ROOT));
                }
            }
            Account account = new Account(fields[0], fields[1], fields[2], capes);
            accountsBySession.put(account.session, account);
            accountsById.put(account.id, account);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank, opaque grey skin, like the game's own placeholder.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) skin.setRGB(x, y, 0x808080);
        ImageIO.write(skin, "png", png);
        placeholderSkin = png.toByteArray();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && "/account/skin.php".equals(path)) {
                serveSkin(exchange);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Account caller = authorization != null && authorization.startsWith("Bearer ")
                    ? accountsBySession.get(authorization.substring(7).strip())
                    : null;
            if (caller == null) {
                respond(exchange, 401, message("The account session is not valid. Sign in through the launcher again."));
                return;
            }
            expireOldEntries();
            Answer answer = switch (method + " " + path) {
                case "POST /auth/session.php" -> ok(profileJson(caller, exchange));
                case "GET /account/capes.php" -> ok(wardrobeJson(caller));
                case "POST /account/capes/equip.php" -> equipCape(caller, body);
                case "GET /social/overview.php" -> ok(overviewJson(caller));
                case "POST /social/friends/request.php" -> sendFriendRequest(caller, body);
                case "POST /social/friends/respond.php" -> respondToFriendRequest(caller, body);
                case "POST /social/friends/remove.php" -> removeFriend(caller, body);
                case "POST /social/presence.php" -> updatePresence(caller, body, exchange);
                case "POST /social/presence/players.php" -> updatePlayerCount(caller, body);
                case "POST /social/join.php" -> joinFriend(caller, body);
                case "POST /social/invites/send.php" -> sendInvite(caller, body);
                case "POST /social/invites/respond.php" -> respondToInvite(caller, body);
                case "POST /multiplayer/join/consume.php" -> consumeTicket(caller, body, exchange);
                case "POST /multiplayer/reverse/register.php" -> registerReverse(caller, body, exchange);
                case "POST /multiplayer/reverse/poll.php" -> pollReverse(caller, body);
                default -> new Answer(404, message("Unknown endpoint " + method + " " + path + "."));
            };
            respond(exchange, answer.status(), answer.json());
        }
    }

    // ---- Account and capes -------------------------------------------------------------------

    private void serveSkin(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        if (!accountsById.containsKey(id)) {
            respond(exchange, 404, message("Could not find that account's skin."));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, placeholderSkin.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(placeholderSkin);
        }
    }

    private Answer equipCape(Account caller, String body) {
        String code = jsonString(body, "equipped_cape").strip().toLowerCase(Locale.ROOT);
        if (!code.isEmpty() && !caller.ownedCapes.contains(code)) {
            return new Answer(403, message("Could not equip that cape: you do not own it."));
        }
        caller.equippedCape = code;
        return ok(wardrobeJson(caller));
    }

    private String profileJson(Account account, HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "{\"id\":\"" + escapeJson(account.id)
                + "\",\"username\":\"" + escapeJson(account.username)
                + "\",\"skin_url\":\"http://" + escapeJson(host) + "/account/skin.php?id=" + escapeJson(account.id)
                + "\"," + wardrobeFields(account) + "}";
    }

    private String wardrobeJson(Account account) {
        return "{" + wardrobeFields(account) + "}";
    }

    /**
     * The counts say how many known accounts have each cape equipped, as "code:count" pairs.
     */
    private String wardrobeFields(Account account) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Account other : accountsById.values()) {
            for (String code : other.ownedCapes) counts.putIfAbsent(code, 0);
        }
        for (Account other : accountsById.values()) {
            if (!other.equippedCape.isEmpty()) counts.merge(other.equippedCape, 1, Integer::sum);
        }
        List<String> countText = new ArrayList<>();
        counts.forEach((code, count) -> countText.add(code + ":" + count));
        return "\"owned_cape_codes\":\"" + escapeJson(String.join(",", account.ownedCapes))
                + "\",\"equipped_cape\":\"" + escapeJson(account.equippedCape)
                + "\",\"equipped_cape_counts\":\"" + escapeJson(String.join(",", countText)) + "\"";
    }

    // ---- Friends -----------------------------------------------------------------------------

    private Answer sendFriendRequest(Account caller, String body) {
        String username = jsonString(body, "username").strip();
        if (!username.matches("[A-Za-z0-9_]{3,16}")) {
            return new Answer(400, message("Invalid username: use 3 to 16 letters, digits or underscores."));
        }
        Account target = accountsById.values().stream()
                .filter(account -> account.username.equalsIgnoreCase(username))
                .findFirst().orElse(null);
        if (target == null) {
            return new Answer(404, message("Could not find a player named " + username + "."));
        }
        if (target == caller) {
            return new Answer(400, message("Could not send a request: that is your own account."));
        }
        if (friends(caller, target)) {
            return new Answer(409, message("Could not send a request: " + target.username + " is already your friend."));
        }
        for (FriendRequest request : friendRequests.values()) {
            if (request.from == caller && request.to == target) {
                return new Answer(409, message("Could not send a request: one is already pending for " + target.username + "."));
            }
            if (request.from == target && request.to == caller) {
                // Both asked: the open request from the other side is accepted.
                friendRequests.remove(request.id);
                friendships.add(friendshipKey(caller, target));
                return ok(message("You and " + target.username + " are now friends."));
            }
        }
        FriendRequest request = new FriendRequest(nextRequestId++, caller, target, now());
        friendRequests.put(request.id, request);
        return ok("{\"message\":\"Friend request sent to " + escapeJson(target.username)
                + ".\",\"request_id\":" + request.id + "}");
    }

    private Answer respondToFriendRequest(Account caller, String body) {
        FriendRequest request = friendRequests.get(jsonLong(body, "request_id"));
        if (request == null || request.to != caller) {
            return new Answer(404, message("Could not find that friend request."));
        }
        friendRequests.remove(request.id);
        if (!jsonBoolean(body, "accept")) {
            return ok(message("Declined " + request.from.username + "'s friend request."));
        }
        friendships.add(friendshipKey(caller, request.from));
        return ok(message("You and " + request.from.username + " are now friends."));
    }

    private Answer removeFriend(Account caller, String body) {
        Account friend = accountsById.get(jsonString(body, "account_id"));
        if (friend == null || !friends(caller, friend)) {
            return new Answer(404, message("Could not find that friend."));
        }
        friendships.remove(friendshipKey(caller, friend));
        return ok(message("Removed " + friend.username + " from your friends."));
    }

    private String overviewJson(Account caller) {
        List<String> friendItems = new ArrayList<>();
        for (Account friend : accountsById.values()) {
            if (!friends(caller, friend)) continue;
            boolean online = !"offline".equals(friend.activity);
            HostedSession session = sessionsByHost.get(friend.id);
            boolean joinable = online && session != null && "friends".equals(session.accessMode)
                    && session.playerCount < session.maxPlayers;
            friendItems.add("{\"account_id\":\"" + escapeJson(friend.id)
                    + "\",\"username\":\"" + escapeJson(friend.username)
                    + "\",\"online\":" + online
                    + ",\"activity\":\"" + escapeJson(friend.activity)
                    + "\",\"world_name\":\"" + escapeJson(online ? friend.worldName : "")
                    + "\",\"player_count\":" + (online ? friend.playerCount : 0)
                    + ",\"joinable\":" + joinable
                    + ",\"multiplayer_session_id\":\"" + escapeJson(session == null ? "" : session.id)
                    + "\",\"multiplayer_access_mode\":\"" + escapeJson(session == null ? "" : session.accessMode)
                    + "\",\"last_seen_at\":\"" + escapeJson(friend.lastSeenAt) + "\"}");
        }
        List<String> incoming = new ArrayList<>();
        List<String> outgoing = new ArrayList<>();
        for (FriendRequest request : friendRequests.values()) {
            if (request.to == caller) incoming.add(requestJson(request, request.from));
            if (request.from == caller) outgoing.add(requestJson(request, request.to));
        }
        List<String> inviteItems = new ArrayList<>();
        for (Invite invite : invites.values()) {
            if (invite.to != caller) continue;
            HostedSession session = invite.session;
            inviteItems.add("{\"invite_id\":" + invite.id
                    + ",\"session_id\":\"" + escapeJson(session.id)
                    + "\",\"host_account_id\":\"" + escapeJson(session.host.id)
                    + "\",\"host_username\":\"" + escapeJson(session.host.username)
                    + "\",\"world_name\":\"" + escapeJson(session.worldName)
                    + "\",\"access_mode\":\"" + escapeJson(session.accessMode)
                    + "\",\"player_count\":" + session.playerCount
                    + ",\"max_players\":" + session.maxPlayers
                    + ",\"created_at\":\"" + invite.createdAt
                    + "\",\"expires_at\":\"" + invite.expiresAt + "\"}");
        }
        return "{\"friends\":[" + String.join(",", friendItems)
                + "],\"incoming_requests\":[" + String.join(",", incoming)
                + "],\"outgoing_requests\":[" + String.join(",", outgoing)
                + "],\"world_invites\":[" + String.join(",", inviteItems) + "]}";
    }

    private static String requestJson(FriendRequest request, Account other) {
        return "{\"request_id\":" + request.id
                + ",\"account_id\":\"" + escapeJson(other.id)
                + "\",\"username\":\"" + escapeJson(other.username)
                + "\",\"created_at\":\"" + request.createdAt + "\"}";
    }

    // ---- Presence and hosted sessions --------------------------------------------------------

    /**
     * A world in "friends" or "invite_only" mode is a hosted session: it is opened or updated from
     * the presence, with the caller's address as its public host. Any other presence ends it.
     */
    private Answer updatePresence(Account caller, String body, HttpExchange exchange) {
        String activity = jsonString(body, "activity");
        if (!List.of("main_menu", "in_world", "offline").contains(activity)) {
            return new Answer(400, message("Invalid presence activity."));
        }
        boolean inWorld = "in_world".equals(activity);
        caller.activity = activity;
        caller.worldName = inWorld ? jsonString(body, "world_name") : "";
        caller.playerCount = inWorld ? Math.max(1, jsonInt(body, "player_count")) : 0;
        caller.lastSeenAt = now();
        String mode = jsonString(body, "multiplayer_mode");
        if (!inWorld || !("friends".equals(mode) || "invite_only".equals(mode))) {
            endSession(caller);
            return ok("{\"session_id\":\"\",\"access_mode\":\"offline\"}");
        }
        String worldId = jsonString(body, "world_id");
        HostedSession session = sessionsByHost.get(caller.id);
        if (session == null || !session.worldId.equals(worldId)) {
            endSession(caller);
            session = new HostedSession(UUID.randomUUID().toString(), caller, worldId);
            sessionsByHost.put(caller.id, session);
        }
        session.worldName = caller.worldName;
        session.accessMode = mode;
        session.playerCount = caller.playerCount;
        session.lanHost = jsonString(body, "transport_lan_host");
        session.lanPort = jsonInt(body, "transport_lan_port");
        session.publicHost = exchange.getRemoteAddress().getAddress().getHostAddress();
        session.publicPort = jsonInt(body, "transport_port");
        session.transportMethod = jsonString(body, "transport_method");
        return ok("{\"session_id\":\"" + escapeJson(session.id)
                + "\",\"access_mode\":\"" + escapeJson(session.accessMode)
                + "\",\"max_players\":" + session.maxPlayers + "}");
    }

    private Answer updatePlayerCount(Account caller, String body) {
        if (!"in_world".equals(caller.activity)) {
            return new Answer(409, message("Could not update the player count: you are not in a world."));
        }
        caller.playerCount = Math.max(1, jsonInt(body, "player_count"));
        caller.lastSeenAt = now();
        HostedSession session = sessionsByHost.get(caller.id);
        if (session != null) session.playerCount = caller.playerCount;
        return ok(message("Player count updated."));
    }

    private void endSession(Account host) {
        HostedSession session = sessionsByHost.remove(host.id);
        if (session != null) {
            invites.values().removeIf(invite -> invite.session == session);
            tickets.values().removeIf(ticket -> ticket.session == session);
        }
    }

    // ---- Joining, invites and tickets --------------------------------------------------------

    private Answer joinFriend(Account caller, String body) {
        Account friend = accountsById.get(jsonString(body, "account_id"));
        if (friend == null || !friends(caller, friend)) {
            return new Answer(403, message("Could not join: that player is not your friend."));
        }
        HostedSession session = sessionsByHost.get(friend.id);
        if (session == null) {
            return new Answer(404, message("Could not join: " + friend.username + " is not hosting a world."));
        }
        if (!"friends".equals(session.accessMode)) {
            return new Answer(403, message("Could not join: " + friend.username + "'s world is invite only."));
        }
        return admit(caller, session, "Joining " + friend.username + "'s world.");
    }

    private Answer sendInvite(Account caller, String body) {
        HostedSession session = sessionsByHost.get(caller.id);
        if (session == null || !session.id.equals(jsonString(body, "session_id"))) {
            return new Answer(409, message("Could not invite: you are not hosting a world."));
        }
        Account friend = accountsById.get(jsonString(body, "account_id"));
        if (friend == null || !friends(caller, friend)) {
            return new Answer(403, message("Could not invite: that player is not your friend."));
        }
        // A repeated invite replaces the earlier one to the same friend.
        invites.values().removeIf(invite -> invite.session == session && invite.to == friend);
        Instant created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Invite invite = new Invite(nextInviteId++, session, friend, created.toString(),
                created.plus(INVITE_LIFETIME));
        invites.put(invite.id, invite);
        return ok("{\"message\":\"Invited " + escapeJson(friend.username) + " to "
                + escapeJson(session.worldName) + ".\",\"invite_id\":" + invite.id + "}");
    }

    private Answer respondToInvite(Account caller, String body) {
        Invite invite = invites.get(jsonLong(body, "invite_id"));
        if (invite == null || invite.to != caller) {
            return new Answer(404, message("Could not find that world invite."));
        }
        invites.remove(invite.id);
        if (!jsonBoolean(body, "accept")) {
            return ok(message("Declined the invite to " + invite.session.worldName + "."));
        }
        return admit(caller, invite.session, "Joining " + invite.session.host.username + "'s world.");
    }

    /**
     * Issues a single-use join ticket for the session and answers with the join offer. The offer
     * is connection-ready once the host has published an address and port to reach it on.
     */
    private Answer admit(Account caller, HostedSession session, String message) {
        if (session.playerCount >= session.maxPlayers) {
            return new Answer(409, message("Could not join: " + session.host.username + "'s world is full."));
        }
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        Ticket ticket = new Ticket(HexFormat.of().formatHex(secret), session, caller,
                Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(TICKET_LIFETIME));
        tickets.put(ticket.value, ticket);
        boolean connectionReady = (!session.lanHost.isBlank() && session.lanPort > 0)
                || (!session.publicHost.isBlank() && session.publicPort > 0);
        return ok("{\"message\":\"" + escapeJson(message)
                + "\",\"ticket\":\"" + ticket.value
                + "\",\"ticket_expires_at\":\"" + ticket.expiresAt
                + "\",\"connection_ready\":" + connectionReady
                + ",\"session_id\":\"" + escapeJson(session.id)
                + "\",\"host_account_id\":\"" + escapeJson(session.host.id)
                + "\",\"host_username\":\"" + escapeJson(session.host.username)
                + "\",\"world_name\":\"" + escapeJson(session.worldName)
                + "\",\"access_mode\":\"" + escapeJson(session.accessMode)
                + "\",\"player_count\":" + session.playerCount
                + ",\"max_players\":" + session.maxPlayers
                + ",\"transport_lan_host\":\"" + escapeJson(session.lanHost)
                + "\",\"transport_lan_port\":" + session.lanPort
                + ",\"transport_host\":\"" + escapeJson(session.publicHost)
                + "\",\"transport_port\":" + session.publicPort
                + ",\"transport_method\":\"" + escapeJson(session.transportMethod) + "\"}");
    }

    /**
     * The host trades a joining player's ticket, once, for that player's profile.
     */
    private Answer consumeTicket(Account caller, String body, HttpExchange exchange) {
        HostedSession session = sessionsByHost.get(caller.id);
        if (session == null || !session.id.equals(jsonString(body, "session_id"))) {
            return new Answer(403, message("Could not check the ticket: that is not your hosted session."));
        }
        Ticket ticket = tickets.get(jsonString(body, "ticket"));
        if (ticket == null || ticket.session != session) {
            return new Answer(404, message("Could not find that join ticket."));
        }
        tickets.remove(ticket.value);
        return ok(profileJson(ticket.joiner, exchange));
    }

    /**
     * A joining player who cannot reach the host registers where the host can reach it instead,
     * with its caller address as the public host. Registering again with the same ticket replaces
     * the earlier endpoint.
     */
    private Answer registerReverse(Account caller, String body, HttpExchange exchange) throws IOException {
        Ticket ticket = tickets.get(jsonString(body, "ticket"));
        if (ticket == null || ticket.joiner != caller || !ticket.session.id.equals(jsonString(body, "session_id"))) {
            return new Answer(404, message("Could not register the reverse connection: the join ticket is not valid."));
        }
        ReverseRequest request = new ReverseRequest("reverse-" + nextReverseId++, ticket.session,
                jsonString(body, "transport_lan_host"), jsonInt(body, "transport_lan_port"),
                exchange.getRemoteAddress().getAddress().getHostAddress(), jsonInt(body, "transport_port"),
                ticketProof(ticket.value));
        reverseRequests.put(ticket.value, request);
        return ok("{\"message\":\"Reverse connection registered.\",\"request_id\":\"" + request.id + "\"}");
    }

    /**
     * Answers the host with the oldest open reverse request for its session, or a null request id.
     * A request stays open until its ticket is consumed or expires, so a failed attempt is retried.
     */
    private Answer pollReverse(Account caller, String body) {
        HostedSession session = sessionsByHost.get(caller.id);
        if (session == null || !session.id.equals(jsonString(body, "session_id"))) {
            return new Answer(403, message("Could not poll: that is not your hosted session."));
        }
        for (ReverseRequest request : reverseRequests.values()) {
            if (request.session == session) {
                return ok("{\"request_id\":\"" + request.id
                        + "\",\"ticket_proof\":\"" + request.ticketProof
                        + "\",\"transport_lan_host\":\"" + escapeJson(request.lanHost)
                        + "\",\"transport_lan_port\":" + request.lanPort
                        + ",\"transport_host\":\"" + escapeJson(request.publicHost)
                        + "\",\"transport_port\":" + request.publicPort + "}");
            }
        }
        return ok("{\"request_id\":null}");
    }

    /**
     * The proof the host shows the joining player: SHA-256 of the UTF-8 ticket as lowercase hex.
     */
    private static String ticketProof(String ticket) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(ticket.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    private void expireOldEntries() {
        Instant now = Instant.now();
        invites.values().removeIf(invite -> invite.expiresAt.isBefore(now));
        tickets.values().removeIf(ticket -> ticket.expiresAt.isBefore(now));
        // Consumed, expired and ended tickets take their reverse requests with them.
        reverseRequests.keySet().retainAll(tickets.keySet());
    }

    // ---- Helpers -----------------------------------------------------------------------------

    private boolean friends(Account first, Account second) {
        return friendships.contains(friendshipKey(first, second));
    }

    private static String friendshipKey(Account first, Account second) {
        return first.id.compareTo(second.id) < 0 ? first.id + "|" + second.id : second.id + "|" + first.id;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static Answer ok(String json) {
        return new Answer(200, json);
    }

    private static String message(String text) {
        return "{\"message\":\"" + escapeJson(text) + "\"}";
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String escapeJson(String value) {
        return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String jsonString(String json, String property) {
        Pattern pattern = Pattern.compile(
                "\"" + Pattern.quote(property) + "\"\\s*:\\s*(?:null|\"((?:\\\\.|[^\"\\\\])*)\")");
        Matcher matcher = pattern.matcher(json == null ? "" : json);
        return matcher.find() && matcher.group(1) != null
                ? matcher.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\")
                : "";
    }

    private static long jsonLong(String json, String property) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(property) + "\"\\s*:\\s*(-?[0-9]+)")
                .matcher(json == null ? "" : json);
        try {
            return matcher.find() ? Long.parseLong(matcher.group(1)) : 0L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static int jsonInt(String json, String property) {
        long value = jsonLong(json, property);
        return (int) Math.max(0L, Math.min(65535L, value));
    }

    private static boolean jsonBoolean(String json, String property) {
        return Pattern.compile("\"" + Pattern.quote(property) + "\"\\s*:\\s*true")
                .matcher(json == null ? "" : json).find();
    }

    private record Answer(int status, String json) {
    }

    private static final class Account {
        final String session;
        final String id;
        final String username;
        final Set<String> ownedCapes;
        String equippedCape = "";
        String activity = "offline";
        String worldName = "";
        int playerCount;
        String lastSeenAt = "";

        Account(String session, String id, String username, Set<String> ownedCapes) {
            this.session = session;
            this.id = id;
            this.username = username;
            this.ownedCapes = ownedCapes;
        }
    }

    private record FriendRequest(long id, Account from, Account to, String createdAt) {
    }

    private static final class HostedSession {
        final String id;
        final Account host;
        final String worldId;
        final int maxPlayers = HOSTED_MAX_PLAYERS;
        String worldName = "";
        String accessMode = "";
        int playerCount;
        String lanHost = "";
        int lanPort;
        String publicHost = "";
        int publicPort;
        String transportMethod = "";

        HostedSession(String id, Account host, String worldId) {
            this.id = id;
            this.host = host;
            this.worldId = worldId;
        }
    }

    private record Invite(long id, HostedSession session, Account to, String createdAt, Instant expiresAt) {
    }

    private record Ticket(String value, HostedSession session, Account joiner, Instant expiresAt) {
    }

    private record ReverseRequest(String id, HostedSession session, String lanHost, int lanPort,
                                  String publicHost, int publicPort, String ticketProof) {
    }
}
