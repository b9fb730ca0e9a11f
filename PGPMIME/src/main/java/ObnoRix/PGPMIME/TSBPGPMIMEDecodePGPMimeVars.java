/*
 * Mutable record of public fields grouping a TElMessagePartHandlerPGPMime reference with header
 * and body charset settings, an options value and a part-handler flag.
 */
package ObnoRix.PGPMIME;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBPGPMIMEDecodePGPMimeVars extends FpcBaseRecordType
{
	public TElMessagePartHandlerPGPMime self;

	public String HeaderCharset;

	public boolean IgnoreHeaderNativeCharset;

	public short AOptions;

	public String BodyCharset;

	public boolean IgnoreBodyNativeCharset;

	public boolean bActivatePartHandlers;

	/**
	 * Sets nothing, so references start null, flags false and AOptions zero.
	 */
	public TSBPGPMIMEDecodePGPMimeVars()
	{
	}

}
