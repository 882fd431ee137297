// Small stand-in for the XQuery engine's class of the same name: an empty namespace table, where
// only the fixed xml and xmlns prefixes are bound.
package oracle.xml.xquery.adapter.beabinxml.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class NamespaceTable implements NamespaceContext {
  public String getNamespaceURI(String prefix) {
    if (prefix == null) {
      throw new IllegalArgumentException();
    }
    if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
      return XMLConstants.XML_NS_URI;
    }
    if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
      return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    }
    return XMLConstants.NULL_NS_URI;
  }

  public String getPrefix(String namespaceURI) {
    if (namespaceURI == null) {
      throw new IllegalArgumentException();
    }
    if (namespaceURI.equals(XMLConstants.XML_NS_URI)) {
      return XMLConstants.XML_NS_PREFIX;
    }
    if (namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
      return XMLConstants.XMLNS_ATTRIBUTE;
    }
    return null;
  }

  public Iterator getPrefixes(String namespaceURI) {
    String prefix = getPrefix(namespaceURI);
    return prefix == null ? Collections.emptyIterator() : Collections.singleton(prefix).iterator();
  }
}
