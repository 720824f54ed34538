/*
 * Turns the first len bytes of a buffer into readable text by backslash-escaping control, space,
 * non-ASCII and a few special characters.
 */
package com.nd.android.http.util;

import java.text.DecimalFormat;

public class ByteEscaper {
  private static final DecimalFormat decimalFormat;

  static {
    decimalFormat = new DecimalFormat();
  }

  public static String escape(byte[] buf, int len) {
    StringBuffer ret = new StringBuffer();

    for (int i = 0; i < len; i++) {
      // Masking with 0xff makes the byte unsigned, so 0xC3 becomes 195, not -61.
      int c = buf[i] & 0xff;

      // Such bytes become a backslash and their decimal value, so a space gives "\32" and 0xC3
      // gives "\195".
      if (c <= 32 || c >= 127) {
        ret.append('\\');
        ret.append(decimalFormat.format(c));
        continue;
      }

      switch (c) {
      case '\"':
      case ';':
      case '(':
      case ')':
      case '.':
      case '\\':
      case '@':
      case '$':
              ret.append('\\');
              ret.append((char)c);
              break;
      default:
              ret.append((char)c);
              break;

      }
    }
    return ret.toString();
  }
}
