/*
 * Presents one framing element, read by an underlying StAX reader, as a complete standalone
 * document: a synthetic START_DOCUMENT state before it, the element's own events, then a synthetic
 * END_DOCUMENT once its matching end tag is read. The record reader in this package calls set()
 * with a reader already past the framing start tag and hands this object out as the record value.
 * Before the next record it calls exhaust() to skip whatever the consumer left unread and learn
 * where the element ended. The depth counter alone decides whether calls reach the delegate, and
 * delegate exceptions from the reading methods pass through rec() so getParseError() can report
 * them.
 */
package oracle.hadoop.xquery.parsers;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import oracle.xml.xquery.adapter.beabinxml.util.NamespaceTable;
import oracle.xml.xquery.adapter.stax.AbstractStreamReader;

import org.codehaus.stax2.XMLStreamReader2;

public final class SplitXMLStreamReader implements XMLStreamReader {
  /**
   * Both sentinels are negative, so a single depth < 0 test covers both "before the element" and
   * "after the element".
   */
  private static int START_DEPTH = -1;
  private static int END_DEPTH = -2;
  // Set to START_DEPTH if processing has not yet begun; means that START_DOCUMENT has not happened
  // Set to END_DEPTH if processing has already finished; means that END_DOCUMENT has already been reached
  // Set to >= 0 otherwise; means that the stax parser is INSIDE the element
  private int depth;
  private XMLStreamReader2 delegate;
  /**
   * Exception recorded through rec() and cleared by set(); the record reader checks it before
   * exhausting a value and fails the whole split rather than trying to resume.
   */
  private Exception parseError;

  public Exception getParseError() {
    return parseError;
  }

  /**
   * Reuses this wrapper for a new record; r must already be positioned on the framing start
   * element, which is why next() reports START_ELEMENT on its first call without advancing r.
   */
  public void set(XMLStreamReader2 r) {
    delegate = r;
    depth = START_DEPTH;
    parseError = null;
  }

  public boolean isSet() {
    return delegate != null;
  }

  @Override
  public Object getProperty(String name) throws IllegalArgumentException {
    return delegate.getProperty(name);
  }

  @Override
  public int next() throws XMLStreamException {
    // Depth 0 means the framing end tag was just returned, so the document ends here without
    // touching the delegate. For <a><b/></a>: START_ELEMENT a (depth 1), START_ELEMENT b (2),
    // END_ELEMENT b (1), END_ELEMENT a (0), then END_DOCUMENT.
    if (depth == 0) {
      depth = END_DEPTH;
      return XMLEvent.END_DOCUMENT;
    } else if (depth == START_DEPTH) {
      depth = 1;
      return XMLEvent.START_ELEMENT;
    } else {
      try {
        int type = delegate.next();
        if (type == XMLEvent.START_ELEMENT) {
          depth++;
        } else if (type == XMLEvent.END_ELEMENT) {
          depth--;
        }
        return type;
      } catch (XMLStreamException e) {
        throw rec(e);
      }
    }
  }

  // Skip the rest of the current value; return the offset of the last processed character,
  // relative to the start of currentValueStartingChar
  public long exhaust() throws XMLStreamException {
    // Drives next() to the synthetic end; the ending offset counts characters from where the
    // delegate began reading, so the caller adds the element's starting offset to find the end
    // within the whole input.
    while (depth != END_DEPTH) {
      next();
    }
    try {
      long charsRead = delegate.getLocationInfo().getEndingCharOffset();
      delegate.close();
      return charsRead;
    } catch (XMLStreamException e) {
      throw rec(e);
    }
  }

