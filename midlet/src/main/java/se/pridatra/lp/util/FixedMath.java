/*
 * Signed 64-bit fixed-point arithmetic with 24 fraction bits: integer conversion, rounding,
 * multiply, divide, square root and polynomial-based inverse trigonometry. multiply and divide
 * strip signs and shift both operands right until they fit, then restore the scale, trading low
 * bits for range. sqrt, arcCos, arcTan and arcTan2 are built on these.
 */
package se.pridatra.lp.util;

public abstract class FixedMath
{
	private static int fracBits = 24;
	private static int guardBits = 8;
	/**
	 * Static fields initialize in textual order, so fracBits must stay above ONE and ONE above
	 * fracMask. Moved below, ONE would be computed from 0 and equal 1.
	 */
	private static long ONE = 1L << FixedMath.fracBits;
	private static long fracMask = FixedMath.ONE - 1L;
	private static long limit = 100000000L;
	private static long scale = 0L;

	/**
	 * Pi with 24 fraction bits.
	 */
	private static long PI = 52707178L;
	private static long[] coefficients = { FixedMath.ONE, 45605201L, 123967790L, 336979391L, 916004956L };
	public static long PI_RANGE = FixedMath.PI;
	public static long coefficient1 = FixedMath.coefficients[1];

	public static long toInt(long input)
	{
		// Example: 2.5 plus half gives 3.0, shifted to 3. Negatives are rounded on their
		// magnitude, so -2.5 gives -3.
		return input < 0L ? -(FixedMath.roundDecimal(-input, 0) >> FixedMath.fracBits) : FixedMath.roundDecimal(input, 0) >> FixedMath.fracBits;
	}

	public static long fromInt(long input)
	{
		return input << FixedMath.fracBits;
	}

	public static long max(long a, long b)
	{
		return (a >= b) ? a : b;
	}

	/**
	 * Adds half a unit of the given decimal place (subtracts it for negative input): 0.5 for
	 * places 0 and 0.05 for 1. Truncation is left to the caller.
	 */
	public static long roundDecimal(long input, int places)
	{
		long rounded = input;
		long n = 10L;

		int i = 0;
		while (i < places)
		{
			n *= 10L;
			++i;
		}

		long half = FixedMath.divide(FixedMath.fromInt(5L), FixedMath.fromInt(n));

		if (input < 0L) half = -half;

		rounded += half;

		return rounded;
	}

	public static long multiply(long fp1, long fp2)
	{
		long rounded = fp1;
		long rounded2 = fp2;
		long _sign = 0L;
		int fracB = FixedMath.fracBits;
		long fracM = FixedMath.fracMask;

		// An operand with no fraction bits is an integer, so its integer part times the other raw
		// value is exact; for example, 2.0 times 1.5 gives raw 3.0.
		if ((rounded & fracM) == 0L)
		{
			return (rounded >> fracB) * rounded2;
		}

		if ((rounded2 & fracM) == 0L)
		{
			return rounded * (rounded2 >> fracB);
		}

		if (((rounded < 0L) && (rounded2 > 0L)) || ((rounded > 0L) && (rounded2 < 0L))) _sign = 1L;

		if (rounded < 0L) rounded = -rounded;

		if (rounded2 < 0L) rounded2 = -rounded2;

		while (FixedMath.max(rounded, rounded2) >= 1L << (63 - fracB))
		{
			rounded >>= 1;
			rounded2 >>= 1;
			fracM >>= 1;
			--fracB;
		}

		// The four partial products of integer and fraction parts each drop one scale factor, and
		// the final shift restores the bits lost while fitting. A negative sum means the result
		// overflowed 63 bits.
		long a1 = (rounded & fracM) * (rounded2 & fracM) >> fracB;
		long b = (rounded & ~fracM) * (rounded2 & fracM) >> fracB;
		long c1 = (rounded & fracM) * (rounded2 & ~fracM) >> fracB;
		long d = (rounded >> fracB) * (rounded2 >> fracB) << fracB;

		a1 += b;
		a1 += c1;

		long result = d + a1;
		result <<= FixedMath.fracBits - fracB;

		if (result < 0L) throw new ArithmeticException("Overflow");

		if (_sign != 0L) result = -result;

		return result;
	}

