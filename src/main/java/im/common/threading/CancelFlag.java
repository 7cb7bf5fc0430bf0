package im.common.threading;

import java.util.concurrent.atomic.AtomicBoolean;

/** This is used to signal that a cancel of something has occurred.  It is also used to signal that a cancel flag isn't required */
public class CancelFlag
   {
   /** Create a new cancellation flag */
   public static CancelFlag create()
      {
      return new CancelFlag();
      }

   /** This is used to specify an invariant value for a cancel flag which indicates that an operation can't be cancelled */
   public static final CancelFlag dummy = new CancelFlag()
      {
      @Override
      public boolean isSet()
         {
         return false;
         }
         
      @Override
      public boolean set()
         {
         return false;
         }
      };
   
   private CancelFlag()
      {
      }
   
   /** Checks to see if this value is set or not */
   public boolean isSet()
      {
      return _flag.get();
      }
   
   /** Sets this cancel flag and returns true if it was already set or false if we set it */
   public boolean set()
      {
      // getAndSet returns the previous value, so only the first caller gets false.
      return _flag.getAndSet(true);
      }

   private final AtomicBoolean _flag = new AtomicBoolean();
   }
