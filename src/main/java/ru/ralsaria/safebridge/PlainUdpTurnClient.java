/*
 * Opens a UDP socket to one TURN server, allocates a relay, grants permission for a single peer,
 * and then carries payloads to and from that peer inside STUN Send and Data indications. connect
 * must run first: it resets any earlier session through close, tries an unauthenticated Allocate,
 * answers a 401 or 438 challenge by deriving the long-term key and retrying, then issues
 * CreatePermission. sendToPeer and receiveFromPeer use the socket and addresses that connect sets,
 * and they throw once close has cleared them. buildMessage encodes every outgoing message, and
 * parse splits every incoming datagram into attributes.
 */
package ru.ralsaria.safebridge;

import android.net.VpnService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.ralsaria.safebridge.turntransport.TurnCredentials;
import ru.ralsaria.safebridge.turntransport.TurnEndpoint;
import ru.ralsaria.safebridge.turntransport.TurnNetworkProtocol;

/**
 * Limited TURN UDP transport that relays datagrams to a single configured peer.
 */
final class PlainUdpTurnClient implements Closeable {
    /**
     * STUN magic cookie, written into every header and required by parse; its upper 16 bits also
     * mask the port in xorAddress.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;
    /**
     * Success and error responses differ from their request only in the class bits, so Allocate
     * 0x0003 is answered by 0x0103 or 0x0113.
     */
    private static final int ALLOCATE_REQUEST = 0x0003;
    private static final int ALLOCATE_SUCCESS = 0x0103;
    private static final int ALLOCATE_ERROR = 0x0113;
    private static final int CREATE_PERMISSION_REQUEST = 0x0008;
    private static final int CREATE_PERMISSION_SUCCESS = 0x0108;
    private static final int CREATE_PERMISSION_ERROR = 0x0118;
    private static final int SEND_INDICATION = 0x0016;
    private static final int DATA_INDICATION = 0x0017;
    private static final int ATTR_USERNAME = 0x0006;
    private static final int ATTR_MESSAGE_INTEGRITY = 0x0008;
    private static final int ATTR_ERROR_CODE = 0x0009;
    private static final int ATTR_XOR_PEER_ADDRESS = 0x0012;
    private static final int ATTR_DATA = 0x0013;
    private static final int ATTR_REALM = 0x0014;
    private static final int ATTR_NONCE = 0x0015;
    private static final int ATTR_XOR_RELAYED_ADDRESS = 0x0016;
    private static final int ATTR_REQUESTED_TRANSPORT = 0x0019;
    private static final int ATTR_FINGERPRINT = 0x8028;

    private final VpnService service;
    private final String peerHost;
    private final int peerPort;
    /**
     * Supplies a fresh 12-byte transaction ID for each built message.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Created in connect and nulled by close; ensureConnected rejects sends and receives while it
     * is null or closed.
     */
    private DatagramSocket socket;
    private TurnCredentials credentials;
    private InetSocketAddress turnAddress;
    private InetSocketAddress peerAddress;
    /**
     * Realm and nonce are replaced by the server's challenge in connect, a 438 reply in
     * createPermission may replace the nonce again, and close resets both to empty.
     */
    private String realm = "";
    private String nonce = "";
    /**
     * MD5 long-term key for MESSAGE-INTEGRITY; it stays empty until a challenge is answered and is
     * zero-filled on close.
     */
    private byte[] integrityKey = new byte[0];

    PlainUdpTurnClient(VpnService service, String peerHost, int peerPort) {
        this.service = service;
        // A null host becomes empty, so connect fails with the peer-not-configured error rather
        // than during name resolution.
        this.peerHost = peerHost != null ? peerHost.trim() : "";
        this.peerPort = peerPort;
    }

