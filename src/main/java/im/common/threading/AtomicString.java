/*
 * Holds a string that threads can append to and read under one private lock, so appends never
 * interleave and readers see a whole value.
 */
package im.common.threading;

import im.common.Ensure;

/** This tracks an object string which is accessed atomically. */
public class AtomicString
   {
   public static AtomicString create(String initial)
      {
      Ensure.notNull("initial", initial);
      return new AtomicString(initial);
      }

   public void add(String theString)
      {
      Ensure.notNull("theString", theString);
      synchronized (_lockObject)
         {
         // Strings are immutable, so each append builds a new string and replaces the reference;
         // the lock stops concurrent appends losing text.
         _value = _value + theString;
         }
      }
   
   @Override
   public String toString()
      {
      synchronized(_lockObject)
         {
         return _value;
         }
      }

   private AtomicString(String initial)
      {
      _value = Ensure.notNull("initial", initial);
      }

   /** The value of the variable. */
   private String _value;

   private final Object _lockObject = new Object();
   }
