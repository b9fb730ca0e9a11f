package ObnoRix.Cloud;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElAWSS3DataStorage extends TElCustomDataStorage 
{
    protected TSBAWSProtocol FProtocol;
    protected TSBAWSAuthType FAuthType;
    protected String FKeyID;
    protected String FAccessKey;
    protected String FSecurityToken;
    protected boolean FUseSSL;
    protected TElMemoryStream FOutputStream;
    protected TElHTTPSClient FHTTPClient;
    protected TElStringList FAWSHeaders;
    protected boolean FUseCRCCheck;
    protected boolean FUseDelayedPut;
    protected boolean FUseURLEncoding;
    protected boolean FUseVersion4Signatures;
    protected int FVersion4SignatureHashAlgorithm;
    protected byte[] FLastV4SigHash;
    protected String FSecMetadataID;
    protected int FOptions;
    protected long FMultipartUploadPartSize;
    protected long FMultipartUploadThreshold;
    protected long FProxyProcessed;
    protected long FProxyTotal;
    protected TSBDataStorageProgressFunc FProxyCurrProgressFunc;
    protected int FRetryCount;
    protected TSBAWSS3BucketAccessType FBucketAccessType;
    protected TSBAWSS3BeforeRequestSigningEvent FOnBeforeRequestSigning;
    protected String FBaseURL;
    protected String FRegionID;
    protected TSBAWSS3Region FRegion;

    protected final void prepareHTTPRequest(String Meth, String Bucket, String ResourceID, String SubResource, String ContentType, String ContentMD5, byte[] ContentV4SigHash, TElStringList Headers, boolean UseV4Signature, TElStream OutputStream)
    {
        String signature = "";
        String AuthHeader = "";
        String HexSigHash = "";
        int I = 0;
        
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltCloud))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        if (FHTTPClient != null)
        {
            FHTTPClient.setMaxRedirections(3);
            FHTTPClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
            FAWSHeaders.clear();
            ((TElHTTPParams)(FHTTPClient.getRequestParameters())).setDate(SBUtils.utcNow());
            ((TElHTTPParams)(FHTTPClient.getRequestParameters())).setContentType(ContentType);
            ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().clear();
            if (!UseV4Signature)
                FLastV4SigHash = new byte [0];
            else
            {
                HexSigHash = SBStrUtils.stringToLower(SBUtils.binaryToString(ContentV4SigHash));
                ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add("" + SBUtils.dateTimeToGeneralizedTime(((TElHTTPParams)(FHTTPClient.getRequestParameters())).getDate(), ""));
                ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add(getV4SigHashAlgName(FVersion4SignatureHashAlgorithm) + ": " + HexSigHash);
                FLastV4SigHash = SBUtils.cloneArray(ContentV4SigHash);
            }

            if (Headers != null)
                for (I = 0; I < Headers.getCount(); I++)
                {
                    ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add(Headers.getString(I));
                }
            
            if ((FSecurityToken == null ? 0 : FSecurityToken.length()) > 0)
                ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add("x-amz-security-token: " + FSecurityToken);
            
            if (!UseV4Signature)
            {
                if (FOnBeforeRequestSigning.method.code != null)
                    FOnBeforeRequestSigning.invoke(this, FHTTPClient);
                signature = calculateSignature(Meth, Bucket, ResourceID, SubResource, ContentMD5);
                AuthHeader = "" + FKeyID + ":" + signature;
                ((TElHTTPCustomRequestParams)(FHTTPClient.getRequestParameters())).setAuthorization(AuthHeader);
                
                FHTTPClient.setOnPreparedHeaders(new TSBHTTPHeadersEvent(this, "handleHTTPClientPreparedHeadersDummy", new Class[] {TObject.class, TElStringList.class}));
            }
            else
            {
                ((TElHTTPCustomRequestParams)(FHTTPClient.getRequestParameters())).setAuthorization("");
                FHTTPClient.setOnPreparedHeaders(new TSBHTTPHeadersEvent(this, "handleHTTPClientPrepareHeadersForV4Signing", new Class[] {TObject.class, TElStringList.class}));
                FHTTPClient.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
            }

            FOutputStream.setLength(0L);
            if (OutputStream != null)
                FHTTPClient.setOutputStream(OutputStream);
            else
                FHTTPClient.setOutputStream(FOutputStream);
        }
        else
            throw new EElAWSS3Error(129039, "HTTP client not found");
    }

    protected final void finalizeHTTPRequest()
    {
        int I = 0;
        
        if (FHTTPClient.getOutputStream() != null)
            FHTTPClient.getOutputStream().setPosition(0L);
        
        for (I = 0; I < FHTTPClient.getResponseHeaders().getCount(); I++)
        {
            if (SBStrUtils.stringStartsWith(FHTTPClient.getResponseHeaders().getString(I), ""))
                FAWSHeaders.add(FHTTPClient.getResponseHeaders().getString(I));
        }
        try 
        {
            ((TElCustomSimpleSSLClient)(FHTTPClient)).close(true);
        }
        catch (Exception e) 
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }

    }
    static byte[] calculateAuthValueV4$$372$SHA256_EMPTY = new byte[32];
    static String calculateAuthValueV4$$372$SHA256_ID;
    static String calculateAuthValueV4$$372$XAMZDATEPREFIX;
    static byte[] getEmptyDataV4SigHash$$373$SHA256_EMPTY = new byte[32];
    static char[] validateBucketName$$380$AlphabetBase = new char [36];
    static char[] validateBucketName$$380$AlphabetBaseExt = new char [62];
    static char[] validateBucketName$$380$AlphabetEx = new char [2];
    
    static char[] composeResourceURL$$407$UPPERCASE_ALPHABET = new char [26];

    static {
        system.fpc_tcon_byte_array_from_string("", calculateAuthValueV4$$372$SHA256_EMPTY, 0, 32);
        calculateAuthValueV4$$372$SHA256_ID = "AWS4-HMAC-SHA256";
        calculateAuthValueV4$$372$XAMZDATEPREFIX = "";
        system.fpc_tcon_byte_array_from_string("", getEmptyDataV4SigHash$$373$SHA256_EMPTY, 0, 32);
        validateBucketName$$380$AlphabetBase[0] = (char)97;
        validateBucketName$$380$AlphabetBase[1] = (char)98;
        validateBucketName$$380$AlphabetBase[2] = (char)99;
        validateBucketName$$380$AlphabetBase[3] = (char)100;
        validateBucketName$$380$AlphabetBase[4] = (char)101;
        validateBucketName$$380$AlphabetBase[5] = (char)102;
        validateBucketName$$380$AlphabetBase[6] = (char)103;
        validateBucketName$$380$AlphabetBase[7] = (char)104;
        validateBucketName$$380$AlphabetBase[8] = (char)105;
        validateBucketName$$380$AlphabetBase[9] = (char)106;
        validateBucketName$$380$AlphabetBase[10] = (char)107;
        validateBucketName$$380$AlphabetBase[11] = (char)108;
        validateBucketName$$380$AlphabetBase[12] = (char)109;
        validateBucketName$$380$AlphabetBase[13] = (char)110;
        validateBucketName$$380$AlphabetBase[14] = (char)111;
        validateBucketName$$380$AlphabetBase[15] = (char)112;
        validateBucketName$$380$AlphabetBase[16] = (char)113;
        validateBucketName$$380$AlphabetBase[17] = (char)114;
        validateBucketName$$380$AlphabetBase[18] = (char)115;
        validateBucketName$$380$AlphabetBase[19] = (char)116;
        validateBucketName$$380$AlphabetBase[20] = (char)117;
        validateBucketName$$380$AlphabetBase[21] = (char)118;
        validateBucketName$$380$AlphabetBase[22] = (char)119;
        validateBucketName$$380$AlphabetBase[23] = (char)120;
        validateBucketName$$380$AlphabetBase[24] = (char)121;
        validateBucketName$$380$AlphabetBase[25] = (char)122;
        validateBucketName$$380$AlphabetBase[26] = (char)48;
        validateBucketName$$380$AlphabetBase[27] = (char)49;
        validateBucketName$$380$AlphabetBase[28] = (char)50;
        validateBucketName$$380$AlphabetBase[29] = (char)51;
        validateBucketName$$380$AlphabetBase[30] = (char)52;
        validateBucketName$$380$AlphabetBase[31] = (char)53;
        validateBucketName$$380$AlphabetBase[32] = (char)54;
        validateBucketName$$380$AlphabetBase[33] = (char)55;
        validateBucketName$$380$AlphabetBase[34] = (char)56;
        validateBucketName$$380$AlphabetBase[35] = (char)57;
        validateBucketName$$380$AlphabetBaseExt[0] = (char)97;
        validateBucketName$$380$AlphabetBaseExt[1] = (char)98;
        validateBucketName$$380$AlphabetBaseExt[2] = (char)99;
        validateBucketName$$380$AlphabetBaseExt[3] = (char)100;
        validateBucketName$$380$AlphabetBaseExt[4] = (char)101;
        validateBucketName$$380$AlphabetBaseExt[5] = (char)102;
        validateBucketName$$380$AlphabetBaseExt[6] = (char)103;
        validateBucketName$$380$AlphabetBaseExt[7] = (char)104;
        validateBucketName$$380$AlphabetBaseExt[8] = (char)105;
        validateBucketName$$380$AlphabetBaseExt[9] = (char)106;
        validateBucketName$$380$AlphabetBaseExt[10] = (char)107;
        validateBucketName$$380$AlphabetBaseExt[11] = (char)108;
        validateBucketName$$380$AlphabetBaseExt[12] = (char)109;
        validateBucketName$$380$AlphabetBaseExt[13] = (char)110;
        validateBucketName$$380$AlphabetBaseExt[14] = (char)111;
        validateBucketName$$380$AlphabetBaseExt[15] = (char)112;
        validateBucketName$$380$AlphabetBaseExt[16] = (char)113;
        validateBucketName$$380$AlphabetBaseExt[17] = (char)114;
        validateBucketName$$380$AlphabetBaseExt[18] = (char)115;
        validateBucketName$$380$AlphabetBaseExt[19] = (char)116;
        validateBucketName$$380$AlphabetBaseExt[20] = (char)117;
        validateBucketName$$380$AlphabetBaseExt[21] = (char)118;
        validateBucketName$$380$AlphabetBaseExt[22] = (char)119;
        validateBucketName$$380$AlphabetBaseExt[23] = (char)120;
        validateBucketName$$380$AlphabetBaseExt[24] = (char)121;
        validateBucketName$$380$AlphabetBaseExt[25] = (char)122;
        validateBucketName$$380$AlphabetBaseExt[26] = (char)48;
        validateBucketName$$380$AlphabetBaseExt[27] = (char)49;
        validateBucketName$$380$AlphabetBaseExt[28] = (char)50;
        validateBucketName$$380$AlphabetBaseExt[29] = (char)51;
        validateBucketName$$380$AlphabetBaseExt[30] = (char)52;
        validateBucketName$$380$AlphabetBaseExt[31] = (char)53;
        validateBucketName$$380$AlphabetBaseExt[32] = (char)54;
        validateBucketName$$380$AlphabetBaseExt[33] = (char)55;
        validateBucketName$$380$AlphabetBaseExt[34] = (char)56;
        validateBucketName$$380$AlphabetBaseExt[35] = (char)57;
        validateBucketName$$380$AlphabetBaseExt[36] = (char)65;
        validateBucketName$$380$AlphabetBaseExt[37] = (char)66;
        validateBucketName$$380$AlphabetBaseExt[38] = (char)67;
        validateBucketName$$380$AlphabetBaseExt[39] = (char)68;
        validateBucketName$$380$AlphabetBaseExt[40] = (char)69;
        validateBucketName$$380$AlphabetBaseExt[41] = (char)70;
        validateBucketName$$380$AlphabetBaseExt[42] = (char)71;
        validateBucketName$$380$AlphabetBaseExt[43] = (char)72;
        validateBucketName$$380$AlphabetBaseExt[44] = (char)73;
        validateBucketName$$380$AlphabetBaseExt[45] = (char)74;
        validateBucketName$$380$AlphabetBaseExt[46] = (char)75;
        validateBucketName$$380$AlphabetBaseExt[47] = (char)76;
        validateBucketName$$380$AlphabetBaseExt[48] = (char)77;
        validateBucketName$$380$AlphabetBaseExt[49] = (char)78;
        validateBucketName$$380$AlphabetBaseExt[50] = (char)79;
        validateBucketName$$380$AlphabetBaseExt[51] = (char)80;
        validateBucketName$$380$AlphabetBaseExt[52] = (char)81;
        validateBucketName$$380$AlphabetBaseExt[53] = (char)82;
        validateBucketName$$380$AlphabetBaseExt[54] = (char)83;
        validateBucketName$$380$AlphabetBaseExt[55] = (char)84;
        validateBucketName$$380$AlphabetBaseExt[56] = (char)85;
        validateBucketName$$380$AlphabetBaseExt[57] = (char)86;
        validateBucketName$$380$AlphabetBaseExt[58] = (char)87;
        validateBucketName$$380$AlphabetBaseExt[59] = (char)88;
        validateBucketName$$380$AlphabetBaseExt[60] = (char)89;
        validateBucketName$$380$AlphabetBaseExt[61] = (char)90;
        validateBucketName$$380$AlphabetEx[0] = (char)46;
        validateBucketName$$380$AlphabetEx[1] = (char)45;
        composeResourceURL$$407$UPPERCASE_ALPHABET[0] = (char)65;
        composeResourceURL$$407$UPPERCASE_ALPHABET[1] = (char)66;
        composeResourceURL$$407$UPPERCASE_ALPHABET[2] = (char)67;
        composeResourceURL$$407$UPPERCASE_ALPHABET[3] = (char)68;
        composeResourceURL$$407$UPPERCASE_ALPHABET[4] = (char)69;
        composeResourceURL$$407$UPPERCASE_ALPHABET[5] = (char)70;
        composeResourceURL$$407$UPPERCASE_ALPHABET[6] = (char)71;
        composeResourceURL$$407$UPPERCASE_ALPHABET[7] = (char)72;
        composeResourceURL$$407$UPPERCASE_ALPHABET[8] = (char)73;
        composeResourceURL$$407$UPPERCASE_ALPHABET[9] = (char)74;
        composeResourceURL$$407$UPPERCASE_ALPHABET[10] = (char)75;
        composeResourceURL$$407$UPPERCASE_ALPHABET[11] = (char)76;
        composeResourceURL$$407$UPPERCASE_ALPHABET[12] = (char)77;
        composeResourceURL$$407$UPPERCASE_ALPHABET[13] = (char)78;
        composeResourceURL$$407$UPPERCASE_ALPHABET[14] = (char)79;
        composeResourceURL$$407$UPPERCASE_ALPHABET[15] = (char)80;
        composeResourceURL$$407$UPPERCASE_ALPHABET[16] = (char)81;
        composeResourceURL$$407$UPPERCASE_ALPHABET[17] = (char)82;
        composeResourceURL$$407$UPPERCASE_ALPHABET[18] = (char)83;
        composeResourceURL$$407$UPPERCASE_ALPHABET[19] = (char)84;
        composeResourceURL$$407$UPPERCASE_ALPHABET[20] = (char)85;
        composeResourceURL$$407$UPPERCASE_ALPHABET[21] = (char)86;
        composeResourceURL$$407$UPPERCASE_ALPHABET[22] = (char)87;
        composeResourceURL$$407$UPPERCASE_ALPHABET[23] = (char)88;
        composeResourceURL$$407$UPPERCASE_ALPHABET[24] = (char)89;
        composeResourceURL$$407$UPPERCASE_ALPHABET[25] = (char)90;
        fpc_init_typed_consts_helper();
    }

}
