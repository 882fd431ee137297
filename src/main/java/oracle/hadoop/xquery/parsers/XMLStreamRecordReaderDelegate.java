package oracle.hadoop.xquery.parsers;

import com.ctc.wstx.api.ReaderConfig;
import com.ctc.wstx.io.ReaderBootstrapper;
import com.ctc.wstx.sr.BasicStreamReader;
import com.ctc.wstx.sr.InputElementStack;
import com.ctc.wstx.stax.WstxInputFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import oracle.xml.xquery.util.IOTools;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * Finds records in a split by scanning characters for '<'. Each start tag found is probed with
 * Woodstox. When the element's QName is in the split names, the reader is handed out as a
 * SplitXMLStreamReader. The key is the element's character offset from the split start.
 */
public class XMLStreamRecordReaderDelegate implements XMLResolver {
  // The number of characters to keep as buffer in the parser
  private static int PARSER_BUFFER_CHARS = 1024;
  // The number of characters to read at a time, while scanning the split for a given framing element
  private static int SCAN_CHARS = 8192;

  XMLStreamParameters params;
  Map<String, String> internedNamespaces;
  WstxInputFactory factory;
  ReaderConfig config;
  SupportedCharset charset;
  FileSystem fileSystem;
  CharacterSplitDetector charSplitDetector;
  FixedBufferReader bufferedReader;
  SplitXMLStreamReader currentValue;
  LongWritable currentKey;
  long currentValueStartingChar;
  final char[] scanBuffer = new char[SCAN_CHARS];
  Decompressor decompressor;

  public XMLStreamRecordReaderDelegate() {
    factory = new WstxInputFactory();
    // The parser reads ahead of what it returns. Afterwards that read-ahead is rewound in
    // bufferedReader, so this must stay well below its 8 x 1024 = 8192 char capacity.
    factory.setProperty("com.ctc.wstx.inputBufferLength", PARSER_BUFFER_CHARS);
    factory.setProperty("javax.xml.stream.isNamespaceAware", true);
    // A fragment has no DTD, so undeclared entities are resolved from the split entities through
    // resolveEntity.
    factory.setProperty("com.ctc.wstx.undeclaredEntityResolver", this);
    factory.setProperty("org.codehaus.stax2.internNsUris", false);
    factory.setProperty("org.codehaus.stax2.internNames", false);
    config = factory.createPrivateConfig();
  }

  public void initialize(XMLStreamParameters params) throws IOException {
    this.params = params;
    if (params.getSplitNames() == null) {
      throw new IOException(Messages.get("OXMR0001"));
    }
    processNamespaces(params);

    charset = SupportedCharset.of(params.getCharset());
    if (charset == null) {
      throw new IOException(Messages.get("OXMR0002", params.getCharset().name()));
    }

    CompressionCodec codec = new CompressionCodecFactory(params.getConf()).getCodec(params.getPath());
    fileSystem = params.getPath().getFileSystem(params.getConf());
    InputStream stream;
    long endSplitPos = params.getSplitLength();
    stream = fileSystem.open(params.getPath());
    // The reader that close() releases is not built yet, so a failure here closes the file and
    // returns the decompressor itself.
    try {
      // A compressed stream cannot seek. Reading starts at the file's beginning with no end limit,
      // so this split covers the whole file.
      if (codec != null) { // compressed file doesn't have seek
        decompressor = CodecPool.getDecompressor(codec);
        stream = codec.createInputStream(stream, decompressor);
        endSplitPos = Long.MAX_VALUE;
      } else {
        ((FSDataInputStream)stream).seek(params.getSplitStart());
      }
      switch (charset) {
        case UTF_8:
          charSplitDetector = new CharacterSplitDetectorUTF8(stream, endSplitPos);
          break;
        case US_ASCII:
        case ISO_8859_1:
          charSplitDetector = new CharacterSplitDetectorFixedByte(stream, endSplitPos);
          break;
        default:
          throw new IllegalStateException(charset.toString());
      }
      charSplitDetector.nudge();
    } catch (IOException e) {
      IOTools.closeQuietly(stream);
      close();
      throw e;
    }

    CharsetDecoder charsetDecoder = charset.getCharset().newDecoder();
    // Malformed bytes throw instead of being silently replaced.
    charsetDecoder.onMalformedInput(CodingErrorAction.REPORT);
    Reader reader = new InputStreamReader(charSplitDetector, charsetDecoder);

    bufferedReader = new FixedBufferReader(reader, PARSER_BUFFER_CHARS * 8);
    currentKey = new LongWritable();
    currentValue = new SplitXMLStreamReader();
  }