    /**
     * Blocks for up to two Allocate round trips and one or two CreatePermission round trips. If
     * the retried Allocate is challenged again, TurnAuthChallenge escapes to the caller instead of
     * an IOException.
     */
    void connect(TurnCredentials credentials) throws Exception {
        // Drops any earlier socket, key and addresses so a reconnect starts from empty state.
        close();
        if (credentials.endpoint().protocol() != TurnNetworkProtocol.UDP) {
            throw new IOException("VK TURN: сейчас поддерживается только UDP.");
        }
        if (peerHost.isEmpty() || peerPort <= 0) {
            throw new IOException("VK TURN: не настроен gateway peer.");
        }
        this.credentials = credentials;
        TurnEndpoint endpoint = credentials.endpoint();
        // Both names are resolved once here; later sends reuse these addresses.
        this.turnAddress = new InetSocketAddress(InetAddress.getByName(endpoint.host()), endpoint.port());
        this.peerAddress = new InetSocketAddress(InetAddress.getByName(peerHost), peerPort);
        this.realm = credentials.realm();
        this.socket = new DatagramSocket();
        // VpnService.protect keeps this socket's traffic outside the VPN tunnel, so the relay link
        // does not loop back into the tunnel it carries.
        service.protect(socket);
        // Connecting the socket limits receives to datagrams from the TURN server.
        this.socket.connect(turnAddress);
        // The 8-second read timeout applies to the handshake replies read below.
        this.socket.setSoTimeout(8000);
        try {
            allocate(false);
        } catch (TurnAuthChallenge challenge) {
            realm = challenge.realm;
            nonce = challenge.nonce;
            integrityKey = longTermKey(credentials.username(), realm, credentials.passwordCopy());
            allocate(true);
        }
        createPermission();
        // After setup, reads wait 1 second, so receiveFromPeer's socket.receive throws
        // SocketTimeoutException to its caller when nothing arrives in that time.
        socket.setSoTimeout(1000);
    }

    /**
     * Sends an unauthenticated Send indication addressed to the peer and expects no reply;
     * synchronized so concurrent senders do not interleave their use of the socket.
     */
    synchronized void sendToPeer(byte[] payload, int length) throws IOException {
        ensureConnected();
        List<Attr> attrs = new ArrayList<>();
        attrs.add(new Attr(ATTR_XOR_PEER_ADDRESS, xorAddress(peerAddress)));
        // Copies only the first length bytes, so callers may pass a larger, reused buffer.
        attrs.add(new Attr(ATTR_DATA, Arrays.copyOf(payload, length)));
        byte[] message = buildMessage(SEND_INDICATION, attrs, false);
        socket.send(new DatagramPacket(message, message.length, turnAddress));
    }

    /**
     * Returns the DATA of the next Data indication and skips other STUN messages and empty
     * payloads. The interrupt flag is checked only between datagrams, and a timeout or malformed
     * packet ends the call with an exception.
     */
    byte[] receiveFromPeer() throws IOException {
        ensureConnected();
        // A single buffer sized for the largest UDP datagram is reused on every loop turn;
        // returned data is unaffected because parse copies each attribute out.
        byte[] buffer = new byte[65535];
        while (!Thread.currentThread().isInterrupted()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            StunMessage message = parse(packet.getData(), packet.getLength());
            if (message.type == DATA_INDICATION) {
                byte[] data = message.first(ATTR_DATA);
                if (data != null && data.length > 0) {
                    return data;
                }
            }
        }
        throw new IOException("VK TURN: чтение отменено");
    }

    /**
     * Sends one Allocate that asks for a UDP relay and classifies the single reply. A 401 or 438
     * that carries realm and nonce becomes TurnAuthChallenge for connect to answer; any other
     * error or unexpected type becomes an IOException.
     */
    private void allocate(boolean authenticated) throws Exception {
        List<Attr> attrs = new ArrayList<>();
        // REQUESTED-TRANSPORT value: protocol number 17 (UDP) followed by three reserved zero
        // bytes.
        attrs.add(new Attr(ATTR_REQUESTED_TRANSPORT, new byte[]{17, 0, 0, 0}));
        if (authenticated) addAuthAttrs(attrs);
        byte[] request = buildMessage(ALLOCATE_REQUEST, attrs, authenticated);
        socket.send(new DatagramPacket(request, request.length, turnAddress));
        StunMessage response = readStunResponse();
        if (response.type == ALLOCATE_ERROR) {
            int code = response.errorCode();
            if (code == 401 || code == 438) {
                String newRealm = response.stringAttr(ATTR_REALM);
                String newNonce = response.stringAttr(ATTR_NONCE);
                if (!newRealm.isEmpty() && !newNonce.isEmpty()) throw new TurnAuthChallenge(newRealm, newNonce);
                throw new IOException("TURN запросил авторизацию без realm/nonce");
            }
            throw new IOException("TURN Allocate rejected: " + code);
        }
        if (response.type != ALLOCATE_SUCCESS) throw new IOException("TURN Allocate: неожиданный ответ " + response.type);
        byte[] relayed = response.first(ATTR_XOR_RELAYED_ADDRESS);
        // A missing or short relayed address is only logged, because the relay address is not used
        // anywhere else in this class.
        if (relayed == null || relayed.length < 8)
            LocalLog.write(service, "VK TURN allocate success without XOR-RELAYED-ADDRESS");
    }

