/*
 * Adapts XMLStreamRecordReaderDelegate to the new mapreduce RecordReader. initialize fills
 * XMLStreamParameters from the FileSplit's path, start and length and from the split names,
 * namespaces, entities and charset in the configuration, then starts the delegate. Every other
 * method forwards to the delegate, so initialize must run before any of them, as delegate is null
 * until then.
 */
package oracle.hadoop.xquery.mapreduce;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.parsers.ConfigurationUtil;
import oracle.hadoop.xquery.parsers.XMLStreamParameters;
import oracle.hadoop.xquery.parsers.XMLStreamRecordReaderDelegate;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class XMLStreamRecordReader
  extends RecordReader<LongWritable, XMLStreamReader>
{
  XMLStreamRecordReaderDelegate delegate;

  public void initialize(InputSplit split, TaskAttemptContext context)
    throws IOException, InterruptedException
  {
    this.delegate = new XMLStreamRecordReaderDelegate();
    XMLStreamParameters params = new XMLStreamParameters();
    FileSplit fsplit = (FileSplit) split;
    params.setPath(fsplit.getPath());
    // Start and length bound the byte range of the file this reader covers.
    params.setSplitStart(fsplit.getStart());
    params.setSplitLength(fsplit.getLength());
    Configuration conf = context.getConfiguration();
    params.setConf(conf);
    params.setSplitNames(ConfigurationUtil.getSplitNames(conf));
    params.setSplitNamespaces(ConfigurationUtil.getSplitNamespaces(conf));
    params.setSplitEntities(ConfigurationUtil.getSplitEntities(conf));
    params.setCharset(ConfigurationUtil.getCharset(conf));
    // The listener passes the delegate's progress calls on to context.progress(), which tells the
    // framework the task is still working during a long parse.
    params.setProgressListener(
      new XMLStreamParameters.ProgressListener(){
        public void progress()
        {
          context.progress();
        }  
      });
    this.delegate.initialize(params);
  }

  public boolean nextKeyValue()
    throws IOException, InterruptedException
  {
    return this.delegate.next();
  }

  public LongWritable getCurrentKey()
    throws IOException, InterruptedException
  {
    // The delegate's key object is returned as is, not copied, unlike the mapred reader, which
    // copies into the caller's key.
    return this.delegate.getCurrentKey();
  }

  public XMLStreamReader getCurrentValue()
    throws IOException, InterruptedException
  {
    return this.delegate.getCurrentValue();
  }

  public float getProgress()
    throws IOException, InterruptedException
  {
    // Progress comes entirely from the delegate, which tracks its place in the split.
    return this.delegate.getProgress();
  }

  public void close()
    throws IOException
  {
    delegate.close();
  }
}
