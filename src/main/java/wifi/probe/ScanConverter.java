/*
 * Converts rayscan images, stored as numRays rows of pixelsPerRay samples, into an output image of
 * the same size. The constructor sizes every buffer from those two counts and runs buildMapping,
 * which fills a forward and a mirrored table giving each output pixel a source position, bilinear
 * fractions and a weight. rotate shears a rayscan along an angle, setSteering draws a 0 to 16
 * blend mask, applyMask merges the rotated image into a rayscan through that mask, and interpolate
 * blends a rotated image with samples looked up through both tables. The output, rotated and
 * masked arrays are reused, so each call overwrites the previous result.
 */
package wifi.probe;

public class ScanConverter {
    public final int maxWeight = 10;
    public int depth;
    public double depthOffset; // distance added before the first sample along a ray
    public double startAngle; // scan field start angle in radians
    public double angleSpan; // angle span from first to last line in radians
    public double pixelSpacing; // spacing between neighbouring rays
    public double rayPitch; // spacing between samples along a ray
    /**
     * Scan field radius, added to the depth of each sample in buildMapping.
     */
    public double radius;
    public int numRays;
    public int pixelsPerRay;
    /**
     * Result of interpolate, overwritten on every call.
     */
    public byte[] output;
    /**
     * Indexed by output pixel r * pixelsPerRay + c and built once by buildMapping.
     */
    public MapEntry[] forwardMap;
    /**
     * Holds the same entries as forwardMap with the row order reversed; see buildMapping.
     */
    public MapEntry[] mirroredMap;

    public byte[] rotated;
    /**
     * Per-pixel blend factor from 0 to 16 drawn by setSteering. It is all zero until then, so
     * applyMask passes rayscans through unchanged.
     */
    public byte[] mask;
    public byte[] masked;
    /**
     * Last arguments passed to setSteering; both start at 0.
     */
    public float offset;
    public int steerAngle;

    /**
     * numRays should be at least 2, because buildMapping divides the angle span by numRays - 1.
     */
    public ScanConverter(int numRays, int pixelsPerRay, double scanRadius, double scanFieldAngle, double scanFieldAngleOffset,
                  double rayPitch, double scanFieldDepth, double pixelSpacing) {
        this.output = null;
        this.forwardMap = null;
        this.mirroredMap = null;
        this.numRays = numRays; // number of scan lines (rows in rayscan image)
        this.pixelsPerRay = pixelsPerRay; // number of pixels per scan line (columns in rayscan image)
        this.radius = scanRadius; // scan field radius
        this.angleSpan = scanFieldAngle; // radians from start to end of scan field
        this.startAngle = scanFieldAngleOffset; // radians from vertical to start of scan field
        this.rayPitch = rayPitch; // spacing between samples along a ray
        this.depthOffset = scanFieldDepth;
        this.pixelSpacing = pixelSpacing; // spacing between neighbouring rays
        this.output = new byte[numRays*pixelsPerRay];
        this.masked = new byte[numRays*pixelsPerRay];
        this.forwardMap = new MapEntry[numRays*pixelsPerRay];
        this.mirroredMap = new MapEntry[numRays*pixelsPerRay];
        this.rotated = new byte[numRays * pixelsPerRay];
        this.mask = new byte[numRays * pixelsPerRay];
        this.masked = new byte[numRays * pixelsPerRay];
        this.buildMapping();
    }

    /**
     * A zero mask value copies the rayscan pixel. Otherwise the rotated pixel is scaled by mask /
     * 16, and the brighter of that value and the rayscan pixel is kept: with mask 8, rotated 200
     * and rayscan 120, the scaled value is 100, so 120 is kept. rotate must run first, since the
     * rotated buffer is read as it stands; the array returned is the shared masked buffer.
     */
    public byte[] applyMask(byte[] rayscan) {
        if (rayscan == null)
            return null;

        if (this.mask == null || this.rotated == null)
            return null;

        for(int pixel = 0; pixel < numRays * pixelsPerRay; ++pixel)
            // a zero mask pixel passes the rayscan pixel through
            if(this.mask[pixel] == 0) {
                this.masked[pixel] = rayscan[pixel];
            } else {
                // mask pixel is non-zero, so use maximum of scaled rotated pixel and rayscan pixel
                short scaled;
                short mask = (short) (this.mask[pixel] & 255);
                short rotatedPixel = (short) (this.rotated[pixel] & 255);

                // setSteering writes at most 16, so the product divided by 16 already lies within
                // 0 to 255.
                scaled = (short) (mask * rotatedPixel / 16 & 255);

                byte rayscanPixel = rayscan[pixel];
                short rayscanValue = (short) (rayscanPixel & 255);
                if (scaled > rayscanValue)
                    this.masked[pixel] = (byte)scaled;
                else
                    this.masked[pixel] = (byte)(rayscanPixel & 255);
            }

        return this.masked;
    }

