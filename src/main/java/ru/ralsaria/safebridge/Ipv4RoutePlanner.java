package ru.ralsaria.safebridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Plans which IPv4 destinations are routed into the VPN and which stay direct.
 *
 * VPN routes are the complement of the direct ranges within 0.0.0.0/0. The given
 * self IP is always treated as direct.
 */
final class Ipv4RoutePlanner {
    /**
     * Added to the direct set only in SMART_RU_DIRECT mode; they are parsed without a try, so each
     * entry must stay valid CIDR text.
     */
    private static final String[] ALWAYS_DIRECT = {
        "0.0.0.0/8",
        "10.0.0.0/8",
        "100.64.0.0/10",
        "127.0.0.0/8",
        "169.254.0.0/16",
        "172.16.0.0/12",
        "192.0.0.0/24",
        "192.0.2.0/24",
        "192.168.0.0/16",
        "198.18.0.0/15",
        "198.51.100.0/24",
        "203.0.113.0/24",
        "224.0.0.0/4",
        "240.0.0.0/4"
    };

    private Ipv4RoutePlanner() {}

    static List<Cidr> planVpnRoutes(
        ConnectionMode mode,
        List<String> sourceCidrs,
        List<String> forceVpn,
        String selfIp
    ) {
        List<IpRange> direct = collectDirectRanges(mode, sourceCidrs, selfIp);
        List<IpRange> forced = collectForceVpnRanges(forceVpn);
        // Force VPN addresses are removed from the direct ranges so they always go
        // through the VPN.
        List<IpRange> effectiveDirect = forced.isEmpty()
            ? direct
            : subtractRanges(merge(direct), merge(forced));
        // Merge is needed because subtractFromDefault walks its input with one cursor and assumes
        // sorted, non-overlapping ranges; when no hosts are forced, direct is still unsorted until
        // this call.
        List<IpRange> vpn = subtractFromDefault(merge(effectiveDirect));
        ArrayList<Cidr> routes = new ArrayList<>();
        for (IpRange range : vpn) {
            routes.addAll(toCidrs(range));
        }
        // Empty only when the direct set spans the whole address space, because an empty or
        // partial direct set always leaves subtractFromDefault at least one gap.
        if (routes.isEmpty()) {
            // Fall back to a default route when nothing is left to route.
            routes.add(new Cidr("0.0.0.0", 0));
        }
        return routes;
    }

    /**
     * Returns the effective direct set itself as CIDR blocks, covering the addresses planVpnRoutes
     * leaves out apart from its default-route fallback; this list can be empty, for example
     * outside SMART_RU_DIRECT with a null or unparseable selfIp.
     */
    static List<Cidr> planDirectExclusions(
        ConnectionMode mode,
        List<String> sourceCidrs,
        List<String> forceVpn,
        String selfIp
    ) {
        List<IpRange> direct = collectDirectRanges(mode, sourceCidrs, selfIp);
        List<IpRange> forced = collectForceVpnRanges(forceVpn);
        List<IpRange> effectiveDirect = forced.isEmpty()
            ? direct
            : subtractRanges(merge(direct), merge(forced));
        ArrayList<Cidr> exclusions = new ArrayList<>();
        for (IpRange range : merge(effectiveDirect)) {
            exclusions.addAll(toCidrs(range));
        }
        return exclusions;
    }

    /**
     * The result is unsorted and may overlap, so callers merge it. The self address is added in
     * every mode, the fixed and source ranges only in SMART_RU_DIRECT.
     */
    private static ArrayList<IpRange> collectDirectRanges(
        ConnectionMode mode,
        List<String> sourceCidrs,
        String selfIp
    ) {
        ArrayList<IpRange> direct = new ArrayList<>();
        if (selfIp != null && !selfIp.trim().isEmpty()) {
            try {
                // Appending /32 means a selfIp that already carries a prefix fails to parse and is
                // skipped.
                direct.add(parseCidr(selfIp.trim() + "/32"));
            } catch (Exception ignored) {}
        }
        if (mode == ConnectionMode.SMART_RU_DIRECT) {
            for (String cidr : ALWAYS_DIRECT) direct.add(parseCidr(cidr));
        }
        if (mode == ConnectionMode.SMART_RU_DIRECT && sourceCidrs != null && !sourceCidrs.isEmpty()) {
            for (String cidr : sourceCidrs) {
                try {
                    direct.add(parseCidr(cidr));
                } catch (Exception ignored) {}
            }
        }
        return direct;
    }

    private static ArrayList<IpRange> collectForceVpnRanges(List<String> forceVpn) {
        ArrayList<IpRange> forced = new ArrayList<>();
        if (forceVpn == null) return forced;
        for (String value : forceVpn) {
            if (value == null || value.trim().isEmpty()) continue;
            try {
                forced.add(parseCidr(value.trim() + "/32"));
            } catch (Exception ignored) {}
        }
        return forced;
    }

