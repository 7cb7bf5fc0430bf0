/*
 * Adapts a live HttpExchange to RestConnection. Each send method returns a deferred RestResult,
 * and nothing is written until RestServer calls sendTo on the same exchange. sendTo then sets the
 * headers, sends the status, copies the body and closes the response stream. sendFile and
 * sendResult look for a callback query parameter and, when one is present, wrap their output in a
 * JavaScript call. An invalid callback name throws before any result is built.
 */
package im.common.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.io.FileInput;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.json.Json;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

public class RestConnectionReal implements RestConnection 
	{
	/**
	 * Sends a 404 and closes the body straight away. Because a length of 0 tells HttpExchange to
	 * expect a chunked body, closing it ends an empty response.
	 */
	private class RestResultFileNotFound implements RestResult
		{
		@Override public void sendTo ( HttpExchange connection )
			{
			try
				{
				connection.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0);
				connection.getResponseBody().close();
				}
			catch (Exception theException)
				{
				throw ProgramError.insteadOf(theException);
				}
			}
		}
	
	private class RestResultSendFile implements RestResult
		{
		private final Filename _file;
		private final int _startPosition;

		public RestResultSendFile ( Filename file, int startPosition )
			{
			_file = file;
			_startPosition = startPosition;
			}

		@Override public void sendTo ( HttpExchange connection )
			{
			Headers response = connection.getResponseHeaders();
			response.set("Content-type", "text/html");

			try
				{
				// The declared length is what remains after the skip. For example, a 1000-byte
				// file sent from position 200 declares 800, and exactly that many bytes must then
				// be copied.
				connection.sendResponseHeaders(HttpURLConnection.HTTP_OK, _file.length() - _startPosition);
				}
			catch (Exception theException)
				{
				throw ProgramError.insteadOf(theException);
				}

			FileInput input = _file.openForInput();
			if (_startPosition != 0)
				input.skip(_startPosition);

			try
				{
				OutputStream output = connection.getResponseBody();
				input.copyTo(Ensure.notNull(output));
				output.close();
				}
			catch (IOException e)
				{
				throw ProgramError.insteadOf(e);
				}
			finally
				{
				// The file is closed even when copying fails, and the wrapped IOException still
				// propagates.
				input.close();
				}
			}
		}

	/**
	 * Sends the file's contents as one string literal passed to the named callback, so the
	 * response is runnable script. For callback cb and a file holding a"b, it writes
	 * (cb("a\"b"));.
	 */
	private static class RestResultSendFileJson implements RestResult
		{
		private final String _callback;
		private final Filename _file;
		private final int _startPosition;

		public RestResultSendFileJson ( Filename fileToSend, int startPosition, String callback )
			{
			_file = fileToSend;
			_startPosition = startPosition;
			_callback = callback;
			}

		@Override public void sendTo ( HttpExchange connection )
			{
			try
				{
				Headers response = connection.getResponseHeaders();
				response.set("Content-type", "application/javascript");
				// A length of 0 selects chunked transfer. That is needed because escaping makes
				// the body larger than the file.
				connection.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
				
				FileInputStream input = new FileInputStream(_file.asFile());
				
				if (_startPosition != 0)
					input.skip(_startPosition);
				
				try
					{
					OutputStream output = connection.getResponseBody();
					
					output.write(("(" + _callback + "(\"").getBytes());

					// Copies byte by byte, escaping backslash, newline, carriage return and double
					// quote so the content stays inside the string literal. An unescaped trailing
					// backslash would otherwise swallow the closing quote.
					while (true)
						{
						int i = input.read();
						
						if (i == -1)
							break;
						
						if (i == '\\')
							{
							output.write('\\');
							output.write('\\');
							}
						else if (i == '\n')
							{
							output.write('\\');
							output.write('n');
							}
						else if (i == '\r')
							{
							output.write('\\');
							output.write('r');
							}
						else if (i == '\"')
							{
							output.write('\\');
							output.write('\"');
							}
						else
							{
							output.write(i);
							}
						}
					
					output.write(("\"));".getBytes()));
					
					output.close();
					}
				finally
					{
					input.close();
					}
				}
			catch (Exception theException)
				{
				throw ProgramError.insteadOf(theException);
				}
			}
		}
	
	/**
	 * Streams any InputStream under the given MIME type with no-cache headers. The past Expires
	 * date makes caches treat the response as already stale.
	 */
	private static class ResultSendStream implements RestResult
		{
		private final String _mimeType;
		private final int _startPosition;
		private final InputStream _stream;

		public ResultSendStream ( InputStream stream, String mimeType, int startPosition )
			{
			_stream = stream;
			_mimeType = mimeType;
			_startPosition = startPosition;
			}

		@Override public void sendTo ( HttpExchange connection )
			{
			Headers response = connection.getResponseHeaders();
			
			response.set("Content-type", _mimeType);
			response.set("Cache-Control", "no-cache");
			response.set("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

			try
				{
				connection.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);

				if (_startPosition != 0)
					_stream.skip(_startPosition);

				// The nested finally blocks close the response body first and then the source
				// stream, each one even if the copy throws.
				try
					{
					OutputStream output = Ensure.notNull(connection.getResponseBody());
					try
						{
						Streams.copy(_stream, output);
						}
					finally 
						{ 
						output.close(); 
						}
					}
				finally
					{
					_stream.close();
					}
				}
			catch (Exception theException)
				{
				throw ProgramError.insteadOf(theException);
				}
			}
		}
	
	public static RestConnection wrapping ( HttpExchange underlying )
		{
		return new RestConnectionReal(underlying);
		}

	private final HttpExchange _underlying;

	private RestConnectionReal ( HttpExchange underlying )
		{
		_underlying = underlying;
		}

	@Override public RestResult fileNotFound ()
		{
		return new RestResultFileNotFound();
		}

	@Override public RestPost post ()
		{
		return RestPost.from(_underlying);
		}

	@Override public RestResult sendFile ( Filename fileToSend )
		{
		return sendFile(fileToSend, 0);
		}
	
	@Override public RestResult sendFile ( Filename fileToSend, int startPosition )
		{
		// Looking up the callback throws on an invalid name before the file is touched.
		String callback = callbackName();
		
		if (callback != null)
			{
			return new RestResultSendFileJson(fileToSend, startPosition, callback); 
			}
		else
			return new RestResultSendFile(fileToSend, startPosition);
		}
	
	@Override public RestResult sendResult ( Result result )
		{
		String output = Json.encode(result);
		
		String callback = callbackName();
		
		// With callback cb and JSON {"a":1}, this sends cb({"a":1});. Without a callback it sends
		// the bare JSON. Both are sent as application/javascript.
		String toSend = callback == null? output : callback + "(" + output + ");";
			
		return sendString("application/javascript", toSend);
		}

	@Override public RestResult sendStream ( String mimeType, InputStream stream )
		{
		return new ResultSendStream(stream, mimeType, 0);
		}
	
	@Override public RestResult sendString ( String mimeType, String data )
		{
		// The text is always sent as UTF-8 bytes, whatever charset mimeType names.
		InputStream reader = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
		return new ResultSendStream(reader, mimeType, 0);
		}

	@Override public RestUrl url ()
		{
		// Builds a new RestUrl on every call, so the parsed query cache is not shared between
		// calls.
		return RestUrl.from(Ensure.notNull(_underlying.getRequestURI()));
		}

	private @Nullable String callbackName ()
		{
		String callback = url().optionalString("callback");
		
		if (callback != null && !isCallbackName(callback))
			throw ProgramError.withMessage("Invalid callback name");
		
		return callback;
		}

	/**
	 * Accepts dot-separated Java identifiers such as app.onData. Splitting with a limit of -1
	 * keeps empty parts, so "", "a..b" and "a." are all rejected.
	 */
	private static boolean isCallbackName ( String name )
		{
		for (String part : name.split("\\.", -1))
			{
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
				return false;
			
			for (int i = 1; i < part.length(); i++)
				{
				if (!Character.isJavaIdentifierPart(part.charAt(i)))
					return false;
				}
			}
		
		return true;
		}

	}
