package im.common.threading;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.time.Clock;
import im.common.time.DateTime;
import im.common.time.TimeSpan;

import javax.annotation.Nullable;

/** Provides an object which represents a value which will be set at some time in the future, and
 * allows another thread to wait on it to get the value.
 *
 * When you create one of these it is in the state 'not set'.  You must call set() on it
 * exactly one time, or use setFirstTime() if it may be set more than once.
 * 
 * You can call get() on one of these as many times as you like.  If you get before the value is set,
 * the get() call will block until someone calls set.
 */
public class FutureValue<T>
   {
   /** Create a new future value. */
   public static <T> FutureValue<T> create()
      {
      return new FutureValue<>();
      }
   
   /** Constructs a future value. */
   private FutureValue()
      {
      synchronized(_lockObject)
         {
         _hasValue = false;
         _value = null;
         }
      }
   
   /** Gets the future value.  Throws if you wait too long, with the default time out. */
   public T get()
      {
      return get(TimeOut.defaultTime);
      }
   
   /** Gets the value within the given period of time - otherwise it throws and error */
   public T get(TimeSpan timeout)
      {
      // The deadline is fixed once, so an early wakeup shortens the remaining wait instead of
      // restarting it.
      DateTime dieTime = Clock.now().add(timeout);
      synchronized(_lockObject)
         {
         // The flag is rechecked after every wake, since wait can return without set having been
         // called.
         while (!_hasValue)
            {
            long timeLeft = dieTime.subtract(Clock.now()).totalMilliseconds();
            // timeLeft must stay positive, because wait(0) would block with no limit.
            if (timeLeft <= 0)
               {
               throw ProgramError.withMessage("Time out waiting for future value");
               }
            
            try
               {
               _lockObject.wait(timeLeft);   // Might throw.
               }
            catch (InterruptedException wtf)
               {
               // Interruption becomes a ProgramError, so callers never handle
               // InterruptedException.
               throw ProgramError.insteadOf(wtf);
               }
            }
         
         return Ensure.notNull(_value);
         }
      }
      
   /** Sets this value.  Throws if you call it twice. */
   public void set(T value)
      {
      synchronized(_lockObject)
         {
         if (_hasValue)
            {
            throw ProgramError.withMessage("An attempt was made to set the value twice... old %s, new %s",
               Safe.string(_value),
               Safe.string(value));
            }
         
         _hasValue = true;
         _value = value;
         // notifyAll wakes every thread blocked in get, not just one.
         _lockObject.notifyAll();
         }
      }
   
   /** Sets this value, but only if it hasn't ever been set before */
   public void setFirstTime(T value)
      {
      synchronized(_lockObject)
         {
         // Later values are ignored without error, so the first value set wins.
         if (_hasValue)
            return;
         
         _hasValue = true;
         _value = value;
         _lockObject.notifyAll();
         }
      }
   
   /** True if the future value has actually been set */
   private boolean _hasValue;
   
   /** The value of the variable. */
   @Nullable private T _value;
   
   private final Object _lockObject = new Object();
   }
