/*
 * String helpers for indenting text, uppercase hexadecimal conversion with zero padding, two-digit
 * formatting, script detection by Unicode block, and capitalization. toHex converts digit by digit
 * through the private hexDigit, and problems are reported through Log2.severe with null returned
 * instead of an exception.
 */
package rs.lib.util;

import java.util.Date;
import java.util.Locale;

import rs.lib.Log2;

public class StringUtil {
    public static String indent(String str) {
        // The first line gets its four spaces from the prefix, and each following line from the
        // newline replacement.
        str = "    " + str.replaceAll("\\n", "\n    ");
        return str;
    }

    /**
     * Converts passed value to hex number
     */
    public static String toHex(long n) {
        return toHex(n, 0);
    }

    public static String toHex(long n, int padTo) {
        String result = null;
        // -1 returns null without logging; any other negative number is logged as severe and also
        // gives null.
        if (n != -1) {
            if (n < 0) {
                Log2.severe("hex(), negative number, n=" + n);
            } else {
                result = "";
                int d;
                // Digits are taken least significant first and prepended, e.g. 255 gives "FF";
                // zero skips the loop and yields an empty string.
                while (n != 0) {
                    d = (int) (n % 16);
                    result = StringUtil.hexDigit(d) + result;
                    n /= 16;
                }
                // Zeros are prepended up to padTo, e.g. toHex(10, 4) gives "000A" and toHex(0, 2)
                // gives "00"; padTo 0 means no padding.
                if (!(padTo == 0 || result.length() >= padTo)) {
                    int padCount = padTo - result.length();
                    for (int i = 0; i < padCount; i++) {
                        result = "0" + result;
                    }
                }
            }
        }
        return result;
    }

    private static String hexDigit(long d) {
        String result = null;
        // A digit outside 0 to 15 is logged and gives null.
        if (d < 0 || d > 15) {
            Log2.severe("D.getHexChar(), unexpected digit passed in, d=" + d);
        } else {
            if (d < 10) {
                result = "" + d;
            } else if (d == 10) {
                result = "A";
            } else if (d == 11) {
                result = "B";
            } else if (d == 12) {
                result = "C";
            } else if (d == 13) {
                result = "D";
            } else if (d == 14) {
                result = "E";
            } else if (d == 15) {
                result = "F";
            }
        }
        return result;
    }

    public static String currentTimeHex() {
        long timestamp = new Date().getTime();
        return Long.toHexString(timestamp);
    }

    public static String twoDigits(int val) {
        String s = "" + val;
        // Only a one-character result is padded, e.g. 7 gives "07" while 12 and -5 stay as they
        // are.
        if (s.length() == 1) {
            s = "0" + s;
        }
        else {
            s = "" + val;
        }
        return s;
    }    
    
    public static boolean containsCjkOrHangul(String s) {
        boolean result = false;
        // The scan stops at the first CJK unified ideograph or Hangul syllable.
        for (char ch : s.toCharArray()) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == Character.UnicodeBlock.HANGUL_SYLLABLES) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isGreekOrCjk(String s) {
        boolean result = true;
        // Returns true as soon as a CJK ideograph, Hangul syllable or char in 0x600 to 0x6E0
        // appears; otherwise every char must be in the Greek block, and an empty string gives
        // false.
        for (char ch : s.toCharArray()) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == Character.UnicodeBlock.HANGUL_SYLLABLES) {
                return result;
            } else if (ch >= 0x600 && ch <= 0x6E0) {
                return result;
            }
        }
        if (!s.matches("\\p{InGreek}+")) {
            result =  false;
        }
        return result;
    }

    public static String capitalize(String str) {
        String result = null;
        if (str != null) {
            // Only the first char is uppercased, using the US locale so the result does not depend
            // on the device locale.
            result = str.substring(0, 1).toUpperCase(Locale.US) + str.substring(1);
        }
        return result;
    }

}