  @Override
  public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
    // Outside the element only the synthetic event type is checked; namespace and local name are
    // ignored.
    if (depth < 0) {
      if (type != getEventType()) {
        throw new XMLStreamException();
      }
    } else {
      try {
        delegate.require(type, namespaceURI, localName);
      } catch (XMLStreamException e) {
        throw rec(e);
      }
    }
  }

  // Remember the parse error so that the record reader can report it
  private XMLStreamException rec(XMLStreamException e) throws XMLStreamException {
    // Returns e so callers can write throw rec(e) and keep the recording and rethrowing in one
    // expression.
    parseError = e;
    return e;
  }

  @Override
  public String getElementText() throws XMLStreamException {
    checkDepthStreamException();
    try {
      String text = delegate.getElementText();
      // getElementText reads through the matching END_ELEMENT, which next() would otherwise have
      // counted down.
      depth--;
      return text;
    } catch (XMLStreamException e) {
      throw rec(e);
    }
  }

  @Override
  public int nextTag() throws XMLStreamException {
    checkDepthStreamException();
    try {
      int type = delegate.nextTag();
      if (type == XMLEvent.START_ELEMENT) {
        depth++;
      } else if (type == XMLEvent.END_ELEMENT) {
        depth--;
      }
      return type;
    } catch (XMLStreamException e) {
      throw rec(e);
    }
  }

  @Override
  public boolean hasNext() throws XMLStreamException {
    // Stop reading immediately after exhausting the framing element
    if (depth == END_DEPTH) {
      return false;
    } else {
      try {
        return delegate.hasNext();
      } catch (XMLStreamException e) {
        throw rec(e);
      }
    }
  }

  @Override
  public void close() throws XMLStreamException {
    // An explicit call to the close() method is a no-op
    // The delegate is closed by exhaust() when reading is finished
  }

  @Override
  public String getNamespaceURI(String prefix) {
    // Queries that can answer "nothing" return null or false outside the element, while accessors
    // that need a current event throw IllegalStateException through checkDepthIllegal().
    return depth < 0 ? null : delegate.getNamespaceURI(prefix);
  }

  @Override
  public boolean isStartElement() {
    return depth < 0 ? false : delegate.isStartElement();
  }

  @Override
  public boolean isEndElement() {
    return depth < 0 ? false : delegate.isEndElement();
  }

  @Override
  public boolean isCharacters() {
    return depth < 0 ? false : delegate.isCharacters();
  }

  @Override
  public boolean isWhiteSpace() {
    return depth < 0 ? false : delegate.isWhiteSpace();
  }

  @Override
  public String getAttributeValue(String namespaceURI, String localName) {
    checkDepthIllegal();
    return delegate.getAttributeValue(namespaceURI, localName);
  }

  @Override
  public int getAttributeCount() {
    checkDepthIllegal();
    return delegate.getAttributeCount();
  }

  @Override
  public QName getAttributeName(int index) {
    checkDepthIllegal();
    return delegate.getAttributeName(index);
  }

  @Override
  public String getAttributeNamespace(int index) {
    checkDepthIllegal();
    return delegate.getAttributeNamespace(index);
  }

  @Override
  public String getAttributeLocalName(int index) {
    checkDepthIllegal();
    return delegate.getAttributeLocalName(index);
  }

  @Override
  public String getAttributePrefix(int index) {
    checkDepthIllegal();
    return delegate.getAttributePrefix(index);
  }

  @Override
  public String getAttributeType(int index) {
    checkDepthIllegal();
    return delegate.getAttributeType(index);
  }

  @Override
  public String getAttributeValue(int index) {
    checkDepthIllegal();
    return delegate.getAttributeValue(index);
  }

  @Override
  public boolean isAttributeSpecified(int index) {
    checkDepthIllegal();
    return delegate.isAttributeSpecified(index);
  }

  @Override
  public int getNamespaceCount() {
    checkDepthIllegal();
    return delegate.getNamespaceCount();
  }

  @Override
  public String getNamespacePrefix(int index) {
    checkDepthIllegal();
    return delegate.getNamespacePrefix(index);
  }

  @Override
  public String getNamespaceURI(int index) {
    checkDepthIllegal();
    return delegate.getNamespaceURI(index);
  }

  @Override
  public NamespaceContext getNamespaceContext() {
    // Outside the element a new NamespaceTable is returned instead of the delegate's context.
    return depth < 0 ? new NamespaceTable() : delegate.getNamespaceContext();
  }

  @Override
  public int getEventType() {
    // The two document events are derived from depth alone; only inside the element is the
    // delegate's current event reported.
    return depth == START_DEPTH ?
        XMLEvent.START_DOCUMENT : depth == END_DEPTH ? XMLEvent.END_DOCUMENT : delegate.getEventType();
  }

  @Override
  public String getText() {
    checkDepthIllegal();
    return delegate.getText();
  }

  @Override
  public char[] getTextCharacters() {
    checkDepthIllegal();
    return delegate.getTextCharacters();
  }

  @Override
  public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
    checkDepthIllegal();
    return delegate.getTextCharacters(sourceStart, target, targetStart, length);
  }

  @Override
  public int getTextStart() {
    checkDepthIllegal();
    return delegate.getTextStart();
  }

  @Override
  public int getTextLength() {
    checkDepthIllegal();
    return delegate.getTextLength();
  }

  @Override
  public String getEncoding() {
    // Declaration-level properties are reported as absent regardless of what the underlying input
    // declares.
    return null;
  }

  @Override
  public boolean hasText() {
    return depth < 0 ? false : delegate.hasText();
  }

  @Override
  public Location getLocation() {
    // A shared constant location is returned instead of the delegate's position.
    return AbstractStreamReader.LOCATION;
  }

  @Override
  public QName getName() {
    checkDepthIllegal();
    return delegate.getName();
  }

  @Override
  public String getLocalName() {
    checkDepthIllegal();
    return delegate.getLocalName();
  }

  @Override
  public boolean hasName() {
    return depth < 0 ? false : delegate.hasName();
  }

  @Override
  public String getNamespaceURI() {
    return depth < 0 ? null : delegate.getNamespaceURI();
  }

  @Override
  public String getPrefix() {
    return depth < 0 ? null : delegate.getPrefix();
  }

  @Override
  public String getVersion() {
    return null;
  }

  @Override
  public boolean isStandalone() {
    return false;
  }

  @Override
  public boolean standaloneSet() {
    return false;
  }

  @Override
  public String getCharacterEncodingScheme() {
    return null;
  }

  @Override
  public String getPITarget() {
    return depth < 0 ? null : delegate.getPITarget();
  }

  @Override
  public String getPIData() {
    return depth < 0 ? null : delegate.getPIData();
  }

  /**
   * Used by methods declared to throw XMLStreamException.
   */
  private void checkDepthStreamException() throws XMLStreamException {
    if (depth < 0) {
      throw new XMLStreamException();
    }
  }

  /**
   * Used by accessors that cannot throw checked exceptions.
   */
  private void checkDepthIllegal() {
    if (depth < 0) {
      throw new IllegalStateException();
    }
  }
}
