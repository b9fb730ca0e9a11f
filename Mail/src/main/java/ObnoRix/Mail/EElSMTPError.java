/*
 * Defines the exception thrown for SMTP failures as a thin subclass of EElSSLCmdClientError rather
 * than EObnoRixError, which sets it apart from the IMAP and POP3 error types. Its overloads match
 * theirs in shape and order, and each one passes its arguments unchanged to that parent.
 */
package ObnoRix.Mail;

import ObnoRix.SSLClient.EElSSLCmdClientError;

/**
 * Error raised by the SMTP client code. It derives from EElSSLCmdClientError, so handlers for that
 * type also catch SMTP errors.
 */
public class EElSMTPError extends EElSSLCmdClientError {
   /**
    * One String argument resolves only here, and no error code is supplied.
    */
   public EElSMTPError(String AMessage) {
      super(AMessage);
   }

   public EElSMTPError(int AErrorCode, String AMessage) {
      super(AErrorCode, AMessage);
   }

   /**
    * A call written as (1, 2, "m") comes here, while (1, "m", 2) resolves to the format overload
    * with an int parameter.
    */
   public EElSMTPError(int AErrorCode, int ASupplErrorCode, String AMessage) {
      super(AErrorCode, ASupplErrorCode, AMessage);
   }

   /**
    * Only this overload accepts a boolean third argument, so a literal flag can never be mistaken
    * for a format parameter.
    */
   public EElSMTPError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
      super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
   }

   /**
    * The AMessageFormat overloads pass the format and its parameters up unformatted, and the base
    * class fills them in.
    */
   public EElSMTPError(int AErrorCode, String AMessageFormat, String Param1) {
      // A null third argument compiles to this overload, because neither an int nor a boolean
      // parameter can take null.
      super(AErrorCode, AMessageFormat, Param1);
   }

   public EElSMTPError(int AErrorCode, String AMessageFormat, int Param1) {
      super(AErrorCode, AMessageFormat, Param1);
   }

   public EElSMTPError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElSMTPError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElSMTPError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElSMTPError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElSMTPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
   }

   public EElSMTPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
      // This is the longest typed parameter list, at four ints; text needing more values must go
      // through the Object[] overload, which takes no code.
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
   }

   public EElSMTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
      // Five parameter shapes have a supplementary-code variant: String, int, (int, int), (int,
      // String) and (String, String).
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
   }

   public EElSMTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
   }

   public EElSMTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElSMTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElSMTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
   }

   /**
    * Takes the message first and the code second, unlike the overloads that lead with AErrorCode.
    */
   public EElSMTPError(String Message, int Code) {
      super(Message, Code);
   }

   public EElSMTPError(String Message, int Code, boolean InsertCodeToErrorMessage) {
      // In this overload the flag follows the code, not the message as in the code-first boolean
      // overload.
      super(Message, Code, InsertCodeToErrorMessage);
   }

   public EElSMTPError(String Message, Object[] Params) {
      // A bare null for Params is ambiguous with the (String, Throwable) overload and requires a
      // cast.
      super(Message, Params);
   }

   /**
    * Leaves the message and code to the base class defaults.
    */
   public EElSMTPError() {
   }

   public EElSMTPError(String message, Throwable cause) {
      super(message, cause);
   }

   public EElSMTPError(Throwable cause) {
      // A lone Throwable selects this overload instead of the String one.
      super(cause);
   }
}
