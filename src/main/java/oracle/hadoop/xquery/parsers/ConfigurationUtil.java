package oracle.hadoop.xquery.parsers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.hadoop.conf.Configuration;

/**
 * Maintains symbolic constants for configuration key names, and
 * methods to support the configuration context.
 *
 */
public final class ConfigurationUtil {
  /** Configuration key names */
  public static final String KEY_NAMES =
    "oracle.hadoop.xquery.adapter.xml.names";
  public static final String KEY_NAMESPACES =
    "oracle.hadoop.xquery.adapter.xml.namespaces";
  public static final String KEY_ENTITIES =
    "oracle.hadoop.xquery.adapter.xml.entities";
  public static final String KEY_CHARSET =
    "oracle.hadoop.xquery.adapter.xml.charset";

  private ConfigurationUtil() {
  }

  /**
   * Gets the set of QNames that identify split elements.
   *
   * @param conf The generic configuration
   * @return The QNames that identify split elements, or null if not set
   */
  public static Collection<QName> getSplitNames(Configuration conf) {
    String s = conf.get(KEY_NAMES);
    return s == null ? null : decodeQNames(s);
  }

  /**
   * Gets the map of namespace prefixes and URIs used for the names
   * of split elements.
   *
   * @param conf The generic configuration
   * @return The namespaces, or null if not set
   */
  public static Map<String, String> getSplitNamespaces(Configuration conf) {
    String s = conf.get(KEY_NAMESPACES);
    return s == null ? null : decodeNamespaces(s);
  }

  /**
   * Gets the map of entities.
   *
   * @param conf The generic configuration
   * @return The entities, or null if not set
   */
  public static Map<String, String> getSplitEntities(Configuration conf) {
    String s = conf.get(KEY_ENTITIES);
    return s == null ? null : decodeEntities(s);
  }

  /**
   * Gets the character set for input documents.
   *
   * @param conf The generic configuration
   * @return The character set for input documents, or null if not set.
   */
  public static Charset getCharset(Configuration conf) {
    String s = conf.get(KEY_CHARSET);
    // Returns null when the key is absent. An unknown or illegal name makes Charset.forName throw.
    return s == null ? null : Charset.forName(s);
  }

  /**
   * Sets the QNames that identify split elements.
   *
   * @param conf The generic configuration
   * @param names The QNames that identify split elements.
   * @throws IllegalArgumentException If names is null or empty.
   */
  public static void setSplitNames(Configuration conf, Set<QName> names) {
    if (names == null || names.isEmpty()) {
      throw new IllegalArgumentException();
    }
    conf.set(KEY_NAMES, encodeQNames(names));
  }

  /**
   * Sets the namespaces (prefixes and URIs) used for the names of
   * split elements.
   *
   * @param conf The generic configuration
   * @param namespaces The prefix-to-URI mapping.
   * @throws IllegalArgumentException If namespaces is null or empty.
   */
  public static void setSplitNamespaces(Configuration conf, Map<String, String> namespaces) {
    if (namespaces == null || namespaces.isEmpty()) {
      throw new IllegalArgumentException();
    }
    conf.set(KEY_NAMESPACES, encodeNamespaces(namespaces));
  }

  /**
   * Sets the map of entities.
   *
   * @param conf The generic configuration
   * @param entities The entities and their values
   * @throws IllegalArgumentException If entities is null or empty.
   */
  public static void setSplitEntities(Configuration conf, Map<String, String> entities) {
    if (entities == null || entities.isEmpty()) {
      throw new IllegalArgumentException();
    }
    conf.set(KEY_ENTITIES, encodeEntities(entities));
  }

  /**
   * Sets the character set for input documents.
   *
   * @param conf The generic configuration
   * @param charset The character set for input documents.
   * @throws IllegalArgumentException If charset is not supported.
   */
  public static void setCharset(Configuration conf, Charset charset) {
    // Only charsets for which SupportedCharset.of returns a value are stored; the error message
    // gets the charset name.
    if (SupportedCharset.of(charset) == null) {
      throw new IllegalArgumentException(Messages.get("OXMR0002", charset.name()));
    }
    conf.set(KEY_CHARSET, charset.name());
  }

  /**
   * Writes three fields per name in the order namespace URI, local part, prefix, which
   * decodeQNames reads back in the same order. Example: {urn:a}x with prefix p gives urn:a,x,p.
   */
  public static String encodeQNames(Set<QName> names) {
    if (names.isEmpty()) {
      throw new IllegalArgumentException();
    }
    List<String> list = new ArrayList<String>();
    for (QName name : names) {
      list.add(name.getNamespaceURI());
      list.add(name.getLocalPart());
      list.add(name.getPrefix());
    }
    return encode(list, ',');
  }

