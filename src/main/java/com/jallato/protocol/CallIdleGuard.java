package com.jallato.protocol;

/** Ends a call only after it has been reported inactive for three seconds in a row. */
public final class CallIdleGuard {
    private long idleSince = -1;

    public boolean shouldEnd(boolean inCall, Boolean callActive, long nowMillis) {
        // An unknown (null) status resets the timer, like an active call.
        if (!inCall || callActive == null || callActive) {
            idleSince = -1;
            return false;
        }
        if (idleSince < 0) idleSince = nowMillis;
        // Idle first seen at 1000 ms ends the call at 4000 ms.
        return nowMillis - idleSince >= 3_000;
    }
}