	public static long divide(long num, long den)
	{
		long rawResult = 0L;
		long _sign = 0L;
		int fracB = FixedMath.fracBits;

		if (den == FixedMath.ONE) return num;

		// A zero denominator also takes this path and raises ArithmeticException from long
		// division.
		if ((den & FixedMath.fracMask) == 0L)
		{
			return num / (den >> fracB);
		}

		if (((num < 0L) && (den > 0L)) || ((num > 0L) && (den < 0L))) _sign = 1L;

		if (num < 0L) num = -num;

		if (den < 0L) den = -den;

		while (FixedMath.max(num, den) >= 1L << (63 - fracB))
		{
			num >>= 1;
			den >>= 1;
			--fracB;
		}

		rawResult = (num << fracB) / den;

		rawResult = rawResult << (FixedMath.fracBits - fracB);

		if (_sign != 0L) rawResult = -rawResult;

		return rawResult;
	}

	public static long abs(long x)
	{
		return x < 0L ? -x : x;
	}

	public static long sqrt(long a1, int prec)
	{
		long sqrts = 0L;

		if (a1 < 0L) throw new ArithmeticException("Bad Input");
		else if (a1 == 0L) return 0L;

		// Newton iteration starts from (a+1)/2, and sqrtPrecise runs 24 rounds. Example for a =
		// 4.0: 2.5, then 2.05, then near 2.
		sqrts = (a1 + FixedMath.ONE) >> 1;

		for (int i = 0; i < prec; ++i)
		{
			sqrts += FixedMath.divide(a1, sqrts);
			sqrts >>= 1;
		}

		if (sqrts < 0L) throw new ArithmeticException("Overflow");

		return sqrts;
	}

	public static long sqrtPrecise(long a)
	{
		return FixedMath.sqrt(a, FixedMath.fracBits);
	}

	public static long arcCos(long x)
	{
		if (FixedMath.abs(x) > FixedMath.ONE) throw new ArithmeticException("Bad Input");

		boolean negative = x < 0L;
		x = FixedMath.abs(x);

		// scale is 0, so these shifts leave the constants unchanged.
		long ret = (145103 >> (int) FixedMath.scale);
		ret = FixedMath.multiply(ret, x) - (599880 >> (int) FixedMath.scale);
		ret = FixedMath.multiply(ret, x) + (1420468 >> (int) FixedMath.scale);
		ret = FixedMath.multiply(ret, x) - (3592413 >> (int) FixedMath.scale);
		ret = FixedMath.multiply(ret, x) + (26353447 >> (int) FixedMath.scale);

		ret = (FixedMath.PI_RANGE / 2L) - FixedMath.multiply(FixedMath.sqrtPrecise(FixedMath.ONE - (x)), ret);

		return negative ? -ret : ret;
	}

	public static long arcTan(long a)
	{
		// Dividing a by sqrt(1 + a*a) keeps the argument within -1..1, which arcCos requires.
		long tmp = FixedMath.ONE + FixedMath.multiply(a, a);

		tmp = FixedMath.sqrtPrecise(tmp);

		tmp = FixedMath.divide(a, tmp);
		tmp = FixedMath.arcCos(tmp);

		return tmp;
	}

	//arctan2(x/y)
	public static long arcTan2(long x, long y)
	{
		long retVal = 0L;

		if (y > 0L) retVal = FixedMath.arcTan(divide(x, y));
		else if (y < 0L) retVal = (x >= 0L ? FixedMath.PI_RANGE : -FixedMath.PI_RANGE) - FixedMath.arcTan(FixedMath.abs(divide(x, y)));
		else if (y == 0L && x == 0L) throw new ArithmeticException("Bad Input");
		else retVal = (x >= 0L ? FixedMath.PI_RANGE : -FixedMath.PI_RANGE) / 2L;

		return retVal;
	}
}
