/*
 * Lets the mapred record reader store its current XMLStreamReader in a value.
 */
package oracle.hadoop.xquery.mapred;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;

public interface XMLWrapper
{
  public void set(XMLStreamReader r)
    throws IOException;  
}
