/*
 * Drives the chat limiter with timed messages and reads back its verdicts. In enforcing mode
 * shouldBlock returns true for a flagged message and records nothing. With observeOnly set it
 * returns false and puts the Verdict into blockedUsersFlow's map under the message id instead.
 * Most tests switch to observeOnly so each check can name the rule that fired.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.Random;
import org.junit.Test;

public class ChatRateLimiterTest {
    private final ChatRateLimiter limiter = new ChatRateLimiter();
    /** Message times are the clock the checks see: the limiter clamps them into its window. */
    private final long base = System.currentTimeMillis() - 30 * 60 * 1000L;
    /**
     * Gives every sent message a distinct id, so no message counts as a resend of an earlier one.
     */
    private int ids;

    /**
     * Returns the generated id so the caller can look up that message's verdict; the boolean
     * result is not used.
     */
    private String send(String user, String text, long at) {
        String id = "m" + (ids++);
        limiter.shouldBlock(user, new ChatMessage(id, user, text, new Date(at), MessageType.Message));
        return id;
    }

    private Verdict verdictOf(String id) {
        // Null means the message passed, since only flagged messages get an entry.
        return (Verdict) ((Map<?, ?>) limiter.blockedUsersFlow.getValue()).get(id);
    }

    private static String randomText(Random random, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append((char) ('a' + random.nextInt(26)));
        return sb.toString();
    }

    @Test
    public void ordinaryChatFromSeveralUsersIsAllowed() {
        String[] lines = {"hello everyone", "anyone around the park today?", "yes, by the fountain",
                "great, see you in ten minutes", "bring the frisbee please"};
        for (int i = 0; i < lines.length; i++) {
            // Five lines from three users, 20 s apart, in enforcing mode: none is blocked.
            assertFalse(limiter.shouldBlock("user" + (i % 3),
                    new ChatMessage("id" + i, "user" + (i % 3), lines[i], new Date(base + i * 20000L), MessageType.Message)));
        }
    }

    @Test
    public void repeatVerdicts() {
        limiter.observeOnly = true;
        // A long run of one character is flagged on its own, even as a user's first message.
        String chars = send("a", "ooooooooooooooooooooooooooooooooooooooooo!", base);
        assertEquals(Verdict.REPEATED_CHARACTERS, verdictOf(chars));

        String text = "meet at the old harbour at noon";
        assertNull(verdictOf(send("b", text, base)));
        assertNull(verdictOf(send("b", text + "!", base + 20000)));
        // Only the third copy from b, 40 s after the first, is flagged; the first two pass, one of
        // them with a trailing '!'.
        assertEquals(Verdict.REPEATED_MESSAGE, verdictOf(send("b", text, base + 40000)));

        String other = "free tickets for everyone tonight";
        assertNull(verdictOf(send("c", other, base)));
        assertNull(verdictOf(send("d", other, base)));
        assertNull(verdictOf(send("e", other, base)));
        // The same text from four users at the same instant: only the fourth is flagged.
        assertEquals(Verdict.REPEATED_ACROSS_USERS, verdictOf(send("f", other, base)));
        // A near copy further apart than the repeat window is not counted.
        assertNull(verdictOf(send("b", text, base + 11 * 60 * 1000L)));
    }

    @Test
    public void bucketsRunOutAndRefill() {
        limiter.observeOnly = true;
        // Six messages at one instant fit the per-user message bucket; the seventh is refused.
        for (int i = 0; i < 6; i++) assertNull(verdictOf(send("a", "hi" + i, base)));
        assertEquals(Verdict.MESSAGE_RATE, verdictOf(send("a", "hi6", base)));
        // One message comes back every ten seconds.
        assertNull(verdictOf(send("a", "hi7", base + 10000)));
        assertEquals(Verdict.MESSAGE_RATE, verdictOf(send("a", "hi8", base + 10000)));

        Random random = new Random(1);
        // Random letters keep clear of the repeat rules: one 700-character message passes, a
        // second at the same instant is over the character budget, and 30 s later there is room
        // again.
        assertNull(verdictOf(send("b", randomText(random, 700), base)));
        assertEquals(Verdict.CHARACTER_RATE, verdictOf(send("b", randomText(random, 700), base)));
        assertNull(verdictOf(send("b", randomText(random, 700), base + 30000)));

        // Bare domains count as links: two pass, and the third at the same instant is refused.
        assertNull(verdictOf(send("c", "a.com", base)));
        assertNull(verdictOf(send("c", "b.org", base)));
        assertEquals(Verdict.LINK_RATE, verdictOf(send("c", "c.net", base)));
        assertNull(verdictOf(send("c", "d.net", base + 30000)));
    }

    @Test
    public void aRepeatedIdKeepsItsFirstVerdictUncharged() {
        ChatMessage first = new ChatMessage("same", "a", "hi", new Date(base), MessageType.Message);
        // Ten checks of one id are charged once, so five new messages still fit beside it.
        for (int i = 0; i < 10; i++) assertFalse(limiter.shouldBlock("a", first));
        for (int i = 0; i < 5; i++) assertFalse(limiter.shouldBlock("a", new ChatMessage("n" + i, "a", "yo" + i, new Date(base), MessageType.Message)));
        ChatMessage over = new ChatMessage("over", "a", "last", new Date(base), MessageType.Message);
        // The seventh distinct message is over the bucket, and asking about it again returns the
        // same block.
        assertTrue(limiter.shouldBlock("a", over));
        assertTrue(limiter.shouldBlock("a", over));
    }

    @Test
    public void observeOnlyEnabledAndReset() {
        String spam = "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz";
        ChatMessage message = new ChatMessage("x", "a", spam, new Date(base), MessageType.Message);
        // Enforcing mode blocks the run of z's but leaves the verdict map empty.
        assertTrue(limiter.shouldBlock("a", message));
        assertTrue(((Map<?, ?>) limiter.blockedUsersFlow.getValue()).isEmpty());

        limiter.observeOnly = true;
        assertFalse(limiter.shouldBlock("a", message));
        assertEquals(Verdict.REPEATED_CHARACTERS, verdictOf("x"));

        limiter.reset();
        assertTrue(((Map<?, ?>) limiter.blockedUsersFlow.getValue()).isEmpty());
        assertTrue(limiter.userStates.isEmpty());
        assertTrue(limiter.decisions.isEmpty());

        limiter.observeOnly = false;
        limiter.enabled = false;
        // With enabled false nothing is checked and no per-user state is created.
        assertFalse(limiter.shouldBlock("a", new ChatMessage("y", "a", spam, new Date(base), MessageType.Message)));
        assertTrue(limiter.userStates.isEmpty());
    }
}
