/*
 * Defines the exception thrown for POP3 failures as a thin subclass of EObnoRixError with no
 * fields of its own. It offers the same set of overloads as the IMAP error type, and the compiler
 * picks one from the argument types and their order.
 */
package ObnoRix.Mail;

import ObnoRix.Base.EObnoRixError;

/**
 * Error raised by the POP3 client code. Every constructor only forwards to EObnoRixError,
 * so message building and code storage happen there.
 */
public class EElPOP3Error extends EObnoRixError {
   /**
    * The lone-String overload gives a message with no error code.
    */
   public EElPOP3Error(String AMessage) {
      super(AMessage);
   }

   public EElPOP3Error(int AErrorCode, String AMessage) {
      super(AErrorCode, AMessage);
   }

   /**
    * Two leading ints select this supplementary-code form; (code, "m", 2) would instead reach the
    * format overload taking an int parameter.
    */
   public EElPOP3Error(int AErrorCode, int ASupplErrorCode, String AMessage) {
      super(AErrorCode, ASupplErrorCode, AMessage);
   }

   /**
    * A boolean third argument can only match here, and the flag travels up unchanged.
    */
   public EElPOP3Error(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
      super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
   }

   /**
    * The AMessageFormat overloads pass the format and its parameters up unformatted, and the base
    * class fills them in.
    */
   public EElPOP3Error(int AErrorCode, String AMessageFormat, String Param1) {
      // With null as third argument the compiler resolves to this overload, as the int and boolean
      // siblings of the same arity cannot take null.
      super(AErrorCode, AMessageFormat, Param1);
   }

   public EElPOP3Error(int AErrorCode, String AMessageFormat, int Param1) {
      super(AErrorCode, AMessageFormat, Param1);
   }

   public EElPOP3Error(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElPOP3Error(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElPOP3Error(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElPOP3Error(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
      super(AErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElPOP3Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
   }

   public EElPOP3Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
      // Four int parameters are the most any typed overload carries; beyond that only the Object[]
      // form remains, and it carries no code.
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
   }

   public EElPOP3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
      // The supplementary-code variants exist only for the String, int, (int, int), (int, String)
      // and (String, String) parameter shapes.
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
   }

   public EElPOP3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
   }

   public EElPOP3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElPOP3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
   }

   public EElPOP3Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
   }

   /**
    * Takes the message first and the code second, unlike the overloads that lead with AErrorCode.
    */
   public EElPOP3Error(String Message, int Code) {
      super(Message, Code);
   }

   public EElPOP3Error(String Message, int Code, boolean InsertCodeToErrorMessage) {
      // The flag comes last here, whereas in the code-first boolean overload it follows the
      // message.
      super(Message, Code, InsertCodeToErrorMessage);
   }

   public EElPOP3Error(String Message, Object[] Params) {
      // Passing a bare null as Params is ambiguous with the (String, Throwable) overload and needs
      // a cast.
      super(Message, Params);
   }

   /**
    * Leaves the message and code to the base class defaults.
    */
   public EElPOP3Error() {
   }

   public EElPOP3Error(String message, Throwable cause) {
      super(message, cause);
   }

   public EElPOP3Error(Throwable cause) {
      // A single Throwable resolves here rather than to the String overload.
      super(cause);
   }
}
