package oracle.hadoop.xquery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.mapreduce.XMLStreamRecordReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

/**
 * Test helpers: files, job output and reading a file's splits as the local job runner does.
 */
public final class LocalJobs {
  private LocalJobs() {
  }

  public static File write(File file, byte[] content) throws IOException {
    Files.write(file.toPath(), content);
    return file;
  }

  public static byte[] gzip(byte[] content) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
      gz.write(content);
    }
    return out.toByteArray();
  }

  /** A map-only new-API job from in to out whose mapper writes Text keys. */
  public static Job job(File in, File out, Class<? extends InputFormat> format,
      Class<? extends Mapper> mapper) throws IOException {
    Job job = Job.getInstance();
    job.setInputFormatClass(format);
    org.apache.hadoop.mapreduce.lib.input.FileInputFormat.addInputPath(job, new Path(in.toURI()));
    org.apache.hadoop.mapreduce.lib.output.FileOutputFormat.setOutputPath(job, new Path(out.toURI()));
    job.setMapperClass(mapper);
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);
    return job;
  }

  /** The same for the old API; the local file system is not cached, so a block size set here holds. */
  public static JobConf jobConf(File in, File out, Class<? extends org.apache.hadoop.mapred.InputFormat> format,
      Class<? extends org.apache.hadoop.mapred.Mapper> mapper) {
    JobConf job = new JobConf();
    job.setBoolean("fs.file.impl.disable.cache", true);
    job.setInputFormat(format);
    org.apache.hadoop.mapred.FileInputFormat.addInputPath(job, new Path(in.toURI()));
    org.apache.hadoop.mapred.FileOutputFormat.setOutputPath(job, new Path(out.toURI()));
    job.setMapperClass(mapper);
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);
    return job;
  }

  /**
   * Writes items.xml and items.xml.gz into in: items with one-, two-, three- and four-byte
   * characters. Returns the texts that a job over both gives, sorted.
   */
  public static List<String> items(File in) throws IOException {
    List<String> texts = new ArrayList<String>();
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<list>\n");
    for (int i = 0; i < 40; i++) {
      String text = "item " + i + " caf\u00e9 \u6771\u4eac \ud83d\ude00";
      texts.add(text);
      texts.add(text);
      xml.append("  <item>").append(text).append("</item><other>x</other>\n");
    }
    byte[] bytes = xml.append("</list>\n").toString().getBytes(StandardCharsets.UTF_8);
    write(new File(in, "items.xml"), bytes);
    write(new File(in, "items.xml.gz"), gzip(bytes));
    Collections.sort(texts);
    return texts;
  }

  /** Numbered lines, each with a two-byte character. */
  public static String lines(int count) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < count; i++) {
      text.append("line ").append(i).append(" \u00e9\n");
    }
    return text.toString();
  }

  /** The lines of all part files of a job's output folder, sorted. */
  public static List<String> output(File dir) throws IOException {
    List<String> lines = new ArrayList<String>();
    for (File f : dir.listFiles()) {
      if (f.getName().startsWith("part-")) {
        lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
      }
    }
    Collections.sort(lines);
    return lines;
  }

  public static int partFiles(File dir) {
    return dir.list((d, name) -> name.startsWith("part-")).length;
  }

  /** The text of a record whose framing element holds text only. */
  public static String text(XMLStreamReader r) throws XMLStreamException {
    r.next();
    return r.getElementText();
  }

  /** A new-API record reader over one split of the file, initialized as the local job runner does. */
  public static XMLStreamRecordReader reader(Configuration conf, File file, long start, long length)
      throws Exception {
    XMLStreamRecordReader reader = new XMLStreamRecordReader();
    reader.initialize(new FileSplit(new Path(file.toURI()), start, length, null),
        new TaskAttemptContextImpl(conf, new TaskAttemptID()));
    return reader;
  }

  /** Reads the file in splits of the given size, or whole when compressed, and gives each record's text. */
  public static List<String> readSplits(Configuration conf, File file, long splitSize) throws Exception {
    List<String> texts = new ArrayList<String>();
    long length = file.length();
    if (file.getName().endsWith(".gz")) {
      splitSize = length;
    }
    for (long start = 0; start < length; start += splitSize) {
      XMLStreamRecordReader reader = reader(conf, file, start, Math.min(splitSize, length - start));
      while (reader.nextKeyValue()) {
        texts.add(text(reader.getCurrentValue()));
      }
      reader.close();
    }
    return texts;
  }
}
