/*
 * Serves files under one root directory over REST, optionally from an offset, so a client can
 * fetch just the tail of a growing log. The last URL segment names the file and the "start" query
 * parameter gives the offset. Anything that is not an existing file gets a not-found reply. Tests
 * start a real server over a temporary directory and read through HTTP.
 */
package im.apps.cycles.ui;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.io.Web;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.rest.RestUrl;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import lombok.SneakyThrows;

import org.junit.Test;

/** A tail on a file, sent from an optional start position.
  * 
  * Reads are relative from the provided root Directory.
  */

public class FileTailer implements RestHandler {

  /**
   * The environment owns both the temporary directory and the server; close shuts the server
   * first, then the directory.
   */
  public static class Testing {

    public static class TestEnvironment implements Disposable {
      public final TemporaryDirectory directory;
      public final RestServer server;

      public TestEnvironment(final TemporaryDirectory theDirectory, final RestServer theServer) {
        directory = theDirectory;
        server = theServer;
      }

      @Override
      public void close() {
        server.close();
        directory.close();
      }

    }

    /**
     * The handler is mounted at /fred, so /fred/blah reads file blah from the temporary directory.
     */
    public static TestEnvironment createWith(final String... fileNames) {
      final TemporaryDirectory directory = TemporaryDirectory.createWith(fileNames);
      final RestServer server = RestServer.Testing.create();
      server.add("/fred", new FileTailer(directory.path()));
      return new TestEnvironment(directory, server);
    }

  }

  public static class Tests extends TestBase {

    @Test
    @SneakyThrows
    public void testpartialFile() {
      try (final Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
        final String result = Web.readUrlSync(server.server.url("/fred/blah?start=6"));
        assertEquals("stinking bananas", result);
      }
    }

    @Test
    @SneakyThrows
    public void testsendingEndOfFile() {
      try (final Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
        // "small stinking bananas" is 22 characters, so starting at 22 is exactly the end and
        // yields an empty body, while start=6 skips "small " and yields "stinking bananas".
        final String result = Web.readUrlSync(server.server.url("/fred/blah?start=22"));
        assertEquals("", result);
      }
    }

    @Test
    @SneakyThrows
    public void testSimpleFile() {
      try (final Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
        final String result = Web.readUrlSync(server.server.url("/fred/blah"));
        assertEquals("small stinking bananas", result);
      }
    }

  }

  public static RestHandler expose(final Filename path) {
    return new FileTailer(path);
  }

  private final Logger _log  = Log.loggerFor("rest");
  private final Filename _dir;

  private FileTailer(final Filename dir) {
    _dir = dir;
  }

  @Override
  public RestResult handle(final RestConnection connection) {
    try {
      final RestUrl url = connection.url();
      final String filename = url.filename();
      _log.info("Filetailer request for " + filename);
      // Defaults to 0, so a request without ?start= returns the whole file.
      final int startPosition = url.optionalInt("start", 0);
      final Filename asText = _dir.slash(filename);
      if (asText.isFile())
        return connection.sendFile(asText, startPosition);
      else
        return connection.fileNotFound();
    }
    catch (final Exception theException) {
      // Failures are rethrown as ProgramError instead of being turned into a not-found reply,
      // unlike ClientFileProvider.
      throw ProgramError.insteadOf(theException);
    }
  }

}
