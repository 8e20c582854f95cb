/*
 * Fetches a JSON IP-check URL and formats the reported external address and address family as a
 * Russian status line. A null or blank URL returns a message instead of throwing. A non-2xx
 * status, a network error or invalid JSON throws instead.
 */
package ru.ralsaria.safebridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DiagnosticClient {
    private DiagnosticClient() {
    }

    static String checkIp(String url) throws Exception {
        if (url == null || url.trim().isEmpty()) {
            return "URL проверки IP не найден в профиле.";
        }

        URL endpoint = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "SafeBridge-Android/0.1.10");

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("Проверка IP недоступна: HTTP " + status);
        }

        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        }

        JSONObject json = new JSONObject(body.toString());
        return "Внешний IP: "
                + json.optString("ip", "не определён")
                + " ("
                + json.optString("family", "unknown")
                + ")";
    }
}
