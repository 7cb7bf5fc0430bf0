package im.common.threading;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Threads;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;
import im.common.time.TimeSpan;

import org.junit.Test;

/** This is used to time out an operation.  It can be checked and will throw an exception if the time out occurs.. */
public class TimeOut
   {
   public static class Tests extends TestBase
      {
      @Test
      public void testTimeOut()
         {
         boolean caught = false;
         boolean ranOnce = false;
         
         // 100 ms with 1 ms sleeps gives the loop many passes before it throws.
         TimeOut timeout = TimeOut.lasting(TimeSpan.fromMilliseconds(100), "Simulation");
         try
            {
            while (true)
               {
               timeout.checkSlow();
               // Set only after a check has passed, proving the timeout did not fire at once.
               ranOnce = true;
               }
            }
         catch (Exception theError)
            {
            caught = true;
            assertContains("Simulation", Ensure.notNull(theError.toString()));    // We want to see what it was stalled on.
            }
         
         assertTrue("check we didn't get an error the first time around", ranOnce);
         assertTrue("check we did get an error", caught);
         }
      }
   
   /** Use this as a default time out interval */
   public static final TimeSpan defaultTime = TimeSpan.fromSeconds(10);
   
   /** Creates a time out that is lasting for the given time */
   public static TimeOut lasting(TimeSpan time, String description)
      {
      return new TimeOut(time, description);
      }
   
   /** Creates a time out that is lasting for the defaultTime */
   public static TimeOut named(String description)
      {
      return new TimeOut(defaultTime, description);
      }
   
   private TimeOut(TimeSpan time, String description)
      {
      // The end time is fixed when the object is made, not at the first check.
      _endTime = Clock.now().add(time);
      // The description is in the message so the exception shows what timed out, e.g. "Timed out
      // Simulation after ...".
      _message = "Timed out " + description + " after " + time.toString();
      }
   
   /** This throws an exception if the time out has arrived */
   public void check()
      {
      // Throws only once the current time is strictly after the end time.
      if (Clock.now().isAfter(Ensure.notNull(_endTime)))
         throw ProgramError.withMessage(_message);
      }

   /** This does a check to see if the time out has happened yet, but then does a sleep
     * of one millisecond. */
   public void checkSlow()
      {
      check();
      // The sleep keeps polling loops from spinning the CPU.
      Threads.sleep(1);
      }
   
   
   private final DateTime _endTime;
   private final String _message;
   }
