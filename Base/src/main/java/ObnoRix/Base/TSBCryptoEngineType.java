package ObnoRix.Base;

/** What a crypto provider manager runs on: the default engines, or only FIPS-approved ones. */
public enum TSBCryptoEngineType {
	cetDefault,
	cetFIPS;

	public int fpcOrdinal() {
		return ordinal();
	}
}
