package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The frame TElPGPClearTextVerifyingStream.processBlock shares with its nested routines
 * processHeaders and processTextBlock: the stream itself.
 */
final class TSBPGPStreamsProcessBlockVars extends FpcBaseRecordType
{
	TElPGPClearTextVerifyingStream self;
}
