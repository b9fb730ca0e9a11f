package ObnoRix.SSLClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;

/**
 * Client side of the TLS and DTLS handshake and record layer. It parses the server's handshake
 * messages, answers them, and decrypts and MAC-checks incoming records.
 */
public class TElSSLClient extends TElSSLClass
{
    protected boolean FCertificateRequestReceived;
    protected int FByteHandshakeBufferIndex;
    protected TElSymmetricCrypto FInputCrypto;
    protected TElSymmetricCrypto FPrevInputCrypto;
    protected int FTLS1ServerEpoch;
    protected int FTLS1LastPacketEpoch;
    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
    protected TSSL3CipherSuite FTLS1PrevCipherSuite;
    protected TSSL3State FTLS1State;
    protected boolean FSecureHandshake;
    protected boolean FRenegotiating;
    protected TElMemoryCertStorage FClientCertificates;
    protected TElClientSSLExtensions FExtensions;
    protected TElServerSSLExtensions FPeerExtensions;

    // for DTLS
    protected byte[] FDTLSHandshakeCache;

	protected byte[] FLastServerVerify;		

	//---------------------------------------------------------------------------
	protected final void tls1ParseServerHelloDone()
	{		
		boolean CertURLsUsed;
				
		FTLS1State = TSSL3State.st3ServerHelloDoneReceived;
		
		// checking if the ClientCertificateURLs extension has been agreed. If yes,
		// certificate URLs are sent instead of the "certificate" handshake message.
		if (!((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getClientCertURLs()).getEnabled() || 
		    !((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs()).getEnabled())
		{
			CertURLsUsed = false;
		}
		else
		{
			CertURLsUsed = true;
		}

	    if ((FRenegotiating) && (((TElCustomSSLExtensions) FExtensions).getStatelessTLS()) && 
	        (((TElCustomSSLExtensions) FPeerExtensions).getStatelessTLS()))
	    {
		    // with StatelessTLS agreed by both sides the handshake is completed as a full one
	    	FRenegotiating = false;
	    }

	    if (FCertificateRequestReceived)
	    {
		    // no client certificate is sent for key exchange algorithms 0, 4 and 8
		    int KeyExchange = FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal();
		    if (KeyExchange != 0 && KeyExchange != 4 && KeyExchange != 8)
		    {
			    if (!CertURLsUsed)
			    {
				    tls1SendClientCertificate();
			    }
			    else
			    {
			    	tls1SendClientCertificateURLs();
			    }
		    }
	    }
	    // ClientKeyExchange is left out only for key exchange ordinal 0.
	    if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
	    {
	    	tls1SendClientKeyExchange();
	    }
	    // CertificateVerify follows only when a certificate was actually offered. That means
	    // stored client certificates, certificate URLs, or an agreed client certificate type with
	    // a nonzero ordinal. The key exchange exclusions are the same as for the certificate
	    // message.
	    if (FCertificateRequestReceived && (((TElCustomCertStorage)FClientCertificates).getCount() > 0 
	    		|| CertURLsUsed || (((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).getEnabled() && 
	    		FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() != 0)))
	    {
		    int KeyExchange = FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal();
		    if (KeyExchange != 0 && KeyExchange != 4 && KeyExchange != 8)
		    {
		        tls1SendCertificateVerify();
		    }
	    }
	    // ChangeCipherSpec must come before Finished, and both come after the certificate, key
	    // exchange and verify messages.
	    tls1SendChangeCipherSpec();
	    tls1SendClientFinished();
	} 
	
	//---------------------------------------------------------------------------
    protected final void tls1ParseServerHelloRequest()
    {
    	// A refused renegotiation is answered with a warning-level alert, not a fatal one, and no
    	// close is requested here.
    	if (!doRenegotiationRequest()) 
        {
            tls1SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoRenegotiation);
            this.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adNoRenegotiation), false, false);
        }
        else
        {                                                              
            // These resets start the new handshake from an empty handshake buffer and DTLS message
            // sequence 0.
            FSecureHandshake = true;
            FByteHandshakeBufferIndex = 0;
            FRenegotiating = false;
            this.FDTLSHandshakeMessageSeq = 0;
            if (this.FUseDTLS) 
            {
                if (this.FDTLSRetransmissionTimer != null)                
                    this.FDTLSRetransmissionTimer.setInterval(this.getTimerValue());
                // In DTLS the ClientHello is written between dtlsInitFlight and dtlsFlushFlight so
                // that it goes out as one flight.
                dtlsInitFlight();
            } // if (FUseDTLS)
            tls1SendClientHello(false);
            if (this.FUseDTLS) 
            {
                dtlsFlushFlight();
            } // if (FUseDTLS)
        }                    
    }
    
    
    
