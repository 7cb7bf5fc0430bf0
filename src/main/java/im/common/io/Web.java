/*
 * Fetches the body of a URL as text with an HTTP GET. readUrl(String) parses the string with
 * makeUrl and hands a function that calls readUrlSync to Observable.fromSync. readUrlSync opens
 * the connection, rejects any status other than 200, copies the body into a String and always
 * disconnects. The nested test needs outside network access and is ignored.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.functions.Functions;
import im.common.rx.Observable;
import im.common.testing.TestBase;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.junit.Ignore;
import org.junit.Test;

public class Web
{

    public static class Tests extends TestBase
    {
        @Ignore("reads an outside web site, which no machine here can reach")
        @Test
        public void testReadInsideMind()
        {
            String result =
            Web.readUrl("http://www.sample-site.example")
            .single();
            assertContains("Alice", result);
            assertContains("Robert", result);
        }
    }

    public static URL makeUrl(String url)
    {
        try
        {
            return new URL(url);
        }
        catch (Exception theException)
        {
            // A malformed URL becomes a ProgramError whose message includes the input string.
            throw ProgramError.insteadOf(theException, "Failed to make url from " + url);
        }
    }

    public static Observable<String> readUrl(String url)
    {
        return readUrl(makeUrl(url));
    }

    /**
     * url is final so that the anonymous function can capture it.
     */
    public static Observable<String> readUrl(final URL url)
    {
        return Observable.fromSync(new Functions.Func<String>()
        {

            @Override
            public String run()
            {
                return readUrlSync(url);
            }
        });
    }

    public static String readUrlSync(URL url)
    {
        // Uses 10000 ms, that is 10 seconds, for both the connect timeout and the read timeout.
        return readUrlSync(url, 10000);
    }

    public static String readUrlSync(URL url, int timeOutInMs)
    {
        @Nullable
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.setConnectTimeout(timeOutInMs);
            // The two timeouts apply separately, so a whole call can take longer than timeOutInMs
            // in total.
            connection.setReadTimeout(timeOutInMs);
            connection.connect();

            // Only exactly 200 is accepted, so statuses such as 201 or 204 also throw.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw ProgramError.withMessage("Got response %s reading %s",
                connection.getResponseCode(), url);
            }
            StringWriter writer = new StringWriter();
            // The body is decoded with the platform default charset, whatever the response
            // declares.
            IOUtils.copy(connection.getInputStream(), writer);
            return Ensure.notNull(writer.toString());

        }
        catch (Exception theException)
        {
            throw ProgramError.insteadOf(theException);
        }
        finally
        {
            // The connection is null here only if openConnection itself threw.
            if (connection != null)
                connection.disconnect();
        }

    }

}
