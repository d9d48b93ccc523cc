/*
 * Builds a table of bilinear sample positions and weights from an angle-and-radius geometry, then
 * uses it to blend three byte images into one. buildLookup, run by the six-argument constructor,
 * fills forwardWeights for each of the width × height cells and fills backWeights as their
 * left-right mirror. interpolate then mixes, for each cell, the base pixel (fixed weight 4) with
 * bilinear samples from the forward and back images and divides by the summed weights. Images are
 * stored line by line, so cell (line x, sample s) sits at x * height + s. Results go into the
 * pixels array, which each call overwrites.
 */
package wifi.probe;

public class PolarScanLut {
    /**
     * Output buffer of width * height bytes, allocated by the six-argument constructor and reused
     * by every interpolate call.
     */
    public byte[] pixels;
    /**
     * width counts lines (aLines) and height counts samples per line (bSlices). A step of height
     * moves to the next line, and a step of 1 moves to the next sample.
     */
    public int width;
    public int height;

    /**
     * These four geometry values are read only by buildLookup, so changing one needs a new
     * buildLookup call before the tables match.
     */
    public double innerRadius;
    public double arcSpan;
    public double startAngle;
    public double radialStep;

    public final short depth = 4;
    /**
     * Indexed like pixels, with one entry per cell.
     */
    public SampleWeight[] forwardWeights=null;
    public SampleWeight[] backWeights=null;

    public boolean ready=false;

    /**
     * Leaves the tables null and width and height at 0. interpolate and buildLookup both need
     * arrays of width * height entries first, because buildLookup fills the arrays but does not
     * allocate them.
     */
    public PolarScanLut() {
        pixels=null;
        forwardWeights=null;
        backWeights=null;
        ready=false;
    }

    // Blends the base image with the bilinearly sampled forward and back images.
    public byte[] interpolate(
            byte[] weighted,
            byte[] base,
            byte[] back) {
        int result;
        SampleWeight weight;

        for(int i = 0; i < width * height; i++) {
            // The base pixel counts with weight 4, since base * 256 / 64 is base * 4 and
            // totalWeight starts at 4. With no valid samples, base 100 gives 400 / 4 = 100.
            result = (base[i] & 0xff) * 256 / 64;
            int totalWeight = 256 / 64;
            weight = forwardWeights[i];
            if(weight.valid) {
                int nextRowPos;
                int nextColPos;
                int row = weight.row;
                int col = weight.col;
                int similar, blend;
                // Flat index of the top-left sample. The neighbours are one line on (+height) and
                // one sample on (+1).
                similar = row * this.height + col;
                // On the last line or the last sample the neighbour falls back to the same
                // position, which keeps every index within width * height.
                if(weight.row < this.width - 1) {
                    nextRowPos = similar + height;
                    blend = similar + height;
                } else {
                    nextRowPos = similar;
                    blend = similar;
                }

                if(weight.col < this.height - 1) {
                    nextColPos = similar + 1;
                    blend += 1;
                } else {
                    nextColPos = similar;
                }

                int tl0 = weighted[similar] & 0xff;
                int tr = weighted[nextRowPos] & 0xff;
                int bl0 = weighted[nextColPos] & 0xff;
                int br = weighted[blend] & 0xff;

                // fracCol is the share out of 256 on col and fracRow the share on row, with the
                // rest going to the next index. The largest product is 255 * 256 * 256, which fits
                // an int, and >> 16 divides by 65536. Example: tl = tr = 0, bl = br = 200 and
                // fracCol 64 give 38400 on both rows and (38400 * 256) >> 16 = 150.
                int topW0 = tl0 * (weight.fracCol) + bl0 * (256 - weight.fracCol);
                int bottomW = tr * (weight.fracCol) + br * (256 - weight.fracCol);
                int column = (topW0 * (weight.fracRow) + bottomW * (256 - weight.fracRow)) >> 16;

                if(column > 255) column = 255;
                // weight is 1 to 4, set by buildLookup.
                result += column * weight.weight;
                totalWeight += weight.weight;
            }
            // Same sampling, but against the back image with the mirrored table.
            weight = backWeights[i];
            if(weight.valid) {
                int row, col;
                int tlPos;
                int trPos;
                int blPos, brPos, base1Pos;

                row = weight.row;
                col = weight.col;
                base1Pos = row * this.height + col;
                if(weight.row < this.width - 1) {
                    trPos = base1Pos + this.height;
                    brPos = base1Pos + this.height;
                } else {
                    trPos = base1Pos;
                    brPos = base1Pos;
                }

                if(weight.col < this.height - 1) {
                    blPos = base1Pos + 1;
                    brPos += 1;
                } else {
                    blPos = base1Pos;
                }

                int tl0 = back[base1Pos] & 0xff;
                int tr = back[trPos] & 0xff;
                int bl0 = back[blPos] & 0xff;
                int br = back[brPos] & 0xff;

                int topW01= tl0 * (weight.fracCol) + bl0 * (256 - weight.fracCol);
                int bottomW1 = tr * (weight.fracCol) + br * (256 - weight.fracCol);
                int column = (topW01 * (weight.fracRow) + bottomW1 * (256 - weight.fracRow)) >> 16;

                if(column > 255) column = 255;
                result += column * weight.weight;
                totalWeight += weight.weight;

            }

            // totalWeight is at least 4, so this never divides by zero. Example: base 100 plus a
            // forward sample of 200 with weight 4 gives (400 + 800) / 8 = 150.
            result /= totalWeight;

            result = (result > 255) ? 255 : result;
            result = (result < 0) ? 0 : result;


            pixels[i] = (byte) (result & 255);
        }

        // Returns the field itself, not a copy, so the next call overwrites what the caller holds.
        return pixels;
    }

