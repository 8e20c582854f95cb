/*
 * Wraps the native AWG tunnel library: loads it once, starts a tunnel on a VPN interface
 * descriptor, and stops it. The load state and the single active tunnel handle live in static
 * fields. As a result, start always stops any previous tunnel before opening a new one. After
 * start hands the descriptor to native code, it protects the engine's own sockets so they bypass
 * the VPN instead of looping into it. isBundled and describe report for display whether the
 * library ships in the APK and whether it loaded.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.amnezia.awg.GoBackend;

final class AwgNativeEngine {
    private static boolean loadAttempted;
    private static boolean loaded;
    /**
     * -1 means no tunnel; any other value is the handle returned by awgTurnOn.
     */
    private static int tunnelHandle = -1;
    private static Throwable loadError;

    private AwgNativeEngine() {
    }

    /**
     * Looks inside the installed APK for libwg-go.so under each ABI the device supports. Any
     * error, such as an unreadable APK, counts as not bundled.
     */
    static boolean isBundled(Context context) {
        try {
            ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir);
            try {
                for (String abi : Build.SUPPORTED_ABIS) {
                    ZipEntry entry = apk.getEntry("lib/" + abi + "/libwg-go.so");
                    if (entry != null) {
                        return true;
                    }
                }
                return false;
            } finally {
                apk.close();
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Separates a library that is absent for this device's ABIs from one that is packaged but
     * failed to load.
     */
    static String describe(Context context) {
        boolean bundled = isBundled(context);
        try {
            ensureLoaded();
            return "AWG v2: " + safeVersion();
        } catch (Throwable error) {
            if (!bundled) {
                return "AWG v2: движок не встроен для ABI " + supportedAbiSummary();
            }
            return "AWG v2: библиотека есть, но JNI не загрузился: " + shortError(error);
        }
    }

    static void start(VpnService service, ParcelFileDescriptor tun, SafeBridgeProfile profile, ConnectionMode mode, List<String> bypassRoutes) throws Exception {
        start(service, tun, profile, mode, bypassRoutes, profile.awgConfig);
    }

    static void start(VpnService service, ParcelFileDescriptor tun, SafeBridgeProfile profile, ConnectionMode mode, List<String> bypassRoutes, String rawConfig) throws Exception {
        ensureLoaded();
        stop();
        String userspaceConfig = AwgConfigConverter.toUserspace(rawConfig);
        LocalLog.write(service, "AWG engine start: version=" + safeVersion() + ", mode=" + mode.code + ", ru_routes=" + bypassRoutes.size());
        // detachFd passes ownership of the descriptor to native code; the ParcelFileDescriptor no
        // longer owns it after this call.
        int fd = tun.detachFd();
        int handle = GoBackend.awgTurnOn("SafeBridge", fd, userspaceConfig);
        // On a negative return, tunnelHandle stays -1, so stop and isRunning still see no tunnel.
        if (handle < 0) {
            throw new IllegalStateException("AmneziaWG engine returned code " + handle);
        }
        tunnelHandle = handle;
        protectSocket(service, GoBackend.awgGetSocketV4(tunnelHandle));
        protectSocket(service, GoBackend.awgGetSocketV6(tunnelHandle));
    }

    /**
     * The handle is cleared before awgTurnOff, so a repeated stop does nothing.
     */
    static void stop() {
        if (loaded && tunnelHandle != -1) {
            int handle = tunnelHandle;
            tunnelHandle = -1;
            GoBackend.awgTurnOff(handle);
        }
    }

    static boolean isRunning() {
        return loaded && tunnelHandle != -1;
    }

    /**
     * Only the first call tries to load the library. A failure is remembered and rethrown on every
     * later call with the original error as the cause.
     */
    private static void ensureLoaded() {
        if (!loadAttempted) {
            loadAttempted = true;
            try {
                System.loadLibrary("wg-go");
                loaded = true;
            } catch (UnsatisfiedLinkError error) {
                loaded = false;
                loadError = error;
            }
        }
        if (!loaded) {
            throw new UnsupportedOperationException("AmneziaWG Android engine не загрузился для ABI этого телефона.", loadError);
        }
    }

    private static String supportedAbiSummary() {
        if (Build.SUPPORTED_ABIS == null || Build.SUPPORTED_ABIS.length == 0) {
            return "unknown";
        }
        return String.join(", ", Build.SUPPORTED_ABIS);
    }

    /**
     * Reports the deepest cause on one line, capped at 120 characters; a 200-character message
     * becomes its first 117 characters plus "...".
     */
    private static String shortError(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return current.getClass().getSimpleName();
        }
        String normalized = message.replace('\n', ' ').replace('\r', ' ').trim();
        if (normalized.length() > 120) {
            normalized = normalized.substring(0, 117) + "...";
        }
        return current.getClass().getSimpleName() + ": " + normalized;
    }

    private static void protectSocket(VpnService service, int fd) {
        if (fd >= 0) {
            service.protect(fd);
        }
    }

    private static String safeVersion() {
        try {
            return GoBackend.awgVersion();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }
}
