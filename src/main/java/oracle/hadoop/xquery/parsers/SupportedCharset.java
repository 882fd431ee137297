/*
 * Limits input encodings to three charsets; of() maps a null charset to UTF-8 and returns null for
 * any other charset, which the record reader turns into an IOException.
 */
package oracle.hadoop.xquery.parsers;

import java.nio.charset.Charset;

public enum SupportedCharset {
  UTF_8("UTF-8"), US_ASCII("US-ASCII"), ISO_8859_1("ISO-8859-1");

  Charset charset;

  SupportedCharset(String name) {
    charset = Charset.forName(name);
  }

  public Charset getCharset() {
    return charset;
  }

  public static SupportedCharset of(Charset charset) {
    if (charset == null) {
      return UTF_8;
    }
    for (SupportedCharset candidate : SupportedCharset.values()) {
      if (candidate.getCharset().equals(charset)) {
        return candidate;
      }
    }
    return null;
  }
}
