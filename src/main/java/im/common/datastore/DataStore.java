/*
 * Base class for key-value stores. It adds integer-key overloads and helpers built on the
 * subclass's `keys`/`get`/`set`, plus a `close` that does nothing, for subclasses to override.
 */
package im.common.datastore;

import im.common.Ensure;
import im.common.collections.LinqList;
import im.common.functions.Functions;

import javax.annotation.Nullable;

public abstract class DataStore implements DataAccess
{
   @Override
   public void close() { }

   /**
    * Keys are converted to decimal strings, so `get(7, ...)` and `get("7", ...)` reach the same
    * entry.
    */
   public <T> T get(int key, Class<T> clazz)
   {
      return get(Ensure.notNull(Integer.toString(key)) , clazz);
   }

   public abstract LinqList<String> keys();

   /**
    * `Integer.parseInt` throws `NumberFormatException` if any key is not a decimal integer, such
    * as "good".
    */
   public LinqList<Integer> keysAsIntegers()
   {
      return keys().select(new Functions.Func1<String, Integer>()
      {
         @Override
         public @Nullable Integer apply(String input)
         {
            return Integer.parseInt(input);
         }
      });
   }

   public abstract void remove(String key);

   public <T> void set(int key, T value)
   {
      set(Ensure.notNull(Integer.toString(key)), value);
   }

   /**
    * Each key from `keys()` goes through `get`, which in the stores shown throws if that key has
    * been removed since the listing.
    */
   public <T> LinqList<T> valuesAs(final Class<T> clazz)
   {
      return keys().select(new Functions.Func1<String, T>()
      {
         @Override
         public T apply(String key)
         {
            return get(key, clazz);
         }
      });
   }
}
