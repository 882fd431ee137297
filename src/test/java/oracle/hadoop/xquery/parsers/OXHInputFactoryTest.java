/*
 * Checks that a reader created by OXHInputFactory with a system ID resolves a relative DTD, and an
 * external entity declared in that DTD, against the document's folder. The entity's text replaces
 * &ext; inside the brackets.
 */
package oracle.hadoop.xquery.parsers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.LocalJobs;

import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OXHInputFactoryTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void relativeDtdAndEntityResolveFromSystemId() throws Exception {
    File dir = tmp.newFolder("docs");
    LocalJobs.write(new File(dir, "doc.dtd"),
        "<!ELEMENT doc (#PCDATA)>\n<!ENTITY ext SYSTEM \"ext.txt\">\n".getBytes(StandardCharsets.UTF_8));
    LocalJobs.write(new File(dir, "ext.txt"), "text from the entity".getBytes(StandardCharsets.UTF_8));
    File doc = LocalJobs.write(new File(dir, "doc.xml"),
        "<!DOCTYPE doc SYSTEM \"doc.dtd\"><doc>[&ext;]</doc>".getBytes(StandardCharsets.UTF_8));

    // The factory is given Hadoop's URL stream handler factory.
    OXHInputFactory factory = new OXHInputFactory(new FsUrlStreamHandlerFactory());
    try (InputStream in = new FileInputStream(doc)) {
      // The document's URI is the system ID that doc.dtd and ext.txt are resolved against; the
      // stream itself carries no location.
      XMLStreamReader r = factory.createXMLStreamReader(doc.toURI().toString(), in);
      // Skips the prolog, including the DOCTYPE, up to the start of doc.
      while (r.next() != XMLStreamConstants.START_ELEMENT) {
      }
      assertEquals("[text from the entity]", r.getElementText());
    }
  }
}
