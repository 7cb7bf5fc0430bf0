package im.common.threading;

import im.common.functions.Functions;
import im.common.time.TimeSpan;

/** This is a pool of object which can be used from multiple threads.  It is assumed that the object
  * in the pool is only accessed by one thread at a time. */
   
public class Pool<T>
   {
   /**
    * Only stores the size limit, creator and timeout. No object is created here.
    */
   public static <T> Pool<T> create(int maxPoolSize, Functions.Func<T> creator, TimeSpan timeout)
      {
      return new Pool<T>(maxPoolSize, creator, timeout);
      }

   /**
    * A non-static inner class, so each PoolValue belongs to one Pool instance.
    */
   public class PoolValue
      {
      private PoolValue(T value)
         {
         this.value = value;
         }

      public T value;
      }

   private Pool(int maxPoolSize, Functions.Func<T> creator, TimeSpan timeout)
      {
      _maxPoolSize = maxPoolSize;
      _creator = creator;
      _timeout = timeout;
      }

   private final int _maxPoolSize;
   private final Functions.Func<T> _creator;
   private final TimeSpan _timeout;
   private final Object _lockObject = new Object();
   }
