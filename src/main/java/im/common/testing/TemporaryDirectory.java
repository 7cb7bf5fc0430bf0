package im.common.testing;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Safe;
import im.common.Unique;
import im.common.io.Filename;
import im.common.time.Clock;

import org.junit.Test;

/** This is used in tests to create a temporary directory.  When the disposable is closed it will
  * be deleted */
public class TemporaryDirectory implements Disposable
   {
   public static class Tests extends TestBase
      {
      @Test
      public void testCleaningUp()
         {
         TemporaryDirectory temp = TemporaryDirectory.create();
         Filename path = temp.path();

         System.out.println("Path is "+path);
         assertTrue("check the path exists", path.isDirectory());

         temp.write("blah", "This is a test");

         temp.close();
         
         assertFalse("check the path is gone", path.isDirectory());
         }
      }

   /** Call this to create a temporary directory */
   public static TemporaryDirectory create()
      {
      return new TemporaryDirectory(createUniqueDirectory(), true);
      }

   /** Call this in development to create a directory you don't intend to delete, but to which you can write some interesting content
     * to be visible in the temp directory post-mortem */
   public static TemporaryDirectory createButKeepAround()
      {
      return new TemporaryDirectory(createUniqueDirectory(), false);
      }

   /**
    * The name joins the application name, a sortable time and Unique.index(), so names made within
    * the same clock tick can still differ.
    */
   private static Filename createUniqueDirectory()
      {
      String name = Habitat.applicationName() + "_" + Clock.now().toStringSortable() + "_" + Unique.index();
      Filename directory = Habitat.temp().slash(name);
      
      // mkdir fails if the name already exists, so this throws rather than hand back a directory
      // it did not create.
      if (!directory.mkdir())
         throw ProgramError.withMessage("Failed to create directory " + directory);
      
      return directory;
      }
   
   /** Creates a temporary directory holding the given file name, file content pairs */
   public static TemporaryDirectory createWith(String... args)
      {
      int length = args.length;
      // An odd count leaves a name without content. For example, three arguments throw and four
      // give two files. Zero arguments give an empty directory.
      if (length % 2 == 1)
         throw ProgramError.withMessage("expecting file name, file value pairs %s ", Safe.string(args));
      
      int number = length/2;
      TemporaryDirectory dir = TemporaryDirectory.create();
      
      // The even index is the file name and the following odd index is that file's content.
      for (int i = 0; i < number; i++)
         dir.write(Ensure.notNull(args[i * 2]), Ensure.notNull(args[i * 2 + 1]));
      
      return dir;
      }

   /** Create a directory manually and delete if it already exists */
   public static TemporaryDirectory use(String location)
      {
      Filename directory = Filename.from(location);
      
      // Whatever is already at location is removed first, so the directory starts empty. It is
      // kept when closed.
      directory.deleteIfExists();
      
      return new TemporaryDirectory(directory.ensureDirectory(), false);
      }

   public TemporaryDirectory(Filename path, boolean eraseWhenDone)
      {
      _path=path;
      _eraseWhenDone = eraseWhenDone;
      }

   @Override
   public void close()
      {
      // Kept directories are never deleted, so close does nothing for them.
      if (!_eraseWhenDone)
         return;
      
      // This might get called by multiple threads, so the first close wins.
      synchronized (_path)
         {
         if (_closed)
            return;
         _closed = true;
         }

      // Deletion runs outside the lock, so a second close returns at once even while the first is
      // still deleting.
      _path.deleteDirectory();
      }

   public Filename path()
      {
      return _path;
      }

   public Filename slash(String file)
      {
      return _path.slash(file);
      }

   @Override
   public String toString()
      {
      return _path.toString();
      }

   /** This is a helper method to write a file (or replace one that already exists) to a temporary directory that will be deleted
     * at the end of the test */
   public Filename write(String filename, String textToWrite)
      {
      Filename file = _path.slash(filename);
      file.write(textToWrite);

      return file;
      }
   
   private boolean _closed;
   private final boolean _eraseWhenDone;
   private final Filename _path;
   }
