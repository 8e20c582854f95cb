/*
 * Runs the app's VPN session. A connect intent starts a background thread that decrypts the saved
 * activation profile and collects site rules, the RU route catalog and the bypass apps. The thread
 * may start a TURN or emergency relay transport, then builds and establishes the tun interface and
 * hands it to the native AmneziaWG engine. Disconnect, destroy and every failure bump a shared
 * generation counter and tear down the thread, transports, engine and any descriptor still held.
 * Each connect attempt captures its generation and rechecks it between slow steps, so a superseded
 * attempt exits without touching the newer session's state.
 */
package ru.ralsaria.safebridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import ru.ralsaria.safebridge.turntransport.CancellationSignal;
import ru.ralsaria.safebridge.turntransport.ConnectionDecision;
import ru.ralsaria.safebridge.turntransport.ConnectionOrchestrator;
import ru.ralsaria.safebridge.turntransport.MemoryPlatformNetworkAdapter;
import ru.ralsaria.safebridge.turntransport.StaticDirectConnectionProbe;

public final class SafeBridgeVpnService extends VpnService {
    static final String ACTION_CONNECT = "ru.ralsaria.safebridge.CONNECT";
    static final String ACTION_DISCONNECT = "ru.ralsaria.safebridge.DISCONNECT";
    static final String BROADCAST_STATUS = "ru.ralsaria.safebridge.STATUS";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_MODE = "mode";

    private static final String CHANNEL_ID = "safebridge_vpn";
    private static final int NOTIFICATION_ID = 77;
    private static final int REQ_OPEN_APP = 100;
    private static final int REQ_DISCONNECT = 102;
    private static final int MTU = 1340;

