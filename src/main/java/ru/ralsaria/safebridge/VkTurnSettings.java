/*
 * Holds the TURN relay and gateway parameters a tunnel needs, built either from pasted text or
 * from stored JSON. parse accepts a JSON object or free-form "key=value" / "key: value" lines with
 * many key aliases, parseJson reads JSON with its own alias lists, and both end in the
 * constructor, which trims strings and copies the password. toJson writes snake_case keys that
 * parseJson accepts, so a saved object reads back with the same values, expiry included as an
 * absolute time. readinessError judges whether the values are usable, redactedSummary describes
 * them without credentials, and close wipes the password array.
 */
package ru.ralsaria.safebridge;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

import ru.ralsaria.safebridge.turntransport.TurnEndpoint;
import ru.ralsaria.safebridge.turntransport.TurnNetworkProtocol;

/**
 * All fields are final except the password array, which close zeroes and replaces; callers only
 * ever receive clones of it through passwordCopy.
 */
final class VkTurnSettings implements AutoCloseable {
    /**
     * Shared result for blank or unusable input; with an empty host and link, readinessError
     * reports a missing TURN server for it.
     */
    static final VkTurnSettings EMPTY = new VkTurnSettings("", 0, TurnNetworkProtocol.UDP, "", new char[0], "", "", 0L, "", 0, "");

    final String turnHost;
    final int turnPort;
    final TurnNetworkProtocol protocol;
    final String username;
    private char[] password;
    final String realmHint;
    final String sessionId;
    /**
     * Absolute wall-clock time in milliseconds; 0 or less means no expiry in readinessError and
     * redactedSummary.
     */
    final long expiresAtEpochMs;
    final String gatewayHost;
    final int gatewayPort;
    final String sourceLink;

    /**
     * Null strings become empty and every string is trimmed, so later checks only need isEmpty; a
     * null protocol becomes UDP, and the password is cloned so the caller's array and this one can
     * be wiped separately.
     */
    VkTurnSettings(String turnHost, int turnPort, TurnNetworkProtocol protocol, String username, char[] password, String realmHint, String sessionId, long expiresAtEpochMs, String gatewayHost, int gatewayPort, String sourceLink) {
        this.turnHost = clean(turnHost);
        this.turnPort = turnPort;
        this.protocol = protocol == null ? TurnNetworkProtocol.UDP : protocol;
        this.username = clean(username);
        this.password = password == null ? new char[0] : password.clone();
        this.realmHint = clean(realmHint);
        this.sessionId = clean(sessionId);
        this.expiresAtEpochMs = expiresAtEpochMs;
        this.gatewayHost = clean(gatewayHost);
        this.gatewayPort = gatewayPort;
        this.sourceLink = clean(sourceLink);
    }

