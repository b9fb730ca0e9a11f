/*
 * Unchecked base error that carries a main error code and a supplementary one, both 0 by default.
 * Every coded constructor ends in the (ErrorCode, Message) form, which alone sets FErrorCode, and
 * the supplementary forms then set FSupplErrorCode on top. Formatted forms build the message with
 * SBStrUtils.format first and then chain, so formatting happens before any code is stored.
 */
package ObnoRix.Base;

/** The base of the library's errors; ErrorCode is 0 unless the raiser gives one. */
public class EObnoRixError extends RuntimeException {
	/**
	 * Set only through the (ErrorCode, Message) constructor, which every coded form reaches by
	 * chaining.
	 */
	protected int FErrorCode;
	/**
	 * Stays 0 unless one of the constructors taking SupplErrorCode is used.
	 */
	protected int FSupplErrorCode;

	public EObnoRixError() {
		super();
	}

	public EObnoRixError(String Message) {
		super(Message);
	}

	public EObnoRixError(int ErrorCode, String Message) {
		super(Message);
		FErrorCode = ErrorCode;
	}

	public EObnoRixError(String Message, int ErrorCode) {
		// Gives the same result as the other order: ("Timeout", 10060) yields code 10060 and
		// message "Timeout".
		this(ErrorCode, Message);
	}

	/** With InsertCodeToMessage the message reads "Error <code>: <message>". */
	public EObnoRixError(int ErrorCode, String Message, boolean InsertCodeToMessage) {
		// For (5, "Bad key", true) the message becomes "Error 5: Bad key" and the code 5; with
		// false the message stays "Bad key".
		this(ErrorCode, InsertCodeToMessage ? "Error " + ErrorCode + ": " + Message : Message);
	}

	public EObnoRixError(String Message, int ErrorCode, boolean InsertCodeToMessage) {
		this(ErrorCode, Message, InsertCodeToMessage);
	}

	/** ASupplErrorCode is a second code kept next to the main one. */
	public EObnoRixError(int ErrorCode, int SupplErrorCode, String Message) {
		// Main code and message are set first, then the supplementary code, so both end up set.
		this(ErrorCode, Message);
		FSupplErrorCode = SupplErrorCode;
	}

	/** The forms with parameters fill the message as Pascal's Format does. */
	public EObnoRixError(String MessageFormat, Object[] Params) {
		// This form has no code argument, so the error code stays 0.
		this(SBStrUtils.format(MessageFormat, Params));
	}

	public EObnoRixError(int ErrorCode, String MessageFormat, String Param1) {
		this(ErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1 }));
	}

	public EObnoRixError(int ErrorCode, String MessageFormat, int Param1) {
		this(ErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1 }));
	}

	public EObnoRixError(int ErrorCode, String MessageFormat, String Param1, int Param2) {
		this(ErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(int ErrorCode, String MessageFormat, int Param1, String Param2) {
		this(ErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(int ErrorCode, String MessageFormat, int Param1, int Param2) {
		this(ErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(int ErrorCode, String MessageFormat, String Param1, String Param2) {
		this(ErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(int ErrorCode, String MessageFormat, int Param1, int Param2, int Param3) {
		this(ErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1, Param2, Param3 }));
	}

	public EObnoRixError(int ErrorCode, String MessageFormat, int Param1, int Param2, int Param3, int Param4) {
		this(ErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1, Param2, Param3, Param4 }));
	}

	public EObnoRixError(int ErrorCode, int SupplErrorCode, String MessageFormat, String Param1) {
		this(ErrorCode, SupplErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1 }));
	}

	public EObnoRixError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1) {
		this(ErrorCode, SupplErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1 }));
	}

	public EObnoRixError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1, int Param2) {
		this(ErrorCode, SupplErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1, String Param2) {
		this(ErrorCode, SupplErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(int ErrorCode, int SupplErrorCode, String MessageFormat, String Param1, String Param2) {
		this(ErrorCode, SupplErrorCode, SBStrUtils.format(MessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(String Message, Throwable Cause) {
		// The cause forms set neither code, so both stay 0.
		super(Message, Cause);
	}

	public EObnoRixError(Throwable Cause) {
		// With only a cause, Throwable takes the cause's toString() as the message, or null for a
		// null cause.
		super(Cause);
	}

	public int getErrorCode() {
		// Returns 0 for errors made without a code, such as those from the message-only forms.
		return FErrorCode;
	}
}
