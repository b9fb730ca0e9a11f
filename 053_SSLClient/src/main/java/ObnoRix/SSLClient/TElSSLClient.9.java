package ObnoRix.SSLClient;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSL3HandshakeType;

public class TElSSLClient extends TElSSLClass
{
protected int FByteBufferIndex;
protected int FByteBufferNeeded;

protected byte [] FOutBuffer;

protected int FByteHandshakeBufferIndex;
protected int FHandshakeBufferToSecretIndex;
protected byte [] FSSL2ClientReadKey;
protected byte [] FSSL2ClientWriteKey;
protected byte [] FSSL2ServerCertificate;
protected byte [] FSSL2CertificateChallengeData;
protected TSSL2State FSSL2State;
protected TSSL3State FSSL3State;
protected long FSSL3ClientSeqNum;
protected long FSSL3ServerSeqNum;
protected TSBReceiveState FSSL3ReceiveState;
protected TSSL3State FTLS1State;
protected boolean FKeyAvailable;
protected boolean FSecureHandshake;
protected boolean FSessionClosed;
protected boolean FRenegotiating;
protected TElMemoryCertStorage FClientCertificates;

protected final void ssl2SendClientCertificate()
{
    byte [] PK = new byte[0];
    byte [] Md5Hash = new byte[0];
    byte [] RespArr = new byte[0];
    byte [] TmpBuf = new byte[0];
    int J = 0;
    int Len = 0;
    int CertSize = 0;
    TElX509Certificate Cert = null;
    TElRSAPublicKeyCrypto Crypto = null;
    TElRSAKeyMaterial KeyMaterial = null;
    TElHashFunction HashFunc = null;
    
    try 
    {
        PK =  SBUtils.sbConcatArrays(FSSL2ClientReadKey, FSSL2ClientWriteKey);
        J = PK  != null ? PK.length : 0;
        {
            byte[][] Ref = { PK };
            SBUtils.setLength(Ref, J + ((FSSL2CertificateChallengeData != null ? FSSL2CertificateChallengeData.length : 0) + (FSSL2ServerCertificate != null ? FSSL2ServerCertificate.length : 0)));
            PK = Ref[0];
        }
        SBUtils.sbMove(FSSL2CertificateChallengeData, 
            0, PK, J, FSSL2CertificateChallengeData != null ? FSSL2CertificateChallengeData.length : 0);
        SBUtils.sbMove(FSSL2ServerCertificate, 0, PK, J + (FSSL2CertificateChallengeData != null ? FSSL2CertificateChallengeData.length : 0), FSSL2ServerCertificate != null ? FSSL2ServerCertificate.length : 0);
        
        HashFunc = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
        try 
        {
            HashFunc.update(PK, 0, PK != null ? PK.length : 0);
            Md5Hash = HashFunc.finish();
        }
        finally
        {
    Object[] Ref = { HashFunc };
    SBUtils.freeAndNil(Ref);
    HashFunc = (TElHashFunction)Ref[0];
        }
        Cert = ((TElCustomCertStorage)FClientCertificates).getCertificate(0);
        
        try 
        {
            KeyMaterial =  new TElRSAKeyMaterial();
            try 
            {
                KeyMaterial.assign(Cert.getKeyMaterial());
                Crypto = new TElRSAPublicKeyCrypto(TByteArrayConst.assign(SBConstants.SB_OID_MD5_RSAENCRYPTION), 
                    null);
                try 
                {
                    Crypto.setKeyMaterial(KeyMaterial);
                    Crypto.setInputIsHash(true);
                    Crypto.setUseAlgorithmPrefix(true);
                    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);

                    /* Get size of signature */
                    Len = 0;
                    Len = Crypto.signDetached(Md5Hash, 0, Md5Hash != null ? Md5Hash.length : 0, RespArr, 0, Len);
                    {
                        byte[][] Ref = { RespArr };
                        SBUtils.setLength(Ref, Len);
                        RespArr = Ref[0];
                    }

                    /* Get signature */
                    Len = Crypto.signDetached(Md5Hash, 0, Md5Hash != null ? Md5Hash.length : 0, RespArr, 0, Len);
                    {
                        byte[][] Ref = { RespArr };
                        SBUtils.setLength(Ref, Len);
                        RespArr = Ref[0];
                    }
                }
                finally
                {
            Object[] Ref = { Crypto };
            SBUtils.freeAndNil(Ref);
            Crypto = (TElRSAPublicKeyCrypto)Ref[0];
                }
            }
            finally
            {
        Object[] Ref = { KeyMaterial };
        SBUtils.freeAndNil(Ref);
        KeyMaterial = (TElRSAKeyMaterial)Ref[0];
            }
        }
        catch(Exception __ex__)
        {
            if (SBUtils.defaultExceptionHandler(__ex__))
            {
                throw __ex__;
            }
            Len = 0;
        }


        CertSize = (int)SBUtils.min(Cert.getCertificateSize(), 16383 - 5 - (RespArr != null ? RespArr.length : 0));
        FOutBuffer[0] = 8;
        FOutBuffer[1] = 1;
        FOutBuffer[2] = (byte)(CertSize >>> 8 & 255);
        FOutBuffer[3] = (byte)(CertSize & 255 & 255);
        FOutBuffer[4] = (byte)(Len >>> 8 & 255);
        FOutBuffer[5] = (byte)(Len & 255 & 255);
        SBUtils.sbMove(Cert.getCertificateBinary(), 0, FOutBuffer, 5 + 1, CertSize);
        SBUtils.sbMove(RespArr, 0, FOutBuffer, 5 + 1 + CertSize, RespArr != null ? RespArr.length : 0);
        {
            byte[][] Ref = { TmpBuf };
            SBUtils.setLength(Ref, 5 + 1 + CertSize + (RespArr != null ? RespArr.length : 0));
            TmpBuf = Ref[0];
        }
        SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
        ssl2SendEncrypted(TmpBuf);
    }
    finally
    {
        byte[][] Ref = { PK };
        SBUtils.releaseArray(Ref);
        PK = Ref[0];
        Ref = new byte[][] { Md5Hash };
        SBUtils.releaseArray(Ref);
        Md5Hash = Ref[0];
        Ref = new byte[][] { RespArr };
        SBUtils.releaseArray(Ref);
        RespArr = Ref[0];
        Ref = new byte[][] { TmpBuf };
        SBUtils.releaseArray(Ref);
        TmpBuf = Ref[0];
    }
}

