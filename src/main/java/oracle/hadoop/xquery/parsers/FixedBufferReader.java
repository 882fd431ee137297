package oracle.hadoop.xquery.parsers;

import java.io.IOException;
import java.io.Reader;

/**
 * Provides character rewinding support with a fixed-size buffer.
 * The buffer position marks the last character handed out to the caller.
 * The buffer head marks the last character read from the source.
 */
public final class FixedBufferReader extends Reader {
  Reader input;
  char[] buffer;
  /**
   * The buffer is circular. bPos and bHead index the last char handed out and the last char read;
   * when they are equal, nothing is pending.
   */
  int bPos;
  int bHead;
  long sourceCharCount;

  public FixedBufferReader(Reader input, int bufSize) {
    this.input = input;
    buffer = new char[bufSize];
    bHead = 0;
    bPos = 0;
    sourceCharCount = 0;
  }

  /**
   * n must not exceed the chars still held in the buffer. This is not checked, and bPos wraps to
   * the end.
   */
  public void rewind(int n) {
    bPos = bPos - n;
    if (bPos < 0) {
      bPos += buffer.length;
    }
  }

  /**
   * Source offset just past the last char handed out. Example: with length 8, bHead 2 and bPos 6,
   * four chars are pending, so the offset is sourceCharCount minus 4.
   */
  public long getCurrentCharOffset() {
    return
      bPos == bHead
      ? sourceCharCount
      : bPos < bHead
        ? sourceCharCount - (bHead - bPos)
        : sourceCharCount - bHead - (buffer.length - bPos);
  }

  /**
   * Reads characters into a portion of an array.  This method first exhausts
   * buffered characters before reading directly from the input reader.
   * @param cbuf Destination buffer
   * @param off Offset at which to start storing characters
   * @param len Maximum number of characters to read
   * @return  The number of characters read, or -1 if the end of the
   *          stream has been reached
   * @throws  IOException  If an I/O error occurs
   */
  @Override
  public int read(char[] cbuf,
                  int off,
                  int len)
    throws IOException {

    int chars = 0;

    if (bPos != bHead) {
      if (bPos < bHead) {
        int n = Math.min(bHead - bPos, len);
        System.arraycopy(buffer, bPos + 1, cbuf, off, n);
        len -= n;
        off += n;
        bPos += n;
        chars += n;
      } else {
        int i = bPos + 1;
        int n;

        if (i < buffer.length) {
          n = Math.min(buffer.length - i, len);
          System.arraycopy(buffer, i, cbuf, off, n);
          len -= n;
          off += n;
          bPos += n;
          if (len < 1) {
            return n;
          }
          chars += n;
        }

        n = Math.min(bHead + 1, len);
        System.arraycopy(buffer, 0, cbuf, off, n);
        len -= n;
        off += n;
        bPos = n - 1;
        chars += n;
      }
    }

    if (len == 0) {
      return chars;
    }

    int m = input.read(cbuf, off, len);

    if (m == -1) {
      return chars == 0 ? -1 : chars;
    }

    sourceCharCount += m;
    chars += m;

    // A read larger than the buffer keeps only its last buffer.length chars, which limits how far
    // rewind can reach.
    if (m >= buffer.length) {
      System.arraycopy(cbuf, off + m - buffer.length, buffer, 0, buffer.length);
      bPos = buffer.length - 1;
      bHead = bPos;
    } else {
      if (bHead + 1 < buffer.length) {
        int n = Math.min(buffer.length - (bHead + 1), m);
        System.arraycopy(cbuf, off, buffer, bHead + 1, n);
        m -= n;
        off += n;
        bHead = bHead + n;
        bPos = bHead;
        if (m == 0) {
          return chars;
        }
      }

      System.arraycopy(cbuf, off, buffer, 0, m);
      bPos = m - 1;
      bHead = bPos;
    }

    return chars;
  }

  /**
   * Consumes up to lookahead chars looking for c and leaves bPos on the match. Returns false at
   * end of input or when lookahead runs out.
   */
  public boolean scan(char c, int lookahead)
    throws IOException {

    for (;
         lookahead > 0;
         lookahead--) {

      if (bPos < bHead) {
        if (buffer[++bPos] == c) {
          return true;
        }
      } else {
        if (bPos > bHead) {
          ++bPos;
          if (bPos < buffer.length) {
            if (buffer[bPos] == c) {
              return true;
            }
          } else {
            bPos = 0;
            if (buffer[bPos] == c) {
              return true;
            }
          }
        } else {
          // With nothing pending, the last char is kept at index 0 and the rest is refilled from
          // index 1, so a rewind of one still works. The refill examines no char, so it takes
          // none of the lookahead.
          lookahead++;
          buffer[0] = buffer[bHead];
          bPos = 0;
          bHead = 0;
          int n = input.read(buffer, 1, buffer.length - 1);
          if (n == -1) {
            return false;
          }
          sourceCharCount += n;
          bHead = n;
        }
      }
    }

    return false;
  }

  /**
   * Closes the reader.
   * @throws IOException
   */
  @Override
  public void close()
    throws IOException {
    input.close();
  }
}