  public boolean next() throws IOException {
    clearCurrentValue();
    // Runs until the split's character length is known and passed. A record starting inside the
    // split is read to its end, even beyond it.
    while (!charSplitDetector.splitKnown() || bufferedReader.getCurrentCharOffset() < charSplitDetector.getSplitLengthChars()) {
      params.getProgressListener().progress();
      // No '<' was found within SCAN_CHARS characters. The loop keeps scanning and rechecks the
      // bound first.
      if (!bufferedReader.scan('<', SCAN_CHARS)) {
        // No starting character found in buffer
        continue;
      }
      int c = bufferedReader.read();
      if (c == -1) {
        // EOF reached
        return false;
      } else if (c == '/') {
        // This is a closing tag
        continue;
      } else {
        // Not a closing tag, back up
        bufferedReader.rewind(2);
        // An element starting at or past the split end is left to the next split, so each start
        // tag is claimed by exactly one split.
        if (charSplitDetector.splitKnown() && bufferedReader.getCurrentCharOffset() >= charSplitDetector.getSplitLengthChars()) {
          // Next split is responsible, stop now
          return false;
        }
        // Consume the XML framing event with the Stax parser
        long startPos = bufferedReader.getCurrentCharOffset();
        boolean keyCandidate = false;
        XMLStreamReader2 r = getStreamReader(bufferedReader, factory);
        try {
          // Comments, PIs, end tags and unparsable input never make a candidate.
          if (r.next() == XMLEvent.START_ELEMENT) {
            keyCandidate = params.getSplitNames().contains(r.getName());
          }
        } catch (XMLStreamException e) {
          // Do nothing; keyCandidate is already false
        }
        if (keyCandidate) {
          // Valid framing element, set current value and return
          currentValue.set(r);
          currentKey.set(startPos);
          currentValueStartingChar = startPos;
          return true;
        } else {
          // Not a valid framing element; skip, and continue scanning
          try { r.close(); } catch (XMLStreamException e) { }
          // Undoes the parser's read-ahead, stopping one character after the '<', so scanning
          // resumes just past this tag.
          int charactersSkipped = (int) (bufferedReader.getCurrentCharOffset() - startPos);
          bufferedReader.rewind(charactersSkipped - 1);  // Rewind by one less character so that current character is skipped
        }
      }
    }
    // Normal exit condition; end of split reached
    return false;
  }

  /**
   * Called by every next(). It drains the previous record so scanning resumes after its end tag.
   * An earlier parse error cannot be recovered and fails the split.
   */
  private void clearCurrentValue() throws IOException {
    if (!currentValue.isSet()) {
      // No current value to clear
      return;
    }

    if (currentValue.getParseError() != null) {
      // There was an error in parsing; there is no way to recover
      Exception e = currentValue.getParseError();
      String xmlFile = params.getPath().toString();
      long splitStart = params.getSplitStart();
      long splitLength = params.getSplitLength();
      throw new IOException(
          Messages.get("OXMR0003", xmlFile, splitStart, splitLength, e.getMessage()));
    } else {
      long endingCharOffset;
      try {
        // Read the rest of the value from the stax parser
        endingCharOffset = currentValue.exhaust();
      } catch (XMLStreamException e) {
        throw new IOException(e);
      }
      // Rewind to the end of the current value, to continue reading where we left off
      long currentValueEndingChar = endingCharOffset + currentValueStartingChar;
      bufferedReader.rewind((int) (bufferedReader.getCurrentCharOffset() - currentValueEndingChar));
    }
  }


  private XMLStreamReader2 getStreamReader(Reader r, WstxInputFactory factory) throws IOException {
    try {
      BasicStreamReader reader = (BasicStreamReader) factory.createSR(config, (String) null,
          ReaderBootstrapper.getInstance(null, null, r, null), false, false);
      // Fragments lose their ancestors' namespace declarations. A placeholder parent carrying the
      // predeclared bindings lets prefixed names still resolve.
      if (internedNamespaces != null) {
        // Push a placeholder element that carries the predeclared namespace bindings
        InputElementStack inputElementStack = reader.getInputElementStack();
        inputElementStack.push("", XMLStreamRecordReaderDelegate.class.getName());
        for (Map.Entry<String, String> e : internedNamespaces.entrySet()) {
          inputElementStack.addNsBinding(e.getKey(), e.getValue());
        }
      }
      return reader;
    } catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  public LongWritable getCurrentKey() {
    return currentKey;
  }

  public XMLStreamReader getCurrentValue() {
    return currentValue;
  }

  public float getProgress() {
    // This calculation might produce a progress higher than 100%
    return params.getSplitLength() == 0 ? 0 : ((float)charSplitDetector.getCurrentByteCount() / params.getSplitLength());
  }

  public void close() throws IOException {
    if (bufferedReader != null) {
      bufferedReader.close();
    }
    if (decompressor != null) {
      CodecPool.returnDecompressor(decompressor);
      decompressor = null;
    }
  }

  public long getPos() {
    return charSplitDetector.getCurrentByteCount();
  }

  @Override
  public Object resolveEntity(String publicID, String systemID, String baseURI, String entityName) throws XMLStreamException {
    // Null when no entity map is set or the name is not in it.
    return params.getSplitEntities() == null ? null : params.getSplitEntities().get(entityName);
  }

  /**
   * Merges the explicit namespaces with the prefixes used by the split QNames. Two different URIs
   * for the same prefix raise an IOException. Names with no prefix or no namespace add nothing.
   */
  private void processNamespaces(XMLStreamParameters params) throws IOException {
    if (params.getSplitNamespaces() != null) {
      internedNamespaces = new HashMap<String, String>();
      for (Map.Entry<String, String> e : params.getSplitNamespaces().entrySet()) {
        internedNamespaces.put(e.getKey().intern(), e.getValue().intern());
      }
    }
    for (QName q : params.getSplitNames()) {
      // Interned so the != test below compares string values. All map entries are interned as
      // well.
      String prefix = q.getPrefix().intern();
      String nsUri = q.getNamespaceURI().intern();
      if (prefix.isEmpty() || nsUri.isEmpty()) {
        continue;
      }
      if (internedNamespaces == null) {
        internedNamespaces = new HashMap<String, String>();
      }
      if (internedNamespaces.containsKey(prefix)) {
        String previousNsUri = internedNamespaces.get(prefix);
        if (previousNsUri != nsUri) {
          throw new IOException(Messages.get("OXMR0004", prefix, previousNsUri, nsUri));
        }
      } else {
        internedNamespaces.put(prefix, nsUri);
      }
    }
  }
}
