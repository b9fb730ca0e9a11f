package ObnoRix.Base;

/**
 * How a batch operation on several items treats a failed item: try all items and report failure,
 * stop at the first failure, or ignore failures.
 */
public enum TSBOperationErrorHandling {
	oehTryAllItems,
	oehStopOnFailure,
	oehIgnoreErrors;

	public int fpcOrdinal() {
		return ordinal();
	}
}
