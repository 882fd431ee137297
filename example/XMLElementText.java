/*
 * Runs a map-only Hadoop job that cuts the input files into records at each element named by the
 * third argument. XMLStreamInputFormat finds those elements and gives each one to TextMapper as an
 * XMLStreamReader, and the mapper writes the record's trimmed text under the record's key. run
 * only configures the job and waits for it.
 */
import java.io.IOException;
import java.util.Collections;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.mapreduce.XMLStreamInputFormat;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Example driver: XMLElementText [-D option=value ...] input output element.
 * Writes one line per element named by the third argument: its key, a tab and its text.
 */
public class XMLElementText extends Configured implements Tool {

  /**
   * Appends every character event in the record, nested elements included and with nothing between
   * them, so <item><a>x</a><b>y</b></item> gives xy.
   */
  public static class TextMapper extends Mapper<LongWritable, XMLStreamReader, LongWritable, Text> {
    @Override
    protected void map(LongWritable key, XMLStreamReader value, Context context)
        throws IOException, InterruptedException {
      StringBuilder text = new StringBuilder();
      try {
        while (value.hasNext()) {
          int event = value.next();
          if (value.isCharacters()) {
            text.append(value.getText());
          }
          if (event == XMLStreamReader.END_DOCUMENT) {
            break;
          }
        }
      } catch (XMLStreamException e) {
        // Wrapped because map may throw only IOException or InterruptedException, so a malformed
        // record fails the task.
        throw new IOException(e);
      }
      context.write(key, new Text(text.toString().trim()));
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    if (args.length != 3) {
      System.err.println("usage: XMLElementText [-D option=value ...] input output element");
      return 2;
    }
    Job job = Job.getInstance(getConf(), "xml element text");
    job.setJarByClass(XMLElementText.class);
    job.setInputFormatClass(XMLStreamInputFormat.class);
    // The whole argument becomes the local part of a name with no namespace URI; an argument such
    // as p:item is not split into prefix and name.
    XMLStreamInputFormat.setSplitNames(job, Collections.singleton(new QName(args[2])));
    XMLStreamInputFormat.addInputPath(job, new Path(args[0]));
    FileOutputFormat.setOutputPath(job, new Path(args[1]));
    job.setMapperClass(TextMapper.class);
    // With no reducers, each map task writes its pairs straight to its own part file, unsorted.
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(LongWritable.class);
    job.setOutputValueClass(Text.class);
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new XMLElementText(), args));
  }
}
