/*
 * Drives XMLStreamRecordReader directly over hand-made splits, without running a job. The tests
 * cover split boundaries inside UTF-8 characters, single-byte charsets in plain and gzip files,
 * record keys, split names with namespaces, configured namespaces and entities, moving around
 * inside a record with nextTag, and the error messages. Each test builds its settings through
 * names on a configuration without default resources, so only the settings it adds are present.
 */
package oracle.hadoop.xquery.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.LocalJobs;
import oracle.hadoop.xquery.mapreduce.XMLStreamRecordReader;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLStreamRecordReaderDelegateTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Passing false loads no default resources, so only the split names set here, and whatever the
   * caller adds later, are present.
   */
  private static Configuration names(QName... names) {
    Configuration conf = new Configuration(false);
    ConfigurationUtil.setSplitNames(conf, new HashSet<QName>(Arrays.asList(names)));
    return conf;
  }

  private File file(String name, String xml, Charset charset) throws IOException {
    return LocalJobs.write(tmp.newFile(name), xml.getBytes(charset));
  }

  @Test
  public void utf8SplitStartingInsideACharacterKeepsToItsBytes() throws Exception {
    // The 32 spaces between the first and second items add 32 bytes to the file.
    StringBuilder spaces = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      spaces.append(' ');
    }
    String first = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\u00e9";
    File f = file("cut.xml", "<r><item>" + first + "</item>" + spaces
        + "<item>dup?</item><item>z</item></r>\n", StandardCharsets.UTF_8);
    // 9 bytes of <r><item>, 30 a's, 2 for é, then 7, 32, 17, 14 and 5 bytes give 116. é takes
    // bytes 39 and 40, so a split size of 40 starts the second split inside it.
    assertEquals(116, f.length());
    // Every size from 1 to the file's length is tried, so every byte in turn is a split boundary.
    // Each item, dup? included, must come out exactly once.
    for (long size = 1; size <= f.length(); size++) {
      assertEquals("split size " + size, Arrays.asList(first, "dup?", "z"),
          LocalJobs.readSplits(names(new QName("item")), f, size));
    }
  }

  /**
   * The timeout makes a reader that stops making progress at some boundary fail the test instead
   * of hanging.
   */
  @Test(timeout = 20000)
  public void fixedByteCharsetsInAnySplitsAndCompressed() throws Exception {
    String xml = "<root><item>caf\u00e9 na\u00efve</item><item>\u00e0 la</item></root>";
    Configuration conf = names(new QName("item"));
    ConfigurationUtil.setCharset(conf, StandardCharsets.ISO_8859_1);
    File plain = file("latin.xml", xml, StandardCharsets.ISO_8859_1);
    File packed = LocalJobs.write(tmp.newFile("latin.xml.gz"), LocalJobs.gzip(xml.getBytes(StandardCharsets.ISO_8859_1)));
    List<String> expected = Arrays.asList("caf\u00e9 na\u00efve", "\u00e0 la");
    // readSplits replaces the size with the file's length for a .gz file, so 0 still reads it as
    // one split.
    assertEquals(expected, LocalJobs.readSplits(conf, packed, 0));
    // In ISO-8859-1 every character is one byte, so the 53-byte plain file is split at every
    // character position.
    for (long size = 1; size <= plain.length(); size++) {
      assertEquals("split size " + size, expected, LocalJobs.readSplits(conf, plain, size));
    }
  }

  @Test
  public void keysNamespacesAndEntities() throws Exception {
    // Only p:item is in urn:p. The unprefixed item has no namespace, and q:item is in urn:q, so
    // both are skipped, as the final assertion shows.
    String xml = "<r xmlns:p=\"urn:p\" xmlns:s=\"urn:s\"><!-- \u6771\u4eac --><p:item s:lang=\"en\">&who; was here</p:item>"
        + "<item>no namespace</item><q:item xmlns:q=\"urn:q\">other namespace</q:item></r>";
    File f = file("ns.xml", xml, StandardCharsets.UTF_8);
    Configuration conf = names(new QName("urn:p", "item", "p"));
    // The s prefix is declared on r, outside the record, and the test expects s:lang to resolve
    // through this configured binding.
    ConfigurationUtil.setSplitNamespaces(conf, Collections.singletonMap("s", "urn:s"));
    // The document declares no entity who, so its value comes from this setting.
    ConfigurationUtil.setSplitEntities(conf, Collections.singletonMap("who", "Ann"));
    XMLStreamRecordReader reader = LocalJobs.reader(conf, f, 0, f.length());
    assertTrue(reader.nextKeyValue());
    // The expected key is the element's position counted in characters; the two three-byte
    // characters in the comment put its byte offset four higher.
    assertEquals(xml.indexOf("<p:item"), reader.getCurrentKey().get());
    XMLStreamReader r = reader.getCurrentValue();
    // Each record's reader starts at START_DOCUMENT, then gives the framing element, and ends with
    // END_DOCUMENT right after that element closes.
    assertEquals(XMLStreamConstants.START_DOCUMENT, r.getEventType());
    assertEquals(XMLStreamConstants.START_ELEMENT, r.next());
    assertEquals("en", r.getAttributeValue("urn:s", "lang"));
    assertEquals("Ann was here", r.getElementText());
    assertEquals(XMLStreamConstants.END_DOCUMENT, r.next());
    assertFalse(reader.nextKeyValue());
  }

  @Test
  public void nextTagKeepsTheRecordWhole() throws Exception {
    File f = file("list.xml", "<list>\n  <item>\n    <name>pen</name>\n    <price>2</price>\n  </item>\n"
        + "  <item>\n    <name>ink</name>\n    <price>5</price>\n  </item>\n</list>\n", StandardCharsets.UTF_8);
    XMLStreamRecordReader reader = LocalJobs.reader(names(new QName("item")), f, 0, f.length());
    for (String expected : Arrays.asList("name=pen price=2", "name=ink price=5")) {
      assertTrue(reader.nextKeyValue());
      XMLStreamReader r = reader.getCurrentValue();
      // next moves from START_DOCUMENT onto item, and nextTag skips the whitespace before name.
      r.next();
      r.nextTag();
      String record = r.getLocalName() + "=" + r.getElementText();
      r.nextTag();
      record += " " + r.getLocalName() + "=" + r.getElementText();
      // After the second child, nextTag skips the whitespace and stops at the closing item tag,
      // which shows that the record holds the whole element and nothing after it.
      assertEquals(XMLStreamConstants.END_ELEMENT, r.nextTag());
      assertEquals("item", r.getLocalName());
      assertEquals(XMLStreamConstants.END_DOCUMENT, r.next());
      assertEquals(expected, record);
    }
    assertFalse(reader.nextKeyValue());
  }

  @Test
  public void errorPaths() throws Exception {
    // The second item closes with the wrong tag, so it is well-formed only up to that point.
    File f = file("bad.xml", "<r><item>ok</item><item>bad</itemx><item>after</item></r>", StandardCharsets.UTF_8);
    assertReadFails(new Configuration(false), f, "OXMR0001: no split element names are configured");
    Configuration utf16 = names(new QName("item"));
    // Set directly rather than through setCharset, which refuses UTF-16, so the reader's own check
    // is the one tested.
    utf16.set(ConfigurationUtil.KEY_CHARSET, "UTF-16");
    assertReadFails(utf16, f, "OXMR0002: charset UTF-16 is not supported");
    // The split name binds p to urn:a while the namespace map binds it to urn:b.
    Configuration conflict = names(new QName("urn:a", "item", "p"));
    ConfigurationUtil.setSplitNamespaces(conflict, Collections.singletonMap("p", "urn:b"));
    assertReadFails(conflict, f, "OXMR0004: prefix p is bound to both urn:b and urn:a");

    XMLStreamRecordReader reader = LocalJobs.reader(names(new QName("item")), f, 0, f.length());
    assertTrue(reader.nextKeyValue());
    assertEquals("ok", LocalJobs.text(reader.getCurrentValue()));
    assertTrue(reader.nextKeyValue());
    XMLStreamReader r = reader.getCurrentValue();
    try {
      // The parse error in the second record surfaces as an XMLStreamException from the record's
      // reader while it is being read.
      while (r.next() != XMLStreamConstants.END_DOCUMENT) {
      }
      fail();
    } catch (XMLStreamException expected) {
    }
    try {
      // The next call reports the same failure as an IOException naming the file URI, split start
      // and length. Only the prefix is compared, because the parser's own message follows it.
      reader.nextKeyValue();
      fail();
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith(
          "OXMR0003: parse error in file " + f.toURI() + ", split start 0, length "
          + f.length() + ": "));
    }
  }

  /**
   * Reads the whole file as one split and expects an IOException with exactly this message, raised
   * while the reader is opened or first advanced.
   */
  private static void assertReadFails(Configuration conf, File f, String message) throws Exception {
    try {
      LocalJobs.readSplits(conf, f, f.length());
      fail();
    } catch (IOException expected) {
      assertEquals(message, expected.getMessage());
    }
  }
}
