package im.common.threading;

import im.common.time.TimeSpan;

/** Used to wait for a flag to be set */
public class WaitFlag
   {
   /** Creates a new WaitFlag */
   public static WaitFlag create()
      {
      return new WaitFlag();
      }   
   
   private WaitFlag()
      {
      _future = FutureValue.create();
      }
   
   /** Sets the flag */
   public void set()
      {
      // setFirstTime makes repeated set calls harmless. Any non-null object marks the flag.
      _future.setFirstTime(new Object());
      }
   
   /** Waits for the flag to be set */
   public void waitFor()
      {
      // Uses TimeOut.defaultTime of 10 seconds, so this throws if the flag is not set in time.
      _future.get();
      }

   /** Waits for the flag to be set up to the time span - otherwise throws an exception */
   public void waitFor(TimeSpan timeout)
      {
      _future.get(timeout);
      }
   
   /** Waits forever for the flag to be set */
   public void waitForever()
      {
      _future.get(TimeSpan.forever);
      }
   
   private final FutureValue<Object> _future;
   }