    /**
     * Blends up to three values per output pixel: the rotated pixel with a fixed weight of 10, a
     * bilinear sample of rayscan through forwardMap, and a bilinear sample of maskRayscan through
     * mirroredMap. The two samples carry their entry's weight of 1 to 10 and are skipped when the
     * entry is invalid. With rotated 200 and a forward sample of 100 at weight 10, and no valid
     * mirrored entry, the pixel is (2000 + 1000) / 20 = 150. All three arrays must hold at least
     * numRays * pixelsPerRay bytes.
     */
    public byte[] interpolate(byte[] rayscan, byte[] rotatedRayscan, byte[] maskRayscan) {
        for(int i = 0; i < numRays * pixelsPerRay; ++i) {
            int weighted_sum = (rotatedRayscan[i] & 255) * 10;
            int summed_weights = 10;
            MapEntry entry = this.forwardMap[i];
            if(entry.valid) {
                int base_index = entry.row * pixelsPerRay + entry.column;
                int next_row_index;
                int diagonal_index;

                // On the last row or last column the neighbour falls back to the same sample, so
                // every index stays inside the rayscan.
                if(entry.row < numRays - 1) {
                    next_row_index = base_index + pixelsPerRay;
                    diagonal_index = base_index + pixelsPerRay;
                } else {
                    next_row_index = base_index;
                    diagonal_index = next_row_index;
                }

                int next_column_index;
                if(entry.column < pixelsPerRay - 1) {
                    next_column_index = base_index + 1;
                    ++diagonal_index;
                } else {
                    next_column_index = base_index;
                }

                short topLeft = (short) (rayscan[base_index] & 255);
                short bottomLeft = (short) (rayscan[next_row_index] & 255);
                short topRight = (short) (rayscan[next_column_index] & 255);
                short bottomRight = (short) (rayscan[diagonal_index] & 255);
                short columnFraction = entry.columnFraction;
                short rowFraction = entry.rowFraction;
                // Fractions are out of 256 and favour the base row and column, and a fraction of
                // 256 puts all the weight on the base sample. With all four neighbours at 100 the
                // sum is 100 * 256 * 256, and shifting right by 16 gives back 100.
                int value = Math.min((topLeft * columnFraction + topRight * (256 - columnFraction)) * rowFraction
                        + (bottomLeft * columnFraction + bottomRight * (256 - columnFraction)) * (256 - rowFraction) >> 16, 255);
                weighted_sum += value * entry.weight;
                summed_weights = 10 + entry.weight;
            }

            MapEntry mirroredEntry = this.mirroredMap[i];
            if(mirroredEntry.valid) {
                int base_index = mirroredEntry.row * pixelsPerRay + mirroredEntry.column;
                int next_row_index;
                int diagonal_index;

                if(mirroredEntry.row < numRays - 1) {
                    next_row_index = base_index + pixelsPerRay;
                    diagonal_index = base_index + pixelsPerRay;
                } else {
                    next_row_index = base_index;
                    diagonal_index = next_row_index;
                }

                int next_column_index;
                if(mirroredEntry.column < pixelsPerRay - 1) {
                    next_column_index = base_index + 1;
                    ++diagonal_index;
                } else {
                    next_column_index = base_index;
                }

                short topLeft = (short) (maskRayscan[base_index] & 255);
                short bottomLeft = (short) (maskRayscan[next_row_index] & 255);
                short topRight = (short) (maskRayscan[next_column_index] & 255);
                short bottomRight = (short) (maskRayscan[diagonal_index] & 255);
                short columnFraction = mirroredEntry.columnFraction;
                short rowFraction = mirroredEntry.rowFraction;
                int value = Math.min((topLeft * columnFraction + topRight * (256 - columnFraction)) * rowFraction
                        + (bottomLeft * columnFraction + bottomRight * (256 - columnFraction)) * (256 - rowFraction) >> 16, 255);
                weighted_sum += value * mirroredEntry.weight;
                summed_weights += mirroredEntry.weight;
            }

            // summed_weights is at least 10, so the division is always defined; the clamp keeps
            // the result in the byte range.
            int result = Math.max(Math.min(weighted_sum / summed_weights, 255), 0);
            this.output[i] = (byte)(result & 255);
        }

        return this.output;
    }

