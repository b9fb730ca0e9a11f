/*
 * Implements the server side of the SSH2 transport and user-authentication messages. Every sender
 * writes its payload into FOutBuffer from index 5: the message type goes at index 5 and the body
 * starts at index 6. It then calls ssh2SendOnTransportLayer with the payload length only. Key
 * exchange runs in order: ssh2SendKexInit advertises the algorithm lists and saves its payload for
 * the exchange hash. ssh2InitiateKeyExchange sends the RSA keys, and ssh2SendNewKeys closes the
 * round and clears the KexInit flags. The authentication replies share cached credential fields,
 * which a final failure clears and a success follows with service and compression setup.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBMathProgressFunc;
import ObnoRix.Base.TSBString;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHKey;

/**
 * SSH2 Server class
 */
public class TElSSHServer extends TElSSHClass {
    /**
     * Set after KEXINIT is sent and cleared by ssh2SendNewKeys, together with FKexInitSent.
     */
    protected boolean FAfterSendKexInit;
    protected byte[] FChangePwdPrompt;
    protected TSSHServerProtService FActiveService;

    protected TSSHAuthBannerEvent FOnAuthBanner;
    /**
     * Index in getKexKeyStorage() of the temporary RSA key chosen by ssh2InitiateKeyExchange.
     */
    protected int FKexKeyIndex;
    /**
     * Index in getKeyStorage() of the host key sent during RSA key exchange.
     */
    protected int FAuthKeyIndex;
    /**
     * Tracks whether the zlib contexts hold live state, so they are finalized before any
     * re-initialization.
     */
    protected boolean FZlibInitialized;
    /**
     * Set when KEXINIT is sent; nothing in this class clears it.
     */
    protected boolean FNegotiationInProgress;
    protected boolean FKexInitSent;
    /**
     * A stage whose ordinal is 1 makes ssh2SendUserauthSuccess send the banner just before the
     * success message.
     */
    protected TSBSSHBannerSendStage FBannerSendStage;
    
    /**
     * Multiplier used by ssh2KexDHPower to scale the modulus and the intermediate result.
     */
    final static int kexDHPowerFactor = 4369;
    
    /**
     * Builds the payload as type byte 20, a 16-byte random cookie at indices 6..21, ten name-list
     * strings from index 22, then five zero bytes. With name-lists totalling 200 bytes, To ends at
     * 222 and the payload is 1+16+200+5 = 222 bytes.
     */
    protected final void ssh2SendKexInit()
    {
    	// Build KexInit.
        int cookieLen;
        byte[] Tmp1 = SBUtils.emptyArray();
        int I, To;
        
        FOutBuffer[5] = 20; // SSH_MSG_KEXINIT
        int offset = 5;
        for (I = 0; I <= 15; ++I)
        {
        	// The same random byte goes into FServerCookie and into the outgoing buffer, so the
        	// saved cookie matches what the peer receives.
        	FServerCookie[I] = (byte)(SBRandom.sbRndGenerate(255) & 0xFF);
            FOutBuffer[offset + I + 1] = (byte)(FServerCookie[I] & 0xFF & 255);
        }
        try {
            Tmp1 = writeKexAlgorithms();
            To = offset + 17;
            // Each write* helper returns an already length-prefixed string, so the blocks are
            // copied back to back and To advances by each block's length.
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeServerHostKeyAlgorithms();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeEncAlgorithmsCS();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeEncAlgorithmsSC();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeMACAlgorithmsCS();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeMACAlgorithmsSC();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeCompAlgorithmsCS();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeCompAlgorithmsSC();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeLanguagesCS();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeLanguagesSC();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            // The first zero byte is the first_kex_packet_follows flag and the next four are the
            // reserved uint32.
            FOutBuffer[To] = 0;
            FOutBuffer[To + 1] = 0;
            FOutBuffer[To + 2] = 0;
            FOutBuffer[To + 3] = 0;
            FOutBuffer[To + 4] = 0;
            // Now all the fields are set. Keep a copy of the payload for the exchange hash.
            cookieLen = To - 5;
            byte[][] ToSave = { FHandshakeParams.ServerKexInit };
            // cookieLen + 5 equals To, which is exactly the payload length from index 5 through
            // the last reserved byte.
            SBUtils.setLength(ToSave, cookieLen + 5);
            FHandshakeParams.ServerKexInit = ToSave[0];
            SBUtils.sbMove(FOutBuffer, 5, FHandshakeParams.ServerKexInit, 0, cookieLen + 5);
            // write to the lower layer
            ssh2SendOnTransportLayer(cookieLen + 5);
            FAfterSendKexInit = true;
            // Set the flag that KexInit was sent.
            FKexInitSent = true;
            // Set the flag that ssh protocol negotiation is in progress.
            FNegotiationInProgress = true;
        } finally {
            byte[][] tmp1Ref = { Tmp1 };
            SBUtils.releaseArray(tmp1Ref);
            Tmp1 = tmp1Ref[0];
        }
    }
    
