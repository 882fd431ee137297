/*
 * New-API input format that gives each whole file as one record: a FileInfo key with path, size
 * and matched codec, and an open InputStream value the mapper reads itself. initialize opens the
 * file and wraps it in a decompressing stream from a pooled decompressor when a codec matches the
 * path. nextKeyValue returns true only once, and close closes both streams and returns the
 * decompressor to the pool. Progress compares the raw stream's position with the split length, so
 * for compressed files it tracks compressed bytes.
 */
package oracle.hadoop.xquery.mapreduce;

import java.io.IOException;
import java.io.InputStream;

import oracle.xml.xquery.util.IOTools;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class FileStreamInputFormat
  extends FileInputFormat<FileStreamInputFormat.FileInfo, InputStream>
{
  public RecordReader<FileInfo, InputStream>
    createRecordReader(
      InputSplit            inputSplit,
      TaskAttemptContext    taskContext
      )
    throws IOException, InterruptedException
  {
    // The reader stays empty until the framework calls initialize with the split.
    return new RecordReaderImpl();
  }

  /**
   * One split per file, so the stream starts at byte 0 and a decompressor sees the whole
   * compressed data.
   */
  @Override
  protected boolean isSplitable(JobContext ctx, Path file)
  {
    return false;
  }

  /**
   * Key describing the file behind the stream; the size is the split length, which covers the
   * whole file.
   */
  public static final class FileInfo
  {
    public FileInfo(
      Path                  path,
      long                  fileSize,
      CompressionCodec      codec
      )
    {
      m_path = path;
      m_fileSize = fileSize;
      m_codec = codec;
    }

    public Path getPath()
    {
      return m_path;
    }

    public long getFileSize()
    {
      return m_fileSize;
    }

    public CompressionCodec getCodec()
    {
      return m_codec;
    }

    private final Path                m_path;
    private final long                m_fileSize;
    private final CompressionCodec    m_codec;
  }

  public static final class RecordReaderImpl
    extends RecordReader<FileInfo, InputStream>
  {
    @Override
    public void
      initialize(
        final InputSplit        inputSplit,
        final TaskAttemptContext  taskContext
        )
      throws IOException, InterruptedException
    {
      final FileSplit fileSplit = (FileSplit)inputSplit;
      final Path path = fileSplit.getPath();
      // With splitting turned off this equals the file's length.
      final long fileSize = fileSplit.getLength();
      final Configuration conf = taskContext.getConfiguration();
      final CompressionCodec codec =
        new CompressionCodecFactory(conf).getCodec(path);
      final FSDataInputStream rawStream =
        path.getFileSystem(conf).open(path);
      // Kept at once, so close can release it even if creating the decompressing stream throws.
      m_rawStream = rawStream;
      final InputStream finalStream;
      // With a codec the value reads decompressed bytes; otherwise the value is the raw stream
      // itself.
      if (codec != null) {
        m_decompressor = CodecPool.getDecompressor(codec);
        finalStream = codec.createInputStream(rawStream, m_decompressor);
      }
      else {
        m_decompressor = null;
        finalStream = rawStream;
      }
      m_fileInfo = new FileInfo(path, fileSize, codec);
      m_dataStream = finalStream;
      m_done = false;
    }

    @Override
    public boolean nextKeyValue()
      throws IOException, InterruptedException
    {
      // The stream is the whole payload, so the first call returns true and each later call
      // returns false.
      if (m_done) return false;
      m_done = true;
      return true;
    }

    @Override
    public FileInfo getCurrentKey()
      throws IOException, InterruptedException
    {
      return m_fileInfo;
    }

    @Override
    public InputStream getCurrentValue()
      throws IOException, InterruptedException
    {
      return m_dataStream;
    }

    @Override
    public float getProgress()
      throws IOException, InterruptedException
    {
      final long total = m_fileInfo.getFileSize();
      // Uses the raw stream, so 500 of 2000 compressed bytes read gives 0.25; an empty file
      // reports 0 instead of dividing by zero.
      return (total == 0) ? 0 : (float) m_rawStream.getPos()/total;
    }

    @Override
    public void close()
      throws IOException
    {
      // Without a codec both fields hold the same stream, which is then closed only once.
      if (m_dataStream != m_rawStream) IOTools.closeQuietly(m_dataStream);
      IOTools.closeQuietly(m_rawStream);
      final Decompressor decompr = m_decompressor;
      // Cleared before the decompressor goes back, so a second close does not return it to the
      // pool twice.
      m_decompressor = null;
      if (decompr != null) CodecPool.returnDecompressor(decompr);
    }

    private FileInfo    m_fileInfo;
    private FSDataInputStream  m_rawStream;
    private InputStream  m_dataStream;
    private Decompressor  m_decompressor;
    private boolean    m_done;
  }
}
