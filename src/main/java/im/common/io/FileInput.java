/*
 * Wraps a FileInputStream opened on one file and rethrows every failure from opening, skipping,
 * copying or closing as ProgramError via insteadOf. Callers open, may skip, copy, and then must
 * call close themselves, since no method here closes the stream on its own.
 */
package im.common.io;

import im.common.ProgramError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileInput
{
    public static FileInput open(File file)
    {
        try
        {
            FileInputStream stream = new FileInputStream(file);
            return new FileInput(stream);
        }
        catch (Exception theException)
        {
            // Catching Exception means a missing or unreadable file surfaces as ProgramError, not
            // FileNotFoundException.
            throw ProgramError.insteadOf(theException);
        }
    }

    private final FileInputStream _stream;

    private FileInput(FileInputStream stream)
    {
        _stream = stream;
    }

    public void close()
    {
        try
        {
            _stream.close();
        }
        catch (Exception theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }

    public void copyTo(OutputStream output)
    {
        try
        {
            // Copies from the current position to the end of the file; neither stream is closed
            // here.
            IOUtils.copy(_stream, output);
        }
        catch (IOException theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }

    public void skip(long startOffset)
    {
        try
        {
            // Call before copyTo so that the copy starts after the skipped bytes.
            _stream.skip(startOffset);
        }
        catch (Exception theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }
}
