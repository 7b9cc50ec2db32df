/*
 * Decides for each chat message whether to hide it as spam, keeping history for each sender and a
 * shared list of recent message fingerprints. shouldBlock is the entry point. Under the object's
 * lock it returns a cached verdict for a known message id. Otherwise it runs content checks in
 * order (the text repeating itself, the sender's earlier messages, other senders' messages), then
 * three rate budgets through evaluateRate, and caches the first failing verdict. createFingerprint
 * and isSimilar supply the text comparison. setConfig and reset discard everything learned.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;

public final class ChatRateLimiter {
    public static final ChatRateLimiter INSTANCE = new ChatRateLimiter();

    /**
     * Replaced whole by setConfig, which then resets state; readers take it without the lock.
     */
    public volatile RateLimitConfig config;
    public final BoundedMap userStates;
    public final BoundedDeque recentFingerprints;
    public final BoundedMap decisions;
    /**
     * Published map from message id to verdict, written only in observe-only mode;
     * blockedUsersFlow wraps it for observers.
     */
    public final StateHolder blockedUsersState = StateFlowFactory.create(EmptyState.INSTANCE);
    public final StateFlowView blockedUsersFlow;
    public final StateHolder enabledState = StateFlowFactory.create(Boolean.TRUE);
    public final StateHolder observeOnlyState = StateFlowFactory.create(Boolean.FALSE);
    public final TimeSource clock;
    public volatile boolean enabled;
    public volatile boolean observeOnly;

    /**
     * Builds the default configuration. userStates and decisions are both BoundedMap instances on
     * the same config, told apart by the second argument.
     */
    public ChatRateLimiter() {
        RateLimitConfig cfg = new RateLimitConfig(
                new TokenBucketParams(6.0, 0.1),
                new TokenBucketParams(1200.0, 20.0),
                new TokenBucketParams(2.0, 1.0 / 30.0),
                new ThrottleSettings(
                        32, 0.85, 10, 0.80, 1, 2, 16, 200,
                        10, 10 * 60 * 1000L, 1000, 280, 3, 3, 0.25),
                60 * 60 * 1000L,
                1000,
                4000
        );
        this.blockedUsersFlow = StateFlowViews.asView(this.blockedUsersState);
        this.clock = SystemClock2.INSTANCE;
        this.enabled = true;
        this.config = cfg;
        this.userStates = new BoundedMap(cfg, 0);
        this.recentFingerprints = new BoundedDeque();
        this.decisions = new BoundedMap(cfg, 1);
    }

    /**
     * Weighs one entry against the sender's three budgets and returns the first that would be
     * overdrawn, or ALLOWED. The cost is one message unit, the text's code point count and its
     * link count. Non-messages cost only the message unit, so a five-code-point chat message with
     * no link costs [1, 5, 0] and any other type costs [1, 0, 0]. The tracker's real levels are
     * not changed here; only an allowed entry is recorded, into the time-sorted history.
     */
    public static Verdict evaluateRate(UserState state, String text, long normalizedTime, boolean isMessage) {
        double msg = 1.0;
        double chars = isMessage ? (double) text.codePointCount(0, text.length()) : 0.0;
        double links = 0.0;
        if (isMessage) {
            // Matches of the link pattern count toward the third bucket.
            SequenceIterator matches = new SequenceIterator(TextPattern.findAll(LinkPatterns.LINK, text));
            int count = 0;
            while (matches.hasNext()) {
                matches.next();
                if (++count < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            links = count;
        }
        RateTracker tracker = state.tracker;
        double[] cost = new double[]{msg, chars, links};
        ArrayList history = (ArrayList) tracker.history;
        List limits = (List) tracker.limits;
        // The cost vector has exactly three entries, one per limit.
        if (!(3 == limits.size())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Long normLast = (Long) tracker.lastTime;
        // Timestamps earlier than the tracker's lastTime are moved up to it, because the replay
        // starts from lastTime.
        long baseline = normLast == null ? normalizedTime : normLast.longValue();
        long effective = Math.max(baseline, normalizedTime);
        int insertAt;
        // Walks back from the end past entries later than effective, keeping history sorted. With
        // times [100, 200, 300] and effective 250 it stops at 2, so the replay sees 100, 200, 250,
        // 300. An equal time goes after the existing entries.
        for (insertAt = history.size(); insertAt > 0 && ((TimedCost) history.get(insertAt - 1)).time > effective; --insertAt) {
        }
        TimedCost newest = new TimedCost(effective, cost);
        double[] levels = (double[]) tracker.levels;
        // The replay works on a copy, so a rejected entry leaves the levels untouched.
        double[] sim = Arrays.copyOf(levels, levels.length);
        Long simLast = (Long) tracker.lastTime;
        int size = history.size();
        int failIndex = -1;
        // Replay the history with the new entry inserted; any bucket going negative rejects it.
        outer:
        for (int i = 0; i <= size; ++i) {
            TimedCost current = i < insertAt
                    ? (TimedCost) history.get(i)
                    : (i == insertAt ? newest : (TimedCost) history.get(i - 1));
            long t = current.time;
            // Brings sim forward from simLast to t through the tracker's refill before this
            // entry's cost is taken.
            tracker.refill(sim, simLast, t);
            simLast = t;
            for (int j = 0; j < limits.size(); ++j) {
                sim[j] = sim[j] - current.cost[j];
                // The small tolerance keeps rounding from rejecting a cost that exactly empties a
                // bucket.
                if (sim[j] < -1E-9) {
                    failIndex = j;
                    break outer;
                }
            }
        }
        if (failIndex != -1) {
            // The first bucket to go negative picks the verdict: 0 is message rate, 1 is
            // characters, anything else is links.
            switch (failIndex) {
                case 0:
                    return Verdict.MESSAGE_RATE;
                case 1:
                    return Verdict.CHARACTER_RATE;
                default:
                    return Verdict.LINK_RATE;
            }
        }
        history.add(insertAt, newest);
        return Verdict.ALLOWED;
    }

    /**
     * Builds the comparison form of a message: its code points cut to the configured maximum, plus
     * the sorted distinct hashes of every run of three consecutive code points, which isSimilar
     * walks in ascending order. Fewer than three code points give no hashes. For [1, 2, 3, 1, 2,
     * 3] the four windows hash to 1026, 2016, 2916 and 1026, leaving [1026, 2016, 2916].
     */
    public final MessageFingerprint createFingerprint(int[] codePoints, long time) {
        int limit = config.throttle.maxCodePoints;
        int[] trimmed = codePoints.length > limit
                ? Arrays.copyOf(codePoints, limit)
                : codePoints;

        int[] unique;
        if (trimmed.length < 3) {
            unique = new int[0];
        } else {
            int count = trimmed.length - 2;
            int[] grams = new int[count];
            int a;
            for (a = 0; a < count; a++) {
                grams[a] = (trimmed[a] * 31 + trimmed[a + 1]) * 31 + trimmed[a + 2];
            }

            int cap = CapacityKt.capacityFor(count);
            LinkedHashSet set = new LinkedHashSet(cap);
            for (int val : grams) {
                set.add(val);
            }

            unique = IterablesKt.toIntArray(IterablesKt.sorted(IterablesKt.toList(set)));
        }

        return new MessageFingerprint(time, trimmed, unique);
    }

    /**
     * Counts two fingerprints as near-duplicates only if they pass four gates in turn. The time
     * gap must be within maxTimeDeltaMillis, the length ratio and the alignment coverage must each
     * reach similarityThreshold, and the shared-trigram share must reach ngramThreshold. The cheap
     * gates come first, so most pairs never reach the alignment.
     */
    public final boolean isSimilar(MessageFingerprint a, MessageFingerprint b) {
        ThrottleSettings s = this.config.throttle;
        if (Math.abs(a.time - b.time) > s.maxTimeDeltaMillis) return false;
        int minLen = Math.min(a.codePoints.length, b.codePoints.length);
        int maxLen = Math.max(a.codePoints.length, b.codePoints.length);
        if ((double) minLen / maxLen < this.config.throttle.similarityThreshold) return false;

        int[] ta = a.trigrams;
        int[] tb = b.trigrams;
        double ngramSim = 1.0;
        // If either side has no trigrams (under three code points), the trigram gate passes with
        // 1.0.
        if (ta.length != 0 && tb.length != 0) {
            int i = 0, j = 0, common = 0;
            // A merge walk over both sorted arrays counts the shared hashes, and the count is
            // divided by the larger array's size, so [1, 2, 3] and [2, 3, 4] give 2 / 3.
            while (i < ta.length && j < tb.length) {
                if (ta[i] == tb[j]) {
                    common++;
                    i++;
                    j++;
                } else if (ta[i] < tb[j]) {
                    i++;
                } else {
                    j++;
                }
            }
            ngramSim = (double) common / Math.max(ta.length, tb.length);
        }
        if (ngramSim < s.ngramThreshold) return false;

        int[] a2 = a.codePoints;
        int[] b2 = b.codePoints;
        int maxOut = s.maxSpans;
        int minLength = s.minSpanLength;
        int alignMinLen = 1;
        int maxShift;
        RepeatResult rr;

        if (a2.length == 0 || b2.length == 0) {
            rr = new RepeatResult(EmptyListsKt.EMPTY, 0, 0.0);
        } else {
            boolean[] usedA = new boolean[a2.length];
            boolean[] usedB = new boolean[b2.length];
            ArrayList spans = new ArrayList();
            int total = 0;
            // Greedy alignment: each round takes the shift with the longest match reported by
            // matchAtShift, up to maxSpans rounds. The first span may be one code point long;
            // later ones need minSpanLength.
            while (spans.size() < maxOut) {
                int bestLen = 0;
                int bestShift = 0;
                maxShift = -(b2.length - 1);
                // Shifts run from -(b.length - 1) to a.length - 1, every offset where the arrays
                // overlap in at least one position; for lengths 5 and 3 that is -2 to 4.
                for (int shift = maxShift; shift < a2.length; shift++) {
                    int iStart = Math.max(0, -shift);
                    int iEnd = Math.min(b2.length, a2.length - shift);
                    if (iEnd - iStart > bestLen) {
                        int len = FingerprintMatcherKt.matchAtShift(a2, b2, shift, iStart, iEnd,
                                usedA, usedB, spans.isEmpty() ? alignMinLen : minLength, false);
                        if (len > bestLen) {
                            bestLen = len;
                            bestShift = shift;
                        }
                    }
                }

                int limit = spans.isEmpty() ? alignMinLen : minLength;
                if (bestLen < limit) break;

                int s0 = Math.max(0, -bestShift);
                int s1 = Math.min(b2.length, a2.length - bestShift);
                // The chosen shift is run again with the final flag true before the span is
                // recorded; the search calls pass false.
                FingerprintMatcherKt.matchAtShift(a2, b2, bestShift, s0, s1, usedA, usedB, limit, true);

                spans.add(new MatchSpan(bestShift, bestLen));
                total += bestLen;
            }
            // The ratio is matched code points over the longer length, for example 8 of 10 gives
            // 0.8.
            rr = new RepeatResult(spans, total, (double) total / Math.max(a2.length, b2.length));
        }

        return rr.ratio >= s.similarityThreshold;
    }

    /**
     * Returns true when the message should be hidden. A verdict is worked out once per message id
     * under the lock and cached in decisions, so a message seen again is neither re-checked nor
     * charged twice. After the lock, a verdict other than ALLOWED hides the message unless
     * observe-only mode is on; in that mode it is recorded in blockedUsersState and false is
     * returned.
     */
    public final boolean shouldBlock(String userId, ChatMessage msg) {
        String messageId = msg.id;
        String text = msg.text;
        long time = msg.timestamp.getTime();
        boolean isMessage = msg.type == MessageType.Message;
        Verdict verdict;
        if (!this.enabled) {
            verdict = Verdict.ALLOWED;
        } else {
            synchronized (this) {
                Verdict cached = (Verdict) decisions.get(messageId);
                if (cached != null) {
                    verdict = cached;
                } else {
                    long now = ((Number) this.clock.invoke()).longValue();
                    // The message time is passed to clamp with the window bounds cutoff and now;
                    // the result is the time used for the fingerprint and the rate charge.
                    long cutoff = now - config.windowMillis;
                    long normalized = TimeClampKt.clamp(time, cutoff, now);
                    Object existing = userStates.get(userId);
                    if (existing == null) {
                        existing = new UserState(this);
                        userStates.put(userId, existing);
                    }
                    UserState state = (UserState) existing;
                    // The sender's tracker is pruned at cutoff before the new message is weighed.
                    state.tracker.prune(cutoff);
                    ThrottleSettings settings = config.throttle;
                    // Only chat messages get code points and a fingerprint; other types skip the
                    // content checks and go straight to the rate budgets.
                    int[] codePoints = isMessage ? FingerprintMatcherKt.extractCodePoints(settings.maxInputLength, text) : null;
                    MessageFingerprint fp = (codePoints != null) ? createFingerprint(codePoints, normalized) : null;

                    verdict = null;
                    if (codePoints != null) {
                        ThrottleSettings current = config.throttle;
                        if (codePoints.length >= current.minRepeatCheckLength) {
                            // Highest share of code points equal to the one `shift` places later.
                            int length = codePoints.length;
                            int maxShift = length / 2;
                            double bestRatio = 0.0;
                            // For "abababab", shift 1 matches 0 of 7 and shift 2 matches 6 of 6,
                            // so bestRatio is 1.0.
                            for (int shift = 1; shift <= maxShift; shift++) {
                                int overlap = length - shift;
                                int same = 0;
                                for (int k = 0; k < overlap; k++) {
                                    if (codePoints[k] == codePoints[k + shift]) {
                                        same++;
                                    }
                                }
                                double ratio = (double) same / overlap;
                                if (ratio > bestRatio) {
                                    bestRatio = ratio;
                                }
                            }
                            if (bestRatio >= current.repeatedCharRatio) verdict = Verdict.REPEATED_CHARACTERS;
                        }
                    }
                    // Each check runs only if the earlier ones gave no verdict, so the first
                    // failing check wins.
                    if (verdict == null && codePoints != null) {
                        int len = codePoints.length;
                        ThrottleSettings current = config.throttle;
                        if (len >= current.minDuplicateCheckLength) {
                            int dupCount = 0;
                            if (!state.fingerprints.isEmpty()) {
                                Iterator iterator = state.fingerprints.iterator();
                                while (iterator.hasNext()) {
                                    if (isSimilar((MessageFingerprint) iterator.next(), fp)) {
                                        dupCount++;
                                        if (dupCount < 0) {
                                            CollectionsKt.throwCountOverflow();
                                            throw null;
                                        }
                                    }
                                }
                            }
                            // The sender is blocked only when strictly more than maxDuplicates
                            // earlier fingerprints are similar.
                            if (dupCount > current.maxDuplicates) verdict = Verdict.REPEATED_MESSAGE;
                        }
                    }
                    if (verdict == null && codePoints != null) {
                        int len = codePoints.length;
                        ThrottleSettings current = config.throttle;
                        if (len >= current.minCrossUserLength) {
                            int dupCount = 0;
                            Iterator iterator = recentFingerprints.iterator();
                            while (iterator.hasNext()) {
                                UserFingerprint uf = (UserFingerprint) iterator.next();
                                // The sender's own fingerprints are skipped here, since the check
                                // above already covers them.
                                if (uf.userId.equals(userId)) continue;
                                if (isSimilar(uf.fingerprint, fp)) {
                                    dupCount++;
                                    if (dupCount > current.maxCrossUserDuplicates) break;
                                }
                            }
                            if (dupCount > current.maxCrossUserDuplicates) verdict = Verdict.REPEATED_ACROSS_USERS;
                        }
                    }
                    // Rate budgets are charged only when every content check passed, so a message
                    // blocked for its content spends no budget.
                    if (verdict == null) verdict = evaluateRate(state, text, normalized, isMessage);
                    // Fingerprints are stored whatever the verdict, so blocked repeats still count
                    // against later messages. Both lists drop their oldest entries once they pass
                    // the configured sizes.
                    if (codePoints != null && fp != null) {
                        state.fingerprints.addLast(fp);
                        while (state.fingerprints.size > settings.maxUserFingerprints) state.fingerprints.removeFirst();
                        if (codePoints.length >= settings.minCrossUserLength) {
                            this.recentFingerprints.addLast(new UserFingerprint(userId, fp));
                            while (this.recentFingerprints.size > settings.maxGlobalFingerprints)
                                this.recentFingerprints.removeFirst();
                        }
                    }
                    this.decisions.put(messageId, verdict);
                }
            }
        }

        if (verdict != Verdict.ALLOWED) {
            // Without observe-only mode, any verdict other than ALLOWED hides the message.
            if (!this.observeOnly) return true;

            StateHolder holder = this.blockedUsersState;
            Object oldValue;
            Object newValue;
            // Compare-and-set loop: rebuilds the map from the value read and retries if another
            // thread replaced it in the meantime. If the id already has this verdict, the same map
            // is kept.
            do {
                oldValue = holder.getValue();
                Map<String, Verdict> current = (Map<String, Verdict>) oldValue;

                if (current.get(msg.id) != verdict) {
                    Map<String, Verdict> next;
                    String key = msg.id;
                    if (current.isEmpty()) {
                        next = Collections.singletonMap(key, verdict);
                    } else {
                        next = new LinkedHashMap(current);
                        next.put(key, verdict);
                    }
                    Iterable entries = IterablesKt.toList(next.entrySet());
                    // The rebuilt map is capped at 500 entries through limit, in insertion order,
                    // with an initial capacity of at least 16.
                    Iterable limited = IterablesKt.limit(entries, 500);
                    int initCapacity = CapacityKt.capacityFor(CollectionsKt.collectionSizeOrDefault(limited, 10));
                    if (initCapacity < 16) initCapacity = 16;
                    Map<String, Verdict> reduced = new LinkedHashMap(initCapacity);
                    for (Object e : limited) {
                        Map.Entry<String, Verdict> pair =
                                (Map.Entry<String, Verdict>) e;
                        reduced.put(pair.getKey(), pair.getValue());
                    }
                    newValue = reduced;
                } else {
                    newValue = current;
                }
            } while (!holder.compareAndSet(oldValue, newValue));
        }

        return false;
    }

    /** Switches the filter on or off (the spam filter panel's toggle). */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.enabledState.updateState(null, enabled);
    }

    /** Marks instead of hiding (the panel's debugging bypass). */
    public final void setDebugBypass(boolean observeOnly) {
        this.observeOnly = observeOnly;
        this.observeOnlyState.updateState(null, observeOnly);
    }

    /** New limits: every sender starts again with a full budget. */
    public final void setConfig(RateLimitConfig config) {
        this.config = config;
        reset();
    }

    /**
     * Clears every sender's history, the cached verdicts and the shared fingerprints under the
     * lock, then publishes an empty marked-message map.
     */
    public final void reset() {
        synchronized (this) {
            userStates.clear();
            decisions.clear();
            recentFingerprints.clear();
        }
        blockedUsersState.updateState(null, EmptyState.INSTANCE);
    }
}
