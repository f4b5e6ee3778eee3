/*
 * Queues social requests on a single-thread executor. Each task sends authenticated JSON through
 * GameAuthentication, waits up to 20 seconds for the answer, and writes the results into volatile
 * fields that the game thread polls through snapshot(), statusMessage(), joinOffer() and the
 * hosting accessors. Any exception a task throws is caught in submit and becomes statusMessage.
 * pendingCalls counts queued and running tasks for busy(). Requests are built by string
 * concatenation with escapeJson, and answers are read with small regex helpers instead of a JSON
 * library.
 */
package com.weldanix.social;

import com.weldanix.auth.GameAuthentication;
import com.weldanix.world.WorldSettings;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Friends, presence, hosted sessions and world invites through the account service. Calls return
 * at once and run in order on one daemon thread, so presence updates reach the service in the
 * order the game made them. A failed call only changes the status message.
 */
public final class SocialService implements AutoCloseable {
    /**
     * This is the wait on the HTTP future in call. A timeout becomes an IOException whose message
     * submit shows.
     */
    private static final long REQUEST_TIMEOUT_SECONDS = 20L;
    /**
     * close returns after this wait even if tasks remain. Any task still running continues on the
     * daemon thread, which the JVM does not wait for at exit.
     */
    private static final long CLOSE_WAIT_SECONDS = 3L;
    private static final String NOT_HOSTING = "No world is being hosted.";

    private final GameAuthentication authentication;
    /**
     * One thread runs tasks first in, first out, so a snapshot reload queued after a request runs
     * after it. The thread is a daemon so that an unfinished call never keeps the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "voxel-social");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The counter is raised before execute and lowered in the task's finally block or on
     * rejection, so a call that never runs cannot leave it raised.
     */
    private final AtomicInteger pendingCalls = new AtomicInteger();
    /**
     * This is atomic so that takeJoinOffer's get-and-clear cannot lose an offer that the worker
     * sets at the same moment.
     */
    private final AtomicReference<MultiplayerJoinOffer> joinOffer =
            new AtomicReference<>(MultiplayerJoinOffer.empty());
    /**
     * loadSnapshot replaces this whole reference after parsing, so readers see either the previous
     * overview or the complete new one.
     */
    private volatile SocialSnapshot snapshot = SocialSnapshot.empty();
    private volatile String statusMessage = "";
    /**
     * A blank value means not hosting. Only worker tasks write it, and inviteFriend's task reads
     * it when it runs.
     */
    private volatile String hostedSessionId = "";
    private volatile String hostedSessionStatus = NOT_HOSTING;
    /**
     * The player count last published for the current world, or -1 outside a world. Written on
     * the game thread only.
     */
    private volatile int publishedPlayerCount = -1;

    public SocialService(GameAuthentication authentication) {
        this.authentication = authentication;
    }

    public SocialSnapshot snapshot() {
        return snapshot;
    }

    public String statusMessage() {
        return statusMessage;
    }

    public boolean busy() {
        return pendingCalls.get() > 0;
    }

    public void refresh() {
        submit(() -> {
            loadSnapshot();
            // The status is cleared only after a successful load. On failure, submit sets it to
            // the error instead.
            statusMessage = "";
        });
    }

    public void sendFriendRequest(String username) {
        // The name is trimmed before queueing. A null name becomes empty and is still sent, so any
        // rejection comes from the service's answer.
        String name = username == null ? "" : username.trim();
        submit(() -> {
            String body = call("POST", "social/friends/request.php",
                    "{\"username\":\"" + escapeJson(name) + "\"}");
            statusMessage = messageOr(body, "Friend request sent to " + name + ".");
            // The success message is set first. If the reload then fails, submit overwrites it
            // with the reload's error.
            loadSnapshot();
        });
    }

