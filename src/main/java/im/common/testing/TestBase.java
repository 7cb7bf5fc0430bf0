package im.common.testing;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.ValueResult;
import im.common.time.Clock;

import java.util.Stack;

import javax.annotation.Nullable;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

/** This class should be used to derive test classes from.  It includes common functionality like
  * converting errors into failed tests to make this place a nice form for assertions and so
  * on. */
public abstract class TestBase
   {
   /** Subscribe to this method if you want to be called on tear down.  The method
     * should get inserted into the stack - so the first tear down method inserted
     * gets called last.  The tear down sequence should run even if a tear down
     * method throws an exception */
   public static <T extends AutoCloseable> T addTeardown(T tearDown)
      {
      // Teardowns go onto a stack, so baseTearDown closes them in reverse order of registration.
      // The stack is static, so it is shared by every test class in the process.
      _tearDowns.push(tearDown);
      return tearDown;
      }

   /** This does an 'equals equals' of two generic objects, but it also repeats the check
     * the other way around to ensure that the equality is symmetric. */
   private <T> boolean areEqual(@Nullable T a, @Nullable T b)
      {
      // The same reference, or both null, counts as equal.
      if (a == b)
         return true;

      // They must both not be null...
      if (a == null || b == null)
         return false;

      // Both directions are checked so that an asymmetric equals throws, instead of passing or
      // failing depending on argument order.
      boolean aEqualsB = a.equals(b);
      boolean bEqualsA = b.equals(a);

      if (aEqualsB != bEqualsA)
         {
         throw ProgramError.withMessage("Equals mismatch\nComparing %s with %s\nforwards is %s, backwards is %s",
            a, b, aEqualsB, bEqualsA);
         }

      return aEqualsB;
      }

   /** This asserts that the string actual contains the string expected */
   public void assertContains(String expected, String actual)
      {
      assertContains("check for " + expected + " in string", expected, actual);
      }

   public void assertContains(String message, String expected, String actual)
      {
      // A null actual fails with a clear message rather than a NullPointerException from contains.
      assertNotNull("actual value", actual);
      
      if (actual.contains(expected))
         return;

      failWithValues(expected, actual, message);
      }
   
   public <T> void assertContains(String message, T expected, Iterable<T> actual)
      {
      // Uses expected.equals, so expected must not be null. An empty iterable always fails.
      for (T value : actual)
         if (expected.equals(value))
            {
            return;
            }
      
      failWithValues(Safe.string(expected), Safe.string(actual), message);
      }
      
   public <T> void assertContains(T expected, Iterable<T> actual)
      {
      assertContains("check the list contains " + Safe.string(expected), expected, actual);
      }
   
   public void assertDoesNotContain(String expected, String actual)
      {
      assertDoesNotContain("check string doesn't have " + expected, expected, actual);
      }
   
   public void assertDoesNotContain(String message, String expected, String actual)
      {
      if (actual.contains(expected))
         failWithValues(expected, actual, message);
      }
   
   public <T> void assertDoesNotContain(String message, T expected, Iterable<T> actual)
      {
      // Fails on the first matching element. An empty iterable always passes.
      for (T value : actual)
         {
         if (expected.equals(value))
            failWithValues(Safe.string(expected), Safe.string(actual), message);
         }
      }
   
   public <T> void assertDoesNotContain(T expected, Iterable<T> actual)
      {
      assertDoesNotContain("check the list does not contain " + Safe.string(expected), expected, actual);
      }
   
   /** This asserts that the given string actual ends with the given string expected */
   public void assertEndsWith(String expected, @Nullable String actual)
      {
      assertEndsWith("wanting a string that ends with " + expected, expected, actual);
      }

   /** This asserts that the given string actual ends with the given string expected */
   public void assertEndsWith(String message, String expected, @Nullable String actual)
      {
      assertNotNull(message, actual);
      // assertNotNull throws on null, so only a non-null actual reaches this line.
      String safeActual = Ensure.notNull(actual);
      
      // Clamping to the shorter length keeps substring in range. For example, expected "log" with
      // "file.log" takes "log", while expected "abc" with "bc" compares "bc" and fails instead of
      // throwing.
      int length = Math.min(expected.length(), safeActual.length());
      String startOfString = safeActual.substring(safeActual.length()-length, safeActual.length());
      
      if (startOfString.equals(expected))
         return;

      failWithValues(expected, safeActual, message);
      }
   
   /** This asserts that the two objects passed in are equal using the equals method they provide */
   public <T> void assertEquals(String message, @Nullable T expected, @Nullable T actual)
      {
      if (areEqual(expected, actual))
         return;
      
      failWithValues(Safe.string(expected), Safe.string(actual), message);
      }
   
   /** This asserts that the two objects passed in are equal using the equals method they provide */
   public <T> void assertEquals(@Nullable T expected, @Nullable T actual)
      {
      assertEquals("checking the two are equal", expected, actual);
      }
   
   /** This asserts that the expression passed in is false */
   public void assertFalse(boolean expression)
      {
      if (expression)
         fail("assert false failed");
      }
   
   /** This asserts that the expression passed in is false */
   public void assertFalse(String message, boolean expression)
      {
      if (expression)
         fail(message);
      }
   
   /** This asserts that the object passed is not null */
   public <T> void assertNotNull(String name, @Nullable T value)
      {
      if (value == null)
         fail("expected " + name + " not to be null");
      }
   

   /** This asserts that the given string actual starts with the given string expected */
   public void assertStartsWith(String expected, @Nullable String actual)
      {
      assertStartsWith("wanting a string that starts with " + expected, expected, actual);
      }
   
   /** This asserts that the given string actual starts with the given string expected */
   public void assertStartsWith(String message, String expected, @Nullable String actual)
      {
      assertNotNull(message, actual);
      String safeActual = Ensure.notNull(actual);
      
      // Same clamping as assertEndsWith. For example, expected "abcd" with "ab" compares "ab" and
      // fails instead of throwing.
      int length = Math.min(expected.length(), safeActual.length());
      String startOfString = safeActual.substring(0, length);
      
      if (startOfString.equals(expected))
         return;

      failWithValues(expected, safeActual, message);
      }
   
   /** This checks that the result was successful with a default message */
   public void assertSuccess(Result result)
      {
      assertSuccess("Expecting success", result);
      }
   
   /** This checks that the result was successful */
   public void assertSuccess(String message, Result result)
      {
      if (result.wasSuccessful())
         return;
      
      fail(message + "\n- got " + result.errorMessage());
      }
   
   /** This checks that the result was successful and got this value */
   public <T> void assertSuccess(String message, T expectedValue, ValueResult<T> result)
      {
      // fail throws, so a failed result never reaches the value comparison.
      if (!result.wasSuccessful())
         fail(message + "\n- got " + result.errorMessage());
      
      assertEquals(message, expectedValue, result.value());
      }

   /** This checks that the result was successful and got this value with a default message */
   public <T> void assertSuccess(T expectedValue, ValueResult<T> result)
      {
      assertSuccess("Expecting success", expectedValue, result);
      }
   
   /** This asserts that the expression passed in is true */
   public void assertTrue(boolean expression)
      {
      if (!expression)
         fail("assert true failed");
      }
   
   /** This asserts that the expression passed in is true */
   public void assertTrue(String message, boolean expression)
      {
      if (!expression)
         fail(message);
      }
   
   /** Call this fail with the given message */
   public void fail(String message, Object... args)
      {
      // With no args the message is used as is, so a '%' in it is not read as a format specifier.
      Assert.fail(args.length == 0 ? message : String.format(message, args));
      }

   public void failWithValues(String expected, String actual, String message, Object... args)
      {
      message = args.length == 0 ? message : String.format(message, args);
      // expected and actual are passed as arguments, so '%' characters in them are printed
      // literally.
      message = String.format("%s\nexpected:\t%s\n     got:\t%s", message, expected, actual);

      // The message is already formatted, so it is passed as an argument rather than as the format
      fail("%s", Ensure.notNull(message));
      }
   
   @Before
   public void baseSetup()
      {
      // Clears teardowns left by an earlier test and puts the Clock back to real time before the
      // subclass setup runs.
      _tearDowns.clear();
      Clock.setRealTime();
      onSetup();
      }
   
   @After
   public final void baseTearDown()
      {
      // Every teardown runs even if an earlier one throws. Only the last exception is rethrown,
      // and earlier ones are dropped.
      Throwable lastException = null;
      try
         {
         // onTearDown runs before the registered teardowns.
         onTearDown();
         }
      catch (Exception ex)
         {
         lastException = ex;
         }

      while (!_tearDowns.isEmpty())
         {
         // pop returns the most recently registered item first.
         AutoCloseable item = _tearDowns.pop();
         
         try
            {
            item.close();
            }
         catch (Exception ex)
            {
            lastException = ex;
            }
         }
      
      if (lastException != null)
         throw ProgramError.insteadOf(lastException);
      }
   
   /** This is called to setup any per test stuff */
   protected void onSetup()
      {
      // Nothing
      }

   /** This is called to tear down any per test stuff */
   protected void onTearDown()
      {
      // Nothing
      }
   
   /** This creates a temporary directory, and registers cleanup with the base test class.  Don't
     * return the value of this function from functions */
   protected TemporaryDirectory tempDir()
      {
      // The directory is deleted at teardown, so it must not be used after the test ends.
      return addTeardown(TemporaryDirectory.create());
      }

   // Contains temporary data which needs cleaning up at teardown
   private static Stack<AutoCloseable> _tearDowns = new Stack<AutoCloseable>();
   }
