/*
 * Each constructor only picks the matching EObnoRixError constructor, and Java fixes that choice
 * at compile time from the static types and order of the arguments. For example, (int, String,
 * String), (int, String, int) and (int, String, boolean) share a prefix but reach three different
 * superclass constructors. Some of the single-reference overloads also share a parameter shape. A
 * bare null there cannot be resolved, so callers must give it a type.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.EObnoRixError;

/**
 * Common base of EElWebDAVClientError and EElWebDAVServerError, so one catch covers both. Adds no
 * state and forwards every argument to EObnoRixError.
 */
public class EElWebDAVError extends EObnoRixError {

  /**
   * Writing new EElWebDAVError(null) does not compile, because the (Throwable) overload also
   * accepts null. A String-typed variable or a cast is needed to land here.
   */
  public EElWebDAVError(String AMessage) 
  {
    super(AMessage);
  }

  public EElWebDAVError(int AErrorCode, String AMessage) 
  {
    super(AErrorCode, AMessage);
  }

  public EElWebDAVError(int AErrorCode, int ASupplErrorCode, String AMessage) 
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * The third argument here is a boolean flag, while the (int, String, String) overload below
   * reads its third argument as a format parameter. So a String literal such as "true" selects
   * that other constructor.
   */
  public EElWebDAVError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) 
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElWebDAVError(int AErrorCode, String AMessageFormat, String Param1) 
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVError(int AErrorCode, String AMessageFormat, int Param1) 
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVError(int AErrorCode, String AMessageFormat, String Param1, int Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVError(int AErrorCode, String AMessageFormat, int Param1, String Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVError(int AErrorCode, String AMessageFormat, int Param1, int Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVError(int AErrorCode, String AMessageFormat, String Param1, String Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElWebDAVError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * With two leading ints, the second one is ASupplErrorCode. A call of (1, 2, fmt, "x") passes 2
   * as the supplementary code, not as a format parameter.
   */
  public EElWebDAVError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Message then Code, opposite to the (AErrorCode, AMessage) overload. Reversing the arguments
   * still compiles and calls that other constructor.
   */
  public EElWebDAVError(String Message, int Code) 
  {
    super(Message, Code);
  }

  public EElWebDAVError(String Message, int Code, boolean InsertCodeToErrorMessage) 
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * The Params array is handed on as the same reference, not copied.
   */
  public EElWebDAVError(String Message, Object [] Params) 
  {
    super(Message, Params);
  }

  /**
   * Relies on the implicit superclass no-argument constructor. No message, code or cause is
   * passed.
   */
  public EElWebDAVError() 
  {

  }

  /**
   * If the second argument is a bare null, Java cannot choose between this and the (String,
   * Object[]) overload. The call must cast it to Throwable or Object[].
   */
  public EElWebDAVError(String Message, Throwable Cause) 
  {
    super(Message, Cause);
  }

  public EElWebDAVError(Throwable Cause) 
  {
    super(Cause);
  }

}