	//---------------------------------------------------------------------------
	protected final void tls1ParseServerFinished(byte[] Buffer)
	{				
		byte[] Header = new byte[0];
		byte[] RealDigest = new byte[0];				
		int PrefixLen = 0;
		try
		{			
			// compute finished digest and compare it with provided
			byte[][] HeaderRef = {Header};
			SBUtils.setLength(HeaderRef, 4);
			Header = HeaderRef[0];
			RealDigest = tls1CalculateFinishedDigest(TSBRole.sServer);
			// The lengths are compared first, so compareMem never reads past Buffer. Any mismatch
			// ends in a fatal decrypt_error alert and a closed connection.
			if ((Buffer !=null ? Buffer.length : 0) != (RealDigest !=null ? RealDigest.length : 0) || (!SBUtils.compareMem(RealDigest, 0, Buffer, 0, (RealDigest !=null ? RealDigest.length : 0))))
			{
				tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecryptError);
				this.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecryptError), true, false);
				this.doCloseConnection(TSBCloseReason.crError);
				return;
			}
			else
			{
				// FLastServerVerify is updated only after the digest has matched.
				FLastServerVerify = SBUtils.cloneArray(RealDigest);
			}			
			
			FTLS1State = TSSL3State.st3ServerFinishedReceived;
			FTLS1State = TSSL3State.st3EncryptedDataTransfer;
			this.FActive = true;
			
			if (!FRenegotiating)            
	        {
	            doOpenConnectionInternal();
	        }
	        else
	        {				
				// In renegotiation the server Finished is hashed before the client sends its own
				// ChangeCipherSpec and Finished, so the client Finished covers it.
				if (!this.FUseDTLS)
				{
					// handshake type "finished"
					Header[0] = 20;
					Header[1] = 0;
					Header[2] = 0;
					// The header always declares 12 bytes. It matches Buffer only when the
					// computed digest is 12 bytes long.
					Header[3] = 12;
					tls1AddToHash(Header);
					tls1AddToHash(Buffer);
				} else
				{
					if ((this.getOptions() & 2) != 2)
					{
						PrefixLen = 0;
					}
					else
					{
						PrefixLen = 12;
					}
					// add the cached finished message to hash, skipping the 12-byte header when option 2 is set
					tls1AddToHash(SBUtils.cloneArray(FDTLSHandshakeCache, PrefixLen, ((FDTLSHandshakeCache!=null ? FDTLSHandshakeCache.length : 0) - PrefixLen)));
						
				}
				
	           	tls1SendChangeCipherSpec();
	           	tls1SendClientFinished();
                doOpenConnectionInternal();	            
	        }

			if (this.FUseDTLS && this.FDTLSRetransmissionTimer != null)
			{
				// the handshake is over, so the retransmission interval is lengthened
				this.FDTLSRetransmissionTimer.setInterval(10000);
			}			
		}
		finally
		{
			// Both arrays are released on every path, including the early return after a failed
			// check.
			SBUtils.releaseArray(new byte[][] {RealDigest});
			SBUtils.releaseArray(new byte[][] {Header});
		}
	}


	//---------------------------------------------------------------------------
	protected final boolean tls1DecryptRecord(TSSL3ContentType ContentType, byte[] InBuffer, byte[][] OutBuffer, int[] Len)
	{
		byte[] TagData = new byte[16];
		byte[] Buf = new byte[0];
		byte[] GCMNonce = new byte[0];
		byte[] GCMData = new byte[0];
		byte[] DecData = new byte[0];
		boolean result = false;
		int OutLen = 0;
		TElSymmetricCrypto Crypto = null;
		int ExpNonceLen = 0;
		int DataLen = 0;
		byte[][] BufRef = new byte[1][];
		try
		{
			result = true;
			// In DTLS only two epochs can be read. A record from the current server epoch uses
			// FInputCrypto and one from the epoch just before uses FPrevInputCrypto. For example,
			// with server epoch 3, a packet from epoch 2 uses the previous cipher and one from
			// epoch 1 gets none.
			if (!this.FUseDTLS)
				Crypto = FInputCrypto;
			else
				if (FTLS1ServerEpoch == FTLS1LastPacketEpoch)
					Crypto = FInputCrypto;
				else
					if (FTLS1ServerEpoch - 1 == FTLS1LastPacketEpoch)
						Crypto = FPrevInputCrypto;
					else
						// Record from this epoch can no longer be read
						Crypto = null;
			
			// When no cipher applies, error 73734 is reported and the connection is closed, but
			// result is still the true set above.
			if (Crypto == null)
			{
				this.doError(73734, true, false);
				this.doCloseConnection(TSBCloseReason.crError);
				return result;
			}
			BufRef[0] = Buf;
			SBUtils.setLength(BufRef, Len[0]);
			Buf = BufRef[0];
			if (Crypto.getMode().fpcOrdinal() == 5) // GCM
			{
				if (Len[0] < 8)
					return false;
				// the explicit nonce precedes the encrypted data
				ExpNonceLen = 8;
				// Worked example: a 40-byte record gives an 8-byte nonce and DataLen 32. Those 32
				// bytes are 16 of ciphertext plus the 16-byte tag, so the additional data declares
				// 16.
				DataLen = Len[0] - ExpNonceLen;
				GCMNonce = tls1BuildRemoteAEADNonce(InBuffer, 0, ExpNonceLen);
				// the additional data carries the length without the 16-byte tag
				GCMData = tls1GenerateAEADAdditionalData(TSBRole.sServer, ContentType, DataLen - 16, FTLS1LastPacketEpoch);
				Crypto.setTagSize(16);
				Crypto.setNonce(GCMNonce);
				BufRef[0] = Buf;
				SBUtils.setLength(BufRef, 0);
				Buf = BufRef[0];
				OutLen = 0;
				// called first with an empty buffer, then with one of the returned size
				BufRef[0] = Buf;
				OutLen = Crypto.decryptAEAD(GCMData, 0, GCMData !=null?GCMData.length:0, InBuffer, ExpNonceLen, DataLen, BufRef, 0, OutLen);
				Buf = BufRef[0];
				BufRef[0] = Buf;
				SBUtils.setLength(BufRef, OutLen);
				Buf = BufRef[0];
				BufRef[0] = Buf;
				OutLen = Crypto.decryptAEAD(GCMData, 0, GCMData !=null?GCMData.length:0, InBuffer, ExpNonceLen, DataLen, BufRef, 0, OutLen);
				Buf = BufRef[0];
				// A negative length from the second decryptAEAD call is the failure signal. On
				// success OutBuffer[0] must already hold at least OutLen bytes.
				if (OutLen < 0)
					result = false;
				else
				{
					SBUtils.sbMove(Buf, 0, OutBuffer[0], 0, OutLen);
					Len[0] = OutLen;
				}
			}
			else if (Crypto.getMode().fpcOrdinal() == 7) // ChaCha20-Poly1305
			{
				if (Len[0] < 16)
					return false;
				// Unlike GCM there is no explicit nonce in the record. The nonce comes from the
				// epoch and sequence, and the last 16 bytes are the tag. For example, Len 48 gives
				// 32 bytes of ciphertext and a tag at offsets 32 to 47.
				DataLen = Len[0] - 16;
				GCMNonce = tls1BuildChaChaNonce(TSBRole.sServer, FTLS1LastPacketEpoch);
				GCMData = tls1GenerateAEADAdditionalData(TSBRole.sServer, ContentType, DataLen, FTLS1LastPacketEpoch);
				Crypto.setTagSize(16);
				Crypto.setNonce(GCMNonce);
				((TElAEADChaCha20Poly1305SymmetricCrypto)(Object)Crypto).setAAD(GCMData);
				
				// the tag follows the ciphertext, so it is split off
				byte[][] DecDataRef = {DecData};
				SBUtils.setLength(DecDataRef, DataLen);
				DecData = DecDataRef[0];
				SBUtils.sbMove(InBuffer, 0, DecData, 0, (DecData !=null ? DecData.length : 0));
				SBUtils.sbMove(InBuffer, DataLen, TagData, 0, 16);
				
				((TElAEADChaCha20Poly1305SymmetricCrypto)(Object)Crypto).setTag(TagData);
				((TElAEADChaCha20Poly1305SymmetricCrypto)(Object)Crypto).setPoly1305Mode(TSBPoly1305Mode.pmSSL);
				
				OutLen = DataLen;
				BufRef[0] = Buf;
				SBUtils.setLength(BufRef, DataLen);
				Buf = BufRef[0];
				try
				{
					BufRef[0] = Buf;
					OutLen = Crypto.decryptUpdate(DecData, 0, DataLen, BufRef, 0, OutLen);
					Buf = BufRef[0];
					BufRef[0] = Buf;
					SBUtils.setLength(BufRef, OutLen);
					Buf = BufRef[0];
					SBUtils.sbMove(Buf, 0, OutBuffer[0], 0, OutLen);
					Len[0] = OutLen;
					result = true;
				}
				catch (Throwable E)
				{
					Len[0] = 0;
					result = false;
				}
			}
			else
			{
				BufRef[0] = Buf;
				// Other modes decrypt Len[0] bytes as they are. The output length replaces Len[0],
				// so OutBuffer[0] must be at least that large.
				OutLen = Crypto.decryptUpdate(InBuffer, 0, Len[0], BufRef, 0, Len[0]);
				Buf = BufRef[0];
				Len[0] = OutLen;
				SBUtils.sbMove(Buf, 0, OutBuffer[0], 0, Len[0]);
			}
			
			
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] {Buf});
		}
		return result;
	}


	
    protected final boolean tls1VerifyMAC(byte[] Buffer, TSSL3ContentType ContentType, int DTLSEpoch, long DTLSSeqNum)
    {
    	boolean result = false;
        byte[] RealMAC = new byte[0];
        byte[] TmpBuf = new byte[0];
        int realMACSize = 0;
        int gotMACSize = 0;
        short padLen = 0;
        int Len = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
        int RealHashSize = 0;
        int IVSize = 0;
        try 
        {
            result = false;        
                    
	        // FSecureHandshake is set once a HelloRequest is accepted. From then on the MAC
	        // parameters come from FTLS1PrevCipherSuite.
	        if (!this.FSecureHandshake) 
	        {
	            DigestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
	            RealHashSize = FTLS1CurrentCipherSuite.RealHashSize & 0xFF & (int)0xFF;
	            IVSize = FTLS1CurrentCipherSuite.IVSize & 0xFF & (int)0xFF;
	        } else {
	            DigestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
	            RealHashSize = FTLS1PrevCipherSuite.RealHashSize & 0xFF & (int)0xFF;
	            IVSize = FTLS1PrevCipherSuite.IVSize & 0xFF & (int)0xFF;
	        }
	
	        // A digest with ordinal 0 accepts every record, even an empty one, without any check.
	        if (DigestAlgorithm.fpcOrdinal() == 0) {
	            result = true;
	            return result;
	        }
	            
	        result = false;
	
	        if ((Buffer !=null ? Buffer.length : 0) == 0)
	            return result;
	
	        Len = Buffer !=null ? Buffer.length : 0;
			
			if (IVSize <= 0)
				padLen = 0;
			else
			{
				if (Len <= 0) 
					return result;
				
				// The last byte is the padding length, and padLen also counts that byte. For
				// example, a last byte of 3 gives padLen 4.
				padLen = (short)((int)((Buffer[Len - 1]) & 0xFF & (int)0xFF) + 1 & 0xFF);
			}
	                
	        realMACSize = SBSSLClient.TLS1MaxDigestSize;
	        byte[][] RealMACRef = {RealMAC};
	        SBUtils.setLength(RealMACRef, realMACSize);
	        RealMAC = RealMACRef[0];
	            
	        // a record too short for MAC and padding still gets its MAC computed, and the check fails
	        if (Len - RealHashSize - padLen < 0)
	        {
	            padLen = 0;
	            TmpBuf = SBStrUtils.copy(Buffer, 0, Len);
	            byte[][] arg0 = {RealMAC};
	            int[] arg1 = {realMACSize};
	            tls1CalculateMACData(TmpBuf, ContentType, TSBRole.sServer, arg0, arg1, DTLSEpoch, DTLSSeqNum);
	            RealMAC = arg0[0];
	            realMACSize = arg1[0];
	            gotMACSize = 0;
	        } else	        	
	        {
	        	TmpBuf = SBStrUtils.copy(Buffer, 0, Len - RealHashSize - padLen);
                byte[][] arg0 = {RealMAC};
                int[] arg1 = {realMACSize};
                tls1CalculateMACData(TmpBuf, ContentType, TSBRole.sServer, arg0, arg1, DTLSEpoch, DTLSSeqNum);
                RealMAC = arg0[0];
                realMACSize = arg1[0];	            
	            gotMACSize = RealHashSize;
	        }
	            
	        if (realMACSize == gotMACSize)
	            result = SBUtils.compareMem(Buffer, Len - RealHashSize - padLen, RealMAC, 0, realMACSize);
	        else {
	            SBUtils.compareMem(Buffer, 0, Buffer, 0, (int)SBUtils.min(Buffer !=null ? Buffer.length : 0, realMACSize));
	            result = false;
	        }
	    }
	    finally
	    {
		    SBUtils.releaseArray(new byte[][] {RealMAC});
		    SBUtils.releaseArray(new byte[][] {TmpBuf});
	    }
        return result;
    }

}
