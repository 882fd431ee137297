/*
 * Wraps a Woodstox input factory and forwards settings and stream-reader creation to it. Before a
 * stream reader is made from a system id, setSystemId turns that id into a URL whose handler comes
 * from the given handler factory for the id's scheme. It stores that URL as the delegate's base
 * URL property, so the new reader resolves relative references through that handler. The base URL
 * lives in the shared delegate, so each call with a system id replaces the one left by the
 * previous call. Event readers, filtered readers, Source inputs and event allocators throw
 * UnsupportedOperationException.
 */
package oracle.hadoop.xquery.parsers;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.transform.Source;

/**
 * Manages the settings for streaming XML parsing and instantiates parsers.
 */
public final class OXHInputFactory
  extends XMLInputFactory {

  /**
   * Gives the URL stream handler for a scheme; it is read only in setSystemId.
   */
  private final URLStreamHandlerFactory m_fsStreamHandlerFactory;
  /**
   * Every supported operation is forwarded to this delegate, and its base URL property is
   * overwritten by each createXMLStreamReader call that takes a system id.
   */
  private final WstxInputFactory m_delegate;

  public OXHInputFactory(URLStreamHandlerFactory fsStreamHandlerFactory) {
    this.m_fsStreamHandlerFactory = fsStreamHandlerFactory;
    m_delegate = new WstxInputFactory();
  }

  /**
   * A null id, an id that is not a valid URI, an id with no scheme, or a failed URL build leaves
   * url null. Setting null clears the base URL rather than keeping the previous one. Example:
   * "file:/data/a.xml" has the scheme "file", so the handler the factory creates for "file" is
   * attached to the URL.
   */
  private void setSystemId(String systemId)
    throws XMLStreamException {
    URL url = null;
    try {
      if (systemId != null) {
        URI uri = new URI(systemId);
        String scheme = uri.getScheme();
        if (scheme != null) {
          URLStreamHandler h =
            m_fsStreamHandlerFactory.createURLStreamHandler(scheme);
          // With a null context the spec must be absolute, which the scheme check above ensures.
          url = new URL(null, systemId, h);
        }
      }
    } catch (URISyntaxException e) {
      // url == null at this point
    } catch (MalformedURLException e) {
      // url == null at this point
    }

    // Base URL used by the parser to resolve relative references.
    m_delegate.setProperty("com.ctc.wstx.baseURL", url);
  }

  @Override
  public XMLStreamReader createXMLStreamReader(String systemId,
                                               InputStream in)
    throws XMLStreamException {
    // The base URL is set before delegating so that the new reader gets this id's base rather than
    // one left by an earlier call.
    setSystemId(systemId);
    return m_delegate.createXMLStreamReader(systemId, in);
  }

  @Override
  public XMLStreamReader createXMLStreamReader(String systemId,
                                               Reader rdr)
    throws XMLStreamException {
    setSystemId(systemId);
    return m_delegate.createXMLStreamReader(systemId, rdr);
  }

  @Override
  public XMLStreamReader createXMLStreamReader(InputStream in)
    throws XMLStreamException {
    // No system id is given here, so the base URL left by the last call that had a system id stays
    // in the delegate.
    return m_delegate.createXMLStreamReader(in);
  }

  @Override
  public XMLStreamReader createXMLStreamReader(InputStream in,
                                               String encoding)
    throws XMLStreamException {
    return m_delegate.createXMLStreamReader(in, encoding);
  }

  @Override
  public XMLStreamReader createXMLStreamReader(Reader rdr)
    throws XMLStreamException {
    return m_delegate.createXMLStreamReader(rdr);
  }

  @Override
  public XMLResolver getXMLResolver() {
    return m_delegate.getXMLResolver();
  }

  @Override
  public void setXMLResolver(XMLResolver xmlResolver) {
    m_delegate.setXMLResolver(xmlResolver);
  }

  @Override
  public XMLReporter getXMLReporter() {
    return m_delegate.getXMLReporter();
  }

  @Override
  public void setXMLReporter(XMLReporter xmlReporter) {
    m_delegate.setXMLReporter(xmlReporter);
  }

  /**
   * Properties go straight to the delegate, so a base URL set here is replaced by the next
   * createXMLStreamReader call that takes a system id.
   */
  @Override
  public void setProperty(String propName, Object value) {
    m_delegate.setProperty(propName, value);
  }

  @Override
  public Object getProperty(String propName) {
    return m_delegate.getProperty(propName);
  }

  @Override
  public boolean isPropertySupported(String propName) {
    return m_delegate.isPropertySupported(propName);
  }

  /**
   * Not supported.
   */
  @Override
  public XMLStreamReader createXMLStreamReader(Source source)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLEventReader createXMLEventReader(Reader reader)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLEventReader createXMLEventReader(String systemId,
                                             Reader reader)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLEventReader createXMLEventReader(XMLStreamReader reader)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLEventReader createXMLEventReader(Source source)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLEventReader createXMLEventReader(InputStream stream)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLEventReader createXMLEventReader(InputStream stream,
                                             String encoding)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLEventReader createXMLEventReader(String systemId,
                                             InputStream stream)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLStreamReader createFilteredReader(XMLStreamReader reader,
                                              StreamFilter filter)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLEventReader createFilteredReader(XMLEventReader reader,
                                             EventFilter filter)
    throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public void setEventAllocator(XMLEventAllocator allocator) {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  @Override
  public XMLEventAllocator getEventAllocator() {
    throw new UnsupportedOperationException();
  }
}
