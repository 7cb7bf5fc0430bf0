package im.common.threading;

import im.common.functions.Actions;

import java.util.LinkedList;

/** This is an execution queue which will run items in the queue single-threaded using the
  * calling thread of the first item placed on the queue.  Items can be added to it after it
  * starts running.
  */
public class WorkQueueWithoutThread
   {
   /** Creates a new work queue */
   public static WorkQueueWithoutThread create()
      {
      return new WorkQueueWithoutThread();
      }
   
   /** Creates a new work queue */
   private WorkQueueWithoutThread()
      {
      _isRunning = false;
      }

   /** Adds a new work item to the queue.  If we weren't running, we start running it. */
   public void run(Actions.Action toRun)
      {
      Actions.Action next;
      
      // Adding the item and claiming the running role happen under one lock, so only one caller
      // drains the queue. Other callers return at once, and their items run on the draining
      // caller's thread.
      synchronized(_lockObject)
         {
         _waiting.add(toRun);
         if (_isRunning)
            return;
         
         _isRunning = true;
         }
      
      // Nobody else was running the queue, so run items until there are no more waiting.
      while (true)
         {
         synchronized(_lockObject)
            {
            // The empty check and clearing _isRunning are atomic, so a concurrently added item is
            // either taken by this loop or starts a new drainer.
            if (_waiting.isEmpty())
               {
               _isRunning = false;
               return;
               }
            
            next = _waiting.removeFirst();
            }
         
         // If the item throws, the queue is marked as not running so the next call can run it again.
         boolean completed = false;
         try
            {
            // Runs outside the lock, so an action can add more items without deadlocking. Those
            // items run later in this same loop.
            next.run();
            completed = true;
            }
         finally
            {
            // The exception still propagates to this caller. Items left waiting stay queued until
            // the next run call.
            if (!completed)
               {
               synchronized(_lockObject)
                  {
                  _isRunning = false;
                  }
               }
            }
         }
      
      }

   private boolean _isRunning;
   private final LinkedList<Actions.Action> _waiting = new LinkedList<>();
   
   private final Object _lockObject = new Object();
   }
