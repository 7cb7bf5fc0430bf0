/*
 * Wraps a URI for request handlers, giving its path, its last path segment and its decoded query
 * parameters. The raw query is split first and each key and value is URL-decoded afterwards, so an
 * encoded & or = stays inside its value. The parameter map is built on the first lookup and reused
 * after that. Tests covers default handling and decoding.
 */
package im.common.rest;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class RestUrl
	{
	public static class Tests extends TestBase
		{
		@Test public void testOptionalInt ()
			{
			assertEquals(99, RestUrl.from("http://whatever").optionalInt("zap", 99));
			assertEquals(12, RestUrl.from("http://whatever?zap=12").optionalInt("zap", 99));
			assertEquals(123, RestUrl.from("http://whatever?zap=abc").optionalInt("zap", 123));
			}

		@Test public void testEncodedValue ()
			{
			RestUrl url = RestUrl.from("http://whatever?title=1%20-%20a%26b%3Dc&zap=12");
			assertEquals("1 - a&b=c", url.optionalString("title"));
			assertEquals(12, url.optionalInt("zap", 99));
			}
		}

	public static RestUrl from ( String url ) 
		{
		try
			{
			return new RestUrl(new URI(url));
			}
		catch (URISyntaxException e)
			{
			throw ProgramError.insteadOf(e);
			}
		}
	
	public static RestUrl from ( URI uri )
		{
		return new RestUrl(uri);
		}

	/**
	 * Stays null until the first parameter lookup, which fills it.
	 */
	private @Nullable Map<String, String> _parameters;
	private final String _path;
	private final URI _underlying;

	private RestUrl ( URI uri )
		{
		_underlying = uri;
		_path = Ensure.notNull(uri.getPath());
		}

	public String filename()
		{
		int index = _path.lastIndexOf("/");

		// For /a/b.txt this gives b.txt, and a path ending in / gives an empty string.
		return (index == -1) ? _path : Ensure.notNull(_path.substring(index+1));
		}
	
	private @Nullable String getParameter(String key)
		{
		String queryString = _underlying.getRawQuery();

		Map<String, String> parameters = _parameters;

		if (parameters == null)
			{
			// A missing query is parsed as empty, which gives an empty map, so every lookup then
			// returns null.
			parameters = parseQueryString(Ensure.notNull(queryString == null ? "" : queryString));
			_parameters = parameters;
			}
		
		return parameters.get(key);
		}

	public int optionalInt ( String key, int defaultValue )
		{
		String value = getParameter(key);
			
		try
			{
			if (value == null)
				return defaultValue;

			else
				return Integer.parseInt(value);
			}
		catch (Exception e)
			{
			// A value that is present but not numeric, as in zap=abc, also falls back to the
			// default.
			return defaultValue;
			}
		}
	
	@Nullable public String optionalString ( String key )
		{
		return getParameter(key);
		}

	public String optionalString ( String key, String defaultValue )
		{
		String result = optionalString(key);
		
		return result == null ? defaultValue : result;
		}
	
	private Map<String, String> parseQueryString ( String query )
		{
		Map<String, String> output = new HashMap<String, String>();
		
		for (String bit : query.split("&"))
			{
			// The limit of 2 keeps any later = signs in the value: a=b=c gives key a and value
			// b=c. A pair with no = is dropped, a= gives an empty value, and for a repeated key
			// the last one wins.
			String[] subBits = bit.split("=", 2);
			
			if (subBits.length == 2)
				output.put(URLDecoder.decode(subBits[0], StandardCharsets.UTF_8), URLDecoder.decode(subBits[1], StandardCharsets.UTF_8));
			}
	    
	    return output;
		}

	public String path ()
		{
		return _path;
		}

	public String string ( String key )
		{
		String value = optionalString(key);
		
		if (value == null)
			throw ProgramError.withMessage("Couldn't find expected key " + key);
		
		return value;
		}
	
	@Override public String toString ()
		{
		return Ensure.notNull(_underlying.toString());
		}
	}
