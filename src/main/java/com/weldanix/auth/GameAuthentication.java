package com.weldanix.auth;

import com.weldanix.cosmetic.CapeType;
import com.weldanix.cosmetic.CapeWardrobe;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client of the game's account web service. The launcher hands the account session to the game
 * as "--session TOKEN", and "--account-service URL" names the service; no host is built in, so
 * without either argument sign-in fails with a status message. start() signs in in the
 * background, and every later request carries the session as a bearer token.
 */
public final class GameAuthentication implements AutoCloseable {
    public enum State {
        NOT_STARTED,
        AUTHENTICATING,
        AUTHENTICATED,
        FAILED
    }

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

    private final String session;
    private final URI serviceUri;
    private final String serviceProblem;
    private final BuildPolicy buildPolicy;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final AtomicReference<State> state = new AtomicReference<>(State.NOT_STARTED);
    private volatile String statusMessage = "Not signed in.";
    private volatile String accountId = "";
    private volatile String username = "";
    private volatile BufferedImage accountSkin;
    private volatile CapeWardrobe capeWardrobe = CapeWardrobe.empty();

    private GameAuthentication(String session, String serviceAddress, BuildPolicy buildPolicy) {
        this.session = session;
        this.buildPolicy = buildPolicy;
        URI uri = null;
        String problem = "";
        if (serviceAddress.isBlank()) {
            problem = "No account service is configured. Start the game with --account-service <address>.";
        } else {
            try {
                // A trailing slash makes relative paths such as "account/capes.php" resolve below
                // the configured address instead of replacing its last segment.
                uri = URI.create(serviceAddress.endsWith("/") ? serviceAddress : serviceAddress + "/");
                if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                    uri = null;
                }
            } catch (IllegalArgumentException ignored) {
                uri = null;
            }
            if (uri == null) {
                problem = "The account service address is not a valid http(s) address.";
            }
        }
        this.serviceUri = uri;
        this.serviceProblem = problem;
    }

    /**
     * Reads "--session TOKEN" and "--account-service URL" from the program arguments. Other
     * arguments are ignored.
     */
    public static GameAuthentication create(String[] arguments) {
        String session = "";
        String serviceAddress = "";
        for (int index = 0; arguments != null && index + 1 < arguments.length; index++) {
            if ("--session".equals(arguments[index])) {
                session = arguments[++index].trim();
            } else if ("--account-service".equals(arguments[index])) {
                serviceAddress = arguments[++index].trim();
            }
        }
        return new GameAuthentication(session, serviceAddress, BuildPolicy.load());
    }

    /**
     * Only the first call signs in. The profile, skin and wardrobe are stored before the state
     * becomes AUTHENTICATED, so a reader that sees AUTHENTICATED also sees them.
     */
    public void start() {
        if (!state.compareAndSet(State.NOT_STARTED, State.AUTHENTICATING)) {
            return;
        }
        if (serviceUri == null) {
            fail(serviceProblem);
            return;
        }
        if (session.isBlank()) {
            fail("No account session was given. Start Voxel 2 from the launcher to sign in.");
            return;
        }
        statusMessage = "Authenticating with the account service...";
        send("auth/session.php", "POST", "{}").thenCompose(response -> {
            String body = response.body();
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new CompletionException(new ServiceAnswer(responseMessage(body,
                        "The account service refused the sign-in (HTTP " + response.statusCode() + ").")));
            }
            String profileId = jsonString(body, "id");
            String profileName = jsonString(body, "username");
            if (profileId.isBlank() || profileName.isBlank()) {
                throw new CompletionException(new ServiceAnswer("The account service returned an incomplete profile."));
            }
            CapeWardrobe wardrobe = wardrobeFrom(body);
            // A skin that cannot be loaded leaves the game's default skin in place.
            return downloadAccountSkin(jsonString(body, "skin_url"))
                    .exceptionally(exception -> null)
                    .thenAccept(skin -> {
                        accountId = profileId;
                        username = profileName;
                        accountSkin = skin;
                        capeWardrobe = wardrobe;
                        statusMessage = "Signed in as " + profileName + ".";
                        state.set(State.AUTHENTICATED);
                    });
        }).exceptionally(exception -> {
            Throwable cause = exception instanceof CompletionException && exception.getCause() != null
                    ? exception.getCause()
                    : exception;
            // The service's own answer is shown as it is; anything else means it was not reached.
            fail(cause instanceof ServiceAnswer
                    ? cause.getMessage()
                    : cause instanceof ConnectException
                    ? "Could not reach the account service at " + serviceUri + "."
                    : "Could not reach the account service: " + readableMessage(cause));
            return null;
        });
    }

    public State state() {
        return state.get();
    }

    public boolean authenticated() {
        return state.get() == State.AUTHENTICATED;
    }

    public String statusMessage() {
        return statusMessage;
    }

    public String username() {
        return username;
    }

    public String accountId() {
        return accountId;
    }

    /**
     * Null until signed in, and when the account's skin could not be loaded.
     */
    public BufferedImage accountSkin() {
        return accountSkin;
    }

    public CapeWardrobe capeWardrobe() {
        return capeWardrobe;
    }

    public CapeType equippedCape() {
        return capeWardrobe.equippedCape();
    }

    /**
     * Follows the build policy only. It marks the build in the window title and world folder and
     * lets nothing past sign-in.
     */
    public boolean developerBuild() {
        return buildPolicy.developerBypassAllowed();
    }

    public CompletableFuture<CapeWardrobe> refreshCapes() {
        return sendAuthenticatedJson("account/capes.php", "GET", "").thenApply(this::acceptWardrobe);
    }

    /**
     * The service decides: the stored wardrobe changes only to the one it answers with, and a
     * refused cape completes the future exceptionally.
     */
    public CompletableFuture<CapeWardrobe> equipCape(CapeType cape) {
        return sendAuthenticatedJson(
                "account/capes/equip.php",
                "POST",
                "{\"equipped_cape\":\"" + escapeJson(cape.code()) + "\"}"
        ).thenApply(this::acceptWardrobe);
    }

    /**
     * Paths are relative to the account service address. Only a signed-in session may send; a
     * 401 answer afterwards means the session has ended and moves the state to FAILED.
     */
    public CompletableFuture<HttpResponse<String>> sendAuthenticatedJson(String path, String method, String json) {
        if (!authenticated()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Sign-in is required for online features."));
        }
        return send(path, method, json).thenApply(response -> {
            if (response.statusCode() == 401 && state.get() == State.AUTHENTICATED) {
                fail(responseMessage(response.body(), "Your account session has ended. Sign in through the launcher again."));
            }
            return response;
        });
    }

    /**
     * A blank address means the account has no skin and completes with null. Relative addresses
     * resolve against the account service. The session is not sent with skin downloads.
     */
    public CompletableFuture<BufferedImage> downloadAccountSkin(String url) {
        if (url == null || url.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        HttpRequest request;
        try {
            URI skinUri = serviceUri == null ? URI.create(url.trim()) : serviceUri.resolve(url.trim());
            request = HttpRequest.newBuilder(skinUri).timeout(REQUEST_TIMEOUT).GET().build();
        } catch (IllegalArgumentException exception) {
            return CompletableFuture.failedFuture(new IOException("The account skin address is not valid.", exception));
        }
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new CompletionException(new IOException(
                        "Could not download the account skin (HTTP " + response.statusCode() + ")."));
            }
            BufferedImage skin;
            try {
                skin = ImageIO.read(new ByteArrayInputStream(response.body()));
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
            if (skin == null || skin.getWidth() != 64 || skin.getHeight() != 64) {
                throw new CompletionException(new IOException("The account skin is not a 64x64 image."));
            }
            return skin;
        });
    }

    @Override
    public void close() {
        httpClient.shutdownNow();
    }

    private CompletableFuture<HttpResponse<String>> send(String path, String method, String json) {
        HttpRequest request = HttpRequest.newBuilder(serviceUri.resolve(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + session)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .method(method, json == null || json.isEmpty()
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private CapeWardrobe acceptWardrobe(HttpResponse<String> response) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new CompletionException(new IOException(responseMessage(response.body(),
                    "The cape wardrobe request failed (HTTP " + response.statusCode() + ").")));
        }
        CapeWardrobe wardrobe = wardrobeFrom(response.body());
        capeWardrobe = wardrobe;
        return wardrobe;
    }

    /**
     * The message is stored before the state, so a reader that sees FAILED reads this message.
     */
    private void fail(String message) {
        statusMessage = message;
        state.set(State.FAILED);
    }

    private static CapeWardrobe wardrobeFrom(String json) {
        return CapeWardrobe.fromCodes(
                jsonString(json, "owned_cape_codes"),
                jsonString(json, "equipped_cape"),
                jsonString(json, "equipped_cape_counts")
        );
    }

    private static String readableMessage(Throwable exception) {
        Throwable current = exception;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    private static String escapeJson(String value) {
        return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String jsonString(String json, String property) {
        Pattern pattern = Pattern.compile(
                "\"" + Pattern.quote(property) + "\"\\s*:\\s*(?:null|\"((?:\\\\.|[^\"\\\\])*)\")"
        );
        Matcher matcher = pattern.matcher(json == null ? "" : json);
        return matcher.find() && matcher.group(1) != null ? unescapeJson(matcher.group(1)) : "";
    }

    private static String responseMessage(String json, String fallback) {
        String message = jsonString(json, "message");
        return message.isBlank() ? fallback : message;
    }

    private static String unescapeJson(String value) {
        return value.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * An error the account service answered with, as opposed to one reaching it.
     */
    private static final class ServiceAnswer extends IOException {
        private ServiceAnswer(String message) {
            super(message);
        }
    }
}
