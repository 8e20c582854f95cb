package ru.ralsaria.safebridge;

import android.net.VpnService;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

final class EmergencyTransportEngine implements Closeable {
    private final AtomicBoolean running = new AtomicBoolean(false);
    private DatagramSocket localUdp;
    private MinimalWebSocketClient websocket;
    private Thread udpToRelayThread;
    private Thread relayToUdpThread;
    /**
     * Volatile because the UDP thread writes it and the relay thread reads it.
     */
    private volatile InetSocketAddress awgPeer;

    String start(VpnService service, EmergencyTransportConfig config, String originalEndpoint) throws Exception {
        String error = config.readinessError();
        if (!error.isEmpty()) {
            throw new IllegalStateException(error);
        }
        // Tears down any previous session so a second start does not keep old sockets or threads.
        stop();

        URI relay = URI.create(withToken(config.relayUrl, config.token));
        // Port 0 lets the system pick a free port, which is reported back through the returned
        // address.
        localUdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        // At least 256 KiB, or room for 64 maximum-size packets: 4096 gives 262144, and 8192 gives
        // 524288.
        localUdp.setReceiveBufferSize(Math.max(256 * 1024, config.maxPacketBytes * 64));
        localUdp.setSendBufferSize(Math.max(256 * 1024, config.maxPacketBytes * 64));

        websocket = new MinimalWebSocketClient(service, relay);
        websocket.connect();
        running.set(true);

        // Used only by the UDP thread; a datagram longer than the buffer is cut to maxPacketBytes
        // by receive.
        final byte[] packet = new byte[config.maxPacketBytes];
        udpToRelayThread = new Thread(() -> udpToRelay(packet), "SafeBridgeEmergencyUdpToRelay");
        relayToUdpThread = new Thread(this::relayToUdp, "SafeBridgeEmergencyRelayToUdp");
        udpToRelayThread.start();
        relayToUdpThread.start();

        String loopback = "127.0.0.1:" + localUdp.getLocalPort();
        LocalLog.write(service, "Emergency transport started: relay=" + relay.getHost()
                + ", original_endpoint=" + originalEndpoint
                + ", local_endpoint=" + loopback);
        return loopback;
    }

    private void udpToRelay(byte[] buffer) {
        while (running.get()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                localUdp.receive(packet);
                // Replies go to whichever local port sent most recently.
                awgPeer = new InetSocketAddress(packet.getAddress(), packet.getPort());
                // getData is the shared buffer, so the length limits what is sent to this
                // datagram.
                websocket.sendBinary(packet.getData(), packet.getLength());
            } catch (Exception e) {
                if (running.get()) {
                    running.set(false);
                }
                return;
            }
        }
    }

    private void relayToUdp() {
        while (running.get()) {
            try {
                byte[] packet = websocket.readBinary();
                InetSocketAddress peer = awgPeer;
                // Relay data that arrives before any local datagram has no peer and is dropped, as
                // are empty messages.
                if (peer != null && packet.length != 0) {
                    localUdp.send(new DatagramPacket(packet, packet.length, peer.getAddress(), peer.getPort()));
                }
            } catch (Exception e) {
                if (running.get()) {
                    running.set(false);
                }
                return;
            }
        }
    }

    boolean isRunning() {
        return running.get();
    }

    /**
     * Closing the socket and WebSocket makes the blocked receive and read fail, so both threads
     * leave their loops; running is cleared first so they do not go on.
     */
    void stop() {
        running.set(false);
        if (localUdp != null) {
            localUdp.close();
            localUdp = null;
        }
        if (websocket != null) {
            websocket.close();
            websocket = null;
        }
        interrupt(udpToRelayThread);
        interrupt(relayToUdpThread);
        udpToRelayThread = null;
        relayToUdpThread = null;
        awgPeer = null;
    }

    @Override
    public void close() {
        stop();
    }

    private static void interrupt(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static String withToken(String relayUrl, String token) {
        try {
            String encoded = URLEncoder.encode(token, "UTF-8");
            String separator = relayUrl.contains("?") ? "&" : "?";
            return relayUrl + separator + "token=" + encoded;
        } catch (Exception e) {
            return relayUrl + (relayUrl.contains("?") ? "&" : "?") + "token=" + token;
        }
    }
}
