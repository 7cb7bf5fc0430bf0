/*
 * Sleeps for the given milliseconds; interruption ends the sleep early and restores the thread's
 * interrupted status instead of throwing.
 */
package im.common.threading;

public class ThreadEx 
   {

   private ThreadEx()
      {
      }

   public static void sleep(int ms)
      {
      try
         {
         Thread.sleep(ms);
         }
         catch(InterruptedException e)
            {
            Thread.currentThread().interrupt();
            }
      }

   }