protected final void ssl2SendAlert(TSBAlertDescription AlertDescription)
{
    byte [] Buf = new byte[0];
    {
        byte[][] Ref = { Buf };
        SBUtils.setLength(Ref, 2);
        Buf = Ref[0];
    }
    
    Buf[0] = 0;

	/* SSL2 error code by alert description ordinal */
	switch (AlertDescription.fpcOrdinal())
	{
		case 1: case 2: case 3: case 6: { Buf[1] = 1; break; }
		case 7: { Buf[1] = 2; break; }
		case 8: case 11: case 12: { Buf[1] = 4; break; }
		case 9: { Buf[1] = 6; break; }
		case 20: { Buf[1] = 71; break; }

		default: 
			Buf[1] = 0; 
	}
    
    if (FSSL2State.fpcOrdinal() != 7)
    {
        ssl2SendOnRecordLayer(Buf, SBUtils.emptyArray());
    }
    else 
    {
        ssl2SendEncrypted(Buf);
    }
}

protected final void ssl3Init()
{
    super.FSSLVersion.Major = 3;
    super.FSSLVersion.Minor = 0;
    ssl3GetCipherSuites();

    if ((super.FVersions & 4) == 4)
    {
        tls1GetCipherSuites();
    }
    FSSL3State = TSSL3State.st3Alone;
    FTLS1State = TSSL3State.st3Alone;
    FSSL3ClientSeqNum = 0;
    FSSL3ServerSeqNum = 0;
    FByteHandshakeBufferIndex = 0;
    FHandshakeBufferToSecretIndex = 0;
    FByteBufferIndex = 0;
    FByteBufferNeeded = 5;
    FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
    super.FVersion = 2;
    FKeyAvailable = false;
}

