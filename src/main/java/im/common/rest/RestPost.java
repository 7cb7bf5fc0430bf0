/*
 * Holds a request body read fully into a string, which can be read raw or decoded from JSON.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.io.Streams;
import im.common.json.Json;

import java.io.IOException;
import java.io.InputStream;

public class RestPost
	{
	/**
	 * The empty body returned by RestConnectionFake.post.
	 */
	public static RestPost blank = new RestPost("");

	public static RestPost from ( HttpExchange request )
		{
		try
			{
			// The whole body is captured before the handler sees it, and the request stream is
			// closed even if reading fails.
			InputStream in = Ensure.notNull(request.getRequestBody());
			try
				{
				return new RestPost(Streams.captureString(in));
				}
			finally
				{
				in.close();
				}
			}
		catch (IOException theException)
			{
			throw ProgramError.insteadOf(theException);
			}
		}

	private final String _buffer;

	private RestPost ( String buffer )
		{
		_buffer = buffer;
		}

	public String asString ()
		{
		return _buffer;
		}

	public <T> T fromJson ( Class<T> theType )
		{
		return Json.decode(_buffer, theType);
		}

	@Override public String toString ()
		{
		return "POST: " + asString();
		}
	}
