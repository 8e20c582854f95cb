/*
 * Reports whether a direct connection is possible; true makes the orchestrator skip every TURN
 * provider.
 */
package ru.ralsaria.safebridge.turntransport;

public interface DirectConnectionProbe {
    boolean isDirectAvailable();
}
