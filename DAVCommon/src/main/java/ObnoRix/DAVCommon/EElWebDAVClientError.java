/*
 * Defines the client-side WebDAV error as a subclass of EElWebDAVError, adding no fields or
 * methods. Every constructor except the no-argument one passes its arguments unchanged to the
 * matching EElWebDAVError constructor, so message text, codes and causes are stored and formatted
 * by the superclass chain. The overloads follow the same pattern as EElVCardCalError: plain
 * message, code with message or format plus int or String parameters, a supplementary code as
 * second argument, message-first forms, an Object array and Throwable causes.
 */
package ObnoRix.DAVCommon;

public class EElWebDAVClientError extends EElWebDAVError {

  public EElWebDAVClientError(String AMessage) 
  {
    super(AMessage);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessage) 
  {
    super(AErrorCode, AMessage);
  }

  /**
   * When two ints come before the String, the second int is the supplementary code; (4, "x", 9)
   * would instead reach the format constructor that takes an int parameter.
   */
  public EElWebDAVClientError(int AErrorCode, int ASupplErrorCode, String AMessage) 
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) 
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessageFormat, String Param1) 
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessageFormat, int Param1) 
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessageFormat, int Param1, String Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessageFormat, String Param1, String Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElWebDAVClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElWebDAVClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElWebDAVClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElWebDAVClientError(String Message, int Code) 
  {
    super(Message, Code);
  }

  public EElWebDAVClientError(String Message, int Code, boolean InsertCodeToErrorMessage) 
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Takes the format parameters as one array, for counts or type mixes that the fixed overloads
   * lack, such as three String values.
   */
  public EElWebDAVClientError(String Message, Object [] Params) 
  {
    super(Message, Params);
  }

  /**
   * There is no explicit super call, so EElWebDAVError's no-argument constructor runs implicitly.
   */
  public EElWebDAVClientError() 
  {

  }

  public EElWebDAVClientError(String Message, Throwable Cause) 
  {
    super(Message, Cause);
  }

  public EElWebDAVClientError(Throwable Cause) 
  {
    super(Cause);
  }

}
