import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Static state for a time-ordered event queue and for drawing sprites by layer.
 */
public final class Game extends Canvas implements Runnable {

    private static long startTime;
    private static long frameTime;
    private static int counter4;
    private static byte currentPack;
    private static boolean stopRequested;
    private static int tickCounter;
    public static int offsetX2;
    public static int offsetY;
    public static int cameraX3;
    public static int cameraY;
    public static short cameraX4;
    public static short cameraY2;
    private static int halfWidth;
    private static int halfHeight;
    private static short[] eventIds;
    private static long[] eventTimes;
    private static Sprite[] eventTargets;
    /**
     * Live events sit in the slots strictly after headIndex and before queueTail, wrapping around
     * the arrays, and both of those slots stay free.
     */
    private static int headIndex;
    private static int queueTail;
    private static long baseTime;
    private static Sprite2[] effects;
    private static int[] spritePositions;
    private static byte[] spriteData;
    private static short spriteCount;
    private static int[] flagIndices;
    private static short spriteIndex;

    /**
     * Inserts an event into the circular queue, which is kept sorted by time.
     * The queue grows by 20 slots when it is full.
     */
    public static void scheduleEvent(short eventId, long delay, Sprite target) {
        // Head and tail meet when the ring is full, so the arrays grow before anything is
        // inserted.
        if (queueTail == headIndex) {
            short[] extIds = new short[eventIds.length + 20];
            long[] extTimes = new long[eventIds.length + 20];
            Sprite[] extTargets = new Sprite[eventIds.length + 20];
            // Copying starts at slot 10 so both ends get spare room. With length 8, slots head+1
            // onward go to 10..17, head becomes 9 and tail 17, which leaves 0..9 and 17..27 free.
            int i = 10;
            int j = headIndex + 1;
            while (i < 10 + eventIds.length) {
                if (j >= eventIds.length) {
                    j -= eventIds.length;
                }
                extIds[i] = eventIds[j];
                extTimes[i] = eventTimes[j];
                extTargets[i] = eventTargets[j];
                i++;
                j++;
            }
            headIndex = 9;
            queueTail = 9 + eventIds.length;
            eventIds = extIds;
            eventTimes = extTimes;
            eventTargets = extTargets;
        }
        int insertPos = -1;
        long eventTime = baseTime + delay;
        int low = headIndex + 1;
        int high = queueTail - 1;
        // When the live range wraps, high is raised by the array length so low..high counts
        // upward, and wrapIndex maps each position back into the arrays.
        if (low - high > 1) {
            high += eventIds.length;
        }
        // atEnd makes the insert move the earlier entries toward the head instead of moving the
        // later ones toward the tail. That way only the half chosen by the first comparison moves.
        boolean atEnd = false;
        boolean onAfter = true;

        do {
            onAfter = true;
            // Binary search; only the first comparison decides which end the entry is shifted from
            while (insertPos == -1 && low <= high) {
                int mid = (high + low) >> 1;
                if (eventTime == eventTimes[wrapIndex(mid)]) {
                    insertPos = wrapIndex(mid);
                } else if (eventTime < eventTimes[wrapIndex(mid)]) {
                    high = mid - 1;
                    if (onAfter != false) {
                        atEnd = true;
                    }
                } else {
                    low = mid + 1;
                }
                if (onAfter == true) {
                    onAfter = false;
                }
            }
            if (insertPos != -1) {
                boolean moved = false;
                // On equal times the new event goes after every queued event with that time. The
                // scan stops at the tail.
                while (insertPos != queueTail && eventTimes[insertPos] == eventTime) {
                    insertPos = wrapIndex(insertPos + 1);
                    moved = true;
                }
                // A head-side insert puts the new entry after the one at insertPos, so step back
                // to the last entry with the same time.
                if (atEnd && moved) {
                    insertPos = wrapIndex(insertPos - 1);
                }
            } else {
                // low is the first entry later than eventTime.
                insertPos = wrapIndex(low);
                if (atEnd && eventTime < eventTimes[insertPos]) {
                    insertPos = wrapIndex(insertPos - 1);
                }
            }
            Sprite tmpEventTarget = target;
            boolean tmpFrontEnd = atEnd;
            long tmpEventTime = eventTime;
            short tmpEventId = eventId;
            int tmpInsertPos = insertPos;
            // Entries from insertPos to the last one move one slot toward the tail, and the new
            // entry lands in front of the one that was at insertPos.
            if (tmpFrontEnd == false) {
                int i = queueTail;
                while (i != tmpInsertPos) {
                    int source = wrapIndex(i - 1);
                    eventIds[i] = eventIds[source];
                    eventTimes[i] = eventTimes[source];
                    eventTargets[i] = eventTargets[source];
                    if (i == 0) {
                        i = eventIds.length;
                    }
                    --i;
                }
                queueTail = wrapIndex(++queueTail);
            } else {
                // Entries after the head up to insertPos move one slot toward the head, and the
                // new entry takes insertPos.
                int i = headIndex;
                while (i != tmpInsertPos) {
                    int source = wrapIndex(i + 1);
                    eventIds[i] = eventIds[source];
                    eventTimes[i] = eventTimes[source];
                    eventTargets[i] = eventTargets[source];
                    if (i == eventIds.length - 1) {
                        i = -1;
                    }
                    ++i;
                }
                headIndex = wrapIndex(--headIndex);
            }
            eventIds[tmpInsertPos] = tmpEventId;
            eventTimes[tmpInsertPos] = tmpEventTime;
            eventTargets[tmpInsertPos] = tmpEventTarget;
            return;
        } while (false);
    }