    public PolarScanLut(int aLines, int bSlices,
                     double innerRadiusVal, double arcSpanVal,
                     double startAngleVal, double radialStepVal) {
        this.width = aLines;
        this.height = bSlices;
        this.pixels = new byte[aLines * bSlices];

        this.innerRadius = innerRadiusVal;
        this.arcSpan = arcSpanVal;
        this.startAngle = startAngleVal;
        this.radialStep = radialStepVal;

        this.forwardWeights = null;
        this.backWeights = null;

        int count = aLines * bSlices;
        this.forwardWeights = new SampleWeight[count];
        this.backWeights = new SampleWeight[count];

        buildLookup();
    }

    // Precomputes the bilinear sample weights for every output cell, plus the mirrored set for the back image.
    public void buildLookup() {
        double startAngleLocal = startAngle;
        double arcAngle = arcSpan;
        // Angle between neighbouring lines, which needs width of at least 2.
        double interval = arcAngle / (width - 1);
        double innerR = innerRadius;

        double innerY = innerR * Math.sin(startAngleLocal);
        // alpha equals the first acos term of slice 0 (both are acos of sin(startAngle)). So at
        // slice 0, gamma is just angularStep and normalizedAngle is xIndex up to rounding, while
        // larger radii shift it.
        double alpha = Math.acos(innerY / innerR);

        for(int slice = 0; slice < height; slice++) {
            double radius = innerR + radialStep * slice;
            double centerX = innerY;

            int xMax = width - 1;
            int centerY = slice;
            // The weight resets for each slice and rises with each valid cell met from the last
            // line downward: 1, 2, 3, then 4 for every cell after.
            short weight = 0;

            for(int xIndex = xMax; xIndex >= 0; xIndex--) {
                double angularStep = interval * xIndex;
                double i = Math.acos(centerX / radius);
                double beta = i + angularStep;
                double gamma = beta - alpha;
                double normalizedAngle = gamma / interval;
                // Depends only on slice. With startAngle 0 it equals slice.
                double py = centerY / Math.cos(startAngleLocal);

                SampleWeight info = new SampleWeight();

                // The int cast truncates toward zero, so 3.25 becomes 3.
                int index0 = (int) (normalizedAngle);
                int index1 = (int) (py);
                // row must be at most width - 2 so that row + 1 exists for the bilinear pair.
                if((index0 < 0) || (index0 >= width - 1)
                 ||(index1 < 0)) {
                    info.valid = false;
                    info.weight = weight;
                } else {
                    if (weight < 4) {
                        weight += 1;
                    }
                    // Positions past the last sample clamp to height - 1 with py equal to it, so
                    // fracCol becomes 256 and all weight stays on that sample.
                    if (index1 >= height - 1) {
                        index1 = height - 1;
                        py = index1;
                    }
                    info.valid = true;
                    info.weight = weight;
                    info.row = (short) index0;
                    info.fracRow = (short) ((index0 + 1 - normalizedAngle) * 256);
                    info.col = (short) index1;
                    info.fracCol = (short) ((index1 + 1 - py) * 256);
                }
                int flatIndex = height * xIndex + slice;

                this.forwardWeights[flatIndex] = info;
                SampleWeight mirrored = new SampleWeight();
                mirrored.valid = info.valid;
                mirrored.weight = info.weight;
                // Line x mirrors to width - 1 - x, so the pair (row, row + 1) becomes (width - 2 -
                // row, width - 1 - row) and the first share becomes 256 - fracRow. Example with
                // width 96: row 3 and fracRow 192 become row 91 and fracRow 64, putting 64 on 91
                // (the mirror of 4) and 192 on 92 (the mirror of 3).
                mirrored.row = (short) (width - 2 - info.row);
                mirrored.col = info.col;
                mirrored.fracRow = (short) (256 - info.fracRow);
                mirrored.fracCol = info.fracCol;
                int mirroredFlat = (width - 1 - xIndex) * height + slice;
                this.backWeights[mirroredFlat] = mirrored;
            }
        }


    }

    /**
     * One cell's sample: the line (row) and sample (col) of the top-left source, the shares out of
     * 256 kept on row and col, the blend weight, and whether the cell is used at all.
     */
    public static class SampleWeight {
        public boolean valid;
        public short row;
        public short col;
        public short fracRow;
        public short fracCol;
        public short weight;
    }
}
