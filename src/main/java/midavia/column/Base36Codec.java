/*
 * Converts numbers, dates and decimals to and from lower-case base-36 text through static helpers
 * that keep no mutable state. Integer types go through the hand-written int and long encoders and
 * the matching parseInt36 and parseLong36 decoders. Float and double travel as their raw bit
 * patterns, dates and timestamps as epoch milliseconds, and BigDecimal as its unscaled value
 * followed by a one-character scale. Boxed overloads map null to null, and the OrNull parsers
 * return null for text that CommonUtils.isNullOrEmpty accepts instead of throwing.
 */
package midavia.column;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

import midavia.common.CommonUtils;

public class Base36Codec {
  public static final byte RADIX = 36;

  /**
   * The index equals the digit value, so DIGITS[d] is the character for digit d in 0 to 35;
   * parsing uses Character.digit instead, which also accepts upper-case letters.
   */
  private static final char[] DIGITS = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
      'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
      'u', 'v', 'w', 'x', 'y', 'z'};

  /**
   * Accepts an optional leading minus followed by base-36 digits. It throws NumberFormatException
   * on null, empty text, a lone minus, a plus sign or other non-digit, or a value outside the long
   * range. The value is built as a negative number bounded by Long.MIN_VALUE or -Long.MAX_VALUE,
   * then negated for positive input. Example: "zz" gives -35, then -35*36-35 = -1295, which is
   * returned as 1295.
   */
  public static long parseLong36(String sNumber) {
    if (sNumber == null) {
      throw new NumberFormatException("null");
    }

    long result = 0;
    boolean negative = false;
    int i = 0, max = sNumber.length();
    long limit;
    long multmin;
    int digit;

    if (max > 0) {
      if (sNumber.charAt(0) == '-') {
        negative = true;
        limit = Long.MIN_VALUE;
        i++;
      } else {
        limit = -Long.MAX_VALUE;
      }
      // multmin is the smallest value that can still be multiplied by 36 without passing limit;
      // checking it before the multiply catches overflow that would otherwise wrap silently.
      multmin = limit / Base36Codec.RADIX;
      if (i < max) {
        digit = Character.digit(sNumber.charAt(i++), Base36Codec.RADIX);
        if (digit < 0) {
          throw new NumberFormatException("For input string: \"" + sNumber + "\"");
        } else {
          result = -digit;
        }
      }
      while (i < max) {
        // Accumulating negatively avoids surprises near MAX_VALUE
        digit = Character.digit(sNumber.charAt(i++), Base36Codec.RADIX);
        if (digit < 0) {
          throw new NumberFormatException("For input string: \"" + sNumber + "\"");
        }
        if (result < multmin) {
          throw new NumberFormatException("For input string: \"" + sNumber + "\"");
        }
        result *= Base36Codec.RADIX;
        // Subtracting digit must not go below limit; comparing against limit + digit tests this
        // without computing the overflowing difference.
        if (result < limit + digit) {
          throw new NumberFormatException("For input string: \"" + sNumber + "\"");
        }
        result -= digit;
      }
    } else {
      throw new NumberFormatException("For input string: \"" + sNumber + "\"");
    }

    if (negative) {
      // i > 1 means at least one digit followed the minus sign; the text "-" alone reaches here
      // with i equal to 1.
      if (i > 1) {
        return result;
      } else {
        throw new NumberFormatException("For input string: \"" + sNumber + "\"");
      }
    } else
      return -result;
  } // end of parseLong36(sNumber)

  public static String toBase36String(byte b) {
    return toBase36String((int)b);
  }

  /**
   * Encodes the raw bit pattern, so parseDouble36 restores the exact value; negative doubles have
   * the sign bit set and so come out with a leading minus.
   */
  public static String toBase36String(double d) {
    return toBase36String(Double.doubleToLongBits(d));
  }

  public static String toBase36String(float f) {
    return toBase36String(Float.floatToIntBits(f));
  }

  /**
   * Fills chars from the right, one digit per division by 36, and returns the used tail. Example:
   * -71 becomes 71; 71 % 36 = 35 gives 'z', 71 / 36 = 1 gives '1', and the minus is prepended to
   * make "-1z".
   */
  public static String toBase36String(int i) {
    char[] chars = new char[7]; // sign + 6 digits
    byte j = 7;
    boolean negative = false;
    if (i < 0) {
      // Integer.MIN_VALUE cannot be negated, so its last digit is written first; Java's remainder
      // is negative here, hence the negation for the index, and the quotient is then small enough
      // to negate.
      if (i == Integer.MIN_VALUE) {
        chars[6] = DIGITS[-(i % Base36Codec.RADIX)];
        i /= Base36Codec.RADIX;
        j--;
      }
      i = -i;
      negative = true;
    }
    while (i >= Base36Codec.RADIX) {
      chars[--j] = DIGITS[i % Base36Codec.RADIX];
      i /= Base36Codec.RADIX;
    }
    chars[--j] = DIGITS[i];
    if (negative) {
      chars[--j] = '-';
    }
    return new String(chars, j, 7 - j);
  } // end of toBase36String(int)

  /**
   * Uses the same right-to-left scheme as the int version with room for 13 digits, and peels
   * Long.MIN_VALUE the same way before negating.
   */
  public static String toBase36String(long l) {
    char[] chars = new char[14]; // sign + 13 digits
    byte j = 14;
    boolean negative = false;
    if (l < 0) {
      if (l == Long.MIN_VALUE) {
        chars[13] = DIGITS[(int)-(l % Base36Codec.RADIX)];
        l /= Base36Codec.RADIX;
        j--;
      }
      l = -l;
      negative = true;
    }
    while (l >= Base36Codec.RADIX) {
      chars[--j] = DIGITS[(int)(l % Base36Codec.RADIX)];
      l /= Base36Codec.RADIX;
    }
    chars[--j] = DIGITS[(int)l];
    if (negative) {
      chars[--j] = '-';
    }
    return new String(chars, j, 14 - j);
  } // end of toBase36String(long)

  // support of boxed types
  public static String toBase36String(Byte b) {
    if (b == null) {
      return null;
    }
    return toBase36String(b.intValue());
  }

  public static String toBase36String(Double d) {
    if (d == null) {
      return null;
    }
    return toBase36String(d.doubleValue());
  }

  public static String toBase36String(Float f) {
    if (f == null) {
      return null;
    }
    return toBase36String(f.floatValue());
  }

  public static String toBase36String(Integer i) {
    if (i == null) {
      return null;
    }
    return toBase36String(i.intValue());
  }

  public static String toBase36String(Long l) {
    if (l == null) {
      return null;
    }
    return toBase36String(l.longValue());
  }

  public static String toBase36String(Short s) {
    if (s == null) {
      return null;
    }
    return toBase36String(s.intValue());
  }

  public static String toBase36String(BigDecimal bd) {
    if (bd == null) {
      return null;
    }
    // The scale is appended as its own base-36 text. Example: 12.5 has unscaled value 125 = "3h"
    // and scale 1, giving "3h1". parseBigDecimal reads only one trailing character, so a scale
    // outside 0 to 35 is first brought into that range without changing the numeric value.
    if (bd.scale() < 0 || bd.scale() >= Base36Codec.RADIX) {
      // stripTrailingZeros lowers the scale where trailing zeros allow. A negative result is
      // raised to 0 without rounding, while a scale that stays at 36 or more has no one-character
      // form.
      bd = bd.stripTrailingZeros();
      if (bd.scale() < 0) {
        bd = bd.setScale(0);
      }
      if (bd.scale() >= Base36Codec.RADIX) {
        throw new IllegalArgumentException("Scale " + bd.scale() + " cannot be encoded");
      }
    }
    // A scale from 0 to 35 always encodes to exactly one character, which parseBigDecimal splits
    // off again. The unscaled value keeps its own sign, so -12.5 gives "-3h1".
    return bd.unscaledValue().toString(Base36Codec.RADIX) + toBase36String(bd.scale());
  }

  public static String toBase36String(Timestamp ts) {
    if (ts == null) {
      return null;
    }
    // Only the millisecond value from getTime is encoded, so any nanoseconds below a millisecond
    // are lost by parseTimestamp.
    return toBase36String(ts.getTime());
  }

  public static String toBase36String(Date date) {
    if (date == null) {
      return null;
    }
    return toBase36String(date.getTime());
  }

  public static String toBase36String(short s) {
    return toBase36String((int)s);
  }

  // common group
  public static Long parseLong36Boxed(String s) {
    return parseLong36(s);
  }

  public static String byteToString(Byte ob) {
    if (ob == null) {
      return null;
    } else {
      // The byte is widened to char with sign extension, so a negative byte yields a character
      // above the 8-bit range. parseCharAsByte's cast keeps only the low 8 bits and so recovers
      // the byte.
      return Character.toString((char)ob.byteValue());
    }
  }

  public static Long parseLongOrNull(String s) {
    if (CommonUtils.isNullOrEmpty(s)) {
      return null;
    } else {
      return Base36Codec.parseLong36Boxed(s);
    }
  }

  // int counterpart of parseLong36
  public static int parseInt36(String sNumber) {
    if (sNumber == null) {
      throw new NumberFormatException("null");
    }

    int result = 0;
    boolean negative = false;
    int i = 0, max = sNumber.length();
    int limit;
    int multmin;
    int digit;

    if (max > 0) {
      if (sNumber.charAt(0) == '-') {
        negative = true;
        limit = Integer.MIN_VALUE;
        i++;
      } else {
        limit = -Integer.MAX_VALUE;
      }
      multmin = limit / Base36Codec.RADIX;
      if (i < max) {
        digit = Character.digit(sNumber.charAt(i++), Base36Codec.RADIX);
        if (digit < 0) {
          throw new NumberFormatException("For input string: \"" + sNumber + "\"");
        } else {
          result = -digit;
        }
      }
      while (i < max) {
        // Accumulating negatively avoids surprises near MAX_VALUE
        digit = Character.digit(sNumber.charAt(i++), Base36Codec.RADIX);
        if (digit < 0) {
          throw new NumberFormatException("For input string: \"" + sNumber + "\"");
        }
        if (result < multmin) {
          throw new NumberFormatException("For input string: \"" + sNumber + "\"");
        }
        result *= Base36Codec.RADIX;
        if (result < limit + digit) {
          throw new NumberFormatException("For input string: \"" + sNumber + "\"");
        }
        result -= digit;
      }
    } else {
      throw new NumberFormatException("For input string: \"" + sNumber + "\"");
    }

    if (negative) {
      if (i > 1) {
        return result;
      } else {
        throw new NumberFormatException("For input string: \"" + sNumber + "\"");
      }
    } else
      return -result;
  } // end of parseInt36(sNumber)

  public static Integer parseInt36Boxed(String s) {
    return parseInt36(s);
  }

  public static Integer parseIntOrNull(String s) {
    if (CommonUtils.isNullOrEmpty(s)) {
      return null;
    } else {
      return Base36Codec.parseInt36Boxed(s);
    }
  }

  // support of short type
  public static short parseShort36(String s) {
    // Uses the JDK parser, which range-checks for short and, unlike parseInt36, accepts a leading
    // plus sign; parseByte36 behaves the same way for byte.
    return Short.parseShort(s, 36);
  }

  public static Short parseShort36Boxed(String s) {
    return parseShort36(s);
  }

  public static Short parseShortOrNull(String s) {
    if (CommonUtils.isNullOrEmpty(s)) {
      return null;
    } else {
      return Base36Codec.parseShort36Boxed(s);
    }
  }

  // support of byte type
  public static byte parseByte36(String s) {
    return Byte.parseByte(s, 36);
  }

  public static Byte parseByte36Boxed(String s) {
    return parseByte36(s);
  }

  public static Byte parseByteOrNull(String s) {
    if (CommonUtils.isNullOrEmpty(s)) {
      return null;
    } else {
      return Base36Codec.parseByte36Boxed(s);
    }
  }

  public static Byte parseCharAsByte(String s) {
    if (CommonUtils.lengthOf(s) != 1) {
      return null;
    } else {
      return (byte)s.charAt(0);
    }
  } // end of parseCharAsByte()

  // support of float type
  public static float parseFloat36(String s) {
    // Reinterprets the int bit pattern written by toBase36String(float) as a float.
    return Float.intBitsToFloat(parseInt36(s));
  }

  public static Float parseFloat36Boxed(String s) {
    return parseFloat36(s);
  }

  // support of double type
  public static double parseDouble36(String s) {
    return Double.longBitsToDouble(Base36Codec.parseLong36(s));
  }

  public static Double parseDouble36Boxed(String s) {
    return parseDouble36(s);
  }

  public static java.sql.Date parseSqlDate(String s) {
    long millis = Base36Codec.parseLong36(s);
    return new java.sql.Date(millis);
  }

  public static Timestamp parseTimestamp(String s) {
    long millis = Base36Codec.parseLong36(s);
    return new Timestamp(millis);
  }

  // the unscaled value in base 36, the last character holds the scale
  public static BigDecimal parseBigDecimal(String s) {
    // The last character is the scale and everything before it is the unscaled value, so "3h1"
    // gives 125 with scale 1, which is 12.5. A one-character string leaves an empty unscaled part,
    // which BigInteger rejects with NumberFormatException.
    int characters = CommonUtils.lengthOf(s);
    if (characters <= 0) {
      return null;
    }
    BigInteger integer = new BigInteger(s.substring(0, --characters), Base36Codec.RADIX);

    int scale = Base36Codec.parseInt36(s.substring(characters));

    return new BigDecimal(integer, scale);
  } // end of parseBigDecimal()
} // end of class
