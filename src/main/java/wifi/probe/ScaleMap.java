/*
 * Resamples two steered frames onto the centre frame's grid and blends all three into one image.
 * The seven-argument constructor fills two tables of per-pixel Weight entries, using buildForward
 * for a non-negative radius and buildBackward otherwise, and blend reads both tables for every
 * pixel. With the no-argument constructor, width and height stay 0 and blend returns a null pixels
 * array without reading anything. Every array is column-major, indexed column * height + row.
 */
package wifi.probe;

public class ScaleMap {
	/**
	 * Fixed weight of the centre frame in blend and the cap on each steered sample's count.
	 * Because of it, blend's denominator is at least 10 and never zero.
	 */
	public final short maxCount = 10;
	
	public Weight[] forwardWeights = null;
	public Weight[] backwardWeights = null;
	
	public byte[] pixels = null;
	public int width;
	public int height;
	public double radius;
	public double span;
	public double angle;
	public double stepX;
	public double offsetY;
	

	public ScaleMap() {
		forwardWeights = null;
		backwardWeights = null;
	}
	
	
	// Blends the centre frame with the bilinearly resampled steered frames,
	// each weighted by its per-pixel count
	public byte[] blend(byte[] bFrame, byte[] bcFrame, 
			byte[] bpFrame) {
		// x is a flat index, so the same x addresses bcFrame, pixels and both weight tables.
		for (int x = 0; x < width * height; x++) {
			int sum = 0;
			int den = 0;
			
			sum = (bcFrame[x] & 0xff) * (int)maxCount;
			den = maxCount;
					
			if (forwardWeights[x].valid) {
				int i0 = forwardWeights[x].x0;
				int j0 = forwardWeights[x].y0;
				int k0 = height * i0 + j0;
				int k1 = k0;
				int k2 = k0;
				int k3 = k0;
				// At the last column or row the neighbour offsets are skipped, so the edge sample
				// is reused instead of reading past the frame.
				if (i0 < width - 1) {k1 += height; k3 += height;}
				if (j0 < height - 1) {k2 += 1; k3 += 1;}
				
				
				short p0 = (short)(bFrame[k0] & 0xff);
				short p1 = (short)(bFrame[k1] & 0xff);
				short p2 = (short)(bFrame[k2] & 0xff);
				short p3 = (short)(bFrame[k3] & 0xff);
				short wxx = forwardWeights[x].wx;
				short wyy = forwardWeights[x].wy;
				
				int v0 = (p0 * wyy + p2 * (256 - wyy));
				int v1 = (p1 * wyy + p3 * (256 - wyy));
				// wx and wy are 256ths of the weight on column x0 and row y0, and the shift by 16
				// removes both scales. With wx = wy = 128, p0 = p2 = 100 and p1 = p3 = 200, v0 is
				// 25600, v1 is 51200 and rr is 9830400 >> 16 = 150.
				int rr = Math.min(((v0 * wxx + v1 * (256 - wxx)) >> 16), 255);
				
				sum += rr * forwardWeights[x].weight;
				den += forwardWeights[x].weight;
				
			}
			
			if (backwardWeights[x].valid) {
				int i0 = backwardWeights[x].x0;
				int j0 = backwardWeights[x].y0;
				int k0 = height * i0 + j0;
				int k1 = k0;
				int k2 = k0;
				int k3 = k0;
				if (i0 < width - 1) {k1 += height; k3 += height;}
				if (j0 < height - 1) {k2 += 1; k3 += 1;}
				
				
				short p0 = (short)(bpFrame[k0] & 0xff);
				short p1 = (short)(bpFrame[k1] & 0xff);
				short p2 = (short)(bpFrame[k2] & 0xff);
				short p3 = (short)(bpFrame[k3] & 0xff);
				short wxx = backwardWeights[x].wx;
				short wyy = backwardWeights[x].wy;
				
				int v0 = (p0 * wyy + p2 * (256 - wyy));
				int v1 = (p1 * wyy + p3 * (256 - wyy));
				int rr = Math.min(((v0 * wxx + v1 * (256 - wxx)) >> 16), 255);

				sum += rr * backwardWeights[x].weight;
				den += backwardWeights[x].weight;
			}
			
			// This is a weighted mean: a centre value of 100 at weight 10 plus a forward sample of
			// 200 at weight 5 gives 2000 / 15 = 133.
			int value = Math.max(Math.min(sum / den, 255), 0);
			pixels[x] = (byte)(value & 0xff);
		}
		
		
		// The same array is returned on every call, so an earlier result is overwritten by the
		// next blend.
		return this.pixels;
	}
	
	

	public ScaleMap(final int length, final int count, 
			final double radius,
			final double theta, final double schema,
			final double stepX, final double offsetY) {
		forwardWeights = null;
		backwardWeights = null;
		
		this.width = length;
		this.height = count;
		this.pixels = new byte[length * count];
		this.radius = radius;
		this.span = theta;
		this.angle = schema;
		this.stepX = stepX;
		forwardWeights = null;
		backwardWeights = null;
		
		forwardWeights = new Weight[length * count];
		backwardWeights = new Weight[length * count];
		
		this.offsetY = offsetY;
			
		if (radius >= 0) {
			buildForward();
		} else {
			buildBackward();
		}
	}
	
	