    public void respondToRequest(long requestId, boolean accept) {
        submit(() -> {
            String body = call("POST", "social/friends/respond.php",
                    "{\"request_id\":" + requestId + ",\"accept\":" + accept + "}");
            statusMessage = messageOr(body, accept ? "Friend request accepted." : "Friend request declined.");
            loadSnapshot();
        });
    }

    public void removeFriend(String accountId) {
        submit(() -> {
            String body = call("POST", "social/friends/remove.php",
                    "{\"account_id\":\"" + escapeJson(accountId) + "\"}");
            statusMessage = messageOr(body, "Friend removed.");
            loadSnapshot();
        });
    }

    public void inviteFriend(String accountId) {
        submit(() -> {
            // hostedSessionId is read when the task runs, not when this method is called, so an
            // invite queued after setWorldPresence uses the session id that call stored.
            String body = call("POST", "social/invites/send.php",
                    "{\"account_id\":\"" + escapeJson(accountId)
                            + "\",\"session_id\":\"" + escapeJson(hostedSessionId) + "\"}");
            statusMessage = messageOr(body, "World invite sent.");
        });
    }

    /**
     * Accepting trades the invite for a join offer, which VoxelGame takes once it is
     * connection-ready.
     */
    public void respondToWorldInvite(long inviteId, boolean accept) {
        submit(() -> {
            String body = call("POST", "social/invites/respond.php",
                    "{\"invite_id\":" + inviteId + ",\"accept\":" + accept + "}");
            if (accept) {
                // The accept answer carries the join details. The invite list is reloaded after
                // either answer.
                acceptOffer(body);
            } else {
                statusMessage = messageOr(body, "World invite declined.");
            }
            loadSnapshot();
        });
    }

    public void joinFriend(String accountId) {
        // There is no snapshot reload here; only the join offer and statusMessage change.
        submit(() -> acceptOffer(call("POST", "social/join.php",
                "{\"account_id\":\"" + escapeJson(accountId) + "\"}")));
    }

    public MultiplayerJoinOffer joinOffer() {
        return joinOffer.get();
    }

    /**
     * Hands the offer out once: later calls see the empty offer until a new one arrives.
     */
    public MultiplayerJoinOffer takeJoinOffer() {
        // For example, two takes in a row return the stored offer and then the empty one.
        return joinOffer.getAndSet(MultiplayerJoinOffer.empty());
    }

    public void setMainMenuPresence() {
        // This is cleared at once on the game thread, so updateWorldPlayerCount stops queueing
        // updates before the presence call has even run.
        publishedPlayerCount = -1;
        submit(() -> {
            hostedSessionId = "";
            hostedSessionStatus = NOT_HOSTING;
            // The hosting fields are cleared before sending, so they read as not hosting even if
            // this call fails.
            call("POST", "social/presence.php", "{\"activity\":\"main_menu\"}");
        });
    }

    /**
     * A world open to friends or by invitation is published as a hosted session, reached on the
     * given LAN address and ports; an offline world ends any hosted session.
     */
    public void setWorldPresence(String worldId, String worldName, int playerCount,
                                 WorldSettings.MultiplayerMode multiplayerMode, String lanHost,
                                 int lanPort, int publicPort, String transportMethod) {
        // This is set before queueing so that the next frame's updateWorldPlayerCount compares
        // against this count and does not resend it.
        publishedPlayerCount = playerCount;
        // The request text is built on the game thread, so the task sends the values as they were
        // at call time. transportMethodApi maps the method name to the service's spelling.
        String request = ("{\"activity\":\"in_world\",\"world_id\":\"%s\",\"world_name\":\"%s\",\"player_count\":%d,"
                + "\"multiplayer_mode\":\"%s\",\"transport_lan_host\":\"%s\",\"transport_lan_port\":%d,"
                + "\"transport_port\":%d,\"transport_method\":\"%s\"}").formatted(
                escapeJson(worldId), escapeJson(worldName), playerCount, multiplayerMode.apiValue(),
                escapeJson(lanHost), lanPort, publicPort, transportMethodApi(transportMethod));
        submit(() -> {
            try {
                String body = call("POST", "social/presence.php", request);
                // A missing, null or blank session_id gives NOT_HOSTING. Otherwise, the status
                // names the world and whether it is hosted for friends or by invitation.
                hostedSessionId = jsonString(body, "session_id");
                hostedSessionStatus = hostedSessionId.isBlank()
                        ? NOT_HOSTING
                        : multiplayerMode == WorldSettings.MultiplayerMode.FRIENDS
                        ? "Hosting " + worldName + " for friends."
                        : "Hosting " + worldName + " by invitation.";
            } catch (Exception exception) {
                // Hosting state is cleared on failure, then the exception is rethrown so that
                // submit still replaces statusMessage with the error text.
                hostedSessionId = "";
                hostedSessionStatus = "Could not publish the hosted world.";
                throw exception;
            }
        });
    }

