/*
 * Runs an old-API job with XMLStreamInputFormat over the plain and gzip item files from
 * LocalJobs.items. It checks that every item element reaches the mapper exactly once, whatever the
 * split boundaries are. The value is an XMLStreamWrapper whose get gives the record's reader.
 */
package oracle.hadoop.xquery.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import oracle.hadoop.xquery.LocalJobs;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLStreamInputFormatTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class TextMapper extends MapReduceBase
      implements Mapper<LongWritable, XMLStreamWrapper, Text, NullWritable> {
    public void map(LongWritable key, XMLStreamWrapper value, OutputCollector<Text, NullWritable> out,
        Reporter reporter) throws IOException {
      try {
        out.collect(new Text(LocalJobs.text(value.get())), NullWritable.get());
      } catch (XMLStreamException e) {
        throw new IOException(e);
      }
    }
  }

  @Test
  public void everyElementOnceAcrossSplitsAndCompressed() throws Exception {
    File in = tmp.newFolder("in");
    List<String> expected = LocalJobs.items(in);
    File out = new File(tmp.getRoot(), "out");
    JobConf job = LocalJobs.jobConf(in, out, XMLStreamInputFormat.class, TextMapper.class);
    // Each item line is 56 or 57 bytes and holds one-, two-, three- and four-byte characters, so
    // 301-byte blocks put boundaries inside elements and inside characters.
    job.setLong("fs.local.block.size", 301);
    XMLStreamInputFormat.setSplitNames(job, Collections.singleton(new QName("item")));
    assertTrue(JobClient.runJob(job).isSuccessful());

    // Expected holds each text twice, once from each file, and the other elements must not appear.
    assertEquals(expected, LocalJobs.output(out));
    // The gzip file is read as one split, so more than two part files means the plain file was
    // split at least twice.
    assertTrue(LocalJobs.partFiles(out) > 2);
  }
}
