/*
 * This is the view of a request that a RestHandler receives. It reads the URL and the POST body,
 * and each send method builds a RestResult that is written to the HTTP exchange only when its
 * sendTo is called.
 */
package im.common.rest;

import im.common.Result;
import im.common.io.Filename;

import java.io.InputStream;

public interface RestConnection
	{
	public RestResult fileNotFound ();
	
	public RestPost post ();
	
	public RestResult sendFile ( Filename fileToSend );

	public RestResult sendFile (Filename nameOfFile, int startPosition);

	public RestResult sendResult ( Result result );

	public RestResult sendStream ( String mimeType, InputStream dataToSend );
	
	public RestResult sendString (String mimeType, String dataToSend);

	public RestUrl url ();

	}