    /**
     * Sorts a copy by start and joins ranges that overlap or touch; for example, 10–20 and 21–30
     * become 10–30 because 21 <= 20 + 1. The first range of each run is the caller's own object,
     * and its end is widened in place.
     */
    private static ArrayList<IpRange> merge(List<IpRange> input) {
        ArrayList<IpRange> copy = new ArrayList<>(input);
        copy.sort(Comparator.comparingLong(r -> r.start));
        ArrayList<IpRange> merged = new ArrayList<>();
        for (IpRange range : copy) {
            if (merged.isEmpty()) {
                merged.add(range);
                continue;
            }
            IpRange last = merged.get(merged.size() - 1);
            if (range.start <= last.end + 1L) {
                last.end = Math.max(last.end, range.end);
            } else {
                merged.add(range);
            }
        }
        return merged;
    }

    /**
     * Both lists must be sorted and non-overlapping, as merge produces, and the holes are
     * rescanned from the start for each gross range. Example: gross 0–100 minus holes 10–20 and
     * 50–60 gives 0–9, 21–49 and 61–100.
     */
    private static ArrayList<IpRange> subtractRanges(List<IpRange> gross, List<IpRange> holes) {
        ArrayList<IpRange> out = new ArrayList<>();
        for (IpRange range : gross) {
            long cursor = range.start;
            for (IpRange hole : holes) {
                if (hole.end < cursor || hole.start > range.end) continue;
                if (hole.start > cursor) out.add(new IpRange(cursor, hole.start - 1L));
                if (hole.end == 0xFFFF_FFFFL) { cursor = 0x1_0000_0000L; break; }
                cursor = Math.max(cursor, hole.end + 1L);
                if (cursor > range.end) break;
            }
            if (cursor <= range.end) out.add(new IpRange(cursor, range.end));
        }
        return out;
    }

    /**
     * Complements a sorted, merged list within 0–0xFFFFFFFF by emitting the gap before each range
     * and finally the tail; an empty list yields the single range 0–0xFFFFFFFF.
     */
    private static ArrayList<IpRange> subtractFromDefault(List<IpRange> direct) {
        ArrayList<IpRange> out = new ArrayList<>();
        long cursor = 0L;
        for (IpRange range : direct) {
            if (range.start > cursor) out.add(new IpRange(cursor, range.start - 1L));
            if (range.end == 0xFFFF_FFFFL) { cursor = 0x1_0000_0000L; break; }
            cursor = Math.max(cursor, range.end + 1L);
        }
        if (cursor <= 0xFFFF_FFFFL) out.add(new IpRange(cursor, 0xFFFF_FFFFL));
        return out;
    }

    private static List<Cidr> toCidrs(IpRange range) {
        ArrayList<Cidr> result = new ArrayList<>();
        long cursor = range.start;
        while (cursor <= range.end) {
            // Largest aligned block possible at `cursor`.
            long alignment = cursor == 0L ? (1L << 32) : Long.lowestOneBit(cursor);
            long remaining = range.end - cursor + 1L;
            long size = alignment;
            while (size > remaining) size >>= 1;
            // Size is a power of two, so its trailing-zero count is the number of host bits; a
            // size of 256 gives prefix 24.
            int prefix = 32 - Long.numberOfTrailingZeros(size);
            result.add(new Cidr(longToIp(cursor), prefix));
            cursor += size;
        }
        return result;
    }

    private static IpRange parseCidr(String value) {
        String[] parts = value.trim().split("/", 2);
        if (parts.length != 2) throw new IllegalArgumentException("Invalid CIDR: " + value);
        int prefix = Integer.parseInt(parts[1]);
        if (prefix < 0 || prefix > 32) throw new IllegalArgumentException("Invalid CIDR prefix: " + value);
        long address = ipToLong(parts[0]);
        long mask = prefix == 0 ? 0L : ((0xFFFF_FFFFL << (32 - prefix)) & 0xFFFF_FFFFL);
        long start = address & mask;
        long end = start + (1L << (32 - prefix)) - 1L;
        return new IpRange(start, end);
    }

    private static long ipToLong(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) throw new IllegalArgumentException("Invalid IPv4: " + ip);
        long value = 0L;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) throw new IllegalArgumentException("Invalid IPv4: " + ip);
            value = (value << 8) | octet;
        }
        return value & 0xFFFF_FFFFL;
    }

    private static String longToIp(long value) {
        return ((value >>> 24) & 0xFF) + "." + ((value >>> 16) & 0xFF) + "."
            + ((value >>> 8) & 0xFF) + "." + (value & 0xFF);
    }

    private static final class IpRange {
        final long start;
        long end;
        IpRange(long start, long end) { this.start = start; this.end = end; }
    }

    /**
     * Route value pairing a dotted address with a prefix length of 0–32; toString gives the usual
     * a.b.c.d/n text.
     */
    static final class Cidr {
        final String address;
        final int prefix;

        Cidr(String address, int prefix) {
            this.address = address;
            this.prefix = prefix;
        }

        @Override
        public String toString() {
            return address + "/" + prefix;
        }
    }
}
