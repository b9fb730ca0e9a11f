/*
 * Adds no fields or logic over EElSSLError. Every constructor hands its arguments, in the same
 * order, to the EElSSLError constructor with the same parameter list, so the message text, the
 * codes and the cause are all handled there.
 */
package ObnoRix.SSLClient;

import ObnoRix.SSLCommon.EElSSLError;

/**
 * Raised by the command clients over TLS (TElCommandSSLClient and the mail and FTP clients) on a reply they
 * cannot accept or a missing connection.
 */
public class EElSSLCmdClientError extends EElSSLError
{
	/**
	 * Message and codes are left to the no-argument EElSSLError constructor.
	 */
	public EElSSLCmdClientError()
	{
		super();
	}

	public EElSSLCmdClientError(String Message)
	{
		super(Message);
	}

	/**
	 * Both the (int, String) and the (String, int) orders exist, and each reaches the super
	 * constructor with the same order, so swapping the arguments picks another overload instead of
	 * failing to compile.
	 */
	public EElSSLCmdClientError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	public EElSSLCmdClientError(String Message, int ErrorCode)
	{
		super(Message, ErrorCode);
	}

	/**
	 * InsertCodeToMessage is passed on unchanged; whether the code shows up in the text depends on
	 * EElSSLError.
	 */
	public EElSSLCmdClientError(int ErrorCode, String Message, boolean InsertCodeToMessage)
	{
		super(ErrorCode, Message, InsertCodeToMessage);
	}

	public EElSSLCmdClientError(String Message, int ErrorCode, boolean InsertCodeToMessage)
	{
		super(Message, ErrorCode, InsertCodeToMessage);
	}

	public EElSSLCmdClientError(int ErrorCode, int SupplErrorCode, String Message)
	{
		super(ErrorCode, SupplErrorCode, Message);
	}

	/**
	 * No formatting is done here; MessageFormat and the Params array go to the superclass as
	 * given.
	 */
	public EElSSLCmdClientError(String MessageFormat, Object[] Params)
	{
		super(MessageFormat, Params);
	}

	public EElSSLCmdClientError(int ErrorCode, String MessageFormat, String Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElSSLCmdClientError(int ErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElSSLCmdClientError(int ErrorCode, String MessageFormat, String Param1, int Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int ErrorCode, String MessageFormat, int Param1, String Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int ErrorCode, String MessageFormat, int Param1, int Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int ErrorCode, String MessageFormat, String Param1, String Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int ErrorCode, String MessageFormat, int Param1, int Param2, int Param3)
	{
		super(ErrorCode, MessageFormat, Param1, Param2, Param3);
	}

	public EElSSLCmdClientError(int ErrorCode, String MessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(ErrorCode, MessageFormat, Param1, Param2, Param3, Param4);
	}

	/**
	 * The overloads with SupplErrorCode carry a second code next to ErrorCode, and this class only
	 * forwards it.
	 */
	public EElSSLCmdClientError(int ErrorCode, int SupplErrorCode, String MessageFormat, String Param1)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1);
	}

	public EElSSLCmdClientError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1);
	}

	public EElSSLCmdClientError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1, int Param2)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1, String Param2)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int ErrorCode, int SupplErrorCode, String MessageFormat, String Param1, String Param2)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(String Message, Throwable Cause)
	{
		super(Message, Cause);
	}

	public EElSSLCmdClientError(Throwable Cause)
	{
		super(Cause);
	}
}