    /** Разбирает настройки VK TURN: JSON или строки вида ключ=значение. */
    static VkTurnSettings parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return EMPTY;
        }
        String text = raw.trim();
        // Text starting with a brace is handled only as JSON: any JSON error returns EMPTY rather
        // than falling back to line parsing, whereas fromJson lets the error reach its caller.
        if (text.startsWith("{")) {
            try {
                return parseJson(text);
            } catch (Exception error) {
                return EMPTY;
            }
        }
        String turn = "";
        int turnPort = 0;
        String user = "";
        String pass = "";
        String realm = "";
        String session = "";
        long expires = 0L;
        String gateway = "";
        int gatewayPort = 0;
        String sourceLink = "";
        TurnNetworkProtocol protocol = TurnNetworkProtocol.UDP;
        // Lines are read in order and a later key overwrites an earlier one, so "turn=a:3479"
        // followed by "host=b" gives host b with port 3479.
        String[] lines = text.split("\\R");
        for (String line : lines) {
            String value = line.trim();
            if (value.isEmpty() || value.startsWith("#")) {
                continue;
            }
            // A bare call link has no key, so it is recognised before separator parsing. Otherwise
            // its "https:" would be split off as a key. Of a keyed line such as "call_link=<link>",
            // only the link is kept.
            if (looksLikeVkCallLink(value)) {
                sourceLink = value.replaceFirst("(?i)^[a-z_-]+\\s*[=:](?!//)\\s*", "");
                continue;
            }
            // '=' is tried first so values may contain colons, as in "turn=host:3478"; with no
            // '=', the first ':' splits, so "turn: host:3478" still gives key turn and value
            // host:3478.
            int separator = value.indexOf('=');
            if (separator < 0) {
                separator = value.indexOf(':');
            }
            if (separator < 0) {
                continue;
            }
            // Keys are compared in lower case with hyphens turned into underscores, so "Turn-User"
            // matches turn_user and "turnUser" matches turnuser.
            String key = value.substring(0, separator).trim().toLowerCase(Locale.ROOT).replace('-', '_');
            String item = value.substring(separator + 1).trim();
            switch (key) {
                case "turn":
                case "turn_addr":
                case "turnaddr":
                case "turn_server":
                case "turnserver":
                case "turn_endpoint":
                case "server": {
                    // A combined address sets host and port together; with no port part it resets
                    // the port to 3478.
                    HostPort endpoint = parseHostPort(item, 3478);
                    turn = endpoint.host;
                    turnPort = endpoint.port;
                    break;
                }
                case "protocol":
                case "transport":
                    protocol = "tcp".equalsIgnoreCase(item) ? TurnNetworkProtocol.TCP : TurnNetworkProtocol.UDP;
                    break;
                case "turn_user":
                case "turnuser":
                case "username":
                case "user":
                case "login":
                    user = item;
                    break;
                case "turn_pass":
                case "turnpass":
                case "password":
                case "pass":
                case "credential":
                    pass = item;
                    break;
                case "realm":
                    realm = item;
                    break;
                case "session_id":
                case "session":
                    session = item;
                    break;
                case "expires_at_ms":
                    // Unparsable text leaves 0, which means no expiry.
                    expires = parseLong(item, 0L);
                    break;
                case "turn_host":
                case "host":
                    turn = item;
                    break;
                case "turn_port":
                case "port":
                    // Non-numeric or out-of-range ports fall back to 3478, for example
                    // "port=70000" gives 3478.
                    turnPort = parsePort(item, 3478);
                    break;
                case "gateway":
                case "gateway_addr":
                case "gatewayaddr":
                case "peer": {
                    HostPort endpoint = parseHostPort(item, 56000);
                    gateway = endpoint.host;
                    gatewayPort = endpoint.port;
                    break;
                }
                case "gateway_host":
                case "peer_host":
                    gateway = item;
                    break;
                case "gateway_port":
                case "peer_port":
                    gatewayPort = parsePort(item, 56000);
                    break;
                case "call_link":
                case "vk_call":
                case "vk_link":
                case "provider_link":
                case "source_link":
                    sourceLink = item;
                    break;
                case "ttl_seconds":
                case "ttl":
                case "expires_in":
                    // The relative lifetime becomes an absolute time at parse time; non-numeric
                    // text counts as 600 s and anything under 30 s, negatives included, is raised
                    // to 30 s, so "ttl=10" expires 30 000 ms after parsing. Whichever of ttl and
                    // expires_at_ms appears later wins.
                    expires = System.currentTimeMillis() + (Math.max(30, parseInt(item, 600)) * 1000L);
                    break;
                default:
                    break;
            }
        }
        return new VkTurnSettings(turn, turnPort, protocol, user, pass.toCharArray(), realm, session, expires, gateway, gatewayPort, sourceLink);
    }

    /** Разбирает сохранённый JSON. */
    static VkTurnSettings fromJson(String raw) throws Exception {
        // Unlike parse, a malformed stored document throws to the caller instead of becoming
        // EMPTY.
        if (raw == null || raw.trim().isEmpty()) {
            return EMPTY;
        }
        return parseJson(raw.trim());
    }

    /** Формирует строку для защищённого хранения. */
    String toJson() throws Exception {
        // The expiry is saved as the absolute time, so reloading does not restart a TTL.
        JSONObject value = new JSONObject();
        value.put("turn_host", turnHost);
        value.put("turn_port", turnPort);
        value.put("protocol", protocol.name().toLowerCase(Locale.ROOT));
        value.put("username", username);
        value.put("password", new String(password));
        value.put("realm_hint", realmHint);
        value.put("session_id", sessionId);
        value.put("expires_at_ms", expiresAtEpochMs);
        value.put("gateway_host", gatewayHost);
        value.put("gateway_port", gatewayPort);
        value.put("source_link", sourceLink);
        return value.toString();
    }

    /**
     * A fresh copy on every call, which the caller may wipe freely; after close it is empty.
     */
    char[] passwordCopy() {
        return password.clone();
    }

    TurnEndpoint endpoint() {
        return new TurnEndpoint(turnHost, turnPort, protocol);
    }

    boolean isReady() {
        return readinessError().isEmpty();
    }

    /**
     * Checks run in a fixed order and only the first failure is returned; an empty string means
     * ready.
     */
    String readinessError() {
        boolean hasUsefulCredentials = !turnHost.isEmpty() && !username.isEmpty() && password.length != 0;
        // A saved call link without host, username or password gets its own message ahead of the
        // generic missing-server one.
        if (!sourceLink.isEmpty() && !hasUsefulCredentials) {
            return "VK TURN: ссылка сохранена, но credentials ещё не получены. Вставьте turnUser/turnPass/turnAddr или блок turn/username/password.";
        }
        if (turnHost.isEmpty() || turnPort <= 0) {
            return "VK TURN: не указан TURN-сервер.";
        }
        // TCP settings parse without error but are refused at this point.
        if (protocol != TurnNetworkProtocol.UDP) {
            return "VK TURN: сейчас поддерживается только UDP TURN.";
        }
        if (username.isEmpty() || password.length == 0) {
            return "VK TURN: не указан username/password.";
        }
        if (gatewayHost.isEmpty() || gatewayPort <= 0) {
            return "VK TURN: не указан SafeBridge TURN Gateway.";
        }
        // Only a positive expiry is compared with the current clock, so the result can change
        // between calls on the same object.
        if (expiresAtEpochMs > 0 && expiresAtEpochMs <= System.currentTimeMillis()) {
            return "VK TURN: credentials истекли, вставьте свежие.";
        }
        return "";
    }

    String redactedSummary() {
        if (!sourceLink.isEmpty() && (turnHost.isEmpty() || username.isEmpty())) {
            return "VK TURN: ссылка сохранена, credentials пока не получены.";
        }
        // Remaining lifetime in whole seconds, floored at 0 once expired; an expiry 90 500 ms
        // ahead gives 90.
        long ttl = expiresAtEpochMs <= 0 ? 0L : Math.max(0L, expiresAtEpochMs - System.currentTimeMillis()) / 1000L;
        String source = sourceLink.isEmpty() ? "" : ", source=" + redactedSourceLabel(sourceLink);
        return "VK TURN: " + protocol.name().toLowerCase(Locale.ROOT) + "://" + turnHost + ":" + turnPort
                + " → " + gatewayHost + ":" + gatewayPort
                + ", user=<скрыт>, pass=<скрыт>, ttl=" + (expiresAtEpochMs <= 0 ? "без срока" : ttl + "с")
                + source;
    }

    @Override
    public void close() {
        // The secret is zeroed before the array is dropped, and an empty array is left so
        // passwordCopy and readinessError keep working afterwards.
        Arrays.fill(password, '\0');
        password = new char[0];
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static VkTurnSettings parseJson(String raw) throws Exception {
        JSONObject value = new JSONObject(raw);
        // The combined turn address is read first; its host beats the separate host keys, while an
        // explicit port key beats its port, so {"turn":"turn:relay.example:3479","port":"5000"}
        // gives relay.example:5000.
        HostPort turnEndpoint = parseHostPort(firstNonEmpty(value, "turn", "turn_endpoint", "turnAddr", "turn_addr", "turnServer", "turn_server", "server"), 3478);
        String turnHost = turnEndpoint.host.isEmpty() ? firstNonEmpty(value, "turn_host", "turnHost", "host") : turnEndpoint.host;
        int turnPort = parsePort(firstNonEmpty(value, "turn_port", "turnPort", "port"), turnEndpoint.port > 0 ? turnEndpoint.port : 3478);
        HostPort gatewayEndpoint = parseHostPort(firstNonEmpty(value, "gateway", "gatewayAddr", "gateway_addr", "peer"), 56000);
        String gatewayHost = gatewayEndpoint.host.isEmpty() ? firstNonEmpty(value, "gateway_host", "gatewayHost", "peer_host", "peerHost") : gatewayEndpoint.host;
        int gatewayPort = parsePort(firstNonEmpty(value, "gateway_port", "gatewayPort", "peer_port", "peerPort"), gatewayEndpoint.port > 0 ? gatewayEndpoint.port : 56000);
        TurnNetworkProtocol protocol = "tcp".equalsIgnoreCase(firstNonEmpty(value, "protocol", "transport", "turnProtocol", "turn_protocol")) ? TurnNetworkProtocol.TCP : TurnNetworkProtocol.UDP;
        long expires = parseLong(firstNonEmpty(value, "expires_at_ms", "expiresAtMs", "expiresAtEpochMs"), 0L);
        // A TTL is consulted only without a positive absolute expiry; a TTL that is 0 or
        // unparsable leaves no expiry, unlike the line parser's 600 s default.
        if (expires <= 0L) {
            int ttlSeconds = parseInt(firstNonEmpty(value, "ttl_seconds", "ttl", "expires_in", "expiresIn"), 0);
            if (ttlSeconds > 0) {
                expires = System.currentTimeMillis() + Math.max(30, ttlSeconds) * 1000L;
            }
        }
        return new VkTurnSettings(
                turnHost,
                turnPort,
                protocol,
                firstNonEmpty(value, "turnUser", "turn_user", "username", "user", "login"),
                firstNonEmpty(value, "turnPass", "turn_pass", "password", "pass", "credential").toCharArray(),
                firstNonEmpty(value, "realm", "realm_hint", "realmHint"),
                firstNonEmpty(value, "session", "session_id", "sessionId"),
                expires,
                gatewayHost,
                gatewayPort,
                firstNonEmpty(value, "vk_call", "vkCall", "vk_link", "vkLink", "call_link", "callLink", "provider_link", "source_link")
        );
    }

    private static String firstNonEmpty(JSONObject value, String... keys) {
        for (String key : keys) {
            // optString turns numbers into text, so numeric ports are accepted; a blank value
            // counts as missing and the next alias is tried.
            String item = clean(value.optString(key, ""));
            if (!item.isEmpty()) {
                return item;
            }
        }
        return "";
    }

    private static boolean looksLikeVkCallLink(String value) {
        String item = clean(value).toLowerCase(Locale.ROOT);
        return item.startsWith("https://vk.com/call")
                || item.startsWith("http://vk.com/call")
                || item.startsWith("https://vkvideo.ru/call")
                || item.contains("vk.com/call/join");
    }

    private static String redactedSourceLabel(String sourceLink) {
        return looksLikeVkCallLink(sourceLink) ? "vk_call" : "manual";
    }

    /**
     * Strips a turn: or turns: scheme, a leading //, and everything from the first slash, then
     * splits host and port; "[::1]:3478" gives host ::1, and "host:abc" keeps host with the
     * default port.
     */
    private static HostPort parseHostPort(String value, int defaultPort) {
        String item = clean(value);
        if (item.startsWith("turn:")) {
            item = item.substring("turn:".length());
        }
        if (item.startsWith("turns:")) {
            item = item.substring("turns:".length());
        }
        if (item.startsWith("//")) {
            item = item.substring(2);
        }
        int slash = item.indexOf('/');
        if (slash >= 0) {
            item = item.substring(0, slash);
        }
        if (item.startsWith("[") && item.contains("]:")) {
            int end = item.indexOf("]:");
            return new HostPort(item.substring(1, end), parsePort(item.substring(end + 2), defaultPort));
        }
        int colon = item.lastIndexOf(':');
        // Splits only on a single colon that is not the first character, so an unbracketed IPv6
        // address stays whole and takes the default port.
        if (colon > 0 && item.indexOf(':') == colon) {
            return new HostPort(item.substring(0, colon), parsePort(item.substring(colon + 1), defaultPort));
        }
        return new HostPort(item, defaultPort);
    }

    private static int parsePort(String value, int fallback) {
        int port = parseInt(value, fallback);
        // Anything outside 1..65535 becomes the fallback, for example 0 or 70000.
        return port < 1 || port > 65535 ? fallback : port;
    }

    /**
     * The value is trimmed first, and any failure, including null or blank input, gives the
     * fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(clean(value));
        } catch (Exception error) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(clean(value));
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Trims the host, so an empty host tells parseJson to look at the separate host keys.
     */
    private static final class HostPort {
        final String host;
        final int port;

        HostPort(String host, int port) {
            this.host = clean(host);
            this.port = port;
        }
    }
}
