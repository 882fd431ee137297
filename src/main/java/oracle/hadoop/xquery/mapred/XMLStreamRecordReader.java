/*
 * Adapts XMLStreamRecordReaderDelegate to the old mapred RecordReader interface; the constructor
 * starts the delegate, and each method forwards to it. Subclasses supply createValue.
 */
package oracle.hadoop.xquery.mapred;

import java.io.IOException;

import oracle.hadoop.xquery.parsers.XMLStreamParameters;
import oracle.hadoop.xquery.parsers.XMLStreamRecordReaderDelegate;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.RecordReader;

public abstract class XMLStreamRecordReader<T extends XMLWrapper>
  implements RecordReader<LongWritable, T>
{
  public XMLStreamRecordReader(XMLStreamParameters params)
      throws IOException
  {
    this.delegate = new XMLStreamRecordReaderDelegate();
    this.delegate.initialize(params);
  }

  public void close()
    throws IOException
  {
    delegate.close();
  }

  public LongWritable createKey()
  {
    return new LongWritable();
  }

  public abstract T createValue();

  public long getPos()
    throws IOException
  {
    return delegate.getPos();
  }

  public float getProgress()
    throws IOException
  {
    return delegate.getProgress();
  }

  public boolean next(LongWritable key, T value)
    throws IOException
  {
    if (!delegate.next())
      return false;

    // The caller owns the key, so the delegate's key is copied in; the delegate's current
    // XMLStreamReader is handed to the value's set.
    key.set(delegate.getCurrentKey().get());
    value.set(delegate.getCurrentValue());
    return true;
  }

  XMLStreamRecordReaderDelegate delegate;
}
