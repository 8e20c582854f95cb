package ru.ralsaria.safebridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device profile from the activation response. Address, DNS and Endpoint are read from the
 * AWG config itself, so the service and the engine always agree with it.
 */
final class SafeBridgeProfile {
    final String awgConfig;
    /** Peer endpoint as written in the config, "host:port". */
    final String awgEndpoint;
    /** The interface's first IPv4 address, without prefix. */
    final String awgAddress;
    final List<String> dnsServers;
    final boolean blockIpv6;
    final String checkIpUrl;
    /** The emergency relay; DISABLED when the profile has no emergency object. */
    final EmergencyTransportConfig emergency;
    /** The RU route catalog; empty means no catalog. */
    final String routeCatalogUrl;

    private SafeBridgeProfile(String awgConfig, String awgEndpoint, String awgAddress, List<String> dnsServers,
                              boolean blockIpv6, String checkIpUrl, EmergencyTransportConfig emergency,
                              String routeCatalogUrl) {
        this.awgConfig = awgConfig;
        this.awgEndpoint = awgEndpoint;
        this.awgAddress = awgAddress;
        this.dnsServers = Collections.unmodifiableList(dnsServers);
        this.blockIpv6 = blockIpv6;
        this.checkIpUrl = checkIpUrl;
        this.emergency = emergency;
        this.routeCatalogUrl = routeCatalogUrl;
    }

    static SafeBridgeProfile fromActivationResponse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        String config = json.optString("awg_config", "").trim();
        if (config.isEmpty()) {
            throw new IllegalArgumentException("В ответе сервера нет конфигурации AmneziaWG. Получите новый код в боте.");
        }
        String address = "";
        for (String value : configValues(config, "address")) {
            String ip = value.split("/", 2)[0].trim();
            if (address.isEmpty() && !ip.contains(":")) address = ip;
        }
        List<String> endpoints = configValues(config, "endpoint");
        return new SafeBridgeProfile(
                config,
                endpoints.isEmpty() ? "" : endpoints.get(0),
                address,
                configValues(config, "dns"),
                json.optBoolean("block_ipv6", false),
                json.optString("check_ip_url", "").trim(),
                EmergencyTransportConfig.fromJson(json.optJSONObject("emergency")),
                json.optString("route_catalog_url", "").trim());
    }

    /** Every comma-separated value of the key, in config order; comments are cut as the engine does. */
    private static List<String> configValues(String config, String key) {
        List<String> values = new ArrayList<>();
        for (String rawLine : config.split("\\R")) {
            String line = AwgConfigConverter.stripComment(rawLine);
            int equals = line.indexOf('=');
            if (equals <= 0 || !line.substring(0, equals).trim().toLowerCase(Locale.ENGLISH).equals(key)) continue;
            for (String item : line.substring(equals + 1).split(",")) {
                if (!item.trim().isEmpty()) values.add(item.trim());
            }
        }
        return values;
    }
}
