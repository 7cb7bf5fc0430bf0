/*
 * Thread-safe integer counter used as a logical clock: tick returns the next value, and movePast
 * raises it past a value already seen. For example, at 5, movePast(7) gives 8, while movePast(3)
 * leaves 5.
 */
package im.apps.cycles.business;

public class GlobalTime
{
   private final Object _lockObject = new Object();

   private int _time;

   public GlobalTime(int start) {
      synchronized (_lockObject) {
         _time = start;
      }
   }

   public static GlobalTime create(int... times) {
      int max = 0;

      for (int time : times) {
         max = Math.max(time, max);
      }

      return new GlobalTime(max);
   }

   public void movePast(int time) {
      synchronized (_lockObject) {
         if (time >= _time) {
            _time = time + 1;
         }
      }
   }

   public int peek() {
      synchronized (_lockObject) {
         return _time;
      }
   }

   public int tick() {
      synchronized (_lockObject) {
         return ++_time;
      }
   }

}
