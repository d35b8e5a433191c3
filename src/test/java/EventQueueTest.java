import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Game's event queue: events come out by due time, in post order on ties, and only once due. */
public class EventQueueTest {

    @Before
    public void emptyQueueAtTimeZero() throws Exception {
        // Every test starts from an empty queue at time 0.
        Game.initQueue();
        GameRun.set("baseTime", 0L);
    }

    private static void post(int id, long delay) {
        Game.postEvent((short) id, delay, null);
    }

    /** The events that are due at the given time, in the order the queue gives them. */
    private static int[] dueAt(long time) throws Exception {
        GameRun.set("baseTime", time);
        // A call takes at most 64 due events, and these tests post no more than 45.
        int[] out = new int[64];
        int n = 0;
        // pollQueue gives -1 once no event is due at baseTime.
        for (short e; (e = (Short) GameRun.call("pollQueue")) != -1; ) {
            out[n++] = e;
        }
        return java.util.Arrays.copyOf(out, n);
    }

    @Test
    public void eventsComeOutByDueTimeAndInPostOrderOnTies() throws Exception {
        // delays count from the queue's time at the post
        GameRun.set("baseTime", 1000L);
        post(3, 300);
        post(1, 100);
        post(2, 100);
        post(4, 0);
        post(5, 100);
        assertArrayEquals(new int[] {4}, dueAt(1000));
        // Events posted at 1000 with delay 100 are due at 1100, so nothing comes out one
        // millisecond before.
        assertArrayEquals(new int[0], dueAt(1099));
        // These three share the due time 1100 and come out in the order they were posted.
        assertArrayEquals(new int[] {1, 2, 5}, dueAt(1100));
        assertArrayEquals(new int[] {3}, dueAt(2000));
    }

    @Test
    public void moreEventsThanTheRingHoldsStillComeOutInTimeOrder() throws Exception {
        int[] expected = new int[45];
        for (int i = 0; i < 45; i++) {
            // times 0..440, posted in a scrambled order (7 and 45 share no factor)
            int t = (i * 7) % 45;
            post(t, t * 10L);
            expected[i] = i;
        }
        // 10000 is past the latest due time, 440.
        assertArrayEquals(expected, dueAt(10000));
    }

    @Test
    public void cancelRemovesTheFirstEventOfTheIdAndKeepsTheRest() throws Exception {
        post(1, 100);
        post(2, 200);
        post(1, 300);
        post(3, 400);
        // Only the first id 1 (due 100) goes and the one due 300 stays. An id that is not queued
        // gives false and changes nothing.
        assertTrue(Game.cancelEvent((short) 1));
        assertFalse(Game.cancelEvent((short) 9));
        assertArrayEquals(new int[] {2, 1, 3}, dueAt(1000));
    }

    @Test
    public void postOnceMovesAQueuedEventInsteadOfAddingOne() throws Exception {
        post(1, 100);
        post(2, 200);
        post(3, 300);
        // Id 1 moves from 100 to 250. Id 4 is not queued, so it is added, due at 50. At 200 that
        // leaves 4 then 2, and at 300 it leaves 1 then 3.
        Game.postEventOnce((short) 1, 250L, null);
        Game.postEventOnce((short) 4, 50L, null);
        assertArrayEquals(new int[] {4, 2}, dueAt(200));
        assertArrayEquals(new int[] {1, 3}, dueAt(300));
    }

    /** A sprite that notes every event sent to it, with the queue's time then. */
    static class Listener extends Sprite {
        final StringBuffer heard = new StringBuffer();
        long now;

        Listener() {
            setStateBits(1L);
        }

        public long getStateCode(short n) {
            return 1L;
        }

        public void onStateAdded(short n) {
            // Each event is written as "event@time " with the time the test set.
            heard.append(n).append('@').append(now).append(' ');
        }
    }

    @Test
    public void aScheduledSequenceSendsEachFramesEventAfterItsDelayThenEnds() throws Exception {
        // one sequence holding one script of two frames {length, key -1, delay, event}: 100 ms then 21, 50 ms then 22
        GameRun.set("frameTable", new short[] {14, 0, 12, 0, 10, 0, 4, -1, 100, 21, 4, -1, 50, 22});
        Game.selectSequence(0);
        Listener listener = new Listener();
        Game.schedule(0, listener);
        // Steps of 10 ms up to 700 reach the end at 650 (150 + 500).
        for (long t = 0; t <= 700; t += 10) {
            // as the game's frame does: each due event also goes to the sequence player, in turn
            GameRun.set("baseTime", listener.now = t);
            for (short e; (e = (Short) GameRun.call("pollQueue")) != -1; ) {
                // Each event also goes to the sequence player, which posts the next frame's event.
                GameRun.call("handleCommand2", e);
            }
        }
        // 1001, the end, comes 500 ms after the last frame
        assertEquals("21@100 22@150 1001@650 ", listener.heard.toString());
        // After the end, playback is off.
        assertFalse(Game.playbackActive);
    }
}
