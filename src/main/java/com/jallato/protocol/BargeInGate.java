/*
 * Decides whether speech heard during one cloud turn counts as an interruption. cloudStarted opens
 * the turn and may confirm it at once. confirmText or localConfirmed can confirm it later.
 * cloudEnded closes the turn and remembers an unconfirmed question as ignored, and responseAllowed
 * then holds back replies to ignored or still-unconfirmed questions.
 */
package com.jallato.protocol;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Accepts recognized speech as a barge-in only after it looks intentional. */
public final class BargeInGate {
    private static final Set<String> ACKNOWLEDGEMENTS = Set.of(
            "嗯", "嗯嗯", "啊", "哦", "噢", "好", "好的", "对", "对的", "是", "是的", "谢谢", "ok");
    private boolean pending;
    private boolean confirmed;
    private final LinkedHashSet<String> ignored = new LinkedHashSet<>();
    private String question = "";
    private boolean rejectUnnamed;

    /**
     * Returns true when the interruption is confirmed right away.
     * Otherwise the decision stays open until the text or a local signal confirms it.
     */
    public synchronized boolean cloudStarted(String question, boolean ttsPlaying, int utteranceMs) {
        this.question = question;
        pending = true;
        // Only a short utterance over playing TTS waits: 300 ms while TTS plays leaves the turn
        // open, while 500 ms, or any length without playback, confirms it.
        confirmed = !(ttsPlaying && utteranceMs < 420);
        if (confirmed) rejectUnnamed = false;
        return confirmed;
    }

    public synchronized String pendingQuestion() { return pending ? question : ""; }

    public synchronized boolean confirmText(String query, int latestUtteranceMs) {
        if (!pending || confirmed) return false;
        // Stripping punctuation, separators and whitespace and lowering the case turns "OK!" into
        // "ok", which is a listed acknowledgement.
        String normalized = query.replaceAll("[\\p{P}\\p{Z}\\s]", "").toLowerCase(Locale.ROOT);
        boolean explicit = (normalized.equals("停") || normalized.startsWith("停一下")
                || normalized.startsWith("等一下") || normalized.startsWith("等等")
                || normalized.startsWith("别说"))
                && latestUtteranceMs >= 160;
        // Needs two or more code points, a text that is not an acknowledgement, and 240 ms of
        // speech, while the stop phrases above need only 160 ms.
        boolean substantive = normalized.codePointCount(0, normalized.length()) >= 2
                && !ACKNOWLEDGEMENTS.contains(normalized) && latestUtteranceMs >= 240;
        if (explicit || substantive) {
            confirmed = true;
            rejectUnnamed = false;
            return true;
        }
        return false;
    }

    public synchronized void localConfirmed() {
        confirmed = true;
        rejectUnnamed = false;
    }

    /** Returns true when the interruption was confirmed. */
    public synchronized boolean cloudEnded() {
        if (!pending) return false;
        pending = false;
        if (!confirmed) {
            if (!question.isEmpty()) ignored.add(question);
            while (ignored.size() > 64) ignored.remove(ignored.iterator().next());
            // Until a later confirmation, replies with an empty question are refused.
            rejectUnnamed = true;
        }
        return confirmed;
    }

    public synchronized boolean responseAllowed(String question) {
        return !ignored.contains(question) && !(question.isEmpty() && rejectUnnamed)
                && (!pending || confirmed || (!question.isEmpty() && !question.equals(this.question)));
    }
}
