/**
 * Fixed-point arithmetic on longs with 24 fractional bits, so fromInt(1) equals FIXED_ONE. For
 * example, roundToInt(1.5), which is 25165824, adds one half to get 33554432 and shifts that down
 * to 2, and -1.5 gives -2.
 */
public abstract class FixedPoint {

	// number of fractional bits
	private static int FRAC_BITS;

	private static long FIXED_ONE;

	private static long FRAC_MASK;

	private static long PI;

	private static long[] EXP;

	static {
		FRAC_BITS = 24;
		FIXED_ONE = 16777216;
		FRAC_MASK = 16777215;
		PI = 52707178;
		EXP = new long[] {
			FIXED_ONE,
			45605201,
			123967790,
			336979391,
			916004956
		};
	}

	public static long roundToInt(long z) {
		if (z < 0) {
			return -(roundAdjust(-z, 0) >> FRAC_BITS);
		}
		return roundAdjust(z, 0) >> FRAC_BITS;
	}

	public static long fromInt(long z) {
		return z << FRAC_BITS;
	}

	// adds one half, away from zero
	private static long roundAdjust(long z, int r) {
		long l1 = 5;
		l1 <<= FRAC_BITS;
		long l2 = 10;
		l2 <<= FRAC_BITS;
		l1 = divide(l1, l2);
		if (z < 0) {
			l1 = -l1;
		}
		return z + l1;
	}

	/**
	 * Example: x = 3.0 (50331648) and y = 0.5 (8388608) give (x << 24) / y = 100663296, which is
	 * 6.0. A y with no fraction bits takes the x / (y >> 24) shortcut, where a zero y throws
	 * ArithmeticException.
	 */
	public static long divide(long x, long y) {
		boolean neg = false;
		int n = FRAC_BITS;
		if (y == FIXED_ONE) {
			return x;
		}
		if ((y & FRAC_MASK) == 0) {
			return x / (y >> n);
		}
		if (x < 0 && y > 0 || x > 0 && y < 0) {
			neg = true;
		}
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		// drop precision until the shifted dividend fits in a long
		while ((x < y ? y : x) >= 1L << 63 - n) {
			x >>= 1;
			y >>= 1;
			n--;
		}
		long z = (x << n) / y;
		z <<= FRAC_BITS - n;
		if (neg) {
			z = -z;
		}
		return z;
	}

}
