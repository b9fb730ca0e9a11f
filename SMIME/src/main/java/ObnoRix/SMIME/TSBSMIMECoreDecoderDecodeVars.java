/*
 * Plain record whose public fields are read and written directly. CertStorages is the only field
 * given a value here, a two-slot array of certificate storages with both slots null; the other
 * fields start at Java defaults.
 */
package ObnoRix.SMIME;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElMessagePart;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElMessagePartHandlerSMime.decoderDecode shares with its nested routines.
 */
final class TSBSMIMECoreDecoderDecodeVars extends FpcBaseRecordType
{
	public TSBSMIMECoreDecoderDecodeVars ()
	{
	}



	public boolean bIsCertStorages;
	public TElMessagePartHandlerSMime self;
	public TElMessagePart fElMessagePart;
	public TAnsiStringMIMEStream msgBody;
	public TAnsiStringMIMEStream msgBody64;
	public byte[] Tmp;
	public TElBase64Stream smBase64Encoder;
	/**
	 * Both slots start null, and the array length is fixed at 2.
	 */
	public TElCustomCertStorage[] CertStorages = new TElCustomCertStorage[2];
	public TElMessagePartHandlerSMime RootHandler;
	public java.lang.String HeaderCharset;
	public boolean IgnoreHeaderNativeCharset;
	public short AOptions;
	public java.lang.String BodyCharset;
	public boolean IgnoreBodyNativeCharset;
	public boolean bActivatePartHandlers;
	public java.lang.String ACharset;

}