    /**
     * Incremented by every connect, disconnect and failure; a connect thread whose captured value
     * no longer matches stops at its next isCurrent check.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final VkTurnTunnelEngine turnTransport = new VkTurnTunnelEngine();
    private final EmergencyTransportEngine emergencyTransport = new EmergencyTransportEngine();
    /**
     * Signal of the latest connect attempt; cleanup cancels it so a transport selection still in
     * progress can abort.
     */
    private CancellationSignal transportSignal;
    /**
     * Holds a descriptor only while this service owns it: from establish until the hand-off to the
     * engine, after which it is nulled so cleanup never closes what the engine uses.
     */
    private ParcelFileDescriptor tun;
    /**
     * Thread of the latest connect; cleanup interrupts it unless cleanup itself runs on that
     * thread.
     */
    private Thread connectThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when Android restarts a sticky service. Without a saved action
        // there is nothing to reconnect, so the service stops and stays down.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            disconnect("VPN отключён", true);
            return START_NOT_STICKY;
        }
        if (ACTION_CONNECT.equals(action)) {
            String rawMode = intent.getStringExtra(EXTRA_MODE);
            ConnectionMode mode;
            try {
                // A missing or empty extra uses the saved mode. A name that valueOf rejects, or a
                // failing loadMode, lands on SMART_RU_DIRECT through the catch.
                mode = rawMode == null || rawMode.isEmpty()
                        ? ConnectionPreferences.loadMode(this)
                        : ConnectionMode.valueOf(rawMode);
            } catch (Exception e) {
                mode = ConnectionMode.SMART_RU_DIRECT;
            }
            connectAsync(mode);
        }
        // Sticky is returned for connect and also for any unrecognised action.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // False because the service is already being destroyed; no idle notification is posted on
        // this path.
        disconnect("VPN остановлен", false);
        super.onDestroy();
    }

    /**
     * The generation is bumped before cleanup so a running connect sees itself stale,
     * cleanup(false) tears down the old session but keeps the service, and the foreground
     * notification is shown before the thread starts.
     */
    private void connectAsync(ConnectionMode mode) {
        int currentGeneration = generation.incrementAndGet();
        cleanup(false);
        startForegroundCompat("Подключаю VPN...");
        broadcast("connecting", "");
        // The thread gets its own signal reference, so replacing transportSignal on a later
        // connect does not change what this attempt checks.
        CancellationSignal signal = transportSignal = new CancellationSignal();
        connectThread = new Thread(() -> connect(mode, currentGeneration, signal), "SafeBridgeConnect");
        connectThread.start();
    }

    private void connect(ConnectionMode mode, int currentGeneration, CancellationSignal signal) {
        // RU catalog routes handed to Android and not yet accepted or refused.
        int triedRuRoutes = 0;
        try {
            String savedResponse = new SecureProfileStore(this).loadProfileResponse();
            // An empty response means no activation has been saved yet.
            if (savedResponse.isEmpty()) {
                fail("Сначала активируйте устройство кодом из бота.");
                return;
            }
            SafeBridgeProfile profile = SafeBridgeProfile.fromActivationResponse(savedResponse);
            if (!AwgNativeEngine.isBundled(this)) {
                LocalLog.write(this, "AWG native engine is missing");
                fail("В APK нет Android-движка AmneziaWG v2: libwg-go.so.");
                return;
            }
            if (!isCurrent(currentGeneration)) return;

            // Only SMART_RU_DIRECT uses site rules, the RU catalog and direct apps; every other
            // mode gets empty sets.
            SiteRuleStore.ResolvedRules rules = mode == ConnectionMode.SMART_RU_DIRECT
                    ? SiteRuleStore.resolveSelected(this)
                    : SiteRuleStore.ResolvedRules.empty();
            List<String> catalog = mode == ConnectionMode.SMART_RU_DIRECT && !profile.routeCatalogUrl.isEmpty()
                    ? loadRuRoutes(profile.routeCatalogUrl)
                    : Collections.emptyList();
            // The catalog is cut to a budget that RouteBudgetStore shrinks after Android refuses a
            // tunnel and confirms after a success.
            List<String> ruRoutes = RouteBudgetStore.limit(catalog, RouteBudgetStore.preferredBudget(this, catalog.size()));
            // Direct routes are the site-rule CIDRs followed by the budgeted RU routes; the same
            // list goes to the route planner and the engine.
            List<String> compatibilityDirect = new ArrayList<>(rules.directCidrs);
            compatibilityDirect.addAll(ruRoutes);
            Set<String> directPackages = mode == ConnectionMode.SMART_RU_DIRECT
                    ? DirectAppStore.load(this)
                    : Collections.emptySet();
            if (!isCurrent(currentGeneration)) return;

            // A TURN or relay transport hands the engine a loopback endpoint in place of the peer's.
            String transportEndpoint = startTransport(profile, signal);
            String isolatedProfileConfig = transportEndpoint.isEmpty() ? profile.awgConfig
                    : profile.awgConfig.replaceAll("(?im)^(\\s*Endpoint\\s*=).*$", "$1 " + transportEndpoint);
            // IPv4 of the real peer, or "" when it doesn't resolve or is IPv6; handed to the route
            // planner.
            String endpointAddress = resolveEndpointIpv4(profile.awgEndpoint);
            List<String> dnsServers = effectiveDnsServers(profile);

            // IPv4 DNS servers and the site rules' force-VPN addresses are routed into the tunnel.
            List<String> forceVpnRoutes = new ArrayList<>();
            for (String dns : dnsServers) {
                if (isIpv4(dns)) forceVpnRoutes.add(dns.trim());
            }
            forceVpnRoutes.addAll(rules.forceVpnIpv4);

            LocalLog.write(this, "Starting tunnel: mode=" + mode.code
                    + ", mtu=" + MTU
                    + ", route_strategy=" + VpnRoutePlanner.strategyName()
                    + ", android_sdk=" + Build.VERSION.SDK_INT
                    + ", dns=" + dnsServers
                    + ", direct_site_routes=" + compatibilityDirect.size()
                    + ", site_rules=" + rules.selectedCount
                    + ", unresolved_domains=" + rules.failedDomains
                    + ", direct_apps=" + directPackages.size()
                    + ", endpoint_direct=" + endpointAddress
                    + ", force_vpn=" + forceVpnRoutes);
            startForegroundCompat("VPN запускается...");
            VpnService.Builder builder = baseBuilder(profile);
            int appliedDirectApps = applyDirectApps(builder, directPackages);
            // Set just before the establish attempts, so any exception from here on counts these
            // routes against the budget.
            triedRuRoutes = ruRoutes.size();
            // Best effort: if Android rejects the IPv6 block, the tunnel goes ahead without it.
            if (profile.blockIpv6) {
                try {
                    VpnRoutePlanner.blockIpv6(builder);
                } catch (IllegalArgumentException e) {
                    LocalLog.write(this, "IPv6 block route rejected by Android");
                }
            }
            int appliedVpnRoutes = VpnRoutePlanner.applyIpv4Routes(
                    builder,
                    mode,
                    compatibilityDirect,
                    forceVpnRoutes,
                    endpointAddress);
            for (String dns : dnsServers) {
                if (dns != null && !dns.trim().isEmpty()) builder.addDnsServer(dns.trim());
            }

            try {
                tun = builder.establish();
            } catch (RuntimeException firstError) {
                // Only a smart-mode build with at least one disallowed app is retried; the retry
                // uses a fresh Builder carrying the same address, IPv6 block, routes and DNS but
                // no disallowed applications.
                if (mode != ConnectionMode.SMART_RU_DIRECT || appliedDirectApps == 0) {
                    throw firstError;
                }
                LocalLog.write(this, "Smart app split rejected by Android: "
                        + shortNotificationText(firstError.getMessage())
                        + ". Retrying without direct apps.");
                builder = baseBuilder(profile);
                if (profile.blockIpv6) {
                    try {
                        VpnRoutePlanner.blockIpv6(builder);
                    } catch (IllegalArgumentException ignored) {
                        LocalLog.write(this, "IPv6 block route rejected by Android on fallback");
                    }
                }
                appliedVpnRoutes = VpnRoutePlanner.applyIpv4Routes(
                        builder,
                        mode,
                        compatibilityDirect,
                        forceVpnRoutes,
                        endpointAddress);
                for (String dns : dnsServers) {
                    if (dns != null && !dns.trim().isEmpty()) builder.addDnsServer(dns.trim());
                }
                // If the retry throws too, the outer catch reduces the route budget.
                tun = builder.establish();
                appliedDirectApps = 0;
            }
            // establish returns null when the app is not prepared for VPN or its permission was
            // revoked.
            if (tun == null) {
                if (triedRuRoutes > 0) RouteBudgetStore.markFailureAndReduce(this, triedRuRoutes);
                fail("Android не разрешил создать VPN-туннель.");
                return;
            }
            // Zeroing the counter afterwards keeps later failures (engine start, DNS check) from
            // shrinking the route budget.
            RouteBudgetStore.markSuccess(this, catalog.size(), triedRuRoutes);
            triedRuRoutes = 0;
            // Superseded after establish: the new descriptor is still owned here, so it is closed
            // before the engine ever sees it. The engine, transports and notification belong to
            // the newer connect and stay.
            if (!isCurrent(currentGeneration)) {
                try { tun.close(); } catch (IOException ignored) { }
                tun = null;
                return;
            }
            AwgNativeEngine.start(
                    this,
                    tun,
                    profile,
                    mode,
                    compatibilityDirect,
                    isolatedProfileConfig);
            // The engine now owns the descriptor; clearing the field stops cleanup from closing
            // it.
            tun = null;
            if (mode == ConnectionMode.SMART_RU_DIRECT) {
                // Throws DnsHealthException when the check host doesn't resolve, which reaches the
                // catch below and fails the session.
                verifyDnsReady(profile);
            }

            LocalLog.write(this, "Tunnel started, vpn_routes=" + appliedVpnRoutes
                    + ", direct_apps=" + appliedDirectApps
                    + ", " + RouteBudgetStore.status(this, catalog.size(), ruRoutes.size()));
            startForegroundCompat("VPN подключён");
            broadcast("connected", "");
            // Cleared only when it still names this thread; a newer connect may already have
            // replaced it.
            if (Thread.currentThread() == connectThread) connectThread = null;
        } catch (Exception e) {
            // Android refused the tunnel with these routes: the next try takes fewer.
            if (triedRuRoutes > 0) RouteBudgetStore.markFailureAndReduce(this, triedRuRoutes);
            LocalLog.write(this, "Connect failed: "
                    + (e.getMessage() == null ? e : e.getMessage()));
            // A superseded attempt only logs, because fail would tear down the newer session.
            if (isCurrent(currentGeneration)) {
                fail(e.getMessage() == null ? "Ошибка подключения" : e.getMessage());
            }
        }
    }

    /** The cached catalog while it is fresh, else a new download; without either, no RU routes. */
    private List<String> loadRuRoutes(String url) {
        List<String> routes = RouteCatalogCache.loadFresh(this, url);
        if (!routes.isEmpty()) return routes;
        try {
            return RouteCatalogCache.refresh(this, url);
        } catch (Exception e) {
            LocalLog.write(this, "RU routes refresh failed: " + (e.getMessage() == null ? e : e.getMessage()));
            return Collections.emptyList();
        }
    }

    /**
     * Returns the endpoint a relay listens on, or "" to use the peer directly. The orchestrator
     * has one candidate, VkTurnProvider, and its probe receives true only when no TURN settings
     * are stored. UNAVAILABLE throws and fails the connect; TURN starts the TURN engine, anything
     * else uses the emergency relay when the profile enables it.
     */
    private String startTransport(SafeBridgeProfile profile, CancellationSignal signal) throws Exception {
        VkTurnSettingsStore turnSettings = new VkTurnSettingsStore(this);
        ConnectionOrchestrator orchestrator = new ConnectionOrchestrator(
                new StaticDirectConnectionProbe(!turnSettings.hasSettings()),
                new MemoryPlatformNetworkAdapter(),
                Collections.singletonList(new VkTurnProvider(this)));
        ConnectionDecision decision = orchestrator.selectTransport(endpointHost(profile.awgEndpoint), signal);
        if (decision.kind() == ConnectionDecision.Kind.UNAVAILABLE) throw new IllegalStateException(decision.reason());
        if (decision.kind() == ConnectionDecision.Kind.TURN) {
            return turnTransport.start(this, turnSettings.load(), decision.credentials(), profile.awgEndpoint);
        }
        return profile.emergency.enabled ? emergencyTransport.start(this, profile.emergency, profile.awgEndpoint) : "";
    }

    /**
     * Shared by the first attempt and the retry so both use the same session name, MTU and /32
     * address.
     */
    private VpnService.Builder baseBuilder(SafeBridgeProfile profile) {
        return new VpnService.Builder()
                .setSession("SafeBridge")
                .setMtu(MTU)
                .addAddress(profile.awgAddress, 32);
    }

    /**
     * The generation bump comes first so a running connect stops. The broadcasts bracket cleanup,
     * and the idle notification is shown only on a user stop.
     */
    private void disconnect(String log, boolean stopService) {
        generation.incrementAndGet();
        broadcast("disconnecting", "");
        cleanup(stopService);
        broadcast("disconnected", "");
        LocalLog.write(this, log);
        if (stopService) showIdleNotification(this);
    }

    /**
     * Stops the connect thread and transport selection first, then the engine and both transports,
     * then closes a descriptor that was never handed off.
     */
    private void cleanup(boolean stopService) {
        Thread thread = connectThread;
        connectThread = null;
        // fail runs on the connect thread, so it must not interrupt itself.
        if (thread != null && thread != Thread.currentThread()) thread.interrupt();
        if (transportSignal != null) transportSignal.cancel();
        AwgNativeEngine.stop();
        turnTransport.stop();
        emergencyTransport.stop();
        ParcelFileDescriptor currentTun = tun;
        if (currentTun != null) {
            try { currentTun.close(); } catch (IOException ignored) { }
            tun = null;
        }
        // Removes the foreground notification; fail posts its own status notification afterwards.
        stopForeground(true);
        if (stopService) stopSelf();
    }

    /**
     * Runs on the connect thread; the generation bump makes any later isCurrent false, and
     * cleanup(true) stops the service.
     */
    private void fail(String error) {
        generation.incrementAndGet();
        broadcast("error", error);
        LocalLog.write(this, "VPN failed: " + error);
        cleanup(true);
        showStatusNotification(this, "Ошибка: " + shortNotificationText(error), false);
    }

    /**
     * Interruption counts as stale too, since cleanup interrupts a replaced thread.
     */
    private boolean isCurrent(int expectedGeneration) {
        return generation.get() == expectedGeneration
                && !Thread.currentThread().isInterrupted();
    }

    private void broadcast(String status, String error) {
        // The state is saved before sending, so receivers that reload it and showIdleNotification
        // see the same status.
        VpnStateStore.save(this, status, error);
        Intent intent = new Intent(BROADCAST_STATUS);
        // Limited to this app's package, so the status reaches only its own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_ERROR, error);
        sendBroadcast(intent);
    }

    private void startForegroundCompat(String text) {
        startForeground(NOTIFICATION_ID, buildStatusNotification(this, text, true));
    }

    static void showIdleNotification(Context ctx) {
        VpnStateStore.State state = VpnStateStore.load(ctx);
        // The state is saved as disconnected before this runs on the disconnect path, so only a
        // session still marked live or a running engine suppresses the notice.
        if (state.connected || state.connecting || AwgNativeEngine.isRunning()) return;
        showStatusNotification(ctx, "VPN отключён", false);
    }

    private static void showStatusNotification(Context ctx, String text, boolean arm) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.notify(NOTIFICATION_ID, buildStatusNotification(ctx, text, arm));
    }

    private static Notification buildStatusNotification(Context ctx, String text, boolean arm) {
        // The channel is registered on every build so a notification works even when posted from
        // outside the service.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "SafeBridge VPN", NotificationManager.IMPORTANCE_LOW);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(ch);

        Notification.Builder builder = new Notification.Builder(ctx, CHANNEL_ID);

        // Armed: ongoing, with a disconnect action. Unarmed: dismissible, with a connect action.
        PendingIntent action = arm
                ? disconnectPendingIntent(ctx)
                : connectPendingIntent(ctx);
        String actionTitle = arm ? "Отключить" : "Подключить";

        return builder
                .setContentTitle("SafeBridge VPN")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_safebridge)
                .setContentIntent(openAppPendingIntent(ctx))
                .setOngoing(arm)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(R.drawable.ic_safebridge, actionTitle, action)
                .build();
    }

    private static PendingIntent connectPendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, SafeBridgeVpnService.class);
        intent.setAction(ACTION_CONNECT);
        // The mode is read when the notification is built; FLAG_UPDATE_CURRENT replaces the extra
        // on later builds.
        intent.putExtra(EXTRA_MODE, ConnectionPreferences.loadMode(ctx).name());
        return PendingIntent.getService(
                ctx, 101, intent, pendingFlags());
    }

    private static PendingIntent openAppPendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, REQ_OPEN_APP, intent, pendingFlags());
    }

    private static PendingIntent disconnectPendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, SafeBridgeVpnService.class);
        intent.setAction(ACTION_DISCONNECT);
        return PendingIntent.getService(ctx, REQ_DISCONNECT, intent, pendingFlags());
    }

    private static String resolveEndpointIpv4(String endpoint) {
        // Resolution runs on the connect thread; failures and IPv6 results give "".
        if (endpoint == null || endpoint.trim().isEmpty()) return "";
        try {
            String address = InetAddress.getByName(endpointHost(endpoint)).getHostAddress();
            return isIpv4(address) ? address : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "[2001:db8::1]:51820" gives "2001:db8::1" and "vpn.example.org:51820" gives
     * "vpn.example.org". A colon at index 0 leaves the string whole.
     */
    private static String endpointHost(String endpoint) {
        String host = endpoint.trim();
        if (host.startsWith("[") && host.contains("]:")) {
            host = host.substring(1, host.indexOf("]:"));
        } else {
            int port = host.lastIndexOf(':');
            if (port > 0) host = host.substring(0, port);
        }
        return host;
    }

    private static boolean isIpv4(String value) {
        if (value == null || value.contains(":")) return false;
        String[] parts = value.trim().split("\\.");
        if (parts.length != 4) return false;
        for (String part : parts) {
            try {
                int number = Integer.parseInt(part);
                if (number < 0 || number > 255) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns how many packages Android accepted; a package it rejects, such as one not installed,
     * is logged and skipped. A non-zero count is what allows the establish retry.
     */
    private int applyDirectApps(VpnService.Builder builder, Set<String> packages) {
        if (packages == null || packages.isEmpty()) return 0;
        int applied = 0;
        for (String packageName : packages) {
            if (packageName == null || packageName.trim().isEmpty()) continue;
            try {
                builder.addDisallowedApplication(packageName.trim());
                applied++;
            } catch (Exception e) {
                LocalLog.write(this, "Direct app skipped: " + packageName + " — "
                        + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            }
        }
        return applied;
    }

    private static List<String> effectiveDnsServers(SafeBridgeProfile profile) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String dns : profile.dnsServers) {
            if (dns != null && !dns.trim().isEmpty()) result.add(dns.trim());
        }
        for (String dns : BACKUP_DNS_IPV4) result.add(dns);
        return new ArrayList<>(result);
    }

    /**
     * Resolves the check-IP host through the freshly started tunnel; an IPv4 literal needs no
     * lookup, and any lookup failure becomes a DnsHealthException.
     */
    private static void verifyDnsReady(SafeBridgeProfile profile)
            throws DnsHealthException {
        String host = hostFromUrl(profile.checkIpUrl);
        if (host.isEmpty()) host = "api.service.example";
        if (isIpv4(host)) return;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses == null || addresses.length == 0) {
                throw new DnsHealthException("DNS не вернул адрес для " + host);
            }
        } catch (Exception e) {
            throw new DnsHealthException("DNS не отвечает после запуска VPN: " + host, e);
        }
    }

    private static String hostFromUrl(String url) {
        // Blank or malformed URLs give "", which sends verifyDnsReady to its fallback host.
        if (url == null || url.trim().isEmpty()) return "";
        try {
            String host = new URL(url).getHost();
            return host == null ? "" : host.trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static final class DnsHealthException extends Exception {
        DnsHealthException(String message) { super(message); }
        DnsHealthException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * True when the error or any cause in its chain is a DnsHealthException.
     */
    private static boolean isDnsHealthError(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if (current instanceof DnsHealthException) return true;
            current = current.getCause();
        }
        return false;
    }

    private static String shortNotificationText(String text) {
        if (text == null || text.trim().isEmpty()) return "ошибка подключения";
        String clean = text.replace('\n', ' ').replace('\r', ' ').trim();
        // Longer than 80 characters keeps 77 and adds "...", e.g. 100 characters become 80.
        return clean.length() > 80 ? clean.substring(0, 77) + "..." : clean;
    }

    private static int pendingFlags() {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Appended after the profile's own servers and routed into the tunnel when IPv4.
     */
    private static final String[] BACKUP_DNS_IPV4 = {"1.1.1.1", "1.0.0.1", "8.8.8.8"};
}
