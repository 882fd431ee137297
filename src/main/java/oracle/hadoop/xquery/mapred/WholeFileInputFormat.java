/*
 * Reads each input file as one record, with a NullWritable key and a BytesWritable value holding
 * the whole file's bytes, decompressed when a codec matches the file's path. Splitting is turned
 * off, so each split covers a whole file and its length is the file's length. The reader's
 * constructor only notes the codec and the length. Its first next() opens, reads and closes the
 * file in a single call, so no stream stays open between calls. Each later call returns false, and
 * position and progress then report the record as done.
 */
package oracle.hadoop.xquery.mapred;

import java.io.IOException;
import java.io.InputStream;

import oracle.xml.xquery.util.IOTools;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class WholeFileInputFormat
  extends FileInputFormat<NullWritable,BytesWritable>
{
  /**
   * The cast holds for the FileSplits that FileInputFormat builds; the reader needs the split's
   * path and length.
   */
  public RecordReader<NullWritable,BytesWritable>
    getRecordReader(
      InputSplit inputSplit,
      JobConf jobConf,
      Reporter reporter)
    throws IOException
  {
    return new RecordReaderImpl(jobConf, (FileSplit) inputSplit);
  }

  /**
   * Returning false keeps each file in one split, so the reader sees the whole file and a
   * compressed stream is read from its first byte.
   */
  @Override
  protected boolean isSplitable(FileSystem fs, Path filename)
  {
    return false;
  }

  private static final class RecordReaderImpl
    implements RecordReader<NullWritable,BytesWritable>
  {
    private RecordReaderImpl(
      JobConf                jobConf,
      FileSplit              split)
      throws IOException
    {
      m_job = jobConf;
      m_split = split;
      m_done = false;
      // The codec is looked up by the file's name suffix; null means no match and selects the
      // plain read in next().
      m_codec = new CompressionCodecFactory(m_job).getCodec(m_split.getPath());
      long len = m_split.getLength();
      // the whole file must fit into a single byte array
      if (len > Integer.MAX_VALUE) throw new ArrayIndexOutOfBoundsException();
      // After the check above this cast cannot truncate; for a compressed file m_len is the
      // compressed size, not the final one.
      m_len = (int) len;
    }

    public boolean next(NullWritable key, BytesWritable value)
      throws IOException
    {
      // Only one record is produced per file.
      if (m_done) {
        return false;
      }
      // Set before reading, so a read that throws is not retried by a later call.
      m_done = true;
      final Path path = m_split.getPath();
      final FileSystem fs = path.getFileSystem(m_job);
      final FSDataInputStream fsin = fs.open(path);
      final InputStream rawstm;
      Decompressor decompr = null;
      // The file is closed and the decompressor returned even when a read fails, since close()
      // holds neither.
      try {
        if (m_codec != null) {
          decompr = CodecPool.getDecompressor(m_codec);
          rawstm = m_codec.createInputStream(fsin, decompr);
          final byte[] buf = new byte[2048];
          int rd;
          int pos;
          // decompressed size is unknown, so grow the value while reading
          value.setCapacity(m_len > Integer.MAX_VALUE / 2 ? m_len : 2 * m_len);
          // The value may be reused and hold bytes from before, so its length is reset and chunks
          // are appended from offset 0.
          value.setSize(0);
          while((rd = rawstm.read(buf)) > 0) {
            pos = value.getLength();
            // setSize may swap in a larger backing array, so getBytes() is called after it, and
            // the chunk is copied into the new array.
            value.setSize(pos + rd);
            System.arraycopy(
              buf, 0, value.getBytes(), pos, rd
              );
          }
          IOTools.closeQuietly(rawstm);
        }
        else {
          // Without a codec the exact length is known; readFully throws if the file ends before
          // m_len bytes.
          value.setSize(m_len);
          IOUtils.readFully(fsin, value.getBytes(), 0, m_len);
        }
      }
      finally {
        if (decompr != null) CodecPool.returnDecompressor(decompr);
        IOTools.closeQuietly(fsin);
      }
      return true;
    }

    public void close()
      throws IOException
    {
    }

    public long getPos()
      throws IOException
    {
      // Reports the whole split as consumed once the single record has been read.
      return m_done ? m_split.getLength() : 0;
    }

    public NullWritable createKey()
    {
      return NullWritable.get();
    }

    public BytesWritable createValue()
    {
      return new BytesWritable();
    }

    public float getProgress()
      throws IOException
    {
      return m_done ? 1.0f : 0.0f;
    }

    JobConf                m_job;
    FileSplit              m_split;
    boolean                m_done;
    CompressionCodec       m_codec;
    int                    m_len;
  }
}
