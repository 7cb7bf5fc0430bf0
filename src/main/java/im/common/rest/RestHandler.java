/*
 * A single callback that maps a connection to the result the server then sends.
 */
package im.common.rest;

public interface RestHandler
	{
	RestResult handle ( RestConnection connection );

	}
