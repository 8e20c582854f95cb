/*
 * Opens a WebSocket to a relay over a plain or TLS socket kept outside the VPN, then exchanges
 * binary frames with it. connect must run first: it dials, optionally wraps and checks TLS, sends
 * the HTTP upgrade and reads past the response headers, leaving input and output set. sendBinary
 * and sendPong share the object lock, so their frames do not interleave on the stream, while
 * readBinary returns the next binary payload and answers pings. close drops the socket and
 * streams, after which sends fail or are skipped.
 */
package ru.ralsaria.safebridge;

import android.net.VpnService;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Minimal RFC 6455 client for binary frames over ws/wss. */
final class MinimalWebSocketClient implements Closeable {
    /**
     * Used only to protect the socket, so the relay traffic is sent outside the VPN instead of
     * looping back into it.
     */
    private final VpnService service;
    private final URI uri;
    private final SecureRandom random = new SecureRandom();
    private Socket socket;
    private InputStream input;
    private OutputStream output;

    MinimalWebSocketClient(VpnService service, URI uri) { this.service = service; this.uri = uri; }

    void connect() throws IOException {
        String scheme = uri.getScheme();
        boolean secure;
        if ("wss".equalsIgnoreCase(scheme)) secure = true;
        else if ("ws".equalsIgnoreCase(scheme)) secure = false;
        else throw new IOException("Неподдерживаемая схема транспорта: " + scheme);
        String host = uri.getHost();
        int port = uri.getPort();
        // A URI without an explicit port gets the scheme default, 443 or 80.
        if (port <= 0) port = secure ? 443 : 80;

        // Kept in the field at once, so close() reaches it even if connect or a handshake fails.
        Socket raw = socket = new Socket();
        service.protect(raw);
        // 15-second connect timeout; the same limit applies to reads during the handshake until it
        // is cleared below.
        raw.connect(new InetSocketAddress(host, port), 15_000);
        raw.setSoTimeout(15_000);
        if (secure) {
            // Layered over the already protected socket with autoClose true, so closing the TLS
            // socket also closes raw.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, host, port, true);
            // SSLSocket does not check the host name itself.
            tls.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.getSession())) {
                tls.close();
                throw new IOException("TLS hostname mismatch: " + host);
            }
            socket = tls;
        } else {
            socket = raw;
        }
        input = socket.getInputStream();
        output = socket.getOutputStream();

        // Random 16-byte key, Base64-encoded, as the upgrade handshake requires.
        byte[] key = new byte[16]; random.nextBytes(key);
        String keyHeader = Base64.encodeToString(key, Base64.NO_WRAP);
        String path = uri.getRawPath(); if (path == null || path.isEmpty()) path = "/";
        if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) path += "?" + uri.getRawQuery();
        // The Host header carries the port only when the URI names one explicitly.
        String hostHeader = uri.getPort() > 0 ? host + ":" + uri.getPort() : host;
        String request = "GET " + path + " HTTP/1.1\r\nHost: " + hostHeader + "\r\n"
            + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + keyHeader + "\r\n"
            + "Sec-WebSocket-Version: 13\r\nUser-Agent: SafeBridge-Android\r\n\r\n";
        output.write(request.getBytes(StandardCharsets.US_ASCII));
        output.flush();
        String status = readAsciiLine(input);
        // Only the status line is checked for 101; the remaining headers are read and discarded up
        // to the blank line.
        if (status == null || !status.contains(" 101 ")) throw new IOException("Relay не принял WebSocket: " + status);
        while (true) {
            String line = readAsciiLine(input);
            if (line == null || line.isEmpty()) break;
        }
        // Removing the timeout lets readBinary block indefinitely between frames.
        socket.setSoTimeout(0);
    }

    /**
     * Client frames are masked. Example: length 300 is written as 0x82, 0xFE, 0x01, 0x2C, four
     * mask bytes, then 300 masked bytes; lengths above 65535 are refused, since the 64-bit length
     * form is never written.
     */
    synchronized void sendBinary(byte[] payload, int length) throws IOException {
        if (output == null) throw new IOException("WebSocket не подключён");
        output.write(0x82); // FIN + binary
        if (length < 126) output.write(0x80 | length);
        else if (length <= 0xFFFF) { output.write(0x80 | 126); output.write((length >>> 8) & 0xFF); output.write(length & 0xFF); }
        else throw new IOException("Слишком большой пакет транспорта");
        byte[] mask = new byte[4]; random.nextBytes(mask); output.write(mask);
        for (int i = 0; i < length; i++) output.write(payload[i] ^ mask[i & 3]);
        output.flush();
    }

    /**
     * Loops until a binary frame arrives: a close frame ends in EOFException, pings get pongs, and
     * other opcodes are read and discarded. Lengths above 65535 are refused before the buffer is
     * allocated.
     */
    byte[] readBinary() throws IOException {
        while (true) {
            int b1 = readByte(); int b2 = readByte();
            int opcode = b1 & 0x0F; boolean masked = (b2 & 0x80) != 0; long len = b2 & 0x7F;
            // Extended lengths are big-endian: 16 bits after 126, 64 bits after 127.
            if (len == 126) len = ((long) readByte() << 8) | readByte();
            else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | readByte(); }
            if (len > 0xFFFF) throw new IOException("Relay прислал слишком большой пакет");
            byte[] mask = null; if (masked) mask = new byte[]{(byte) readByte(), (byte) readByte(), (byte) readByte(), (byte) readByte()};
            byte[] data = readFully((int) len);
            if (masked) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
            if (opcode == 0x2) return data;
            if (opcode == 0x8) throw new EOFException("Relay закрыл WebSocket");
            if (opcode == 0x9) sendPong(data);
        }
    }

    private synchronized void sendPong(byte[] payload) throws IOException {
        if (output == null) return;
        output.write(0x8A); output.write(0x80 | payload.length); byte[] mask = new byte[4]; random.nextBytes(mask); output.write(mask);
        for (int i = 0; i < payload.length; i++) output.write(payload[i] ^ mask[i & 3]);
        output.flush();
    }

    private int readByte() throws IOException { int value = input.read(); if (value < 0) throw new EOFException("WebSocket закрыт"); return value & 0xFF; }
    private byte[] readFully(int length) throws IOException {
        byte[] out = new byte[length]; int offset = 0;
        while (offset < length) { int n = input.read(out, offset, length - offset); if (n < 0) throw new EOFException("WebSocket закрыт во время чтения"); offset += n; }
        return out;
    }

    /**
     * Reads one byte at a time so that no bytes after the headers are consumed; a trailing CR is
     * dropped, and null means EOF came before any byte.
     */
    private static String readAsciiLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (true) {
            int value = in.read();
            if (value < 0) return bytes.size() == 0 ? null : bytes.toString("US-ASCII");
            if (value == '\n') {
                byte[] data = bytes.toByteArray();
                int len = data.length; if (len > 0 && data[len - 1] == '\r') len--;
                return new String(data, 0, len, StandardCharsets.US_ASCII);
            }
            bytes.write(value);
        }
    }

    /**
     * Can be called more than once; nulling output makes later sendBinary calls fail and sendPong
     * return without writing.
     */
    @Override public void close() { if (socket != null) try { socket.close(); } catch (IOException ignored) {} socket = null; input = null; output = null; }
}
