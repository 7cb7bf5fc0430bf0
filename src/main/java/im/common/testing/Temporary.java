package im.common.testing;

import im.common.Disposable;

/** This is used in tests where you get a value, and you need to ensure it is cleaned up at the end.
  */
public class Temporary<T> implements Disposable
   {
   /** This is the value of the temporary object */
   public final T value;

   /**
    * Wraps a value that needs no cleanup, so closing it does nothing.
    */
   public static <T> Temporary<T> from(T value)
      {
      return from(value, Disposable.Common.doNothing);
      }

   /**
    * Closing the returned object closes toCleanup and never touches the value itself.
    */
   public static <T> Temporary<T> from(T value, Disposable toCleanup)
      {
      return new Temporary<T>(value, toCleanup);
      }

   private Temporary(T value, Disposable toCleanup)
      {
      this.value = value;
      _toCleanup = toCleanup;
      }

   @Override
   public void close()
      {
      _toCleanup.close();
      }

   private final Disposable _toCleanup;
   }
