package oracle.hadoop.xquery.parsers;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Convenience class for message retrieval from the default bundle.
 */
public final class Messages {
  private Messages() {
  }
  /**
   * Loads the bundle named after this class on each call; a missing key throws
   * MissingResourceException.
   */
  public static String get(String key, Object... params) {
    return MessageFormat.format(getBundle().getString(key), params);
  }
  private static ResourceBundle getBundle() {
    return ResourceBundle.getBundle(Messages.class.getName());
  }
}
