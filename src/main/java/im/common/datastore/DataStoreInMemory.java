/*
 * Holds values as plain object references in a `HashMap`, guarded by the map's own monitor. `find`
 * checks the stored object's runtime class against the requested class instead of converting it,
 * so callers must ask for a compatible type.
 */
package im.common.datastore;

import im.common.ProgramError;
import im.common.Safe;
import im.common.collections.LinqList;
import im.common.testing.Temporary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class DataStoreInMemory extends DataStore
{
   public static class Tests extends DataStoreTests
   {
      @Override
      protected Temporary<DataStore> create()
      {
         return Temporary.from(DataStoreInMemory.create());
      }
   }

   public static DataStore create()
   {
      return new DataStoreInMemory();
   }

   private final Map<String, Object> _underlying = new HashMap<String, Object>();

   private DataStoreInMemory() { }

   @Override
   public @Nullable <T> T find(String key, Class<T> clazz)
   {
      synchronized (_underlying)
      {
         Object result = _underlying.get(key);
         // A missing key and a key stored with a null value both give null here.
         if (result == null)
            return null;
         // After `set("k", 1)` stores an `Integer`, `Number.class` is accepted, while
         // `String.class` and the primitive `int.class` both throw.
         if (!clazz.isAssignableFrom(result.getClass()))
            throw ProgramError.withMessage("Can't convert %s of type %s to %s", Safe.string(result), result.getClass(), clazz);
         return (T) result;
      }
   }

   @Override
   public <T> T get(String key, Class<T> clazz)
   {
      T result = find(key, clazz);
      if (result == null)
         throw ProgramError.withMessage("Couldn't find expected '%s' in %s", Safe.string(key), Safe.string(_underlying));
      return result;
   }

   @Override
   public LinqList<String> keys()
   {
      synchronized (_underlying)
      {
         // The key set is copied under the lock so the returned list is unaffected by later
         // changes.
         return LinqList.wrapping(new ArrayList<String>(_underlying.keySet()));
      }
   }

   @Override
   public void remove(String key)
   {
      synchronized (_underlying)
      {
         _underlying.remove(key);
      }
   }

   @Override
   public <T> void set(String key, T value)
   {
      synchronized(_underlying)
      {
         _underlying.put(key, value);
      }
   }
}