    /**
     * For a world joined from another host: shown to friends, never hosted from here.
     */
    public void setJoinedWorldPresence(String worldName, int playerCount) {
        publishedPlayerCount = playerCount;
        String request = "{\"activity\":\"in_world\",\"world_name\":\"" + escapeJson(worldName)
                + "\",\"player_count\":" + playerCount + "}";
        submit(() -> {
            // This drops any session id left from a world that was hosted earlier, before
            // announcing the joined world.
            hostedSessionId = "";
            hostedSessionStatus = NOT_HOSTING;
            call("POST", "social/presence.php", request);
        });
    }

    /**
     * Called every world frame; only a changed count inside a world is sent.
     */
    public void updateWorldPlayerCount(int count) {
        // A negative value means outside a world or after close, so nothing is sent. An unchanged
        // count is skipped, so per-frame calls queue at most one request per change.
        if (publishedPlayerCount < 0 || publishedPlayerCount == count) {
            return;
        }
        // The count is stored before the call succeeds. A failed update is not retried until the
        // count changes again.
        publishedPlayerCount = count;
        submit(() -> call("POST", "social/presence/players.php", "{\"player_count\":" + count + "}"));
    }

    public boolean hostingSession() {
        return !hostedSessionId.isBlank();
    }

    public String hostedSessionId() {
        return hostedSessionId;
    }

    public String hostedSessionStatus() {
        return hostedSessionStatus;
    }

