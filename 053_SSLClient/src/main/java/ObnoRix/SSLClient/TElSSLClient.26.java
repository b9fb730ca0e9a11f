package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

/**
 * Client side of the SSL/TLS record protection. It holds the current and previous cipher suites,
 * crypto objects and sequence numbers, so records can go out under either key set during a
 * handshake or a DTLS epoch change.
 */
public class TElSSLClient extends TElSSLClass
{
    protected byte[] FOutBuffer;
    protected TElSymmetricCrypto FOutputCrypto;
    protected TElSymmetricCrypto FPrevOutputCrypto;
    protected long FTLS1ClientSeqNum;
    protected long FTLS1PrevClientSeqNum;
    protected int FTLS1ClientEpoch;
    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
    protected TSSL3CipherSuite FTLS1PrevCipherSuite;
    protected TSSL3State FTLS1State;
    protected boolean FNegotiationFailed;
    protected boolean FSecureHandshake;
    protected int FMaxFragmentLength;
    

    
    /*
     * Encrypts the specified SSL record contents, generates MAC (if protected)
     * for the record, and writes it to the record layer.
     *
     * @param ContentType Content type of the record.
     * @param Buffer      Contents which should be sent to
     * the record layer in encrypted form.
     * @param Epoch       DTLS epoch of the record.
     */
    protected final void tls1SendEncrypted(TSSL3ContentType ContentType, byte[] Buffer, int Epoch)
    {
        byte[] macData = new byte[0];
        byte[] ivBuffer = new byte[0];
        byte[] pad = new byte[0];
        int idx;
        int ivSize;
        byte[] buf = new byte[0];
        int addedSize;
        int outLen;
        int outIndex;
        int totalSize;
       	TSBDigestAlgorithm digestAlgorithm;
        int macSize;
       	long seqNum;
        TElSymmetricCrypto crypto;
        boolean aeadCipher;

        byte[] gcmExpNonce = new byte[0];
        byte[] gcmNonce = new byte[0];
        byte[] gcmData = new byte[0];
        int len = 0;
        int expNonceLen = 0;
        
        digestAlgorithm = TSBDigestAlgorithm.daNULL;
        aeadCipher = false;
        seqNum = 0;
        crypto = null;

        try
        {
            // During a secure handshake, the previous suite keeps protecting traffic until
            // Finished. Outside one, the current suite always applies.
            if (FSecureHandshake)
	    {
            	if (ContentType.fpcOrdinal() == 2) // ctHandshake
		{
                    // FOutBuffer[5] is the first handshake byte, just past the 5-byte record
                    // header that tls1SendEncryptedHandshake leaves free. Finished is the only
                    // handshake message protected with the current suite; every other handshake
                    // message still goes under the previous suite.
                    if ((FOutBuffer[5] & 0xff) == (SBSSLClient.SSL3HandshakeTypes[9] & 0xff)) // htFinished
			{
                            digestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
                            aeadCipher = FTLS1CurrentCipherSuite.AEADCipher;
			}
                        else
			{
                            digestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
                            aeadCipher = FTLS1PrevCipherSuite.AEADCipher;
			}
		}
                else
		{
                    digestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
                    aeadCipher = FTLS1PrevCipherSuite.AEADCipher;
		}
	    }
            else
            {
                digestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
                aeadCipher = FTLS1CurrentCipherSuite.AEADCipher;
            }
            byte[][] macDataLenRef = new byte[][]{macData};
            SBUtils.setLength(macDataLenRef, SBSSLClient.TLS1MaxDigestSize);
            macData = macDataLenRef[0];
            len = (Buffer != null) ? Buffer.length : 0;
            
            // Outside the two states checked here, and with no secure handshake and no DTLS, the
            // record is written to the record layer without MAC or encryption.
            if ((FTLS1State.fpcOrdinal() != 12) && (FTLS1State.fpcOrdinal() != 8) && !FSecureHandshake && !(FUseDTLS))
            {
                tls1SendOnRecordLayer(ContentType, Buffer, 0/*Epoch*/);
            }
            else
	    {
                // A payload longer than FMaxFragmentLength is handed whole to tls1SendFragmented,
                // and nothing more is sent from this call.
                if (FMaxFragmentLength < len)
		{
                	tls1SendFragmented(ContentType, Buffer, SBUtils.emptyArray(), SBUtils.emptyArray(), true/*Encrypted*/, 0/*Epoch*/);
                	return;
		}

                // FCompressionResult is emptied before compressing so no earlier output is left in
                // it. Buffer and len are then replaced, so the MAC and encryption below cover the
                // compressed bytes.
                if (FCompressionAlgorithm == 1)
		{
                    byte[][] compressionResultRef = new byte[][]{FCompressionResult};
                    SBUtils.setLength(compressionResultRef, 0);
                    FCompressionResult = compressionResultRef[0];
                    // If compression fails, a fatal alert is sent, negotiation is marked failed
                    // and the connection is closed without sending the record.
                    if (!tls1Compress(Buffer))
                    {
	    	        tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInternalError);
                        FNegotiationFailed = true;
                        doError(73733, true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }

                    len = FCompressionResult != null ? FCompressionResult.length : 0;
                    Buffer=FCompressionResult;
                }
	    	
               	// An AEAD suite gets its integrity from the cipher tag, so no MAC is computed or
               	// appended.
               	if ((digestAlgorithm.fpcOrdinal() == 0) /*daNULL*/ || aeadCipher) 
				macSize = 0;
                else
		{
                    // This is the largest possible size. tls1CalculateMACData writes back the real
                    // MAC length.
                    macSize = SBSSLClient.TLS1MaxDigestSize;  
                                                                             
                    if (!FUseDTLS)
                        seqNum = FTLS1ClientSeqNum;
                    else
                        if (FTLS1ClientEpoch != Epoch)
				seqNum = FTLS1PrevClientSeqNum;
			else
				seqNum = FTLS1ClientSeqNum;

                    int [] macSizeRef = new int[]{macSize};
                    byte[][] macDataRef = new byte[][]{macData};
                    tls1CalculateMACData(Buffer, ContentType, TSBRole.sClient, macDataRef, macSizeRef, Epoch, seqNum);
                    macData = macDataRef[0];
                    macSize = macSizeRef[0];
		}

                if (!FUseDTLS)
                    crypto = FOutputCrypto;
                else
                    if (FTLS1ClientEpoch != Epoch)
			crypto = FPrevOutputCrypto;
		    else
                        crypto = FOutputCrypto;

                // With no crypto object, nothing is sent. An error is raised and the connection is
                // closed.
                if (crypto != null)
		{
                    // ChaCha20-Poly1305 puts no explicit nonce on the wire. The nonce is built
                    // from the role and epoch, and the ciphertext is the same length as the
                    // plaintext.
                    if (crypto.getMode().fpcOrdinal() == 7) // cmChaCha20
                    {
                        gcmNonce = tls1BuildChaChaNonce(TSBRole.sClient, Epoch);
                        gcmData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, len, Epoch);

                        crypto.setTagSize(16);

                        crypto.setNonce(gcmNonce);
                        ((TElAEADChaCha20Poly1305SymmetricCrypto)crypto).setAAD(gcmData);
                        ((TElAEADChaCha20Poly1305SymmetricCrypto)crypto).setPoly1305Mode(TSBPoly1305Mode.pmSSL);
                        outLen = len;
                        byte[][] bufLenRef = new byte[][]{buf};
                        SBUtils.setLength(bufLenRef, outLen);
                        buf = bufLenRef[0];
                        byte[][] bufRef = new byte[][]{buf};
                        outLen = crypto.encryptUpdate(Buffer, 0, len, bufRef, 0, outLen);
                        buf = bufRef[0];
                        // make room for the tag after the ciphertext
                        byte[][] bufTagRef = new byte[][]{buf};
                        // The 16-byte tag follows the ciphertext, so the record grows by exactly
                        // the tag size.
                        SBUtils.setLength(bufTagRef, outLen + crypto.getTagSize());
                        buf = bufTagRef[0];

                        for (idx = 0; idx < crypto.getTagSize(); idx++)
                            buf[outLen + idx] = (byte)(((TElAEADChaCha20Poly1305SymmetricCrypto)crypto).getTag()[idx] & 0xff);
                        
                        tls1SendOnRecordLayer(ContentType, buf, Epoch);
                    }
                    else if (crypto.getMode().fpcOrdinal() == 5) 
                    {
                        byte[][] gcmExpNonceRef = new byte[][]{gcmExpNonce};
                        gcmNonce = tls1GenerateAEADNonce(gcmExpNonceRef); 
                        gcmExpNonce = gcmExpNonceRef[0];
                        expNonceLen = gcmExpNonce != null ? gcmExpNonce.length : 0; 

                        gcmData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, len, Epoch);

                        crypto.setTagSize(16);

                        crypto.setNonce(gcmNonce);
                        byte[][] bufRef = new byte[][]{buf};
                        SBUtils.setLength(bufRef, 0);
                        buf = bufRef[0];
                        outLen = 0;
                        int AADlen = gcmData != null ? gcmData.length : 0;
                        // first call with an empty output buffer yields the required output size
                        byte[][] bufRef2 = new byte[][]{buf};
                        outLen = crypto.encryptAEAD(gcmData, 0, AADlen, Buffer, 0, len, bufRef2, 0, outLen);
                        buf = bufRef2[0];
                        byte[][] bufSizeRef = new byte[][]{buf};
                        SBUtils.setLength(bufSizeRef, outLen + expNonceLen);
                        buf = bufSizeRef[0];
                        // prepend GcmExplicitNonce to record content
                        SBUtils.sbMove(gcmExpNonce, 0, buf, 0, expNonceLen);

                        AADlen = gcmData != null ? gcmData.length : 0;
                        byte[][] bufRef3 = new byte[][]{buf};
                        outLen = crypto.encryptAEAD(gcmData, 0, AADlen, Buffer, 0, len, bufRef3, expNonceLen, outLen);
                        buf = bufRef3[0];
                        // trim to explicit nonce plus encrypted data and tag
                        byte[][] bufTrimRef = new byte[][]{buf};
                        SBUtils.setLength(bufTrimRef, outLen + expNonceLen);
                        buf = bufTrimRef[0];

                        tls1SendOnRecordLayer(ContentType, buf, Epoch);
                    }
		    else
		    {
                        if (!crypto.getIsStreamCipher())
                        {
                            // The padding length includes the padding-length byte, so an aligned
                            // input still gets a full block. With block 16, mac 20 and len 30, 50
                            // % 16 = 2, giving addedSize 14, and 30 + 20 + 14 = 64.
                            addedSize = (macSize + len) % crypto.getBlockSize();
                            addedSize = crypto.getBlockSize() - addedSize;
                        }
                        else
				addedSize = 0;

                        byte[][] padRef = new byte[][]{pad};
                        SBUtils.setLength(padRef, addedSize);
                        pad = padRef[0];
                        // Every padding byte, including the last one, holds addedSize - 1, which
                        // is 13 in the example above.
                        for (int i = 0, stop = addedSize - 1; i <= stop; i++)
                            pad[i] = (byte)((addedSize - 1) & 0xff);

                    	// explicit per-record IV for these protocol versions
                    	if (((FVersion == 8) ||
                        	(FVersion == 16)) && !crypto.getIsStreamCipher())
			{
                            ivSize = crypto.getBlockSize();
                            byte[][] ivBufferRef = new byte[][]{ivBuffer};
                            SBUtils.setLength(ivBufferRef, ivSize);
                            ivBuffer = ivBufferRef[0];
                            SBRandom.sbRndGenerate(ivBuffer, 0, ivSize);
			}
                    	else
                            ivSize = 0;

                    	totalSize = ivSize + (addedSize + (len + macSize));

                    	byte[][] bufSizeRef = new byte[][]{buf};
                    	// One spare block is kept because each encryptUpdate call below is given
                    	// its input length plus one block as output capacity.
                    	SBUtils.setLength(bufSizeRef, totalSize + crypto.getBlockSize());
                    	buf = bufSizeRef[0];
                    	outIndex = 0;

		    	// A random block is encrypted ahead of the data, so it acts as the per-record IV
		    	// in the ciphertext. With a 16-byte block, the example grows to 80 bytes.
		    	if (ivSize > 0)
			{
                            outLen = ivSize + crypto.getBlockSize();
                            byte[][] bufRef = new byte[][]{buf};
                            outLen = crypto.encryptUpdate(ivBuffer, 0, ivSize, bufRef, outIndex, outLen);
                            buf = bufRef[0];
                            outIndex += outLen;
			}

                        // The order data, then MAC, then padding must match the plaintext layout
                        // the receiver decrypts and checks.
                        outLen = len + crypto.getBlockSize();
                        byte[][] bufRef = new byte[][]{buf};
                        outLen = crypto.encryptUpdate(Buffer, 0, len, bufRef, outIndex, outLen);
                        buf = bufRef[0];
                        outIndex += outLen;
                        outLen = macSize + crypto.getBlockSize();

                        byte[][] bufRef1 = new byte[][]{buf};
                        outLen = crypto.encryptUpdate(macData, 0, macSize, bufRef1, outIndex, outLen);
                        buf = bufRef1[0];
                        outIndex += outLen;


                        outLen = addedSize + crypto.getBlockSize();

                        byte[][] bufRef2 = new byte[][]{buf};
                        outLen = crypto.encryptUpdate(pad, 0, addedSize, bufRef2, outIndex, outLen);
                        buf = bufRef2[0];
                        outIndex += outLen;

                        // The buffer is trimmed to the bytes actually produced, dropping the spare
                        // block.
                        byte[][] bufTrimRef = new byte[][]{buf};
                        SBUtils.setLength(bufTrimRef, outIndex);
                        buf = bufTrimRef[0];

                        tls1SendOnRecordLayer(ContentType, buf, Epoch);
                    }
		}
                else 
                {
                    doError(73734, true, false);
                    doCloseConnection(TSBCloseReason.crError);
                }
	    }
	}
        finally
        {
            // The temporary arrays are released on every path, including the early returns.
            byte[][] macDataRef = new byte[][]{macData};
            SBUtils.releaseArray(macDataRef);
            macData = macDataRef[0];
            byte[][] ivBufferRef = new byte[][]{ivBuffer};
            SBUtils.releaseArray(ivBufferRef);
            ivBuffer = ivBufferRef[0];
            byte[][] padRef = new byte[][]{pad};
            SBUtils.releaseArray(padRef);
            pad = padRef[0];
            byte[][] bufRef = new byte[][]{buf};
            SBUtils.releaseArray(bufRef);
            buf = bufRef[0];
        }
    }

    
    /*
     * Sends Handshake record with the contents from Buffer1 || Buffer2.
     *
     * @param Buffer1 First part of the contents of record to send.
     * @param Buffer2 2nd part of the contents of record to send.
     */
    protected final void tls1SendEncryptedHandshake(byte[] Buffer1, byte[] Buffer2, int Epoch)
    {
    	int Len = 0;
    	
    	// Both parts are copied into FOutBuffer from offset 5 on, right after the record header.
    	// tls1SendEncrypted reads the handshake type at that offset.
    	Len = ((Buffer2 != null ? Buffer2.length : 0) + (Buffer1 != null ? Buffer1.length : 0));

        SBUtils.sbMove(Buffer1, 0, FOutBuffer, 5, (Buffer1 != null ? Buffer1.length : 0));        
        SBUtils.sbMove(Buffer2, 0, FOutBuffer, 5 + (Buffer1 != null ? Buffer1.length : 0), (Buffer2 != null ? Buffer2.length : 0));
        tls1SendEncrypted(TSSL3ContentType.ctHandshake, Len, 0/*Epoch*/);
    }
}
