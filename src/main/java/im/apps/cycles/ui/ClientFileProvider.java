/*
 * Serves static client files from the classpath for the web UI. Each request path becomes a
 * resource name under "client" beside this class, and the path's extension picks the MIME type.
 * The resource stream is then handed to the connection, and the bare root "/" is served as
 * index.html. A missing resource, or any exception while locating or sending it, ends as a
 * not-found response rather than an error.
 */
package im.apps.cycles.ui;

import im.common.Ensure;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.io.InputStream;

import org.junit.Test;

/** Just responsible for returning any of the "client/*" files.

  The default is index.html

  */
public class ClientFileProvider implements RestHandler {

  /**
   * Runs requests through RestServer's test harness against a fresh provider; both pages must
   * exist as resources and end with a closing html tag.
   */
  public static class Tests extends TestBase {

    private RestConnectionFake.FakeRestResult run(final String url) {
      return RestServer.Testing.run(url, create());
    }

    @Test
    public void testindexHtml() {
      final RestConnectionFake.FakeRestResult result = run("http://server/index.html");
      assertEndsWith("</html>", result.data);
    }

    @Test
    public void testviewerHtml() {
      final RestConnectionFake.FakeRestResult result = run("http://server/viewer.html");
      assertEndsWith("</html>", result.data);
    }

  }

  public static ClientFileProvider create() {
    return new ClientFileProvider();
  }

  /**
   * Matched case-insensitively, so "PNG" and "png" both give image/png; any unknown or empty
   * extension falls back to text/plain.
   */
  private static  String mimeTypeFor(final String extension) {
    switch (extension.toLowerCase()) {
      case "xml":
        return "text/xml";
      case "html":
        return "text/html";
      case "png":
        return "image/png";
      case "jpeg": case "jpg":
        return "image/jpeg";
      case "ico":
        return "image/x-icon";
      case "css":
        return "text/css";
      case "js":
        return "application/javascript";
      default:
        return "text/plain";
    }
  }

  private final Logger _log            = Log.loggerFor("rest");

  private ClientFileProvider() {
  }

  /**
   * Takes the text after the last dot anywhere in the path, so "/index.html" gives "html",
   * "/readme" gives "" and "/a.b/c" gives "b/c", which then maps to text/plain.
   */
  private String extension(final String path) {
    final int lastDot = path.lastIndexOf(".");
    return lastDot == -1 ? "" : Ensure.notNull(path.substring(lastDot+1));
  }

  @Override
  public RestResult handle(final RestConnection connection) {
    String path = connection.url().path();
    _log.info("Got request for " + path);
    _log.info("Initial path " + path);

    // Only the exact root path is rewritten; other paths ending in a slash are looked up
    // unchanged.
    if (path.equals("/")) {
      path = "/index.html";
    }

    _log.info("new path " + path);

    try {
      final String mimeType = mimeTypeFor(extension(path));
      final String pathToFind = "client" + path;
      // A name without a leading slash is resolved relative to this class's package, so
      // "/index.html" is looked up as client/index.html inside im/apps/cycles/ui.
      final InputStream stream = ClientFileProvider.class.getResourceAsStream(pathToFind);
      if (stream == null) {
        _log.info("File not found - " + pathToFind);
        return connection.fileNotFound();
      }
      else {
        _log.info("delivering " + path +" as " + mimeType);
        return connection.sendStream(mimeType, stream);
      }
    }
    catch (final Exception theException) {
      Log.error(theException, "Failed to get " + path);
      return connection.fileNotFound();
    }
  }

  }
