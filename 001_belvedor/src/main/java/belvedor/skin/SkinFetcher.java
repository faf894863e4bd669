package belvedor.skin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import belvedor.BelveDorMod;

/**
 * Turns a player name or an image URL into a signed skin, off the server thread. A name goes
 * through the Mojang profile and session APIs, a URL through the MineSkin API. Each service's
 * base address can be pointed elsewhere with a system property (belvedor.mojangApi,
 * belvedor.sessionServer, belvedor.mineskinApi).
 */
public final class SkinFetcher {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private static final String USER_AGENT = "belvedor-skin-fetcher";

    private SkinFetcher() {}

    /**
     * Completes with the skin, or fails with an exception whose message says what went wrong
     * (the caller shows it to the player).
     */
    public static CompletableFuture<SkinData> fetch(String nameOrUrl, boolean slim) {
        // Starting from a completed future means even a bad base address fails the future
        // instead of throwing here.
        String lower = nameOrUrl.toLowerCase(Locale.ROOT);
        boolean url = lower.startsWith("http://") || lower.startsWith("https://");
        CompletableFuture<SkinData> result = CompletableFuture.completedFuture(nameOrUrl)
                .thenCompose(input -> url ? fromMineSkin(input, slim) : fromPlayer(input))
                .thenApply(skin -> {
                    skin.slim = slim;
                    return skin;
                });
        result.whenComplete((skin, err) -> {
            if (err != null) {
                Throwable cause = err.getCause() != null ? err.getCause() : err;
                BelveDorMod.LOGGER.warn("Could not fetch skin {}: {}", nameOrUrl, cause.getMessage());
            }
        });
        return result;
    }

    /** Name -> profile id (Mojang API) -> signed textures property (session server). */
    private static CompletableFuture<SkinData> fromPlayer(String name) {
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        HttpRequest lookup = get(base("belvedor.mojangApi", "https://api.mojang.com")
                + "/users/profiles/minecraft/" + encoded);
        return send(lookup).thenCompose(resp -> {
            // Mojang answers 204 or 404 for a name nobody has.
            if (resp.statusCode() == 204 || resp.statusCode() == 404) {
                throw new IllegalStateException("No player named " + name);
            }
            String id = read(resp, "Mojang API", reply -> reply.get("id").getAsString());
            return send(get(base("belvedor.sessionServer", "https://sessionserver.mojang.com")
                    + "/session/minecraft/profile/" + id + "?unsigned=false"));
        }).thenApply(resp -> {
            if (resp.statusCode() == 204 || resp.statusCode() == 404) {
                throw new IllegalStateException("No profile for player " + name);
            }
            SkinData skin = read(resp, "Session server", reply -> {
                for (JsonElement e : reply.getAsJsonArray("properties")) {
                    JsonObject prop = e.getAsJsonObject();
                    if ("textures".equals(prop.get("name").getAsString())) {
                        JsonElement sig = prop.get("signature");
                        return new SkinData(name, prop.get("value").getAsString(),
                                sig == null || sig.isJsonNull() ? null : sig.getAsString());
                    }
                }
                return null;
            });
            if (skin == null) {
                throw new IllegalStateException("Player " + name + " has no skin");
            }
            return skin;
        });
    }

    /** Image URL -> MineSkin generates and signs a texture for it. */
    private static CompletableFuture<SkinData> fromMineSkin(String url, boolean slim) {
        JsonObject body = new JsonObject();
        body.addProperty("url", url);
        body.addProperty("variant", slim ? "slim" : "classic");
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(
                        base("belvedor.mineskinApi", "https://api.mineskin.org") + "/generate/url"))
                .timeout(Duration.ofSeconds(60))
                .header("User-Agent", USER_AGENT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        String key = BelveDorMod.config().mineskinApiKey;
        if (key != null && !key.isBlank()) {
            req.header("Authorization", "Bearer " + key.trim());
        }
        return send(req.build()).thenApply(resp -> read(resp, "MineSkin", reply -> {
            JsonObject texture = reply.getAsJsonObject("data").getAsJsonObject("texture");
            return new SkinData(url, texture.get("value").getAsString(), texture.get("signature").getAsString());
        }));
    }

    /** The base address from its system property (trailing slash dropped), or the real service. */
    private static String base(String property, String fallback) {
        String base = System.getProperty(property, fallback);
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static HttpRequest get(String uri) {
        return HttpRequest.newBuilder(URI.create(uri))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", USER_AGENT)
                .GET().build();
    }

    /** Sends the request; a transport failure becomes "Could not reach <host>: <reason>". */
    private static CompletableFuture<HttpResponse<String>> send(HttpRequest request) {
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((resp, err) -> {
            if (err == null) {
                return resp;
            }
            Throwable cause = err instanceof CompletionException && err.getCause() != null ? err.getCause() : err;
            throw new IllegalStateException("Could not reach " + request.uri().getAuthority() + ": " + reason(cause));
        });
    }

    /** The first message along the cause chain; a refused connection often has none, then its type. */
    private static String reason(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t.getMessage() != null) {
                return t.getMessage();
            }
        }
        return error.getClass().getSimpleName();
    }

    /**
     * Reads a JSON reply. A refusal is reported with the service's own "error" or "errorMessage"
     * text, a reply without the expected fields as an unexpected answer.
     */
    private static <T> T read(HttpResponse<String> resp, String service, Function<JsonObject, T> extract) {
        JsonObject reply;
        try {
            reply = JsonParser.parseString(resp.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            reply = new JsonObject();
        }
        if (resp.statusCode() != 200) {
            JsonElement error = reply.has("error") ? reply.get("error") : reply.get("errorMessage");
            throw new IllegalStateException(service + ": " + (error != null && error.isJsonPrimitive()
                    ? error.getAsString() : "HTTP " + resp.statusCode()));
        }
        try {
            return extract.apply(reply);
        } catch (RuntimeException e) {
            throw new IllegalStateException(service + " gave an unexpected answer");
        }
    }
}
