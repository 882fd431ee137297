/*
 * Checks that the split settings stored through the XMLStreamInputFormat setters read back
 * unchanged through ConfigurationUtil. The test values contain commas, a backslash and a prefix,
 * so any separator used in the stored form has to be escaped. The second test checks that empty
 * name sets, empty entity maps and unsupported charsets are refused.
 */
package oracle.hadoop.xquery.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.mapreduce.XMLStreamInputFormat;

import org.apache.hadoop.mapreduce.Job;
import org.junit.Test;

public class ConfigurationUtilTest {
  @Test
  public void settingsReadBack() throws Exception {
    Job job = Job.getInstance();
    Set<QName> names = new HashSet<QName>();
    // The namespace URI contains a comma, as does the entity value Ann, Bob, and the q namespace
    // contains a backslash.
    names.add(new QName("urn:a,b", "item", "p"));
    names.add(new QName("row"));
    Map<String, String> namespaces = new HashMap<String, String>();
    namespaces.put("p", "urn:a,b");
    namespaces.put("q", "urn:q\\x");
    Map<String, String> entities = Collections.singletonMap("who", "Ann, Bob");
    XMLStreamInputFormat.setSplitNames(job, names);
    XMLStreamInputFormat.setSplitNamespaces(job, namespaces);
    XMLStreamInputFormat.setSplitEntities(job, entities);
    XMLStreamInputFormat.setCharset(job, StandardCharsets.ISO_8859_1);

    assertEquals(names, ConfigurationUtil.getSplitNames(job.getConfiguration()));
    // QName.equals ignores the prefix, so the set comparison above cannot show that p survived;
    // this check does.
    assertEquals("p", ConfigurationUtil.getSplitNames(job.getConfiguration()).stream()
        .filter(n -> n.getLocalPart().equals("item")).findFirst().get().getPrefix());
    assertEquals(namespaces, ConfigurationUtil.getSplitNamespaces(job.getConfiguration()));
    assertEquals(entities, ConfigurationUtil.getSplitEntities(job.getConfiguration()));
    assertEquals(StandardCharsets.ISO_8859_1, ConfigurationUtil.getCharset(job.getConfiguration()));
    // A configuration with no names set gives null, not an empty set.
    assertNull(ConfigurationUtil.getSplitNames(Job.getInstance().getConfiguration()));
  }

  @Test
  public void emptySetsAndUnsupportedCharsetRefused() throws Exception {
    Job job = Job.getInstance();
    try {
      XMLStreamInputFormat.setSplitNames(job, Collections.<QName>emptySet());
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      XMLStreamInputFormat.setSplitEntities(job, Collections.<String, String>emptyMap());
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      XMLStreamInputFormat.setCharset(job, StandardCharsets.UTF_16);
      fail();
    } catch (IllegalArgumentException expected) {
      assertEquals("OXMR0002: charset UTF-16 is not supported", expected.getMessage());
    }
    // The refused charset is checked before anything is stored, so the key stays unset.
    assertNull(job.getConfiguration().get(ConfigurationUtil.KEY_CHARSET));
  }
}
