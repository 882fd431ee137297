package oracle.hadoop.xquery.parsers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements character split detection for the UTF-8 encoding.
 * In this encoding, the initial character can occupy 1, 2, 3, or 4 bytes.
 */
public final class CharacterSplitDetectorUTF8
  extends CharacterSplitDetector
{
  private long charCount = 0;
  /**
   * -1 means nothing is pending. Otherwise it holds the start byte found by nudge, which is
   * returned before any further input is read.
   */
  private int cachedByte = -1;
  
  public CharacterSplitDetectorUTF8(InputStream input, long splitLengthBytes) {
    super(input, splitLengthBytes);
  }

  /**
   * Determines the initial character in the split by processing bytes from
   * the stream. Once the initial character is identified, its first byte
   * is kept to be returned by the next read.
   * 
   * @throws IOException If an I/O error occurs
   */
  @Override
  public void nudge() 
    throws IOException {
    int b;
    // Skips continuation bytes of a character begun before the split. Skipped bytes are counted,
    // so the split still ends at its byte limit. At end of input cachedByte ends as -1.
    while ((b = input.read()) != -1 && !isStartChar(b)) {
      count(b);
    }
    cachedByte = b;
  }

  /**
   * Updates the byte position and calls {@link #setSplitLengthChars
   * setSplitLengthChars} at the end of the split.
   * 
   * @return See {@link InputStream#read read}.
   * @throws IOException See {@link InputStream#read read}.
   */
  @Override
  public int read()
    throws IOException {
    int b = -1;
    if (cachedByte != -1) {
      b = cachedByte;
      cachedByte = -1;
    } else {
      b = input.read();
    }
    if (b == -1) {
      if (!splitKnown()) {
        setSplitLengthChars(getCurrentCharCount());
      }
    } else {
      count(b);
    }
    return b;
  }

  /**
   * Updates the byte position and calls {@link #setSplitLengthChars
   * setSplitLengthChars} at the end of the split.
   * 
   * @param cbuf See {@link InputStream#read read}.
   * @param off See {@link InputStream#read read}.
   * @param len See {@link InputStream#read read}.
   * @return See {@link InputStream#read read}.
   * @throws IOException See {@link InputStream#read read}.
   */
  @Override
  public int read(byte[] cbuf, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int r = 0;
    if (cachedByte != -1) {
      cbuf[off] = (byte) cachedByte;
      cachedByte = -1;
      r = 1;
      // If the input is exhausted, the cached byte alone is still returned as a read of 1.
      int x = input.read(cbuf, off + 1, len - 1);
      if (x != -1) {
        r += x;
      }
    } else {
      r = input.read(cbuf, off, len);
    }
    if (r == -1) {
      if (!splitKnown()) {
        setSplitLengthChars(getCurrentCharCount());
      }
    } else {
      // Count the characters corresponding to the bytes read 
      for (int i = off; i < (off + r); i++) {
        count(cbuf[i]);
      }
    }
    return r;
  }

  /**
   * Tracks the byte and character positions.
   */
  private final void count(int b) {
    currentByteCount++;
    if (isStartChar(b)) {
      charCount++;
      // A four-byte lead byte counts twice, since Java represents that character as a surrogate
      // pair of two chars.
      if ((b & 0xf0) == 0xf0) {
        charCount++;
      }
    }
    // Characters are counted at their first byte, so the one crossing the limit is included.
    // Example: with a limit of 4, an ASCII byte followed by a three-byte character gives a count
    // of 2 at byte 4.
    if (!splitKnown() && currentByteCount >= splitLengthBytes) {
      setSplitLengthChars(charCount);
    }
  }
  
  /**
   * @return true if b is the first byte of a UTF-8 character.
   */
  private final boolean isStartChar(int b) {
    return (b & 0xc0) != 0x80;
  }

  /**
   * Returns an upper bound on the number of characters received so far.
   */
  @Override
  public long getCurrentCharCount() {
    return charCount;
  }
}