    /**
     * Nearest-neighbour shear. Along each output row, the source column advances by 1 / cos(angle)
     * per pixel and the source row by rayPitch * tan(angle) / pixelSpacing; both are rounded by
     * adding 0.5 and truncating. At 0 degrees the steps are 1 and 0, which gives a plain copy.
     * Samples that fall outside the image become 0.
     */
    public byte[] rotate(byte[] rayscan, float angleDegrees) {
        double radians = (float) (angleDegrees / 180.0F * Math.PI);

        float incR = (float)(1.0 / Math.cos(radians));
        float incC = (float)(this.rayPitch * Math.tan(radians) / this.pixelSpacing);

        int currPixel = 0;
        float resultC;
        for(int resultR = 0; resultR < numRays; ++resultR) {
            resultC = 0.0f;
            float sourceR = (float)resultR;

            for(int source_c = 0; source_c < pixelsPerRay; ++source_c) {
                int column = (int)(resultC + 0.5f);
                int row = (int)(0.5f + sourceR);
                if(column >= 0 && column < this.pixelsPerRay && row >= 0 && row < this.numRays) {
                    this.rotated[currPixel] = rayscan[row * this.pixelsPerRay + column];
                } else {
                    this.rotated[currPixel] = 0;
                }

                ++currPixel;
                resultC += incR;
                sourceR += incC;
            }
        }

        return this.rotated;
    }

    /**
     * For each sample column c, the radius c * rayPitch + depthOffset + radius is fixed. Rows are
     * walked from last to first, so w grows by one per valid entry up to 10. Invalid entries still
     * record the current w, but interpolate ignores them.
     */
    public void buildMapping() {
        double leftAngle = this.startAngle;

        // angle between two adjacent scan lines
        double incAngle = this.angleSpan / (this.numRays - 1);

        // build a look-up table giving, for each output pixel, the source scan field sample, the bilinear
        // interpolation weights and a weight that ramps up along the line.  There are two of these tables, one for
        // left-to-right source data, and one for right-to-left source data.
        double x0 = this.radius * Math.sin(leftAngle);
        double y0 = this.radius * Math.cos(leftAngle);
        double minTh = Math.acos(x0 / this.radius); // angle of the first scan line

        for(int c = 0; c < this.pixelsPerRay; ++c) {
            double minTr = (double)c * this.rayPitch + this.depthOffset + this.radius; // radius of this sample
            short max_weight = 10;
            short w = 0;

            for(int r = this.numRays - 1; r >= 0; --r) {
                // rowPos equals r plus (acos(x0 / minTr) - minTh) / incAngle, so every row of one
                // column is shifted by the same fraction of a line.
                double rowPos = (Math.acos(x0 / minTr) + r * incAngle - minTh) / incAngle;
                double columnPos = (Math.sqrt(minTr * minTr - x0 * x0) - y0 - this.depthOffset) / this.rayPitch;

                MapEntry pixelInfo = new MapEntry();
                int row = (int) rowPos;
                int column = (int) columnPos;

                // Rows at numRays - 1 or beyond are invalid, so every valid entry has a row below
                // it for bilinear blending.
                if(row >= 0 && row < this.numRays - 1 && column >= 0) {
                    if (w < max_weight)
                        w += 1;
                    // Columns past the last sample are clamped and their fraction becomes 256,
                    // which puts all the weight on that last column.
                    if (column >= this.pixelsPerRay - 1) {
                        column = this.pixelsPerRay - 1;
                        columnPos = (double) column;
                    }

                    pixelInfo.valid = true;
                    pixelInfo.weight = w;
                    pixelInfo.row = (short) row;
                    // The fraction is the weight of the base row out of 256: rowPos 1.75 gives row
                    // 1 and a rowFraction of 64.
                    pixelInfo.rowFraction = (short) (int) ((row + 1.0 - rowPos) * 256.0);
                    pixelInfo.column = (short) column;
                    pixelInfo.columnFraction = (short) (int) ((column + 1.0 - columnPos) * 256.0);
                } else {
                    pixelInfo.valid = false;
                    pixelInfo.weight = w;
                }

                this.forwardMap[this.pixelsPerRay * r + c] = pixelInfo;
                MapEntry mirroredInfo = new MapEntry();
                mirroredInfo.valid = pixelInfo.valid;
                mirroredInfo.column = pixelInfo.column;
                mirroredInfo.weight = pixelInfo.weight;
                mirroredInfo.columnFraction = pixelInfo.columnFraction;
                // Mirroring maps position p to numRays - 1 - p. With numRays 5, row 1 and
                // rowFraction 64 (position 1.75) become row 2 and rowFraction 192 (position 2.25),
                // stored at row index 4 - r.
                mirroredInfo.row = (short) (this.numRays - 2 - pixelInfo.row);
                mirroredInfo.rowFraction = (short) (256 - pixelInfo.rowFraction);
                this.mirroredMap[(this.numRays - 1 - r) * this.pixelsPerRay + c] = mirroredInfo;
            }
        }

    }

