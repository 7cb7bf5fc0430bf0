/*
 * Typed key-value store contract: `find` may return null, `get` is for required values, `set`
 * stores them.
 */
package im.common.datastore;

import javax.annotation.Nullable;

public interface DataAccess extends AutoCloseable
{
   @Nullable
   <T> T find(String key, Class<T> clazz);

   <T> T get(String key, Class<T> clazz);
   
   <T> void set(String key, T value);
}
