/**
 * Arithmetic on int fixed-point values with 12 fractional bits, so toFixed(1) is 4096, meaning
 * 1.0. mul and div keep their intermediate values inside 32 bits by splitting or pre-shifting the
 * operands, and they apply the sign last. sqrt, exp, ln, pow and hypot are built on mul and div,
 * with exp using a table for the integer part and a series for the fraction.
 */
public abstract class FixedMath {
    private static final int[] SCALED_EXP_TABLE = {
        4096, 11134, 30266, 82270, 223634, 607900, 1652444, 4491809, 12210004, 33190232, 90220404, 245244484, 666643625, 1812125254
    };
	private static final int[] SINE_TABLE = new int[91];
	
	static {
		SINE_TABLE[1] = 71; SINE_TABLE[2] = 142; SINE_TABLE[3] = 214; SINE_TABLE[4] = 285; SINE_TABLE[5] = 357;
		SINE_TABLE[6] = 428; SINE_TABLE[7] = 499; SINE_TABLE[8] = 570; SINE_TABLE[9] = 641; SINE_TABLE[10] = 711;
		SINE_TABLE[11] = 781; SINE_TABLE[12] = 851; SINE_TABLE[13] = 921; SINE_TABLE[14] = 990; SINE_TABLE[15] = 1060;
		SINE_TABLE[16] = 1128; SINE_TABLE[17] = 1197; SINE_TABLE[18] = 1265; SINE_TABLE[19] = 1333; SINE_TABLE[20] = 1400;
		SINE_TABLE[21] = 1468; SINE_TABLE[22] = 1534; SINE_TABLE[23] = 1600; SINE_TABLE[24] = 1665; SINE_TABLE[25] = 1730;
		SINE_TABLE[26] = 1795; SINE_TABLE[27] = 1859; SINE_TABLE[28] = 1922; SINE_TABLE[29] = 1985; SINE_TABLE[30] = 2048;
		SINE_TABLE[31] = 2109; SINE_TABLE[32] = 2170; SINE_TABLE[33] = 2230; SINE_TABLE[34] = 2290; SINE_TABLE[35] = 2349;
		SINE_TABLE[36] = 2407; SINE_TABLE[37] = 2464; SINE_TABLE[38] = 2521; SINE_TABLE[39] = 2577; SINE_TABLE[40] = 2632;
		SINE_TABLE[41] = 2686; SINE_TABLE[42] = 2740; SINE_TABLE[43] = 2793; SINE_TABLE[44] = 2845; SINE_TABLE[45] = 2896;
		SINE_TABLE[46] = 2946; SINE_TABLE[47] = 2995; SINE_TABLE[48] = 3043; SINE_TABLE[49] = 3091; SINE_TABLE[50] = 3137;
		SINE_TABLE[51] = 3183; SINE_TABLE[52] = 3227; SINE_TABLE[53] = 3271; SINE_TABLE[54] = 3313; SINE_TABLE[55] = 3355;
		SINE_TABLE[56] = 3395; SINE_TABLE[57] = 3434; SINE_TABLE[58] = 3473; SINE_TABLE[59] = 3510; SINE_TABLE[60] = 3547;
		SINE_TABLE[61] = 3582; SINE_TABLE[62] = 3616; SINE_TABLE[63] = 3649; SINE_TABLE[64] = 3681; SINE_TABLE[65] = 3712;
		SINE_TABLE[66] = 3741; SINE_TABLE[67] = 3770; SINE_TABLE[68] = 3797; SINE_TABLE[69] = 3823; SINE_TABLE[70] = 3849;
		SINE_TABLE[71] = 3872; SINE_TABLE[72] = 3895; SINE_TABLE[73] = 3917; SINE_TABLE[74] = 3937; SINE_TABLE[75] = 3956;
		SINE_TABLE[76] = 3974; SINE_TABLE[77] = 3991; SINE_TABLE[78] = 4006; SINE_TABLE[79] = 4020; SINE_TABLE[80] = 4033;
		SINE_TABLE[81] = 4045; SINE_TABLE[82] = 4056; SINE_TABLE[83] = 4065; SINE_TABLE[84] = 4073; SINE_TABLE[85] = 4080;
		SINE_TABLE[86] = 4086; SINE_TABLE[87] = 4090; SINE_TABLE[88] = 4093; SINE_TABLE[89] = 4095; SINE_TABLE[90] = 4096;
	}

