/*
 * Exception class for S3 operations that gives callers every constructor shape EObnoRixError
 * accepts. These include message only, error and supplementary codes, format strings with up to
 * four parameters, Object-array parameters and a chained Throwable. Overload choice depends only
 * on the static types and order of the arguments. The class adds no fields, so an instance carries
 * only what the superclass stores.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * Pure pass-through subclass: each constructor hands its arguments straight to
 * EObnoRixError.
 */
public class EElAWSS3Error extends EObnoRixError
{

  /**
   * Calling this with a literal null fails to compile, since the Throwable overload matches
   * equally well; a cast such as (String) null resolves it.
   */
  public EElAWSS3Error(String AMessage)
  {
    super(AMessage);
  }

  public EElAWSS3Error(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  public EElAWSS3Error(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElAWSS3Error(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElAWSS3Error(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  /**
   * (2, "f", 5) binds here, but (2, 3, "f") binds to the (int, int, String) overload, with 3 taken
   * as the supplementary code instead of a parameter.
   */
  public EElAWSS3Error(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElAWSS3Error(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3Error(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3Error(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3Error(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElAWSS3Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * A supplementary code sits between the primary code and the format: (1, 9, "f", "a") comes
   * here, while (1, "f", "a", "b") matches the two-String-parameter form.
   */
  public EElAWSS3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElAWSS3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElAWSS3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAWSS3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Order decides the overload: ("m", 7) reaches this one, while (7, "m") reaches the (int
   * AErrorCode, String AMessage) constructor.
   */
  public EElAWSS3Error(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElAWSS3Error(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Passing null as the second argument needs a cast, because it fits both this Object[] overload
   * and the (String, Throwable) one.
   */
  public EElAWSS3Error(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  public EElAWSS3Error()
  {
    super();
  }

  public EElAWSS3Error(String message, Throwable cause)
  {
    super(message, cause);
  }

  public EElAWSS3Error(Throwable cause)
  {
    super(cause);
  }
}


/* EElAWSS3Error */
