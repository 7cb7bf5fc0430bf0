/*
 * Stores each value as JSON text in a `HashMap`, like the directory store but without files. `set`
 * encodes under the map's lock and `find` decodes with the requested class, so type handling is
 * left to `Json.decode` rather than a runtime class check.
 */
package im.common.datastore;

import im.common.ProgramError;
import im.common.Safe;
import im.common.collections.LinqList;
import im.common.json.Json;
import im.common.testing.Temporary;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nullable;

public class DataStoreInMemoryJson extends DataStore
{
   public static class Tests extends DataStoreTests
   {
      @Override
      protected Temporary<DataStore> create()
      {
         return Temporary.from(DataStoreInMemoryJson.create());
      }
   }

   public static DataStore create()
   {
      return new DataStoreInMemoryJson();
   }

   private final HashMap<String, String> _underlying = new HashMap<>();

   private DataStoreInMemoryJson() { }

   @Override
   public @Nullable <T> T find(String key, Class<T> clazz)
   {
      synchronized (_underlying)
      {
         String result = _underlying.get(key);
         // Only an absent key gives null before decoding.
         if (result == null)
            return null;
         return Json.decode(result, clazz);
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
         // Encoding happens inside the lock, so a slow encode holds up other callers.
         _underlying.put(key, Json.encode(value));
      }
   }
}