    /**
     * Makes at most two attempts. A 438 reply with a new nonce swaps in that nonce and retries,
     * and the key stays valid because it does not depend on the nonce. A second stale-nonce reply
     * ends with the loop error.
     */
    private void createPermission() throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            List<Attr> attrs = new ArrayList<>();
            attrs.add(new Attr(ATTR_XOR_PEER_ADDRESS, xorAddress(peerAddress)));
            addAuthAttrs(attrs);
            byte[] request = buildMessage(CREATE_PERMISSION_REQUEST, attrs, true);
            socket.send(new DatagramPacket(request, request.length, turnAddress));
            StunMessage response = readStunResponse();
            if (response.type == CREATE_PERMISSION_SUCCESS) return;
            if (response.type == CREATE_PERMISSION_ERROR && response.errorCode() == 438) {
                String newNonce = response.stringAttr(ATTR_NONCE);
                if (!newNonce.isEmpty()) { nonce = newNonce; continue; }
            }
            // Any other reply fails setup; for a non-error message type, errorCode reports 0.
            throw new IOException("TURN CreatePermission rejected: " + response.errorCode());
        }
        throw new IOException("TURN CreatePermission: stale nonce loop");
    }

    /**
     * Takes the next datagram from the connected server as the reply; a datagram longer than 4096
     * bytes is cut to fit the buffer.
     */
    private StunMessage readStunResponse() throws IOException {
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return parse(packet.getData(), packet.getLength());
    }

    /**
     * These three attributes must come before MESSAGE-INTEGRITY, which buildMessage appends after
     * the caller's attributes.
     */
    private void addAuthAttrs(List<Attr> attrs) {
        attrs.add(new Attr(ATTR_USERNAME, credentials.username().getBytes(StandardCharsets.UTF_8)));
        attrs.add(new Attr(ATTR_REALM, realm.getBytes(StandardCharsets.UTF_8)));
        attrs.add(new Attr(ATTR_NONCE, nonce.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Without integrity the result is header plus attributes. With integrity, MESSAGE-INTEGRITY
     * and then FINGERPRINT are appended, and each is computed with a header length that counts up
     * to and including itself. For a 40-byte body, the HMAC is taken over a header declaring 64,
     * the CRC over a header declaring 72, and the message is 92 bytes.
     */
    private byte[] buildMessage(int type, List<Attr> attrs, boolean integrity) throws IOException {
        byte[] txid = new byte[12]; random.nextBytes(txid);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Attr a : attrs) writeAttr(body, a.type, a.value);
        if (integrity) {
            byte[] bodyBytes = body.toByteArray();
            // 24 is the 4-byte attribute header plus the 20-byte HMAC-SHA1 value.
            int lengthForHmac = bodyBytes.length + 24;
            ByteArrayOutputStream withHmac = new ByteArrayOutputStream();
            writeHeader(withHmac, type, lengthForHmac, txid);
            withHmac.write(bodyBytes);
            // A zero placeholder reserves the attribute's bytes; the real HMAC is copied over the
            // last 20 bytes below.
            writeAttr(withHmac, ATTR_MESSAGE_INTEGRITY, new byte[20]);
            byte[] unsigned = withHmac.toByteArray();
            // The HMAC covers the message up to, not including, the MESSAGE-INTEGRITY attribute (RFC 5389).
            byte[] hmac = hmacSha1(unsigned, unsigned.length - 24, integrityKey);
            System.arraycopy(hmac, 0, unsigned, unsigned.length - 20, 20);
            // The header is rebuilt because its length field must now also count the 8-byte
            // FINGERPRINT attribute.
            byte[] afterHeader = Arrays.copyOfRange(unsigned, 20, unsigned.length);
            int fingerprintLength = afterHeader.length + 8;
            ByteArrayOutputStream fingerprintInput = new ByteArrayOutputStream();
            writeHeader(fingerprintInput, type, fingerprintLength, txid);
            fingerprintInput.write(afterHeader);
            byte[] fingerprint = fingerprint(fingerprintInput.toByteArray());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(fingerprintInput.toByteArray());
            writeAttr(out, ATTR_FINGERPRINT, fingerprint);
            return out.toByteArray();
        }
        byte[] bodyBytes = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeHeader(out, type, bodyBytes.length, txid);
        out.write(bodyBytes);
        return out.toByteArray();
    }

    /**
     * Writes the 20-byte header: big-endian type, body length and magic cookie, followed by the
     * 12-byte transaction ID.
     */
    private static void writeHeader(ByteArrayOutputStream out, int type, int length, byte[] txid) throws IOException {
        out.write((type >>> 8) & 0xff); out.write(type & 0xff);
        out.write((length >>> 8) & 0xff); out.write(length & 0xff);
        out.write((MAGIC_COOKIE >>> 24) & 0xff); out.write((MAGIC_COOKIE >>> 16) & 0xff);
        out.write((MAGIC_COOKIE >>> 8) & 0xff); out.write(MAGIC_COOKIE & 0xff);
        out.write(txid);
    }

    /**
     * The length field records the unpadded size, and zero bytes then pad to a 4-byte boundary: a
     * 5-byte value gets 3 zeros and an 8-byte value gets none.
     */
    private static void writeAttr(ByteArrayOutputStream out, int type, byte[] value) throws IOException {
        out.write((type >>> 8) & 0xff); out.write(type & 0xff);
        out.write((value.length >>> 8) & 0xff); out.write(value.length & 0xff);
        out.write(value);
        int pad = (4 - (value.length % 4)) % 4;
        for (int i = 0; i < pad; i++) out.write(0);
    }

    /**
     * Builds the XOR-mapped IPv4 form: a reserved zero byte, family 1, the port XOR 0x2112 and the
     * address XOR the magic cookie. Port 3478 (0x0D96) becomes 0x2C84.
     */
    private byte[] xorAddress(InetSocketAddress address) {
        byte[] ip = address.getAddress().getAddress();
        // Only 4-byte addresses can be encoded, so an IPv6 peer fails here during createPermission
        // or sendToPeer.
        if (ip.length != 4) throw new IllegalArgumentException("VK TURN: IPv6 peer пока не поддерживается");
        int port = address.getPort() ^ 0x2112;
        int intIp = ByteBuffer.wrap(ip).getInt() ^ MAGIC_COOKIE;
        return new byte[] {0, 1, (byte) ((port >>> 8) & 0xff), (byte) (port & 0xff),
                (byte) ((intIp >>> 24) & 0xff), (byte) ((intIp >>> 16) & 0xff),
                (byte) ((intIp >>> 8) & 0xff), (byte) (intIp & 0xff)};
    }

    /**
     * Derives the key as the MD5 of username:realm:password in UTF-8. The passed char array is
     * zero-filled in finally, even if hashing throws.
     */
    private static byte[] longTermKey(String user, String realm, char[] passwordChars) throws Exception {
        try {
            String key = user + ":" + realm + ":" + new String(passwordChars);
            return MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(passwordChars, '\0');
        }
    }

    /**
     * Hashes only the first length bytes, which lets buildMessage sign the header and body while
     * the placeholder sits in the same array. Any JCE failure, including an unusable key, becomes
     * an IOException.
     */
    private static byte[] hmacSha1(byte[] data, int length, byte[] key) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (Exception e) {
            throw new IOException("TURN HMAC failed", e);
        }
    }

    /**
     * Computes the CRC-32 of the data, XORs it with the fixed STUN fingerprint constant and
     * returns the result as 4 big-endian bytes.
     */
    private static byte[] fingerprint(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        long value = crc.getValue() ^ 0x5354554eL;
        return new byte[] {(byte) ((value >>> 24) & 0xff), (byte) ((value >>> 16) & 0xff),
                (byte) ((value >>> 8) & 0xff), (byte) (value & 0xff)};
    }

    /**
     * Rejects packets shorter than 20 bytes or lacking the magic cookie. Parsing stops at the
     * declared length or the received length, whichever is smaller, and an attribute that would
     * run past that end is dropped along with everything after it. Each value is copied, so the
     * caller may reuse the source buffer.
     */
    private static StunMessage parse(byte[] packet, int length) throws IOException {
        if (length < 20) throw new IOException("TURN прислал короткий STUN-пакет");
        int type = u16(packet, 0), messageLength = u16(packet, 2);
        ByteBuffer buffer = ByteBuffer.wrap(packet, 4, 4);
        int cookie = buffer.getInt();
        if (cookie != MAGIC_COOKIE) throw new IOException("TURN прислал не STUN-пакет");
        int offset = 20, end = Math.min(length, 20 + messageLength);
        List<Attr> attrs = new ArrayList<>();
        while (offset + 4 <= end) {
            int attrType = u16(packet, offset), attrLength = u16(packet, offset + 2);
            offset += 4;
            if (offset + attrLength > end) break;
            attrs.add(new Attr(attrType, Arrays.copyOfRange(packet, offset, offset + attrLength)));
            // Skips padding so the next attribute starts on a 4-byte boundary.
            offset += attrLength + ((4 - (attrLength % 4)) % 4);
        }
        return new StunMessage(type, attrs);
    }

    /**
     * Reads a big-endian unsigned 16-bit value.
     */
    private static int u16(byte[] data, int offset) { return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff); }
    private void ensureConnected() throws IOException { if (socket == null || socket.isClosed()) throw new IOException("VK TURN: транспорт не подключён"); }
    /**
     * Can be called repeatedly because each step checks for null. It closes the socket and
     * credentials, zero-fills the key and clears addresses so that connect can start over.
     */
    @Override public void close() {
        if (socket != null) { socket.close(); socket = null; }
        if (credentials != null) { credentials.close(); credentials = null; }
        if (integrityKey != null) { Arrays.fill(integrityKey, (byte) 0); integrityKey = new byte[0]; }
        realm = ""; nonce = ""; turnAddress = null; peerAddress = null;
    }

    /**
     * Holds one attribute as type and value; a null value is stored as empty, so writeAttr and
     * readers never see null.
     */
    private static final class Attr { final int type; final byte[] value; Attr(int type, byte[] value) { this.type = type; this.value = value == null ? new byte[0] : value; } }
    /**
     * first returns the earliest attribute of a type, and stringAttr returns it as trimmed UTF-8,
     * or empty when it is absent. errorCode multiplies the class (low 3 bits of byte 2) by 100 and
     * adds the number in byte 3, so 0x04, 0x26 gives 438; a missing or short ERROR-CODE gives 0.
     */
    private static final class StunMessage { final int type; final List<Attr> attrs; StunMessage(int type, List<Attr> attrs) { this.type = type; this.attrs = attrs; } byte[] first(int type) { for (Attr a : attrs) if (a.type == type) return a.value; return null; } String stringAttr(int type) { byte[] v = first(type); return v == null ? "" : new String(v, StandardCharsets.UTF_8).trim(); } int errorCode() { byte[] v = first(ATTR_ERROR_CODE); return v == null || v.length < 4 ? 0 : ((v[2] & 7) * 100) + (v[3] & 0xff); } }
    /**
     * Carries the server's realm and nonce out of allocate; connect catches it once and retries
     * with credentials.
     */
    private static final class TurnAuthChallenge extends Exception { final String realm; final String nonce; TurnAuthChallenge(String realm, String nonce) { this.realm = realm; this.nonce = nonce; } }
}
