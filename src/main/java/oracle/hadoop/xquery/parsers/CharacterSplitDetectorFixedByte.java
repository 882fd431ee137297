package oracle.hadoop.xquery.parsers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements character split detection for fixed-byte encodings.
 * In such encodings, the number of characters in a split equals
 * the number of bytes.
 */
public final class CharacterSplitDetectorFixedByte
  extends CharacterSplitDetector
{
  public CharacterSplitDetectorFixedByte(InputStream input, long splitLengthBytes) {
    super(input, splitLengthBytes);
    // One byte is one character, so a bounded split's length is known from construction and equals
    // the byte limit. An unbounded one (Long.MAX_VALUE) is learnt at end of input.
    if (splitLengthBytes != Long.MAX_VALUE) {
      setSplitLengthChars(splitLengthBytes);
    }
  }

  /**
   * Trivially positions the input stream at the first byte of the split
   * because, in fixed-byte encodings, the initial character occupies one byte.
   */
  @Override
  public void nudge() 
    throws IOException {
  }

  /**
   * Returns the number of bytes read from the stream.
   */
  @Override
  public long getCurrentCharCount() {
    return currentByteCount;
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
    int b = input.read();
    // At end of input the split length falls back to the bytes seen so far, if it was not already
    // set.
    if (b == -1) {
      if (!splitKnown()) {
        setSplitLengthChars(currentByteCount);
      }
    } else {
      currentByteCount++;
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
    int r = input.read(cbuf, off, len);
    if (r == -1) {
      if (!splitKnown()) {
        setSplitLengthChars(currentByteCount);
      }
    } else {
      // Adds the count actually returned, which may be less than len; a zero-length read adds
      // nothing.
      currentByteCount += r;
    }
    return r;
  }
}
