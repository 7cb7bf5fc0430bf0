/*
 * A test connection that never touches the network. Each send method returns a FakeRestResult
 * holding a short message and the payload as text, and its sendTo does nothing.
 * RestServer.Testing.run passes one of these to a handler and casts the result back, so tests can
 * inspect message and data.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

import im.common.Result;
import im.common.io.Filename;
import im.common.io.Streams;

import java.io.InputStream;

public class RestConnectionFake implements RestConnection
	{
	private final RestUrl _url;

	public class FakeRestResult implements RestResult
		{
		public final String data;
		public final String message;

		public FakeRestResult ( String message, String data )
			{
			this.message = message;
			this.data = data;
			}

		@Override public void sendTo ( HttpExchange connection )
			{
			/* Nothing */
			}
		}

	public static RestConnectionFake create ()
		{
		// This default address only gives url() something to parse; no request is made to it.
		return create("http://notreal");
		}
	
	public static RestConnectionFake create ( String url )
		{
		return new RestConnectionFake(url);
		}

	public RestConnectionFake ( String url )
		{
		_url = RestUrl.from(url);
		}

	@Override public RestResult fileNotFound ()
		{
		return new FakeRestResult("File not found", "");
		}

	@Override public RestPost post ()
		{
		return RestPost.blank;
		}

	@Override public RestResult sendFile ( Filename fileToSend )
		{
		return new FakeRestResult("sendFile", fileToSend.toString());
		}
	
	@Override public RestResult sendFile (Filename fileToSend, int startPosition)
		{
		return new FakeRestResult("sendFile starting at " + startPosition, fileToSend.toString());
		}
	
	@Override public RestResult sendResult ( Result result )
		{
		return new FakeRestResult("result", result.toString());
		}

	@Override public RestResult sendStream ( String mimeType, InputStream dataToSend )
		{
		// The whole stream is read into a string at once, so the stream is consumed by the time
		// this returns.
		return new FakeRestResult("sent " + mimeType, Streams.captureString(dataToSend));
		}
	
	@Override public RestResult sendString ( String mimeType, String dataToSend)
		{
		return new FakeRestResult("returning string as " + mimeType, dataToSend);
		}

	@Override public RestUrl url ()
		{
		return _url;
		}
	}
