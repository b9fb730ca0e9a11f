/*
 * Exception type of the TLS components that adds no state or behaviour of its own. Every
 * constructor forwards its arguments unchanged to the EObnoRixError constructor with the same
 * parameter list. Catching it also catches its subclasses, such as EElSecureClientError.
 */
package ObnoRix.SSLCommon;

import ObnoRix.Base.EObnoRixError;

/**
 * Raised by the TLS components.
 */
public class EElSSLError extends EObnoRixError
{
	public EElSSLError()
	{
		super();
	}

	public EElSSLError(String Message)
	{
		super(Message);
	}

	/**
	 * This overload and the next take the same code and message in opposite order; each forwards
	 * them to the base in the order given.
	 */
	public EElSSLError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	public EElSSLError(String Message, int ErrorCode)
	{
		super(Message, ErrorCode);
	}

	/**
	 * InsertCodeToMessage goes to the base untouched; any effect it has on the message text comes
	 * from the base.
	 */
	public EElSSLError(int ErrorCode, String Message, boolean InsertCodeToMessage)
	{
		super(ErrorCode, Message, InsertCodeToMessage);
	}

	public EElSSLError(String Message, int ErrorCode, boolean InsertCodeToMessage)
	{
		super(Message, ErrorCode, InsertCodeToMessage);
	}

	/**
	 * A supplementary code goes before the message; the overloads from here on also take format
	 * parameters.
	 */
	public EElSSLError(int ErrorCode, int SupplErrorCode, String Message)
	{
		super(ErrorCode, SupplErrorCode, Message);
	}

	/**
	 * Params goes to the base as it is; the formatting happens there, not here.
	 */
	public EElSSLError(String MessageFormat, Object[] Params)
	{
		super(MessageFormat, Params);
	}

	public EElSSLError(int ErrorCode, String MessageFormat, String Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElSSLError(int ErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElSSLError(int ErrorCode, String MessageFormat, String Param1, int Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLError(int ErrorCode, String MessageFormat, int Param1, String Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLError(int ErrorCode, String MessageFormat, int Param1, int Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLError(int ErrorCode, String MessageFormat, String Param1, String Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLError(int ErrorCode, String MessageFormat, int Param1, int Param2, int Param3)
	{
		super(ErrorCode, MessageFormat, Param1, Param2, Param3);
	}

	public EElSSLError(int ErrorCode, String MessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(ErrorCode, MessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElSSLError(int ErrorCode, int SupplErrorCode, String MessageFormat, String Param1)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1);
	}

	public EElSSLError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1);
	}

	public EElSSLError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1, int Param2)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1, String Param2)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLError(int ErrorCode, int SupplErrorCode, String MessageFormat, String Param1, String Param2)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1, Param2);
	}

	/**
	 * Both Cause overloads hand the underlying throwable to the base so that it stays reachable
	 * from the raised error.
	 */
	public EElSSLError(String Message, Throwable Cause)
	{
		super(Message, Cause);
	}

	public EElSSLError(Throwable Cause)
	{
		super(Cause);
	}
}