    /**
     * Reschedules a queued event with the given id and target, or schedules it if absent.
     */
    public static void updateEvent(short eventId, long newTime, Sprite newTarget) {

        int eventIndex = -1;
        int begPos = headIndex + 1;
        int endPos = queueTail - 1;
        if (begPos - endPos > 1) {
            endPos += eventIds.length;
        }
        // An entry matches only if both the id and the same target reference match. The first
        // match wins.
        for (int i = begPos; eventIndex == -1 && i <= endPos; i++) {
            int j = (wrapIndex(i));
            if (eventIds[j] == eventId && eventTargets[j] == newTarget) {
                eventIndex = j;
            }
        }
        if (eventIndex == -1) {
            scheduleEvent(eventId, newTime, newTarget);
            return;
        }
        // newTime is a delay added to baseTime, the same as in scheduleEvent.
        long longTime = baseTime + newTime;
        eventTimes[eventIndex] = longTime;
        // Bubble the entry towards the head while it is earlier than its predecessor
        int first = wrapIndex(begPos);
        int prev;
        for (; eventIndex != first
                && eventTimes[eventIndex] < eventTimes[wrapIndex(eventIndex - 1)]; eventIndex = prev) {
            prev = wrapIndex(eventIndex - 1);
            eventTimes[eventIndex] = eventTimes[prev];
            eventIds[eventIndex] = eventIds[prev];
            eventTargets[eventIndex] = eventTargets[prev];
            eventTimes[prev] = longTime;
            eventIds[prev] = eventId;
            eventTargets[prev] = newTarget;
        }

        // Bubble the entry towards the tail while it is later than its successor
        int last = wrapIndex(endPos);
        int next;
        for (; eventIndex != last
                && eventTimes[eventIndex] > eventTimes[wrapIndex(eventIndex + 1)]; eventIndex = next) {
            next = wrapIndex(eventIndex + 1);
            eventTimes[eventIndex] = eventTimes[next];
            eventIds[eventIndex] = eventIds[next];
            eventTargets[eventIndex] = eventTargets[next];
            eventTimes[next] = longTime;
            eventIds[next] = eventId;
            eventTargets[next] = newTarget;
        }

    }

