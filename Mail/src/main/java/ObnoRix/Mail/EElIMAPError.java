/*
 * Defines the exception thrown for IMAP failures as a thin subclass of EObnoRixError that holds no
 * fields of its own. Its overloads combine an error code, an optional supplementary code, a
 * message or format string and up to four typed parameters, and Java picks the overload purely
 * from the types and order of the arguments.
 */
package ObnoRix.Mail;

import ObnoRix.Base.EObnoRixError;

/**
 * Error raised by the IMAP client code. Every constructor only forwards to EObnoRixError,
 * so message building and code storage happen there.
 */
public class EElIMAPError extends EObnoRixError {
   /**
    * This is the only overload taking a lone String, so a call with one text argument resolves
    * here and supplies no code.
    */
   public EElIMAPError(String AMessage) {
      super(AMessage);
   }

   public EElIMAPError(int AErrorCode, String AMessage) {
      super(AErrorCode, AMessage);
   }

   /**
    * A call such as (1, 2, "m") lands here because the second argument is an int; written as (1,
    * "m", 2) it selects the format overload with an int Param1 instead.
    */
   public EElIMAPError(int AErrorCode, int ASupplErrorCode, String AMessage) {
      super(AErrorCode, ASupplErrorCode, AMessage);
   }

   /**
    * A literal true or false as third argument selects this overload, since no format overload
    * takes a boolean.
    */
   public EElIMAPError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
      super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
   }

   /**
    * The AMessageFormat overloads pass the format and its parameters up unformatted, and the base
    * class fills them in.
    */
   public EElIMAPError(int AErrorCode, String AMessageFormat, String Param1) {
      // A null third argument resolves here, because the int and boolean overloads of the same
      // arity cannot take null.
      super(AErrorCode, AMessageFormat, Param1);
   }

   public EElIMAPError(int AErrorCode, String AMessageFormat, int Param1) {
      super(AErrorCode, AMessageFormat, Param1);
   }

   public EElIMAPError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElIMAPError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElIMAPError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElIMAPError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElIMAPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
   }

   /**
    * Integer parameters stop at four; the Object[] overload accepts any number of parameters but
    * takes no error code.
    */
   public EElIMAPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
   }

   public EElIMAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
      // Adds ASupplErrorCode as the second argument, but only five of the eight format shapes
      // above have such a variant; (String, int) and the three- and four-int shapes do not.
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
   }

   public EElIMAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
   }

   public EElIMAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElIMAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElIMAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
   }

   /**
    * Takes the message first and the code second. raiseInvalidStateError uses this form with
    * SB_IMAP_ERROR_INVALID_STATE after formatting the text itself.
    */
   public EElIMAPError(String Message, int Code) {
      super(Message, Code);
   }

   public EElIMAPError(String Message, int Code, boolean InsertCodeToErrorMessage) {
      super(Message, Code, InsertCodeToErrorMessage);
   }

   /**
    * A bare null for Params does not compile without a cast, because the (String, Throwable)
    * overload also accepts it.
    */
   public EElIMAPError(String Message, Object[] Params) {
      super(Message, Params);
   }

   /**
    * Leaves the message and code to the base class defaults.
    */
   public EElIMAPError() {
   }

   public EElIMAPError(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * A single Throwable resolves here rather than to the String form, so a caught exception can be
    * passed on without writing a message.
    */
   public EElIMAPError(Throwable cause) {
      super(cause);
   }
}
