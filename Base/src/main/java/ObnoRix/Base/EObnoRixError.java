package ObnoRix.Base;

/** The base of the library's errors; ErrorCode is 0 unless the raiser gives one. */
public class EObnoRixError extends RuntimeException {
	protected int FErrorCode;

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
		this(ErrorCode, Message);
	}

	public int getErrorCode() {
		return FErrorCode;
	}
}