	private FixedMath() {
	}

    // conversion
    public static int toFixed(int x) { return x << 12; }
    /**
     * Rounds half away from zero: 6144 (1.5) gives 2 and -6144 gives -2.
     */
    public static int toInt(int x) { return x >= 0 ? (x + 2048) >> 12 : (x - 2048) >> 12; }
	// arithmetic
	public static int add(int a, int b) { return a + b; }
	public static int abs(int x) { return x < 0? -x: x; }
	
	// division
	public static int div(int a, int b) {
		if (b == 4096) return a;
		// A whole-number divisor uses plain integer division by its integer part; a divisor of
		// zero also lands here, and Java throws ArithmeticException.
		if ((b & 0xFFF) == 0) return a /= b >> 12;
		boolean adj = false;

		if (a < 0) {
			a = -a;
			adj = !adj;
		}
		if (b < 0) {
			b = -b;
			adj = !adj;
		}

		// The number of bits dropped from both operands grows with a, up to 10, so that a << (12 -
		// shift) fits in an int; half of the dropped unit is added first for rounding.
		int shift = 0;
		if (a > 0x64FFF) shift += 3;
		if (a > 0x3E8FFF) shift += 1;
		if (a > 0x7DFFFF) shift += 2;
		if (a > 0x1F4FFFF) shift += 2;
		if (a > 0x7DFFFFF) shift += 2;
		if (shift > 0) {
			int half = (1 << (shift - 1));
			a += half;
			b += half;
		}
		// Example: 4096 / 6144 gives 16777216 / 6144 = 2730, about 0.667.
		a = (a << (12 - shift)) / (b >> shift);
		return adj ? -a : a;
	}

    // multiplication
	public static int mul(int a, int b) {
		if ((a & 0xFFF) == 0) return (a >> 12) * b;
		if ((b & 0xFFF) == 0) return a * (b >> 12);
		
		boolean adj = false;
		if ((a < 0 && b > 0) || (a > 0 && b < 0)) adj = true;
		if (a < 0) a = -a;
		if (b < 0) b = -b;
		
		int shift = 0;
		if (a > 0x64FFF || b > 0x64FFF) shift = 2;
		if (a > 0x3E8FFF || b > 0x3E8FFF) shift = 4;
		if (a > 0x271FFFF || b > 0x271FFFF) shift = 6;
	
		if (shift > 0) {
			int half = (2 << (shift - 1));
			a += half;
			b += half;
		}
		
		int exp1 = a >> 12;
		int exp2 = b >> 12;
		int rem1 = (a & 0x0FFF);
		int rem2 = (b & 0x0FFF);
		
		// The product is the sum of int*int, frac*frac and both int*frac terms. The cross terms
		// shift right by 12 - 2*shift because subtraction binds tighter than >>. Example: 6144
		// (1.5) times 10240 (2.5) gives 8192 + 1024 + 2048 + 4096 = 15360, which is 3.75.
		int result = (exp1 * exp2) << 12;
		result += ((rem1 * rem2) >> 12) + (((a & 0xFFFFF000) >> shift) * ((b & 0x0FFF) >> shift) >> 12 - (shift << 1)) + (((a & 0x0FFF) >> shift) * ((b & 0xFFFFF000) >> shift) >> 12 - (shift << 1));

		// A magnitude that wrapped to a negative value is reported here, before the sign is
		// applied.
		if (result < 0) {
		    throw new ArithmeticException("Overflow");
		}
		return adj ? -result : result;
	}

