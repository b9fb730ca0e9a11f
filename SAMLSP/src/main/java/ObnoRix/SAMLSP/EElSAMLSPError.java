/*
 * Defines the exception type of the service-provider package. Each constructor passes its
 * arguments unchanged to the EElSAMLError constructor of the same shape, so the base class decides
 * the message text, the codes and any formatting of parameters.
 */
package ObnoRix.SAMLSP;

import ObnoRix.SAMLCommon.EElSAMLError;

public class EElSAMLSPError extends EElSAMLError
{
	public EElSAMLSPError(String AMessage)
	{
		super(AMessage);
	}

	/**
	 * ASupplErrorCode is forwarded as a second code beside AErrorCode wherever an overload takes
	 * it.
	 */
	public EElSAMLSPError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElSAMLSPError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElSAMLSPError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * The AMessageFormat overloads hand the format text and up to four Param values to the base
	 * class in the order given. The mixed int and String variants let each combination reach a
	 * base constructor of matching shape.
	 */
	public EElSAMLSPError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSAMLSPError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSAMLSPError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSAMLSPError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSAMLSPError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSAMLSPError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSAMLSPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElSAMLSPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElSAMLSPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSAMLSPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSAMLSPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSAMLSPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSAMLSPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * These take the message first and the code second, the reverse of the overloads above.
	 * Swapping the arguments selects the (int, String) overload rather than failing to compile.
	 */
	public EElSAMLSPError(String Message, int Code) 
	{
		super(Message, Code);
	}

	public EElSAMLSPError(String Message, int Code, boolean InsertCodeToErrorMessage) 
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElSAMLSPError(String Message, Object[] Params)
	{
		super(Message, Params);
	}

	/**
	 * Implicitly calls the base class's no-argument constructor, so no message or code is set
	 * here.
	 */
	public EElSAMLSPError()
	{
	}

	/**
	 * Passes the causing Throwable on to the base constructor, with or without a message.
	 */
	public EElSAMLSPError(String message, Throwable cause)
	{
		super(message, cause);
	}

	public EElSAMLSPError(Throwable cause)
	{
		super(cause);
	}
}
