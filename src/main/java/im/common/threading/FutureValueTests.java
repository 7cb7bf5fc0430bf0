package im.common.threading;

import im.common.ThreadPool;
import im.common.Threads;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import org.junit.Test;

public class FutureValueTests
   {
   public static class Tests extends TestBase
      {
      /** Check that a future value can actually be pushed into from another thread. */
      @Test
      public void testvalueFromOtherThread()
         {
         final FutureValue<String> future = FutureValue.create();
         
         ThreadPool.run(new Runnable()
            {
            @Override
            public void run()
               {
               // The delay lets get start waiting before set runs, which exercises the blocking
               // path.
               Threads.sleep(100);
               future.set("furby");
               }
            });
         
         String result = future.get();
         assertEquals("furby", result);
         }
      
      /** Test that if we push the value right away, that the value gets picked up OK */
      @Test
      public void testValueImmediately()
         {
         final FutureValue<String> future = FutureValue.create();
         
         future.set("green");
         // The value is set before get, so the loop never waits and even a 1 ms timeout succeeds.
         assertEquals("green", future.get(TimeSpan.fromMilliseconds(1)));
         }
      }
   }
