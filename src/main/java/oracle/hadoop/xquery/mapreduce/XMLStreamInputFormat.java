/*
 * New-API input format giving each XML record as an XMLStreamReader keyed by a LongWritable. The
 * static setters store split names, namespaces, entities and charset in the Job's configuration.
 * createRecordReader returns a bare XMLStreamRecordReader that reads those settings back in
 * initialize. isSplitable allows splitting only for files with no matching codec.
 */
package oracle.hadoop.xquery.mapreduce;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.parsers.ConfigurationUtil;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class XMLStreamInputFormat
  extends FileInputFormat<LongWritable, XMLStreamReader>
{
  public RecordReader<LongWritable,XMLStreamReader>
    createRecordReader(
      InputSplit            inputSplit,
      TaskAttemptContext    taskContext
      )
    throws IOException, InterruptedException
  {
    // The split and the settings are read when the framework calls initialize, not here.
    return new XMLStreamRecordReader();
  }

  public static void setSplitNames(Job job, Set<QName> splitQNames)
  {
    ConfigurationUtil.setSplitNames(job.getConfiguration(), splitQNames);
  }

  public static void setSplitNamespaces(
    Job job, Map<String, String> nss)
  {
    ConfigurationUtil.setSplitNamespaces(job.getConfiguration(), nss);
  }

  public static void setSplitEntities(
    Job job, Map<String, String> entities)
  {
    ConfigurationUtil.setSplitEntities(job.getConfiguration(), entities);
  }

  public static void setCharset(Job job, Charset charset)
  {
    ConfigurationUtil.setCharset(job.getConfiguration(), charset);
  }

  @Override
  protected boolean isSplitable(JobContext context, Path file)
  {
    // A new factory is built on each call, so nothing is kept between calls.
    CompressionCodecFactory codecFactory =
      new CompressionCodecFactory(context.getConfiguration());
    CompressionCodec codec = codecFactory.getCodec(file);
    return codec == null;
  }
}