    /**
     * Signs the presence off and waits a short while for queued calls before stopping the thread.
     */
    @Override
    public void close() {
        publishedPlayerCount = -1;
        // The offline call is queued behind every pending call, so it is sent last. The -1 above
        // stops player-count updates in the meantime.
        submit(() -> call("POST", "social/presence.php", "{\"activity\":\"offline\"}"));
        // shutdown still runs the queued tasks but rejects new ones, and submit drops those
        // rejections.
        worker.shutdown();
        try {
            worker.awaitTermination(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so that the caller's thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void submit(SocialCall call) {
        // The counter is raised before execute, so busy() is true from the moment a call is
        // queued.
        pendingCalls.incrementAndGet();
        try {
            worker.execute(() -> {
                try {
                    call.run();
                } catch (Exception exception) {
                    // Only the latest failure is kept. An exception without a message shows the
                    // generic text instead.
                    statusMessage = exception.getMessage() == null
                            ? "Could not reach social services."
                            : exception.getMessage();
                } finally {
                    pendingCalls.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException exception) {
            // After close, the executor rejects tasks, so the call is dropped and the counter is
            // lowered back.
            pendingCalls.decrementAndGet();
        }
    }

    /**
     * Returns the body of a 2xx answer. The service's message for any other answer, or the reason
     * the service could not be reached, becomes the exception's message.
     */
    private String call(String method, String path, String json) throws Exception {
        HttpResponse<String> response;
        try {
            response = authentication.sendAuthenticatedJson(path, method, json)
                    .get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException exception) {
            // An ExecutionException wraps the transport failure, and readableMessage reports its
            // deepest cause. Other exceptions from get reach submit's catch directly.
            throw new IOException("Could not reach social services: " + readableMessage(exception), exception);
        }
        // For a non-2xx answer, the service's "message" field is used when present. Otherwise the
        // text reads, for example, "Could not complete the social request (HTTP 403).".
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException(messageOr(response.body(),
                    "Could not complete the social request (HTTP " + response.statusCode() + ")."));
        }
        return response.body();
    }

    private void acceptOffer(String body) {
        // Each missing or null field becomes "", 0 or false, through the readers below.
        MultiplayerJoinOffer offer = new MultiplayerJoinOffer(
                jsonString(body, "ticket"),
                jsonString(body, "ticket_expires_at"),
                jsonBoolean(body, "connection_ready"),
                jsonString(body, "session_id"),
                jsonString(body, "host_account_id"),
                jsonString(body, "host_username"),
                jsonString(body, "world_name"),
                jsonString(body, "access_mode"),
                jsonInt(body, "player_count"),
                jsonInt(body, "max_players"),
                jsonString(body, "transport_lan_host"),
                jsonInt(body, "transport_lan_port"),
                jsonString(body, "transport_host"),
                jsonInt(body, "transport_port"),
                jsonString(body, "transport_method"));
        joinOffer.set(offer);
        // The offer is stored even when it is not connection-ready. Only the status text differs.
        statusMessage = offer.connectionReady()
                ? messageOr(body, "Joining " + offer.hostUsername() + "'s world.")
                : offer.hostUsername() + "'s world has no address to connect to yet. Try again in a moment.";
    }

    private void loadSnapshot() throws Exception {
        String body = call("GET", "social/overview.php", "");
        List<SocialFriend> friends = new ArrayList<>();
        for (String item : jsonObjects(body, "friends")) {
            friends.add(new SocialFriend(
                    jsonString(item, "account_id"),
                    jsonString(item, "username"),
                    jsonBoolean(item, "online"),
                    jsonString(item, "activity"),
                    jsonString(item, "world_name"),
                    jsonInt(item, "player_count"),
                    jsonBoolean(item, "joinable"),
                    jsonString(item, "multiplayer_session_id"),
                    jsonString(item, "multiplayer_access_mode"),
                    jsonString(item, "last_seen_at")));
        }
        List<WorldInvite> invites = new ArrayList<>();
        for (String item : jsonObjects(body, "world_invites")) {
            invites.add(new WorldInvite(
                    jsonLong(item, "invite_id"),
                    jsonString(item, "session_id"),
                    jsonString(item, "host_account_id"),
                    jsonString(item, "host_username"),
                    jsonString(item, "world_name"),
                    jsonString(item, "access_mode"),
                    jsonInt(item, "player_count"),
                    jsonInt(item, "max_players"),
                    jsonString(item, "created_at"),
                    jsonString(item, "expires_at")));
        }
        // The snapshot is assigned only after every list has parsed, so it is never half-filled.
        snapshot = new SocialSnapshot(friends, requests(body, "incoming_requests"),
                requests(body, "outgoing_requests"), invites);
    }

    private static List<SocialRequest> requests(String json, String property) {
        List<SocialRequest> requests = new ArrayList<>();
        for (String item : jsonObjects(json, property)) {
            requests.add(new SocialRequest(
                    jsonLong(item, "request_id"),
                    jsonString(item, "account_id"),
                    jsonString(item, "username"),
                    jsonString(item, "created_at")));
        }
        return requests;
    }

    private static String transportMethodApi(String method) {
        // Null or unrecognized methods map to manual. Both NAT-PMP spellings are accepted.
        return switch (method == null ? "" : method.trim().toUpperCase(Locale.ROOT)) {
            case "UPNP" -> "upnp";
            case "PCP" -> "pcp";
            case "NAT-PMP", "NAT_PMP" -> "nat_pmp";
            default -> "manual";
        };
    }

    private static String messageOr(String json, String fallback) {
        String message = jsonString(json, "message");
        // A missing, null or blank message field falls back to the given text.
        return message.isBlank() ? fallback : message;
    }

    private static String readableMessage(Exception exception) {
        Throwable current = exception;
        // The loop walks to the deepest cause. For example, an ExecutionException wrapping a
        // connection error reports the connection error's message.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        // When the root cause has no message, its simple class name is shown instead.
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    private static String escapeJson(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. For example, a"b becomes a\"b.
        return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String jsonString(String json, String property) {
        // The pattern matches the property anywhere in the text, nested objects included, as a
        // quoted string or null. Group 1 takes escape pairs whole, so an escaped quote does not
        // end the value.
        Pattern pattern = Pattern.compile(
                "\"" + Pattern.quote(property) + "\"\\s*:\\s*(?:null|\"((?:\\\\.|[^\"\\\\])*)\")"
        );
        Matcher matcher = pattern.matcher(json == null ? "" : json);
        // The first occurrence wins. A null value leaves group 1 empty and gives "".
        return matcher.find() && matcher.group(1) != null ? unescapeJson(matcher.group(1)) : "";
    }

    private static long jsonLong(String json, String property) {
        // Only unsigned digit runs are captured. A negative or fractional value, or null, yields
        // 0.
        Pattern pattern = Pattern.compile("\"" + Pattern.quote(property) + "\"\\s*:\\s*(?:null|([0-9]+))");
        Matcher matcher = pattern.matcher(json == null ? "" : json);
        if (!matcher.find() || matcher.group(1) == null) {
            return 0L;
        }
        try {
            // A run of digits too large for a long, such as 20 digits, throws here and gives 0.
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static int jsonInt(String json, String property) {
        // The value is capped at Integer.MAX_VALUE; for example, 3000000000 becomes 2147483647.
        // jsonLong never returns a negative number, so the result is never negative.
        return (int) Math.min(Integer.MAX_VALUE, jsonLong(json, property));
    }

    private static boolean jsonBoolean(String json, String property) {
        // Only a literal true counts. false, null, a missing property or a quoted "true" all give
        // false.
        return Pattern.compile("\"" + Pattern.quote(property) + "\"\\s*:\\s*true")
                .matcher(json == null ? "" : json).find();
    }

    /**
     * Splits the array under the property into the text of its objects, for the readers above.
     * Braces inside string values do not count.
     */
    private static List<String> jsonObjects(String json, String property) {
        List<String> objects = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(property) + "\"\\s*:\\s*\\[")
                .matcher(json == null ? "" : json);
        if (!matcher.find()) {
            return objects;
        }
        // depth counts open braces, and start marks where the current top-level object began.
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int index = matcher.end(); index < json.length(); index++) {
            char next = json.charAt(index);
            if (inString) {
                // The character after a backslash is skipped, so an escaped quote does not end the
                // string.
                if (next == '\\') index++;
                else if (next == '"') inString = false;
            } else if (next == '"') {
                inString = true;
            } else if (next == '{') {
                // Only the outermost opening brace records start, so nested objects stay inside
                // their parent's text.
                if (depth++ == 0) start = index;
            } else if (next == '}') {
                // When depth returns to zero, the complete top-level object is added, from its
                // opening brace through this closing brace.
                if (--depth == 0) objects.add(json.substring(start, index + 1));
            } else if (next == ']' && depth == 0) {
                // Only a bracket outside every object ends the array. For example,
                // "friends":[{"a":{"b":1}},{"c":"}"}] yields two objects.
                break;
            }
        }
        return objects;
    }

    private static String unescapeJson(String value) {
        // Only \/, \" and \\ are turned back into characters. Other escapes such as \n remain as
        // written.
        return value.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Unlike Runnable, a SocialCall may throw checked exceptions, which submit catches.
     */
    @FunctionalInterface
    private interface SocialCall {
        void run() throws Exception;
    }
}
