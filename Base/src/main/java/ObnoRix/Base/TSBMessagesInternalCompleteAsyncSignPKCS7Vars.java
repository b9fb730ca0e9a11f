package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElMessageSigner.internalCompleteAsyncSignPKCS7 shares with
 * processPreSignedBlob: the input (a buffer or a stream) and where the data of a pre-signed blob
 * lies in it.
 */
final class TSBMessagesInternalCompleteAsyncSignPKCS7Vars extends FpcBaseRecordType
{
	byte[] InBuffer;
	int InStartIndex;
	int InSize;
	TElStream InStream;
	long InCount;
	long DataOffset;
	long DataSize;
}
