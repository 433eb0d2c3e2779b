/*
 * Runtime exception carrying the token's numeric failure code; the one-argument form builds its
 * message from that code, for example "error 3".
 */
package SeldeVia;

/**
 * Thrown by ET299API.Thrown1 and Thrown2 when a native call fails.
 */
public class RTException extends RuntimeException
{
	private int code;
	public RTException(int code,String message)
	{
		super(message);
		this.code = code;
	}
	public RTException(int code)
	{
		this(code,"error " + code);
	}
	public int getCode()
	{
		return code;
	}
};
