package im.common.collections;

import im.common.Ensure;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class MapEx {
  /**
   * The properties as a map of strings.
   */
  public static Map<String, String> cast(final Properties properties) {
    final Map<String, String> result = new HashMap<>();
    for (final String name : properties.stringPropertyNames())
      result.put(name, properties.getProperty(name));
    return result;
  }

  /**
   * The value for `key`, or `defaultValue` when the map has none.
   */
  public static <K, V> V getDefault(final Map<K, V> map, final K key, final V defaultValue) {
    final V value = map.get(key);
    return value == null ? defaultValue : value;
  }

  /**
   * The entries of `map`, in the order of their keys.
   */
  public static <K extends Comparable<K>, V> Set<Map.Entry<K, V>> sortedByKey(final Map<K, V> map) {
    return Ensure.notNull(new TreeMap<>(map).entrySet());
  }

  private MapEx() {
    // static-only
  }
}