    /**
     * Only acts for key-exchange algorithms 4 and 5. For other algorithms it returns without
     * sending anything. It sends the host key blob and a temporary RSA key, or reports error 103
     * and closes the connection when no suitable key exists.
     */
    protected final void ssh2InitiateKeyExchange()
    {
    	// Send RSA public key.
        byte[] PubKeyStr = new byte[0];
        byte[] KexKeyStr = new byte[0];
        byte[] Tmp1 = new byte[0];
        int KeyIndex = 0;
        TElSSHKey Key = null;
        int NeededLen = 0;
        int I;
        
        if (FSSH2Params.KexAlgorithm == 4 || FSSH2Params.KexAlgorithm == 5)
        {
            if ((getKeyStorage() == null) || (getKexKeyStorage() == null))
            {
                doError(103);
                closeByError(3, "Key exchange failed");
                return;
            }
            try {
                KeyIndex = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$949());
                Key = getKeyStorage().getKey(KeyIndex);
            } catch (Exception tempObject) {
                if (!SBUtils.defaultExceptionHandler(tempObject)) {
                    doError(103);
                    closeByError(3, "Key exchange failed");
                    return;
                } else
                    throw tempObject;
            }
            try {
                FAuthKeyIndex = KeyIndex;
                PubKeyStr = getKeyBlob(Key);
                // Algorithm 4 accepts temporary keys of 1024 bits or more, and algorithm 5 needs
                // 2048. A 1536-bit key therefore qualifies only for algorithm 4.
                if (FSSH2Params.KexAlgorithm != 4)
                {
                    NeededLen = 2048;
                }
                else
                {
                    NeededLen = 1024;
                }
                KeyIndex = -1;
                // Pick the first kex key of algorithm 0 that is long enough.
                for (I = 0; I <= getKexKeyStorage().getCount() - 1; I++)
                {
                    if ((getKexKeyStorage().getKey(I).getAlgorithm() == 0) && (getKexKeyStorage().getKey(I).getBits() >= NeededLen))
                    {
                        KeyIndex = I;
                        break;
                    }
                }
                if (KeyIndex != -1)
                {
                    // Send Kex public key.
                    FKexKeyIndex = KeyIndex;
                    Key = getKexKeyStorage().getKey(KeyIndex);
                    KexKeyStr = getKeyBlob(Key);
                    // Writing key data to the pub host key.
                    Tmp1 = SBUtils.getBytes32(PubKeyStr != null ? PubKeyStr .length : 0);
                    // Saves the host key blob as a uint32 length followed by the blob, the form
                    // later fed into the exchange hash.
                    FHandshakeParams.PubHostKey = SBUtils.sbConcatArrays(Tmp1, PubKeyStr);
                    byte[][] tmp1Ref = { Tmp1 };
                    SBUtils.releaseArray(tmp1Ref);
                    Tmp1 = tmp1Ref[0];

                    ssh2SendKexRSAPubKey(PubKeyStr, KexKeyStr);
                }
                else
                {
                	// Kex keys not found.
                    doError(103);
                    closeByError(3, "Key exchange failed");
                    return;
                }
            } finally {
                byte[][] pubKeyRef = { PubKeyStr };
                SBUtils.releaseArray(pubKeyRef);
                PubKeyStr = pubKeyRef[0];
                byte[][] kexKeyRef = { KexKeyStr };
                SBUtils.releaseArray(kexKeyRef);
                KexKeyStr = kexKeyRef[0];
            }
        }
    }
    
    /**
     * Sends message type 21 with no body. Clearing both KEXINIT flags lets a later re-key send a
     * fresh KEXINIT.
     */
    protected final void ssh2SendNewKeys()
    {
    	// Send MSG_NEWKEYS.
        FOutBuffer[5] = 21;
        ssh2SendOnTransportLayer(1);
        FKexInitSent = false;
        FAfterSendKexInit = false;
    }

    /**
     * Sends type 51 carrying the methods that may continue and the partial-success flag.
     */
    protected final void ssh2SendUserauthFailure(byte[] authtocont, boolean partial)
    {
    	// Send MSG_USERAUTH_FAILURE.
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        int ToSend = 0;

        FOutBuffer[5] = 51;
        Tmp1 = SBSSHUtils.writeString(authtocont, false);
        Tmp2 = SBSSHUtils.writeBoolean(partial);
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        byte[][] tmp1Ref = { Tmp1 };
        SBUtils.releaseArray(tmp1Ref);
        Tmp1 = tmp1Ref[0];
        byte[][] tmp2Ref = { Tmp2 };
        SBUtils.releaseArray(tmp2Ref);
        Tmp2 = tmp2Ref[0];
        ToSend = Tmp != null ? Tmp .length : 0;
        SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp .length : 0);
        byte[][] tmpRef = { Tmp };
        SBUtils.releaseArray(tmpRef);
        Tmp = tmpRef[0];
        // On a full failure the cached user, password, public-key and host-based data are wiped,
        // and the last method is reset to -1. A partial success keeps them for the next method.
        if (!partial)
        {
            // Clearing cached data.
            String[] userNameRef = { FUserName };
            SBUtils.setLength(userNameRef, 0);
            FUserName = userNameRef[0];
            String[] passwordRef = { FPassword };
            SBUtils.setLength(passwordRef, 0);
            FPassword = passwordRef[0];
            byte[][] algNameRef = { FSSH2UserauthAlgName };
            SBUtils.setLength(algNameRef, 0);
            FSSH2UserauthAlgName = algNameRef[0];
            byte[][] keyBlobRef = { FSSH2UserauthKeyBlob };
            SBUtils.setLength(keyBlobRef, 0);
            FSSH2UserauthKeyBlob = keyBlobRef[0];
            String[] clientUserNameRef = { FClientUserName };
            SBUtils.setLength(clientUserNameRef, 0);
            FClientUserName = clientUserNameRef[0];
            String[] clientHostNameRef = { FClientHostName };
            SBUtils.setLength(clientHostNameRef, 0);
            FClientHostName = clientHostNameRef[0];
            FSSH2LastUserauthMethod = -1;             
        }
        ssh2SendOnTransportLayer(ToSend + 1);
    }
    
	/**
	 * Order matters: the optional banner goes out first, then type 52. Only after the success
	 * message is sent are the compression contexts reset when either direction uses compression
	 * algorithm 2. The success message itself therefore leaves before the contexts are
	 * re-initialized.
	 */
	protected final void ssh2SendUserauthSuccess()
    {
    	// Send MSG_USERAUTH_SUCCESS.
    	if (FOnAuthBanner.method.code != null && this.FBannerSendStage.fpcOrdinal() == 1)
    	{
    		ssh2SendUserauthBanner();
    	}
    		
    	FOutBuffer[5] = 52;
        FSSH2AuthenticationPassed = true;
        FActive = true;
        FActiveService = TSSHServerProtService.spsConn;
        ssh2SendOnTransportLayer(1);
        if ((FSSH2Params.CompAlgorithmCS == 2) || (FSSH2Params.CompAlgorithmSC == 2))
        {
            // Finalizing before re-initializing avoids starting new zlib state on top of live
            // contexts.
            if (FZlibInitialized)
                finalizeZlib();
            SBZlib.initializeCompression(FSSH2CompressionCtx, FCompressionLevel);
            SBZlib.initializeDecompression(FSSH2DecompressionCtx);
            FZlibInitialized = true;
        }
    }

	/**
	 * Sends type 53 with the banner text and a language tag. The tag defaults to "en-US", and the
	 * text comes from the OnAuthBanner handler.
	 */
	protected final void ssh2SendUserauthBanner() {
		TSBString Ban = new TSBString();
		byte[] Tmp = new byte[0];
		byte[] Lang = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] EncBan = new byte[0];
		int ToSend = 0;

		Lang = SBUtils.bytesOfString("en-US");
		// Without a handler Ban stays as created, and that value is sent as the banner text.
		if (FOnAuthBanner.method.code != null) {
			FOnAuthBanner.invoke(this, FUserName,
					FSSH2LastUserauthMethod, Ban, Lang);
		}
		EncBan = encodeString(TSBString.assign(Ban));
		FOutBuffer[5] = 53;
		Tmp1 = SBSSHUtils.writeString(EncBan, false);
		Tmp2 = SBSSHUtils.writeString(Lang, false);
		Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] tmp1Ref = { Tmp1 };
		SBUtils.releaseArray(tmp1Ref);
		Tmp1 = tmp1Ref[0];
		byte[][] tmp2Ref = { Tmp2 };
		SBUtils.releaseArray(tmp2Ref);
		Tmp2 = tmp2Ref[0];
		byte[][] langRef = { Lang };
		SBUtils.releaseArray(langRef);
		Lang = langRef[0];
		byte[][] encBanRef = { EncBan };
		SBUtils.releaseArray(encBanRef);
		EncBan = encBanRef[0];
		ToSend = Tmp != null ? Tmp.length : 0;
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp.length
				: 0);
		byte[][] tmpRef = { Tmp };
		SBUtils.releaseArray(tmpRef);
		Tmp = tmpRef[0];
		ssh2SendOnTransportLayer(ToSend + 1);
	}

    /**
     * Sends type 60, echoing the algorithm name and key blob cached from the client's public-key
     * query. Those fields must be filled before the call.
     */
    protected final void ssh2SendUserauthPkOk()
    {
    	// Sending MSG_USERAUTH_PK_OK.
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        int ToSend = 0;

        FOutBuffer[5] = 60;
        Tmp1 = SBSSHUtils.writeString(FSSH2UserauthAlgName, false);
        Tmp2 = SBSSHUtils.writeString(FSSH2UserauthKeyBlob, false);
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        byte[][] tmp1Ref = { Tmp1 };
        SBUtils.releaseArray(tmp1Ref);
        Tmp1 = tmp1Ref[0];
        byte[][] tmp2Ref = { Tmp2 };
        SBUtils.releaseArray(tmp2Ref);
        Tmp2 = tmp2Ref[0];
        ToSend = Tmp != null ? Tmp .length : 0;
        SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp .length : 0);
        byte[][] tmpRef = { Tmp };
        SBUtils.releaseArray(tmpRef);
        Tmp = tmpRef[0];
        ssh2SendOnTransportLayer(ToSend + 1);
    }

    /**
     * Also uses type 60, the value shared with PK_OK. The body is the prompt string followed by a
     * zero uint32, which forms an empty language-tag string.
     */
    protected final void ssh2SendUserauthChangePwdReq()
    {
    	// Send MSG_USERAUTH_PASSWD_CHANGEREQ.
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        int ToSend = 0;

        FOutBuffer[5] = 60;
        Tmp1 = SBSSHUtils.writeString(FChangePwdPrompt, false);
        Tmp2 = SBUtils.getBytes32(0);
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        byte[][] tmp1Ref = { Tmp1 };
        SBUtils.releaseArray(tmp1Ref);
        Tmp1 = tmp1Ref[0];
        byte[][] tmp2Ref = { Tmp2 };
        SBUtils.releaseArray(tmp2Ref);
        Tmp2 = tmp2Ref[0];
        ToSend = Tmp != null ? Tmp .length : 0;
        SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp .length : 0);
        byte[][] tmpRef = { Tmp };
        SBUtils.releaseArray(tmpRef);
        Tmp = tmpRef[0];
        ssh2SendOnTransportLayer(ToSend + 1);
    }
    /**
     * Data is appended raw after type 81. A null or empty Data sends only the type byte.
     */
    protected final void ssh2SendRequestSuccess(byte[] Data)
    {
    	// Send MSG_REQUEST_SUCCESS.
        int Len = 0;

        FOutBuffer[5] = 81;
        Len = Data != null ? Data .length : 0;
        SBUtils.sbMove(Data, 0, FOutBuffer, 6, Len);
        ssh2SendOnTransportLayer(Len + 1);
    }

    protected final void ssh2SendRequestFailure() {
        // Send MSG_REQUEST_FAILURE.
        FOutBuffer[5] = 82;
        ssh2SendOnTransportLayer(1);
    }
	
	/**
	 * Q is C times the factor, and P becomes A to the power B modulo Q. P times the factor goes
	 * into D, then D modulo Q goes back into P. The last step calls lDivSh with P, the factor,
	 * D[0] and Q, and D is then trimmed. Q and P are always destroyed in the finally block.
	 */
	protected final void ssh2KexDHPower(TLInt A, TLInt B, TLInt C, TLInt[] D)
	{
		TLInt Q = null;
		TLInt P = null;
		
		try
		{
			TLInt[] qRef = new TLInt[1];
			SBMath.lCreate(qRef);
			Q = qRef[0];
			TLInt[] pRef = new TLInt[1];
			SBMath.lCreate(pRef);
			P = pRef[0];
			try
			{
				qRef[0] = Q;
				SBMath.lMultSh(C, kexDHPowerFactor, qRef);
				Q = qRef[0];
				pRef[0] = P;
				SBMath.lmModPower(A, B, Q, pRef, new TSBMathProgressFunc(), null, false);
				P = pRef[0];
				SBMath.lMultSh(P, kexDHPowerFactor, D);
				pRef[0] = P;
				SBMath.lMod(D[0], Q, pRef);
				P = pRef[0];
				SBMath.lDivSh(P, kexDHPowerFactor, D[0], Q);
				SBMath.lTrim(D);
			}
			finally
			{
				TLInt[] qDestroyRef = { Q };
				SBMath.lDestroy(qDestroyRef);
				Q = qDestroyRef[0];
				TLInt[] pDestroyRef = { P };
				SBMath.lDestroy(pDestroyRef);
				P = pDestroyRef[0];
			}
		}
		catch (Exception lException_local_)
        {
            // Exceptions are rethrown only when defaultExceptionHandler returns true; otherwise
            // they are dropped and D keeps whatever was written so far.
            if (SBUtils.defaultExceptionHandler(lException_local_))
                throw lException_local_;
        }
    }
    
    /**
     * Returns the enabled key-exchange names, comma-separated and length-prefixed by writeString.
     * If slots 0 and 3 are enabled, for example, the list holds those two names joined by one
     * comma.
     */
    protected final byte[] writeKexAlgorithms()
    {
    	byte[] result = new byte[0];
        byte[] Tmp1 = new byte[0], Tmp2 = new byte[0];
        int I;

        result = SBUtils.emptyArray();
        // Covers the 20 slots of FKexAlgorithms, indexed in parallel with SSH2KexStrings.
        for (I = 0; I <= 19; ++I)
        {
            if (FKexAlgorithms[I])
            {
                Tmp1 = result;
                Tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2KexStrings[I]);
                result = SBUtils.sbConcatArrays(Tmp1, Tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                byte[][] tmp1Ref = { Tmp1 };
                SBUtils.releaseArray(tmp1Ref);
                Tmp1 = tmp1Ref[0];
                byte[][] tmp2Ref = { Tmp2 };
                SBUtils.releaseArray(tmp2Ref);
                Tmp2 = tmp2Ref[0];
            }
        }
        // The comma check is skipped when no algorithm is enabled, so an empty list is written as
        // an empty string.
        if ((result != null ? result .length : 0) != 0)
        {
            // Drop the trailing comma.
            byte[][] resultRef = { result };
            SBUtils.setLength(resultRef, (result != null ? result .length : 0) - 1);
            result = resultRef[0];
        }
        Tmp1 = result;
        result = SBSSHUtils.writeString(Tmp1, false);
        byte[][] tmp1Ref = { Tmp1 };
        SBUtils.releaseArray(tmp1Ref);
        Tmp1 = tmp1Ref[0];
        return result;
    }

}
