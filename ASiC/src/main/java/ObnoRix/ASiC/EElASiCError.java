/*
 * Defines the exception type for the ASiC package by extending EObnoRixError without adding any
 * fields or logic. Every constructor passes its arguments straight to the base constructor with
 * the same parameter list. Message formatting, error codes and cause handling therefore all come
 * from EObnoRixError. Callers pick an overload by which codes and format parameters they have.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.EObnoRixError;

public class EElASiCError extends EObnoRixError
{
	
	
	/**
	 * No error code is passed here, so the base class alone decides what code this error ends up
	 * with.
	 */
	public EElASiCError(String AMessage)
	{
		super(AMessage);
	}
	
	public EElASiCError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
	
	/**
	 * The supplementary code is passed as a separate integer next to the main code.
	 */
	public EElASiCError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}
	
	/**
	 * The flag is forwarded as is, and the base constructor decides whether the code appears in
	 * the message text.
	 */
	public EElASiCError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}
	
	/**
	 * Java picks the overload by the static types of the arguments, so an int and a String in
	 * swapped positions select a different constructor.
	 */
	public EElASiCError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	
	public EElASiCError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	
	public EElASiCError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	
	public EElASiCError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	
	public EElASiCError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	
	public EElASiCError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	
	public EElASiCError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	
	public EElASiCError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}
	
	/**
	 * Works like the format overloads above, with a supplementary code placed before the format
	 * string.
	 */
	public EElASiCError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	
	public EElASiCError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	
	public EElASiCError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	
	public EElASiCError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	
	public EElASiCError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	
	/**
	 * The order is reversed here, message first and then code, unlike the code-first overloads
	 * above.
	 */
	public EElASiCError(String Message, int Code)
	{
		super(Message, Code);
	}
	
	public EElASiCError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}
	
	/**
	 * Takes the parameters as an Object array for formats that need more or mixed values than the
	 * fixed overloads cover.
	 */
	public EElASiCError(String Message, Object[] Params)
	{
		super(Message, Params);
	}
	
	public EElASiCError()
	{
		super();
	}
	
	/**
	 * Passes the underlying exception to the base class together with a message.
	 */
	public EElASiCError(String AMessage, Throwable Cause)
	{
		super(AMessage, Cause);
	}
	
	public EElASiCError(Throwable Cause)
	{
		super(Cause);
	}
}
