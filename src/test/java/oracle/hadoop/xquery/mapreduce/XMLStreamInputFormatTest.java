/*
 * Runs the new-API form of the job: XMLStreamInputFormat over the plain and gzip item files, with
 * a maximum split size of 301 bytes. The mapper gets each record as an XMLStreamReader and writes
 * its text. The test expects every item exactly once per file and more than two part files, which
 * means the plain file was split more than once.
 */
package oracle.hadoop.xquery.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.LocalJobs;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLStreamInputFormatTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class TextMapper extends Mapper<LongWritable, XMLStreamReader, Text, NullWritable> {
    @Override
    protected void map(LongWritable key, XMLStreamReader value, Context context)
        throws IOException, InterruptedException {
      try {
        // LocalJobs.text moves past the record's START_DOCUMENT and reads the item's text, which
        // holds no child elements.
        context.write(new Text(LocalJobs.text(value)), NullWritable.get());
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
    Job job = LocalJobs.job(in, out, XMLStreamInputFormat.class, TextMapper.class);
    job.getConfiguration().setLong("mapreduce.input.fileinputformat.split.maxsize", 301);
    XMLStreamInputFormat.setSplitNames(job, Collections.singleton(new QName("item")));
    assertTrue(job.waitForCompletion(false));

    assertEquals(expected, LocalJobs.output(out));
    assertTrue(LocalJobs.partFiles(out) > 2);
  }
}
