// Small stand-in for the XQuery engine's class of the same name: only the member this library calls.
package oracle.xml.xquery.adapter.stax;

import javax.xml.stream.Location;

public abstract class AbstractStreamReader {
  /**
   * A location with no position: line, column and offset are -1, and there are no IDs.
   */
  public static final Location LOCATION = new Location() {
    public int getLineNumber() {
      return -1;
    }

    public int getColumnNumber() {
      return -1;
    }

    public int getCharacterOffset() {
      return -1;
    }

    public String getPublicId() {
      return null;
    }

    public String getSystemId() {
      return null;
    }
  };
}
