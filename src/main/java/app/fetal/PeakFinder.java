/*
 * Finds image rows that are bright and nearly uniform inside a column window, then merges nearby
 * hits into cluster centres. findPeaks scans an 8-bit image stored row by row with stride pitch,
 * and mergePeaks reduces its output.
 */
package app.fetal;

import java.util.ArrayList;
import java.util.Collections;

public class PeakFinder {

    /**
     * Expects roiLeft < roiRight and data holding at least (width - 1) * pitch + roiRight bytes;
     * width is used as the row count.
     */
    public static ArrayList<Integer> findPeaks(byte[] data, int width, int pitch, int minAverage, int minVariance,
                                               int roiLeft, int roiRight) {

        ArrayList<Integer> peaks = new ArrayList<Integer>();
        int[] result = new int[width];
        float[] variances = new float[width];

        // compute row sum
        for (int row = 0; row < width; row++) {
            int sum = 0;
            for (int col = roiLeft; col < roiRight; col++)
                sum += data[row * pitch + col] & 0xFF;
            result[row] = sum;
        }

        final int OFFSET = 5;
        // The first five rows are never reported.
        for (int row = OFFSET; row < width; row++) {
            float average = (float) result[row] / (roiRight - roiLeft);

            if (average < minAverage) continue;

            // variance of current row
            float variance = 0.0f;
            for (int col = roiLeft; col < roiRight; col++)
                variance += (float) Math.pow((data[row * pitch + col] & 0xFF) - average, 2);
            variance /= (roiRight - roiLeft);
            variances[row] = variance;
            if (variance < minVariance)
                peaks.add(row);
        }

        return peaks;
    }

    /**
     * Sorts the given list in place and returns null for an empty one. Example: peaks 10, 11, 12,
     * 30 with margin 3 and count 2 form clusters {10, 11, 12} and {30}; only the first has more
     * than 2 members, so the result is [11].
     */
    public static ArrayList<Integer> mergePeaks(ArrayList<Integer> peaks, int MERGE_CHANNEL_MARGIN, int MERGE_CHANNEL_COUNT) {
        if (peaks.size() == 0)
            return null;

        Collections.sort(peaks);

        ArrayList<Integer> newPeaks = new ArrayList<Integer>();

        int sum = peaks.get(0);
        int count = 1;

        for (int i = 1; i < peaks.size(); i++) {
            if (peaks.get(i) - peaks.get(i - 1) < MERGE_CHANNEL_MARGIN) {
                sum += peaks.get(i);
                count++;
            }
            else {
                if (count > MERGE_CHANNEL_COUNT) {
                    newPeaks.add(sum / count);
                }
                // the current peak starts the next cluster
                sum = peaks.get(i);
                count = 1;
            }
        }

        if (count > MERGE_CHANNEL_COUNT)
            newPeaks.add(sum / count);

        return newPeaks;
    }
}
