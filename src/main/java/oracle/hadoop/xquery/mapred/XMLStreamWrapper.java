/*
 * Holds one XMLStreamReader so the mapred reader can hand it over as a reusable value.
 */
package oracle.hadoop.xquery.mapred;

import javax.xml.stream.XMLStreamReader;

public class XMLStreamWrapper
  implements XMLWrapper
{
  XMLStreamReader reader;

  public void set(XMLStreamReader r)
  {
    reader = r;
  }

  public XMLStreamReader get()
  {
    return reader;
  }
}