  public static Set<QName> decodeQNames(String s) {
    Set<QName> names = new HashSet<QName>();
    List<String> list = decode(s, ',');
    // Needs a field count that is a multiple of three; otherwise list.get throws
    // IndexOutOfBoundsException.
    for (int i = 0; i < list.size(); /**/) {
      String ns = list.get(i++);
      String ln = list.get(i++);
      String prefix = list.get(i++);
      names.add(new QName(ns, ln, prefix));
    }
    return names;
  }

  public static String encodeNamespaces(Map<String, String> namespaces) {
    return encodeStringMap(namespaces);
  }

  public static String encodeEntities(Map<String, String> entities) {
    return encodeStringMap(entities);
  }

  /**
   * An empty map is rejected because its encoding would decode to one empty field, which
   * arrayToMap refuses as an odd length.
   */
  private static String encodeStringMap(Map<String, String> map) {
    if (map.size() < 1) {
      throw new IllegalArgumentException();
    }
    // Keys and values alternate, so decodeStringMap can pair them back.
    return encode(Arrays.asList(mapToArray(map)), ',');
  }

  public static Map<String, String> decodeNamespaces(String s) {
    return decodeStringMap(s);
  }

  public static Map<String, String> decodeEntities(String s) {
    return decodeStringMap(s);
  }

  private static Map<String, String> decodeStringMap(String s) {
    List<String> list = decode(s, ',');
    Map<String, String> map = new HashMap<String, String>();
    arrayToMap(list.toArray(new String[]{}), map);
    return map;
  }

  /**
   * Joins fields with the delimiter and escapes any delimiter or backslash inside a field with a
   * backslash.
   * Example: fields "a,b" and "c" give a\,b,c. An empty list is rejected because decode always
   * returns at least one field.
   */
  public static String encode(Collection<String> list, int delim) {
    if (list.isEmpty()) {
      throw new IllegalArgumentException();
    }
    boolean first = true;
    StringBuilder s = new StringBuilder();
    for (String field : list) {
      if (first) {
        first = false;
      } else {
        s.appendCodePoint(delim);
      }
      s.append(escape(field, delim));
    }
    return s.toString();
  }

  /**
   * The delimiter and the backslash are escaped, so a field ending in a backslash stays whole.
   */
  private static String escape(String field, int delim) {
    StringBuilder sb = new StringBuilder();
    int pos = 0;
    while (pos < field.length()) {
      int next = field.codePointAt(pos);
      pos += Character.charCount(next);
      if (next == delim || next == '\\') {
        sb.append('\\');
      }
      sb.appendCodePoint(next);
    }
    return sb.toString();
  }

  /**
   * Always returns at least one field. An empty string gives one empty field, and a trailing
   * delimiter adds an empty last field. A backslash not followed by the delimiter or a backslash is
   * kept as is.
   */
  public static List<String> decode(String s, int delim) {
    List<String> list = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    int pos = 0;
    while (pos < s.length()) {
      int next = s.codePointAt(pos);
      pos += Character.charCount(next);
      if (next == '\\') {
        if (pos < s.length() && (s.codePointAt(pos) == delim || s.codePointAt(pos) == '\\')) {
          sb.appendCodePoint(s.codePointAt(pos));
          pos += Character.charCount(s.codePointAt(pos));
        } else {
          sb.appendCodePoint(next);
        }
      } else if (next == delim) {
        list.add(sb.toString());
        sb.setLength(0);
      } else {
        sb.appendCodePoint(next);
      }
    }
    list.add(sb.toString());
    return list;
  }

  public static String[] mapToArray(Map<String, String> map) {
    String[] array = new String[map.size() * 2];
    int index = 0;
    for (Map.Entry<String, String> entry : map.entrySet()) {
      array[index++] = entry.getKey();
      array[index++] = entry.getValue();
    }
    return array;
  }

  /**
   * Takes alternating keys and values. An odd length throws with the length as the message, and a
   * repeated key keeps its last value.
   */
  public static <T> void arrayToMap(T[] list, Map<T, T> map) {
    int len = list.length;
    if (len % 2 > 0) {
      throw new IllegalArgumentException(String.valueOf(len));
    }
    for (int i = 0; i < len; /**/) {
      map.put(list[i++], list[i++]);
    }
  }
}
