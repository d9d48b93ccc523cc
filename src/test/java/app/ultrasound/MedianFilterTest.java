package app.ultrasound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * MedianFilter's magnitude (power) frame rule: a median over each sample's neighbours in the first
 * 16 rows, every second column, then a sample is shown only once it was significant (2 or more)
 * in 3 of the last 5 frames.
 */
public class MedianFilterTest {

    @Test
    public void aSpeckleTakesItsNeighboursMedianAndASampleShowsOnceSignificantInThreeOfTheLastFiveFrames() {
        MedianFilter filter = new MedianFilter();
        filter.profile = new Profile();
        filter.profile.gainCurve.sampleCount = 512;
        byte[] frame = new byte[512 * 32];
        Arrays.fill(frame, (byte) 50);
        int speckle = 5 * 512 + 100;
        int late = 20 * 512 + 101;
        frame[speckle] = 120;
        frame[speckle + 1] = 120;
        frame[late] = 0;

        // History starts empty, so the first two frames come out blank.
        assertArrayEquals(new byte[frame.length], filter.filterMagnitudeFrame(frame, 0, 0, 510));
        assertArrayEquals(new byte[frame.length], filter.filterMagnitudeFrame(frame, 0, 0, 510));
        byte[] third = filter.filterMagnitudeFrame(frame, 0, 0, 510);
        assertEquals(50, third[speckle]);
        assertEquals("odd columns are left as they are", 120, third[speckle + 1]);
        assertEquals(50, third[30 * 512 + 7]);
        assertEquals(120, frame[speckle]);

        // A sample that turns significant shows from its third frame on.
        frame[late] = 90;
        assertEquals(0, filter.filterMagnitudeFrame(frame, 0, 0, 510)[late]);
        assertEquals(0, filter.filterMagnitudeFrame(frame, 0, 0, 510)[late]);
        assertEquals(90, filter.filterMagnitudeFrame(frame, 0, 0, 510)[late]);
    }
}
