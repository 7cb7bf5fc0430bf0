/*
 * Holds the configuration, the shared clock and the git repositories rooted at the local
 * directory, and provides a one-way stop signal. stop sets a flag under a lock and wakes a waiter,
 * and waitForFinish blocks until that flag is set.
 */
package im.apps.cycles.business;

import im.common.NonNullByDefault;
import im.common.ProgramError;

public class CyclesController
{
   @NonNullByDefault
   public static class Testing {
      public static CyclesController create() {
         return CyclesController.create();
      }
   }

   public final CyclesConfiguration configuration;

   private final Repositories _repositories;
   private final GlobalTime _time;

   /**
    * test convenience: a fresh clock starting at 0 and a temporary configuration.
    */
   public static CyclesController create() {
      return new CyclesController(GlobalTime.create(), CyclesConfiguration.Testing.create());
   }

   public static CyclesController create(GlobalTime time, CyclesConfiguration configuration) {
      return new CyclesController(time, configuration);
   }

   public CyclesController(GlobalTime time, CyclesConfiguration configuration) {
      _time = time;
      this.configuration = configuration;
      _repositories = Repositories.create(configuration.localDir);
   }

   private boolean _isStopped = false;

   private final Object _lockObject = new Object();

   public boolean isNotStopped() {
      synchronized (_lockObject) {
         return !_isStopped;
      }
   }

   public Repositories repositories() {
      return _repositories;
   }

   public void stop() {
      synchronized (_lockObject) {
         _isStopped = true;
         // the flag is set before notify and never cleared, so any later waitForFinish returns at
         // once.
         _lockObject.notify();
      }
   }

   public GlobalTime time() {
      return _time;
   }

   public void waitForFinish() {
      // the flag is rechecked after every wake-up, so a spurious wake-up loops back to wait; an
      // interruption is rethrown as a ProgramError.
      while (true) {
         synchronized (_lockObject) {
            if (_isStopped) {
               break;
            }
            try {
               _lockObject.wait();
            }
            catch (Exception e) {
               throw ProgramError.insteadOf(e);
            }
         }
      }
   }
}
