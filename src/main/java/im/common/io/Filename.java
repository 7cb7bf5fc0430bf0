/*
 * Wraps a java.io.File with path helpers, directory creation and listing, and whole-file UTF-8
 * reading and writing, rethrowing checked I/O failures as ProgramError. Instances come only from
 * the from factories; slash builds child paths from a parent. The two Func1 constants adapt File
 * to Filename and Filename to its bare name for LinqList.select. The nested Tests class covers
 * extension parsing, a write-then-read round trip in a temporary directory, and that a write to a
 * full device throws.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.eclipse.jgit.util.FileUtils;
import org.junit.Test;

public class Filename
{

    public static class Tests extends TestBase
    {
        @Test
        public void testextension()
        {
            assertEquals("js", Filename.from("hello.js")
            .extension());
            assertEquals("html", Filename.from("hi.html")
            .extension());
            assertEquals("z", Filename.from("x.y.z")
            .extension());
            assertEquals("", Filename.from("green")
            .extension());
        }

        @Test
        public void testReadWrite()
        {
            try(TemporaryDirectory directory = TemporaryDirectory.create())
            {
                Filename testFile = directory.path()
                .slash("blah.txt");
                // The accented character checks that write and read both use UTF-8; a mismatch
                // would garble it.
                testFile.write("fugly \u00e9");
                String result = testFile.read();
                assertEquals("fugly \u00e9", result);
            }
        }

        @Test
        public void testWriteFailureIsReported()
        {
            Filename full = Filename.from("/dev/full");
            // Where this device is absent the test returns early and passes without checking
            // anything.
            if (!full.exists()) return;
            try
            {
                // The short text stays buffered until writeInternal closes the writer, so the
                // device-full error appears at close and must still reach the caller as
                // ProgramError.
                full.write("lost");
                fail("the failed write was reported as done");
            }
            catch (ProgramError expected)
            {
            }
        }

    }

    /**
     * Used by files() to turn the raw listFiles array into Filename objects.
     */
    public static final Functions.Func1<File, Filename> fileToFilenameFunc =
    new Functions.Func1<File, Filename>()
    {

        @Override
        public Filename apply(File file)
        {
            return Filename.from(file);
        }

        @Override
        public boolean equals(@Nullable Object obj)
        {
            return super.equals(obj);
        }
    };

    public static final Functions.Func1<Filename, String>
    fileToNameWithoutExtensionFunc = new Functions.Func1<Filename, String>()
    {
        @Override
        public String apply(Filename input)
        {
            return input.filenameWithoutExtension();
        }
    };

    public static Filename from(File underlying)
    {
        return new Filename(underlying);
    }

    public static Filename from(String filePath)
    {
        return new Filename(new File(filePath));
    }

    public static Filename fromExistingDirectory(String filePath)
    {
        Filename filename = from(filePath);
        // Existence is checked before type, so a missing path and a path that is not a directory
        // get different messages.
        if (!filename.exists())
        {
            throw ProgramError.withMessage("File path " + Safe.string(filePath) + " does not exist");
        }
        if (!filename.isDirectory())
        {
            throw ProgramError.withMessage("Directory " + Safe.string(filePath) + " is not a directory");
        }
        return filename;
    }

    public static Filename ifBlank(@Nullable String directory,
                                   Filename defaultValue)
    {
        // A whitespace-only string such as "  " counts as blank and returns defaultValue; any
        // other string is used untrimmed.
        if (directory == null || directory.trim()
                                          .length() == 0)
        {
            return defaultValue;
        }
        return from(directory);
    }

    private final File _underlying;

    private Filename(File underlying)
    {
        _underlying = underlying;
    }

    public void append(String string)
    {
        // Adds the text to the end of the file in UTF-8; FileWriter creates the file if it does
        // not exist.
        writeInternal(string, true);
    }

    public File asFile()
    {
        return _underlying;
    }

    public String asUrlString()
    {
        try
        {
            // The canonical path resolves "." and ".." and symbolic links, and needs file-system
            // access, hence the IOException.
            return "file:///" + _underlying.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    public void deleteDirectory()
    {
        try
        {
            // Uses JGit's FileUtils with RECURSIVE to remove the directory together with its
            // contents.
            FileUtils.delete(_underlying, FileUtils.RECURSIVE);
        }
        catch (IOException theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }

    public void deleteIfExists()
    {
        // A path that is neither a file nor a directory, such as a missing one, is left alone
        // without an error.
        if (isFile())
            _underlying.delete();

        if (isDirectory())
            deleteDirectory();
    }

    public Filename ensureDirectory()
    {
        if (isDirectory())
            return this;

        // Only a regular file blocks creation; a missing path goes on to mkdirs, which also
        // creates any missing parents.
        if (isFile())
            throw ProgramError.withMessage(_underlying
                                           + " is a file, not a directory");
        if (!mkdir())
        {
            throw ProgramError.withMessage("Failed to create directory structure " + _underlying);
        }
        // Checked again after mkdirs reports success, so the method returns only when the
        // directory is really there.
        if (isDirectory())
            return this;

        throw ProgramError.withMessage("Unknown error creating directory structure " + _underlying);
    }

    public boolean exists()
    {
        return _underlying.exists();
    }

    public String extension()
    {
        // Uses only the last path segment, so dots in parent directories are ignored. For example,
        // "x.y.z" gives "z", "green" gives "", and a name ending in "." gives "".
        String asString = _underlying.getName();
        int index = asString.lastIndexOf('.');
        return index == -1 ? "" : Ensure.notNull(asString.substring(index + 1));
    }

    public String filename()
    {
        return Ensure.notNull(_underlying.getName());
    }

    @SuppressWarnings("CheckResult")
    protected String filenameWithoutExtension()
    {
        String rawName = _underlying.getName();
        int dotPosition = rawName.lastIndexOf(".");
        // Cuts at the last dot, so "x.y.z" gives "x.y"; a name with no dot comes back whole.
        return dotPosition == -1 ? rawName : Ensure.notNull(rawName.substring(0,
        dotPosition));
    }

    @SuppressWarnings("CheckResult")
    public LinqList<Filename> files(final Pattern fileRegex)
    {
        if (!isDirectory())
        {
            throw ProgramError.withMessage("Filename " + _underlying + " is not a directory");
        }

        File[] files = Ensure.notNull(_underlying.listFiles(new FilenameFilter()
        {

            @Override
            public boolean accept(@Nullable File dir, @Nullable String name)
            {
                // matches() needs the whole name to fit the pattern, not just part of it. Matching
                // subdirectories are included, and nothing is searched recursively.
                return fileRegex.matcher(name)
                .matches();
            }
        }));
        return LinqList.fromArray(files)
        .select(fileToFilenameFunc);
    }

    @SuppressWarnings("CheckResult")
    public LinqList<Filename> files(String filePattern)
    {
        return files(Ensure.notNull(Pattern.compile(filePattern)));
    }

    @SuppressWarnings("CheckResult")
    public LinqList<Filename> filesWithExtension(String extension)
    {
        // The extension is put into the regex as it stands, so "js" becomes ".*\.js", which
        // matches "a.js" but not "a.json".
        return files(".*\\." + extension);
    }

    @SuppressWarnings("CheckResult")
    public String fullPath()
    {
        try
        {
            return Ensure.notNull(_underlying.getCanonicalPath());
        }
        catch (IOException theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }

    public boolean isDirectory()
    {
        return _underlying.isDirectory();
    }

    public boolean isFile()
    {
        return _underlying.isFile();
    }

    public long length()
    {
        return _underlying.length();
    }

    public void makeExecutable()
    {
        if (!_underlying.canExecute())
        {
            // With one argument, setExecutable sets only the owner's execute permission.
            _underlying.setExecutable(true);
        }
    }

    public boolean mkdir()
    {
        // mkdirs creates missing parent directories too; it returns false when nothing was
        // created, including when the directory already exists.
        return _underlying.mkdirs();
    }

    @SuppressWarnings("CheckResult")
    public FileInput openForInput()
    {
        return FileInput.open(_underlying);
    }

    public PrintStream output()
    {
        try
        {
            // Opened with append false, so any existing content is truncated; autoflush is on. The
            // caller owns the stream and must close it.
            return new PrintStream(new FileOutputStream(_underlying, false),
            true);
        }
        catch (FileNotFoundException theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }

    public String read()
    {
        try
        {
            byte[] encoded = Files.readAllBytes(Paths.get(_underlying.toString()));
            // Reads the whole file into memory; Charset.decode replaces malformed UTF-8 bytes
            // instead of throwing.
            return Ensure.notNull(StandardCharsets.UTF_8.decode(ByteBuffer.wrap(
            encoded))
            .toString());
        }
        catch (Exception theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }

    public Filename slash(String name)
    {
        // Resolves name against this path without checking whether the result exists.
        return Filename.from(new File(_underlying, name));
    }

    @Override
    public String toString()
    {
        return Ensure.notNull(_underlying.toString());
    }

    public String value()
    {
        // The path as it was given, neither absolute nor canonical; use fullPath for the canonical
        // form.
        return Ensure.notNull(_underlying.getPath());
    }

    public void write(String text)
    {
        writeInternal(text, false);
    }

    private void writeInternal(String text, boolean append)
    {
        try
        {
            BufferedWriter writer = null;
            try
            {
                // With append false FileWriter truncates the file; with true it writes at the end.
                writer = new BufferedWriter(new FileWriter(_underlying, StandardCharsets.UTF_8, append));
                writer.write(text);
            }
            finally
            {
                try
                {
                    // The writer stays null if opening the file failed, so there is nothing to
                    // close. Closing flushes the buffered text, which is where write errors on
                    // short text appear.
                    if (writer != null)
                    {
                        writer.close();
                    }
                }
                catch (IOException theE)
                {
                    throw ProgramError.insteadOf(theE);
                }
            }
        }
        catch (Exception theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }

}