    /**
     * Removes the first queued event with the given id.
     *
     * @param id event id
     * @return true if an event was removed
     */
    public static boolean removeEventById(short id) {
        int index = -1;
        int begPos = headIndex + 1;
        int endPos = queueTail - 1;
        if (begPos - endPos > 1) {
            endPos += eventIds.length;
        }
        for (int i = begPos; index == -1 && i <= endPos; i++) {
            int j = (wrapIndex(i));
            if (eventIds[j] == id) {
                // index keeps the unwrapped position so the shift loop below can compare it with
                // endPos.
                index = i;
            }
        }
        if (index != -1) {
            // Later entries move one slot toward the head and keep their order. The last step
            // copies the free tail slot.
            for (int i = index; i <= endPos; i++) {
                int j = (wrapIndex(i));
                int k = (wrapIndex(i + 1));
                eventIds[j] = eventIds[k];
                eventTimes[j] = eventTimes[k];
                eventTargets[j] = eventTargets[k];
            }
            queueTail = wrapIndex(--queueTail);
            return true;
        }
        return false;
    }

    /**
     * Removes the first queued event with the given id and target.
     *
     * @param id event id
     * @param target event target
     * @return true if an event was removed
     */
    public static boolean removeEvent(short id, Sprite target) {
        int index = -1;
        int begPos = headIndex + 1;
        int endPos = queueTail - 1;
        if (begPos - endPos > 1) {
            endPos += eventIds.length;
        }
        for (int i = begPos; index == -1 && i <= endPos; i++) {
            int j = wrapIndex(i);
            if (eventIds[j] == id && eventTargets[j] == target) {
                index = i;
            }
        }
        if (index != -1) {
            for (int i = index; i <= endPos; i++) {
                int j = wrapIndex(i);
                int k = wrapIndex(i + 1);
                eventIds[j] = eventIds[k];
                eventTimes[j] = eventTimes[k];
                eventTargets[j] = eventTargets[k];
            }
            queueTail = wrapIndex(--queueTail);
            return true;
        }
        return false;
    }

    /**
     * Corrects only one wrap, so index must lie in [-length, 2*length).
     */
    private static int wrapIndex(int index) {
        if (index >= eventIds.length) {
            return index - eventIds.length;
        }
        if (index < 0) {
            return index + eventIds.length;
        }
        return index;
    }

    private static void drawSpritesOfLayer(Graphics g, byte layer) {
        if (Game.hasFlags(4096)) {
            if (layer == 1) {
                // spriteIndex counts animated sprites drawn since it was last reset. It is reset
                // only when layer 1 is drawn.
                spriteIndex = 0;
            }
            int baseX = cameraX3 + offsetX2;
            int baseY = cameraY + offsetY;
            for (int index = 0; index < spriteCount; index++) {
                // Each sprite has three bytes: alignment, layer, then a byte that turns off the
                // duplicate check. It also has two position ints.
                int dataOffset = index * 3;
                if (layer == spriteData[dataOffset + 1]) {
                    int posOffset = index << 1;
                    int px = spritePositions[posOffset];
                    int py = spritePositions[posOffset + 1];
                    short align;
                    // Parallax: positions are scaled by 1.5 relative to the camera
                    if ((align = (short) spriteData[dataOffset]) != 1 && align != 0) {
                        int w;
                        px = (cameraX4 - (w = (cameraX4 - px + halfWidth)) - (w >> 1)) + halfWidth;
                    }
                    if (align != 2 && align != 0) {
                        int w;
                        py = (cameraY2 - (w = (cameraY2 - py + halfHeight)) - (w >> 1)) + halfHeight;
                    }
                    int x = baseX + px;
                    int y = baseY + py;
                    if (layer == 1) {
                        // Layer 1 is drawn 14 pixels higher.
                        y -= 14;
                    }
                    effects[index].draw(g, x, y);
                    if (effects[index].isActive() && effects[index].getFrameCount() > 1) {
                        boolean flag = false;
                        // The search runs only when the third byte is 0. It skips sprites whose
                        // image and animation match one already recorded.
                        for (int j = 0; spriteData[dataOffset + 2] == 0 && j < spriteIndex; j++) {
                            if (effects[index].spriteIndex == effects[flagIndices[j]].spriteIndex && effects[index].getAnimation() == effects[flagIndices[j]].getAnimation()) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            // flagIndices needs a slot for every animated sprite counted since the
                            // reset.
                            flagIndices[spriteIndex] = index;
                        }
                        spriteIndex++;
                    }
                }
            }
        }
    }
}
