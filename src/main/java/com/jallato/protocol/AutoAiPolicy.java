package com.jallato.protocol;

/** Pauses automatic mode after a manual choice or a failure until the next USB session. */
public final class AutoAiPolicy {
    private boolean paused;

    public synchronized void newUsbSession() { paused = false; }
    /**
     * Choosing manual mode pauses automation. Choosing auto lifts the pause.
     */
    public synchronized void manualChoice(boolean autoEnabled) { paused = !autoEnabled; }
    public synchronized void failed() { paused = true; }

    public synchronized boolean eligible(
            boolean hostReady,
            boolean serverReady,
            boolean audioReady,
            boolean audioActive) {
        // Eligible only while no audio is active and nothing has paused automation.
        return !paused && hostReady && serverReady && audioReady && !audioActive;
    }
}
