/*
 * Mutable settings for the XML record reader: framing element names, predeclared namespaces,
 * entity replacements, charset, file path and split byte range, Hadoop configuration and a
 * progress callback. fromMapred fills only path, range, configuration and progress from an old-API
 * split and Reporter. Names, namespaces, entities and charset stay null until set. The record
 * reader rejects null split names and treats a null charset as UTF-8.
 */
package oracle.hadoop.xquery.parsers;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.Reporter;

public class XMLStreamParameters {
  /**
   * Matched with QName.equals against each candidate start element, so namespace URI and local
   * part count and the prefix does not; prefixed names also add namespace bindings.
   */
  Collection<QName> splitNames;
  Map<String, String> splitNamespaces;
  /**
   * Looked up by entity name when the parser meets an undeclared entity; null disables
   * replacement.
   */
  Map<String, String> splitEntities;
  Charset charset;
  Path path;
  long splitStart;
  long splitLength;
  Configuration conf;
  ProgressListener progressListener;

  // Properties
  public Configuration getConf() {
    return conf;
  }

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  public Charset getCharset() {
    return charset;
  }

  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  public Collection<QName> getSplitNames() {
    return splitNames;
  }

  public void setSplitNames(Collection<QName> splitNames) {
    this.splitNames = splitNames;
  }

  public Map<String, String> getSplitNamespaces() {
    return splitNamespaces;
  }

  public void setSplitNamespaces(Map<String, String> splitNamespaces) {
    this.splitNamespaces = splitNamespaces;
  }

  public Map<String, String> getSplitEntities() {
    return splitEntities;
  }

  public void setSplitEntities(Map<String, String> splitEntities) {
    this.splitEntities = splitEntities;
  }

  public Path getPath() {
    return path;
  }

  public void setPath(Path path) {
    this.path = path;
  }

  public long getSplitStart() {
    return splitStart;
  }

  public void setSplitStart(long splitStart) {
    this.splitStart = splitStart;
  }

  public long getSplitLength() {
    return splitLength;
  }

  public void setSplitLength(long splitLength) {
    this.splitLength = splitLength;
  }

  public ProgressListener getProgressListener() {
    return progressListener;
  }

  public void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  /**
   * Invoked on every iteration of the record reader's scanning loop.
   */
  public static interface ProgressListener {
    void progress();
  }

  /**
   * The returned listener keeps a reference to r and calls r.progress() on each progress() call.
   */
  public static XMLStreamParameters fromMapred(final FileSplit split, final Reporter r, Configuration conf) {
    XMLStreamParameters params = new XMLStreamParameters();
    params.setPath(split.getPath());
    params.setSplitStart(split.getStart());
    params.setSplitLength(split.getLength());
    params.setConf(conf);
    params.setProgressListener(new ProgressListener() {
      @Override
      public void progress() {
        r.progress();
      }
    });
    return params;
  }
}
