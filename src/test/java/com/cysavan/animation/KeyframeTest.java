/*
 * Tests Keyframe interpolation and the step-by-step playback of KeyframeSequence. Each advance
 * takes the caller's keyframe and returns one of three things, depending on the pause, looping and
 * interpolation flags: that keyframe with only its tag changed, a keyframe of the sequence itself,
 * or a blended one. Passing the last step sets finished. The helpers build keyframes with a tag,
 * duration and x, and record the tags of several steps as a string.
 */
package com.cysavan.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class KeyframeTest {
    private static final float EPS = 1e-4f;

    private static Keyframe frame(int tag, int duration, float x) {
        Keyframe keyframe = new Keyframe();
        keyframe.tag = tag;
        keyframe.duration = duration;
        keyframe.x = x;
        return keyframe;
    }

    /**
     * Each call gets a fresh keyframe, so the string holds only the tag each step writes, e.g.
     * "112".
     */
    private static String tags(KeyframeSequence sequence, int calls) {
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < calls; i++) {
            tags.append(sequence.advance(new Keyframe()).tag);
        }
        return tags.toString();
    }

    // The end background of the composed video: held paused on a clear frame, then faded in over
    // 30 frames once started.
    @Test
    public void endBackgroundFadesInFromStart() {
        KeyframeSequence sequence = new KeyframeSequence();
        sequence.setInterpolate(true);
        Keyframe clear = new Keyframe();
        clear.duration = 30;
        clear.weight = 0;
        sequence.keyframes.add(clear);
        sequence.keyframes.add(new Keyframe());
        sequence.setPaused(true);
        Keyframe still = new Keyframe();

        // While paused, advance returns the first keyframe itself and time does not move.
        for (int i = 0; i < 5; i++) {
            assertSame(clear, sequence.advance(still));
        }
        sequence.start();
        // The 31 samples cover the first keyframe's 30 steps plus one. The weight rises linearly,
        // 15/30 = 0.5, and at step 30 it reaches the second keyframe's default weight of 1, which
        // then holds.
        float[] weights = new float[31];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = sequence.advance(still).weight;
        }
        assertEquals(0f, weights[0], EPS);
        assertEquals(0.5f, weights[15], EPS);
        assertEquals(1f, weights[30], EPS);
        assertEquals(1f, sequence.advance(still).weight, EPS);
    }

    @Test
    public void keyframeInterpolationAndMatrix() {
        Keyframe a = new Keyframe();
        Keyframe b = new Keyframe();
        b.x = 10;
        b.scale = 3;
        b.angle = 90;
        Keyframe mid = Keyframe.interpolate(a, b, 0.3f);
        assertEquals(3f, mid.x, EPS);
        // Both values blend linearly: x is 0.3 × 10 = 3, and scale goes from the default 1 to 1 +
        // 0.3 × (3 − 1) = 1.6.
        assertEquals(1.6f, mid.scale, EPS);
        assertTrue(mid.primaryWeights.isEmpty());

        // The matrix holds only the rotation: b's x of 10 and scale of 3 do not show in it.
        assertArrayEquals(new float[] { 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, b.getMatrix(), EPS);
        // The rotation is slerped: half way is 45 degrees about the z axis.
        float[] half = Keyframe.interpolate(a, b, 0.5f).getMatrix();
        float c = (float) Math.cos(Math.PI / 4);
        assertArrayEquals(new float[] { c, -c, 0, 0, c, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, half, EPS);

        // Weights blend only when both sides have them.
        Float[] twelve = new Float[12];
        Arrays.fill(twelve, 1f);
        a.primaryWeights.addAll(Arrays.asList(twelve));
        assertTrue(Keyframe.interpolate(a, b, 0.5f).primaryWeights.isEmpty());
        Arrays.fill(twelve, 3f);
        b.primaryWeights.addAll(Arrays.asList(twelve));
        // At 0.25 each of the 12 weights is 1 + 0.25 × (3 − 1) = 1.5.
        Keyframe blended = Keyframe.interpolate(a, b, 0.25f);
        assertEquals(12, blended.primaryWeights.size());
        assertEquals(1.5f, blended.primaryWeights.get(11), EPS);
    }

    @Test
    public void sequenceStepsLoopsAndStops() {
        KeyframeSequence sequence = new KeyframeSequence();
        Keyframe still = new Keyframe();
        assertSame(still, sequence.advance(still));
        assertTrue(sequence.finished);

        // Each keyframe lasts duration + 1 steps; only the tag reaches the caller's keyframe.
        sequence.keyframes.add(frame(1, 2, 5));
        Keyframe last = frame(2, 0, 7);
        sequence.keyframes.add(last);
        sequence.reset();
        Keyframe out = new Keyframe();
        // Without interpolation the caller's keyframe comes back with only the tag set, so its x
        // stays 0, not 5.
        assertSame(out, sequence.advance(out));
        assertEquals(1, out.tag);
        assertEquals(0f, out.x, EPS);
        // Keyframe 1, with duration 2, fills three steps (one taken above), then keyframe 2 fills
        // one.
        assertEquals("112", tags(sequence, 3));
        assertSame(last, sequence.advance(still));
        assertTrue(sequence.finished);

        sequence.reset();
        sequence.setLooping(true);
        // Looping repeats the four-step cycle 1,1,1,2 and never sets finished.
        assertEquals("11121112", tags(sequence, 8));
        assertFalse(sequence.finished);

        // Interpolating blends toward the next keyframe, the last one toward the first.
        sequence.setLooping(false);
        sequence.setInterpolate(true);
        sequence.reset();
        float[] xs = new float[5];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = sequence.advance(still).x;
        }
        // Keyframe 1's three steps give 5, 6, 7 as the blend toward x 7 runs from 0 to 2/2; the
        // last two steps give 7 and then the first keyframe's 5.
        assertArrayEquals(new float[] { 5, 6, 7, 7, 5 }, xs, EPS);
    }

    @Test
    public void pauseHoldsFirstFrameAndStartRewinds() {
        KeyframeSequence sequence = new KeyframeSequence();
        Keyframe first = frame(1, 0, 0);
        sequence.keyframes.add(first);
        sequence.keyframes.add(frame(2, 0, 0));
        assertEquals("12", tags(sequence, 2));
        sequence.advance(new Keyframe());
        assertTrue(sequence.finished);

        sequence.setPaused(true);
        assertSame(first, sequence.advance(new Keyframe()));
        sequence.setPaused(false);
        // Unpausing does not rewind; the next step shows tag 2.
        assertEquals("2", tags(sequence, 1));

        sequence.setPaused(true);
        // start clears the pause and finished, so playback begins again at tag 1.
        sequence.start();
        assertFalse(sequence.finished);
        assertEquals("12", tags(sequence, 2));
    }
}
