/*
 * Gives identity provider code its own exception type, so callers can catch these failures apart
 * from other EElSAMLError errors while building them in the same ways. The overloads fall into
 * groups: a plain message, a message with an error code and optionally a supplementary code, a
 * format string with typed parameters, a parameter array, and forms that carry a cause.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.SAMLCommon.EElSAMLError;

/**
 * Error type for identity provider failures. Every constructor passes its arguments to
 * EElSAMLError unchanged, so message formatting, parameter substitution and insertion of the error
 * code into the text all follow that class.
 */
public class EElSAMLIDPError extends EElSAMLError
   {
public EElSAMLIDPError (String AMessage)
  {
  super(AMessage);
  }

/**
 * The code comes before the message here. The (String, int) form further down takes the same two
 * types in the opposite order, and that order alone picks the overload.
 */
public EElSAMLIDPError (int AErrorCode, String AMessage)
  {
  super(AErrorCode, AMessage);
  }

/**
 * The supplementary code follows the main one. Both are ints, so a call with the two swapped still
 * compiles.
 */
public EElSAMLIDPError (int AErrorCode, int ASupplErrorCode, String AMessage)
  {
  super(AErrorCode, ASupplErrorCode, AMessage);
  }

public EElSAMLIDPError (int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
  super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

/**
 * The typed overloads from here cover every int and String mix for one or two parameters. Three or
 * four parameters are accepted only as ints.
 */
public EElSAMLIDPError (int AErrorCode, String AMessageFormat,
						String Param1)
  {
  super(AErrorCode, AMessageFormat, Param1);
  }

public EElSAMLIDPError (int AErrorCode, String AMessageFormat,
						int Param1)
  {
  super(AErrorCode, AMessageFormat, Param1);
  }

public EElSAMLIDPError (int AErrorCode, String AMessageFormat,
						String Param1, int Param2)
  {
  super(AErrorCode, AMessageFormat, Param1, Param2);
  }

public EElSAMLIDPError (int AErrorCode, String AMessageFormat,
						int Param1, String Param2)
  {
  super(AErrorCode, AMessageFormat, Param1, Param2);
  }

public EElSAMLIDPError (int AErrorCode, String AMessageFormat,
						int Param1, int Param2)
  {
  super(AErrorCode, AMessageFormat, Param1, Param2);
  }

public EElSAMLIDPError (int AErrorCode, String AMessageFormat,
						String Param1, String Param2)
  {
  super(AErrorCode, AMessageFormat, Param1, Param2);
  }

public EElSAMLIDPError (int AErrorCode, String AMessageFormat,
						int Param1, int Param2, int Param3)
  {
  super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

public EElSAMLIDPError (int AErrorCode, String AMessageFormat,
						int Param1, int Param2, int Param3, int Param4)
  {
  super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

/**
 * The supplementary-code format forms have no String-then-int pair. Such a call must use another
 * overload or the array form.
 */
public EElSAMLIDPError (int AErrorCode, int ASupplErrorCode, String AMessageFormat,
						String Param1)
  {
  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

public EElSAMLIDPError (int AErrorCode, int ASupplErrorCode, String AMessageFormat,
						int Param1)
  {
  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

public EElSAMLIDPError (int AErrorCode, int ASupplErrorCode, String AMessageFormat,
						int Param1, int Param2)
  {
  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

public EElSAMLIDPError (int AErrorCode, int ASupplErrorCode, String AMessageFormat,
						int Param1, String Param2)
  {
  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

public EElSAMLIDPError (int AErrorCode, int ASupplErrorCode, String AMessageFormat,
						String Param1, String Param2)
  {
  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

public EElSAMLIDPError (String Message, int Code)
  {
  super(Message, Code);
  }

public EElSAMLIDPError (String Message, int Code, boolean InsertCodeToErrorMessage)
  {
  super(Message, Code, InsertCodeToErrorMessage);
  }

/**
 * This is the only form that takes parameters as an array, for counts or type mixes the typed
 * overloads lack.
 */
public EElSAMLIDPError (String Message, Object[] Params)
  {
  super(Message, Params);
  }

/**
 * Relies on the no-argument constructor of EElSAMLError.
 */
public EElSAMLIDPError()
  {
  }

/**
 * These two forms keep a cause, so the original exception stays reachable through the chain.
 */
public EElSAMLIDPError(String AMessage, Throwable Cause) {
	super(AMessage, Cause);
}

public EElSAMLIDPError(Throwable Cause) {
	super(Cause);
}


}
