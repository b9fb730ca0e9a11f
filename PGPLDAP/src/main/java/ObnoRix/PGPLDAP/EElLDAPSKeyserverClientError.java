/*
 * Defines the exception type for the LDAP keyserver client as a thin subclass that adds no fields
 * or state. Its constructors differ only in parameter types and order, so Java's compile-time
 * overload resolution decides which superclass constructor runs.
 */
package ObnoRix.PGPLDAP;

import ObnoRix.Base.EObnoRixError;

/**
 * Error raised by the LDAP keyserver client. Every constructor passes its arguments unchanged to
 * the matching EObnoRixError constructor, so formatting and code handling happen there.
 */
public class EElLDAPSKeyserverClientError extends EObnoRixError
{
	
	/**
	 * A call with a bare null is ambiguous between this constructor and the Throwable one at the
	 * end, so the argument must be cast to String or Throwable.
	 */
	public EElLDAPSKeyserverClientError(String AMessage)
	{
		super(AMessage);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	/**
	 * Two ints before the message route here, whereas (int, String, int), with the int after the
	 * message, goes to the format overload that takes one int parameter.
	 */
	public EElLDAPSKeyserverClientError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	/**
	 * A boolean third argument selects this overload; a String or int third argument goes to the
	 * format overloads below instead.
	 */
	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * With a literal null as Param1 this overload wins, since null fits neither int nor boolean; a
	 * char argument instead widens to int and lands on the next constructor.
	 */
	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * The int-only parameter lists stop at four values: (1, fmt, 2, 3, 4) reaches the next
	 * constructor, while five ints after the format fit no overload and fail to compile.
	 */
	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2,
	                                    int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	/**
	 * ASupplErrorCode is a second int code carried with AErrorCode; both are forwarded as given.
	 */
	public EElLDAPSKeyserverClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
	                                    int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
	                                    String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElLDAPSKeyserverClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1,
	                                    String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * Message comes before Code here, the reverse of the code-first overloads, so argument order
	 * decides which constructor runs.
	 */
	public EElLDAPSKeyserverClientError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElLDAPSKeyserverClientError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * Params goes to the superclass as given; this class neither checks nor copies it.
	 */
	public EElLDAPSKeyserverClientError(String Message, Object[] Params)
	{
		// A bare null second argument is ambiguous with the (String, Throwable) constructor, so
		// callers must cast it to Object[] or Throwable.
		super(Message, Params);
	}

	public EElLDAPSKeyserverClientError()
	{
		super();
	}

	public EElLDAPSKeyserverClientError(String message, Throwable cause)
	{
		super(message, cause);
	}

	public EElLDAPSKeyserverClientError(Throwable cause)
	{
		super(cause);
	}
}
