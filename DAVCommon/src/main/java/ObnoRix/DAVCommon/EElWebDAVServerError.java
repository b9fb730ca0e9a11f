/*
 * Each constructor that takes arguments hands them on to the EElWebDAVError constructor with the
 * same parameter list. The overloads differ only in the types and order of their parameters, and
 * the call site's static argument types bind one of them at compile time. Whether a parameter is
 * an int or a String, and where the message string sits, decide which superclass constructor
 * receives the call. Calls that pass a bare null where two reference overloads overlap do not
 * compile without a cast.
 */
package ObnoRix.DAVCommon;

/**
 * Server-side subtype of EElWebDAVError, caught by any handler for EElWebDAVError. Adds no state;
 * each constructor forwards its arguments unchanged.
 */
public class EElWebDAVServerError extends EElWebDAVError {

  /**
   * new EElWebDAVServerError(null) is ambiguous, because the (Throwable) overload also takes null.
   * It needs a cast to String or to Throwable.
   */
  public EElWebDAVServerError(String AMessage) 
  {
    super(AMessage);
  }

  public EElWebDAVServerError(int AErrorCode, String AMessage) 
  {
    super(AErrorCode, AMessage);
  }

  public EElWebDAVServerError(int AErrorCode, int ASupplErrorCode, String AMessage) 
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * Only the boolean third argument separates this from the (int, String, String) and (int,
   * String, int) overloads. A quoted "false" would bind to the String one.
   */
  public EElWebDAVServerError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) 
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElWebDAVServerError(int AErrorCode, String AMessageFormat, String Param1) 
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVServerError(int AErrorCode, String AMessageFormat, int Param1) 
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVServerError(int AErrorCode, String AMessageFormat, String Param1, int Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVServerError(int AErrorCode, String AMessageFormat, int Param1, String Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Both trailing parameters are Strings. Supplying an int for either of them picks one of the
   * mixed (String, int), (int, String) or (int, int) overloads above instead.
   */
  public EElWebDAVServerError(int AErrorCode, String AMessageFormat, String Param1, String Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElWebDAVServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * ASupplErrorCode travels alongside AErrorCode. Param1 is named as a parameter of
   * AMessageFormat.
   */
  public EElWebDAVServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * (Message, Code) order. The (int, String) overload also exists, so swapped arguments compile
   * and pick that one.
   */
  public EElWebDAVServerError(String Message, int Code) 
  {
    super(Message, Code);
  }

  /**
   * The parameter types are the same as the (int, String, boolean) overload, only in a different
   * order. ("msg", 5, true) lands here, while (5, "msg", true) lands there.
   */
  public EElWebDAVServerError(String Message, int Code, boolean InsertCodeToErrorMessage) 
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * The (String, Throwable) overload also takes a reference as its second argument. A bare null
   * there is therefore ambiguous and must be cast to Object[] or Throwable.
   */
  public EElWebDAVServerError(String Message, Object [] Params) 
  {
    super(Message, Params);
  }

  /**
   * The superclass no-argument constructor runs implicitly, and no message or code is set here.
   */
  public EElWebDAVServerError() 
  {

  }

  public EElWebDAVServerError(String Message, Throwable Cause) 
  {
    super(Message, Cause);
  }

  /**
   * A Throwable-typed argument binds here even when its runtime value is null. An untyped null
   * literal matches (String AMessage) as well and fails to compile.
   */
  public EElWebDAVServerError(Throwable Cause) 
  {
    super(Cause);
  }

}
