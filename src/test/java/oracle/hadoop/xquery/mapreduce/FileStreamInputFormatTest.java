/*
 * Runs a new-API job with FileStreamInputFormat over a plain text file and a gzip copy of it. Each
 * file becomes a single record: the key is a FileInfo with the path, the stored size and the
 * codec, and the value is a stream of the decompressed content. The mapper writes all of these as
 * one line.
 */
package oracle.hadoop.xquery.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import oracle.hadoop.xquery.LocalJobs;
import oracle.hadoop.xquery.mapreduce.FileStreamInputFormat.FileInfo;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStreamInputFormatTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class StreamMapper extends Mapper<FileInfo, InputStream, Text, NullWritable> {
    @Override
    protected void map(FileInfo key, InputStream value, Context context)
        throws IOException, InterruptedException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Passing false leaves the stream open; closing it is left to the code that opened it.
      IOUtils.copyBytes(value, bytes, 4096, false);
      String content = new String(bytes.toByteArray(), StandardCharsets.UTF_8).replace('\n', '|');
      context.write(new Text(key.getPath().getName() + " " + key.getFileSize() + " "
          + (key.getCodec() != null) + " " + content), NullWritable.get());
    }
  }

  @Test
  public void eachFileAsOneDecompressedStream() throws Exception {
    String big = LocalJobs.lines(3000);
    byte[] bytes = big.getBytes(StandardCharsets.UTF_8);
    byte[] packed = LocalJobs.gzip(bytes);
    File in = tmp.newFolder("in");
    LocalJobs.write(new File(in, "plain.txt"), bytes);
    LocalJobs.write(new File(in, "packed.txt.gz"), packed);
    File out = new File(tmp.getRoot(), "out");

    Job job = LocalJobs.job(in, out, FileStreamInputFormat.class, StreamMapper.class);
    // A maximum split size of 1000 bytes would cut the 37890-byte plain file if the format split
    // files.
    job.getConfiguration().setLong("mapreduce.input.fileinputformat.split.maxsize", 1000);
    assertTrue(job.waitForCompletion(false));

    String whole = big.replace('\n', '|');
    // The size is the stored length, so the gzip file reports its compressed length while its
    // content is the whole decompressed text. The list is in sorted order: packed before plain.
    assertEquals(Arrays.asList("packed.txt.gz " + packed.length + " true " + whole,
        "plain.txt " + bytes.length + " false " + whole), LocalJobs.output(out));
  }
}
