/**
 * 16.16 fixed-point arithmetic (ONE = 65536) and trigonometry over 512 angle units per turn.
 * The initialiser holds only constants.
 */
final class FixedMath {

	/** round(65536 * sin(2 * pi * i / 512)) for the first quarter turn, i = 0..128. */
	private static final int[] QUARTER_SINE = {
		0, 804, 1608, 2412, 3216, 4019, 4821, 5623, 6424, 7224,
		8022, 8820, 9616, 10411, 11204, 11996, 12785, 13573, 14359, 15143,
		15924, 16703, 17479, 18253, 19024, 19792, 20557, 21320, 22078, 22834,
		23586, 24335, 25080, 25821, 26558, 27291, 28020, 28745, 29466, 30182,
		30893, 31600, 32303, 33000, 33692, 34380, 35062, 35738, 36410, 37076,
		37736, 38391, 39040, 39683, 40320, 40951, 41576, 42194, 42806, 43412,
		44011, 44604, 45190, 45769, 46341, 46906, 47464, 48015, 48559, 49095,
		49624, 50146, 50660, 51166, 51665, 52156, 52639, 53114, 53581, 54040,
		54491, 54934, 55368, 55794, 56212, 56621, 57022, 57414, 57798, 58172,
		58538, 58896, 59244, 59583, 59914, 60235, 60547, 60851, 61145, 61429,
		61705, 61971, 62228, 62476, 62714, 62943, 63162, 63372, 63572, 63763,
		63944, 64115, 64277, 64429, 64571, 64704, 64827, 64940, 65043, 65137,
		65220, 65294, 65358, 65413, 65457, 65492, 65516, 65531, 65536
	};

	/**
	 * Shifts an integer into the high 16 bits: toFixed(3) is 196608, which reads as 3.0.
	 */
	static int toFixed(int v) {
		return v << 16;
	}

	/**
	 * An arithmetic shift rounds toward negative infinity, so -1.5 (-98304) gives -2, not -1.
	 */
	static int toInt(int f) {
		return f >> 16;
	}

	/**
	 * The 64-bit product of two 16.16 values has 32 fraction bits, so the shift brings it back to
	 * 16; it stays a long so callers can add products before narrowing.
	 */
	static long mulFixed(int a, int b) {
		return ((long) a * b) >> 16;
	}

	/**
	 * Pre-shifting the dividend keeps the 16 fraction bits: divide(toFixed(1), toFixed(2)) is
	 * (65536 << 16) / 131072 = 32768, or 0.5.
	 */
	static int divide(long a, int b) {
		return (int) ((a << 16) / b);
	}

	/** Square root of a non-negative fixed-point value; 0 for anything else. */
	static int sqrt(long f) {
		if (f <= 0) {
			return 0;
		}
		// Scaling the input by 2^16 makes the integer root come out in 16.16: f = 4.0 gives n = 4
		// << 32 and a root of 131072, or 2.0.
		long n = f << 16;
		long root = 0;
		// Starts from the largest power of four not above n for the bit-by-bit integer square
		// root.
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	static int length(int[] v) {
		return sqrt(mulFixed(v[0], v[0]) + mulFixed(v[1], v[1]));
	}

	/** Scales v to the length len; out may be v. A zero vector leaves out unchanged. */
	static void scaleVector(int[] v, int len, int[] out) {
		int current = length(v);
		if (current == 0) {
			return;
		}
		// Both v and current are fixed-point, so their ratio is unitless and the result takes
		// len's units; the long product keeps v * len from overflowing.
		out[0] = (int) ((long) v[0] * len / current);
		out[1] = (int) ((long) v[1] * len / current);
	}

	static void addVector(int[] a, int[] b, int[] out) {
		out[0] = a[0] + b[0];
		out[1] = a[1] + b[1];
	}

	static void subtractVector(int[] a, int[] b, int[] out) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	static int sin(int angle) {
		// Masking wraps any angle, negative ones too, into one turn; 128 units are a quarter turn.
		angle &= 511;
		if (angle < 128) {
			return QUARTER_SINE[angle];
		}
		if (angle < 256) {
			return QUARTER_SINE[256 - angle];
		}
		if (angle < 384) {
			return -QUARTER_SINE[angle - 256];
		}
		return -QUARTER_SINE[512 - angle];
	}

	static int cos(int angle) {
		// Cosine is the sine a quarter turn (128 units) later.
		return sin(angle + 128);
	}

	static int normalizeAngle(int degrees) {
		// 90 degrees gives 128; -90 gives -128, which the mask turns into 384.
		return (degrees * 512 / 360) & 511;
	}
}