protected final void ssl3DeInit()
{
    FSessionClosed = true;
    /* send close notify */
    ssl3SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adCloseNotify);
}

protected final void ssl3Negotiate()
{
    if ((super.FVersions & 4) != 4)
        ssl3SendClientHello();
    else
        ssl3TLS1SendClientHello();
}

protected final void ssl3SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer)
{
    byte[] TmpBuf = new byte[0];
    
    try 
    {
        {
            byte[][] Ref = { TmpBuf };
            SBUtils.setLength(Ref, 5 + (Buffer != null ? Buffer.length : 0));
            TmpBuf = Ref[0];
        }
        TmpBuf[0] = (byte)(SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 255 & 255);
        TmpBuf[1] = 3;
        TmpBuf[2] = 0;
        TmpBuf[3] = (byte)((Buffer != null ? Buffer.length : 0) >>> 8 & 255 & 255);
        TmpBuf[4] = (byte)((Buffer != null ? Buffer.length : 0) & 255 & 255);
        SBUtils.sbMove(Buffer, 0, TmpBuf, 5, Buffer != null ? Buffer.length : 0);

        doSend(TmpBuf);
        FSSL3ClientSeqNum++;
    }
    finally
    {
        byte[][] Ref = { TmpBuf };
        SBUtils.releaseArray(Ref);
        TmpBuf = Ref[0];
    }
}

protected final void ssl3SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer1, 
        byte[] Buffer2)
{
    byte[] HeaderBuf = new byte[0];
    int Len1 = 0;
    int Len2 = 0;
    {
        byte[][] Ref = { HeaderBuf };
        SBUtils.setLength(Ref, 5);
        HeaderBuf = Ref[0];
    }
    HeaderBuf[0] = (byte)(SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 255 & 255);
    HeaderBuf[1] = 3;
    HeaderBuf[2] = 0;
    HeaderBuf[3] = (byte)((Buffer1 != null ? Buffer1.length : 0) + (Buffer2 != null ? Buffer2.length : 0) >>> 8 & 255 & 255);
    HeaderBuf[4] = (byte)((Buffer1 != null ? Buffer1.length : 0) + (Buffer2 != null ? Buffer2.length : 0) & 255 & 255);

    Len1 = Buffer1 != null ? Buffer1.length : 0;
    Len2 = Buffer2 != null ? Buffer2.length : 0;
    FSSL3ClientSeqNum++;
    {
        byte[][] Ref = { HeaderBuf };
        SBUtils.setLength(Ref, 5 + Len1 + Len2);
        HeaderBuf = Ref[0];
    }
    SBUtils.sbMove(Buffer1, 0, HeaderBuf, 5, Len1);
    SBUtils.sbMove(Buffer2, 0, HeaderBuf, 5 + Len1, Len2);
    doSend(HeaderBuf);
}

protected final void ssl3SendOnChangeCipherSpecLayer()
{
    FSSL3State = TSSL3State.st3ClientChangeCipherSpecSent;
    
    if (!FSecureHandshake)
        FSSL3ClientSeqNum = 0;
    if (FRenegotiating)
        FSSL3ClientSeqNum = -1;
    
    FOutBuffer[5] = 1;
    if (!FSecureHandshake)
    {
        ssl3SendOnRecordLayer(TSSL3ContentType.ctChangeCipherSpec, 
            SBUtils.getByteArrayFromByte((byte)(FOutBuffer[5] & 255 & 255)));
    }
    else
    {
        ssl3SendEncrypted(TSSL3ContentType.ctChangeCipherSpec, 1);
    }
}

