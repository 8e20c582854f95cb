/*
 * Holds the immutable settings of the emergency relay, parsed from a JSON object with safe
 * defaults. Strings are trimmed and the packet size is clamped. isReady and readinessError apply
 * the same three checks, in the same order.
 */
package ru.ralsaria.safebridge;

import org.json.JSONObject;

final class EmergencyTransportConfig {
    /**
     * Used when the profile has no emergency section.
     */
    static final EmergencyTransportConfig DISABLED = new EmergencyTransportConfig(
            false,
            "",
            "",
            4096,
            "transport config missing"
    );

    final boolean enabled;
    final String relayUrl;
    final String token;
    final int maxPacketBytes;
    final String note;

    private EmergencyTransportConfig(boolean enabled,
                                     String relayUrl,
                                     String token,
                                     int maxPacketBytes,
                                     String note) {
        this.enabled = enabled;
        this.relayUrl = relayUrl == null ? "" : relayUrl.trim();
        this.token = token == null ? "" : token.trim();
        // Clamped to 512..65535: 100 becomes 512, and 70000 becomes 65535.
        this.maxPacketBytes = Math.max(512, Math.min(65535, maxPacketBytes));
        this.note = note == null ? "" : note.trim();
    }

    static EmergencyTransportConfig fromJson(JSONObject emergency) {
        if (emergency == null) {
            return DISABLED;
        }
        return new EmergencyTransportConfig(
                emergency.optBoolean("enabled", false),
                emergency.optString("relay_url", ""),
                emergency.optString("token", ""),
                emergency.optInt("max_packet_bytes", 4096),
                emergency.optString("note", "")
        );
    }

    boolean isReady() {
        return enabled && !relayUrl.isEmpty() && !token.isEmpty();
    }

    /**
     * An empty result means ready; the engine refuses to start on any other text.
     */
    String readinessError() {
        if (!enabled) {
            return "Аварийный транспорт пока выключен на сервере.";
        }
        if (relayUrl.isEmpty()) {
            return "В профиле нет адреса аварийного relay.";
        }
        if (token.isEmpty()) {
            return "В профиле нет transport-токена. Обновите код/профиль устройства.";
        }
        return "";
    }
}
