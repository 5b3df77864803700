package prirotor;

/**
 * Math functions for 64 bit fixed numbers (integer part: 40bit signed, 
 * fraction: 24bit)
 */

public final class FixedMath {
  
  /**
   * The scale is 2^24, so 3 becomes 50331648 and -1 becomes -16777216.
   */
  public static long fromInt(int i) {
    return ((long)i) << 24;
  }    

  public static long fromLong(long l) {
    return l << 24;
  }  

  // constant shortcuts
  
  // PI in fixed point
  private static long PI = parse("3.14159265358979323846");
  
  // further constants are parsed, but their values are not kept
  static {
    parse("-6.9888366207752135");
    // A comma is accepted as the decimal separator, just like a point.
    parse("0,000000314559995508649281");
    parse("2.84446368839622429");
    parse("0.826399783297673451");
    parse("0.05030176425872175099");
    parse("0.1471039133652469065841349249");
    parse("0.644464067689154755092299698");
  }

  private FixedMath() {}

  // core builders
  //--------------

  /**
   * Creates a FixedMath representation from a string
   */
  private static long parse(String s) {
    // signed number ?
    long core; boolean neg; long fraction; int index; int p; boolean decimal; int digit;
    
    // Null or empty input gives 0.
    if (s == null || s.length() == 0)
      return 0;

    neg = false;
    index = 0;
    if (s.charAt(0) == '-') {
        neg = true;
        index = 1;
    }
    
    decimal = false;
    core = 0; fraction = 0; p = 10;
    
    // Reading stops after index 25, or after 8 fraction digits. Beyond that, 10^k exceeds 2^24 and
    // further digits add nothing.
    while (index < s.length()  && index <=25 && p/10 <= (1<<24)) {
      switch (s.charAt(index)) {
        case ',' : case '.':
          // decimal point, the following digits form the fraction
          decimal = true;
          index ++;
          continue;
          
        case '0' : digit = 0; break;
        case '1' : digit = 1; break;
        case '2' : digit = 2; break; 
        case '3' : digit = 3; break; 
        case '4' : digit = 4; break; 
        case '5' : digit = 5; break; 
        case '6' : digit = 6; break; 
        case '7' : digit = 7; break; 
        case '8' : digit = 8; break; 
        case '9' : digit = 9; break;   
        // Any other character ends parsing with the value read so far.
        default  : return neg ? -((core << 24) + fraction) : (core << 24) + fraction;
      }
      if (!decimal)
        core = (core*10) + digit; // integer part
      else {
        // Each digit is truncated on its own, so errors add up. "0.5" gives (5<<24)/10 = 8388608.
        fraction += (digit << 24)/p; p*= 10;
      }
      index ++;
    }
    
    return neg ? -((core << 24) + fraction) : (core << 24) + fraction;
  }

  // aproximations and tool functions
  //---------------------------------
  
  /**
   * Returns x*x
   */
  public static long square(long x) {
    return multiply(x,x);
  }
  
  /**
   * Returns the square root of a number<br>
   * <i>signals negative root with exception!</i>
   */
  public static long sqrt(long x) throws IllegalArgumentException {
    // x is compared as a raw integer, while the result is scaled. x = 16 returns 4<<24.
    if (x<0) 
      throw new IllegalArgumentException(x + " is invalid for quicksqrt()");
    
      long bit = 1; int bits = 1;  
    int i;
    
    //get until first larger two's power or until we overrank ourselves
    while (bit*bit < x && bits < 31) {
        bit = bit << 1;
        bits++;
      }
    
    // first approximation
    if (bit*bit == x)
      return bit << 24;

    // A binary search sets the bits below the top bit one at a time, keeping a bit only while its
    // square stays at most x.
    long res = bit >> 1;
    
    // first correction close to the true sqrt range
    i=bits-3 ;  
    
    while (i>=0){
      bit = res | (1<<i);
      if (bit*bit == x)
        return bit << 24;              
      if (bit*bit < x)
        res = bit;
      i--;
    }  
    
    // large roots are returned without a fraction
    if(res > (1L<<19))
      return res << 24;

    // now shift both values...    
    long val_l = res;
    
    long res_h = res * res << 24;
    long val_h = x << 24;
    
    res = 0;
    // and do the same binary search again for the fraction
    i=23; 
    while (i>=0){
      bit = res | (1<<i);
      // This tests (val_l + bit/2^24)^2 < x, with everything scaled by 2^24.
      if (res_h + 2*bit*val_l + (bit*bit >> 24) < val_h)
        res = bit;
      i--;
    }
    
    return (val_l << 24) + res;
  }

  
  /**
   * Divides x by y.
   * <i>Throws an ArithmeticException on division by zero!</i>
   */
  public static long divide(long x, long y) throws ArithmeticException {  
    long d1, d2 , d3, res;
    if(y==0) {	                                       
        throw new ArithmeticException("Divide by zero");}
    // When |x| < 2^39, x<<24 cannot overflow, and |y| >= 1.0 keeps the quotient in range.
    if(Math.abs(x) < (1L<<39) && Math.abs(y) >= (1L<<24)){
        return  (x << 24) / y;}
    // For |y| < 1.0, the reciprocal 2^48/y is used. y = 0.5 (2^23) gives 2^25, which is 2.0.
    if(Math.abs(y) < (1L<<24))
        return multiply(x, (1L << 48)/y);
    // Here y's integer part is at least 2^24, so y's fraction is dropped.
    if(Math.abs(y) >= (1L << 48))    // workaround for overflow 
      return  x / (y >> 24);
    // Long division: the integer quotient first, then the remainder scaled and divided.
    d1 =  x / y;
    d2 = x - (d1 * y);    
    if(Math.abs(d2) < (1L<<39)) {
      d3 = (d2 << 24)/y;
      res = (d1 << 24) + d3;} 
    else {
      d3 = d2 / (y >> 24);
      res = (d1 << 24) + d3;}
    return res;
  }
    
  
  // INTERNAL multiply, WARNING: not possible to catch data loss (overflow/underflow)
  /**
   * Multiplies two fixed values together 
   * (using a reduced integer sized number)
   */
  private static long multiply(long x, long y) {
    // Each operand splits into a floor integer part and a fraction in [0, 2^24). For -1.5 that is
    // -2 and 0.5.
    long a = x >> 24; x -= a<<24;
    long c = y >> 24; y -= c<<24;
    long z = a*c << 24;
    
    return z + (a*y) + (x*c) + ((x*y) >> 24);
    }
  
// MISC. ESSENTIALS
//-----------------
    
  /**
   * Converts a fixed to its closest integer representation and gives it back
   * (rounding correction added)
   */
  public static int toInt(long x) {
    // Adding 0.5 before the floor shift rounds halves up. 2.5 gives 3 and -1.5 gives -1.
    return (int)((x+(1<<23))>>24);
  }    
   
} // EOF
