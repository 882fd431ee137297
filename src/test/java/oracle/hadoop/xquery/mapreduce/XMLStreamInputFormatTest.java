package oracle.hadoop.xquery.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.LocalJobs;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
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
        context.write(new Text(LocalJobs.text(value)), NullWritable.get());
      } catch (XMLStreamException e) {
        throw new IOException(e);
      }
    }
  }

  /** Items with one-, two-, three- and four-byte characters; the expected texts are added to texts. */
  public static byte[] items(List<String> texts) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<list>\n");
    for (int i = 0; i < 40; i++) {
      String text = "item " + i + " caf\u00e9 \u6771\u4eac \ud83d\ude00";
      texts.add(text);
      xml.append("  <item>").append(text).append("</item><other>x</other>\n");
    }
    return xml.append("</list>\n").toString().getBytes(StandardCharsets.UTF_8);
  }

  @Test
  public void everyElementOnceAcrossSplitsAndCompressed() throws Exception {
    List<String> expected = new ArrayList<String>();
    byte[] xml = items(expected);
    expected.addAll(new ArrayList<String>(expected));
    Collections.sort(expected);
    File in = tmp.newFolder("in");
    LocalJobs.write(new File(in, "items.xml"), xml);
    LocalJobs.write(new File(in, "items.xml.gz"), LocalJobs.gzip(xml));
    File out = new File(tmp.getRoot(), "out");

    Job job = Job.getInstance();
    job.getConfiguration().setLong("mapreduce.input.fileinputformat.split.maxsize", 301);
    job.setInputFormatClass(XMLStreamInputFormat.class);
    XMLStreamInputFormat.setSplitNames(job, Collections.singleton(new QName("item")));
    XMLStreamInputFormat.addInputPath(job, new Path(in.toURI()));
    FileOutputFormat.setOutputPath(job, new Path(out.toURI()));
    job.setMapperClass(TextMapper.class);
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);
    assertTrue(job.waitForCompletion(false));

    assertEquals(expected, LocalJobs.output(out));
    assertTrue(LocalJobs.partFiles(out) > 2);
  }
}
