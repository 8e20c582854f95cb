/*
 * Relays datagrams between a loopback UDP socket and a TURN client aimed at the gateway. start
 * checks readiness, tears down any earlier run, binds the local socket, connects the TURN client
 * and starts two threads: one forwards local datagrams to the peer, the other sends peer replies
 * to the last local sender. Both threads share running, which the first error clears, and stop
 * closes both sockets so blocked receives end.
 */
package ru.ralsaria.safebridge;

import android.net.VpnService;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.ralsaria.safebridge.turntransport.TurnCredentials;

/**
 * Runtime UDP TURN transport.
 *
 * AmneziaWG talks to the local UDP port. Packets are forwarded through TURN to
 * the SafeBridge gateway, and peer replies are sent back to the local AWG socket.
 */
final class VkTurnTunnelEngine implements Closeable {
    /**
     * The largest possible UDP datagram, so no local packet is truncated on receive.
     */
    private static final int MAX_PACKET = 65_535;

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Written by the forwarding thread for each local datagram and read by the reply thread;
     * volatile makes the newest sender visible there.
     */
    private volatile InetSocketAddress awgPeer;
    private DatagramSocket localUdp;
    private PlainUdpTurnClient turnClient;
    private Thread udpToTurnThread;
    private Thread turnToUdpThread;

    String start(VpnService service, VkTurnSettings settings, TurnCredentials credentials, String originalEndpoint) throws Exception {
        String readinessError = settings.readinessError();
        if (!readinessError.isEmpty()) {
            throw new IllegalStateException(readinessError);
        }
        // Stopping first lets start run again without keeping the previous sockets or threads.
        stop();

        // Port 0 lets the system choose a free loopback port, which the returned endpoint then
        // reports.
        localUdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        localUdp.setReceiveBufferSize(512 * 1024);
        localUdp.setSendBufferSize(512 * 1024);

        try {
            turnClient = new PlainUdpTurnClient(service, settings.gatewayHost, settings.gatewayPort);
            turnClient.connect(credentials);
        } catch (Exception error) {
            stop();
            throw error;
        }

        // Set before the threads start, because each loop exits immediately while running is
        // false.
        running.set(true);
        udpToTurnThread = new Thread(this::udpToTurn, "SafeBridgeVkTurnUdpToTurn");
        turnToUdpThread = new Thread(this::turnToUdp, "SafeBridgeVkTurnToUdp");
        udpToTurnThread.start();
        turnToUdpThread.start();

        String endpoint = "127.0.0.1:" + localUdp.getLocalPort();
        LocalLog.write(service, "VK TURN transport started: " + settings.redactedSummary()
                + ", original_endpoint=" + originalEndpoint + ", local_endpoint=" + endpoint);
        return endpoint;
    }

    private void udpToTurn() {
        byte[] buffer = new byte[MAX_PACKET];
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                localUdp.receive(packet);
                // Replies go to the sender of the latest local datagram, so a local client that
                // changes port is followed.
                awgPeer = new InetSocketAddress(packet.getAddress(), packet.getPort());
                turnClient.sendToPeer(packet.getData(), packet.getLength());
            } catch (Exception error) {
                if (running.get()) {
                    running.set(false);
                }
                break;
            }
        }
    }

    private void turnToUdp() {
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            try {
                byte[] payload = turnClient.receiveFromPeer();
                InetSocketAddress peer = awgPeer;
                // Replies that arrive before any local datagram have nowhere to go and are
                // dropped, as are empty payloads.
                if (peer != null && payload.length != 0) {
                    DatagramPacket packet = new DatagramPacket(payload, payload.length, peer.getAddress(), peer.getPort());
                    localUdp.send(packet);
                }
            } catch (SocketTimeoutException idle) {
                // The TURN socket times out after 1 s without a datagram: the peer is only idle.
            } catch (Exception error) {
                // Any other error ends this loop and clears running, which isRunning then reports;
                // the forwarding thread sees it at its next loop check.
                if (running.get()) {
                    running.set(false);
                }
                break;
            }
        }
    }

    boolean isRunning() {
        return running.get();
    }

    void stop() {
        // running is cleared before the sockets close, so the exceptions closing raises in blocked
        // receives simply end the loops; threads are interrupted but not waited for.
        running.set(false);
        if (localUdp != null) {
            localUdp.close();
            localUdp = null;
        }
        if (turnClient != null) {
            turnClient.close();
            turnClient = null;
        }
        interrupt(udpToTurnThread);
        interrupt(turnToUdpThread);
        udpToTurnThread = null;
        turnToUdpThread = null;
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
}
