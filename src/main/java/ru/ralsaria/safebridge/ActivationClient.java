/*
 * Sends an activation code and installation id to the activation API as a hand-built JSON POST and
 * returns the raw response body on a 2xx status. Any other status becomes an IOException whose
 * message is a user-facing Russian sentence chosen by status code. When no fixed sentence applies,
 * the message falls back to a "detail" value scraped from the error body. Responses are read as
 * UTF-8 text and no JSON library is involved in either direction.
 */
package ru.ralsaria.safebridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class ActivationClient {
    private final String apiBase;

    ActivationClient(String apiBase) {
        this.apiBase = apiBase.replaceAll("/+$", "");
    }

    /**
     * Blocks on network I/O for up to the connect plus read timeouts, so it has to run off the
     * Android main thread. It returns the unparsed 2xx body, leaving parsing to the caller.
     */
    String activate(String activationCode, String installationId) throws IOException {
        URL url = new URL(apiBase + "/api/v1/activate");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "SafeBridge-Android/0.1.5");
        connection.setDoOutput(true);

        // Only the activation code is trimmed; the installation id is sent exactly as given. Both
        // go through escapeJson so a quote or backslash in either cannot end the JSON string
        // early.
        String body = "{"
                + "\"activation_code\":\"" + escapeJson(activationCode.trim()) + "\","
                + "\"installation_id\":\"" + escapeJson(installationId) + "\""
                + "}";
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }

        int status = connection.getResponseCode();
        // For a non-2xx status, HttpURLConnection exposes the body only through getErrorStream,
        // which may be null; readAll turns null into an empty string.
        String responseBody = readAll(status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream());

        if (status < 200 || status >= 300) {
            throw new IOException(humanActivationError(status, responseBody));
        }
        return responseBody;
    }

    /**
     * Checks run in order. Status alone decides 429, 404, 400 and 422. A 409 gets its own message
     * only when the detail mentions another installation; any other 409 falls through to the
     * generic text. Example: a 503 with an empty body yields just the status plus a retry hint.
     */
    private static String humanActivationError(int status, String responseBody) {
        String detail = extractDetail(responseBody);
        if (status == 429) {
            return "слишком много попыток. Подождите 1–2 минуты и нажмите «Активировать» один раз.";
        }
        if (status == 409 && detail.contains("bound to another installation")) {
            return "этот код уже привязан к другой установке. Получите новый код приложения в боте для этого устройства.";
        }
        if (status == 404) {
            return "код не найден или уже недействителен. Получите новый код приложения в боте.";
        }
        if (status == 400 || status == 422) {
            return "код выглядит неверно. Скопируйте его целиком из бота без пробелов.";
        }
        if (detail.isEmpty()) {
            return "сервер вернул HTTP " + status + ". Попробуйте позже.";
        }
        return "сервер вернул HTTP " + status + ": " + detail;
    }

    // Pulls the "detail" string out of an error body without a full JSON parse.
    private static String extractDetail(String responseBody) {
        if (responseBody == null) {
            return "";
        }
        int key = responseBody.indexOf("\"detail\"");
        // With no "detail" key, the whole trimmed body serves as the detail, so plain-text error
        // bodies still reach the user.
        if (key < 0) {
            return responseBody.trim();
        }
        int colon = responseBody.indexOf(':', key + "\"detail\"".length());
        if (colon < 0) {
            return responseBody.trim();
        }
        int firstQuote = responseBody.indexOf('"', colon + 1);
        if (firstQuote < 0) {
            // A non-string value, such as a number, is taken as everything after the colon with
            // closing braces removed.
            return responseBody.substring(colon + 1).replace("}", "").trim();
        }
        StringBuilder detail = new StringBuilder();
        boolean escaped = false;
        // Walks the quoted string and copies the character after a backslash as-is, so the JSON
        // text "a\"b" yields a"b. The loop stops at the first unescaped quote or at the end of
        // input.
        for (int i = firstQuote + 1; i < responseBody.length(); i++) {
            char ch = responseBody.charAt(i);
            if (escaped) {
                detail.append(ch);
                escaped = false;
                continue;
            }
            if (ch == '\\') {
                escaped = true;
                continue;
            }
            if (ch == '"') {
                break;
            }
            detail.append(ch);
        }
        return detail.toString().trim();
    }

    /**
     * Lines are joined without separators, so a multi-line body comes back as a single line.
     */
    private static String readAll(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and line breaks are not
     * doubled a second time.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
