/*
 * Gathers the working state of one decode in a single mutable record: the message part, plain and
 * base64 body streams, a base64 encoder, charset choices and certificate storages.
 */
package ObnoRix.SMIMECAdES;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElMessagePart;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElMessagePartHandlerSMimeCAdES.decoderDecode shares with its nested routines.
 */
final class TSBSMIMECAdESDecoderDecodeVars extends FpcBaseRecordType
{
    public boolean bIsCertStorages;
    public TElMessagePartHandlerSMimeCAdES self;
    public TElMessagePart fElMessagePart;
    public TAnsiStringMIMEStream msgBody;
    public TAnsiStringMIMEStream msgBody64;
    public byte [] Tmp;
    public TElBase64Stream smBase64Encoder;
    /**
     * Always holds two storage slots, both null until filled, so code can index 0 and 1 without a
     * length check.
     */
    public TElCustomCertStorage [] CertStorages = new TElCustomCertStorage [2];
    public TElMessagePartHandlerSMimeCAdES RootHandler;
    public String HeaderCharset;
    public String BodyCharset;
    public short AOptions;
    public boolean IgnoreHeaderNativeCharset;
    public boolean IgnoreBodyNativeCharset;
    public boolean bActivatePartHandlers;

}
