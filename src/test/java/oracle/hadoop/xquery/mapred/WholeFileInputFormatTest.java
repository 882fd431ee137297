/*
 * Runs an old-API job with WholeFileInputFormat over a plain file and a gzip copy of it, and
 * checks that each file reaches the mapper once, whole and decompressed. ContentMapper turns each
 * file's content into one output line by replacing newlines with bars.
 */
package oracle.hadoop.xquery.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import oracle.hadoop.xquery.LocalJobs;

import org.apache.hadoop.io.BytesWritable;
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

public class WholeFileInputFormatTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class ContentMapper extends MapReduceBase
      implements Mapper<NullWritable, BytesWritable, Text, NullWritable> {
    public void map(NullWritable key, BytesWritable value, OutputCollector<Text, NullWritable> out,
        Reporter reporter) throws IOException {
      // copyBytes gives only the valid bytes of the value, so the decoded text has no leftover
      // buffer bytes.
      out.collect(new Text(new String(value.copyBytes(), StandardCharsets.UTF_8).replace('\n', '|')),
          NullWritable.get());
    }
  }

  @Test
  public void eachFileWholeOnce() throws Exception {
    String big = LocalJobs.lines(3000);
    byte[] bytes = big.getBytes(StandardCharsets.UTF_8);
    File in = tmp.newFolder("in");
    LocalJobs.write(new File(in, "plain.txt"), bytes);
    LocalJobs.write(new File(in, "packed.txt.gz"), LocalJobs.gzip(bytes));
    File out = new File(tmp.getRoot(), "out");

    JobConf job = LocalJobs.jobConf(in, out, WholeFileInputFormat.class, ContentMapper.class);
    job.setLong("fs.local.block.size", 1000);
    assertTrue(JobClient.runJob(job).isSuccessful());

    String whole = big.replace('\n', '|');
    // Both files hold the same text, so two equal lines show that neither file was cut or read
    // twice and that the gzip one was decompressed.
    assertEquals(Arrays.asList(whole, whole), LocalJobs.output(out));
  }
}
