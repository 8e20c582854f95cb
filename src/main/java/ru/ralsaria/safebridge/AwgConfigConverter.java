/*
 * Turns a wg-quick style text config with [Interface] and [Peer] sections into the line-based
 * key=value form consumed by the AWG userspace engine. parse gathers each section into a map with
 * lowercased keys. toUserspace then emits the interface keys in a fixed order, a replace_peers
 * line, and one block per peer in file order. Base64 keys are re-encoded as lowercase hex, and
 * peer endpoints are resolved to numeric addresses through DNS before output. Bad input ends in an
 * exception instead of partial output.
 */
package ru.ralsaria.safebridge;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AwgConfigConverter {
    private AwgConfigConverter() {
    }

    // Converts a wg-quick style config into the userspace key=value format of the engine.
    static String toUserspace(String raw) throws Exception {
        ParsedConfig config = parse(raw);
        StringBuilder out = new StringBuilder();
        // A missing private key throws. Every other interface value is copied verbatim, and only
        // when it is non-empty.
        appendRequiredKey(out, config.iface, "privatekey", "private_key", true);
        appendOptional(out, config.iface, "listenport", "listen_port");
        appendOptional(out, config.iface, "jc", "jc");
        appendOptional(out, config.iface, "jmin", "jmin");
        appendOptional(out, config.iface, "jmax", "jmax");
        appendOptional(out, config.iface, "s1", "s1");
        appendOptional(out, config.iface, "s2", "s2");
        appendOptional(out, config.iface, "s3", "s3");
        appendOptional(out, config.iface, "s4", "s4");
        appendOptional(out, config.iface, "h1", "h1");
        appendOptional(out, config.iface, "h2", "h2");
        appendOptional(out, config.iface, "h3", "h3");
        appendOptional(out, config.iface, "h4", "h4");
        appendOptional(out, config.iface, "i1", "i1");
        appendOptional(out, config.iface, "i2", "i2");
        appendOptional(out, config.iface, "i3", "i3");
        appendOptional(out, config.iface, "i4", "i4");
        appendOptional(out, config.iface, "i5", "i5");

        // Must come after every interface key and before the first public_key, because in this
        // format each public_key line opens a new peer block.
        out.append("replace_peers=true\n");
        for (Map<String, String> peer : config.peers) {
            appendRequiredKey(out, peer, "publickey", "public_key", true);
            for (String allowedIp : splitList(peer.get("allowedips"))) {
                out.append("allowed_ip=").append(allowedIp).append('\n');
            }
            String endpoint = peer.get("endpoint");
            if (endpoint != null && !endpoint.isEmpty()) {
                out.append("endpoint=").append(resolveEndpoint(endpoint)).append('\n');
            }
            appendOptional(out, peer, "persistentkeepalive", "persistent_keepalive_interval");
            // Passed required=false, so a missing preshared key is skipped. A preshared key that
            // is present must still decode to 32 bytes.
            appendRequiredKey(out, peer, "presharedkey", "preshared_key", true, false);
        }
        return out.toString();
    }

    private static ParsedConfig parse(String raw) {
        Map<String, String> iface = new LinkedHashMap<>();
        List<Map<String, String>> peers = new ArrayList<>();
        Map<String, String> current = null;
        // \R matches any line break, so CRLF and LF configs parse alike. Comments are cut off
        // before the line is trimmed.
        for (String rawLine : raw.split("\\R")) {
            String line = stripComment(rawLine).trim();
            if (line.isEmpty()) {
                continue;
            }
            // Section names match case-insensitively. An unknown section sets current to null, so
            // its keys are dropped until the next known header. A second [Interface] merges into
            // the same map.
            if (line.startsWith("[") && line.endsWith("]")) {
                String section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ENGLISH);
                if ("interface".equals(section)) {
                    current = iface;
                } else if ("peer".equals(section)) {
                    current = new LinkedHashMap<>();
                    peers.add(current);
                } else {
                    current = null;
                }
                continue;
            }
            if (current == null) {
                continue;
            }
            int equals = line.indexOf('=');
            // Lines with no '=' or a leading '=' are skipped. A later duplicate key overwrites the
            // earlier value.
            if (equals <= 0) {
                continue;
            }
            String key = line.substring(0, equals).trim().toLowerCase(Locale.ENGLISH);
            // Only the first '=' splits the line, so base64 padding such as "abc=" stays inside
            // the value.
            String value = line.substring(equals + 1).trim();
            current.put(key, value);
        }

        if (!iface.containsKey("privatekey")) {
            throw new IllegalArgumentException("AWG config has no PrivateKey");
        }
        if (peers.isEmpty()) {
            throw new IllegalArgumentException("AWG config has no Peer");
        }
        return new ParsedConfig(iface, peers);
    }

    /**
     * Cuts at the first '#' anywhere in the line, not only at the line start.
     */
    static String stripComment(String line) {
        int comment = line.indexOf('#');
        return comment >= 0 ? line.substring(0, comment) : line;
    }

    private static void appendOptional(StringBuilder out, Map<String, String> map, String sourceKey, String targetKey) {
        String value = map.get(sourceKey);
        if (value != null && !value.isEmpty()) {
            out.append(targetKey).append('=').append(value).append('\n');
        }
    }

    private static void appendRequiredKey(StringBuilder out, Map<String, String> map, String sourceKey, String targetKey, boolean base64Key) {
        appendRequiredKey(out, map, sourceKey, targetKey, base64Key, true);
    }

    private static void appendRequiredKey(StringBuilder out, Map<String, String> map, String sourceKey, String targetKey, boolean base64Key, boolean required) {
        String value = map.get(sourceKey);
        if (value == null || value.isEmpty()) {
            if (required) {
                throw new IllegalArgumentException("AWG config has no " + sourceKey);
            }
            return;
        }
        out.append(targetKey).append('=').append(base64Key ? base64KeyToHex(value) : value).append('\n');
    }

    private static List<String> splitList(String raw) {
        ArrayList<String> values = new ArrayList<>();
        if (raw == null) {
            return values;
        }
        for (String part : raw.split(",")) {
            String item = part.trim();
            if (!item.isEmpty()) {
                values.add(item);
            }
        }
        return values;
    }

    /**
     * A valid key is 32 bytes and two hex digits per byte, so the result is always 64 characters;
     * & 0xff maps each byte into 0–255 before formatting.
     */
    private static String base64KeyToHex(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64.trim());
        if (bytes.length != 32) {
            throw new IllegalArgumentException("Invalid AWG key length");
        }
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return out.toString();
    }

    /**
     * The bracketed form [v6]:port is split at "]:". Otherwise the last colon separates host from
     * port, and a leading colon or empty port is rejected. The host is looked up with
     * InetAddress.getByName, which can block on DNS. IPv6 results are re-bracketed, so
     * "[::1]:51820" stays "[::1]:51820".
     */
    private static String resolveEndpoint(String raw) throws Exception {
        String host;
        String port;
        String value = raw.trim();
        if (value.startsWith("[") && value.contains("]:")) {
            int index = value.indexOf("]:");
            host = value.substring(1, index);
            port = value.substring(index + 2);
        } else {
            int index = value.lastIndexOf(':');
            if (index <= 0 || index == value.length() - 1) {
                throw new IllegalArgumentException("Invalid AWG endpoint: " + raw);
            }
            host = value.substring(0, index);
            port = value.substring(index + 1);
        }

        String address = InetAddress.getByName(host).getHostAddress();
        if (address.contains(":")) {
            return "[" + address + "]:" + port;
        }
        return address + ":" + port;
    }

    /**
     * Holds the interface map and the peers in file order. parse builds one only after confirming
     * a private key and at least one peer.
     */
    private static final class ParsedConfig {
        final Map<String, String> iface;
        final List<Map<String, String>> peers;

        ParsedConfig(Map<String, String> iface, List<Map<String, String>> peers) {
            this.iface = iface;
            this.peers = peers;
        }
    }
}
