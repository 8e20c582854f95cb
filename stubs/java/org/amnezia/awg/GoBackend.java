// Stand-in for the AmneziaWG engine's Java side (its Go library behind libwg-go.so): it brings no
// tunnel up, it keeps the handle and the settings it was given so that a run can see them.
package org.amnezia.awg;

public final class GoBackend {
    /** Settings of the tunnel that is on, or null. */
    public static volatile String settings;
    /** Handle of the tunnel that is on, or -1. */
    public static volatile int handle = -1;
    private static int nextHandle;

    private GoBackend() {
    }

    public static synchronized int awgTurnOn(String interfaceName, int tunFd, String userspaceSettings) {
        // The engine needs a private key; without one it refuses the settings, as the real one does.
        if (!userspaceSettings.contains("private_key=")) return -1;
        settings = userspaceSettings;
        handle = nextHandle++;
        return handle;
    }

    public static synchronized void awgTurnOff(int tunnelHandle) {
        if (tunnelHandle == handle) {
            handle = -1;
            settings = null;
        }
    }

    /** No real socket is behind the stand-in, so there is nothing to protect. */
    public static int awgGetSocketV4(int tunnelHandle) {
        return -1;
    }

    public static int awgGetSocketV6(int tunnelHandle) {
        return -1;
    }

    public static String awgVersion() {
        return "stub-awg 0.0";
    }
}
