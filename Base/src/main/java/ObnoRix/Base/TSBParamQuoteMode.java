package ObnoRix.Base;

/** When a command parameter is put in quotes: never, only when it holds a space or tab, always. */
public enum TSBParamQuoteMode {
	pqmNone,
	pqmWithSpace,
	pqmAll;

	public int fpcOrdinal() {
		return ordinal();
	}
}