    /**
     * Each line gets a band of value 16 around an edge that moves by slope pixels per line, with
     * ramps falling from 15 to 1 on both sides. Positive angles walk the lines from last to first
     * and measure the starting edge from the opposite end.
     */
    public void setSteering(float headBackward, int beamAngle) {
        // only rebuild the mask when the settings change
        if(this.offset != headBackward || this.steerAngle != beamAngle) {
            // record new settings.
            this.offset = headBackward;
            this.steerAngle = beamAngle;

            // clear mask
            this.mask = new byte[this.mask.length];

            // the mask is only drawn for beams steered between 50 and 85 degrees either way
            if (beamAngle >= -85 && beamAngle <= -50 || beamAngle <= 85 && beamAngle >= 50) {
                // The beam angle becomes its complement: 60 and -60 degrees both give 30 degrees.
                float beamRadians = (float) ((beamAngle > 0 ? 90 - beamAngle : beamAngle + 90) / 180.0F * Math.PI);
                double halfWidth = this.numRays / 2.0F;
                // Centre in ray units: headBackward / pixelSpacing plus half the ray count.
                float centerPixel = (float) (((double) headBackward + halfWidth * this.pixelSpacing) / this.pixelSpacing);
                float slope = (float) (Math.tan(beamRadians) * this.pixelSpacing / this.rayPitch);
                float edge = (0.0F - centerPixel) * slope;
                if (this.steerAngle > 0)
                    edge = (centerPixel - this.numRays) * slope;

                for (int line = 0; line < this.numRays; ++line) {
                    int baseIndex = line * this.pixelsPerRay;
                    if (this.steerAngle > 0)
                        baseIndex = (this.numRays - line - 1) * this.pixelsPerRay;

                    // With edgePixel 100 and 256 pixels per ray, pixels 52 to 148 get 16, pixels
                    // 51 down to 37 get 15 down to 1, and pixels 149 to 163 get 15 down to 1.
                    int edgePixel = (int) (edge + 0.5);
                    int rampValue = 16;
                    if (edgePixel >= 0 && edgePixel < this.pixelsPerRay)
                        this.mask[baseIndex + edgePixel] = 16;

                    int start = Math.max(edgePixel - 48, 0);
                    edgePixel += 48;
                    if (edgePixel >= this.pixelsPerRay)
                        edgePixel = this.pixelsPerRay - 1;

                    for (int pixel = start; pixel <= edgePixel; ++pixel)
                        this.mask[baseIndex + pixel] = 16;

                    // fade out towards the start of the line
                    int fade = 16;
                    // The first pass rewrites the band's end pixel with 16 before stepping
                    // outward, so 15 fading pixels follow. The start < pixelsPerRay test covers a
                    // band that begins past the end of the line.
                    for (; start >= 0 && fade > 0; --start, --fade) {
                        if (start < this.pixelsPerRay)
                            this.mask[baseIndex + start] = (byte) (fade & 255);
                    }

                    // fade out towards the end of the line
                    for (; edgePixel < this.pixelsPerRay && rampValue > 0; ++edgePixel, --rampValue) {
                        int index = baseIndex + edgePixel;
                        // Skipping negative positions lets the ramp carry on when the band ends
                        // before the line starts.
                        if (edgePixel < 0)
                            continue;
                        this.mask[index] = (byte) (rampValue & 255);
                    }

                    edge += slope;
                }
            }
        }
    }

    /**
     * Invalid entries have no source sample. Valid entries have a weight from 1 to 10 and
     * fractions above 0 and up to 256.
     */
    public class MapEntry {
        // source sample position and interpolation weights for one output pixel
        public boolean valid;
        public short row;
        public short column;
        public short weight;
        public short rowFraction;
        public short columnFraction;
    }
}