protected final void ssl3SendOnHandshakeLayer(TSSL3HandshakeType HandshakeType, byte[] Buffer)
{
    byte[] TmpBuf = new byte[0];
    int Len = 0;
    try 
    {
        Len = Buffer != null ? Buffer.length : 0;
        FOutBuffer[5] = (byte)(SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()] & 255 & 255);
        FOutBuffer[6] = (byte)(Len >>> 16 & 255);
        FOutBuffer[7] = (byte)(Len >>> 8 & 255 & 255);
        FOutBuffer[8] = (byte)(Len & 255 & 255);
        {
            byte[][] Ref = { TmpBuf };
            SBUtils.setLength(Ref, 4);
            TmpBuf = Ref[0];
        }
        SBUtils.sbMove(FOutBuffer, 5, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
        // move 4 bytes starting with 5 to another buffer
        ssl3AddToHash(TmpBuf);

        // hash the second part of the message
        ssl3AddToHash(Buffer);
        if (HandshakeType.fpcOrdinal() != 9)
        {
            if (!FSecureHandshake)
                ssl3SendOnRecordLayer(TSSL3ContentType.ctHandshake, TmpBuf, Buffer);
            else
                ssl3SendEncryptedHandshake(TmpBuf, Buffer);
        }
        else
            ssl3SendEncrypted(TSSL3ContentType.ctHandshake, 4 + Len);
    }
    finally
    {
        byte[][] Ref = { TmpBuf };
        SBUtils.releaseArray(Ref);
        TmpBuf = Ref[0];
    }
}

protected final void ssl3SendAlert(TSBAlertLevel AlertLevel, TSBAlertDescription AlertDescription)
{
    byte[] TmpBuf = new byte[0];
    {
        byte[][] Ref = { TmpBuf };
        SBUtils.setLength(Ref, 2);
        TmpBuf = Ref[0];
    }
    if (AlertLevel.fpcOrdinal() != 0)
        FOutBuffer[5] = 2;
    else
        FOutBuffer[5] = 1;
    /* SSL3/TLS alert code by alert description ordinal; other descriptions leave it unchanged */
    switch (AlertDescription.fpcOrdinal())
    {
        case 0:	
            FOutBuffer[6] = 0;
            break;
        case 1:	
            FOutBuffer[6] = 10;
            break;
        case 2:	
            FOutBuffer[6] = 20;
            break;
        case 5	:
            FOutBuffer[6] = 30;
            break;
        case 6	:
            FOutBuffer[6] = 40;
            break;
        case 7	:
            FOutBuffer[6] = 41;
            break;
        case 8  :
            FOutBuffer[6] = 42;
            break; 
        case 9   :
            FOutBuffer[6] = 43;
            break;
        case 10	:
            FOutBuffer[6] = 44;
            break;
        case 11	:
            FOutBuffer[6] = 45;
            break;
        case 12	:
            FOutBuffer[6] = 46;
            break;
        case 13	:
            FOutBuffer[6] = 47;
            break;
        case 20	:
            FOutBuffer[6] = 71;
            break;

    }

    /* states with ordinals 9..12 send the alert encrypted */
    int StateOrdinal = FSSL3State.fpcOrdinal();
    if ((StateOrdinal < 9) || (StateOrdinal > 12))
    {
        TmpBuf[0] = (byte)(FOutBuffer[5] & 255 & 255);
        TmpBuf[1] = (byte)(FOutBuffer[6] & 255 & 255);
        ssl3SendOnRecordLayer(TSSL3ContentType.ctAlert, TmpBuf);
    }
    else
    {
        ssl3SendEncrypted(TSSL3ContentType.ctAlert, 2);
    }
    if ((AlertLevel.fpcOrdinal() == 0) && (AlertDescription.fpcOrdinal() == 0)){
        doCloseConnection(TSBCloseReason.crClose); }
}

}
