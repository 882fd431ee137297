// Small stand-in for the XQuery engine's class of the same name: only the member this library calls.
package oracle.xml.xquery.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOTools {
  private IOTools() {
  }

  /**
   * Closes the stream, ignoring a null stream and any IOException from closing it.
   */
  public static void closeQuietly(Closeable stream) {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
      // ignored: the caller has no use for a failure to close
    }
  }
}
