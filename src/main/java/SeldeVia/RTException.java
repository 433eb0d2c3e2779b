package SeldeVia;

/**
 * Thrown by ET299API.Thrown1 and Thrown2, which the native code calls when a token call fails.
 * Unchecked, since the native methods declare no throws.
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