	// Precomputes the resampling weights for a non-negative radius;
	// the backward table mirrors the forward one across the width
	public void buildForward() {
		double theta = this.angle;
		// Angular step between adjacent columns, so column i sits at angle i * stepA.
		double stepA = this.span / (double)(width - 1);
		
		double r0 = this.radius;
		double x0 = (double)(r0 * Math.sin(theta));
		double y0 = (double)(r0 * Math.cos(theta));
		
		double alpha = Math.acos(x0 / r0);
		for (int j = 0; j < height; j++) {
			// Radius of row j: rows are stepX apart, beginning offsetY beyond radius.
			double r1 = j * this.stepX + this.offsetY + this.radius;
			int count = 0;
			// Columns are walked from last to first, so count ramps from 1 up to 10 starting at
			// the first valid column from the right. Invalid entries keep the current count, but
			// blend skips them.
			for (int i = width - 1; i >= 0; i--) {
				double theta1 = Math.acos(x0 / r1);
				double angle = (i * stepA) + theta1 - alpha;
				double i1 = angle / stepA;
				double j1;
				if (this.radius >= (double)0.) {
					j1 = (Math.sqrt(r1 * r1 - x0 * x0) - y0 - offsetY) / this.stepX;
				} else {
					j1 = (double)j / Math.cos(this.angle); 
				}
				
				Weight weight = new Weight();
				int i0 = (int)i1;
				int j0 = (int)j1;
				// Checked after truncation toward zero; i0 must also leave room for the column to
				// its right.
				if (i0 < 0 || i0 >= width - 1 || j0 < 0) {
					weight.valid = false;
					weight.weight = count;
				} else {
					// running count of valid samples along the row, capped at maxCount
					count = count < maxCount ? count + 1 : count;
					// Rows past the bottom are pinned to the last row with j1 = j0, which makes wy
					// 256 and puts all the weight on that row. For example, j1 = 600.7 with height
					// 512 gives j0 = 511.
					if (j0 >= (int)(height - 1)) { j0 = (height - 1);
						j1 = j0; } 
					
					weight.valid = true;
					weight.weight = count;
					weight.x0 = (short)i0;
					// i1 = 3.25 gives i0 = 3 and wx = (4 - 3.25) * 256 = 192, which puts three
					// quarters of the weight on column 3.
					weight.wx = (short)((i0 + 1 - i1) * 256.0);
					weight.y0 = (short)j0;
					weight.wy = (short)((j0 + 1 - j1) * 256.0);
				}
				
				forwardWeights[i * height + j] = weight;
				
				weight = new Weight();
				weight.valid = forwardWeights[i * height + j].valid;
				weight.y0 = forwardWeights[i * height + j].y0;
				weight.weight = forwardWeights[i * height + j].weight;
				weight.wy = forwardWeights[i * height + j].wy;
				
				// The backward entry sits at the mirrored column and flips x0 and wx. With width
				// 100, x0 = 3 and wx = 192 become 95 and 64.
				weight.x0 = (short)(width - 2 - forwardWeights[i * height + j].x0);
				weight.wx = (short)(256 - forwardWeights[i * height + j].wx);
				backwardWeights[(width - 1 - i) * height + j] = weight;
				
			}
		}
	}

	// Precomputes the resampling weights for a negative radius
	public void buildBackward() {
		double theta = this.angle;
		double stepA = this.span / (double)(width - 1);
		
		double r0 = Math.abs(this.radius);
		double x0 = (double)(r0 * Math.sin(theta));
		double y0 = (double)(r0 * Math.cos(theta));
		
		for (int j = 0; j < height; j++) {
			// Here the radius shrinks with depth: row j lies at r0 minus (stepX * j + offsetY).
			double r1 = r0 - (this.stepX * j + this.offsetY);
			int count = 0;
			for (int i = width - 1; i >= 0; i--) {
				double theta1 = Math.asin(x0 / r1);
				double angle = (i * stepA);
				double i1 = (theta1 - theta + angle) / stepA;
				double j1 = (y0 - Math.cos(theta1) * r1 - offsetY) / this.stepX;
				
				
				Weight weight = new Weight();
				// Validity is tested on the unrounded coordinates, so i1 must lie strictly between
				// 0 and width - 1, and any j1 below 0 marks the sample invalid.
				if (i1 <= 0. || i1 >= (double)(width - 1) ||
					 j1 < 0.) {
					weight.valid = false;
					weight.weight = count;
				} else {
					int i0 = (int)i1;
					int j0 = (int)j1;
					
					// running count of valid samples along the row, capped at maxCount
					count = count < maxCount ? count + 1 : count;
					if (j0 >= (int)(height - 1)) { j0 = (height - 1);
						j1 = j0; }
					
					weight.valid = true;
					weight.weight = count;
					weight.x0 = (short)i0;
					weight.wx = (short)((i0 + 1 - i1) * 256.0);
					weight.y0 = (short)j0;
					weight.wy = (short)((j0 + 1 - j1) * 256.0);
				}
				
				forwardWeights[i * height + j] = weight;
				
				weight = new Weight();
				weight.valid = forwardWeights[i * height + j].valid;
				weight.weight = forwardWeights[i * height + j].weight;
				weight.y0 = forwardWeights[i * height + j].y0;
				weight.wy = forwardWeights[i * height + j].wy;
				
				weight.x0 = (short)(width - 2 - forwardWeights[i * height + j].x0);
				weight.wx = (short)(256 - forwardWeights[i * height + j].wx);
				backwardWeights[(width - 1 - i) * height + j] = weight;
				
			}
		}
	}
	
	
	
	
	/**
	 * One precomputed bilinear sample. x0 and y0 are the top-left source column and row, wx and wy
	 * the 256ths of weight on them, weight the blend count from 0 to maxCount, and valid whether
	 * blend uses the sample at all.
	 */
	public class Weight {
		public boolean valid;
		public short x0;
		public short y0;
		public int weight;
		public short wx;
		public short wy;
	}
}
