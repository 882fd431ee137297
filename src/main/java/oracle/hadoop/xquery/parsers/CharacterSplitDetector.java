package oracle.hadoop.xquery.parsers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides split detection for splits based on a maximum number of bytes.
 * The implementation tracks byte and character counts while the input
 * stream is read and determines the split length in characters.
 */
public abstract class CharacterSplitDetector extends InputStream
{
  public final InputStream input;
  public final long splitLengthBytes;
  
  /**
   * Stays Long.MAX_VALUE until a subclass sets it, so comparisons against it never end a split
   * early while the length is unknown.
   */
  private long splitLengthChars;
  boolean splitKnown;
  public long currentByteCount;
  
  public CharacterSplitDetector(InputStream input, long splitLengthBytes) {
    this.splitLengthBytes = splitLengthBytes;
    splitLengthChars = Long.MAX_VALUE;
    currentByteCount = 0L;
    this.input = input;
    splitKnown = false;
  }

  /**
   * Forces the stream position to the first byte of the split.
   */
  public abstract void nudge()
    throws IOException;

  /**
   * Returns an upper bound on the number of characters received so far.
   */
  public abstract long getCurrentCharCount();

  /**
   * Returns the number of characters in the split, or Long.MAX_VALUE
   * while it is not yet known.
   */
  public final long getSplitLengthChars() {
    return splitLengthChars;
  }

  /**
   * Returns true if the number of characters in the split has been determined.
   * The underlying implementation determines the exact split lengths
   * by tracking the current read position in the stream.
   */
  public final boolean splitKnown() {
    return splitKnown;
  }

  /**
   * Returns the number of bytes counted so far.
   */
  public final long getCurrentByteCount() {
    return currentByteCount;
  }

  /**
   * Closes the input, so closing the reader built on this stream releases the file.
   */
  @Override
  public void close()
    throws IOException {
    input.close();
  }

  /**
   * Called by subclasses to set the split length.
   */
  protected void setSplitLengthChars(long length) {
    // The split length can be set only once. A second call throws, which is why every caller
    // checks splitKnown() first.
    if (splitKnown) {
      throw new IllegalStateException();
    }
    splitLengthChars = length;
    splitKnown = true;
  }
}