	// square root with a given number of Newton iterations
	public static int sqrtIter(int a, int iter) {
		if (a < 0) {
			throw new ArithmeticException("Input Error");
		}
		if (a == 0) return 0;
		// Newton steps r = (r + a/r) / 2 start from (a + 1.0) / 2. For 16384 (4.0) the start is
		// 10240, and one step gives 8396, approaching 8192.
		int r = (a + 4096) >> 1;
		
		for (int i = 0; i < iter; i++)
			r = (r + div(a, r)) >> 1;
		if (r < 0) {
		    throw new ArithmeticException("Overflow");
		}
		return r;
	}
	
	// square root
	public static int sqrt(int a) {
	    int iter = 8;
		// Larger inputs start further from the root, so they get 12 iterations above 100.0 and 16
		// above 1000.0.
		if (a > 0x64000) iter = 12;
		if (a > 0x3E8000) iter = 16;
		return sqrtIter(a, iter);
	}

	public static int exp(int a) {
		int p = abs(a) >> 12;
		// Only integer parts 0 to 13 have table entries.
		if (p > 13) {
		    throw new ArithmeticException("Overflow");
		}
		int result = SCALED_EXP_TABLE[p];
		// p now holds the fraction. Six terms t/c, with t = p^i and c = i!, are summed, so a
		// fraction of 2048 gives 4096 + 2048 + 512 + 85 + 10 + 1 = 6752.
		if ((p = abs(a) & 0xFFF) > 0) {
			int t = (1 << 12), sum = 0, c = 1;
			for (int i = 0; i < 6; i++) {
				sum += (t / c);
				t = mul(t, p);
				c *= i + 1;
			}
			result = mul(result, sum);
		}

		return a < 0 ? div(4096, result) : result;
	}
	
	// ln
	public static int ln(int a) {
		if (a <= 0) {
			throw new ArithmeticException("Input error");
		}
		
		int result = 0, co = 0, prev = 0, one = (1 << 12);
		// Scales a into 4096..8192 by halving or doubling and counts the steps in co; each step is
		// worth the constant 2839 in the result.
		while (a > 8192) {
			a >>= 1;
			++co;
		}
		while (a < one) {
			a <<= 1;
			--co;
		}
		result = co * 2839;
		
		int sum = 0;
		a -= one;
		// Alternating series over x = a - 1.0 with up to ten terms, stopping once a power rounds
		// to 0; for 6144 (1.5) the sum is 1659.
		for (int i = 1; i < 11; i++) {
			int t = prev == 0 ? a : mul(prev, a);
			if (t == 0) {
				break;
			}
			sum += (i % 2 != 0 ? 1 : -1) * t / i;
			prev = t;
		}
		return result + sum;
	}
	
	public static int pow(int a, int n) {
		boolean adj = false;
		int _r = 0;
		if (n < 0) {
			adj = true;
			n = -n;
		}
		// A base between 0 and 1.0 with an exponent above 3.0 uses exp(n * ln a). Otherwise powInt
		// takes the whole part, and any fraction multiplies in exp(frac * ln a), where ln throws
		// for a negative base.
		if (a > 0 && a < 4096 && n > 12288) {
			_r = exp(mul(ln(a), n));
		} else {
			_r = powInt(a, n >> 12);
			if ((n & 0x0FFF) != 0 && a != 0) {
				_r = mul(_r, exp(mul(ln(a), n & 0x0FFF)));
			}
		}
		return adj ? div(4096, _r) : _r;
	}
	
	public static int hypot(int a, int b) {
	    try {
	        // Any exception from pow or sqrt, such as overflow, makes the result 0.
	        return sqrt(add(pow(a, toFixed(2)), pow(b, toFixed(2))));
	    } catch (Exception e) {
	        return 0;
	    }
	}

	private static int powInt(int a, int n) {
		int m = (1 << 12);
		if (a == 0) {
			return 0;
		}
		for (int i = 0; i < n; i++) {
			m = mul(m, a);
		}
		// A result sign that disagrees with the base sign and the exponent parity means mul
		// wrapped.
		if ((m < 0) != (a < 0 && (n & 1) != 0)) {
		    throw new ArithmeticException("Overflow");
		}
		return m;
	}
}
