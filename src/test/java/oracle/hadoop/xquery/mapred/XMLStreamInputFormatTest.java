package oracle.hadoop.xquery.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import oracle.hadoop.xquery.LocalJobs;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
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
    List<String> expected = new ArrayList<String>();
    byte[] xml = oracle.hadoop.xquery.mapreduce.XMLStreamInputFormatTest.items(expected);
    expected.addAll(new ArrayList<String>(expected));
    Collections.sort(expected);
    File in = tmp.newFolder("in");
    LocalJobs.write(new File(in, "items.xml"), xml);
    LocalJobs.write(new File(in, "items.xml.gz"), LocalJobs.gzip(xml));
    File out = new File(tmp.getRoot(), "out");

    JobConf job = new JobConf();
    job.setBoolean("fs.file.impl.disable.cache", true);
    job.setLong("fs.local.block.size", 301);
    job.setInputFormat(XMLStreamInputFormat.class);
    XMLStreamInputFormat.setSplitNames(job, Collections.singleton(new QName("item")));
    XMLStreamInputFormat.addInputPath(job, new Path(in.toURI()));
    FileOutputFormat.setOutputPath(job, new Path(out.toURI()));
    job.setMapperClass(TextMapper.class);
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);
    assertTrue(JobClient.runJob(job).isSuccessful());

    assertEquals(expected, LocalJobs.output(out));
    assertTrue(LocalJobs.partFiles(out) > 2);
  }
}
