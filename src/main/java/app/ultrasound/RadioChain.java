/*
 * Precomputes 7x7 integer rotated-Gaussian kernels for each of 16 width steps and 16 angles at
 * three levels, with one normalising factor per kernel. init runs initLevel, which fills the
 * shared sigmaX, sigmaY and angles arrays, and then buildKernel for all 256 pairs, one level at a
 * time, so a level's parameters must be set before its kernels are built.
 */
package app.ultrasound;

public class RadioChain {
	public static RadioChain instance;
	public static final int LEVEL_0 = 0;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;

	public final int size = 7;
	public final int gridWidth = 16;
	public final int gridHeight = 16;

	public double[] sigmaX = new double[gridWidth];
	public double[] sigmaY = new double[gridHeight];
	public double[] angles = new double[gridWidth];

	public int scale;
	public int sum;

	public int[] kernels;
	public int[] norms;
	
	/**
	 * Synchronized so concurrent first calls create and initialize a single instance.
	 */
	public static synchronized RadioChain getInstance() {
		if (instance == null) {
			instance = new RadioChain();
			instance.init();
		}
		return instance;
	}

	public final void init() {
		if (kernels != null) {
			return;
		}
		int n = size;
		int s = n * n;
		
		int levels = 3;
		kernels = new int[gridWidth * gridHeight * s * levels];
		norms = new int[gridWidth * gridHeight * levels];
		
		initLevel(LEVEL_0);
		for (int i=0; i<gridWidth; i++) {
			for (int j=0; j<gridHeight; j++) {
				buildKernel(i, j, LEVEL_0);
			}
		}
		
		initLevel(LEVEL_1);
		for (int i=0; i<gridWidth; i++) {
			for (int j=0; j<gridHeight; j++) {
				buildKernel(i, j, LEVEL_1);
			}
		}

		initLevel(LEVEL_2);
		for (int i=0; i<gridWidth; i++) {
			for (int j=0; j<gridHeight; j++) {
				buildKernel(i, j, LEVEL_2);
			}
		}
	}

	public int getKernelSize() {
		return size;
	}
	
	public int[] getKernel(int reMapped, int theta) {
		int n = size;
		int s = n * n;
		int[] k = new int[s];
		// Kernels sit at (level*16 + i)*16 + j, so reMapped 18 with theta 3 gives offset
		// (18*16+3)*49 = 14259, which is a level 1 kernel.
		System.arraycopy(kernels, (reMapped * gridWidth + theta) * s, k, 0, k.length);
		return k;
	}
	
	public int[] getKernels() {
		return kernels;
	}
	
	/**
	 * Spaces size values evenly from min to max, passes each once through a logistic centred at
	 * mid1 with slope 4*mid2, then stretches them so the ends are min and max again.
	 */
	public final void computeCurve(double[] out, int size, double min, double max, double mid1, double mid2) {
		double range = max - min;
		double step = range / (size - 1);

		out[0] = min;
		out[size - 1] = max;
		for (int i = 1; i < size - 1; i++) {
			out[i] = min + i * step;
		}

		int midPoint = 4;
		for (int i = 0; i < size; i++) {
			double x = out[i];
			for (int j = 0; j < 1; j++) {
				x = min + range / (1 + Math.exp(-mid2 * midPoint * (x - mid1)));
			}
			out[i] = x;
		}

		if (size > 0) {
			double a = out[0];
			double b = out[size - 1];
			for (int i = 0; i < size; i++) {
				double x = out[i];
				out[i] = min + (x - a) * range / (b - a);
			}
		}
	}

	public final void buildKernel(int i, int j, int level) {
		int n = size;
		int s = n * n;
		int base = gridWidth * gridHeight;
		int mapped = i * gridWidth + j;
		if (level == LEVEL_1) {
			mapped += base;
		} else if (level == LEVEL_2) {
			mapped += 2 * base;
		}
		int off = mapped * s;

		double sigmaX2 = sigmaX[i] * sigmaX[i];
		double sigmaY2 = sigmaY[i] * sigmaY[i];
		double t = -Math.PI * angles[j] / 180;

		// The centre is 3; each offset is rotated by minus the angle, and the centre sample is
		// exp(0) = 1.
		int center = n / 2;
		double[] raw = new double[s];
		int k = 0;
		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) {
				double xr = Math.cos(t) * (x - center) + Math.sin(t) * (y - center);
				double yr = -Math.sin(t) * (x - center) + Math.cos(t) * (y - center);
				raw[k] = Math.exp(Math.PI * (-xr * xr / sigmaX2 - yr * yr / sigmaY2));
				k++;
			}
		}

		// 正規化
		double minVal;
		double maxVal;
		minVal = maxVal = raw[0];
		for (int i1 = 1; i1 < s; i1++) {
			double v = raw[i1];
			if (v < minVal) {
				minVal = v;
			} else if (v > maxVal) {
				maxVal = v;
			}
		}
		if (minVal < 0) {
			minVal = -minVal;
			if (minVal > maxVal) {
				maxVal = minVal;
			}
		}
		// All samples lie in (0, 1] with the centre at 1, so the centre entry becomes 127 and the
		// int cast truncates the rest.
		for (int i1 = 0; i1 < s; i1++) {
			raw[i1] /= maxVal;
			raw[i1] *= scale;
		}
		for (k = 0; k < s; k++) {
			kernels[off + k] = (int) raw[k];
		}

		maxVal = 0;
		for (k = 0; k < s; k++) {
			maxVal += raw[k];
		}

		// Rounded ratio of 4194304 to the untruncated scaled total; a total of 1000 would give
		// 4194.
		k = (int) (sum / maxVal + 0.5);
		norms[mapped] = k;
	}

	public final void initLevel(int level) {
		double sigmaXEnd = 1.0;
		double sigmaYEnd = 1.0;
		double angleMax = 1.0;
		double min;
		double max;

		double factor;
		if (level == LEVEL_1) {
			factor = 4.0;
		} else if (level == LEVEL_2) {
			factor = 3.0;
		} else {
			factor = 5.0;
		}

		min = 0.0;
		max = angleMax;
		
		computeCurve(sigmaX, gridWidth, min, max, sigmaXEnd, 0.5);
		computeCurve(sigmaY, gridHeight, min, max, sigmaYEnd, 0.5);

		min = factor;
		// sigmaX runs from factor to three times factor and sigmaY from factor down to 1, which is
		// 5 to 15 and 5 to 1 at level 0.
		max = min * 3;

		double v = factor - 1;
		for (int i = 0; i < gridWidth; i++) {
			sigmaX[i] = min + sigmaX[i] * (max - min);
			sigmaY[i] = factor - sigmaY[i] * v;
		}

		for (int j = 0; j < gridHeight; j++) {
			// Angles step by 11.25 degrees, from 0 to 168.75.
			angles[j] = 180.0 * j / gridHeight;
		}

		scale = 127;
		sum = 128 * 128 * 256;
	}

	public RadioChain() {
	}
}
