package ru.ralsaria.safebridge.turntransport;

/**
 * Immutable snapshot of transport metrics: round-trip time, packets received and sent, reconnect
 * count and lost packets.
 */
public final class TurnTransportStats {
    private final long rttMs;
    private final long packetsIn;
    private final long packetsOut;
    private final long reconnectCount;
    private final long lostPackets;

    public TurnTransportStats(long rttMs, long packetsIn, long packetsOut, long reconnectCount, long lostPackets) {
        // Each negative input is clamped to 0, so -5 is stored as 0 and no getter ever returns a
        // negative value.
        this.rttMs = Math.max(0L, rttMs);
        this.packetsIn = Math.max(0L, packetsIn);
        this.packetsOut = Math.max(0L, packetsOut);
        this.reconnectCount = Math.max(0L, reconnectCount);
        this.lostPackets = Math.max(0L, lostPackets);
    }

    public long rttMs() {
        return rttMs;
    }

    public long packetsIn() {
        return packetsIn;
    }

    public long packetsOut() {
        return packetsOut;
    }

    public long reconnectCount() {
        return reconnectCount;
    }

    public long lostPackets() {
        return lostPackets;
    }
}
