/*
 * Exception type for the storage layer that offers the same constructor set as EObnoRixError.
 * Callers can raise it with a plain message, a primary and supplementary code, a format with int
 * or String parameters, an Object array, or a wrapped cause. Java chooses the overload at compile
 * time from the argument types and their order. Nothing here keeps state or needs calls in a set
 * order.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * Every constructor forwards its arguments unchanged to EObnoRixError, so message
 * formatting and code handling live there.
 */
public class EElAWSS3DataStorageError extends EObnoRixError
{

  /**
   * A bare null argument does not compile here, because it matches both this String overload and
   * the Throwable one at the end; cast it to choose one.
   */
  public EElAWSS3DataStorageError(String AMessage)
  {
    super(AMessage);
  }

  public EElAWSS3DataStorageError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  /**
   * Argument order tells this apart from the format overloads: (1, 2, "s") lands here with 2 as
   * the supplementary code, while (1, "s", "t") reaches the (int, String, String) form.
   */
  public EElAWSS3DataStorageError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElAWSS3DataStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElAWSS3DataStorageError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  /**
   * The type of the third argument picks the overload: (4, "f", 7) comes here, while (4, "f", "7")
   * goes to the String Param1 version above.
   */
  public EElAWSS3DataStorageError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElAWSS3DataStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3DataStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3DataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3DataStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3DataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElAWSS3DataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElAWSS3DataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElAWSS3DataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElAWSS3DataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3DataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3DataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * The message comes first here, the reverse of the (int, String) overload: ("x", 3) selects this
   * one and (3, "x") selects the AErrorCode form.
   */
  public EElAWSS3DataStorageError(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElAWSS3DataStorageError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * A bare null second argument is ambiguous between this Object[] form and the (String,
   * Throwable) form, so callers must cast it.
   */
  public EElAWSS3DataStorageError(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  public EElAWSS3DataStorageError()
  {
    super();
  }

  public EElAWSS3DataStorageError(String message, Throwable cause)
  {
    super(message, cause);
  }

  public EElAWSS3DataStorageError(Throwable cause)
  {
    super(cause);
  }
}


/* EElAWSS3DataStorageError */
