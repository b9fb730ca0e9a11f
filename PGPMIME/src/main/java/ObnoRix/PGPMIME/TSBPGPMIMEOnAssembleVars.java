/*
 * Mutable record of public fields grouping a TElMessagePartHandlerPGPMime reference, a destination
 * MIME stream, a charset and a header encoding.
 */
package ObnoRix.PGPMIME;

import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElHeaderEncoding;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBPGPMIMEOnAssembleVars extends FpcBaseRecordType
{
	public TElMessagePartHandlerPGPMime self;

	public TAnsiStringMIMEStream Destination;

	public String Charset;

	/**
	 * Unlike the other fields, this one starts non-null, as heAutoDetect.
	 */
	public TElHeaderEncoding HeaderEncoding = TElHeaderEncoding.heAutoDetect;

	public TSBPGPMIMEOnAssembleVars()
	{
	}

}
