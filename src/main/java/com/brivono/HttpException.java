package com.brivono;

/**
 * Error carrying a network error code.
 */
public final class HttpException extends Throwable
{
	public int code;

	/**
	 * The code travels with the throwable so callers can tell failures apart.
	 */
	public HttpException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public HttpException(Throwable cause)
	{
		super(cause);
		// Wrapped causes share the code used for an empty POST response.
		this.code = 1044484;
	}

}
