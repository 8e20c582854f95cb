/*
 * Two connection modes, each with a Russian display title returned by toString and a code string
 * written to logs. fromPosition maps a list index to a mode, and any out-of-range index gives
 * SMART_RU_DIRECT.
 */
package ru.ralsaria.safebridge;

enum ConnectionMode {
    SMART_RU_DIRECT("РФ-приложения напрямую", "smart_ru_direct"),
    FULL_TUNNEL("Весь трафик через VPN", "full_tunnel");

    final String title;
    final String code;

    ConnectionMode(String title, String code) {
        this.title = title;
        this.code = code;
    }

    static ConnectionMode fromPosition(int position) {
        ConnectionMode[] values = values();
        if (position < 0 || position >= values.length) {
            return SMART_RU_DIRECT;
        }
        return values[position];
    }

    @Override
    public String toString() {
        return title;
    }
}
