/*
 * Old-API input format whose records are XML stream readers held in an XMLStreamWrapper, keyed by
 * a LongWritable. The static setters store split element names, namespaces, entities and charset
 * in the job configuration through ConfigurationUtil. getRecordReader reads them back and passes
 * them, with the split and reporter, to an XMLStreamRecordReader. A file is split only when no
 * compression codec matches its path, checked with a factory built in configure().
 */
package oracle.hadoop.xquery.mapred;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.parsers.ConfigurationUtil;
import oracle.hadoop.xquery.parsers.XMLStreamParameters;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class XMLStreamInputFormat
  extends FileInputFormat<LongWritable, XMLStreamWrapper>
  implements JobConfigurable
{

  public RecordReader<LongWritable, XMLStreamWrapper> getRecordReader(
    InputSplit inputSplit, JobConf job, Reporter reporter)
    throws IOException
  {
    // The split, reporter and job are bundled first; the split settings read from the job are then
    // added.
    XMLStreamParameters params =
      XMLStreamParameters.fromMapred((FileSplit) inputSplit, reporter, job);
    params.setSplitNames(ConfigurationUtil.getSplitNames(job));
    params.setSplitNamespaces(ConfigurationUtil.getSplitNamespaces(job));
    params.setSplitEntities(ConfigurationUtil.getSplitEntities(job));
    params.setCharset(ConfigurationUtil.getCharset(job));
    // The anonymous subclass supplies createValue, which the base reader leaves abstract.
    return 
      new XMLStreamRecordReader<XMLStreamWrapper>(params){
        @Override
        public XMLStreamWrapper createValue()
        {
          return new XMLStreamWrapper();
        }
      }
      ;
  }

  public static void setSplitNames(JobConf conf, Set<QName> splitQNames)
  {
    ConfigurationUtil.setSplitNames(conf, splitQNames);
  }

  public static void setSplitNamespaces(
    JobConf conf, Map<String, String> nss)
  {
    ConfigurationUtil.setSplitNamespaces(conf, nss);
  }

  public static void setSplitEntities(
    JobConf conf, Map<String, String> entities)
  {
    ConfigurationUtil.setSplitEntities(conf, entities);
  }

  public static void setCharset(JobConf conf, Charset charset)
  {
    ConfigurationUtil.setCharset(conf, charset);
  }

  /**
   * configure must run before isSplitable, since codecFactory is null until then.
   */
  public void configure(JobConf jobConf)
  {
    this.codecFactory = new CompressionCodecFactory(jobConf);
  }

  @Override
  protected boolean isSplitable(FileSystem fs, Path file)
  {
    // A file whose name matches a codec is kept whole as one split.
    return codecFactory.getCodec(file) == null;
  }

  CompressionCodecFactory codecFactory;
}
