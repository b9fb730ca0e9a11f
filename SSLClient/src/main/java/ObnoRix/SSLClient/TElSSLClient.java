package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCryptoProvManager;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElCertificateValidityInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSRPPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TMessageDigest160;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBDHPublicKeyCryptoType;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.EElSSLError;
import ObnoRix.SSLCommon.EElSecureClientError;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.SBSSLConstants;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElDTLSFlightItem;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TElSessionTicketSSLExtension;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
  protected TSSLVersion FSSLServerVersion;
	// Fields
  protected boolean FConnectionOpened;
  protected boolean FIsShuttingDown;
  protected TSBCloseConnectionEvent FOnCloseConnection;
  protected TSBChooseCertificateEvent FOnCertificateChoose;
  protected TSBCertificateNeededEvent FOnCertificateNeeded;
  protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
  protected TSBRawPublicKeyNeededEvent FOnRawPublicKeyNeeded;
  protected TSBClientKeyNeededEvent FOnKeyNeeded;
  protected TSBCertificateStatusEvent FOnCertificateStatus;
  protected TSBRenegotiationRequestEvent FOnRenegotiationRequest;
    /**
     * Each key material object is released in Destroy through freeAndNil. The field is then
     * reassigned from the slot, so after Destroy it holds whatever freeAndNil left there.
     */
  protected TElRSAKeyMaterial FRSAParams;
  protected TElDHKeyMaterial FDHParams; // TElDHKeyMaterial
  protected TElDSAKeyMaterial FDSSParams;
  protected TElSRPKeyMaterial FSRPParams;
  protected TElECKeyMaterial FECParams;
    /**
     * Unlike the work buffers below, this is released through SBUtils.releaseArray, not the SSL
     * memory manager.
     */
  protected byte[] FECKey;
  protected int FECCurve;
  protected boolean FCertificateRequestReceived;
  protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;
    /**
     * FByteBuffer, FOutBuffer, FByteHandshakeBuffer, FHandshakeBufferToSecret and FTmpBuffer are
     * the only arrays released through SBSSLCommon.sslMemoryManager(). If a field is moved to the
     * other helper, it is handed to a different releaser.
     */
    /**
     * FByteBufferIndex is the offset where the next received bytes are stored. FByteBufferNeeded
     * is how many bytes the current step waits for.
     */
  protected byte[] FByteBuffer;
	/**
	 * Number of bytes of the current piece already in FByteBuffer.
	 */
  protected int FByteBufferIndex;
	/**
	 * Bytes still required before analyzeBuffer can run. Zero means dataAvailable reads nothing in
	 * TLS mode.
	 */
  protected int FByteBufferNeeded;
	/**
	 * Staging area for outgoing bodies. This method writes from offset 9 onward and sends only the
	 * bytes from 9.
	 */
    /**
     * Holds the payload for the Offset/Len overload, which sends a slice of this buffer.
     */
  protected byte[] FOutBuffer;
  protected byte[] FByteHandshakeBuffer;
    /**
     * Only the first FHandshakeBufferToSecretIndex bytes are hashed for the extended master
     * secret.
     */
  protected byte[] FHandshakeBufferToSecret;
    /**
     * Number of valid bytes in FByteHandshakeBuffer; only this prefix is hashed for the Finished
     * digest.
     */
  protected int FByteHandshakeBufferIndex;
  protected int FHandshakeBufferToSecretIndex;
  protected byte[] FTmpBuffer;
	//SSL2 fields
  protected byte[] FSSL2Challenge; //used for the server verify test
    /**
     * These two SSL2 suite lists and the SSL3 and TLS1 lists are not left null by Destroy. Each is
     * cut to length 0, then replaced with a fresh zero-length array.
     */
  protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;
  protected byte[] FSSL2ClientReadKey;
  protected int FSSL2ClientSequenceNumber;
  protected byte[] FSSL2ClientWriteKey;
  protected byte[] FSSL2ConnectionID;
  protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
  protected byte[] FSSL2InitVector;
  protected byte[] FSSL2MasterKey;
  protected byte[] FSSL2ServerCertificate;
  protected byte[] FSSL2CertificateChallengeData; //used for client authentication
  protected byte FSSL2PaddingLength; //used on record decryption
  protected TSBReceiveState FSSL2ReceiveState;
  protected short FSSL2RecordLength;
  protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;
  protected int FSSL2ServerSequenceNumber;
  protected byte[] FSSL2SessionID;
  protected TSSL2State FSSL2State;
  protected TElSymmetricCrypto FInputCrypto;
  protected TElSymmetricCrypto FOutputCrypto;
    /**
     * Released with the SSL2 fields, although its name belongs to neither version set.
     */
    /**
     * Holds the server write IV for use by AEAD suites.
     */
  protected byte[] FInputGCMNonce;
  protected TElSymmetricKeyMaterial FInputKeyMaterial;
  protected TElSymmetricKeyMaterial FOutputKeyMaterial;
  protected TElSymmetricCrypto FPrevInputCrypto;
  protected TElSymmetricKeyMaterial FPrevInputKeyMaterial;
  protected TElSymmetricCrypto FPrevOutputCrypto;
  protected TElSymmetricKeyMaterial FPrevOutputKeyMaterial;
    /**
     * SSL3 and TLS1 keep parallel, separate sets of randoms, premaster, master, MAC, key and IV
     * arrays. Destroy releases both sets regardless of which version was negotiated.
     */
  // SSL3-specific stuff
  protected byte[] FSSL3ClientRandom; // ByteArray
  protected byte[] FSSL3ServerRandom; // ByteArray
  protected TSSL3CipherSuite[] FSSL3CipherSuites; // TSSL3CipherSuite
  protected byte[] FSSL3PreMasterSecret; // ByteArray
  protected byte[] FSSL3DHPreMasterSecret;
  protected byte[] FSSL3EncryptedPreMasterSecret; // ByteArray
  protected byte[] FSSL3MasterSecret;
  protected byte[] FSSL3ClientWriteMACSecret;
  protected byte[] FSSL3ServerWriteMACSecret;
  protected byte[] FSSL3TempServerWriteMACSecret;
  protected byte[] FSSL3ClientWriteKey;
  protected byte[] FSSL3ServerWriteKey;
  protected byte[] FSSL3ClientWriteIV;
  protected byte[] FSSL3ServerWriteIV;
  protected TSSL3CipherSuite FSSL3CurrentCipherSuite; // TSSL3CipherSuite
  protected TSSL3CipherSuite FSSL3PrevCipherSuite;
  protected TSSL3State FSSL3State;
  protected long FSSL3ClientSeqNum; // Int64
  protected long FSSL3ServerSeqNum; // Int64
  protected TSBReceiveState FSSL3ReceiveState;
  protected short FSSL3RecordLength;
  protected TSSL3ContentType FSSL3RecordType;
  // TLS1-specific stuff
  protected long FTLS1ClientSeqNum; // Int64
    /**
     * Set to -1 on ChangeCipherSpec. The per-record increment then makes the first record under
     * new keys number 0.
     */
  protected long FTLS1ServerSeqNum; // Int64
  /**
   * Sequence number used for DTLS records whose epoch differs from FTLS1ClientEpoch.
   */
    /**
     * Counter for DTLS records sent under an epoch other than FTLS1ClientEpoch, so the older epoch
     * keeps its own numbering separate from the current one.
     */
  protected long FTLS1PrevClientSeqNum;
  protected int FTLS1ClientEpoch;
  protected int FTLS1ServerEpoch;
  protected int FTLS1LastPacketEpoch;
  protected byte[] FTLS1ClientRandom; // ByteArray
  protected byte[] FTLS1ServerRandom; // ByteArray
  protected byte[] FTLS1SessionID;
  protected TSSL3CipherSuite[] FTLS1CipherSuites;
  protected byte[] FTLS1PreMasterSecret;
  protected byte[] FTLS1DHPreMasterSecret;
  protected byte[] FTLS1ECPreMasterSecret;
  protected byte[] FTLS1PSKPreMasterSecret;
    /**
     * This holds the 48-byte master secret, which is reused as is on renegotiation.
     */
  protected byte[] FTLS1MasterSecret;
  protected byte[] FTLS1ClientWriteMACSecret;
  protected byte[] FTLS1ServerWriteMACSecret;
    /**
     * This holds the server write MAC secret staged during a secure handshake.
     */
  protected byte[] FTLS1TempServerWriteMACSecret;
    /**
     * The previous MAC secrets are released along with the current and temporary ones, so no MAC
     * secret generation outlives Destroy.
     */
    /**
     * These are the MAC secrets of the previous DTLS epoch, captured before new keys are
     * installed.
     */
  protected byte[] FTLS1PrevClientWriteMACSecret;
  protected byte[] FTLS1PrevServerWriteMACSecret;
  protected byte[] FTLS1ClientWriteKey;
  protected byte[] FTLS1ServerWriteKey;
  protected byte[] FTLS1ClientWriteIV;
  protected byte[] FTLS1ServerWriteIV;
  protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
    /**
     * Used in place of the current suite to unwrap records while FSecureHandshake is set.
     */
  protected TSSL3CipherSuite FTLS1PrevCipherSuite;
  protected TSSL3State FTLS1State;
  protected TSBReceiveState FTLS1ReceiveState;
  protected short FTLS1RecordLength;
  protected TSSL3ContentType FTLS1RecordType;
  protected TSSLVersion FTLS1ServerVersion;
  protected TSSLVersion FDTLSVersionID;
  protected TZlibContext FTLS1ZlibInputCtx;
  protected TZlibContext FTLS1ZlibOutputCtx;
  protected boolean FZlibInputInitialized;
  protected boolean FZlibOutputInitialized;
  protected boolean FKeyAvailable;
  protected boolean FNegotiationFailed;
    /**
     * When set, the input cipher is (re)created from the current cipher suite.
     */
  protected boolean FSecureHandshake;
  protected TElCustomCertStorage FCertStorage;
  protected boolean FSessionClosed;
  protected boolean FRenegotiating; //indicates if renegotiation takes place
  protected TElCustomCertStorage FClientCertStorage;
    /**
     * Owned here: Destroy frees both storages. The storage passed to setCertStorage is only
     * detached.
     */
  protected TElMemoryCertStorage FClientCertificates;
  protected TElKeyMaterialStorage FClientRawKeyStorage;
  protected TElKeyMaterialStorage FClientRawKeys;
  protected int FClientRawKeyIndex;
  protected TElClientSSLExtensions FExtensions;
  protected TElServerSSLExtensions FPeerExtensions;
  protected byte[] FPSKIdentityHint;
    /**
     * Payloads longer than this are split by tls1SendFragmented, unless FSecureHandshake is set or
     * the state ordinal is 8 or 12.
     */
  protected int FMaxFragmentLength;
    /**
     * Holds handshake bytes across records until a whole message is present. Unparsed tail bytes
     * stay here between calls.
     */
  protected byte[] FHandshakeSpool;
  protected byte[] FDTLSCookie;
  protected boolean FDTLSHelloVerifyRequestReceived;
    // for DTLS
  protected byte[] FDTLSHandshakeCache;
  protected byte[] FClientHelloCache;
  protected int FCertHashAlgorithm;
  protected int FClientCertHashAlgorithm;
  // saAnonymous (ordinal 0) until an X.509 client certificate sets it: a handler's or raw key's
  // CertificateVerify takes the hash chooseHashAlgorithm picks
  protected TSBSignatureAlgorithm FClientCertSigAlgorithm = TSBSignatureAlgorithm.saAnonymous;
    /**
     * Reset to empty strings, not null, in Destroy, so code reading them afterwards sees a
     * non-null value.
     */
  protected String FSRPUsername;
  protected String FSRPPassword;
  protected byte[] FSessionTicket;
  protected byte[] FLastClientVerify;
  protected byte[] FLastServerVerify;
    /**
     * Crypto provider manager used to create the cipher and key material.
     */
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  protected boolean FUseNewClientCertificateTypeExtension;
  protected boolean FUseNewServerCertificateTypeExtension;
  protected boolean FUseExtendedMasterSecret;
  static TSBDigestAlgorithm[] SBSSLDigestAlgorithms;
  static int[] SBSBBDigestAlgorithms;
  static TSBEncryptAlgorithm[] SBSSLEncryptionAlgorithms;
  static int[] SBSBBEncryptionAlgorithms;
  static int[] SBSBBEncryptionAlgorithmModes;
  static TSBKeyExchangeAlgorithm[] SBSSLKeyExchangeAlgorithms;
  static int[] SBSBBKeyExchangeAlgorithms;
  static TSBSignatureAlgorithm[] SBSSLSignatureAlgorithms;
  static int[] SBSBBSignatureAlgorithms;
  protected byte[] FSSL3SessionID;
  protected TElX509CertificateChain FChain;
  static
  {
    // Tables mapping SSL algorithm identifiers to the matching crypto provider constants
    TSBDigestAlgorithm[] digestAlgorithms = new TSBDigestAlgorithm[6];
    system.fpc_initialize_array_object(digestAlgorithms, 0, TSBDigestAlgorithm.daNULL);
    SBSSLDigestAlgorithms = digestAlgorithms;
    SBSBBDigestAlgorithms = new int[6];
    TSBEncryptAlgorithm[] encryptAlgorithms = new TSBEncryptAlgorithm[15];
    system.fpc_initialize_array_object(encryptAlgorithms, 0, TSBEncryptAlgorithm.eaNULL);
    SBSSLEncryptionAlgorithms = encryptAlgorithms;
    SBSBBEncryptionAlgorithms = new int[15];
    SBSBBEncryptionAlgorithmModes = new int[15];
    TSBKeyExchangeAlgorithm[] keyExchangeAlgorithms = new TSBKeyExchangeAlgorithm[15];
    system.fpc_initialize_array_object(keyExchangeAlgorithms, 0, TSBKeyExchangeAlgorithm.kaNULL);
    SBSSLKeyExchangeAlgorithms = keyExchangeAlgorithms;
    SBSBBKeyExchangeAlgorithms = new int[15];
    TSBSignatureAlgorithm[] signatureAlgorithms = new TSBSignatureAlgorithm[5];
    system.fpc_initialize_array_object(signatureAlgorithms, 0, TSBSignatureAlgorithm.saAnonymous);
    SBSSLSignatureAlgorithms = signatureAlgorithms;
    SBSBBSignatureAlgorithms = new int[5];
    SBSSLDigestAlgorithms[0] = TSBDigestAlgorithm.daNULL;
    SBSSLDigestAlgorithms[1] = TSBDigestAlgorithm.daMD5;
    SBSSLDigestAlgorithms[2] = TSBDigestAlgorithm.daSHA;
    SBSSLDigestAlgorithms[3] = TSBDigestAlgorithm.daSHA256;
    SBSSLDigestAlgorithms[4] = TSBDigestAlgorithm.daSHA384;
    SBSSLDigestAlgorithms[5] = TSBDigestAlgorithm.daSHA512;
    system.fpc_tcon_longint_array_from_string("",
        SBSBBDigestAlgorithms, 0, 6);
    SBSSLEncryptionAlgorithms[0] = TSBEncryptAlgorithm.eaNULL;
    SBSSLEncryptionAlgorithms[1] = TSBEncryptAlgorithm.eaRC4;
    SBSSLEncryptionAlgorithms[2] = TSBEncryptAlgorithm.eaRC2;
    SBSSLEncryptionAlgorithms[3] = TSBEncryptAlgorithm.eaDES;
    SBSSLEncryptionAlgorithms[4] = TSBEncryptAlgorithm.ea3DES;
    SBSSLEncryptionAlgorithms[5] = TSBEncryptAlgorithm.eaIDEA;
    SBSSLEncryptionAlgorithms[6] = TSBEncryptAlgorithm.eaAES128;
    SBSSLEncryptionAlgorithms[7] = TSBEncryptAlgorithm.eaAES256;
    SBSSLEncryptionAlgorithms[8] = TSBEncryptAlgorithm.eaCamellia128;
    SBSSLEncryptionAlgorithms[9] = TSBEncryptAlgorithm.eaCamellia256;
    SBSSLEncryptionAlgorithms[10] = TSBEncryptAlgorithm.eaSeed;
    SBSSLEncryptionAlgorithms[11] = TSBEncryptAlgorithm.eaAES128GCM;
    SBSSLEncryptionAlgorithms[12] = TSBEncryptAlgorithm.eaAES256GCM;
    SBSSLEncryptionAlgorithms[13] = TSBEncryptAlgorithm.eaCamellia128GCM;
    SBSSLEncryptionAlgorithms[14] = TSBEncryptAlgorithm.eaCamellia256GCM;
    system.fpc_tcon_longint_array_from_string("",
        SBSBBEncryptionAlgorithms, 0, 15);
    system.fpc_tcon_longint_array_from_string("",
        SBSBBEncryptionAlgorithmModes, 0, 15);
    SBSSLKeyExchangeAlgorithms[0] = TSBKeyExchangeAlgorithm.kaNULL;
    SBSSLKeyExchangeAlgorithms[1] = TSBKeyExchangeAlgorithm.kaRSA;
    SBSSLKeyExchangeAlgorithms[2] = TSBKeyExchangeAlgorithm.kaDH;
    SBSSLKeyExchangeAlgorithms[3] = TSBKeyExchangeAlgorithm.kaDHE;
    SBSSLKeyExchangeAlgorithms[4] = TSBKeyExchangeAlgorithm.kaDHanon;
    SBSSLKeyExchangeAlgorithms[5] = TSBKeyExchangeAlgorithm.kaPSK;
    SBSSLKeyExchangeAlgorithms[6] = TSBKeyExchangeAlgorithm.kaDHEPSK;
    SBSSLKeyExchangeAlgorithms[7] = TSBKeyExchangeAlgorithm.kaRSAPSK;
    SBSSLKeyExchangeAlgorithms[8] = TSBKeyExchangeAlgorithm.kaSRP;
    SBSSLKeyExchangeAlgorithms[9] = TSBKeyExchangeAlgorithm.kaECDH_ECDSA;
    SBSSLKeyExchangeAlgorithms[10] = TSBKeyExchangeAlgorithm.kaECDHE_ECDSA;
    SBSSLKeyExchangeAlgorithms[11] = TSBKeyExchangeAlgorithm.kaECDH_RSA;
    SBSSLKeyExchangeAlgorithms[12] = TSBKeyExchangeAlgorithm.kaECDHE_RSA;
    SBSSLKeyExchangeAlgorithms[13] = TSBKeyExchangeAlgorithm.kaECDH_anon;
    SBSSLKeyExchangeAlgorithms[14] = TSBKeyExchangeAlgorithm.kaECDHE_PSK;
    system.fpc_tcon_longint_array_from_string("",
        SBSBBKeyExchangeAlgorithms, 0, 15);
    SBSSLSignatureAlgorithms[0] = TSBSignatureAlgorithm.saAnonymous;
    SBSSLSignatureAlgorithms[1] = TSBSignatureAlgorithm.saRSA;
    SBSSLSignatureAlgorithms[2] = TSBSignatureAlgorithm.saDSA;
    SBSSLSignatureAlgorithms[3] = TSBSignatureAlgorithm.saECDSA;
    SBSSLSignatureAlgorithms[4] = TSBSignatureAlgorithm.saNull;
    system.fpc_tcon_longint_array_from_string("",
        SBSBBSignatureAlgorithms, 0, 5);
  }

  protected final TElSSLCertificateType fGetCertType(int Index)
  {
    TElSSLCertificateType result = TElSSLCertificateType.ctX509;
    FExtensions.getServerCertificateType().setEnabled(true);
    result = FExtensions.getServerCertificateType().getCertType(Index);
    FExtensions.getServerCertificateType().setExtensionType(9);
    return result;
  }

  protected final void fSetCertType(int Index, TElSSLCertificateType Value)
  {
    FExtensions.getServerCertificateType().setEnabled(true);
    FExtensions.getServerCertificateType().setCertType(Index, Value);
    FExtensions.getServerCertificateType().setExtensionType(9);
  }
    
	protected final TElSSLCertificateType fGetClientCertType(int index)
	{
		 TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		 FExtensions.getClientCertificateType().setEnabled(true);
		 result = FExtensions.getClientCertificateType().getCertType(index);
		 FExtensions.getClientCertificateType().setExtensionType(9);
		 return result;
	}

	protected final void fSetClientCertType(int index, TElSSLCertificateType Value)
	{
		 FExtensions.getClientCertificateType().setEnabled(true);
		 FExtensions.getClientCertificateType().setCertType(index, Value);
		 FExtensions.getClientCertificateType().setExtensionType(9);
	}
	
	protected final void resetCryptos()
	{
		if (FInputCrypto != null)
		{
			java.lang.Object[] os = new java.lang.Object[] { (Object)(FInputCrypto) };
			SBUtils.freeAndNil(os);
			FInputCrypto = (TElSymmetricCrypto)os[0];
		}
		if (FOutputCrypto != null)
		{
			java.lang.Object[] os = new java.lang.Object[] { (Object)(FOutputCrypto) };
			SBUtils.freeAndNil(os);
			FOutputCrypto = (TElSymmetricCrypto)os[0];
		}
	    if (FInputKeyMaterial != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FInputKeyMaterial) };
            SBUtils.freeAndNil(os);
            FInputKeyMaterial = (TElSymmetricKeyMaterial)os[0];
	    }
	    if (FOutputKeyMaterial != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FOutputKeyMaterial) };
            SBUtils.freeAndNil(os);
            FOutputKeyMaterial = (TElSymmetricKeyMaterial)os[0];
	    }
	    if (FPrevInputCrypto != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FPrevInputCrypto) };
            SBUtils.freeAndNil(os);
            FPrevInputCrypto = (TElSymmetricCrypto)os[0];
	    }
	    if (FPrevInputKeyMaterial != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FPrevInputKeyMaterial) };
            SBUtils.freeAndNil(os);
            FPrevInputKeyMaterial = (TElSymmetricKeyMaterial)os[0];
	    }
	    if (FPrevOutputCrypto != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FPrevOutputCrypto) };
            SBUtils.freeAndNil(os);
            FPrevOutputCrypto = (TElSymmetricCrypto)os[0];
	    }
	    if (FPrevOutputKeyMaterial != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FPrevOutputKeyMaterial) };
            SBUtils.freeAndNil(os);
            FPrevOutputKeyMaterial = (TElSymmetricKeyMaterial)os[0];
	    }
	}
	
	protected final void fSetECCurves(int index, boolean Value)
	{
	    FExtensions.getECCurves().setCurves(index , Value);
	    FExtensions.getECCurves().setExtensionType(10);
	    FExtensions.getECCurves().setEnabled(true);
	}

	protected final void fSetECPoints(int index, boolean Value)
	{
	    FExtensions.getECPoints().setPointType((byte)(index & 0xff) , Value);
	    FExtensions.getECPoints().setExtensionType(11);
	    FExtensions.getECPoints().setEnabled(true);
	}
	
	protected final boolean fGetECCurves(int index)
	{
		boolean result = false;
		if (FExtensions.getECCurves().getEnabled() == false)
			result = false;
		else
			result = FExtensions.getECCurves().isCurveEnabled(index);
		return result;
	}

	protected final boolean fGetECPoints(int index)
	{
		boolean result = false;
		if (FExtensions.getECPoints().getEnabled() == false)
			result = false;
		else
			result = FExtensions.getECPoints().getPointType((byte)(index & 0xff));
		return result;
	}
	
	
	protected final void finalizeZlib() 
	{    
		byte[] OutBuf;
	    int OutLen;
	    OutBuf = new byte[0];
	 	OutLen = 0;
	  	try {
		    if (FZlibOutputInitialized) 
		    {
		      OutLen = 1024 * 64;
		      {
		    	  byte[][] localOutBuf = new byte[1][];
		    	  localOutBuf[0] = OutBuf; 
		    	  SBUtils.setLength(localOutBuf, OutLen);
		    	  OutBuf  = localOutBuf[0];
		      }
		      {
		    	  byte[][] localOutBuf = new byte[1][];
		    	  localOutBuf[0] = OutBuf; 
		    	  int [] out = new int[1];
		    	  out[0] = OutLen;
			      SBZlib.finalizeCompressionEx(FTLS1ZlibOutputCtx, localOutBuf, out);
			      OutBuf  = localOutBuf[0];
			      OutLen = out[0];
		      }

		    }
		    if (FZlibInputInitialized) {
		      SBZlib.finalizeDecompressionEx(FTLS1ZlibInputCtx);
		    }
		  }
		 finally {
		    FZlibOutputInitialized = false;
		    FZlibInputInitialized = false;
	  		{
	    		byte[][] localOutBuf = new byte[1][];
	    		localOutBuf[0] = OutBuf; 
		    	SBUtils.releaseArray(localOutBuf);
		    	OutBuf  = localOutBuf[0];
	    	}
		  }
	}

	
	protected final boolean isCipherSuiteSupportedByCryptoProvider( TSBEncryptAlgorithm EncAlg, TSBDigestAlgorithm DigAlg, TSBKeyExchangeAlgorithm KexAlg, TSBSignatureAlgorithm SigAlg)
	{
		boolean result = false;
		int  index = 0;
		int DigestAlgorithm = 0;
		int EncryptionAlgorithm = 0;
		int EncryptionAlgorithmMode = 0;
		int KexAlgorithm = 0;
		int SigAlgorithm = 0;
		DigestAlgorithm = 0x7fff;
		index = -1;
		 do 
		{
			index++;
			if (DigAlg.ordinal() == SBSSLDigestAlgorithms[index].ordinal()) 
			{
				DigestAlgorithm = SBSBBDigestAlgorithms[index];
				break;
			}
		} while(index < 5);
		EncryptionAlgorithm = 0x7fff;
		EncryptionAlgorithmMode = 0;
		index = -1;
		 do {
		  index++;
		  if (EncAlg.ordinal() == SBSSLEncryptionAlgorithms[index].ordinal()) 
		  {
		    EncryptionAlgorithm = SBSBBEncryptionAlgorithms[index];
		    EncryptionAlgorithmMode = SBSBBEncryptionAlgorithmModes[index];
		    break;
		  }
		} while (index < 14);
		  KexAlgorithm = 0x7fff;
		  index = -1;
		   do {
			   index++;
		    if (KexAlg.ordinal() == SBSSLKeyExchangeAlgorithms[index].ordinal()) 
		    {
		      KexAlgorithm = SBSBBKeyExchangeAlgorithms[index];
		      break;
		    }
		  } while (index < 14);
		    SigAlgorithm = 0x7fff;
		    index = -1;
			   do {
				   index++;
		      if (SigAlg.ordinal() == SBSSLSignatureAlgorithms[index].ordinal()) 
		      {
		        SigAlgorithm = SBSBBSignatureAlgorithms[index];
		        break;
		      }
		    } while (index < 4);
		      result = false;
		      if(((DigestAlgorithm == 0) || (SBCryptoProvManager.defaultCryptoProviderManager().isAlgorithmSupported(DigestAlgorithm, 0 ))) &&
		    		  ((EncryptionAlgorithm == 0) || (SBCryptoProvManager.defaultCryptoProviderManager().isAlgorithmSupported(EncryptionAlgorithm, EncryptionAlgorithmMode))) &&
		    		  ((KexAlgorithm == 0) || (SBCryptoProvManager.defaultCryptoProviderManager().isAlgorithmSupported(KexAlgorithm, 0)) || ((KexAlgorithm == 0x7408)  && (SBCryptoProvManager.defaultCryptoProviderManager().getEngineType().fpcOrdinal() != 1))) &&
		    		  ((SigAlgorithm == 0) || (SBCryptoProvManager.defaultCryptoProviderManager().isAlgorithmSupported(SigAlgorithm, 0))) )
		      {
		        result = true;
		      }
	
		return result;
	}
		
	private void failHandshake()
	{
		sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
		FNegotiationFailed = true;
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
		doCloseConnection( TSBCloseReason.crError );
	}

	protected final void sslParseDHEKeyExchange(byte[] Buffer)
	{
		 			byte[] P, G, Y;
		 	  		int PLen = 0;
		    		int GLen = 0;
		    		int YsLen = 0;
		    		int Len;
		    		int Offset = 0;
		  
				    P = new byte[0];
				    G = new byte[0];
				    Y = new byte[0];
				    try {
				    	Len = Buffer != null?Buffer.length:0;
				    	if (Len < 2)
				    	{
				    		failHandshake();
				    		return;
				    	}
				    	PLen = 0xffff & ((0xffff & Buffer[0] & 0xff) << 8 | (0xffff & Buffer[1] & 0xff));
				    	if (Len - 4 < PLen) 
				    	{
				    		failHandshake();
				    		return;
				    	} 
				    	else 
				    	{
				    		{
				    			byte[][] localP = new byte[1][];
				    			localP[0] = P; 
				      			SBUtils.setLength(localP, PLen);
				    			P  = localP[0];
				    		}
				    		SBUtils.sbMove(Buffer, 2, P, 0, PLen);
				    	}
				    	GLen = 0xffff & ((0xffff & Buffer[PLen + 2] & 0xff) << 8 | (0xffff & Buffer[PLen + 2 + 1] & 0xff));
				    	if (Len - 6 - PLen < GLen) 
				    	{
				    		failHandshake();
				    		return;
				    	} 
				    	else 
				    	{
				    		{
				    			byte[][] localG = new byte[1][];
				    			localG[0] = G; 
				      			SBUtils.setLength(localG, GLen);
				    			G  = localG[0];
				    		}
				    		SBUtils.sbMove(Buffer, PLen + 4, G, 0, GLen);
				    	}
				    	YsLen = 0xffff & ((0xffff & Buffer[PLen + GLen + 4] & 0xff) << 8 | (0xffff & Buffer[PLen + GLen + 4 + 1] & 0xff));
				    	if (Len - 6 - GLen - PLen < YsLen) 
				    	{
				    		failHandshake();
				    		return;
				    	} 
				    	else 
				    	{
				    		{
				    			byte[][] localY = new byte[1][];
				    			localY[0] = Y; 
				      			SBUtils.setLength(localY, YsLen);
				    			Y  = localY[0];
				    		}
				    		SBUtils.sbMove(Buffer, PLen + GLen + 6, Y, 0, YsLen);
				    	}
				    	FDHParams.loadPublic(P, 0, PLen, G, 0, GLen, Y, 0, YsLen);
				    	Offset = GLen + PLen + YsLen + 6;
				    	if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, Offset, Buffer, Offset, Len - Offset)) 
				    	{
				    		failHandshake();
				    		return;
				    	}
				    	if (PLen < 48 || YsLen < 48) 
				    	{
				    		failHandshake();
				    	}
				    }
				    finally {
					    {
			    			byte[][] localP = new byte[1][];
			    			localP[0] = P; 
			      			SBUtils.releaseArray(localP);
			    			P  = localP[0];
			    		}
					    {
			    			byte[][] localG = new byte[1][];
			    			localG[0] = G; 
			      			SBUtils.releaseArray(localG);
			    			G  = localG[0];
			    		}
					       {
				    			byte[][] localY = new byte[1][];
				    			localY[0] = Y; 
				      			SBUtils.releaseArray(localY);
				    			Y  = localY[0];
				    		}

			            }
	}
					
				
					protected final void sslParseRSAKeyExchange(byte[] Buffer)
					{
    					byte[] Modulus, Exponent;
    				    int Len = 0;
    					int Offset = 0;
    					int ModulusSize = 0;
    					int ExponentSize = 0;
    					boolean B1 = false;
    						        
					    Modulus = new byte[0];
					    Exponent = new byte[0];
					    try {
					    	Len = Buffer != null?Buffer.length:0;
					    	if (Len < 2)
					    	{
					    		failHandshake();
					    		return;
					    	}
					    	ModulusSize = 0xffff & ((0xffff & Buffer[0] & 0xff) << 8 | (0xffff & Buffer[1] & 0xff));
					    	if (Len - 4 < ModulusSize) 
					    	{
					    		failHandshake();
					    		return;
					    	} 
					    	else 
					    	{
					    		{
					    			byte[][] localM = new byte[1][];
					    			localM[0] = Modulus; 
					      			SBUtils.setLength(localM, ModulusSize);
					    			Modulus  = localM[0];
					    		}
					    		SBUtils.sbMove(Buffer, 2, Modulus, 0, ModulusSize);
					    	}
					    	ExponentSize = 0xffff & ((0xffff & Buffer[ModulusSize + 2] & 0xff) << 8 | (0xffff & Buffer[ModulusSize + 2 + 1] & 0xff));
					    	if (Len - ModulusSize - 4 < ExponentSize) 
					    	{
					    		failHandshake();
					    		return;
					    	} 
					    	else 
					    	{
					    		{
					    			byte[][] localE = new byte[1][];
					    			localE[0] = Exponent; 
					      			SBUtils.setLength(localE, ExponentSize);
					    			Exponent  = localE[0];
					    		}
					    		SBUtils.sbMove(Buffer, ModulusSize + 4, Exponent, 0, ExponentSize);
					    	}
					    	Offset = ModulusSize + 4 + ExponentSize;
					    	try {
					    		// try to load RSA key here to raise an exception if key is not valid
					    		FRSAParams.loadPublic(Modulus, 0, ModulusSize, Exponent, 0, ExponentSize);
					    		B1 = ssl3ValidateKeyExchangeSignature(Buffer, 0, Offset, Buffer, Offset, Len - Offset);
					    		if (!B1) 
					    		{
					    			
					    			throw new EObnoRixError("");
					    		}
					    	}
					    	catch(Exception t)
					    	{
					    		if (SBUtils.defaultExceptionHandler(t))
								{
									throw t;
								}
	            				failHandshake();
					    		
					    	}
					    }
					    finally {
		    				{
		    					byte[][] localM = new byte[1][];
		    					localM[0] = Modulus; 
		      					SBUtils.releaseArray(localM);
		    					Modulus  = localM[0];
		    				}
		    				{
		    					byte[][] localE = new byte[1][];
		    					localE[0] = Exponent; 
		      					SBUtils.releaseArray(localE);
		      					Exponent  = localE[0];
		    				}
					    	
					    }
				   }

					 protected final void sslParsePSKKeyExchange(byte[] Buffer)
					 {
					 		int HintLen = 0;
					 		int Len = 0;
							boolean Success = false;
					 		Len = Buffer != null?Buffer.length:0;
					 		Success = false;
					 		if(Len >= 2) {
					 			HintLen = 0xffff & ((0xffff & Buffer[0] & 0xff) << 8 | (0xffff & Buffer[1] & 0xff));
								if(Len - 2 >= HintLen) {
					 				{
					 					byte[][] localHint = new byte[1][];
					 					localHint[0] = FPSKIdentityHint;
					 					SBUtils.setLength(localHint, HintLen);
					 					FPSKIdentityHint = localHint[0];
					 				}
									SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, FPSKIdentityHint!= null?FPSKIdentityHint.length:0 );
					 				Success = true;
					 			}
					 		}
							
					 		if (!Success) 
							{
								
            					sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
            					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            					doCloseConnection( TSBCloseReason.crError );
							}
					 }

/**
 * Client-side parsing of the server key exchange message for the DHE_PSK, ECDHE_PSK and EC key
 * exchanges. Parsed values are stored in the F* fields.
 */

    /**
     * Layout: a 2-byte hint length and the hint, then P, G and Ys, each with a 2-byte big-endian
     * length. On any overrun it sends a fatal handshake_failure alert, reports the error and
     * closes the connection. Bytes after Ys are not read.
     */
    protected final void sslParseDHEPSKKeyExchange(byte[] Buffer) {
        byte[] P;
        byte[] G;
        byte[] Y;
        byte[][] Ref;
        int PLen;
        int GLen;
        int YsLen;
        int Len;
        boolean Success;
        int HintLen;
        int PSKPartLen;

        P = new byte[0];
        G = new byte[0];
        Y = new byte[0];
        // SBUtils resizes and releases arrays through a one-element holder
        Ref = new byte[1][];
        try {
            Len = ((Buffer != null ? Buffer.length : 0));
            PLen = 0;
            GLen = 0;
            YsLen = 0;
            Success = false;
            PSKPartLen = 0;
            // try extracting psk identity hint
            if (Len >= 2) {
                // Big-endian length; bytes 0x00 0x05 give a hint of 5 bytes.
                HintLen = ((Buffer[0] & 0xFF) << 8) | (Buffer[1] & 0xFF);
                // A zero-length hint is accepted and leaves FPSKIdentityHint empty.
                if (Len - 2 >= HintLen) {
                    Ref[0] = FPSKIdentityHint;
                    SBUtils.setLength(Ref, HintLen);
                    FPSKIdentityHint = Ref[0];
                    SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, ((FPSKIdentityHint != null) ? FPSKIdentityHint.length : 0));

                    // Offset where the DH part starts; a 5-byte hint gives 7.
                    PSKPartLen = 2 + HintLen;
                    Success = true;
                }
            }

            if (Success) {
                if ((Len - PSKPartLen) < 2) {
                    Success = false;
                }
                else {
                    PLen = ((Buffer[PSKPartLen] & 0xFF) << 8) | (Buffer[PSKPartLen + 1] & 0xFF);
                    // P must fit entirely after its own 2-byte length field.
                    if ((Len - 2 - PSKPartLen) < PLen) {
                        PLen = 0;
                        Success = false;
                    }
                    else {
                        Ref[0] = P;
                        SBUtils.setLength(Ref, PLen);
                        P = Ref[0];
                        SBUtils.sbMove(Buffer, PSKPartLen + 2, P, 0, PLen);
                    }
                }
                // The 4 covers the length prefixes of P and G. With PSKPartLen 7 and PLen 3, G's
                // length sits at offsets 12 and 13, so Len must be at least 14.
                if (Success && ((Len - 4 - PLen - PSKPartLen) < 0)) {
                    Success = false;
                }
                if (Success) {
                    GLen = ((Buffer[PSKPartLen + PLen + 2] & 0xFF) << 8) | (Buffer[PSKPartLen + PLen + 3] & 0xFF);
                    if ((Len - 4 - PLen - PSKPartLen) < GLen) {
                        GLen = 0;
                        Success = false;
                    }
                    else {
                        Ref[0] = G;
                        SBUtils.setLength(Ref, GLen);
                        G = Ref[0];
                        SBUtils.sbMove(Buffer, PSKPartLen + PLen + 4, G, 0, GLen);
                    }
                }
                // The 6 covers the three 2-byte length prefixes of P, G and Ys.
                if (Success && ((Len - 6 - GLen - PLen - PSKPartLen) < 0)) {
                    Success = false;
                }
                if (Success) {
                    // Ys length sits after the two earlier prefixes, at PSKPartLen+PLen+GLen+4 and
                    // +5.
                    YsLen = ((Buffer[PSKPartLen + PLen + GLen + 2 + 2] & 0xFF) << 8) | (Buffer[PSKPartLen + PLen + GLen + 3 + 2] & 0xFF);
                    if ((Len - 6 - GLen - PLen - PSKPartLen) < YsLen) {
                        YsLen = 0;
                        Success = false;
                    }
                    else {
                        Ref[0] = Y;
                        SBUtils.setLength(Ref, YsLen);
                        Y = Ref[0];
                        SBUtils.sbMove(Buffer, PSKPartLen + PLen + GLen + 6, Y, 0, YsLen);
                    }
                }
            }

            // The alert goes out before the error is reported and the connection closed, so the
            // peer is told first.
            if (!Success) {
                this.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                this.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                this.doCloseConnection(TSBCloseReason.crError);
            }
            else {
                // The lengths are passed explicitly, so an empty P, G or Ys reaches loadPublic as
                // length 0.
                this.FDHParams.loadPublic(P, 0, PLen, G, 0, GLen, Y, 0, YsLen);
            }
        }
        finally {
            // These run on both success and failure. FPSKIdentityHint is a field and is kept.
            SBUtils.releaseArray(new byte[][] { P });
            SBUtils.releaseArray(new byte[][] { G });
            SBUtils.releaseArray(new byte[][] { Y });
        }
    }

    /**
     * The identity hint is read here. The EC parameters are then parsed from a copy that starts
     * after the hint. The signature is checked over the whole buffer, hint included.
     */
    protected final void sslParseECDHEPSKKeyExchange(byte[] Buffer) {
        byte[] ECDHParamsAndSigBuf;
        byte[][] Ref;
        int Len;
        boolean Success;
        int HintLen;
        int PSKPartLen;
        int ECDHParamsPartLen;

        ECDHParamsAndSigBuf = new byte[0];
        Len = ((Buffer != null ? Buffer.length : 0));
        Success = false;
        PSKPartLen = 0;
        // try extracting psk identity hint
        if (Len >= 2) {
            HintLen = ((Buffer[0] & 0xFF) << 8) | (Buffer[1] & 0xFF);
            if (Len - 2 >= HintLen) {
                Ref = new byte[][] { FPSKIdentityHint };
                SBUtils.setLength(Ref, HintLen);
                FPSKIdentityHint = Ref[0];
                SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, ((FPSKIdentityHint != null) ? FPSKIdentityHint.length : 0));

                PSKPartLen = 2 + HintLen;
                Success = true;
            }
        }

        if (!Success) {
            this.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
            this.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            this.doCloseConnection(TSBCloseReason.crError);
        }
        else { // now parse ECDH params
            // Copy so that sslParseECKeyExchange finds the curve type byte at offset 0.
            ECDHParamsAndSigBuf = SBUtils.cloneArray(Buffer, PSKPartLen, Len - PSKPartLen);
            // Signature checking is off here because the signed data must include the hint, which
            // this copy lacks.
            ECDHParamsPartLen = sslParseECKeyExchange(TSBKeyExchangeAlgorithm.kaECDHE_PSK, ECDHParamsAndSigBuf, false );
            // A result of 0 means sslParseECKeyExchange failed, and no signature check is done.
            if (ECDHParamsPartLen != 0) {
                // Signed data is bytes 0 to PSKPartLen+ECDHParamsPartLen, and the rest is the
                // signature. With a 4-byte hint (PSKPartLen 6) and a 70-byte EC part, 76 bytes are
                // signed and the signature starts at 76.
                if (!this.ssl3ValidateKeyExchangeSignature(Buffer, 0, PSKPartLen + ECDHParamsPartLen, Buffer, PSKPartLen + ECDHParamsPartLen, Len - PSKPartLen - ECDHParamsPartLen))
                {
                    failHandshake();
                }
            }
        }
    }

    /**
     * Returns the length of the curve and key part, which is the offset where the signature
     * starts, or 0 on failure. Curve type 1 is explicit prime, 2 explicit char2 and 3 named. Other
     * values match no case, and the key material is then read from offset 1.
     */
    protected final int sslParseECKeyExchange(TSBKeyExchangeAlgorithm Kex, byte[] Buffer, boolean ValidateSignature) {
        byte[] B1;
        byte[] Tmp;
        byte[][] Ref;
        int Len;
        int i;
        int j;
        int CurveType;
        int H;
        int TlsCurve;
        int Index;
        int ParamLen;
        int Tmp_N;

        B1 = new byte[0];
        Tmp = new byte[0];
        // SBUtils resizes and releases arrays through a one-element holder
        Ref = new byte[1][];
        H = 0;
        try {
            Len = ((Buffer != null ? Buffer.length : 0));
            // Under 3 bytes it returns 0 before any parsing and sends no alert.
            if (Len < 3) {
                H = 0;
                return H;
            }

            // All reads go through the copy B1, which is released in the finally block.
            Ref[0] = B1;
            SBUtils.setLength(Ref, Len);
            B1 = Ref[0];
            SBUtils.sbMove(Buffer, 0, B1, 0, Len);

            CurveType = B1[0] & 0xFF;
            Index = 1;

            try {
                switch (CurveType) {
                    case 1:	// explicit prime
                    case 2:	// explicit char2
                        if (CurveType != 1) {
                            // Char2 needs a 2-byte m, the Tmp_N byte and a 1-byte length before
                            // k1.
                            if (Index + 4 > Len) {
                                throw new EObnoRixError("");
                            }
                            // m is big-endian; 0x01 0x1B gives 283.
                            this.FECParams.setM( ((B1[Index + 1] & 0xFF) | ((B1[Index] & 0xFF) << 8) ));

                            // When Tmp_N is 2, two more values, k2 and k3, follow k1.
                            Tmp_N = B1[Index + 2] & 0xFF;
                            ParamLen = B1[Index + 3] & 0xFF;
                            if (Index + ParamLen + 4 <= Len) {
                                Ref[0] = Tmp;
                                SBUtils.setLength(Ref, ParamLen);
                                Tmp = Ref[0];
                                SBUtils.sbMove(B1, Index + 4, Tmp, 0, ParamLen);
                            }
                            else {
                                throw new EObnoRixError("");
                            }
                            // Limits the value to 31 bits so the shift loop below yields a
                            // non-negative int.
                            if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31) {
                                throw new EObnoRixError("");
                            }
                            // Big-endian accumulation; bytes 0x01 0x00 give 256, and an empty Tmp
                            // gives 0.
                            j = 0;
                            i = ((Tmp != null ? Tmp.length : 0)) - 1;
                            if (i >= 0) {
                                i--;
                                do {
                                    i++;
                                    j = (j << 8) | (Tmp[i] & 0xFF);
                                } while (!(i == (((Tmp != null ? Tmp.length : 0)) - 1)));
                            }
                            this.FECParams.setK1(j);
                            // Skips m (2), Tmp_N (1), the length byte (1) and k1.
                            Index += (ParamLen+4);
                            // k2 and k3 are cleared first so they stay 0 unless Tmp_N is 2.
                            this.FECParams.setK2( 0);
                            this.FECParams.setK3( 0);

                            if (Tmp_N == 2) {
                                // calculating k2
                                if (Index >= Len) {
                                    throw new EObnoRixError("");
                                }
                                ParamLen = B1[Index] & 0xFF;
                                Ref[0] = Tmp;
                                SBUtils.setLength(Ref, ParamLen);
                                Tmp = Ref[0];
                                if (Index + ParamLen + 1 <= Len) {
                                    SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                                }
                                else {
                                    throw new EObnoRixError("");
                                }

                                if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31) {
                                    throw new EObnoRixError("");
                                }
                                j = 0;
                                i = ((Tmp != null ? Tmp.length : 0)) - 1;

                                if (i >= 0) {
                                    i--;
                                    do {
                                        i++;
                                        j = (j << 8) | (Tmp[i] & 0xFF);
                                    } while (!(i == (((Tmp != null ? Tmp.length : 0)) - 1)));
                                }
                                this.FECParams.setK2( j);
                                Index += (ParamLen+1);
                                // calculating k3
                                if (Index >= Len) {
                                    throw new EObnoRixError("");
                                }
                                ParamLen = B1[Index] & 0xFF;
                                if (Index + ParamLen + 1 <= Len) {
                                    Ref[0] = Tmp;
                                    SBUtils.setLength(Ref, ParamLen);
                                    Tmp = Ref[0];
                                    SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                                }
                                else {
                                    throw new EObnoRixError("");
                                }

                                if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31) {
                                    throw new EObnoRixError("");
                                }
                                j = 0;
                                i = ((Tmp != null ? Tmp.length : 0)) - 1;
                                if (i >= 0) {
                                    i--;
                                    do {
                                        i++;
                                        j = (j << 8) | (Tmp[i] & 0xFF);
                                    } while (!(i == (((Tmp != null ? Tmp.length : 0)) - 1)));
                                }
                                this.FECParams.setK3( j);
                                Index += (ParamLen+1);
                            }
                        }
                        else {
                            // p has a 1-byte length, so it is at most 255 bytes; the same applies
                            // to A, B, Base, N and H.
                            if (Index >= Len) {
                                throw new EObnoRixError("");
                            }
                            ParamLen = B1[Index] & 0xFF;
                            if (Index + ParamLen + 1 <= Len) {
                                Ref[0] = Tmp;
                                SBUtils.setLength(Ref, ParamLen);
                                Tmp = Ref[0];
                                SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                            }
                            else {
                                throw new EObnoRixError("");
                            }
                            this.FECParams.setP( Tmp);
                            Index += (ParamLen+1);
                        }

                        // A
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        // Each check keeps Index + 1 + ParamLen within Len before copying, so a
                        // truncated field throws instead of reading past the end.
                        ParamLen = B1[Index] & 0xFF;
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        this.FECParams.setA( Tmp);
                        Index += (ParamLen+1);

                        // B
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        ParamLen = B1[Index] & 0xFF;
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        this.FECParams.setB( Tmp);
                        Index += (ParamLen+1);

                        // Base
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        ParamLen = B1[Index] & 0xFF;
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        this.FECParams.setBase( Tmp);
                        Index += (ParamLen+1);

                        // N
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        ParamLen = B1[Index] & 0xFF;
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        this.FECParams.setN( Tmp);
                        Index += (ParamLen+1);

                        // H
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        ParamLen = B1[Index] & 0xFF;
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        // The cofactor must also fit in 31 bits to be decoded into an int.
                        if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31) {
                            throw new EObnoRixError("");
                        }
                        // Index moves past H before the value is decoded from Tmp.
                        Index += (ParamLen+1);
                        j = 0;
                        i = ((Tmp != null ? Tmp.length : 0)) - 1;
                        if (i >= 0) {
                            i--;
                            do {
                                i++;
                                j = (j << 8) | (Tmp[i] & 0xFF);
                            } while (!(i == (((Tmp != null ? Tmp.length : 0)) - 1)));
                        }
                        this.FECParams.setH( j);

                        break;
                    case 3:	// named curve
                        // The earlier Len >= 3 check ensures bytes 1 and 2 exist. The curve id is
                        // big-endian.
                        TlsCurve = (B1[Index + 1] & 0xFF) | ((B1[Index] & 0xFF) << 8);
                        this.FECCurve = SBSSLCommon.getCurveByTlsCurve(TlsCurve);
                        // The type byte plus the 2-byte curve id; key material starts at 3.
                        Index = 3;
                        break;
                }

                // key material
                if (Index >= Len) {
                    throw new EObnoRixError("");
                }
                // The public point has a 1-byte length; it is copied into FECKey, which is kept
                // after return.
                ParamLen = B1[Index] & 0xFF;
                if (Index + ParamLen + 1 <= Len) {
                    Ref[0] = this.FECKey;
                    SBUtils.setLength(Ref, ParamLen);
                    this.FECKey = Ref[0];
                    SBUtils.sbMove(B1, Index + 1, this.FECKey, 0, ParamLen);
                }
                else {
                    throw new EObnoRixError("");
                }

                Index += (ParamLen + 1);

                // Offset just past the key material, which is both the return value and the signed
                // length.
                H = Index;

                if (ValidateSignature) {
                    // The signature covers bytes 0 to Index, and the bytes from Index to Len are
                    // the signature.
                    if (!this.ssl3ValidateKeyExchangeSignature(B1, 0, Index, B1, Index, Len - Index)) {
                        throw new EObnoRixError("");
                    }
                }
            }
            catch (java.lang.Exception e) {
                // Exceptions for which defaultExceptionHandler returns true propagate without an
                // alert. Others, including the bounds checks above, end in a fatal
                // handshake_failure.
                if (SBUtils.defaultExceptionHandler(e)) { throw e; }

                failHandshake();

                // 0 tells the caller that parsing failed and the connection is already closed.
                H = 0;
            }
        }
        finally {
            SBUtils.releaseArray(new byte[][] { B1 });
            SBUtils.releaseArray(new byte[][] { Tmp });
        }

        return H;
    }
	
	protected final void sslParseSRPKeyExchange(byte[] Buffer)
	{
		byte[] N;
		byte[] g;
		byte[] s;
		byte[] B;
		int Ptr;
		int Read;
		int KMLen;
		int Len;
		
		N = new byte[0];
		g = new byte[0];
		s = new byte[0];
		B = new byte[0];
		Read = 0;
		KMLen = 0;
		Len = 0;
		KMLen = 0;
		Ptr = 0;
		Len = Buffer!= null?Buffer.length:0;
		try
		{
			int[] readLen = new int[1];
			readLen[0] = Read;
			N = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, readLen);
			Read = readLen[0];
			// N must be at least 128 bytes; anything shorter is rejected before the trusted-prime
			// check.
			if (( N!= null?N.length:0) < 128)
				throw new EObnoRixError("SRP prime is too short");
			
			if ((short)(getOptions() & 0x20) == 32)
			{
				if (!isTrustedSRPPrime(N))
					throw new EObnoRixError("SRP prime is not trusted");
			}
			
			Ptr = Ptr + Read;
			Len = Len - Read;
			KMLen = KMLen + Read;
			
			int[] readLen1 = new int[1];
			readLen1[0] = Read;
			g = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, readLen1);
			Read = readLen1[0];
			Ptr = Ptr + Read;
			Len = Len - Read;
			KMLen = KMLen + Read;
			
			int[] readLen2 = new int[1];
			readLen2[0] = Read;
			// The salt has a 1-byte length prefix, while N, g and B use 2 bytes.
			s = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 1, readLen2);
			Read = readLen2[0];
			Ptr = Ptr + Read;
			Len = Len - Read;
			KMLen = KMLen + Read;
			
			int[] readLen3 = new int[1];
			readLen3[0] = Read;
			B = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, readLen3);
			Read = readLen3[0];
			Ptr = Ptr + Read;
			Len = Len - Read;
			KMLen = KMLen + Read;
		}
		catch (Exception e)
		{
			// Any parse error, or a prime that is too short or untrusted, ends the handshake with
			// an insufficient_security alert.
			if (SBUtils.defaultExceptionHandler(e)) throw e;
			// malformed or unacceptable SRP key parameters
			sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}
		
		// The signature covers exactly the KMLen parameter bytes at the start of Buffer, and the
		// remaining Len bytes after them hold the signature. Parameters are stored only after it
		// verifies.
		if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, KMLen, Buffer, 
			KMLen, Len))
		{
			failHandshake();
			return;
		}
		
		FSRPParams.loadPublicValues(N, g, s, B);
	}

	protected final boolean isTrustedSRPPrime(byte[] N)
	{
		boolean result;
		result = false;
		result = TElSRPPublicKeyCrypto.isTrustedPrime(ObnoRix.Base.TElSRPPublicKeyCrypto.class, N);
		return result;
	}

	protected final void ssl23SendClientHello()
	{
		byte[] BOB;
		byte[] TmpBuf;
		int Len;
		int tmpLen;
		int i, j, last;

		BOB = new byte[0];
		TmpBuf = new byte[0];
		Len = 0;
		tmpLen = 0;
		i = 0;
		j = 0;
		last = 0;
		
		try
		{
		BOB = FOutBuffer;
		// an SSL2-format hello that offers TLS if enabled, otherwise SSL3
		if ((short)(super.FVersions & 4) == 4)
		{
			tls1Init();
			BOB[2] = 1;
			BOB[3] = 3;
			if ((short)(super.FVersions & 0x10) == 16)
				BOB[4] = 3;
			else
			if ((short)(super.FVersions & 8) == 8)
				BOB[4] = 2;
			else
				BOB[4] = 1;
			tmpLen = (( FTLS1CipherSuites!= null?FTLS1CipherSuites.length:0));
		}
		else
		if ((short)(super.FVersions & 6) == 2)
		{
			ssl3Init();
			BOB[2] = 1;
			BOB[3] = 3;
			BOB[4] = 0;
			tmpLen = (( FSSL3CipherSuites!= null?FSSL3CipherSuites.length:0));
		}
		super.FClientMaxVersion.Major = (byte)((BOB[3]) & 0xFF);
		super.FClientMaxVersion.Minor = (byte)((BOB[4]) & 0xFF);
		// Every cipher spec takes 3 bytes. SSL3/TLS suites are written as 0 followed by their two
		// bytes.
		Len = (tmpLen + (( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0))) * 3;
		BOB[5] = (byte)((Len >>> 8) & 0xFF);
		BOB[6] = (byte)((Len & 0xFF) & 0xFF);
		BOB[7] = 0;
		BOB[8] = 0;
		BOB[9] = 0;
		// Session-id length is 0 and challenge length is 16.
		BOB[10] = 16;
		last = (( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) - 1;
		for (i = 0; i <= last; i++)
		{
			BOB[11 + (i * 3)] = (byte)((FSSL2ClientCipherSuites[i].First) & 0xFF);
			BOB[11 + (i * 3) + 1] = (byte)((FSSL2ClientCipherSuites[i].Second) & 0xFF);
			BOB[11 + (i * 3) + 2] = (byte)((FSSL2ClientCipherSuites[i].Third) & 0xFF);
		}
		if ((short)(super.FVersions & 4) == 4)
		{
			last = (( FTLS1CipherSuites!= null?FTLS1CipherSuites.length:0)) - 1;
			for (i = 0; i <= last; i++)
			{
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3] = 0;
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3 + 1] = (byte)((FTLS1CipherSuites[i].First) & 0xFF);
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3 + 2] = (byte)((FTLS1CipherSuites[i].Second) & 0xFF);
			}
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = FSSL2Challenge;
			SBUtils.setLength(wrapRef, 16);
			FSSL2Challenge = wrapRef[0];
			j = -1;
			do
			{
				j++;
				FSSL2Challenge[j] = (byte)(SBRandom.sbRndGenerate(256) & 0xFF);
				BOB[11 + Len + j] = (byte)((FSSL2Challenge[j]) & 0xFF);
				FTLS1ClientRandom[j] = 0;
				// Client random is 16 zero bytes followed by the 16-byte challenge, giving 32
				// bytes in total.
				FTLS1ClientRandom[j + 16] = (byte)((FSSL2Challenge[j]) & 0xFF);
			}
			while (!(j >= 15));
		}
		else
		if ((short)(super.FVersions & 6) == 2)
		{
			last = (( FSSL3CipherSuites!= null?FSSL3CipherSuites.length:0)) - 1;
			for (i = 0; i <= last; i++)
			{
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3] = 0;
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3 + 1] = (byte)((FSSL3CipherSuites[i].First) & 0xFF);
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3 + 2] = (byte)((FSSL3CipherSuites[i].Second) & 0xFF);
			}
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = FSSL2Challenge;
			SBUtils.setLength(wrapRef, 16);
			FSSL2Challenge = wrapRef[0];
			j = -1;
			do
			{
				j++;
				FSSL2Challenge[j] = (byte)(SBRandom.sbRndGenerate(256) & 0xFF);
				BOB[11 + Len + j] = (byte)((FSSL2Challenge[j]) & 0xFF);
				FSSL3ClientRandom[j] = 0;
				FSSL3ClientRandom[j + 16] = (byte)((FSSL2Challenge[j]) & 0xFF);
			}
			while (!(j >= 15));
		}
		FSSL2State = TSSL2State.stClientHelloSent;
		ssl2SendOnRecordLayer(11 + Len + 16 - 2);
		if ((short)(super.FVersions & 4) == 4)
		{
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = TmpBuf;
			// The hash input is the message without the first two record-header bytes. For
			// example, 2 SSL2 and 5 TLS suites give Len = 21, so 11 + 21 + 16 - 2 = 46 bytes.
			SBUtils.setLength(wrapRef, 11 + Len + 16 - 2);
			TmpBuf = wrapRef[0];
			SBUtils.sbMove(BOB, 2, TmpBuf, 0, ( TmpBuf!= null?TmpBuf.length:0));
			tls1AddToHash(TmpBuf);
			super.FSSLVersion.Major = 2;
			super.FSSLVersion.Minor = 31;
			// The reply format is unknown until its first byte arrives, so exactly one byte is
			// requested.
			FTLS1ReceiveState = TSBReceiveState.rsOneByteWanted;
		}
		else
		if ((short)(super.FVersions & 6) == 2)
		{
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = TmpBuf;
			SBUtils.setLength(wrapRef, 11 + Len + 16 - 2);
			TmpBuf = wrapRef[0];
			SBUtils.sbMove(BOB, 2, TmpBuf, 0, ( TmpBuf!= null?TmpBuf.length:0));
			ssl3AddToHash(TmpBuf);
			super.FSSLVersion.Major = 2;
			super.FSSLVersion.Minor = 30;
			FSSL3ReceiveState = TSBReceiveState.rsOneByteWanted;
		}
		FByteBufferIndex = 0;
		FByteBufferNeeded = 1;
		}
		finally
		{
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = BOB;
			SBUtils.releaseArray(wrapRef);
			BOB = wrapRef[0];
			
			byte[][] wrap2 = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap2, 0);
			byte[][] wrapRef2 = wrap2;
			wrapRef2[0] = TmpBuf;
			SBUtils.releaseArray(wrapRef2);
			TmpBuf = wrapRef2[0];
			
		}
	}

	protected final void ssl3TLS1SendClientHello()
	{
		byte[] TmpBuf;
		int i, Len, P;

		TmpBuf = new byte[0];
		i = 0;
		Len = 0;
		P = 0;
		
		try
		{
		// The first 9 bytes of FOutBuffer are left for headers, and the hello body starts at
		// offset 9.
		P = 9;
		FOutBuffer[P] = 3;
		if ((short)(super.FVersions & 0x10) == 16)
			FOutBuffer[P + 1] = 3;
		else
		if ((short)(super.FVersions & 8) == 8)
			FOutBuffer[P + 1] = 2;
		else
			FOutBuffer[P + 1] = 1;
		super.FClientMaxVersion.Major = 3;
		super.FClientMaxVersion.Minor = (byte)((FOutBuffer[P + 1]) & 0xFF);
		i = -1;
		do
		{
			i++;
			FSSL3ClientRandom[i] = (byte)(SBRandom.sbRndGenerate(0) & 0xFF);
			FOutBuffer[P + i + 2] = (byte)((FSSL3ClientRandom[i]) & 0xFF);
			// The SSL3 and TLS client randoms hold the same 32 bytes.
			FTLS1ClientRandom[i] = (byte)((FSSL3ClientRandom[i]) & 0xFF);
		}
		while (!(i >= 31));
		
		// An empty session id is sent, so no resumption is offered.
		FOutBuffer[P + 34] = 0;
		Len = ((( FTLS1CipherSuites!= null?FTLS1CipherSuites.length:0)) << 1) & 0xFFFF;
		FOutBuffer[P + 35] = (byte)((Len >>> 8) & 0xFF);
		FOutBuffer[P + 36] = (byte)(((Len & 0xFF) & 0xFFFF) & 0xFF);
		for (i = 0; i <= ((Len >>> 1) - 1); i++)
		{
			FOutBuffer[P + 37 + (i << 1)] = (byte)((FTLS1CipherSuites[i].First) & 0xFF);
			FOutBuffer[P + 37 + (i << 1) + 1] = (byte)((FTLS1CipherSuites[i].Second) & 0xFF);
		}
		// One compression method, null.
		FOutBuffer[P + 37 + Len] = 1;
		FOutBuffer[P + 38 + Len] = 0;
		tls1Init();
		FSSL3State = TSSL3State.st3ClientHelloSent;
		FTLS1State = TSSL3State.st3ClientHelloSent;
		super.FSSLVersion.Major = 3;
		super.FSSLVersion.Minor = 11;
		
		byte[][] wrap = new byte[1][];
		system.fpc_initialize_array_dynarr(wrap, 0);
		byte[][] wrapRef = wrap;
		wrapRef[0] = TmpBuf;
		// The body is 39 + Len bytes: 2 version, 32 random, 1 session-id length, 2 suite-list
		// length, Len suites, 1 method count, 1 method. For example, 10 suites give Len = 20 and a
		// 59-byte body.
		SBUtils.setLength(wrapRef, 30 + Len + 9);
		TmpBuf = wrapRef[0];
		SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, ( TmpBuf!= null?TmpBuf.length:0));
		ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);
		
		}
		finally
		{
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = TmpBuf;
			SBUtils.releaseArray(wrapRef);
			TmpBuf = wrapRef[0];
			
		}
	}

	protected final void sslSendAlert(TSBAlertLevel AlertLevel, TSBAlertDescription AlertDescription)
	{
		// pick the alert format that matches the current protocol version
		if (((( FSSLVersion.Major & 0xFF) & 0xFF) == 3) && 
			((( FSSLVersion.Minor & 0xFF) & 0xFF) >= 1) && 
			((( FSSLVersion.Minor & 0xFF) & 0xFF) <= 3))
		{
			tls1SendAlert(AlertLevel, AlertDescription);
		}
		else
		if (super.FUseDTLS && 
			((short)(getOptions() & 2) == 2) && 
			((( FSSLVersion.Major & 0xFF) & 0xFF) == 1) && 
			(( FSSLVersion.Minor & 0xFF) == 0))
		{
			tls1SendAlert(AlertLevel, AlertDescription);
		}
		else
		if (super.FUseDTLS && 
			(( FSSLVersion.Major & 0xFF) & 0xFF) == 0xFE && 
			(( FSSLVersion.Minor & 0xFF) == 0xFF))
		{
			tls1SendAlert(AlertLevel, AlertDescription);
		}
		else
		if (
			((( FSSLVersion.Major & 0xFF) & 0xFF) == 3) && 
			(( FSSLVersion.Minor & 0xFF) == 0))
		{
			ssl3SendAlert(AlertLevel, AlertDescription);
		}
		else
		if ((( FSSLVersion.Major & 0xFF) & 0xFF) == 2)
		{
			// SSL2 alerts carry no level, so AlertLevel is dropped.
			ssl2SendAlert(AlertDescription);
		}
	}

protected final boolean processAcceptableCAs(byte[] Buffer, int StartIndex,
			int Size) {
		boolean result;
		int Total;
		int Ptr;
		int Len;
		TElRelativeDistinguishedName RDN;
		TElASN1ConstrainedTag Tag;

		Total = 0;
		Ptr = 0;
		Len = 0;
		RDN = null;
		Tag = null;
		result = false;
		if (Size < 2) {
			return result;
		}
		// The list starts with a 2-byte total length, and each entry has its own 2-byte length
		// prefix.
		Total = (((Buffer[StartIndex] & 0xFF) & 0xFF) << 8)
				| ((Buffer[StartIndex + 1] & 0xFF) & 0xFF);
		if (Total + 2 > Size) {
			return result;
		}
		Ptr = StartIndex + 2;
		while (true) {
			
			// An empty list (Total = 0) is accepted and returns true.
			if (!(Total > 0))
				break;
				
			
			if (Total < 2) {
				return result;
			}
			Len = (((Buffer[Ptr] & 0xFF) & 0xFF) << 8)
					| ((Buffer[Ptr + 1] & 0xFF) & 0xFF);
			Ptr = Ptr + 2;
			Total = Total - 2;
			if (Total < Len) {
				return result;
			}
			RDN = new TElRelativeDistinguishedName();
			// The RDN is added before it is parsed, so a false return can leave a partly filled
			// entry in the list.
			FExtensions.addAcceptableCAs(RDN);
			Tag = TElASN1ConstrainedTag.createInstance();
			try {
				// Each entry must be DER whose first field is constructed, and it must load as a
				// distinguished name. Any failure rejects the whole list.
				if ((!(Tag.loadFromBuffer(Buffer, Ptr, Len))
						|| !(Tag.getField(0).getIsConstrained()) || !(RDN
						.loadFromTag(((TElASN1ConstrainedTag) Tag
								.getField(0)), false)))) {
					return result;
				}
			} finally {
				Object TempObj[];
				TempObj = new Object[1];
				TempObj[0] = Tag;
				// The tag is freed on every iteration, including early returns.
				SBUtils.freeAndNil(TempObj);
				Tag = ((TElASN1ConstrainedTag) TempObj[0]);
			}
			Ptr = Ptr + Len;
			Total = Total - Len;
		}
		result = true;
		return result;
	}

/**
 * Provides client-side SSL functionality.
 */

   protected final void ssl2CalcMACData(
      byte[] Buffer,
      int StartIndex, 
      int Size, 
      TSSL2SequenceNumberOwner Owner, 
      byte[][] MACBuffer) 
  {
     byte[] MD128 = new byte[0];
     byte[] TmpBuf = new byte[0];
     TElHashFunction Context = null;
     int SN = 0;
     try {
     // 28930: MD5 digest
     Context = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
     try 
     {
        if (Owner.fpcOrdinal() != 0) 
        {
          Context.update(FSSL2ClientWriteKey, 0, FSSL2ClientWriteKey != null ? FSSL2ClientWriteKey.length : 0);
        } 
        else 
        {
           Context.update(FSSL2ClientReadKey, 0, FSSL2ClientReadKey != null ? FSSL2ClientReadKey.length : 0);
        }
        Context.update(Buffer, StartIndex, Size);
        if (Owner.fpcOrdinal() != 0) 
        {
          SN = SBUtils.swapInt32(FSSL2ClientSequenceNumber);
        } 
        else 
        {
           SN = SBUtils.swapInt32(FSSL2ServerSequenceNumber);
        }
        TmpBuf = SBUtils.getByteArrayFromDWordLE(SN);
        Context.update(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
        MD128 = Context.finish();
     } finally {
      Object[] contextRef = new Object[]{Context};
      SBUtils.freeAndNil(contextRef);
      Context = (TElHashFunction) contextRef[0];
     }
     SBUtils.sbMove(MD128, 0, MACBuffer[0], 0, MD128 != null ? MD128.length : 0);
     } finally {
    SBUtils.releaseArray(new byte[][]{MD128});
    SBUtils.releaseArray(new byte[][]{TmpBuf});
     }
  }
  
   protected final void ssl2ChooseCipherSuite() 
  {
             int i = 0;
     int index = 0;
     index = -1;
     if (
        (FSSL2ServerCipherSuites != null ? FSSL2ServerCipherSuites.length : 0)
         >= 1) 
     {
        i = 0;
        i--;
	do 
	{
           i++;
           if (((FSSL2ServerCipherSuites[ 0  - 0].First & 0xFF) 
		   == (SBSSLClient.SSL2SuitesFirsts[i] & 0xFF)) 
		   && ((FSSL2ServerCipherSuites[ 0  - 0].Second & 0xFF) 
		   == (SBSSLClient.SSL2SuitesSeconds[i] & 0xFF)) 
		   && ((FSSL2ServerCipherSuites[ 0  - 0].Third & 0xFF) 
		   == (SBSSLClient.SSL2SuitesThirds[i] & 0xFF)))
           {
              index = i;
              break;
           }
	}
        while (i < 6
        );
        if (index >= 0) 
        {
          FSSL2CurrentCipherSuite.First = (byte)( SBSSLClient.SSL2SuitesFirsts[index] & 0xFF);
          FSSL2CurrentCipherSuite.Second = (byte)( SBSSLClient.SSL2SuitesSeconds[index] & 0xFF);
          FSSL2CurrentCipherSuite.Third = (byte)( SBSSLClient.SSL2SuitesThirds[index] & 0xFF);
          FSSL2CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.SSL2SuitesEncryptions[index];
          FSSL2CurrentCipherSuite.Exportable = SBSSLClient.SSL2SuitesExportables[index];
          FSSL2CurrentCipherSuite.HashSize = (byte)( SBSSLClient.SSL2SuitesHashSizes[index] & 0xFF);
          FSSL2CurrentCipherSuite.Index = SBSSLClient.SSL2Suites[index];
        } 
        else 
        {
           doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
           doCloseConnection(TSBCloseReason.crError);
        }
     } 
     else 
     {
        FNegotiationFailed = true;
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
     }
  }
  
   protected final void ssl2DecryptRecord(byte[][] Buffer) 
  {
      byte[] ActualMAC = new byte[0];
     byte[] TmpBuf = new byte[0];
     int OutSize = 0;
     int Size = 0;
     try {
     Size = Buffer[0] != null ? Buffer[0].length : 0;
     ActualMAC = new byte[16];
     OutSize = Size;
     TmpBuf = new byte[OutSize];
     byte[][] outBuf = new byte[][]{TmpBuf};
     OutSize = FInputCrypto.decryptUpdate(Buffer[0], 0, Size, outBuf, 0, OutSize);
     TmpBuf = outBuf[0];
     SBUtils.sbMove(TmpBuf, 0, Buffer[0], 0, OutSize);
     if ((FSSL2CurrentCipherSuite.HashSize & 0xFF) != 16) {
        ssl2Error(TSBAlertDescription.adBadRecordMac, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
     }
     if (((FSSL2PaddingLength & 0xFF) + (FSSL2CurrentCipherSuite.HashSize & 0xFF))
         > OutSize) 
     {
        ssl2Error(TSBAlertDescription.adBadRecordMac, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
     }
     TmpBuf = SBStrUtils.copy(Buffer[0], FSSL2CurrentCipherSuite.HashSize & 0xFF,
			     Size - (FSSL2CurrentCipherSuite.HashSize & 0xFF));
     ssl2CalcMACData(TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0), 
		     TSSL2SequenceNumberOwner.snServer, new byte[][]{ActualMAC});
     if (!SBUtils.compareMem(Buffer[0], 0, ActualMAC, 0, 16)) 
     {
        ssl2Error(TSBAlertDescription.adBadRecordMac, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
     }
     if (FSSL2State.fpcOrdinal() == 7) 
     {
	TmpBuf = SBStrUtils.copy(
	   Buffer[0],
	   FSSL2CurrentCipherSuite.HashSize & 0xFF,
	   Size - (FSSL2PaddingLength & 0xFF) - (FSSL2CurrentCipherSuite.HashSize & 0xFF));
	doData(TmpBuf);
     }
    } finally {
    SBUtils.releaseArray(new byte[][]{ActualMAC});
    ActualMAC = null;
    SBUtils.releaseArray(new byte[][]{TmpBuf});
    TmpBuf = null;
    
     }
  }
  
   protected final void ssl2Error(TSBAlertDescription Desc, boolean Remote) 
  {
     int Code = 0;
     Code = SBSSLCommon.convertToErrorCode(Desc);
     doError(Code, true, Remote);
  }
  
   protected final void ssl2Finalize() 
  {
     FSessionClosed = true;
     doCloseConnection(TSBCloseReason.crClose);
  }

    protected final void ssl2GenerateKeys() {
        byte[] Digest = new byte[0];
        byte[] TmpBuf = new byte[0];
        byte[] IV = new byte[0];
        TElHashFunction DigestContext = null;
        TElSymmetricCryptoFactory Fac = null;
        try {
            if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 1)
                IV = SBUtils.emptyArray();
            else {
                byte[][] ivHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(ivHolder, 0);
                byte[][] ivHolder1 = ivHolder;
                ivHolder1[0] = IV;
                SBUtils.setLength(ivHolder1, 8);
                IV = ivHolder1[0];
                system.fillchar(IV, IV != null ? IV.length : 0, (byte)0);
            }
            Fac = new TElSymmetricCryptoFactory();
            // leaving this block still frees the factory and initializes the ciphers below
            cipherSetup:
            try {
                Fac.setCryptoProviderManager(FCryptoProviderManager);
                int ordinal = FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal();
                if (ordinal >= 1) {
                    int ordinalCopy = ordinal;
                    int ordinalMinusOne = ordinal - 1;
                    int ordinalMinusOneCopy = ordinalMinusOne;
                    int ordinalMinusTwo = ordinalMinusOne - 1;
                    if (ordinalMinusOneCopy > 1) {
                        int ordinalMinusTwoCopy = ordinalMinusTwo;
                        int ordinalMinusThree = ordinalMinusTwo - 1;
                        if (ordinalMinusTwoCopy == 1) {
                            byte[][] readKeyHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(readKeyHolder, 0);
                            byte[][] readKeyHolder1 = readKeyHolder;
                            readKeyHolder1[0] = FSSL2ClientReadKey;
                            SBUtils.setLength(readKeyHolder1, 8);
                            FSSL2ClientReadKey = readKeyHolder1[0];
                            byte[][] writeKeyHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(writeKeyHolder, 0);
                            byte[][] writeKeyHolder1 = writeKeyHolder;
                            writeKeyHolder1[0] = FSSL2ClientWriteKey;
                            SBUtils.setLength(writeKeyHolder1, 8);
                            FSSL2ClientWriteKey = writeKeyHolder1[0];
                            DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                            try {
                                byte[] masterKey = FSSL2MasterKey;
                                byte[] masterKeyAgain = FSSL2MasterKey;
                                DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                                DigestContext.update(SBUtils.getByteArrayFromByte((byte)48), 0, 1);
                                byte[] challenge = FSSL2Challenge;
                                byte[] challengeAgain = FSSL2Challenge;
                                DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                                byte[] connectionId = FSSL2ConnectionID;
                                byte[] connectionIdAgain = FSSL2ConnectionID;
                                DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                                Digest = DigestContext.finish();
                                int unusedA = 0;
                            } finally {
                                Object[] holder = new Object[1];
                                holder[0] = DigestContext;
                                SBUtils.freeAndNil(holder);
                                DigestContext = (TElHashFunction)holder[0];
                            }
                            SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 0, 8);
                            SBUtils.sbMove(Digest, 8, FSSL2ClientWriteKey, 0, 8);
                            FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                            FOutputKeyMaterial.setKey(FSSL2ClientWriteKey);
                            FOutputKeyMaterial.setIV(IV);
                            FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                            FInputKeyMaterial.setKey(FSSL2ClientReadKey);
                            FInputKeyMaterial.setIV(IV);
                            FOutputCrypto = Fac.createInstance(28674, TSBSymmetricCryptoMode.cmCBC);
                            FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                            FInputCrypto = Fac.createInstance(28674, TSBSymmetricCryptoMode.cmCBC);
                            FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                            break cipherSetup;
                        }
                        int ordinalMinusSixCopy = ordinalMinusThree;
                        int ordinalMinusFour = ordinalMinusThree - 1;
                        if (ordinalMinusSixCopy == 1) {
                            byte[][] readKeyHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(readKeyHolder, 0);
                            byte[][] readKeyHolder1 = readKeyHolder;
                            readKeyHolder1[0] = FSSL2ClientReadKey;
                            SBUtils.setLength(readKeyHolder1, 24);
                            FSSL2ClientReadKey = readKeyHolder1[0];
                            byte[][] writeKeyHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(writeKeyHolder, 0);
                            byte[][] writeKeyHolder1 = writeKeyHolder;
                            writeKeyHolder1[0] = FSSL2ClientWriteKey;
                            SBUtils.setLength(writeKeyHolder1, 24);
                            FSSL2ClientWriteKey = writeKeyHolder1[0];
                            DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                            try {
                                byte[] masterKey = FSSL2MasterKey;
                                byte[] masterKeyAgain = FSSL2MasterKey;
                                DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                                DigestContext.update(SBUtils.getByteArrayFromByte((byte)48), 0, 1);
                                byte[] challenge = FSSL2Challenge;
                                byte[] challengeAgain = FSSL2Challenge;
                                DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                                byte[] connectionId = FSSL2ConnectionID;
                                byte[] connectionIdAgain = FSSL2ConnectionID;
                                DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                                Digest = DigestContext.finish();
                                int unusedB = 0;
                            } finally {
                                Object[] holder = new Object[1];
                                holder[0] = DigestContext;
                                SBUtils.freeAndNil(holder);
                                DigestContext = (TElHashFunction)holder[0];
                            }
                            SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 0, 16);
                            DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                            try {
                                byte[] masterKey = FSSL2MasterKey;
                                byte[] masterKeyAgain = FSSL2MasterKey;
                                DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                                DigestContext.update(SBUtils.getByteArrayFromByte((byte)49), 0, 1);
                                byte[] challenge = FSSL2Challenge;
                                byte[] challengeAgain = FSSL2Challenge;
                                DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                                byte[] connectionId = FSSL2ConnectionID;
                                byte[] connectionIdAgain = FSSL2ConnectionID;
                                DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                                Digest = DigestContext.finish();
                                int unusedC = 0;
                            } finally {
                                Object[] holder = new Object[1];
                                holder[0] = DigestContext;
                                SBUtils.freeAndNil(holder);
                                DigestContext = (TElHashFunction)holder[0];
                            }
                            SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 16, 8);
                            SBUtils.sbMove(Digest, 8, FSSL2ClientWriteKey, 0, 8);
                            DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                            try {
                                byte[] masterKey = FSSL2MasterKey;
                                byte[] masterKeyAgain = FSSL2MasterKey;
                                DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                                DigestContext.update(SBUtils.getByteArrayFromByte((byte)50), 0, 1);
                                byte[] challenge = FSSL2Challenge;
                                byte[] challengeAgain = FSSL2Challenge;
                                DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                                byte[] connectionId = FSSL2ConnectionID;
                                byte[] connectionIdAgain = FSSL2ConnectionID;
                                DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                                Digest = DigestContext.finish();
                                int unusedD = 0;
                            } finally {
                                Object[] holder = new Object[1];
                                holder[0] = DigestContext;
                                SBUtils.freeAndNil(holder);
                                DigestContext = (TElHashFunction)holder[0];
                            }
                            SBUtils.sbMove(Digest, 0, FSSL2ClientWriteKey, 8, 16);
                            FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                            FOutputKeyMaterial.setKey(FSSL2ClientWriteKey);
                            FOutputKeyMaterial.setIV(IV);
                            FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                            FInputKeyMaterial.setKey(FSSL2ClientReadKey);
                            FInputKeyMaterial.setIV(IV);
                            FOutputCrypto = Fac.createInstance(28675, TSBSymmetricCryptoMode.cmCBC);
                            FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                            FInputCrypto = Fac.createInstance(28675, TSBSymmetricCryptoMode.cmCBC);
                            FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                            break cipherSetup;
                        }
                        int ordinalMinusSevenCopy = ordinalMinusFour;
                        int ordinalMinusEight = ordinalMinusFour - 1;
                        if (ordinalMinusSevenCopy != 1) {
                            break cipherSetup;
                        }
                    }
                    DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                    try {
                        byte[] masterKey = FSSL2MasterKey;
                        byte[] masterKeyAgain = FSSL2MasterKey;
                        DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                        DigestContext.update(SBUtils.getByteArrayFromByte((byte)48), 0, 1);
                        byte[] challenge = FSSL2Challenge;
                        byte[] challengeAgain = FSSL2Challenge;
                        DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                        byte[] connectionId = FSSL2ConnectionID;
                        byte[] connectionIdAgain = FSSL2ConnectionID;
                        DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                        Digest = DigestContext.finish();
                        int unusedE = 0;
                    } finally {
                        Object[] holder = new Object[1];
                        holder[0] = DigestContext;
                        SBUtils.freeAndNil(holder);
                        DigestContext = (TElHashFunction)holder[0];
                    }
                    byte[][] readKeyHolder = new byte[1][];
                    system.fpc_initialize_array_dynarr(readKeyHolder, 0);
                    byte[][] readKeyHolder1 = readKeyHolder;
                    readKeyHolder1[0] = FSSL2ClientReadKey;
                    SBUtils.setLength(readKeyHolder1, Digest != null ? Digest.length : 0);
                    FSSL2ClientReadKey = readKeyHolder1[0];
                    SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 0, Digest != null ? Digest.length : 0);
                    DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                    try {
                        byte[] masterKey = FSSL2MasterKey;
                        byte[] masterKeyAgain = FSSL2MasterKey;
                        DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                        DigestContext.update(SBUtils.getByteArrayFromByte((byte)49), 0, 1);
                        byte[] challenge = FSSL2Challenge;
                        byte[] challengeAgain = FSSL2Challenge;
                        DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                        byte[] connectionId = FSSL2ConnectionID;
                        byte[] connectionIdAgain = FSSL2ConnectionID;
                        DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                        Digest = DigestContext.finish();
                        int unusedF = 0;
                    } finally {
                        Object[] holder = new Object[1];
                        holder[0] = DigestContext;
                        SBUtils.freeAndNil(holder);
                        DigestContext = (TElHashFunction)holder[0];
                    }
                    byte[][] writeKeyHolder = new byte[1][];
                    system.fpc_initialize_array_dynarr(writeKeyHolder, 0);
                    byte[][] writeKeyHolder1 = writeKeyHolder;
                    writeKeyHolder1[0] = FSSL2ClientWriteKey;
                    SBUtils.setLength(writeKeyHolder1, Digest != null ? Digest.length : 0);
                    FSSL2ClientWriteKey = writeKeyHolder1[0];
                    SBUtils.sbMove(Digest, 0, FSSL2ClientWriteKey, 0, Digest != null ? Digest.length : 0);
                    FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    FOutputKeyMaterial.setKey(FSSL2ClientWriteKey);
                    FOutputKeyMaterial.setIV(IV);
                    FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    FInputKeyMaterial.setKey(FSSL2ClientReadKey);
                    FInputKeyMaterial.setIV(IV);
                    int cipherOrdinal = FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal();
                    if (cipherOrdinal >= 1) {
                        int cipherOrdinalCopy = cipherOrdinal;
                        int cipherOrdinalMinusOne = cipherOrdinal - 1;
                        if (cipherOrdinalCopy == 1) {
                            FOutputCrypto = Fac.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
                            FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                            FInputCrypto = Fac.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
                            FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                        } else {
                            int cipherOrdinalMinusOneCopy = cipherOrdinalMinusOne;
                            int cipherOrdinalMinusTwo = cipherOrdinalMinusOne - 1;
                            if (cipherOrdinalMinusOneCopy == 1) {
                                FOutputCrypto = Fac.createInstance(28676, TSBSymmetricCryptoMode.cmCBC);
                                FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                                FInputCrypto = Fac.createInstance(28676, TSBSymmetricCryptoMode.cmCBC);
                                FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                            } else {
                                int cipherOrdinalMinusTwoCopy = cipherOrdinalMinusTwo;
                                int cipherOrdinalMinusFive = cipherOrdinalMinusTwo - 3;
                                if (cipherOrdinalMinusTwoCopy == 3) {
                                    FOutputCrypto = Fac.createInstance(28692, TSBSymmetricCryptoMode.cmCBC);
                                    FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                                    FInputCrypto = Fac.createInstance(28692, TSBSymmetricCryptoMode.cmCBC);
                                    FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                                }
                            }
                        }
                    }
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = Fac;
                SBUtils.freeAndNil(holder);
                Fac = (TElSymmetricCryptoFactory)holder[0];
            }
            if (FOutputCrypto != null) {
                FOutputCrypto.initializeEncryption();
                FOutputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
            }
            if (FInputCrypto != null) {
                FInputCrypto.initializeDecryption();
                FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
            }
            FSSL2ServerSequenceNumber = 0;
            FSSL2ClientSequenceNumber = 1;
        } finally {
            byte[][] digestHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(digestHolder, 0);
            byte[][] digestHolder1 = digestHolder;
            digestHolder1[0] = Digest;
            SBUtils.releaseArray(digestHolder1);
            Digest = digestHolder1[0];
            byte[][] tmpBufHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpBufHolder, 0);
            byte[][] tmpBufHolder1 = tmpBufHolder;
            tmpBufHolder1[0] = TmpBuf;
            SBUtils.releaseArray(tmpBufHolder1);
            TmpBuf = tmpBufHolder1[0];
            byte[][] ivReleaseHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(ivReleaseHolder, 0);
            byte[][] ivReleaseHolder1 = ivReleaseHolder;
            ivReleaseHolder1[0] = IV;
            SBUtils.releaseArray(ivReleaseHolder1);
            IV = ivReleaseHolder1[0];
        }
    }

    protected final void ssl2GetCipherSuites() {
        int index = 0;
        int count = 0;
        ArrayList suiteList = null;
        TElCipherSuiteSortHelper helper = null;
        count = 0;
        index = 0;
        index--;
        do {
            index++;
            if (getCipherSuite(ObnoRix.SSLClient.SBSSLClient.SSL2Suites[index]))
                count++;
        } while (index < 6);
        TSSL2CipherSuite[][] suitesRef = new TSSL2CipherSuite[1][];
        system.fpc_initialize_array_dynarr(suitesRef, 0);
        TSSL2CipherSuite[][] suitesRef1 = suitesRef;
        suitesRef1[0] = FSSL2ClientCipherSuites;
        ObnoRix.SSLClient.SBSSLClient.setLength(suitesRef1, count);
        FSSL2ClientCipherSuites = suitesRef1[0];
        if (count > 0) {
            suiteList = new ArrayList();
            try {
                index = 0;
                index--;
                do {
                    index++;
                    if (getCipherSuite(ObnoRix.SSLClient.SBSSLClient.SSL2Suites[index]) && isCipherSuiteSupportedByCryptoProvider(ObnoRix.SSLClient.SBSSLClient.SSL2SuitesEncryptions[index], TSBDigestAlgorithm.daMD5, TSBKeyExchangeAlgorithm.kaNULL, TSBSignatureAlgorithm.saRSA)) {
                        helper = new TElCipherSuiteSortHelper(ObnoRix.SSLClient.SBSSLClient.SSL2Suites[index], index, this);
                        suiteList.add(helper);
                    }
                } while (index < 6);
                suiteList.sort(new TCipherSuiteSortFuncClass());
                int lastIndex = suiteList.getCount() - 1;
                index = 0;
                if (lastIndex >= index) {
                    index--;
                    do {
                        index++;
                        byte[] firsts = ObnoRix.SSLClient.SBSSLClient.SSL2SuitesFirsts;
                        int firstIdx = ((TElCipherSuiteSortHelper)suiteList.getItem(index)).FPrivateIndex;
                        FSSL2ClientCipherSuites[index].First = (byte)(firsts[firstIdx] & 255);
                        byte[] seconds = ObnoRix.SSLClient.SBSSLClient.SSL2SuitesSeconds;
                        int secondIdx = ((TElCipherSuiteSortHelper)suiteList.getItem(index)).FPrivateIndex;
                        FSSL2ClientCipherSuites[index].Second = (byte)(seconds[secondIdx] & 255);
                        byte[] thirds = ObnoRix.SSLClient.SBSSLClient.SSL2SuitesThirds;
                        int thirdIdx = ((TElCipherSuiteSortHelper)suiteList.getItem(index)).FPrivateIndex;
                        FSSL2ClientCipherSuites[index].Third = (byte)(thirds[thirdIdx] & 255);
                    } while (lastIndex > index);
                }
                TSSL2CipherSuite[][] suitesRef2 = new TSSL2CipherSuite[1][];
                system.fpc_initialize_array_dynarr(suitesRef2, 0);
                TSSL2CipherSuite[][] suitesRef3 = suitesRef2;
                suitesRef3[0] = FSSL2ClientCipherSuites;
                ObnoRix.SSLClient.SBSSLClient.setLength(suitesRef3, suiteList.getCount());
                FSSL2ClientCipherSuites = suitesRef3[0];
            } finally {
                Object[] holder = new Object[1];
                holder[0] = suiteList;
                SBUtils.freeAndNil(holder);
                suiteList = (ArrayList)holder[0];
            }
        }
    }

    protected final void ssl2Initialize() {
        super.FSSLVersion.Major = 2;
        super.FSSLVersion.Minor = 0;
        FSSL2ClientSequenceNumber = 0;
        FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
        FSSL2ServerSequenceNumber = 0;
        FSSL2State = TSSL2State.stAlone;
        FSSL3State = TSSL3State.st3Alone;
        FTLS1State = TSSL3State.st3Alone;
        ssl2GetCipherSuites();
        FByteBufferIndex = 0;
        FByteBufferNeeded = 2;
        super.FVersion = 1;
        FKeyAvailable = false;
    }
	
	protected final void ssl2Negotiate()
	{
		if ((short)(FVersions & 0x6) == 0)
			ssl2SendClientHello();
		else
		{
			ssl3GetCipherSuites();
			tls1GetCipherSuites();
			ssl23SendClientHello();
		}
	}

	protected final void ssl2ParseError(byte[] Buffer)
	{
		int ErrorCode = 0;
		ErrorCode = ((Buffer[1] & 0xFF) << 8) | (Buffer[2] & 0xFF);
		switch (ErrorCode)
		{
			case 0x0000: 
				ssl2Error(TSBAlertDescription.adIllegalParameter, true);
				break;
			case 0x0001: 
				ssl2Error(TSBAlertDescription.adHandshakeFailure, true);
				break;
			case 0x0002: 
				ssl2Error(TSBAlertDescription.adNoCertificate, true);
				break;
			case 0x0004: 
				ssl2Error(TSBAlertDescription.adBadCertificate, true);
				break;
			case 0x0006: 
				ssl2Error(TSBAlertDescription.adUnsupportedCertificate, true);
				break;
			default: 
				ssl2Error(TSBAlertDescription.adUnexpectedMessage, true);
				break;
		}
	}

	protected final void ssl2ParseOnRecordLayer(byte[] Buffer, int Size)
	{
		byte[] TmpBuf = new byte[0];
		int dataSize = 0;
		try
		{
			FSSL2ServerSequenceNumber++;
			if (FSSL2State.fpcOrdinal() != 1)
			{
				TmpBuf = SBStrUtils.copy(Buffer, 0, Size);
				byte[][] tmpRef = new byte[][] { TmpBuf };
				ssl2DecryptRecord(tmpRef);
				TmpBuf = tmpRef[0];
				dataSize = Size - (FSSL2CurrentCipherSuite.HashSize & 0xFF) - (FSSL2PaddingLength & 0xFF);
				if (dataSize < 0 || (TmpBuf != null ? TmpBuf.length : 0) < dataSize + (FSSL2CurrentCipherSuite.HashSize & 0xFF))
				{
					ssl2Error(TSBAlertDescription.adIllegalParameter, false);
					return;
				}
				SBUtils.sbMove(TmpBuf, (FSSL2CurrentCipherSuite.HashSize & 0xFF), TmpBuf, 0, dataSize);
				tmpRef = new byte[][] { TmpBuf };
				SBUtils.setLength(tmpRef, dataSize);
				TmpBuf = tmpRef[0];
				ssl2ParseRecord(TmpBuf);
			}
			else
				ssl2ParseRecord(SBStrUtils.copy(Buffer, 0, Size));
		}
		finally
		{
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpRef);
		}
	}

	protected final void ssl2ParseRecord(byte[] Buffer)
	{
		if (FSSL2State.fpcOrdinal() == 7)
			return;
		//states are compared by their ordinal values
		switch (Buffer[0] & 0xFF)
		{
			case 0: 
			{
				ssl2ParseError(Buffer);
				break;
			}
			case 4: 
			{
				if (FSSL2State.fpcOrdinal() != 1)
					ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
				else
					ssl2ParseServerHello(Buffer);
				break;
			}
			case 5: 
			{
				if (FSSL2State.fpcOrdinal() != 3 && FSSL2State.fpcOrdinal() != 5)
					ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
				else
					ssl2ParseServerVerify(Buffer);
				break;
			}
			case 6: 
			{
				if (FSSL2State.fpcOrdinal() != 5 && FSSL2State.fpcOrdinal() != 4)
					ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
				else
					ssl2ParseServerFinished(Buffer);
				break;
			}
			case 7:
			{
				if (FSSL2State.fpcOrdinal() == 4 || FSSL2State.fpcOrdinal() == 5)
					ssl2ParseRequestCertificate(Buffer);
				else if (FSSL2State.fpcOrdinal() != 7)
					ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
				break;
			}
		}
	}

	protected final void ssl2ParseServerFinished(byte[] Buffer)
	{
		if ((Buffer != null ? Buffer.length : 0) > 0)
		{
			byte[][] sessionRef = new byte[][] { FSSL2SessionID };
			SBUtils.setLength(sessionRef, (Buffer != null ? Buffer.length : 0) - 1);
			FSSL2SessionID = sessionRef[0];
			if ((Buffer != null ? Buffer.length : 0) > 0)
				SBUtils.sbMove(Buffer, 1, FSSL2SessionID, 0, (Buffer != null ? Buffer.length : 0) - 1);
		}
		FSSL2State = TSSL2State.stEncryptedDataTransfer;
        FActive = true;
		doOpenConnectionInternal();
	}

	protected final void ssl2ParseServerHello(byte[] Buffer)
	{
		byte[] BIB = new byte[0];
		int CertificateLen = 0;
		int CipherSpecsLen = 0;
		int ConnectionIDLen = 0;
		int I = 0;
		BIB = Buffer;
		if ((BIB[0] & 0xFF) != 4)
			ssl2Error(TSBAlertDescription.adHandshakeFailure, false);
		else
		{
			//parsing response
			if ((BIB[1] & 0xFF) == 0 && FRenegotiating)
			{
				FRenegotiating = false;
			}
			FSSLServerVersion.Major = (byte)(BIB[4] & 0xFF);
			FSSLServerVersion.Minor = (byte)(BIB[3] & 0xFF);
			CertificateLen = ((BIB[5] & 0xFF) << 8) | (BIB[6] & 0xFF);
			CipherSpecsLen = ((BIB[7] & 0xFF) << 8) | (BIB[8] & 0xFF);
			ConnectionIDLen = ((BIB[9] & 0xFF) << 8) | (BIB[10] & 0xFF);
			if ((FSSLServerVersion.Major & 0xFF) != 2 || (FSSLServerVersion.Minor & 0xFF) != 0)
			{
				//bad version
				ssl2SendAlert(TSBAlertDescription.adInsufficientSecurity);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
			else
			{
				if (((!FRenegotiating) || (CertificateLen == 0 && CipherSpecsLen == 0)) && (BIB != null ? BIB.length : 0) == 11 + CertificateLen + CipherSpecsLen + ConnectionIDLen)
				{
					//parsing serverhello
					if (!FRenegotiating)
					{
						//ignore cert for renegotiation
						byte[][] certRef = new byte[][] { FSSL2ServerCertificate };
						SBUtils.setLength(certRef, CertificateLen);
						FSSL2ServerCertificate = certRef[0];
						SBUtils.sbMove(BIB, 11, FSSL2ServerCertificate, 0, CertificateLen);
						getKeyFromCertificate(FSSL2ServerCertificate, true);
						TSSL2CipherSuite[][] suitesRef = new TSSL2CipherSuite[][] { FSSL2ServerCipherSuites };
						SBSSLClient.setLength(suitesRef, CipherSpecsLen);
						FSSL2ServerCipherSuites = suitesRef[0];
						for (I = 0; I <= CipherSpecsLen / 3 - 1; I++)
						{
							FSSL2ServerCipherSuites[I].First = (byte)(BIB[11 + CertificateLen + I * 3] & 0xFF);
							FSSL2ServerCipherSuites[I].Second = (byte)(BIB[12 + CertificateLen + I * 3] & 0xFF);
							FSSL2ServerCipherSuites[I].Third = (byte)(BIB[13 + CertificateLen + I * 3] & 0xFF);
						}
						ssl2ChooseCipherSuite();
					}
					byte[][] connectionIdRef = new byte[][] { FSSL2ConnectionID };
					SBUtils.setLength(connectionIdRef, ConnectionIDLen);
					FSSL2ConnectionID = connectionIdRef[0];
					if (ConnectionIDLen > 0)
						SBUtils.sbMove(BIB, 11 + CertificateLen + CipherSpecsLen, FSSL2ConnectionID, 0, ConnectionIDLen);
					FSSL2State = TSSL2State.stServerHelloReceived;
					if (!FNegotiationFailed)
					{
						if (!FRenegotiating)
							ssl2SendClientMasterKey();
						else
						{
							ssl2GenerateKeys();
							ssl2SendClientFinish();
						}
					}
				}
				else
				{
					FNegotiationFailed = true;
					ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
					doCloseConnection(TSBCloseReason.crError);
				}
			}
		}
	}

	protected final void ssl2ParseServerVerify(byte[] Buffer)
	{
		if ((Buffer != null ? Buffer.length : 0) == (FSSL2Challenge != null ? FSSL2Challenge.length : 0) + 1)
		{
			//test if challenge matches
			if (!SBUtils.compareMem(Buffer, 1, FSSL2Challenge, 0))
				ssl2Error(TSBAlertDescription.adHandshakeFailure, false);
			else
			{
				if (!FRenegotiating)
					ssl2SendClientFinish();
			}
		}
		else
			ssl2Error(TSBAlertDescription.adHandshakeFailure, false);
	}

	protected final void ssl2ParseRequestCertificate(byte[] Buffer)
	{
		byte[] CertBuf = new byte[0];
		byte[] PrivKeyBuf = new byte[0];
		int CertSize = 0;
		int PrivKeySize = 0;
		TElX509Certificate NewCert = null;
		int Size = 0;
		try
		{
			Size = Buffer != null ? Buffer.length : 0;
			if ((Buffer[1] & 0xFF) != 1)
				ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
			byte[][] challengeRef = new byte[][] { FSSL2CertificateChallengeData };
			SBUtils.setLength(challengeRef, Size - 2);
			FSSL2CertificateChallengeData = challengeRef[0];
			SBUtils.sbMove(Buffer, 2, FSSL2CertificateChallengeData, 0, Size - 2);
			FCertificateRequestReceived = true;
			if (FClientCertStorage == null || FClientCertStorage.getCount() <= 0)
			{
				if (FOnCertificateNeededEx.method.code == null)
				{
					CertSize = 4096;
					PrivKeySize = 4096;
					byte[][] certBufRef = new byte[][] { CertBuf };
					SBUtils.setLength(certBufRef, CertSize);
					CertBuf = certBufRef[0];
					byte[][] keyBufRef = new byte[][] { PrivKeyBuf };
					SBUtils.setLength(keyBufRef, PrivKeySize);
					PrivKeyBuf = keyBufRef[0];
					certBufRef = new byte[][] { CertBuf };
					int[] certSizeRef = new int[] { CertSize };
					keyBufRef = new byte[][] { PrivKeyBuf };
					int[] keySizeRef = new int[] { PrivKeySize };
					doCertificateNeeded(certBufRef, certSizeRef, keyBufRef, keySizeRef, TClientCertificateType.ccRSA);
					CertBuf = certBufRef[0];
					CertSize = certSizeRef[0];
					PrivKeyBuf = keyBufRef[0];
					PrivKeySize = keySizeRef[0];
					if (CertSize > 0 && PrivKeySize > 0)
					{
						NewCert = SBX509.certificateFromBuffer(CertBuf);
						NewCert.loadKeyFromBuffer(PrivKeyBuf);
						FClientCertificates.add(NewCert, true);
						ssl2SendClientCertificate();
					}
					else
					{
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
						doCloseConnection(TSBCloseReason.crError);
					}
				}
				else
				{
					requestCertificateChain();
					if (FClientCertificates.getCount() <= 0)
					{
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adNoCertificate), true, false);
						doCloseConnection(TSBCloseReason.crError);
					}
					else
						ssl2SendClientCertificate();
				}
			}
			else
				copyClientCertificates();
		}
		finally
		{
			byte[][] certBufRef = new byte[][] { CertBuf };
			SBUtils.releaseArray(certBufRef);
			CertBuf = certBufRef[0];
			byte[][] keyBufRef = new byte[][] { PrivKeyBuf };
			SBUtils.releaseArray(keyBufRef);
			PrivKeyBuf = keyBufRef[0];
		}
	}

	protected final void ssl2SendEncrypted(byte[] Buffer)
	{
		byte[] Buf = new byte[0];
		byte[] Mac = new byte[0];
		byte[] TmpBuf = new byte[0];
		int MacSize = 0;
		int AddedSize = 0;
		int Size = 0;
		try
		{
			Size = Buffer != null ? Buffer.length : 0;
			if (!FOutputCrypto.getIsStreamCipher())
			{
				AddedSize = Size % FOutputCrypto.getBlockSize();
				AddedSize = FOutputCrypto.getBlockSize() - AddedSize;
			}
			else
			{
				AddedSize = 0;
			}
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.setLength(bufRef, Size + AddedSize);
			Buf = bufRef[0];
			SBUtils.sbMove(Buffer, 0, Buf, 0, Size);
			//add padding bytes
			SBRandom.sbRndGenerate(Buf, Size, AddedSize);
			Size += AddedSize;
			//get mac
			byte[][] macRef = new byte[][] { Mac };
			SBUtils.setLength(macRef, 16);
			Mac = macRef[0];
			MacSize = 16;
			TSSL2SequenceNumberOwner sequenceOwner = TSSL2SequenceNumberOwner.snClient;
			macRef = new byte[][] { Mac };
			ssl2CalcMACData(Buf, 0, Size, sequenceOwner, macRef);
			Mac = macRef[0];
			MacSize = Mac != null ? Mac.length : 0;
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.setLength(tmpRef, MacSize + Size);
			TmpBuf = tmpRef[0];
			tmpRef = new byte[][] { TmpBuf };
			MacSize = FOutputCrypto.encryptUpdate(Mac, 0, MacSize, tmpRef, 0, MacSize);
			TmpBuf = tmpRef[0];
			tmpRef = new byte[][] { TmpBuf };
			Size = FOutputCrypto.encryptUpdate(Buf, 0, Size, tmpRef, MacSize, Size);
			TmpBuf = tmpRef[0];
			//now send
			if (AddedSize == 0)
				ssl2SendOnRecordLayer(SBUtils.cloneArray(TmpBuf, 0, MacSize), SBUtils.cloneArray(TmpBuf, MacSize, Size));
			else
				ssl2SendOnRecordLayer(SBUtils.cloneArray(TmpBuf, 0, MacSize), SBUtils.cloneArray(TmpBuf, MacSize, Size), SBUtils.emptyArray(), (byte)(AddedSize & 0xFF));
		}
		finally
		{
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
			byte[][] macRef = new byte[][] { Mac };
			SBUtils.releaseArray(macRef);
			Mac = macRef[0];
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpRef);
			TmpBuf = tmpRef[0];
		}
	}

	
	protected final void ssl2SendOnRecordLayer(byte[] part1, byte[] part2)
	{
		int sum;
		byte[] buffer = new byte[0];
		try
		{
			sum = (part2 != null ? part2.length : 0) + (part1 != null ? part1.length : 0);
			
			FSSL2ClientSequenceNumber++;
			
			byte[][] bufferRef = new byte[][] { buffer };
			SBUtils.setLength(bufferRef, 2);
			buffer = bufferRef[0];
			// two-byte SSL2 record header: high bit set, no padding
			buffer[0] = (byte)((((sum >>> 8) & 0x7f) | 0x80) & 0xFF);
			buffer[1] = (byte)(sum & 0xFF);
			
			doSend(buffer);
			doSend(part1);
			doSend(part2);
		}
		finally
		{
			byte[][] bufferRef = new byte[][] { buffer };
			SBUtils.releaseArray(bufferRef);
			buffer = bufferRef[0];
		}
	}
	
	protected final void ssl2SendOnRecordLayer(byte[] part1, byte[] part2, byte[] part3, byte padding)
	{
		int sum;
		short paddingsh;
		byte[] buffer = new byte[0];
		
		paddingsh = (short)((padding) & 0xFF);
		sum = 0;
		
		try
		{
			if ((part1 != null ? part1.length : 0) != 0)
			{
				sum += part1 != null ? part1.length : 0;
			}
			
			if ((part2 != null ? part2.length : 0) != 0)
			{
				sum += part2 != null ? part2.length : 0;
			}
			
			if ((part3 != null ? part3.length : 0) != 0)
			{
				sum += part3 != null ? part3.length : 0; 
			}
			
			FSSL2ClientSequenceNumber++;
			byte[][] bufferRef = new byte[][] { buffer };
			SBUtils.setLength(bufferRef, 3);
			buffer = bufferRef[0];
			// three-byte SSL2 record header carrying the padding length
			buffer[0] = (byte)(((sum >>> 8) & 0x7F) & 0xFF);
			buffer[1] = (byte)(sum & 0xFF);
			buffer[2] = (byte)paddingsh;
			
			doSend(buffer);
			
			if ((part1 != null ? part1.length : 0) != 0)
				doSend(part1);
			
			if ((part2 != null ? part2.length : 0) != 0)
				doSend(part2);
			
			if ((part3 != null ? part3.length : 0) != 0)
				doSend(part3);
		}
		finally
		{
			byte[][] bufferRef = new byte[][] { buffer };
			SBUtils.releaseArray(bufferRef);
			buffer = bufferRef[0];
		}
	}

	protected final void ssl2SendOnRecordLayer(int Size)
	{
		byte[] TmpBuf = new byte[0];
		try
		{
			FOutBuffer[0] = (byte)((((Size >>> 8) & 0x7F) | 0x80) & 0xFF);			
			FOutBuffer[1] = (byte)(Size & 0xFF);
			FSSL2ClientSequenceNumber++;
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.setLength(tmpRef, Size + 2);
			TmpBuf = tmpRef[0];
			SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
			doSend(TmpBuf);
		}
		finally
		{
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpRef);
			TmpBuf = tmpRef[0];
		}
	}

	protected final void ssl2SendClientFinish()
	{
		byte[] TmpBuf = new byte[0];
		FSSL2State = TSSL2State.stClientFinishedSent;
		
		// CLIENT-FINISHED message type
		FOutBuffer[0] = 3;
		try
		{
			SBUtils.sbMove(FSSL2ConnectionID, 0, FOutBuffer, 1, (FSSL2ConnectionID != null ? FSSL2ConnectionID.length 
																							: 0));
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.setLength(tmpRef, (FSSL2ConnectionID != null ? FSSL2ConnectionID.length : 0) + 1);
			TmpBuf = tmpRef[0];
			SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
			ssl2SendEncrypted(TmpBuf);
		}
		finally
		{
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpRef);
			TmpBuf = tmpRef[0];
		}
	}

	protected final void ssl2SendClientHello()
	{
		int I, SIDLen;
		int L;
		
		SIDLen = 0;
		L = 0;
		I = 0;
		
		// CLIENT-HELLO message type, followed by version 0x0002
		FOutBuffer[2] = 1;
		FOutBuffer[3] = 0;
		FOutBuffer[4] = 2;
		
		L = (FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0) * 3;
		FOutBuffer[5] = (byte)((L >>> 8) & 0xFF);
		FOutBuffer[6] = (byte)(L & 0xFF);
		
		if (!FRenegotiating)
		{
			SIDLen = 0;
			FOutBuffer[7] = 0;
			FOutBuffer[8] = 0;
		}
		else
		{
			SIDLen = (FSSL2SessionID != null ? FSSL2SessionID.length : 0);
			FOutBuffer[7] = (byte)((SIDLen >>> 8) & 0xFF);
			FOutBuffer[8] = (byte)(SIDLen & 0xFF);
		}
		
		FOutBuffer[9] = 0;
		FOutBuffer[10] = 16;
		
		for (I = 0; I <= ((FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0) - 1); I++)
		{
			FOutBuffer[(I * 3) + 11] = (byte)(FSSL2ClientCipherSuites[I].First & 0xFF);
			FOutBuffer[(I * 3) + 12] = (byte)(FSSL2ClientCipherSuites[I].Second & 0xFF);
			FOutBuffer[(I * 3) + 13] = (byte)(FSSL2ClientCipherSuites[I].Third & 0xFF);
		}
		
		if (FRenegotiating)
		{
			for (I = 0; I <= (SIDLen - 1); I++)
				FOutBuffer[11 + L + I] = (byte)(FSSL2SessionID[I] & 0xFF);
		}
		
		byte[][] challengeRef = new byte[][] { FSSL2Challenge };
		SBUtils.setLength(challengeRef, 16);
		FSSL2Challenge = challengeRef[0];
		for (I = 1; I <= 16; I++)
			FSSL2Challenge[I - 1] = (byte)(SBRandom.sbRndGenerate(256) & 0xFF);
		
		SBUtils.sbMove(FSSL2Challenge, 0, FOutBuffer, 11 + L + SIDLen, 16);
		
		FSSL2State = TSSL2State.stClientHelloSent;
		ssl2SendOnRecordLayer(25 + L + SIDLen);
	}
	
	protected final void ssl2SendClientMasterKey()
	{	
		int I = 0, J = 0, ClearKeyLen = 0;
		int EncKeyOffset = 0, EncKeyLen = 0;
		byte[] EncryptedKey = new byte[0];
		
		int EncryptedKeyLen = 0, KeyArgLen = 0;
		
		TElRSAPublicKeyCrypto Crypto = null;
		
		// size the master key by the cipher's algorithm, then fill it with random nonzero bytes
		try
		{
			byte[][] masterKeyRef = new byte[][] { FSSL2MasterKey };
			switch (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
			{
				case 1:
				case 2:
				case 5:
					SBUtils.setLength(masterKeyRef, 16);
					break;
				case 3:
					SBUtils.setLength(masterKeyRef, 8);
					break;
				case 4:
					SBUtils.setLength(masterKeyRef, 24);
					break;
			}
			FSSL2MasterKey = masterKeyRef[0];
			
			for (I = 1; I <= (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0); I++)
				FSSL2MasterKey[I - 1] = (byte)((SBRandom.sbRndGenerate(254) + 1) & 0xFF);
			
			try
			{
				ssl2GenerateKeys();
			}
			catch (Exception ee)
			{
				if ( !SBUtils.defaultExceptionHandler(ee) )
				{
					ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				}
				else
					throw ee;
			}
			
			if (!FSSL2CurrentCipherSuite.Exportable)
			{
				ClearKeyLen = 0;
				EncKeyOffset = 0;
				EncKeyLen = (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0);
			}
			else
			{
				ClearKeyLen = 11;
				EncKeyOffset = ((FSSL2MasterKey != null ? FSSL2MasterKey.length : 0) - 4) - 1;
				EncKeyLen = 5;
			}
			
			try
			{
				Crypto = new TElRSAPublicKeyCrypto();
				try
				{
					Crypto.setKeyMaterial(FRSAParams);
					Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					EncryptedKeyLen = 0;
					// first call only reports the required output size
					EncryptedKeyLen = Crypto.encrypt(FSSL2MasterKey, EncKeyOffset, EncKeyLen, EncryptedKey, 
												 0, 0);
					byte[][] encryptedRef = new byte[][] { EncryptedKey };
					SBUtils.setLength(encryptedRef, EncryptedKeyLen);
					EncryptedKey = encryptedRef[0];
					EncryptedKeyLen = Crypto.encrypt(FSSL2MasterKey, EncKeyOffset, EncKeyLen, EncryptedKey, 
																 0, EncryptedKeyLen);
				}
				finally
				{
					Object[] cryptoRef = new Object[] { Crypto };
					SBUtils.freeAndNil(cryptoRef);
					Crypto = (TElRSAPublicKeyCrypto) cryptoRef[0];
				}
			}
			catch (Exception ee)
			{
				if ( !SBUtils.defaultExceptionHandler(ee) )
				{
					ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				}
				else
					throw ee;
			}
			
			// CLIENT-MASTER-KEY message: type, cipher kind, clear key and encrypted key lengths
			FOutBuffer[2] = 2;
			FOutBuffer[3] = (byte)(FSSL2ServerCipherSuites[0].First & 0xFF);
			FOutBuffer[4] = (byte)(FSSL2ServerCipherSuites[0].Second & 0xFF);
			FOutBuffer[5] = (byte)(FSSL2ServerCipherSuites[0].Third & 0xFF);
			FOutBuffer[6] = (byte)((ClearKeyLen >>> 8) & 0xFF);
			FOutBuffer[7] = (byte)(ClearKeyLen & 0xFF);
			FOutBuffer[8] = (byte)((EncryptedKeyLen >>> 8) & 0xFF);
			FOutBuffer[9] = (byte)(EncryptedKeyLen & 0xFF);
			if ((FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 2)
			|| (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 5)
			|| (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 4)
			|| (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3))
				KeyArgLen = 8;
			else if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 1)
				KeyArgLen = 0;
			else
			{
				KeyArgLen = 0;
			}
			FOutBuffer[10] = (byte)((KeyArgLen >>> 8) & 0xFF);
			FOutBuffer[11] = (byte)(KeyArgLen & 0xFF);
			
			SBUtils.sbMove(FSSL2MasterKey, 0, FOutBuffer, 12, ClearKeyLen);
			J = 12 + ClearKeyLen;
			
			SBUtils.sbMove(EncryptedKey, 0, FOutBuffer, J, EncryptedKeyLen);
			J = J + EncryptedKeyLen;
			
			if (KeyArgLen > 0)
				SBUtils.sbMove(FSSL2InitVector, 0, FOutBuffer, 12 + ClearKeyLen + EncryptedKeyLen, KeyArgLen);
			
			FSSL2State = TSSL2State.stClientMasterKeySent;
			ssl2SendOnRecordLayer((J - 2) + KeyArgLen);
		}
		finally
		{
			byte[][] encryptedRef = new byte[][] { EncryptedKey };
			SBUtils.releaseArray(encryptedRef);
			EncryptedKey = encryptedRef[0];
		}
	}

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
        Cert = FClientCertificates.getCertificate(0);
        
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
        catch(Exception e)
        {
            if (SBUtils.defaultExceptionHandler(e))
            {
                throw e;
            }
            Len = 0;
        }


        CertSize = SBUtils.min(Cert.getCertificateSize(), 16383 - 5 - (RespArr != null ? RespArr.length : 0));
        FOutBuffer[0] = 8;
        FOutBuffer[1] = 1;
        FOutBuffer[2] = (byte)(CertSize >>> 8 & 255);
        FOutBuffer[3] = (byte)(CertSize & 255);
        FOutBuffer[4] = (byte)(Len >>> 8 & 255);
        FOutBuffer[5] = (byte)(Len & 255);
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
        TmpBuf[0] = (byte)(SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 255);
        TmpBuf[1] = 3;
        TmpBuf[2] = 0;
        TmpBuf[3] = (byte)((Buffer != null ? Buffer.length : 0) >>> 8 & 255);
        TmpBuf[4] = (byte)((Buffer != null ? Buffer.length : 0) & 255);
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
    HeaderBuf[0] = (byte)(SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 255);
    HeaderBuf[1] = 3;
    HeaderBuf[2] = 0;
    HeaderBuf[3] = (byte)((Buffer1 != null ? Buffer1.length : 0) + (Buffer2 != null ? Buffer2.length : 0) >>> 8 & 255);
    HeaderBuf[4] = (byte)((Buffer1 != null ? Buffer1.length : 0) + (Buffer2 != null ? Buffer2.length : 0) & 255);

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
            SBUtils.getByteArrayFromByte((byte)(FOutBuffer[5] & 255)));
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
        FOutBuffer[5] = (byte)(SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()] & 255);
        FOutBuffer[6] = (byte)(Len >>> 16 & 255);
        FOutBuffer[7] = (byte)(Len >>> 8 & 255);
        FOutBuffer[8] = (byte)(Len & 255);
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
        TmpBuf[0] = (byte)(FOutBuffer[5] & 255);
        TmpBuf[1] = (byte)(FOutBuffer[6] & 255);
        ssl3SendOnRecordLayer(TSSL3ContentType.ctAlert, TmpBuf);
    }
    else
    {
        ssl3SendEncrypted(TSSL3ContentType.ctAlert, 2);
    }
    if ((AlertLevel.fpcOrdinal() == 0) && (AlertDescription.fpcOrdinal() == 0)){
        doCloseConnection(TSBCloseReason.crClose); }
}

	/**
	 * Builds and sends a ClientHello from FOutBuffer, whose body starts at index 9: version at
	 * 9-10, random at 11-42, session ID length at 43, session ID, suite list, then compression
	 * methods.
	 */
	protected final void ssl3SendClientHello()
	{
		byte[] TmpBuf;
		int i;
		int Len;
		int SCSVLen;
		int Offset;
		boolean IncludeFallbackSCSV;
		int SCSVIdx;
		TmpBuf = new byte[0];
		i = 0;
		Len = 0;
		SCSVLen = 0;
		Offset = 0;
		IncludeFallbackSCSV = false;
		SCSVIdx = 0;
		try
		{
			if ((!FSecureHandshake) && (FExtensions.getFallbackConnection()))
			{
				IncludeFallbackSCSV = true;
			}
			else
			{
				IncludeFallbackSCSV = false;
			}
			FOutBuffer[9] = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FOutBuffer[10] = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			// FClientMaxVersion is recorded here because ssl3SendClientKeyExchange later writes it
			// into the first two RSA pre-master secret bytes, so the hello has to be sent first.
			FClientMaxVersion.Major = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FClientMaxVersion.Minor = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			// Fills 32 random bytes, indices 0..31. They go to FSSL3ClientRandom and to FOutBuffer
			// 11..42.
			i = 0;
			{i--;
			do
			{
				i++;
                FSSL3ClientRandom [i] = (byte)(SBRandom.sbRndGenerate(256) & 0xff);
				FOutBuffer[i + 9 + 2] = (byte)((byte)(FSSL3ClientRandom[i] & 0xff) & 0xff);
			}
			while (!(i >= 31));}
			Offset = 0;
			if ((FRenegotiating == false))
			{
				FOutBuffer[43] = (byte)0;
			}
			else
			{
				// A session ID is offered only while renegotiating; otherwise its length byte is 0
				// and Offset stays 0.
				FOutBuffer[43] = (byte)((FSSL3SessionID != null ? FSSL3SessionID.length : 0) & 0xff);
				{i = 0;
				int stop = (FSSL3SessionID != null ? FSSL3SessionID.length : 0) - 1;
				if (i <= stop)
				{
					i--;
					do
					{
						i++;
						FOutBuffer[i + 44] = (byte)((byte)(FSSL3SessionID[i] & 0xff) & 0xff);		
					}
					while (!(i >= stop));
				}}
				Offset = (FSSL3SessionID != null ? FSSL3SessionID.length : 0);
			}
			// Each suite takes two bytes, so 10 suites give Len = 20.
			Len = ((FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0) << 1) & 0xffff;
			SCSVLen = 0;
			if (IncludeFallbackSCSV)
			{
				SCSVLen = SCSVLen + 2 & 0xffff;
			}
			// The declared list length covers the suites plus the two SCSV bytes when they are
			// included.
			FOutBuffer[Offset + 44] = (byte)(((Len + SCSVLen) >>> 8) & 0xff);
			FOutBuffer[Offset + 45] = (byte)((byte)((Len + SCSVLen) & 0xff) & 0xff);
			{i = 0;
			int stop = (Len >>> 1) - 1;
			if (i <= stop)
			{
				i--;
				do
				{
					i++;
					FOutBuffer[Offset + 46 + (i << 1)] = (byte)((byte)(FSSL3CipherSuites[i].First & 0xff) & 0xff);
					FOutBuffer[Offset + 46 + (i << 1) + 1] = (byte)((byte)(FSSL3CipherSuites[i].Second & 0xff) & 0xff);		
				}
				while (!(i >= stop));
			}}
			SCSVIdx = 0;
			if (IncludeFallbackSCSV)
			{
				// fallback signalling cipher suite value 0x56 0x00
				FOutBuffer[SCSVIdx + Offset + (Len + 46)] = 0x56;
				FOutBuffer[SCSVIdx + Offset + (Len + 46 + 1)] = 0x00;
				SCSVIdx = SCSVIdx + 2 & 0xffff;
			}
			// Len now includes the SCSV bytes, so the compression bytes and the total length both
			// account for them.
			Len = Len + (SCSVIdx & 0xffff) & 0xffff;
			// one compression method: null
			FOutBuffer[Offset + (Len + 46)] = 0x01;
			FOutBuffer[Offset + (Len + 47)] = 0x00;
			FSSL3State = TSSL3State.st3ClientHelloSent;
			if (FSecureHandshake == true)
			{
				FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3PrevCipherSuite);
			}
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			// Body length is 2 + 32 + 1 + Offset + 2 + Len + 2 = Offset + Len + 39. With 10
			// suites, no session ID and no SCSV that is 59 bytes, copied from FOutBuffer[9..67].
			SBUtils.setLength(tmpBufRef, Offset + (Len + 39));
			TmpBuf = tmpBufRef[0];
			SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
			ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);
		}
		finally
		{
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}
	}

	/**
	 * Same layout, but the session ID always comes from OldSessionID and no fallback SCSV is
	 * added.
	 */
	protected final void ssl3SendClientHello(byte[] OldSessionID)
	{
		byte[] TmpBuf;
		int i;
		int Len;
		int SIDLen;
		TmpBuf = new byte[0];
		i = 0;
		Len = 0;
		SIDLen = 0;
		try
		{
			FOutBuffer[9] = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FOutBuffer[10] = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			FClientMaxVersion.Major = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FClientMaxVersion.Minor = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			i = 0;
			{i--;
			do
			{
				i++;
                FSSL3ClientRandom [i] = (byte)(SBRandom.sbRndGenerate(256) & 0xff);
				FOutBuffer[i + 9 + 2] = (byte)((byte)(FSSL3ClientRandom[i] & 0xff) & 0xff);
			}
			while (!(i >= 31));}
			{SIDLen = ((OldSessionID != null ? OldSessionID.length : 0) & 0xffff);
			// Only the low 8 bits of SIDLen fit in the length byte, while the offsets below use
			// the full SIDLen.
			FOutBuffer[43] = (byte)((byte)(SIDLen & 0xff) & 0xff);
			{i = 0;
			int stop = SIDLen - 1;
			if (i <= stop)
			{
				i--;
				do
				{
					i++;
					FOutBuffer[i + 44] = (byte)((byte)(OldSessionID[i] & 0xff) & 0xff);		
				}
				while (!(i >= stop));
			}}
			Len = ((FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0) << 1) & 0xffff;
			FOutBuffer[SIDLen + 44] = (byte)((Len >>> 8) & 0xff);
			FOutBuffer[SIDLen + 45] = (byte)(Len & 0xff & 0xffff & 0xff);
			{i = 0;
			int stop = (Len >>> 1) - 1;
			if (i <= stop)
			{
				i--;
				do
				{
					i++;
					FOutBuffer[SIDLen + 46 + (i << 1)] = (byte)((byte)(FSSL3CipherSuites[i].First & 0xff) & 0xff);
					FOutBuffer[SIDLen + 46 + (i << 1) + 1] = (byte)((byte)(FSSL3CipherSuites[i].Second & 0xff) & 0xff);		
				}
				while (!(i >= stop));
			}}
			// one compression method: null
			FOutBuffer[Len + (SIDLen + 46)] = 0x01;
			FOutBuffer[Len + (SIDLen + 47)] = 0x00;
			FSSL3State = TSSL3State.st3ClientHelloSent;
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.setLength(tmpBufRef, SIDLen + (Len + 39));
			TmpBuf = tmpBufRef[0];
			SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
			ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);}
		}
		finally
		{
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}
	}

	/**
	 * Builds the ClientKeyExchange for the current suite. Ordinal 1 takes the RSA branch; ordinals
	 * 2, 3 and 4 take the DH branch. Any other ordinal sends nothing.
	 */
	protected final void ssl3SendClientKeyExchange()
	{
		byte[] EncPMS;
		byte[] DecPMS;
		byte[] TmpBuf;
		int i;
		short tmpByte;
		int EncPMSLen;
		int DecPMSLen;
		int ModLen;
		TElRSAPublicKeyCrypto Crypto;
		TElDHPublicKeyCrypto DHCrypto;
		EncPMS = new byte[0];
		DecPMS = new byte[0];
		TmpBuf = new byte[0];
		i = 0;
		tmpByte = 0;
		EncPMSLen = 0;
		DecPMSLen = 0;
		ModLen = 0;
		Crypto = null;
		DHCrypto = null;
		try
		{
			if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
			{
				// The first two bytes carry the version offered in the ClientHello, not the
				// negotiated one. Bytes 2..47 are random, giving 48 bytes.
				FSSL3PreMasterSecret[0] = (byte)((byte)(FClientMaxVersion.Major & 0xff) & 0xff);
				FSSL3PreMasterSecret[1] = (byte)((byte)(FClientMaxVersion.Minor & 0xff) & 0xff);
				i = 2;
				{i--;
				do
				{
					i++;
					tmpByte = (short)((SBRandom.sbRndGenerate(255) + 1) & 0xff);
					FSSL3PreMasterSecret[i] = (byte)tmpByte;
				}
				while (!(i >= 47));}
				try
				{
					Crypto = new TElRSAPublicKeyCrypto();
					try
					{
						Crypto.setKeyMaterial(FRSAParams);
						Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
						EncPMSLen = 0;
						// The first call, made with an empty buffer, only obtains the output size.
						// The second call fills the buffer that was sized from it.
						EncPMSLen = Crypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
						byte[][] encPMSRef = new byte[][] { EncPMS };
						SBUtils.setLength(encPMSRef, EncPMSLen);
						EncPMS = encPMSRef[0];
						EncPMSLen = Crypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
						// When option bit 4 is clear, a result shorter than the modulus is
						// zero-padded on the left. For example, a 256-byte modulus and 255 bytes
						// of output give one leading zero.
						if (((short)(FOptions & 4)) == 0)
						{
							// left-pad the encrypted secret with zeros up to the modulus length
							byte[] publicModulus = FRSAParams.getPublicModulus();
							ModLen = (publicModulus != null ? publicModulus.length : 0);
							if (ModLen > EncPMSLen)
							{
								byte[][] paddedRef = new byte[][] { EncPMS };
								SBUtils.setLength(paddedRef, ModLen);
								EncPMS = paddedRef[0];
								// The move has to come before the fill, because the fill writes
								// over the start of the same buffer.
								SBUtils.sbMove(EncPMS, 0, EncPMS, ModLen - EncPMSLen, EncPMSLen);
								SBUtils.fillChar(EncPMS, ModLen - EncPMSLen, (byte)0, 0);
								EncPMSLen = ModLen;
							}
						}
					}
					finally
					{
						Object[] cryptoRef = new Object[] { Crypto };
						SBUtils.freeAndNil(cryptoRef);
						Crypto = (TElRSAPublicKeyCrypto)cryptoRef[0];
					}
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
					// If the handler does not rethrow, the message is still sent, with an empty
					// body.
					EncPMSLen = 0;
				}
				// The RSA body is the bare ciphertext with no length prefix, unlike the DH branch,
				// which adds a 2-byte prefix.
				SBUtils.sbMove(EncPMS, 0, FOutBuffer, 9, EncPMSLen);
				byte[][] tmpBufRef = new byte[][] { TmpBuf };
				SBUtils.setLength(tmpBufRef, EncPMSLen);
				TmpBuf = tmpBufRef[0];
				SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
			}
			else
			{
				if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3 || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2 || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)
				{
					// Here all 48 bytes are random and are used only as input to DHCrypto.
					i = 0;
					{i--;
					do
					{
						i++;
						tmpByte = (short)((SBRandom.sbRndGenerate(255) + 1) & 0xff);
						FSSL3PreMasterSecret[i] = (byte)tmpByte;
					}
					while (!(i >= 47));}
					try
					{
						DHCrypto = new TElDHPublicKeyCrypto();
						try
						{
							DHCrypto.setKeyMaterial(FDHParams);
							DHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
							EncPMSLen = 0;
							EncPMSLen = DHCrypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
							byte[][] encPMSRef = new byte[][] { EncPMS };
							SBUtils.setLength(encPMSRef, EncPMSLen);
							EncPMS = encPMSRef[0];
							EncPMSLen = DHCrypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
							DecPMSLen = 0;
							// The decrypt output, with leading zeros trimmed, becomes
							// FSSL3DHPreMasterSecret. The encrypt output is what goes to the peer.
							DecPMSLen = DHCrypto.decrypt(FSSL3PreMasterSecret, 0, 48, DecPMS, 0, DecPMSLen);
							byte[][] decPMSRef = new byte[][] { DecPMS };
							SBUtils.setLength(decPMSRef, DecPMSLen);
							DecPMS = decPMSRef[0];
							DecPMSLen = DHCrypto.decrypt(FSSL3PreMasterSecret, 0, 48, DecPMS, 0, DecPMSLen);
							byte[][] dhPMSRef = new byte[][] { FSSL3DHPreMasterSecret };
							SBUtils.setLength(dhPMSRef, DecPMSLen);
							FSSL3DHPreMasterSecret = dhPMSRef[0];
							SBUtils.sbMove(DecPMS, 0, FSSL3DHPreMasterSecret, 0, DecPMSLen);
							FSSL3DHPreMasterSecret = SBUtils.trimLeadingZeros(FSSL3DHPreMasterSecret);
						}
						finally
						{
							Object[] dhCryptoRef = new Object[] { DHCrypto };
							SBUtils.freeAndNil(dhCryptoRef);
							DHCrypto = (TElDHPublicKeyCrypto)dhCryptoRef[0];
						}
					}
					catch (Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
						{
							throw e;
						}
						EncPMSLen = 0;
					}
					// This 2-byte big-endian length is why the body is EncPMSLen + 2 bytes long.
					// On failure it is just two zero bytes.
					FOutBuffer[9] = (byte)((byte)((EncPMSLen >>> 8) & 0xff) & 0xff);
					FOutBuffer[10] = (byte)((byte)(EncPMSLen & 0xff) & 0xff);
					SBUtils.sbMove(EncPMS, 0, FOutBuffer, 11, EncPMSLen);
					byte[][] tmpBufRef = new byte[][] { TmpBuf };
					SBUtils.setLength(tmpBufRef, EncPMSLen + 2);
					TmpBuf = tmpBufRef[0];
					SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
					ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
				}
			}
		}
		finally
		{
			byte[][] encPMSRef = new byte[][] { EncPMS };
			SBUtils.releaseArray(encPMSRef);
			EncPMS = encPMSRef[0];
			byte[][] decPMSRef = new byte[][] { DecPMS };
			SBUtils.releaseArray(decPMSRef);
			DecPMS = decPMSRef[0];
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}
	}
	
		protected final void ssl3SendClientCertificate() {
		byte[] certList = new byte[0];
		int index = 0;
		int totalLen = 0;
		int certSize = 0;
		int pos = 0;
		try 
		
		{
			// With an empty storage the client sends a no_certificate warning alert instead of a
			// Certificate message.
			if (FClientCertificates.getCount() <= 0) {
				ssl3SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoCertificate);
			} else {
				totalLen = 0;
				int lastCertIndex = FClientCertificates.getCount() - 1;
				index = 0;
				if (lastCertIndex >= index) {
					index--;
					do {
						index++;
						totalLen = totalLen + FClientCertificates.getCertificate(index).getCertificateSize();
						// Each entry costs its own size plus a 3-byte length prefix. For
						// certificates of 500 and 700 bytes, totalLen is 1206 and the buffer is
						// 1209.
						totalLen = totalLen + 3;
					} while (!(lastCertIndex <= index));
				}
				byte[][] certListRef = { certList };
				SBUtils.setLength(certListRef, totalLen + 3);
				certList = certListRef[0];
				pos = 0;
				// lengths are written as 24-bit big-endian values
				certList[pos] = (byte)(((totalLen >>> (24 - 8) & 0xff)) & 0xff);;
				certList[pos + 1] = (byte)(((totalLen >>> (16 - 8) & 0xff)) & 0xff);;
				certList[pos + 2] = (byte)(((totalLen & 0xff)) & 0xff);;
				pos = pos + 3;
				int lastSentCertIndex = FClientCertificates.getCount() - 1;
				index = 0;
				if (lastSentCertIndex >= index) {
					index--;
					do {
						index++;
						certSize = FClientCertificates.getCertificate(index).getCertificateSize();
						certList[pos] = (byte)(((certSize >>> (24 - 8) & 0xff)) & 0xff);;
						certList[pos + 1] = (byte)(((certSize >>> (16 - 8) & 0xff)) & 0xff);;
						certList[pos + 2] = (byte)(((certSize & 0xff)) & 0xff);;
						pos = pos + 3;
						SBUtils.sbMove((FClientCertificates.getCertificate(index)
							.getCertificateBinary()), 
												0, 
												certList,
												pos, 
												certSize);
						pos = pos + certSize;
					} while (!(lastSentCertIndex <= index));
				}
				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, certList);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { certList });
		}
	}

	
	protected final void ssl3SendCertificateVerify() {
		byte[] digest = new byte[0];
		byte[] md128 = new byte[0];
		byte[] md160 = new byte[0];
		byte[] pad = new byte[0];
		byte[] tmpBuf= new byte[0];
		TElHashFunction md5Ctx = null;
		TElHashFunction shaCtx = null;
		int sigSize = 0;
		TElX509Certificate cert = null;
		TElRSAPublicKeyCrypto crypto = null;
		TElRSAKeyMaterial keyMaterial = null;
		TElDSAPublicKeyCrypto dsaCrypto = null;
		TElDSAKeyMaterial dsaKeyMaterial = null;
		int i = 0;
		try 
		
		{
			byte[][] padRef = { pad };
			SBUtils.setLength(padRef, 48);
			pad = padRef[0];
			crypto = null;
			keyMaterial = null;
			dsaCrypto = null;
			dsaKeyMaterial = null;
			byte[][] digestRef = { digest };
			SBUtils.setLength(digestRef, 36);
			digest = digestRef[0];
			// This runs before FSSL3MasterSecret is hashed below; only its first 48 bytes are
			// read.
			ssl3PreCalculateKeys();
			md5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
			shaCtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
			try 
			{
				// SSL 3.0 inner hash with pad 0x36, outer hash with pad 0x5C
				md5Ctx.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
				md5Ctx.update(FSSL3MasterSecret, 0, 48);
				shaCtx.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
				shaCtx.update(FSSL3MasterSecret, 0, 48);
				i = 0;
				i--;
				do {
					i++;
					pad[i] = 0x36;
				} while (!(i == 47));
				md5Ctx.update(pad, 0, 48);
				// SHA-1 takes only 40 pad bytes while MD5 takes 48, as SSL 3.0 specifies.
				shaCtx.update(pad, 0, 40);
				md128 = md5Ctx.finish();
				md160 = shaCtx.finish();
				// The contexts are reset so the same objects can compute the outer hashes.
				md5Ctx.reset();
				shaCtx.reset();
				md5Ctx.update(FSSL3MasterSecret, 0, 48);
				shaCtx.update(FSSL3MasterSecret, 0, 48);
				i = 0;
				i--;
				do {
					i++;
					pad[i] = 0x5C;
				} while (!(i == 47));
				md5Ctx.update(pad, 0, 48);
				shaCtx.update(pad, 0, 40);
				md5Ctx.update(md128, 0, md128 != null ? md128.length : 0);
				shaCtx.update(md160, 0, md160 != null ? md160.length : 0);
				md128 = md5Ctx.finish();
				md160 = shaCtx.finish();
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] { md5Ctx });
				SBUtils.freeAndNil(new Object[] { shaCtx });
			}
			// The digest is the 16-byte first hash followed by the 20-byte second. The DSA branch
			// signs only bytes 16 to 35.
			SBUtils.sbMove(md128, 0, digest, 0, 16);
			SBUtils.sbMove(md160, 0, digest, 16, 20);
			// Only the first client certificate is used. Its key material selects RSA, DSA, or no
			// signature.
			cert = FClientCertificates.getCertificate(0);
			try
			{
				if (cert.getKeyMaterial() instanceof TElRSAKeyMaterial) {
					keyMaterial = new TElRSAKeyMaterial(null);
					try 
					{
						keyMaterial.assign(cert.getKeyMaterial());
						crypto = new TElRSAPublicKeyCrypto();
						try 
						{
							// The input is already a hash, and no algorithm prefix is added, so
							// the raw 36-byte digest is signed.
							crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
							crypto.setInputIsHash(true);
							crypto.setKeyMaterial(keyMaterial);
							crypto.setUseAlgorithmPrefix(false);
							sigSize = 16373;
							byte[][] bufRef = { tmpBuf };
							SBUtils.setLength(bufRef, sigSize);
							tmpBuf = bufRef[0];
							// The signature is written at offset 2, leaving room for the 2-byte
							// length that is filled in below.
							sigSize = crypto.signDetached(digest, 0, 36, tmpBuf, 2, sigSize);
							byte[][] sizedRef = { tmpBuf };
							SBUtils.setLength(sizedRef, sigSize + 2);
							tmpBuf = sizedRef[0];
							// The length is 16-bit big-endian; a 128-byte signature gives 0x00
							// 0x80.
							tmpBuf[0] = (byte)((((sigSize >>> 8 & 0xff)) & 0xff));
							tmpBuf[1] = (byte)((((sigSize & 0xff)) & 0xff));
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { crypto });
						}
					}
					finally
					{
						SBUtils.freeAndNil(new Object[] { keyMaterial });
					}
				} else {
					if (cert.getKeyMaterial() instanceof TElDSAKeyMaterial) {
						dsaKeyMaterial = new TElDSAKeyMaterial(null);
						try 
						{
							dsaKeyMaterial.assign(cert.getKeyMaterial());
							dsaCrypto = new TElDSAPublicKeyCrypto();
							try 
							{
								dsaCrypto.setKeyMaterial(dsaKeyMaterial);
								dsaCrypto.setInputIsHash(true);
								sigSize = 16373;
								byte[][] bufRef = { tmpBuf };
								SBUtils.setLength(bufRef, sigSize);
								tmpBuf = bufRef[0];
								sigSize = dsaCrypto.signDetached(digest, 16, 20, tmpBuf, 2, sigSize);
								byte[][] sizedRef = { tmpBuf };
								SBUtils.setLength(sizedRef, sigSize + 2);
								tmpBuf = sizedRef[0];
								tmpBuf[0] = (byte)((((sigSize >>> 8 & 0xff)) & 0xff));
								tmpBuf[1] = (byte)((((sigSize & 0xff)) & 0xff));
							}
							finally
							{
								SBUtils.freeAndNil(new Object[] { dsaCrypto });
							}
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { dsaKeyMaterial });
						}
					} else {
						// With any other key type tmpBuf stays empty, so the message carries no
						// body.
						sigSize = 0;
					}
				}
			}
			catch (Exception e)
			{
				// Only exceptions the default handler flags are rethrown; any other falls through
				// to the zero-length signature.
				if (SBUtils.defaultExceptionHandler(e)) {
					throw e;
				}
				// signing failed: send an empty signature
				sigSize = 0;
				byte[][] bufRef = { tmpBuf };
				SBUtils.setLength(bufRef, 2);
				tmpBuf = bufRef[0];
				tmpBuf[0] = 0;
				tmpBuf[1] = 0;
			}
			ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateVerify, tmpBuf);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { digest });
			SBUtils.releaseArray(new byte[][] { md128 });
			SBUtils.releaseArray(new byte[][] { md160 });
			SBUtils.releaseArray(new byte[][] { tmpBuf });
		}
	}

	
	protected final void ssl3SendChangeCipherSpec() {
		ssl3SendOnChangeCipherSpecLayer();
	}

	
	protected final void ssl3SendClientFinished() {
		byte[] tmpBuf = new byte[0];
		try 
		
		{
			// Keys are derived only on the first handshake; a renegotiation skips this step.
			if (!(FRenegotiating)) {
				ssl3CalculateKeys();
			}
			byte[][] tmpBufRef = { tmpBuf };
			SBUtils.setLength(tmpBufRef, 36);
			tmpBuf = tmpBufRef[0];
			byte[][] digestRef = { tmpBuf };
			ssl3CalculateFinishedDigest(TSBRole.sClient, digestRef);
			tmpBuf = digestRef[0];
			// Offset 9 lies past the 5-byte record header and the 4-byte handshake header,
			// matching FOutBuffer[5] being read as the handshake type in ssl3SendEncrypted.
			SBUtils.sbMove(tmpBuf, 0, FOutBuffer, 9, 36);
			ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htFinished, tmpBuf);
			FSSL3State = TSSL3State.st3FinishedSent;
			// A renegotiation goes straight back to data transfer; a first handshake stays in
			// st3FinishedSent.
			if (FRenegotiating) {
				FSSL3State = TSSL3State.st3EncryptedDataTransfer;
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { tmpBuf });
		}
	}

	
	protected final void ssl3SendEncrypted(TSSL3ContentType ContentType, int Len) {
		byte[] macData = new byte[0];
		byte[] tmpBuf= new byte[0];
		int macSize = 0;
		int i = 0;
		int addedSize = 0;
		TSBDigestAlgorithm digestAlgorithm = TSBDigestAlgorithm.daNULL;
		try 
		
		{
			// During a secure handshake, only a handshake record whose type byte equals
			// SSL3HandshakeTypes[9] uses the current suite's digest; every other record uses the
			// previous suite's.
			if (FSecureHandshake) {
				if (ContentType.fpcOrdinal() == 2) {
					if ((0xFF & (int)FOutBuffer[5]) == (0xFF & (int)SBSSLClient.SSL3HandshakeTypes[9])) {
						digestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
					} else {
						digestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
					}
				} else {
					digestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
				}
			} else {
				digestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
			}
			// A digest of ordinal 0 adds no MAC, and Len is unchanged.
			if (digestAlgorithm.fpcOrdinal() != 0) {
				macSize = 20;
				byte[][] macDataRef = { macData };
				SBUtils.setLength(macDataRef, macSize);
				macData = macDataRef[0];
				byte[][] tmpBufRef = { tmpBuf };
				SBUtils.setLength(tmpBufRef, Len);
				tmpBuf = tmpBufRef[0];
				// The payload starts at FOutBuffer[5], and the MAC is appended right after it at
				// Len + 5. FOutBuffer must hold the payload, MAC and padding from offset 5.
				SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
				byte[][] macRef = { macData };
				int[] macSizeRef = { macSize };
				ssl3CalculateMACData(tmpBuf, ContentType, TSBRole.sClient, macRef, macSizeRef);
				macData = macRef[0];
				macSize = macSizeRef[0];
				SBUtils.sbMove(macData, 0, FOutBuffer, (Len + 5), macSize);
			} else {
				macSize = 0;
			}
			Len = Len + macSize;
			if (!(FOutputCrypto.getIsStreamCipher())) {
				// block cipher padding: every pad byte holds the padding length
				i = Len % FOutputCrypto.getBlockSize();
				addedSize = FOutputCrypto.getBlockSize() - i;
				int lastPadIndex = addedSize - 1;
				i = 0;
				if (lastPadIndex >= i) {
					i--;
					do {
						i++;
						FOutBuffer[i + (Len + 5)] = (byte)((addedSize - 1) & 0xFF);
					} while (!(lastPadIndex <= i));
				}
				Len = Len + addedSize;
			}
			byte[][] tmpBufRef = { tmpBuf };
			SBUtils.setLength(tmpBufRef, Len);
			tmpBuf = tmpBufRef[0];
			byte[][] outRef = { tmpBuf };
			// encryptUpdate may return fewer bytes than requested, so tmpBuf is trimmed to the
			// returned length.
			Len = FOutputCrypto.encryptUpdate(FOutBuffer, 5, Len, outRef, 0, Len);
			tmpBuf = outRef[0];
			byte[][] sizedRef = { tmpBuf };
			SBUtils.setLength(sizedRef, Len);
			tmpBuf = sizedRef[0];
			ssl3SendOnRecordLayer(ContentType, tmpBuf);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { macData });
			SBUtils.releaseArray(new byte[][] { tmpBuf });
		}
	}

    protected final void ssl3SendEncrypted(TSSL3ContentType ContentType, byte[] Buffer) {
        byte[] macData = new byte[0];
        byte[] record = new byte[0];
        byte[] padding = new byte[0];
        int macSize = 0, Len = 0, paddingSize = 0,
                totalLen = 0, outIndex = 0, outLen = 0, padIndex = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;

        try {
            Len = Buffer != null ? Buffer.length : 0;

            byte[][] macRef = {macData};
            SBUtils.setLength(macRef, 20);
            macData = macRef[0];
            if (FSecureHandshake) {
                if (ContentType == TSSL3ContentType.ctHandshake) {
                    if ((FOutBuffer[5]) == SBSSLClient.SSL3HandshakeTypes[9]) {
                        DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
                    } else {
                        DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                    }
                } else {
                    DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                }
            } else {
                DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
            }
            if (DigestAlgorithm.fpcOrdinal() != 0) {
                macSize = 20;
                {
                    byte[][] macRefHolder = {macData};
                    int[] macSizeRef = {macSize};
                    ssl3CalculateMACData(Buffer, ContentType, TSBRole.sClient, macRefHolder, macSizeRef);
                    macData = macRefHolder[0];
                    macSize = macSizeRef[0];
                }
            } else {
                macSize = 0;
            }
            if (!FOutputCrypto.getIsStreamCipher()) {
                paddingSize = FOutputCrypto.getBlockSize() - ((Len + macSize) % FOutputCrypto.getBlockSize());
            } else {
                paddingSize = 0;
            }

            byte[][] paddingRef = {padding};
            SBUtils.setLength(paddingRef, paddingSize);
            padding = paddingRef[0];
            for (padIndex = 0; (padIndex <= (paddingSize - 1)); padIndex++) {
                padding[padIndex] = (byte) (paddingSize - 1);
            }

            totalLen = paddingSize + (Len + macSize);

            byte[][] recordRef = {record};
            SBUtils.setLength(recordRef, (totalLen + FOutputCrypto.getBlockSize()));
            record = recordRef[0];

            outIndex = 0;
            outLen = Len + FOutputCrypto.getBlockSize();
            {
                byte[][] recordRefHolder = {record};
                outLen = FOutputCrypto.encryptUpdate(Buffer, 0, Len, recordRefHolder, outIndex, outLen);
                record = recordRefHolder[0];
            }
            outIndex = outIndex + outLen;

            outLen = macSize + FOutputCrypto.getBlockSize();
            {
                byte[][] recordRefHolder = {record};
                outLen = FOutputCrypto.encryptUpdate(macData, 0, macSize, recordRefHolder, outIndex, outLen);
                record = recordRefHolder[0];
            }
            outIndex = outIndex + outLen;

            outLen = paddingSize + FOutputCrypto.getBlockSize();
            {
                byte[][] recordRefHolder = {record};
                outLen = FOutputCrypto.encryptUpdate(padding, 0, paddingSize, recordRefHolder, outIndex, outLen);
                record = recordRefHolder[0];
            }
            outIndex = outIndex + outLen;

            {
                byte[][] recordRefHolder = {record};
                SBUtils.setLength(recordRefHolder, outIndex);
                record = recordRefHolder[0];
            }
            ssl3SendOnRecordLayer(ContentType, record);
        } finally {
            {
                byte[][] macDataRefHolder = {macData};
                SBUtils.releaseArray(macDataRefHolder);
                macData = macDataRefHolder[0];
            }
            {
                byte[][] recordRefHolder = {record};
                SBUtils.releaseArray(recordRefHolder);
                record = recordRefHolder[0];
            }
            {
                byte[][] paddingRefHolder = {padding};
                SBUtils.releaseArray(paddingRefHolder);
                padding = paddingRefHolder[0];
            }
        }
    }

    protected final void ssl3SendEncryptedHandshake(byte[] Buffer1, byte[] Buffer2) {
        int Len = 0;

        Len = (Buffer2 != null ? Buffer2.length : 0) + (Buffer1 != null ? Buffer1.length : 0);

        SBUtils.sbMove(Buffer1, 0, FOutBuffer, 5, Buffer1 != null ? Buffer1.length : 0);
        SBUtils.sbMove(Buffer2, 0, FOutBuffer, 5 + (Buffer1 != null ? Buffer1.length : 0), Buffer2 != null ? Buffer2.length : 0);

        ssl3SendEncrypted(TSSL3ContentType.ctHandshake, Len);
    }

    protected final void ssl3ParseOnRecordLayer(byte[] Buffer, int Len, TSSL3ContentType ContentType) {
        byte[] tmpBuf = new byte[0];
        int PadLen = 0;
        TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
        int IVSize = 0;
        int HashSize = 0;
        boolean MacRes = false;
        boolean PadRes = false;

        if ((FNegotiationFailed) || (ContentType.fpcOrdinal() == 5)) {
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        try {
            {
                byte[][] tmpBufRef = {tmpBuf};
                SBUtils.setLength(tmpBufRef, Len);
                tmpBuf = tmpBufRef[0];
            }
            SBUtils.sbMove(Buffer, 0, tmpBuf, 0, Len);

            if ((FSSL3State.fpcOrdinal() == 12) ||
                    (FSSL3State.fpcOrdinal() == 10) ||
                    FSecureHandshake) {

                PadRes = true;
                if (!FSecureHandshake) {
                    EncryptAlgorithm = FSSL3CurrentCipherSuite.EncryptAlgorithm;
                    IVSize = FSSL3CurrentCipherSuite.IVSize & 0xFF;
                    HashSize = FSSL3CurrentCipherSuite.HashSize & 0xFF;
                } else {
                    EncryptAlgorithm = FSSL3PrevCipherSuite.EncryptAlgorithm;
                    IVSize = FSSL3PrevCipherSuite.IVSize & 0xFF;
                    HashSize = FSSL3PrevCipherSuite.HashSize & 0xFF;
                }
                if (EncryptAlgorithm.fpcOrdinal() != 0) {
                    {
                        byte[][] tmpBufRefHolder = {tmpBuf};
                        ssl3DecryptRecord(tmpBuf, tmpBufRefHolder);
                        tmpBuf = tmpBufRefHolder[0];
                    }
                }
                MacRes = ssl3VerifyMAC(tmpBuf, ContentType);
                if (IVSize <= 0) {
                    PadLen = -1;
                } else {
                    PadLen = tmpBuf[Len - 1] & 0xFF;
                    if ((IVSize - 1) < PadLen) {
                        PadRes = false;
                    } else {
                        PadRes = true;
                    }
                }

                Len = (Len - HashSize - PadLen) - 1;
                if ((!PadRes) || (!MacRes) || (Len < 0)) {
                    ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadRecordMac);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }
                byte[][] tmpBufRef = {tmpBuf};
                SBUtils.setLength(tmpBufRef, Len);
                tmpBuf = tmpBufRef[0];
            }

            switch (ContentType.fpcOrdinal()) {
                case 0: /* ctChangeCipherSpec */
                    ssl3ParseOnChangeCipherSpecLayer();
                    break;
                case 1: /* ctAlert */
                {
                    if ((tmpBuf != null ? tmpBuf.length : 0) < 2) {
                        doCloseConnection(TSBCloseReason.crError);
                    } else if (((tmpBuf[0] & 0xFF) == 0x01) && (SBSSLCommon.convertSSLError(tmpBuf[1]).fpcOrdinal() == 0)) {
                        doCloseConnection(TSBCloseReason.crClose);
                        FSessionClosed = true;
                    } else {
                        doError(SBSSLCommon.convertToErrorCode(SBSSLCommon.convertSSLError(tmpBuf[1])), (tmpBuf[0] & 0xFF) == 0x02, true);
                        doCloseConnection(TSBCloseReason.crError);
                    }
                    break;
                }
                case 2: /* ctHandshake */
                    ssl3ParseOnHandshakeLayer(tmpBuf);
                    break;
                case 3: /* ctApplicationData */
                    ssl3ParseApplicationData(tmpBuf);
                    break;
            }
            FSSL3ServerSeqNum++;
        } finally {
            {
                byte[][] tmpBufRefHolder = {tmpBuf};
                SBUtils.releaseArray(tmpBufRefHolder);
                tmpBuf = tmpBufRefHolder[0];
            }
        }
    }

    protected final void ssl3ParseOnHandshakeLayer(byte[] Buffer) {
        byte[] tmpBuf = new byte[0];
        byte[] msg = new byte[0];
        int HandshakeLen = 0;
        int Len = 0;

        short msgTypeValue = 0;

        try {
            msg = Buffer;

            Len = Buffer != null ? Buffer.length : 0;
            if (Len < 4) {
                ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }

            HandshakeLen = ((msg[2] & 0xFF) << 8) | ((msg[1] & 0xFF) << 16) | (msg[3] & 0xFF);
            if ((HandshakeLen + 4) > Len) {
                ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }

            if ((msg[0] & 0xFF) != 0x14) {
                byte[][] tmpBufRef = {tmpBuf};
                SBUtils.setLength(tmpBufRef, HandshakeLen + 4);
                tmpBuf = tmpBufRef[0];
                SBUtils.sbMove(msg, 0, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
                tls1AddToHash(tmpBuf);
            }
            msgTypeValue = (short) (msg[0] & 0xFF);

            // Strip the 4-byte handshake header, keeping only the message body
            {
                byte[][] msgRef = {msg};
                SBUtils.setLength(msgRef, HandshakeLen);
                msg = msgRef[0];
            }
            SBUtils.sbMove(Buffer, 4, msg, 0, msg != null ? msg.length : 0);

            switch (msgTypeValue) {
                case 0: /* Hello Request */
                    ssl3ParseServerHelloRequest();
                    break;
                case 2: /* Server Hello */
                    ssl3ParseServerHello(msg);
                    break;
                case 11: /* Certificate */
                    ssl3ParseCertificate(msg);
                    break;
                case 12: /* Server Key Exchange */
                    ssl3ParseServerKeyExchange(msg);
                    break;
                case 13: /* Certificate Request */
                    ssl3ParseCertificateRequest(msg);
                    break;
                case 14: /* Server Hello Done */
                    ssl3ParseServerHelloDone();
                    break;
                case 20: /* Finished */
                    ssl3ParseServerFinished(msg);
                    break;
                default:
                    ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    break;
            }
            if ((HandshakeLen + 4) < Len) {
                {
                    byte[][] msgRef = {msg};
                    SBUtils.setLength(msgRef, Len - HandshakeLen - 4);
                    msg = msgRef[0];
                }
                SBUtils.sbMove(Buffer, HandshakeLen + 4, msg, 0, Len - HandshakeLen - 4);
                ssl3ParseOnHandshakeLayer(msg);
            }
        } finally {
            {
                byte[][] tmpBufRefHolder = {tmpBuf};
                SBUtils.releaseArray(tmpBufRefHolder);
                tmpBuf = tmpBufRefHolder[0];
            }
        }
    }

    protected final void ssl3ParseOnAlertLevel(byte[] Buffer) {

    }

    protected final void ssl3ParseServerHello(byte[] Buffer) {
        byte[] msg = new byte[0];
        int tmpLen = 0;

        msg = Buffer;

        if ((Buffer != null ? Buffer.length : 0) >= 2) {
            // Version 2.0 is refused, only 3.0 is accepted
            if (((msg[0] & 0xFF) == 2) && (((msg[1] & 0xFF) == 0x00))) {
                ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
            if (((msg[0] & 0xFF) != 3) || ((msg[1] & 0xFF) != 0x00)) {
                ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
            super.FVersion = 2;
        } else {
            ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if ((Buffer != null ? Buffer.length : 0) < 35) {
            ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }
        SBUtils.sbMove(msg, 2, FSSL3ServerRandom, 0, 32);
        tmpLen = msg[34] & 0xFF;
        if ((tmpLen > 32) || ((tmpLen + 37) > (Buffer != null ? Buffer.length : 0))) {
            ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if (FRenegotiating && !SBUtils.compareMem(FSSL3SessionID, 0, msg, 35, tmpLen)) {
            FRenegotiating = false;
        }

        {
            byte[][] sessionIDRef = {FSSL3SessionID};
            SBUtils.setLength(sessionIDRef, tmpLen);
            FSSL3SessionID = sessionIDRef[0];
        }
        SBUtils.sbMove(msg, 35, FSSL3SessionID, 0, tmpLen);
        FSSL3CurrentCipherSuite.First = (byte) (msg[35 + tmpLen] & 0xFF);
        FSSL3CurrentCipherSuite.Second = (byte) (msg[36 + tmpLen] & 0xFF);
        ssl3GetCipherSuite((byte) (FSSL3CurrentCipherSuite.First & 0xFF), (byte) (FSSL3CurrentCipherSuite.Second & 0xFF));
        FSSL3State = TSSL3State.st3ServerHelloReceived;
    }

protected final void ssl3ParseCertificate(byte[] Buffer) {
    TSBBoolean Validity = new TSBBoolean();
    int TotalLen = 0;
    int CertLen = 0;
    int ParsedLen = 0;
    int NextP = 0;
    TElMemoryCertStorage Lst = null;
    byte[] TmpBuf = new byte[0];
    TElX509Certificate Cert = null;
    byte[] BIB = new byte[0];
    int I = 0;
    
    BIB = Buffer;
    FSSL3State = TSSL3State.st3CertificateReceived;
    if ((Buffer == null ? 0 : Buffer.length) < 3) {
        ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
    }
    Lst = new TElMemoryCertStorage(null);
    try {
        Lst.setCloneCertificates(false);
        // cert list length
        {
            // Three-byte big-endian length of the whole certificate list, e.g. bytes 00 01 02 give
            // 258.
            TotalLen = (((((BIB[0] & 0xFF) & 0xFF) << 16) | (((BIB[1] & 0xFF) & 0xFF) << 8)) | ((BIB[2] & 0xFF) & 0xFF));
            // parse certificates
            ParsedLen = 0;
            NextP = 3;
            while (true) {
                if (!(TotalLen > ParsedLen)) break;
                // Each list entry starts with its own three-byte length, so those three bytes must
                // be present before they are read.
                if ((Buffer == null ? 0 : Buffer.length) < NextP + 3) {
                    sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }
                // cert length
                CertLen = (((((BIB[NextP + 0] & 0xFF) & 0xFF) << 16) | (((BIB[NextP + 1] & 0xFF) & 0xFF) << 8)) | ((BIB[NextP + 2] & 0xFF) & 0xFF));
                // The certificate body must fit in the buffer after its three-byte length prefix.
                if ((Buffer == null ? 0 : Buffer.length) < NextP + 3 + CertLen) {
                    sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }
                try {
                    // raw certificate
                    {
                        byte[][] TmpBufRef = new byte[][] { TmpBuf };
                        SBUtils.setLength(TmpBufRef, CertLen);
                        TmpBuf = TmpBufRef[0];
                        SBUtils.sbMove(BIB, NextP + 3, TmpBuf, 0, CertLen);
                    }
                    Cert = SBX509.certificateFromBuffer(TmpBuf);
                    Lst.add(Cert, true);
                    // NextP starts at 3 and both counters grow by the same step, so NextP always
                    // equals ParsedLen + 3; certificates of 500 and 300 bytes leave ParsedLen at
                    // 806 and NextP at 809.
                    NextP += CertLen + 3;
                    ParsedLen += CertLen + 3;
                } catch (Exception e) {
                    // A false result turns any parse failure into a bad_certificate alert; a true
                    // result rethrows the exception to the caller.
                    if (!SBUtils.defaultExceptionHandler(e)) {
                        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    } else 
                        throw e;
                     
                } 
            }
            // Any chain from an earlier handshake is freed before it is replaced.
            if (FChain != null) {
                Object[] ChainRef = new Object[] { FChain };
                SBUtils.freeAndNil(ChainRef);
                FChain = (TElX509CertificateChain) ChainRef[0];
            }
             
            FChain = Lst.buildChain(0, false);
            // With no chain built, the method returns without validating anything or loading a
            // key.
            if (getChain() == null) 
                return;
             
            // validating certificate
            for (I = getChain().getCount() - 1; I >= 0; I--) {
                // Validity is reset to true before each callback, so a handler must clear it to
                // reject a certificate.
                TSBBoolean.assign(true).fpcDeepCopy(Validity);
                doCertificateValidate(getChain().getCertificate(I), Validity);
                 
                if (!TSBBoolean.not(Validity)) 
                    continue;
                 
                // certificate was not acceptable, quitting with error
                sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                // The failure flag is set before doError runs, so error handlers already see it.
                FNegotiationFailed = true;
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
            // The server key is taken from chain entry 0, and only after every entry has passed
            // validation.
            getKeyFromCertificate(getChain().getCertificate(0).getCertificateBinary(), false);
        } 
    } finally {
        // Runs on the early returns as well, so the temporary storage and buffer are always
        // released.
        Object[] LstRef = new Object[] { Lst };
        SBUtils.freeAndNil(LstRef);
        Lst = (TElMemoryCertStorage) LstRef[0];
        byte[][] TmpBufRef = new byte[][] { TmpBuf };
        SBUtils.releaseArray(TmpBufRef);
        TmpBuf = TmpBufRef[0];
    }
}

protected final void ssl3ParseCertificateRequest(byte[] Buffer) {
    int I1 = 0;
    byte[] CBuf = new byte[0];
    byte[] PKBuf = new byte[0];
    int CSize = 0;
    int PKSize = 0;
    TClientCertificateType CT = TClientCertificateType.ccRSA;
    byte[] BIB = new byte[0];
    TElX509Certificate NewCert = null;
    int CurrIndex = 0;
    
    BIB = Buffer;
    if ((Buffer == null ? 0 : Buffer.length) < 1) {
        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
    }
    // BIB[0] counts the certificate type bytes that follow it, so a count of 2 needs at least 3
    // bytes.
    if ((Buffer == null ? 0 : Buffer.length) < ((BIB[0] & 0xFF) & 0xFF) + 1) {
        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
    }
    CurrIndex = 0;
    // Skips the count byte and the type bytes; whatever remains is handed over as the CA list.
    CurrIndex += ((BIB[0] & 0xFF) & 0xFF) + 1;
    if (!processAcceptableCAs(BIB, CurrIndex, (BIB == null ? 0 : BIB.length) - CurrIndex)) {
        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
    }
    // Set only after the CA list is accepted; the ServerHelloDone handler reads this flag.
    FCertificateRequestReceived = true;
    // Certificates from the configured storage take priority over both certificate callbacks.
    if ((FClientCertStorage != null) && (FClientCertStorage.getCount() > 0)) 
        copyClientCertificates();
     else 
        if (FOnCertificateNeededEx.method.code == null) {
            // the last listed certificate type wins: 1 RSA, 2 DSS, 3 RSA DH, 4 DSS DH, others RSA
            CT = TClientCertificateType.ccRSA;
            for (I1 = 0; I1 <= (BIB[0] & 0xFF) - 1; I1++) {
                if ((BIB[I1 + 1] & 0xFF) >= 1) {
                    if ((BIB[I1 + 1] & 0xFF) == 1) {
                        CT = TClientCertificateType.ccRSA;
                        continue;
                    } 
                     
                    if ((BIB[I1 + 1] & 0xFF) - 1 == 1) {
                        CT = TClientCertificateType.ccDSS;
                        continue;
                    } 
                     
                    if ((BIB[I1 + 1] & 0xFF) - 1 - 1 == 1) {
                        CT = TClientCertificateType.ccRSADH;
                        continue;
                    } 
                     
                    if ((BIB[I1 + 1] & 0xFF) - 1 - 1 - 1 == 1) {
                        CT = TClientCertificateType.ccDSSDH;
                        continue;
                    } 
                     
                } 
                
                CT = TClientCertificateType.ccRSA;
            }
            // The handler gets 4096-byte buffers and reports the bytes it used through the size
            // references.
            CSize = 4096;
            PKSize = 4096;
            // reserving memory for certificate and key buffers
            {
                byte[][] CBufRef = new byte[][] { CBuf };
                SBUtils.setLength(CBufRef, 4096);
                CBuf = CBufRef[0];
                byte[][] PKBufRef = new byte[][] { PKBuf };
                SBUtils.setLength(PKBufRef, 4096);
                PKBuf = PKBufRef[0];
            }
            try {
                byte[][] CBufRef = new byte[][] { CBuf };
                int[] CSizeRef = new int[] { CSize };
                byte[][] PKBufRef = new byte[][] { PKBuf };
                int[] PKSizeRef = new int[] { PKSize };
                doCertificateNeeded(CBufRef, CSizeRef, PKBufRef, PKSizeRef, CT);
                CBuf = CBufRef[0];
                CSize = CSizeRef[0];
                PKBuf = PKBufRef[0];
                PKSize = PKSizeRef[0];
                // A size of 0 means no certificate was supplied, and the handshake goes on without
                // one.
                if (CSize > 0) {
                    if (PKSize > 0) {
                        try {
                            NewCert = SBX509.certificateFromBuffer(CBuf);
                            NewCert.loadKeyFromBuffer(PKBuf);
                            FClientCertificates.add(NewCert, true);
                        } catch (Exception e) {
                            // When the handler returns false the exception is swallowed and the
                            // certificate is not added.
                            if (SBUtils.defaultExceptionHandler(e)) 
                                throw e;
                             
                        } 
                    } else {
                        // A certificate without a private key closes the connection without
                        // sending an alert.
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                }
            } finally {
                byte[][] CBufRef = new byte[][] { CBuf };
                SBUtils.releaseArray(CBufRef);
                CBuf = CBufRef[0];
                byte[][] PKBufRef = new byte[][] { PKBuf };
                SBUtils.releaseArray(PKBufRef);
                PKBuf = PKBufRef[0];
            }
        } else 
            requestCertificateChain();
         
}

protected final void ssl3ParseServerKeyExchange(byte[] Buffer) {
    // key exchange algorithms 3 and 4 use DHE parameters, 1 uses RSA parameters
    if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 3) {
        sslParseDHEKeyExchange(Buffer);
    } else 
        if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 4) {
            sslParseDHEKeyExchange(Buffer);
        } else 
            if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 1) {
                sslParseRSAKeyExchange(Buffer);
            }
         
    FSSL3State = TSSL3State.st3ServerKeyExchangeReceived;
}

protected final void ssl3ParseServerHelloDone() {
    FSSL3State = TSSL3State.st3ServerHelloDoneReceived;
    if (FCertificateRequestReceived) {
        // For key exchange ordinals 0 and 4, no Certificate message is sent even when one was
        // requested.
        if (((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 0) || ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 4)) 
            ;
        else 
            ssl3SendClientCertificate();
         
    }
    // Ordinal 0 also skips ClientKeyExchange.
    if (!((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 0)) 
        ssl3SendClientKeyExchange();
     
    // CertificateVerify is sent only when a client certificate exists, with the same exclusions as
    // the Certificate message.
    if (FCertificateRequestReceived && (FClientCertificates.getCount() > 0)) {
        if (((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 0) || ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 4)) 
            ;
        else 
            ssl3SendCertificateVerify();
         
    }
    // ChangeCipherSpec must come before Finished, so Finished is the first message under the new
    // keys and covers every message before it.
    ssl3SendChangeCipherSpec();
    ssl3SendClientFinished();
}

protected final void ssl3ParseServerHelloRequest() {
    // A refusal is a warning alert and a non-fatal error, so the connection stays open.
    if (!doRenegotiationRequest()) {
        ssl3SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoRenegotiation);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adNoRenegotiation), false, false);
    } else {
        FSecureHandshake = true;
        // The handshake buffer index is reset before the new ClientHello.
        FByteHandshakeBufferIndex = 0;
        ssl3SendClientHello();
    }
}

protected final void ssl3ParseServerFinished(byte[] Buffer) {
    byte[] RealDigest = new byte[0];
    byte[] Header = new byte[0];
    
    try {
        byte[][] HeaderRef = new byte[][] { Header };
        SBUtils.setLength(HeaderRef, 4);
        Header = HeaderRef[0];
        byte[][] RealDigestRef = new byte[][] { RealDigest };
        SBUtils.setLength(RealDigestRef, 36);
        RealDigest = RealDigestRef[0];
        ssl3CalculateFinishedDigest(TSBRole.sServer, RealDigestRef);
        RealDigest = RealDigestRef[0];
        // An SSL 3.0 Finished body is an MD5 digest (16 bytes) plus a SHA-1 digest (20 bytes), 36
        // in all. The length is checked first so the comparison never reads past a shorter buffer.
        if (((Buffer == null ? 0 : Buffer.length) != 36) || !SBUtils.compareMem(RealDigest, 0, Buffer, 0, 36)) {
            ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }
        FSSL3State = TSSL3State.st3ServerFinishedReceived;
        FSSL3State = TSSL3State.st3EncryptedDataTransfer;
        super.FActive = true;
        // On a first handshake the client's Finished was already sent from the ServerHelloDone
        // handler.
        if (!FRenegotiating) {
            doOpenConnectionInternal();
        } else {
            // Handshake header: type 0x14 followed by a 24-bit length. For 36 bytes this is 14 00
            // 00 24, and it is hashed so the client's Finished covers the server's.
            Header[0] = 0x14;
            Header[1] = 0;
            Header[2] = 0;
            Header[3] = (byte)((Buffer == null ? 0 : Buffer.length) & 0xFF);
            ssl3AddToHash(Header);
            ssl3AddToHash(Buffer);
            ssl3SendChangeCipherSpec();
            ssl3SendClientFinished();
            doOpenConnectionInternal();
        }
    } finally {
        byte[][] RealDigestRef = new byte[][] { RealDigest };
        SBUtils.releaseArray(RealDigestRef);
        RealDigest = RealDigestRef[0];
    }
}

protected final void ssl3ParseApplicationData(byte[] Buffer) {
    doData(Buffer);
}

protected final void ssl3DecryptRecord(byte[] P, byte[][] DestP) {
    int Len = 0;
    byte[] Buf = new byte[0];
    
    try {
        // decrypting record
        Len = (P == null ? 0 : P.length);
        byte[][] BufRef = new byte[][] { Buf };
        SBUtils.setLength(BufRef, Len);
        Buf = BufRef[0];
        // Decryption may return fewer bytes than it was given, so only the returned count is
        // copied. DestP[0] must already hold at least that many bytes.
        Len = FInputCrypto.decryptUpdate(P, 0, Len, BufRef, 0, Len);
        Buf = BufRef[0];
        SBUtils.sbMove(Buf, 0, DestP[0], 0, Len);
    } finally {
        byte[][] BufRef = new byte[][] { Buf };
        SBUtils.releaseArray(BufRef);
        Buf = BufRef[0];
    }
}

    protected final boolean ssl3VerifyMAC(byte[] Buffer, TSSL3ContentType ContentType) {
        byte[] TmpBuf = new byte[0];
        byte[] RealMAC = new byte[0];
        boolean result = false;
        int padlen = 0;
        int RealMACSize = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
        TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
        int HashSize = 0;
        try {
            // During a secure renegotiation the previous cipher suite still protects incoming records
            if (FSecureHandshake) {
                DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                EncryptAlgorithm = FSSL3PrevCipherSuite.EncryptAlgorithm;
                HashSize = ((FSSL3PrevCipherSuite.HashSize & 0xFF) & 0xFF);
            } else {
                DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
                EncryptAlgorithm = FSSL3CurrentCipherSuite.EncryptAlgorithm;
                HashSize = ((FSSL3CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            }
            if (DigestAlgorithm.fpcOrdinal() == 0) {
                result = true;
                return result;
            }
            int i;
            if ((Buffer != null ? Buffer.length : 0) < 1) {
                result = false;
                return result;
            }
            if (EncryptAlgorithm.fpcOrdinal() == 1 || EncryptAlgorithm.fpcOrdinal() == 0) {
                padlen = 0;
            } else {
                // Block ciphers: the last byte holds the padding length
                i = (Buffer != null ? Buffer.length : 0) - 1;
                padlen = ((Buffer[i] & 0xFF) & 0xFF) + 1;
            }
            RealMACSize = 20;
            byte[][] realMacCell = new byte[1][];
            system.fpc_initialize_array_dynarr(realMacCell, 0);
            byte[][] realMacRef = realMacCell;
            realMacRef[0] = RealMAC;
            SBUtils.setLength(realMacRef, 20);
            RealMAC = realMacRef[0];
            if (((Buffer != null ? Buffer.length : 0) - HashSize - padlen >= 0) && (Buffer != null ? Buffer.length : 0) > ((Buffer != null ? Buffer.length : 0) - HashSize - padlen)) {
                byte[][] tmpBufCell = new byte[1][];
                system.fpc_initialize_array_dynarr(tmpBufCell, 0);
                byte[][] tmpBufRef = tmpBufCell;
                tmpBufRef[0] = TmpBuf;
                SBUtils.setLength(tmpBufRef, (Buffer != null ? Buffer.length : 0) - HashSize - padlen);
                TmpBuf = tmpBufRef[0];
                SBUtils.sbMove(Buffer, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
                TSBRole role = TSBRole.sServer;
                byte[][] realMacCell2 = new byte[1][];
                system.fpc_initialize_array_dynarr(realMacCell2, 0);
                byte[][] realMacRef2 = realMacCell2;
                realMacRef2[0] = RealMAC;
                int[] macSizeCell = new int[1];
                macSizeCell[0] = RealMACSize;
                ssl3CalculateMACData(TmpBuf, ContentType, role, realMacRef2, macSizeCell);
                RealMAC = realMacRef2[0];
                RealMACSize = macSizeCell[0];
                if (!(RealMACSize == HashSize && SBUtils.compareMem(Buffer, (Buffer != null ? Buffer.length : 0) - HashSize - padlen, RealMAC, 0, RealMACSize))) {
                    result = false;
                    return result;
                }
                result = true;
                return result;
            } else {
                byte[][] tmpBufCell = new byte[1][];
                system.fpc_initialize_array_dynarr(tmpBufCell, 0);
                byte[][] tmpBufRef = tmpBufCell;
                tmpBufRef[0] = TmpBuf;
                long resultMax = SBUtils.max((Buffer != null ? Buffer.length : 0) - HashSize, 0L);
                int resultMaxInt = (int)resultMax;
                SBUtils.setLength(tmpBufRef, resultMaxInt);
                TmpBuf = tmpBufRef[0];
                SBUtils.sbMove(Buffer, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
                TSBRole role2 = TSBRole.sServer;
                byte[][] realMacCell2 = new byte[1][];
                system.fpc_initialize_array_dynarr(realMacCell2, 0);
                byte[][] realMacRef2 = realMacCell2;
                realMacRef2[0] = RealMAC;
                int[] macSizeCell = new int[1];
                macSizeCell[0] = RealMACSize;
                ssl3CalculateMACData(TmpBuf, ContentType, role2, realMacRef2, macSizeCell);
                RealMAC = realMacRef2[0];
                RealMACSize = macSizeCell[0];
                SBUtils.compareMem(RealMAC, 0, RealMAC, 0, RealMACSize);
                result = false;
                return result;
            }
        } finally {
            byte[][] tmpBufCell = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpBufCell, 0);
            byte[][] tmpBufRef = tmpBufCell;
            tmpBufRef[0] = TmpBuf;
            SBUtils.releaseArray(tmpBufRef);
            TmpBuf = tmpBufRef[0];
            byte[][] realMacCell = new byte[1][];
            system.fpc_initialize_array_dynarr(realMacCell, 0);
            byte[][] realMacRef = realMacCell;
            realMacRef[0] = RealMAC;
            SBUtils.releaseArray(realMacRef);
            RealMAC = realMacRef[0];
        }
    }

    protected final void ssl3CalculateSingleKeyBlock(byte[] Buffer, byte[][] OutputBuffer) {
        byte[] MD160 = new byte[0];
        byte[] MD128 = new byte[0];
        TElHashFunction SHACtx = null;
        TElHashFunction MD5Ctx = null;
        try {
            // 28929: SHA-1, 28930: MD5
            SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
            MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
            try {
                SHACtx.update(Buffer, 0, (Buffer != null ? Buffer.length : 0));
                SHACtx.update(FSSL3MasterSecret, 0, 48);
                SHACtx.update(FSSL3ServerRandom, 0, 32);
                SHACtx.update(FSSL3ClientRandom, 0, 32);
                MD160 = SHACtx.finish();
                MD5Ctx.update(FSSL3MasterSecret, 0, 48);
                MD5Ctx.update(MD160, 0, 20);
                MD128 = MD5Ctx.finish();
            } finally {
                Object[] shaObjCell = new Object[1];
                shaObjCell[0] = SHACtx;
                SBUtils.freeAndNil(shaObjCell);
                SHACtx = (TElHashFunction)shaObjCell[0];
                Object[] md5ObjCell = new Object[1];
                md5ObjCell[0] = MD5Ctx;
                SBUtils.freeAndNil(md5ObjCell);
                MD5Ctx = (TElHashFunction)md5ObjCell[0];
            }
            byte[][] outputCell = new byte[1][];
            system.fpc_initialize_array_dynarr(outputCell, 0);
            byte[][] outputRef = outputCell;
            outputRef[0] = OutputBuffer[0];
            SBUtils.setLength(outputRef, 16);
            OutputBuffer[0] = outputRef[0];
            SBUtils.sbMove(MD128, 0, OutputBuffer[0], 0, 16);
        } finally {
            byte[][] md160Cell = new byte[1][];
            system.fpc_initialize_array_dynarr(md160Cell, 0);
            byte[][] md160Ref = md160Cell;
            md160Ref[0] = MD160;
            SBUtils.releaseArray(md160Ref);
            MD160 = md160Ref[0];
            byte[][] md128Cell = new byte[1][];
            system.fpc_initialize_array_dynarr(md128Cell, 0);
            byte[][] md128Ref = md128Cell;
            md128Ref[0] = MD128;
            SBUtils.releaseArray(md128Ref);
            MD128 = md128Ref[0];
        }
    }

    protected final void ssl3CalculateMACData(byte[] Buffer, TSSL3ContentType ContentType, TSBRole Side, byte[][] MacBuffer, int[] MACSize) {
        byte[] CT = new byte[0];
        byte[] MD128 = new byte[0];
        byte[] MD160 = new byte[0];
        byte[] tmpS = new byte[0];
        byte[] StrSN = new byte[0];
        byte[] TmpBuf = new byte[0];
        TElHashFunction MD5Ctx = null;
        TElHashFunction SHACtx = null;
        long SN = 0;
        int i = 0;
        int Len = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
        int HashSize = 0;
        try {
            byte[][] ctCell = new byte[1][];
            system.fpc_initialize_array_dynarr(ctCell, 0);
            byte[][] ctRef = ctCell;
            ctRef[0] = CT;
            SBUtils.setLength(ctRef, 1);
            CT = ctRef[0];
            byte[][] tmpSCell = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpSCell, 0);
            byte[][] tmpSRef = tmpSCell;
            tmpSRef[0] = tmpS;
            SBUtils.setLength(tmpSRef, 48);
            tmpS = tmpSRef[0];
            byte[][] strSnCell = new byte[1][];
            system.fpc_initialize_array_dynarr(strSnCell, 0);
            byte[][] strSnRef = strSnCell;
            strSnRef[0] = StrSN;
            SBUtils.setLength(strSnRef, 8);
            StrSN = strSnRef[0];
            if (!FSecureHandshake || (ContentType.fpcOrdinal() == 2 && ((Buffer[0] & 0xFF) & 0xFF) == 20 && Side.fpcOrdinal() == 0)) {
                DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
                HashSize = ((FSSL3CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            } else {
                DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                HashSize = ((FSSL3PrevCipherSuite.HashSize & 0xFF) & 0xFF);
            }
            Len = (Buffer != null ? Buffer.length : 0);
            if (DigestAlgorithm.fpcOrdinal() == 1) {
                // MD5 MAC with 48-byte pads
                MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
                try {
                    if (Side.fpcOrdinal() != 0) {
                        MD5Ctx.update(FSSL3ServerWriteMACSecret, 0, HashSize);
                    } else {
                        MD5Ctx.update(FSSL3ClientWriteMACSecret, 0, HashSize);
                    }
                    i = 0;
                    i--;
                    do {
                        i++;
                        tmpS[i] = (byte)0x36;
                    } while (!(i >= 47));
                    MD5Ctx.update(tmpS, 0, 48);
                    if (Side.fpcOrdinal() != 1) {
                        SN = FSSL3ClientSeqNum;
                    } else {
                        SN = FSSL3ServerSeqNum;
                    }
                    TmpBuf = SBUtils.getByteArrayFromInt64LE(SN);
                    // Sequence number in big-endian order
                    i = 0;
                    i--;
                    do {
                        i++;
                        int seqIdx = i;
                        StrSN[seqIdx] = (byte)((TmpBuf[7 - seqIdx] & 0xFF) & 0xFF);
                    } while (!(i >= 7));
                    MD5Ctx.update(StrSN, 0, (StrSN != null ? StrSN.length : 0));
                    switch (ContentType.fpcOrdinal()) {
                        case 0:
                            CT[0] = (byte)0x14;
                            break;
                        case 1:
                            CT[0] = (byte)0x15;
                            break;
                        case 2:
                            CT[0] = (byte)0x16;
                            break;
                        case 3:
                            CT[0] = (byte)0x17;
                            break;
                        case 4:
                            CT[0] = (byte)0x18;
                            break;
                    }
                    MD5Ctx.update(CT, 0, 1);
                    CT[0] = (byte)(((Len >>> 8) & 0xFF) & 0xFF);
                    MD5Ctx.update(CT, 0, 1);
                    CT[0] = (byte)((Len & 0xFF) & 0xFF);
                    MD5Ctx.update(CT, 0, 1);
                    MD5Ctx.update(Buffer, 0, (Buffer != null ? Buffer.length : 0));
                    MD128 = MD5Ctx.finish();
                    MD5Ctx.reset();
                    if (Side.fpcOrdinal() != 0) {
                        MD5Ctx.update(FSSL3ServerWriteMACSecret, 0, HashSize);
                    } else {
                        MD5Ctx.update(FSSL3ClientWriteMACSecret, 0, HashSize);
                    }
                    i = 0;
                    i--;
                    do {
                        i++;
                        tmpS[i] = (byte)0x5C;
                    } while (!(i >= 47));
                    MD5Ctx.update(tmpS, 0, 48);
                    MD5Ctx.update(MD128, 0, (MD128 != null ? MD128.length : 0));
                    MD128 = MD5Ctx.finish();
                } finally {
                    Object[] md5ObjCell = new Object[1];
                    md5ObjCell[0] = MD5Ctx;
                    SBUtils.freeAndNil(md5ObjCell);
                    MD5Ctx = (TElHashFunction)md5ObjCell[0];
                }
                SBUtils.sbMove(MD128, 0, MacBuffer[0], 0, (MD128 != null ? MD128.length : 0));
                MACSize[0] = (MD128 != null ? MD128.length : 0);
            } else if (DigestAlgorithm.fpcOrdinal() == 2) {
                // SHA-1 MAC with 40-byte pads
                SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
                try {
                    if (Side.fpcOrdinal() != 0) {
                        SHACtx.update(FSSL3ServerWriteMACSecret, 0, HashSize);
                    } else {
                        SHACtx.update(FSSL3ClientWriteMACSecret, 0, HashSize);
                    }
                    i = 0;
                    i--;
                    do {
                        i++;
                        tmpS[i] = (byte)0x36;
                    } while (!(i >= 39));
                    SHACtx.update(tmpS, 0, 40);
                    if (Side.fpcOrdinal() != 1) {
                        SN = FSSL3ClientSeqNum;
                    } else {
                        SN = FSSL3ServerSeqNum;
                    }
                    TmpBuf = SBUtils.getByteArrayFromInt64LE(SN);
                    // Sequence number in big-endian order
                    i = 0;
                    i--;
                    do {
                        i++;
                        int seqIdx = i;
                        StrSN[seqIdx] = (byte)((TmpBuf[7 - seqIdx] & 0xFF) & 0xFF);
                    } while (!(i >= 7));
                    SHACtx.update(StrSN, 0, (StrSN != null ? StrSN.length : 0));
                    switch (ContentType.fpcOrdinal()) {
                        case 0:
                            CT[0] = (byte)0x14;
                            break;
                        case 1:
                            CT[0] = (byte)0x15;
                            break;
                        case 2:
                            CT[0] = (byte)0x16;
                            break;
                        case 3:
                            CT[0] = (byte)0x17;
                            break;
                        case 4:
                            CT[0] = (byte)0x18;
                            break;
                    }
                    SHACtx.update(CT, 0, 1);
                    CT[0] = (byte)(((Len >>> 8) & 0xFF) & 0xFF);
                    SHACtx.update(CT, 0, 1);
                    CT[0] = (byte)((Len & 0xFF) & 0xFF);
                    SHACtx.update(CT, 0, 1);
                    SHACtx.update(Buffer, 0, (Buffer != null ? Buffer.length : 0));
                    MD160 = SHACtx.finish();
                    SHACtx.reset();
                    if (Side.fpcOrdinal() != 0) {
                        SHACtx.update(FSSL3ServerWriteMACSecret, 0, HashSize);
                    } else {
                        SHACtx.update(FSSL3ClientWriteMACSecret, 0, HashSize);
                    }
                    i = 0;
                    i--;
                    do {
                        i++;
                        tmpS[i] = (byte)0x5C;
                    } while (!(i >= 39));
                    SHACtx.update(tmpS, 0, 40);
                    SHACtx.update(MD160, 0, (MD160 != null ? MD160.length : 0));
                    MD160 = SHACtx.finish();
                } finally {
                    Object[] shaObjCell = new Object[1];
                    shaObjCell[0] = SHACtx;
                    SBUtils.freeAndNil(shaObjCell);
                    SHACtx = (TElHashFunction)shaObjCell[0];
                }
                SBUtils.sbMove(MD160, 0, MacBuffer[0], 0, (MD160 != null ? MD160.length : 0));
                MACSize[0] = (MD160 != null ? MD160.length : 0);
            } else {
                MACSize[0] = 0;
            }
        } finally {
            byte[][] md128Cell = new byte[1][];
            system.fpc_initialize_array_dynarr(md128Cell, 0);
            byte[][] md128Ref = md128Cell;
            md128Ref[0] = MD128;
            SBUtils.releaseArray(md128Ref);
            MD128 = md128Ref[0];
            byte[][] md160Cell = new byte[1][];
            system.fpc_initialize_array_dynarr(md160Cell, 0);
            byte[][] md160Ref = md160Cell;
            md160Ref[0] = MD160;
            SBUtils.releaseArray(md160Ref);
            MD160 = md160Ref[0];
            byte[][] tmpBufCell = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpBufCell, 0);
            byte[][] tmpBufRef = tmpBufCell;
            tmpBufRef[0] = TmpBuf;
            SBUtils.releaseArray(tmpBufRef);
            TmpBuf = tmpBufRef[0];
        }
    }

  // SSL 3.0 Finished message digest: MD5 (16 bytes) followed by SHA-1 (20 bytes)
  protected final void ssl3CalculateFinishedDigest(TSBRole Side,byte[][] DigestBuffer) 
  {

    byte[] Sender = new byte[0];
    byte[] Pad = new byte[0];
    byte[] MD128 = new byte[0];
    byte[] MD160 = new byte[0];
    int i = 0;

    TElHashFunction MD5Ctx = null;
    TElHashFunction SHACtx = null;
    
    try
    {
      byte[][] PadRef = new byte[][] { Pad };
      SBUtils.setLength(PadRef, 48);
      Pad = PadRef[0];
      // 28930 = MD5, 28929 = SHA-1
      MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider)(null));
      SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider)(null));
      try
      {
        MD5Ctx.update(this.FByteHandshakeBuffer, 0, this.FByteHandshakeBufferIndex);
        SHACtx.update(this.FByteHandshakeBuffer, 0, this.FByteHandshakeBufferIndex);

        if (Side.fpcOrdinal() != 0)
        {
          Sender = TByteArrayConst.assign(SBSSLConstants.SB_SSL_SRVR);
        }
        else
        {
          Sender = TByteArrayConst.assign(SBSSLConstants.SB_SSL_CLNT);
        }

        // The 4-byte sender label goes after the handshake messages. Either side's label yields a
        // different digest for the same transcript.
        MD5Ctx.update(Sender, 0, 4);
        if (this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
        {
          MD5Ctx.update(this.FSSL3MasterSecret, 0, 48);
        }

        SHACtx.update(Sender, 0, 4);
        if (this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
        {
          SHACtx.update(this.FSSL3MasterSecret, 0, 48);
        }

        // pad_1
        for(i = 0; i <= 47; i++)
        {
          Pad[i] = (byte)0x36;
        }

        MD5Ctx.update(Pad, 0, 48);
        // SSL 3.0 pads MD5 with 48 bytes and SHA-1 with 40 bytes, so only the first 40 bytes of
        // the shared pad buffer feed SHA-1.
        SHACtx.update(Pad, 0, 40);

        MD128 = MD5Ctx.finish();

        // pad_2
        for(i = 0; i <= 47; i++)
        {
          Pad[i] = (byte)0x5C;
        }

        MD5Ctx.reset();
        if (this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
        {
          MD5Ctx.update(this.FSSL3MasterSecret, 0, 48);
        }

        MD5Ctx.update(Pad, 0, 48);
        MD5Ctx.update(MD128, 0, MD128 != null ? MD128.length : 0);
        // The inner SHA-1 result must be taken before the reset below, because the outer hash
        // consumes it.
        MD160 = SHACtx.finish();
        SHACtx.reset();
        if (this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
        {
          SHACtx.update(this.FSSL3MasterSecret, 0, 48);
        }
        
        SHACtx.update(Pad, 0, 40);
        SHACtx.update(MD160, 0, MD160 != null ? MD160.length : 0);

        MD128 = MD5Ctx.finish();
        MD160 = SHACtx.finish();

      }
      finally
      {
        SBUtils.freeAndNil(new Object[] { MD5Ctx });
        SBUtils.freeAndNil(new Object[] { SHACtx });
      }

      SBUtils.setLength(DigestBuffer, 36);
      SBUtils.sbMove(MD128, 0, DigestBuffer[0], 0, 16);
      SBUtils.sbMove(MD160, 0, DigestBuffer[0], 16, 20);
    }
    finally
    {
      SBUtils.releaseArray(new byte[][] { Sender });
      SBUtils.releaseArray(new byte[][] { MD128 });
      SBUtils.releaseArray(new byte[][] { MD160 });
    }
  }


  /**
   * The handshake buffer must have room for Buffer beyond the current index. A null Buffer adds
   * nothing.
   */
  protected final void ssl3AddToHash(byte[] Buffer) 
  {
    SBUtils.sbMove(Buffer, 0, FByteHandshakeBuffer, FByteHandshakeBufferIndex, Buffer != null ? Buffer.length : 0);
    this.FByteHandshakeBufferIndex += Buffer != null ? Buffer.length : 0;
  }

  protected final void ssl3ParseOnChangeCipherSpecLayer() 
  {

    this.FSSL3State = TSSL3State.st3ServerChangeCipherSpecReceived;
    if (! this.FRenegotiating)
    {
      if (this.FSecureHandshake)
      {
        ssl3SetInputKeys();
      }
      // 0xFFFFFFFF is an int literal, so it widens to -1L here, not 4294967295.
      this.FSSL3ServerSeqNum = 0xFFFFFFFF;
    }
    else 
    {
      ssl3CalculateKeys();
      this.FSSL3ServerSeqNum = 0xFFFFFFFF;
    }
  }

  /**
   * Builds the 48-byte master secret from three 16-byte MD5 blocks. Each block is MD5(PMS +
   * SHA-1(label + PMS + client random + server random)), and the labels are 1, 2 and 3 bytes long.
   * FSSL3MasterSecret must already hold 48 bytes.
   */
  protected final void ssl3PreCalculateKeys() 
  {
    byte[] C = new byte[0];
    byte[] CB = new byte[0];
    byte[] PMS = new byte[0];
    byte[] MD128 = new byte[0];
    byte[] MD160 = new byte[0];
    TElHashFunction MD5Ctx = null;
    TElHashFunction SHACtx = null;
    
    int PMSSize = 0;
    
    try 
    {
      byte[][] CBRef = new byte[][] { CB };
      // Sized for the longest label (3 bytes). Shorter labels use only its first bytes.
      SBUtils.setLength(CBRef, 3);
      CB = CBRef[0];

      PMSSize = 0;
      switch( this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal())
      {
      // Key exchange 1 uses a fixed 48-byte premaster secret. Kinds 2-4 use the DH secret at
      // whatever length it has.
      case 1:
        PMS = this.FSSL3PreMasterSecret;
        PMSSize = 48;
        break;
      case 2:
      case 3:
      case 4:
        PMS = this.FSSL3DHPreMasterSecret;
        PMSSize = this.FSSL3DHPreMasterSecret != null ? this.FSSL3DHPreMasterSecret.length : 0;
        break;
      default:
        PMS = this.FSSL3PreMasterSecret;
      }
      SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider)(null));
      MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider)(null));

      try
      {
        C = SBSSLCommon.SingleKeys3[0];
        SBUtils.sbMove(C, 0, CB, 0, 1);

        SHACtx.update(CB, 0, 1);
        SHACtx.update(PMS, 0, PMSSize);
        SHACtx.update(this.FSSL3ClientRandom, 0, 32);
        SHACtx.update(this.FSSL3ServerRandom, 0, 32);

        MD5Ctx.update(PMS, 0, PMSSize);
        MD160 = SHACtx.finish();
        MD5Ctx.update(MD160, 0, 20);
        MD128 = MD5Ctx.finish();
        // Blocks fill the master secret at offsets 0, 16 and 32, so their order fixes the result.
        SBUtils.sbMove(MD128, 0, this.FSSL3MasterSecret, 0, 16);

        SHACtx.reset();
        C = SBSSLCommon.SingleKeys3[1];
        SBUtils.sbMove(C, 0, CB, 0, 2);

        SHACtx.update(CB, 0, 2);
        SHACtx.update(PMS, 0, PMSSize);
        SHACtx.update(this.FSSL3ClientRandom, 0, 32);
        SHACtx.update(this.FSSL3ServerRandom, 0, 32);


        MD5Ctx.reset();
        MD5Ctx.update(PMS, 0, PMSSize);
        MD160 = SHACtx.finish();
        MD5Ctx.update(MD160, 0, 20);
        MD128 = MD5Ctx.finish();
        SBUtils.sbMove(MD128, 0, this.FSSL3MasterSecret, 16, 16);

        SHACtx.reset();
        C = SBSSLCommon.SingleKeys3[2];
        SBUtils.sbMove(C, 0, CB, 0, 3);

        SHACtx.update(CB, 0, 3);
        SHACtx.update(PMS, 0, PMSSize);
        SHACtx.update(this.FSSL3ClientRandom, 0, 32);
        SHACtx.update(this.FSSL3ServerRandom, 0, 32);

        MD5Ctx.reset();
        MD5Ctx.update(PMS, 0, PMSSize);
        MD160 = SHACtx.finish();
        MD5Ctx.update(MD160, 0, 20);
        MD128 = MD5Ctx.finish();
        SBUtils.sbMove(MD128, 0, this.FSSL3MasterSecret, 32, 16);

      }
      finally
      {
        SBUtils.freeAndNil(new Object[] { SHACtx });
        SBUtils.freeAndNil(new Object[] { MD5Ctx });
      }
    }
    finally
    {
      SBUtils.releaseArray(new byte[][] { MD160 });
      SBUtils.releaseArray(new byte[][] { MD128 });
      SBUtils.releaseArray(new byte[][] { CB });
    }
  }


  //Sets Input Crypto, MAC keys and IVs
  protected final void ssl3SetInputKeys()
  {
    int Alg = 0;
    TElSymmetricCryptoFactory Fac = null;
    
    byte[][] MACSecretRef = new byte[][] { this.FSSL3ServerWriteMACSecret };
    // HashSize is a byte, and the mask reads it as 0..255. The MAC secret is resized to exactly
    // that length.
    SBUtils.setLength(MACSecretRef, this.FSSL3CurrentCipherSuite.HashSize & 0xFF);
    this.FSSL3ServerWriteMACSecret = MACSecretRef[0];

    // The stored temporary secret is copied only when it holds at least HashSize bytes. Otherwise
    // the MAC secret is filled with random bytes.
    if ((this.FSSL3TempServerWriteMACSecret != null ? this.FSSL3TempServerWriteMACSecret.length : 0) < (this.FSSL3CurrentCipherSuite.HashSize & 0xFF))
    {
      SBRandom.sbRndGenerate(this.FSSL3ServerWriteMACSecret, 0, this.FSSL3CurrentCipherSuite.HashSize & 0xFF);
    }
    else
    {
      SBUtils.sbMove(this.FSSL3TempServerWriteMACSecret, 0, this.FSSL3ServerWriteMACSecret, 0, this.FSSL3CurrentCipherSuite.HashSize & 0xFF);
    }

    if (this.FSecureHandshake)
    {
      // map the suite's encryption algorithm to a symmetric algorithm id
      switch( this.FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
      {
      case 1:
        Alg = 28673;
        break;
      case 5:
        Alg = 28692;
        break;
      case 3:
        Alg = 28674;
        break;
      case 4:
        Alg = 28675;
        break;
      case 2:
        Alg = 28676;
        break;
      case 6:
        Alg = 28677;
        break;
      case 7:
        Alg = 28679;
        break;
      case 10:
        Alg = 28704;
        break;
      default:
        Alg = 28682;
        break;
      }

      if (this.FInputCrypto != null)
      {
        // freeAndNil works through the array slot, and the slot's value is written back so the
        // field ends up null.
        Object[] CryptoRef = new Object[] { this.FInputCrypto };
        SBUtils.freeAndNil(CryptoRef);
        this.FInputCrypto = (TElSymmetricCrypto) CryptoRef[0];
      }

      if (this.FInputKeyMaterial != null)
      {
        Object[] KeyMaterialRef = new Object[] { this.FInputKeyMaterial };
        SBUtils.freeAndNil(KeyMaterialRef);
        this.FInputKeyMaterial = (TElSymmetricKeyMaterial) KeyMaterialRef[0];
      }

      Fac = new TElSymmetricCryptoFactory();
      try
      {
        Fac.setCryptoProviderManager(this.FCryptoProviderManager);
        this.FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmDefault);

        if (this.FInputCrypto != null)
        {
          this.FInputKeyMaterial = new TElSymmetricKeyMaterial(this.FCryptoProviderManager, null);
          this.FInputKeyMaterial.setKey(this.FSSL3ServerWriteKey);

          // Stream ciphers take no IV, so one is set only for block ciphers.
          if (! this.FInputCrypto.getIsStreamCipher())
          {
            this.FInputKeyMaterial.setIV(this.FSSL3ServerWriteIV);
          }

          this.FInputCrypto.setKeyMaterial(this.FInputKeyMaterial);
          // No cipher-level padding is used, because records are decrypted as raw blocks.
          this.FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
          this.FInputCrypto.initializeDecryption();

          FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3PrevCipherSuite);
        }
        else
        {
          // When no cipher instance is available for the algorithm, the connection is closed with
          // an illegal-parameter alert. The finally block still frees the factory.
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }

      }
      finally
      {
        SBUtils.freeAndNil(new Object[] { Fac });
      }
    }
  }
  
  protected final void ssl3CalculateKeys()
  {    
    byte[] keyBlock = new byte[144];
    TElHashFunction sha1Hash = null;
    TElHashFunction md5Hash = null;
    byte[] sha1Out = new byte[0];
    byte[] md5Out = new byte[0];
    byte[] keyPrefix = new byte[0];
    byte[] label = new byte[0];
    byte[] keyGen = new byte[0];
    byte[] tmpBuf = new byte[0];
    int keyGenLen;
    int j;
    int i;
    TElSymmetricCryptoFactory cryptoFactory = null;
    int bulkAlg;
    // holders for the by-reference helpers of SBUtils
    byte[][] arrRef = new byte[1][];
    Object[] objRef = new Object[1];
        
    label = new byte[3];
    
    try
    {
    
      if (!FRenegotiating)
      {
        keyGenLen = 0;
        if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
        {
          keyGen = FSSL3PreMasterSecret;
          keyGenLen = 48;
        }
        else
        {
          if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3 || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4 || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2)
          {
            keyGen = FSSL3DHPreMasterSecret;
            keyGenLen = FSSL3DHPreMasterSecret != null ? FSSL3DHPreMasterSecret.length : 0;
          }
          else
          {
            keyGen = FSSL3PreMasterSecret;
          }
        }
  
        sha1Hash = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
  
        md5Hash = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
  
        try
        {
          keyPrefix = SBSSLCommon.SingleKeys[0];
          SBUtils.sbMove(keyPrefix, 0, label, 0, 1);
          sha1Hash.update(label, 0, 1);
          sha1Hash.update(keyGen, 0, keyGenLen);
          sha1Hash.update(FSSL3ClientRandom, 0, 32);
          sha1Hash.update(FSSL3ServerRandom, 0, 32);
  
          md5Hash.update(keyGen, 0, keyGenLen);
  
          sha1Out = sha1Hash.finish();
          md5Hash.update(sha1Out, 0, 20);
          md5Out = md5Hash.finish();
          SBUtils.sbMove(md5Out, 0, FSSL3MasterSecret, 0, 16);
  
          sha1Hash.reset();
          keyPrefix = SBSSLCommon.SingleKeys[1];
          SBUtils.sbMove(keyPrefix, 0, label, 0, 2);
          sha1Hash.update(label, 0, 2);
          sha1Hash.update(keyGen, 0, keyGenLen);
          sha1Hash.update(FSSL3ClientRandom, 0, 32);
          sha1Hash.update(FSSL3ServerRandom, 0, 32);
  
          md5Hash.reset();
          md5Hash.update(keyGen, 0, keyGenLen);
  
          sha1Out = sha1Hash.finish();
          md5Hash.update(sha1Out, 0, 20);
          md5Out = md5Hash.finish();
          SBUtils.sbMove(md5Out, 0, FSSL3MasterSecret, 16, 16);
  
          sha1Hash.reset();
          keyPrefix = SBSSLCommon.SingleKeys[2];
          SBUtils.sbMove(keyPrefix, 0, label, 0, 3);
          sha1Hash.update(label, 0, 3);
          sha1Hash.update(keyGen, 0, keyGenLen);
          sha1Hash.update(FSSL3ClientRandom, 0, 32);
          sha1Hash.update(FSSL3ServerRandom, 0, 32);
  
          md5Hash.reset();
          md5Hash.update(keyGen, 0, keyGenLen);
  
          sha1Out = sha1Hash.finish();
          md5Hash.update(sha1Out, 0, 20);
          md5Out = md5Hash.finish();
          SBUtils.sbMove(md5Out, 0, FSSL3MasterSecret, 32, 16);
        }
        finally
        {
          objRef[0] = sha1Hash;
          SBUtils.freeAndNil(objRef);
          sha1Hash = (TElHashFunction) objRef[0];
          objRef[0] = md5Hash;
          SBUtils.freeAndNil(objRef);
          md5Hash = (TElHashFunction) objRef[0];
        }
      }
  
      if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 7)
      {
        j = 9;
      }
      else
      {
        j = 7;
      }
  
      // key block: 16 bytes per chunk
      for (i = 0; i <= j - 1; i++)
      {
        arrRef[0] = tmpBuf;
        SBUtils.setLength(arrRef, i + 1);
        tmpBuf = arrRef[0];
        SBUtils.sbMove(SBSSLCommon.SingleKeys[i], 0, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
        arrRef[0] = tmpBuf;
        ssl3CalculateSingleKeyBlock(tmpBuf, arrRef);
        tmpBuf = arrRef[0];
        SBUtils.sbMove(tmpBuf, 0, keyBlock, i << 4, tmpBuf != null ? tmpBuf.length : 0);
      }
  
      // layout: client MAC, server MAC, client key, server key, client IV, server IV
      arrRef[0] = FSSL3ClientWriteMACSecret;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.HashSize & 0xff);
      FSSL3ClientWriteMACSecret = arrRef[0];
      SBUtils.sbMove(keyBlock, 0, FSSL3ClientWriteMACSecret, 0, FSSL3CurrentCipherSuite.HashSize & 0xff);
      if (!FSecureHandshake)
      {
        arrRef[0] = FSSL3ServerWriteMACSecret;
        SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.HashSize & 0xff);
        FSSL3ServerWriteMACSecret = arrRef[0];
        SBUtils.sbMove(keyBlock, FSSL3CurrentCipherSuite.HashSize & 0xff, FSSL3ServerWriteMACSecret, 0, FSSL3CurrentCipherSuite.HashSize & 0xff);
      }
      else
      {
        arrRef[0] = FSSL3TempServerWriteMACSecret;
        SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.HashSize & 0xff);
        FSSL3TempServerWriteMACSecret = arrRef[0];
        SBUtils.sbMove(keyBlock, FSSL3CurrentCipherSuite.HashSize & 0xff, FSSL3TempServerWriteMACSecret, 0, FSSL3CurrentCipherSuite.HashSize & 0xff);
      }
  
      arrRef[0] = FSSL3ClientWriteKey;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.KeySize & 0xff);
      FSSL3ClientWriteKey = arrRef[0];
      arrRef[0] = FSSL3ServerWriteKey;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.KeySize & 0xff);
      FSSL3ServerWriteKey = arrRef[0];
  
      SBUtils.sbMove(keyBlock, 2 * (FSSL3CurrentCipherSuite.HashSize & 0xff), FSSL3ClientWriteKey, 0, FSSL3CurrentCipherSuite.KeySize & 0xff);
  
      SBUtils.sbMove(keyBlock, 2 * (FSSL3CurrentCipherSuite.HashSize & 0xff) + (FSSL3CurrentCipherSuite.KeySize & 0xff), FSSL3ServerWriteKey, 0, FSSL3CurrentCipherSuite.KeySize & 0xff);
  
      arrRef[0] = FSSL3ClientWriteIV;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.IVSize & 0xff);
      FSSL3ClientWriteIV = arrRef[0];
      arrRef[0] = FSSL3ServerWriteIV;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.IVSize & 0xff);
      FSSL3ServerWriteIV = arrRef[0];
  
      SBUtils.sbMove(keyBlock, 2 * (FSSL3CurrentCipherSuite.HashSize & 0xff) + 2 * (FSSL3CurrentCipherSuite.KeySize & 0xff), FSSL3ClientWriteIV, 0, FSSL3CurrentCipherSuite.IVSize & 0xff);
  
      SBUtils.sbMove(keyBlock, 2 * (FSSL3CurrentCipherSuite.HashSize & 0xff) + 2 * (FSSL3CurrentCipherSuite.KeySize & 0xff) + (FSSL3CurrentCipherSuite.IVSize & 0xff), FSSL3ServerWriteIV, 0, FSSL3CurrentCipherSuite.IVSize & 0xff);
  
      if (FSSL3CurrentCipherSuite.Exportable)
      {
        md5Hash = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
        try
        {
          md5Hash.update(FSSL3ClientWriteKey, 0, FSSL3ClientWriteKey != null ? FSSL3ClientWriteKey.length : 0);
          md5Hash.update(FSSL3ClientRandom, 0, 32);
          md5Hash.update(FSSL3ServerRandom, 0, 32);
          md5Out = md5Hash.finish();
          arrRef[0] = FSSL3ClientWriteKey;
          SBUtils.setLength(arrRef, 16);
          FSSL3ClientWriteKey = arrRef[0];
          SBUtils.sbMove(md5Out, 0, FSSL3ClientWriteKey, 0, 16);
          md5Hash.reset();
          
          md5Hash.update(FSSL3ServerWriteKey, 0, FSSL3ServerWriteKey != null ? FSSL3ServerWriteKey.length : 0);
          md5Hash.update(FSSL3ServerRandom, 0, 32);
          md5Hash.update(FSSL3ClientRandom, 0, 32);
          md5Out = md5Hash.finish();
          arrRef[0] = FSSL3ServerWriteKey;
          SBUtils.setLength(arrRef, 16);
          FSSL3ServerWriteKey = arrRef[0];
          SBUtils.sbMove(md5Out, 0, FSSL3ServerWriteKey, 0, 16);
          md5Hash.reset();
  
          if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3)
          {
            arrRef[0] = FSSL3ClientWriteKey;
            SBUtils.setLength(arrRef, 8);
            FSSL3ClientWriteKey = arrRef[0];
            arrRef[0] = FSSL3ServerWriteKey;
            SBUtils.setLength(arrRef, 8);
            FSSL3ServerWriteKey = arrRef[0];
          }
  
          md5Hash.update(FSSL3ClientRandom, 0, 32);
          md5Hash.update(FSSL3ServerRandom, 0, 32);
          md5Out = md5Hash.finish();
          arrRef[0] = FSSL3ClientWriteIV;
          SBUtils.setLength(arrRef, 8);
          FSSL3ClientWriteIV = arrRef[0];
          SBUtils.sbMove(md5Out, 0, FSSL3ClientWriteIV, 0, 8);
          md5Hash.reset();
  
          md5Hash.update(FSSL3ServerRandom, 0, 32);
          md5Hash.update(FSSL3ClientRandom, 0, 32);
          md5Out = md5Hash.finish();
        }
        finally
        {
          objRef[0] = md5Hash;
          SBUtils.freeAndNil(objRef);
          md5Hash = (TElHashFunction) objRef[0];
        }
  
        arrRef[0] = FSSL3ServerWriteIV;
        SBUtils.setLength(arrRef, 8);
        FSSL3ServerWriteIV = arrRef[0];
        SBUtils.sbMove(md5Out, 0, FSSL3ServerWriteIV, 0, 8);
      }
  
      FSSL3ClientSeqNum = 0;
  
      // map the suite's cipher to a symmetric algorithm identifier
      switch (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
      {
        case 1:
        {
          bulkAlg = 28673;
          
          break;
        }
        case 5:
        {
          bulkAlg = 28692;
          
          break;
        }
        case 2:
        {
          bulkAlg = 28676;
          
          break;
        }
        case 10:
        {
          bulkAlg = 28704;
          
          break;
        }
        case 3:
        {
          bulkAlg = 28674;
          
          break;
        }
        case 4:
        {
          bulkAlg = 28675;
          
          break;
        }
        case 6:
        {
          bulkAlg = 28677;
          
          break;
        }
        case 7:
        {
          bulkAlg = 28679;
          
          break;
        }
        default:
          bulkAlg = 28682;
      }
        
      if (FOutputCrypto != null)
      {
        objRef[0] = FOutputCrypto;
        SBUtils.freeAndNil(objRef);
        FOutputCrypto = (TElSymmetricCrypto) objRef[0];
      }
      if (FOutputKeyMaterial != null)
      {
        objRef[0] = FOutputKeyMaterial;
        SBUtils.freeAndNil(objRef);
        FOutputKeyMaterial = (TElSymmetricKeyMaterial) objRef[0];
      }
      FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
        
      cryptoFactory = new TElSymmetricCryptoFactory();
      try
      {
        cryptoFactory.setCryptoProviderManager(FCryptoProviderManager);
        FOutputCrypto = cryptoFactory.createInstance(bulkAlg, TSBSymmetricCryptoMode.cmDefault);
        if (FOutputCrypto == null)
        {
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }
  
        FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
        FOutputKeyMaterial.setKey(FSSL3ClientWriteKey);
        if (!FOutputCrypto.getIsStreamCipher())
        {
          FOutputKeyMaterial.setIV(FSSL3ClientWriteIV);
        }
  
        FOutputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        FOutputCrypto.initializeEncryption();
  
        if (!FSecureHandshake)
        {
          if (FInputCrypto != null)
          {
            objRef[0] = FInputCrypto;
            SBUtils.freeAndNil(objRef);
            FInputCrypto = (TElSymmetricCrypto) objRef[0];
          }
          if (FInputKeyMaterial != null)
          {
            objRef[0] = FInputKeyMaterial;
            SBUtils.freeAndNil(objRef);
            FInputKeyMaterial = (TElSymmetricKeyMaterial) objRef[0];
          }
          FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
          FInputCrypto = cryptoFactory.createInstance(bulkAlg, TSBSymmetricCryptoMode.cmDefault);
          if (FInputCrypto == null)
          {
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
          }
  
          FInputCrypto.setKeyMaterial(FInputKeyMaterial);
          FInputKeyMaterial.setKey(FSSL3ServerWriteKey);
          if (!FInputCrypto.getIsStreamCipher())
          {
            FInputKeyMaterial.setIV(FSSL3ServerWriteIV);
          }
          FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
          FInputCrypto.initializeDecryption();
  
          FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3PrevCipherSuite);
        }
      }
      finally
      {
        objRef[0] = cryptoFactory;
        SBUtils.freeAndNil(objRef);
        cryptoFactory = (TElSymmetricCryptoFactory) objRef[0];
      }
    }
    finally
    {
      arrRef[0] = sha1Out;
      SBUtils.releaseArray(arrRef);
      sha1Out = arrRef[0];
      arrRef[0] = md5Out;
      SBUtils.releaseArray(arrRef);
      md5Out = arrRef[0];
      arrRef[0] = keyGen;
      SBUtils.releaseArray(arrRef);
      keyGen = arrRef[0];
      arrRef[0] = tmpBuf;
      SBUtils.releaseArray(arrRef);
      tmpBuf = arrRef[0];
    }
  }
  protected final TSSL3CipherSuite ssl3GetCipherSuite(byte ACipherFirst, byte ACipherSecond)
  {
    TSSL3CipherSuite result = new TSSL3CipherSuite();
    int i = 0;
    int index = 0;
    
     // Looking up the suite by its two identifier bytes 
    index = -1;
    // Linear scan over the 46 table entries; both identifier bytes are compared as unsigned
    // values.
    for (i = 0; i <= 45; i++)
    {
       if (((short)(0xFF & (0xFF & ACipherFirst)) == (0xFF & (0xFF & SBSSLClient.SSL3SuitesFirsts[i]))) && 
          ((short)(0xFF & (0xFF & ACipherSecond)) == (0xFF & (0xFF & SBSSLClient.SSL3SuitesSeconds[i])))) 
      {
        index = i;
        break;
      }
    }
    
    // A match also makes it the current suite as a side effect, and the caller gets a deep copy,
    // not the field itself.
    if (index >= 0)
    {
      // Copy single cipher suite record.  
      FSSL3CurrentCipherSuite.First = (byte)((0xFF & SBSSLClient.SSL3SuitesFirsts[index]) & (0xFF));
      FSSL3CurrentCipherSuite.Second = (byte)((0xFF & SBSSLClient.SSL3SuitesSeconds[index]) & (0xFF));
      FSSL3CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.SSL3SuitesEncryptions[index];
      FSSL3CurrentCipherSuite.DigestAlgorithm = SBSSLClient.SSL3SuitesDigests[index];
      FSSL3CurrentCipherSuite.KeyExchangeAlgorithm = SBSSLClient.SSL3SuitesExchanges[index];
      FSSL3CurrentCipherSuite.Exportable = SBSSLClient.SSL3SuitesExportables[index];
      FSSL3CurrentCipherSuite.HashSize = (byte)(0xFF & SBSSLClient.SSL3SuitesHashSizes[index]);
      FSSL3CurrentCipherSuite.KeySize = (byte)(0xFF & SBSSLClient.SSL3SuitesKeySizes[index]);
      FSSL3CurrentCipherSuite.IVSize = (byte)(0xFF & SBSSLClient.SSL3SuitesIVSizes[index]);
      FSSL3CurrentCipherSuite.Index = SBSSLClient.SSL3Suites[index];
      FSSL3CurrentCipherSuite.SignatureAlgorithm = SBSSLClient.SSL3SuitesSignatures[index];
      FSSL3CurrentCipherSuite.fpcDeepCopy(result);
    }
    else
    {
      // An unknown pair is an illegal parameter: the error is raised, the connection closed, and
      // an empty suite record is still returned.
      doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
      doCloseConnection(TSBCloseReason.crError);
    }
    return result;
  }

  protected final void ssl3GetCipherSuites()
  {
    int i = 0;
    int suiteCount = 0;
    ArrayList sortedSuites = null;
    TElCipherSuiteSortHelper sh = null;

    
     // Determining the number of suites 
    suiteCount = 0;
    // First pass counts only suites that are enabled, to size the array.
    for (i = 0; i <= 45; i++)
    {
       if (getCipherSuite(SBSSLClient.SSL3Suites[i]))
      {
        ++suiteCount;
      }
    }
    
     // Allocate the memory and copy the suites 
    TSSL3CipherSuite[][] tempSuiteArray1 = new TSSL3CipherSuite[][] { FSSL3CipherSuites };
    SBSSLClient.setLength(tempSuiteArray1, suiteCount);
    FSSL3CipherSuites = tempSuiteArray1[0];
    if (suiteCount > 0)
    {
      sortedSuites = new ArrayList();
      try 
      {
        for (i = 0; i <= 45; i++)
        {
           // The second pass also drops suites the crypto provider cannot run, so fewer entries
           // may be collected than were counted.
           if (getCipherSuite(SBSSLClient.SSL3Suites[i]) && isCipherSuiteSupportedByCryptoProvider(SBSSLClient.SSL3SuitesEncryptions[i], SBSSLClient.SSL3SuitesDigests[i], SBSSLClient.SSL3SuitesExchanges[i], SBSSLClient.SSL3SuitesSignatures[i]))
          {
            sh = new TElCipherSuiteSortHelper(SBSSLClient.SSL3Suites[i], i, this);
            sortedSuites.add(sh);
          }
        }
        sortedSuites.sort(new TCipherSuiteSortFuncClass());
        // Only the two identifier bytes are filled in, taken in sorted order from the original
        // table index.
        for (i = 0; i <= (sortedSuites.getCount() - 1); i++)
        {
          FSSL3CipherSuites[i].First = (byte)((0xFF & SBSSLClient.SSL3SuitesFirsts[((TElCipherSuiteSortHelper) (sortedSuites.getItem(i))).FPrivateIndex]) & (0xFF));
          FSSL3CipherSuites[i].Second = (byte)((0xFF & SBSSLClient.SSL3SuitesSeconds[((TElCipherSuiteSortHelper) (sortedSuites.getItem(i))).FPrivateIndex]) & (0xFF));
        }
        TSSL3CipherSuite[][] tempSuiteArray2 = new TSSL3CipherSuite[][] { FSSL3CipherSuites };
        // Trim to the number actually collected, since the provider check can make it smaller than
        // suiteCount.
        SBSSLClient.setLength(tempSuiteArray2, sortedSuites.getCount());
        FSSL3CipherSuites = tempSuiteArray2[0];
      }
      finally
      {
        Object[] tempObjectArray6 = new Object[1];
        tempObjectArray6[0] = sortedSuites;
        SBUtils.freeAndNil(tempObjectArray6);
        sortedSuites = (ArrayList) tempObjectArray6[0];
      }
    }
  }

  protected final void ssl3CalculatePreMasterSecret()
  {
    byte[] pms = new byte[0];
    int i = 0;
    int pmsLen = 0;
    short tmpByte = 0;
    TElDHPublicKeyCrypto pubKeyCrypto = null;

    try 
    {
      // The premaster secret is built and encrypted only for key exchange ordinals 2, 3 and 4; for
      // any other suite both secret fields are left untouched.
      if (((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3) || (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2) || (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)))
      {
         // 2 bytes for version 
        FSSL3PreMasterSecret[0] = (byte)((0xFF & this.FSSLVersion.Major)&0xFF);
        FSSL3PreMasterSecret[1] = (byte)((0xFF & this.FSSLVersion.Minor)&0xFF);
         // 46 random bytes 
        for (i = 2; i <= (48 - 1); i++)
        {
          tmpByte = (short)((SBRandom.sbRndGenerate(255) + 1) & 0xFF);
          FSSL3PreMasterSecret[i] = (byte)tmpByte;
        }
        try 
        {
          pubKeyCrypto = new TElDHPublicKeyCrypto();
          try 
          {
            pubKeyCrypto.setKeyMaterial(FDHParams);
            pubKeyCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
            pmsLen = 0;
            // first call only yields the needed output length
            pmsLen = pubKeyCrypto.encrypt(FSSL3PreMasterSecret, 0, 48, pms, 0, pmsLen);
            byte[][] tempByteArray1 = new byte[][] { pms };
            SBUtils.setLength(tempByteArray1, pmsLen);
            pms = tempByteArray1[0];
            pmsLen = pubKeyCrypto.encrypt(FSSL3PreMasterSecret, 0, 48, pms, 0, pmsLen);
            byte[][] tempByteArray2 = new byte[][] { FSSL3EncryptedPreMasterSecret };
            SBUtils.setLength(tempByteArray2, pmsLen);
            FSSL3EncryptedPreMasterSecret = tempByteArray2[0];
            SBUtils.sbMove(pms, 0, FSSL3EncryptedPreMasterSecret, 0, pmsLen);
          }
          finally
          {
            Object[] tempObjectArray7 = new Object[1];
            tempObjectArray7[0] = pubKeyCrypto;
            SBUtils.freeAndNil(tempObjectArray7);
            pubKeyCrypto = (TElDHPublicKeyCrypto) tempObjectArray7[0];
          }
        }
        catch ( Exception e)
        {
          // When the handler does not rethrow, the encrypted secret is emptied, so a zero length
          // marks a failed encryption to later steps.
          if (SBUtils.defaultExceptionHandler(e))
          {
            throw e;
          }
          else
          {
            byte[][] tempByteArray3 = new byte[][] { FSSL3EncryptedPreMasterSecret };
            SBUtils.setLength(tempByteArray3, 0);
            FSSL3EncryptedPreMasterSecret = tempByteArray3[0];
          }
        }
      }
    }
    finally
    {
      // The intermediate ciphertext buffer is released on every path, including failure.
      byte[][] tempByteArray4 = new byte[][] { pms };
      SBUtils.releaseArray(tempByteArray4);
      pms = tempByteArray4[0];
    }
  }

  /**
   * Both random buffers on each side must hold at least 32 bytes; sequence numbers carry over as
   * is.
   */
  protected final void ssl3CopyHandshakeParameters()
  {
    SBUtils.sbMove(FTLS1ClientRandom, 0, FSSL3ClientRandom, 0, 32);
    SBUtils.sbMove(FTLS1ServerRandom, 0, FSSL3ServerRandom, 0, 32);
    FSSL3ClientSeqNum = FTLS1ClientSeqNum;
    FSSL3ServerSeqNum = FTLS1ServerSeqNum;
  }

  /**
   * Checks the server key-exchange signature over both randoms plus Data; returns true only for a
   * verified signature or for an algorithm with ordinal 0.
   */
  protected final boolean ssl3ValidateKeyExchangeSignature(byte[] Data, int DataStartIndex, int DataSize, byte[] Sig, int SigStartIndex, int SigSize) {
    boolean result = false;
    TMessageDigest160 M160 = new TMessageDigest160();
    
    TElHashFunction MD5Ctx;
    TElHashFunction SHACtx;
    
    byte[] Md5Hash = new byte[0];
    byte[] ShaHash = new byte[0];
    byte[] SSLHash = new byte[0];
    int SigLen;
    TElRSAPublicKeyCrypto Crypto = null;
    TElDSAPublicKeyCrypto DSACrypto = null;
    TElECDSAPublicKeyCrypto ECCrypto = null;
    TElHashFunction HashFunc = null;
    int sigOffset;
    int hashAlg;
    TSBSignatureAlgorithm Alg = TSBSignatureAlgorithm.saAnonymous;

    sigOffset = 0;
    // 32767 matches the value translateHashAlgorithm returns for an unknown id.
    hashAlg = 32767;

    try 
    {
      if(super.FVersion == 16) // TLS 1.2
      {
        // With ordinal 0 no prefix is read, so sigOffset stays 0 and hashAlg stays 32767.
        if(FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 0) 
        {
          Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
        }
        else 
        {

          if(SigSize < 2)
            return false;

          Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;

          // the signature is prefixed with the hash and signature algorithm identifiers
          int HashAlgID;
          // Only the first prefix byte, the hash id, is read; sigOffset 2 skips both prefix bytes
          // when locating the length field.
          HashAlgID = ((Sig[SigStartIndex] & 255) & 255) & 255;
          sigOffset = 2;

          hashAlg = translateHashAlgorithm((byte)(HashAlgID));          
          HashFunc = new TElHashFunction(hashAlg, (TElCustomCryptoProvider) null);         
          try {
            // The hash input order is client random, server random, then the signed params; a null
            // random contributes no bytes.
            HashFunc.update(FTLS1ClientRandom, 0, (FTLS1ClientRandom != null) ? (FTLS1ClientRandom).length : 0);
            HashFunc.update(FTLS1ServerRandom, 0, (FTLS1ServerRandom != null) ? (FTLS1ServerRandom).length : 0);
            HashFunc.update(Data, DataStartIndex, DataSize);
            SSLHash = HashFunc.finish();
          }
          finally 
          {
            Object[] hashFuncRef = new Object[] { HashFunc };
            SBUtils.freeAndNil(hashFuncRef);
            HashFunc = (TElHashFunction)hashFuncRef[0];
          };
        }
      }
      else
      {
        MD5Ctx = new TElHashFunction((short)28930, (TElCustomCryptoProvider) null);
        SHACtx = new TElHashFunction((short)28929, (TElCustomCryptoProvider) null);

        try {

          // FVersion 2 selects the SSL3 randoms and cipher suite; all other non-16 versions use
          // the TLS1 fields.
          if(super.FVersion != 2) // TLS 1.0, TLS 1.1 and DTLS
          {
            MD5Ctx.update(FTLS1ClientRandom, 0, (FTLS1ClientRandom != null) ? FTLS1ClientRandom.length : 0);
            SHACtx.update(FTLS1ClientRandom, 0, (FTLS1ClientRandom != null) ? FTLS1ClientRandom.length : 0);
            MD5Ctx.update(FTLS1ServerRandom, 0, (FTLS1ServerRandom != null) ? FTLS1ServerRandom.length : 0);
            SHACtx.update(FTLS1ServerRandom, 0, (FTLS1ServerRandom != null) ? FTLS1ServerRandom.length : 0);
            Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
          }
          else 
          {
            MD5Ctx.update(FSSL3ClientRandom, 0, (FSSL3ClientRandom != null) ? FSSL3ClientRandom.length : 0);
            SHACtx.update(FSSL3ClientRandom, 0, (FSSL3ClientRandom != null) ? FSSL3ClientRandom.length : 0);
            MD5Ctx.update(FSSL3ServerRandom, 0, (FSSL3ServerRandom != null) ? FSSL3ServerRandom.length : 0);
            SHACtx.update(FSSL3ServerRandom, 0, (FSSL3ServerRandom != null) ? FSSL3ServerRandom.length : 0);
            Alg = FSSL3CurrentCipherSuite.SignatureAlgorithm;
          };

          MD5Ctx.update(Data, DataStartIndex, DataSize);
          SHACtx.update(Data, DataStartIndex, DataSize);

          Md5Hash = MD5Ctx.finish();
          ShaHash = SHACtx.finish();

        }
        finally 
        {          
          Object[] md5CtxRef = new Object[] { MD5Ctx };
          SBUtils.freeAndNil(md5CtxRef);
          MD5Ctx = (TElHashFunction)md5CtxRef[0];
          Object[] shaCtxRef = new Object[] { SHACtx };
          SBUtils.freeAndNil(shaCtxRef);
          SHACtx = (TElHashFunction)shaCtxRef[0];
        };

        //constuction of MD5+SHA
        byte[][] sslHashRef = new byte[][] { SSLHash };
        // 36 bytes: 16 bytes of MD5Ctx output at offset 0, then 20 bytes of SHACtx output at
        // offset 16.
        SBUtils.setLength(sslHashRef, 36);
        SSLHash = sslHashRef[0];
        SBUtils.sbMove(Md5Hash, 0, SSLHash, 0, 16);
        SBUtils.sbMove(ShaHash, 0, SSLHash, 16, 20);

        // returning data in the M160 
        if(Alg.fpcOrdinal() == 2) //DSA uses only SHA1 so we take care of it early
          SBUtils.byteArrayToDigest160(ShaHash, 0, M160);
      }

      try 
      {
        // Ordinal 0 returns true without reading Sig at all.
        if(Alg.fpcOrdinal() == 0) 
          result = true;
        else 
        {          
          if(SigSize < 2)
            SigLen = 0;
          else
            SigLen = ((Sig[(SigStartIndex + sigOffset) + 1] & 255) & 255) | ((((Sig[SigStartIndex + sigOffset] & 255) & 255)) << 8);

          // A length larger than what follows the 2-byte length field (and the 2-byte algorithm
          // prefix, if any) fails the check without attempting verification.
          if((SigSize - 2 - sigOffset) < SigLen) 
            result = false;
          else 
          {            
            if(Alg.fpcOrdinal() == 1) 
            {
              Crypto = new TElRSAPublicKeyCrypto(null);
              try 
              {
                Crypto.setKeyMaterial(FRSAParams);

                if(super.FVersion == 16) // TLS 1.2
                {
                  // For version 16 the RSA signature carries the algorithm prefix and uses the
                  // hash named by the signature's own hash id.
                  Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                  Crypto.setUseAlgorithmPrefix(true);
                  Crypto.setHashAlgorithm(hashAlg);
                }
                else // SSL3, TLS 1.0/1.1 and DTLS
                {                  
                  Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
                  Crypto.setUseAlgorithmPrefix(false);
                }

                Crypto.setInputIsHash(true);

                // A verifyDetached result with ordinal 0 counts as a valid signature; any other
                // result is a failure.
                if(Crypto.verifyDetached(SSLHash, 0, (SSLHash != null) ? SSLHash.length : 0, Sig, (SigStartIndex + sigOffset) + 2, SigLen).fpcOrdinal() != 0)
                  result = false;
                else 
                  result = true;
              }
              finally 
              {                
                Object[] cryptoRef = new Object[] { Crypto };
                SBUtils.freeAndNil(cryptoRef);
                Crypto = (TElRSAPublicKeyCrypto)cryptoRef[0];
              };
            }
            else 
            {
              // Every ordinal other than 1 and 3 takes the DSA path: in TLS 1.2 it verifies the whole
              // hash named by the prefix, before it the 20-byte SHA-1 in M160 (filled when Alg's ordinal is 2).
              if(Alg.fpcOrdinal() != 3) //ASN.1 structure ECDSA and DSA is almost same (r and s)
              {
                DSACrypto = new TElDSAPublicKeyCrypto(null);
                try 
                {
                  DSACrypto.setKeyMaterial(FDSSParams);
                  DSACrypto.setInputIsHash(true);
                  byte[] DSAHash = super.FVersion == 16 ? SSLHash : SBUtils.digestToByteArray160(M160);
                  if(DSACrypto.verifyDetached(DSAHash, 0, DSAHash.length, Sig, ((SigStartIndex + sigOffset) + 2), SigLen).fpcOrdinal() != 0)
                    result = false;
                  else 
                    result = true;
                }
                finally 
                {                  
                  Object[] dsaCryptoRef = new Object[] { DSACrypto };
                  SBUtils.freeAndNil(dsaCryptoRef);
                  DSACrypto = (TElDSAPublicKeyCrypto)dsaCryptoRef[0];
                };
              }
              else // ECDSA
              {                
                ECCrypto = new TElECDSAPublicKeyCrypto(null);
                try 
                {
                  ECCrypto.setKeyMaterial(FECParams);
                  // The ECDSA hash algorithm comes from the key material, not from hashAlg parsed
                  // out of the prefix.
                  ECCrypto.setHashAlgorithm(FECParams.getHashAlgorithm());
                  ECCrypto.setInputIsHash(true);
                  // before TLS 1.2 ECDSA signs the SHA-1 hash alone (RFC 4492 section 5.4)
                  byte[] ECHash = super.FVersion == 16 ? SSLHash : ShaHash;
                  if(ECCrypto.verifyDetached(ECHash, 0, ECHash.length, Sig, ((SigStartIndex + sigOffset) + 2), SigLen).fpcOrdinal() != 0)
                    result = false;
                  else 
                    result = true;
                }
                finally 
                { 
                  Object[] ecCryptoRef = new Object[] { ECCrypto };
                  SBUtils.freeAndNil(ecCryptoRef);
                  ECCrypto = (TElECDSAPublicKeyCrypto)ecCryptoRef[0];
                };
              };
            };
          };
        }
      }
      catch (Exception E)
      {
        // The default handler decides whether an exception propagates or is turned into a false
        // result.
        if(SBUtils.defaultExceptionHandler(E))
          throw E;
        else
          result = false;
      };
    }
    finally 
    {
      // The three digest buffers are released whether verification succeeded, failed or threw.
      byte[][] shaHashRef = new byte[1][];
      system.fpc_initialize_array_dynarr(shaHashRef, 0);
      shaHashRef[0] = ShaHash;
      SBUtils.releaseArray(shaHashRef);
      ShaHash = shaHashRef[0];
      byte[][] md5HashRef = new byte[1][];
      system.fpc_initialize_array_dynarr(md5HashRef, 0);
      md5HashRef[0] = Md5Hash;
      SBUtils.releaseArray(md5HashRef);
      Md5Hash = md5HashRef[0];
      byte[][] sslHashRef = new byte[1][];
      system.fpc_initialize_array_dynarr(sslHashRef, 0);
      sslHashRef[0] = SSLHash;
      SBUtils.releaseArray(sslHashRef);
      SSLHash = sslHashRef[0];
    };

    return result;
  }
  
  /**
   * Maps a one-byte hash id, read as unsigned, to an internal algorithm constant; ids outside 1 to
   * 6 map to 32767.
   */
  public static final int translateHashAlgorithm(byte hashAlgId)
  {
    int result = 0;
    short HAlg = (short)((hashAlgId & 255) & 255);
    
    if(HAlg == 1) 
      result = 28930;
    else if(HAlg == 2) 
      result = 28929;
    else if(HAlg == 3) 
      result = 28935;
    else if(HAlg == 4) 
      result = 28932;
    else if(HAlg == 5) 
      result = 28933;
    else if(HAlg == 6) 
      result = 28934;
    else 
      result = 32767;

    return result;
  }

  protected final void tls1Negotiate() 
  {
    // In DTLS the ClientHello goes into a flight that is opened before it and flushed after it.
    if (super.FUseDTLS) 
      dtlsInitFlight();

    tls1SendClientHello(false);  

    if (super.FUseDTLS) 
      dtlsFlushFlight();
  }

   
  protected final void tls1Init() 
  {

    if (!super.FUseDTLS)
    {

      // Picks the highest version enabled in FVersions: bit 0x10 gives 3.3, bit 8 gives 3.2,
      // otherwise 3.1.
      if((short)(super.FVersions & 0x10) == 16) 
      {
        super.FSSLVersion.Major = (byte)3;
        super.FSSLVersion.Minor = (byte)3;
        super.FVersion = 16;
      }
      else if((short)(super.FVersions & 8) == 8) 
      {
        super.FSSLVersion.Major = (byte)3;
        super.FSSLVersion.Minor = (byte)2;
        super.FVersion = 8;
      }
      else 
      {
        super.FSSLVersion.Major = (byte)3;
        super.FSSLVersion.Minor = (byte)1;
        super.FVersion = 4;
      };

    }
    else 
    {

      if((short)(getOptions() & 2) != 2)
      {
        // Unless option bit 2 is set, the version bytes are 0xFE 0xFF.
        super.FSSLVersion.Major = -(byte)2;
        super.FSSLVersion.Minor = -(byte)1;
      }
      else 
      {
        super.FSSLVersion.Major = 1;
        super.FSSLVersion.Minor = 0;
      };

      // The chosen DTLS version is also kept in FDTLSVersionID.
      FSSLVersion.fpcDeepCopy(FDTLSVersionID);
      super.FVersion = 8;
      FDTLSHelloVerifyRequestReceived = false;
    };

    tls1GetCipherSuites();
    FTLS1State = TSSL3State.st3Alone;
    FSSL3State = TSSL3State.st3Alone;
    FTLS1ClientSeqNum = 0;
    FTLS1ServerSeqNum = 0;
    FTLS1PrevClientSeqNum = 0;
    FByteHandshakeBufferIndex = 0;
    FHandshakeBufferToSecretIndex = 0;
    FByteBufferIndex = 0;
    // Reception starts by waiting for 5 bytes in the rsRecordHeaderWanted state.
    FByteBufferNeeded = 5;
    FKeyAvailable = false;
    // Any cookie from an earlier handshake is cleared.
    byte[][] dtlsCookieRef = new byte[][] { FDTLSCookie };
    SBUtils.setLength(dtlsCookieRef, 0);
    FDTLSCookie = dtlsCookieRef[0];
    FTLS1ClientEpoch = 0;
    FTLS1ServerEpoch = 0;
    FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
    FDTLSHandshakeMessageSeq = 0;
    // Starts at -1 so that no incoming handshake message has been counted yet.
    FDTLSIncomingHandshakeMessageSeq = -1;
  }
  
  protected final void tls1DeInit() 
  {
    // The session is marked closed before the close_notify alert is sent.
    FSessionClosed = true;
    tls1SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adCloseNotify);
  }

  protected void tls1SendDataOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Len, int Epoch, boolean Encrypted) 
  {
    // Encrypted selects between the encrypting send and the plain record-layer send; only the
    // first Len bytes of Buffer are passed on.
    if(!Encrypted) 
      tls1SendOnRecordLayer(ContentType, SBUtils.cloneArray(Buffer, 0, Len), Epoch);
    else 
    {
      tls1SendEncrypted(ContentType, SBUtils.cloneArray(Buffer, 0, Len), Epoch);
    };
  }

/**
 * Client side of the record layer. Each tls1SendOnRecordLayer overload wraps its payload in one
 * TLS or DTLS record header and passes it to doSend, or hands an oversize payload to
 * tls1SendFragmented.
 */

    protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Epoch)
    {
        byte[] TmpBuf = new byte[0];
        byte[][] TmpBufRef = new byte[1][];
        long SeqNum;

        SeqNum = 0;
        try
        {
            // In the states with ordinals 8 and 12 the size check is skipped, so the payload
            // always goes out as one record.
            switch (FTLS1State.fpcOrdinal())
            {

                case 8:
                    break;
                case 12:
                    break;
                default:
                    // A null Buffer counts as empty, here and below. With FSecureHandshake set, no
                    // split happens however long the payload is.
                    if (( ((Buffer != null) ? Buffer.length : 0) > FMaxFragmentLength) && !FSecureHandshake)
                    {
                        tls1SendFragmented(ContentType, Buffer, SBUtils.emptyArray(), SBUtils.emptyArray(), false, 0);
                        return;
                    }
                    break;
            }
            if (!FUseDTLS)
            {
                // TLS record header: content type, version, length
                TmpBufRef[0] = TmpBuf;
                // The TLS header takes 5 bytes and the payload follows at offset 5.
                SBUtils.setLength(TmpBufRef, ((Buffer != null) ? Buffer.length : 0) + 5);
                TmpBuf = TmpBufRef[0];
                // The first byte comes from SSL3ContentTypes indexed by the enum ordinal, so that
                // table must follow the order of TSSL3ContentType.
                TmpBuf[0] =(byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff);
                TmpBuf[1] = (byte) (FSSLVersion.Major & 0xff);
                TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xff);
                // The length is written as two bytes, most significant first, keeping only the low
                // 16 bits. For example, 300 bytes gives 0x01, 0x2C.
                TmpBuf[3] =(byte) ((((Buffer != null) ? Buffer.length : 0)) >>> 8 & 0xff);
                TmpBuf[4] =(byte) ((((Buffer != null) ? Buffer.length : 0)) & 0xff);
                SBUtils.sbMove(Buffer, 0, TmpBuf, 5, ((Buffer != null) ? Buffer.length : 0));
                doSend(TmpBuf);
            }
            else
            {
                // DTLS record header: content type, version, epoch, 48-bit sequence number, length
                if (FTLS1ClientEpoch != Epoch)
                    SeqNum = FTLS1PrevClientSeqNum;
                else
                    SeqNum = FTLS1ClientSeqNum;
                // SeqNum comes from the counter of the record's epoch: the current counter when
                // Epoch equals FTLS1ClientEpoch, the previous-epoch counter otherwise.
                TmpBufRef[0] = TmpBuf;
                // The DTLS header takes 13 bytes and the payload follows at offset 13.
                SBUtils.setLength(TmpBufRef, ((Buffer != null) ? Buffer.length : 0) + 13);
                TmpBuf = TmpBufRef[0];
                TmpBuf[0] =(byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff);
                TmpBuf[1] = (byte) (FSSLVersion.Major & 0xff);
                TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xff);
                // The epoch is written as two bytes, most significant first.
                TmpBuf[3] =(byte) ((Epoch >>> 8) & 0xff);
                TmpBuf[4] =(byte) (Epoch & 0xff);
                // Only the low 48 bits of SeqNum are written, most significant byte first. For
                // example, SeqNum 0x0102 gives 0x01, 0x02 in bytes 9 and 10, with zeros in bytes 5
                // to 8.
                TmpBuf[5] =(byte) (((int) (SeqNum >>> 40)) & 0xff);
                TmpBuf[6] =(byte) (((int) (SeqNum >>> 32)) & 0xff);
                TmpBuf[7] =(byte) (((int) (SeqNum >>> 24)) & 0xff);
                TmpBuf[8] =(byte) (((int) (SeqNum >>> 16)) & 0xff);
                TmpBuf[9] =(byte) (((int) (SeqNum >>> 8)) & 0xff);
                TmpBuf[10] =(byte) (((int) SeqNum) & 0xff);
                TmpBuf[11] = (byte) (((((Buffer != null) ? Buffer.length : 0)) >>> 8) & 0xff);
                TmpBuf[12] = (byte) (((((Buffer != null) ? Buffer.length : 0)) & 0xff));
                SBUtils.sbMove(Buffer, 0, TmpBuf, 13, ((Buffer != null) ? Buffer.length : 0));
                doSend(TmpBuf);
            }
            // The counter advances only after doSend returns, so a send that throws leaves it
            // unchanged. TLS puts no number on the wire, but its counter still advances once per
            // record.
            if (!FUseDTLS)
                FTLS1ClientSeqNum++;
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    FTLS1PrevClientSeqNum++;
                else
                    FTLS1ClientSeqNum++;
            }
        }
        finally
        {
            // This runs on every exit, including the early return after fragmenting, so the
            // scratch buffer is always released.
            TmpBufRef[0] = TmpBuf;
            SBUtils.releaseArray(TmpBufRef);
            TmpBuf = TmpBufRef[0];
        }
    }

    /**
     * Sends Buffer1 then Buffer2 as one record. The size limit applies to their combined length.
     */
    protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, int Epoch)
    {
        byte[] HeaderBuf = new byte[0];
        byte[][] HeaderBufRef = new byte[1][];
        int Len1;
        int Len2;
        int Index;
        long SeqNum;

        Len1 = 0;
        Len2 = 0;
        Index = 0;
        SeqNum = 0;
        try
        {
            // Null parts count as length 0 and contribute nothing to the record.
            Len1 = (Buffer1 != null) ? Buffer1.length : 0;
            Len2 = (Buffer2 !=null) ? Buffer2.length : 0;
            switch (FTLS1State.fpcOrdinal())
            {

                case 8:
                    break;
                case 12:
                    break;
                default:
                    if (((Len1 + Len2) > FMaxFragmentLength) && !FSecureHandshake)
                    {
                        tls1SendFragmented(ContentType, Buffer1, Buffer2,  SBUtils.emptyArray(), false, Epoch);
                        return;
                    }
                    break;
            }
            if (!FUseDTLS)
            {
                HeaderBufRef[0] = HeaderBuf;
                SBUtils.setLength(HeaderBufRef, 5);
                HeaderBuf = HeaderBufRef[0];
                HeaderBuf[0] = (byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff);
                HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xff);
                HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xff);
                HeaderBuf[3] = (byte) (((Len1 + Len2) >>> 8) & 0xff);
                HeaderBuf[4] = (byte) (((Len1 + Len2) & 0xff));
                Index = 5;
            }
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    SeqNum = FTLS1PrevClientSeqNum;
                else
                    SeqNum = FTLS1ClientSeqNum;
                HeaderBufRef[0] = HeaderBuf;
                SBUtils.setLength(HeaderBufRef, 13);
                HeaderBuf = HeaderBufRef[0];
                HeaderBuf[0] = (byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff);
                HeaderBuf[1] =(byte) (FSSLVersion.Major & 0xff);
                HeaderBuf[2] =(byte) (FSSLVersion.Minor & 0xff);
                HeaderBuf[3] = (byte) ((Epoch >>> 8) & 0xff);
                HeaderBuf[4] = (byte) (Epoch & 0xff);
                HeaderBuf[5] =(byte) (((int) (SeqNum >>> 40)) & 0xff);
                HeaderBuf[6] = (byte) (((int) (SeqNum >>> 32)) & 0xff);
                HeaderBuf[7] = (byte) (((int) (SeqNum >>> 24)) & 0xff);
                HeaderBuf[8] = (byte) (((int) (SeqNum >>> 16))  & 0xff);
                HeaderBuf[9] = (byte) (((int) (SeqNum >>> 8))  & 0xff);
                HeaderBuf[10] = (byte) (((int) SeqNum)  & 0xff);
                HeaderBuf[11] = (byte) (((Len1 + Len2) >>> 8)  & 0xff);
                HeaderBuf[12] = (byte) (((Len1 + Len2) & 0xff));
                Index = 13;
            }
            // Here the counter advances before the body is copied and sent, so a number is used up
            // even if doSend throws.
            if (!FUseDTLS)
                FTLS1ClientSeqNum++;
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    FTLS1PrevClientSeqNum++;
                else
                    FTLS1ClientSeqNum++;
            }
            HeaderBufRef[0] = HeaderBuf;
            // HeaderBuf.length is the header size at this point, so the record grows to header
            // plus both parts. For example, DTLS with parts of 10 and 20 bytes gives 43 bytes,
            // with Buffer2 starting at offset 23.
            SBUtils.setLength(HeaderBufRef, (Len1 + Len2) + ((HeaderBuf != null) ? HeaderBuf.length : 0));
            HeaderBuf = HeaderBufRef[0];
            SBUtils.sbMove(Buffer1, 0, HeaderBuf, Index, Len1);
            SBUtils.sbMove(Buffer2, 0, HeaderBuf, Index + Len1, Len2);
            doSend(HeaderBuf);
        }
        finally
        {
            HeaderBufRef[0] = HeaderBuf;
            SBUtils.releaseArray(HeaderBufRef);
            HeaderBuf = HeaderBufRef[0];
        }
    }

    /**
     * Three-part form. The record body is Buffer1, Buffer2 and Buffer3 in that order, and the size
     * limit applies to their sum.
     */
    protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, byte[] Buffer3, int Epoch)
    {
        byte[] HeaderBuf = new byte[0];
        byte[][] HeaderBufRef = new byte[1][];
        int Len1;
        int Len2;
        int Len3;
        int Index;
        long SeqNum;

        Len1 = 0;
        Len2 = 0;
        Len3 = 0;
        Index = 0;
        SeqNum = 0;
        try
        {
            Len1 = (Buffer1 != null) ? Buffer1.length : 0;
            Len2 = (Buffer2 != null) ? Buffer2.length : 0;
            Len3 = (Buffer3 != null) ? Buffer3.length : 0;
            switch (FTLS1State.fpcOrdinal())
            {
                case 8:
                    break;
                case 12:
                    break;
                default:
                    if ((Len3 + (Len1+ Len2)) > FMaxFragmentLength && !FSecureHandshake)
                    {
                        tls1SendFragmented(ContentType, Buffer1, Buffer2, Buffer3, false, Epoch);
                        return;
                    }
                    break;
            }
            if (!FUseDTLS)
            {
                HeaderBufRef[0] = HeaderBuf;
                SBUtils.setLength(HeaderBufRef, 5);
                HeaderBuf = HeaderBufRef[0];
                HeaderBuf[0] =(byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff);
                HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xff);
                HeaderBuf[2] =(byte) (FSSLVersion.Minor & 0xff);
                HeaderBuf[3] = (byte) (((Len3 + (Len1+ Len2)) >>> 8) & 0xff);
                HeaderBuf[4] = (byte) (((Len3 + (Len1+ Len2)) & 0xff));
                Index = 5;
            }
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    SeqNum = FTLS1PrevClientSeqNum;
                else
                    SeqNum = FTLS1ClientSeqNum;
                HeaderBufRef[0] = HeaderBuf;
                SBUtils.setLength(HeaderBufRef, 13);
                HeaderBuf = HeaderBufRef[0];
                HeaderBuf[0] = (byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff);
                HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xff);
                HeaderBuf[2] = (byte)(FSSLVersion.Minor & 0xff);
                HeaderBuf[3] = (byte) (((Epoch >>> 8) & 0xff));
                HeaderBuf[4] = (byte) (Epoch & 0xff);
                HeaderBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xff));
                HeaderBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xff));
                HeaderBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xff));
                HeaderBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xff));
                HeaderBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xff));
                HeaderBuf[10] = (byte) ((((int) SeqNum) & 0xff));
                HeaderBuf[11] = (byte) ((((Len3 + (Len1+ Len2)) >>> 8) & 0xff));
                HeaderBuf[12] = (byte) ((((Len3 + (Len1+ Len2)) & 0xff)));
                Index = 13;
            }
            // As in the two-part form, the counter advances before the copy and doSend.
            if (!FUseDTLS)
                FTLS1ClientSeqNum++;
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    FTLS1PrevClientSeqNum++;
                else
                    FTLS1ClientSeqNum++;
            }
            HeaderBufRef[0] = HeaderBuf;
            // For example, TLS with parts of 4, 8 and 16 bytes gives 33 bytes, with the parts at
            // offsets 5, 9 and 17.
            SBUtils.setLength(HeaderBufRef, (Index + Len1) + (Len2 + Len3));
            HeaderBuf = HeaderBufRef[0];
            SBUtils.sbMove(Buffer1, 0, HeaderBuf, Index, Len1);
            SBUtils.sbMove(Buffer2, 0, HeaderBuf, Index + Len1, Len2);
            SBUtils.sbMove(Buffer3, 0, HeaderBuf, Len2 + ((Index + Len1)), Len3);
            doSend(HeaderBuf);
        }
        finally
        {
            HeaderBufRef[0] = HeaderBuf;
            SBUtils.releaseArray(HeaderBufRef);
            HeaderBuf = HeaderBufRef[0];
        }
    }

    /**
     * Sends Len bytes of FOutBuffer starting at Offset as one record. Offset and Len must address
     * a slice within FOutBuffer.
     */
    protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, int Offset, int Len, int Epoch)
    {
        byte[] TmpBuf;
        byte[][] TmpBufRef = new byte[1][];
        long SeqNum;

        TmpBuf = new byte[0];
        SeqNum = 0;
        try
        {
            switch (FTLS1State.fpcOrdinal())
            {
                case 8:
                    break;
                case 12:
                    break;
                default:
                    if ((FMaxFragmentLength < Len) && !FSecureHandshake)
                    {
                        // tls1SendFragmented takes whole arrays, so the slice is first copied out
                        // of FOutBuffer.
                        TmpBufRef[0] = TmpBuf;
                        SBUtils.setLength(TmpBufRef, Len);
                        TmpBuf = TmpBufRef[0];
                        SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 0, Len);
                        tls1SendFragmented(ContentType, TmpBuf, SBUtils.emptyArray(), SBUtils.emptyArray(), false, 0);
                        return;
                    }
                    break;
            }
            if (!FUseDTLS)
            {
                TmpBufRef[0] = TmpBuf;
                SBUtils.setLength(TmpBufRef, Len + 5);
                TmpBuf = TmpBufRef[0];
                TmpBuf[0] = (byte)(SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff);
                TmpBuf[1] = (byte) (FSSLVersion.Major & 0xff);
                TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xff);
                TmpBuf[3] = (byte) ((Len >>> 8) & 0xff);
                TmpBuf[4] = (byte) ((Len & 0xff));
                // The counter advances before the copy and doSend. For TLS, only FTLS1ClientSeqNum
                // is used, whatever Epoch is.
                FTLS1ClientSeqNum = FTLS1ClientSeqNum + 1;
                SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 5, Len);
            }
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    SeqNum = FTLS1PrevClientSeqNum;
                else
                    SeqNum = FTLS1ClientSeqNum;
                TmpBufRef[0] = TmpBuf;
                SBUtils.setLength(TmpBufRef, Len + 13);
                TmpBuf = TmpBufRef[0];
                TmpBuf[0] =(byte)(SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff);
                TmpBuf[1] =(byte) (FSSLVersion.Major & 0xff);
                TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xff);
                TmpBuf[3] = (byte) ((Epoch >>> 8) & 0xff);
                TmpBuf[4] = (byte) (Epoch & 0xff);
                TmpBuf[5] =(byte) (((int) (SeqNum >>> 40)) & 0xff);
                TmpBuf[6] = (byte) (((int) (SeqNum >>> 32)) & 0xff);
                TmpBuf[7] = (byte) (((int) (SeqNum >>> 24)) & 0xff);
                TmpBuf[8] = (byte) (((int) (SeqNum >>> 16)) & 0xff);
                TmpBuf[9] = (byte) (((int) (SeqNum >>> 8)) & 0xff);
                TmpBuf[10] = (byte) (((int) SeqNum) & 0xff);
                TmpBuf[11] = (byte) ((Len >>> 8) & 0xff);
                TmpBuf[12] = (byte) ((Len & 0xff));
                // The DTLS counter for the record's epoch also advances before the payload is
                // copied and sent.
                if (FTLS1ClientEpoch != Epoch)
                    FTLS1PrevClientSeqNum = FTLS1PrevClientSeqNum + 1;
                else
                    FTLS1ClientSeqNum = FTLS1ClientSeqNum + 1;
                SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 13, Len);
            }
            doSend(TmpBuf);
        }
        finally
        {
            TmpBufRef[0] = TmpBuf;
            SBUtils.releaseArray(TmpBufRef);
            TmpBuf = TmpBufRef[0];
        }
    }

/**
 * Builds and sends the client side of TLS and DTLS handshakes. FOutBuffer is shared scratch space
 * that these methods fill at fixed offsets, so it must be large enough for the biggest
 * ClientHello.
 */

	/* protected */ protected final void tls1SendOnHandshakeLayer(TSSL3HandshakeType HandshakeType, byte[] Buffer) {
		byte[] TmpBuf = new byte[0];
		try
		{
			int offset = 0, Len = 0;
			if (super.FUseDTLS)
			{
				dtlsScheduleHandshakeMessage(HandshakeType, Buffer, 0, (Buffer != null)?Buffer.length:0);
			}
			else
			{
				offset = 5;
				Len = (Buffer != null)?Buffer.length:0;

				// The 4-byte header follows the 5-byte record header: type, then a 24-bit
				// big-endian length. For example, Len 300 gives 00 01 2C.
				FOutBuffer[offset] = (byte)((byte)((SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()]) & 0xff) & 0xff);
				FOutBuffer[offset + 1] = (byte)(((Len) >>> 16) & 0xff);
				FOutBuffer[offset + 2] = (byte)((byte)((byte)(Len >>> 8)  & 0xff) & 0xff);
				FOutBuffer[offset + 3] = (byte)((byte)((byte)(Len)  & 0xff) & 0xff);

				// This path passes only a length. Buffer is not copied into FOutBuffer, and
				// nothing is added to the handshake hash.
				if (HandshakeType.fpcOrdinal() == 9)
				{
					tls1SendEncrypted(TSSL3ContentType.ctHandshake, (Len + 4), 0);
				}
				else
				{
					if ((HandshakeType.fpcOrdinal() != 1) || (!super.FUseDTLS) || (((FDTLSCookie != null)?FDTLSCookie.length:0) != 0))
					{
						byte [][]TmpBufCopy = new byte[1][];
						system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
						TmpBufCopy[0] = TmpBuf;
						SBUtils.setLength(TmpBufCopy, 4);
						TmpBuf =TmpBufCopy[0];

						SBUtils.sbMove(FOutBuffer,offset, TmpBuf,0, 4);

						// The header is hashed before the body, in wire order.
						tls1AddToHash(TmpBuf);
						tls1AddToHash(Buffer);
					}
					else
					{
						byte [][]FClientHelloCacheCopy = new byte[1][];
						system.fpc_initialize_array_dynarr(FClientHelloCacheCopy, 0);
						FClientHelloCacheCopy[0] = FClientHelloCache;
						SBUtils.setLength(FClientHelloCacheCopy, Len);
						 FClientHelloCache= FClientHelloCacheCopy[0];

						SBUtils.sbMove(Buffer,0, FClientHelloCache,0, Len);
					}

					// Once FSecureHandshake is set, handshake messages go through the encrypted
					// path.
					if (!FSecureHandshake)
					{
						tls1SendOnRecordLayer(TSSL3ContentType.ctHandshake, TmpBuf, Buffer, 0);
					}
					else
					{
						tls1SendEncryptedHandshake(TmpBuf, Buffer, 0);
					}
				}
			}
		}
		finally { 
			
			 // The temporary header buffer is released on every exit, including exceptions.
			 byte [][]TmpBufCopy = new byte[1][];
			 system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
			 TmpBufCopy[0] = TmpBuf;
			 SBUtils.releaseArray(TmpBufCopy);
			 TmpBuf =TmpBufCopy[0];

		}
		return;
	}

	/* protected */ protected final void tls1SendFragmented(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, byte[] Buffer3, boolean Encrypted, int Epoch) {
		byte[] Buf = new byte[0];
		try
		{
			int Index = 0, Len = 0, ChunkLen = 0, Size1 = 0, Size2 = 0, Size3 = 0;
			Size1 = (Buffer1 != null)?Buffer1.length:0;
			Size2 = (Buffer2 != null)?Buffer2.length:0;
			Size3 = (Buffer3 != null)?Buffer3.length:0;
			// When the total exceeds FMaxFragmentLength, the three buffers are joined and cut into
			// records of at most that size. For example, 5000 bytes at 2048 go out as 2048, 2048
			// and 904.
			if ((Size1 + Size2 + Size3) > FMaxFragmentLength)
			{
				Len = Size1 + Size2 + Size3;
				byte [][]BufCopy = new byte[1][];
				system.fpc_initialize_array_dynarr(BufCopy, 0);
				BufCopy[0] = Buf;
				SBUtils.setLength(BufCopy, Len);
				Buf =BufCopy[0];

				SBUtils.sbMove(Buffer1,0, Buf,0, Size1);
				SBUtils.sbMove(Buffer2,0, Buf,Size1, Size2);
				SBUtils.sbMove(Buffer3,0, Buf,Size1 + Size2, Size3);
				Index = 0;

				while (Len > Index)
				{
					ChunkLen = SBUtils.min(Len - Index, FMaxFragmentLength);
					if (!Encrypted)
					{
						tls1SendOnRecordLayer(ContentType, SBUtils.cloneArray(Buf,Index, ChunkLen), Epoch);
					}
					else
					{
						tls1SendEncrypted(ContentType, SBUtils.cloneArray(Buf,Index, ChunkLen), Epoch);
					}

					Index += ChunkLen;
				}
			}
			else
			{
				// When the total fits, unencrypted data goes out as one record and encrypted data
				// as one record per non-empty buffer.
				if (!Encrypted)
				{
					// The overload is chosen by the last non-empty buffer, so empty buffers before
					// it are still passed.
					if (Size3 != 0)
					{
						tls1SendOnRecordLayer(ContentType, Buffer1, Buffer2, Buffer3, Epoch);
					}
					else
					{
						if (Size2 != 0)
						{
							tls1SendOnRecordLayer(ContentType, Buffer1, Buffer2, Epoch);
						}
						else
						{
							tls1SendOnRecordLayer(ContentType, Buffer1, Epoch);
						}

					}

				}
				else
				{
					if (Size1 > 0)
					{
						tls1SendEncrypted(ContentType, Buffer1, Epoch);
					}

					if (Size2 > 0)
					{
						tls1SendEncrypted(ContentType, Buffer2, Epoch);
					}

					if (Size3 > 0)
					{
						tls1SendEncrypted(ContentType, Buffer3, Epoch);
					}

				}

			}

		}
		finally { 
			 byte [][]BufCopy = new byte[1][];
			 system.fpc_initialize_array_dynarr(BufCopy, 0);
			 BufCopy[0] = Buf;
			 SBUtils.releaseArray(BufCopy);
			 Buf =BufCopy[0];
		}
		return;
	}

	/* protected */ protected final void tls1SendOnChangeCipherSpecLayer() {
		// The record payload starts after a 5-byte header, or after 13 bytes with DTLS.
		int Index = 0, Len = 0;
		if (!(super.FUseDTLS))
		{
			Index = 5;
		}
		else
		{
			Index = 5 + 8;
		}
		FTLS1State = TSSL3State.st3ClientChangeCipherSpecSent;
		if ((!FSecureHandshake) && (!(super.FUseDTLS)))
		{
			// All ones is -1 as a long, so one increment wraps it to 0.
			FTLS1ClientSeqNum = 0xFFFFFFFFFFFFFFFFL;
		}
		// The change cipher spec body is the single byte 1.
		FOutBuffer[0] = (byte)((byte)((byte)(1) & 0xff) & 0xff);
		if (!(super.FUseDTLS))
		{
			if (!FSecureHandshake)
			{
				tls1SendOnRecordLayer(TSSL3ContentType.ctChangeCipherSpec, SBUtils.getByteArrayFromByte((byte)((byte)((byte)(1) & 0xff) & 0xff)), 0);
			}
			else
			{
				FOutBuffer[Index] = (byte)((byte)(FOutBuffer[0] & 0xff) & 0xff);
				tls1SendEncrypted(TSSL3ContentType.ctChangeCipherSpec, 1, 0);
			}

		}
		else
		{
			// Without option bit 2 the DTLS message is that one byte. With the bit set, two more
			// bytes follow: 0 and the low byte of FDTLSHandshakeMessageSeq.
			if ((byte)((byte)(getOptions()) & 2) != 2)
			{
				Len = 1;
			}
			else
			{
				FOutBuffer[1] = (byte)(0);
				FOutBuffer[2] = (byte)((byte)(FDTLSHandshakeMessageSeq) & 0xff);
				Len = 3;
			}

			dtlsScheduleChangeCipherSpecMessage(FOutBuffer, 0, Len);
		}

		return;
	}

	/* protected */ protected final void tls1SendClientHello(boolean PreserveRandom) {
		byte[] TmpBuf = new byte[0];
		try
		{
			int idx = 0, SIDSize = 0, Dt = 0, ComprLen = 0, ExtensionLen = 0, CookieSize = 0, offset = 0, CSSectionLen = 0, SCSVLen = 0, SCSVIdx = 0;
			boolean IncludeRenegSCSV = false;
			boolean IncludeFallbackSCSV = false;
			boolean Found = false;

			IncludeFallbackSCSV = IncludeRenegSCSV = false;
			if ((((short)(getVersions() & 1)) == 0) && (((short)(getVersions() & 2)) == 0))
			{
				if ((super.FRenegotiationAttackPreventionMode.fpcOrdinal() - 1 ^ 0x80000000) >= -2147483646)// mode ordinal is neither 1 nor 2
				{
					FExtensions.getRenegotiationInfo().setEnabled(false);
				}
				else
				{
					FExtensions.getRenegotiationInfo().setEnabled(true);
					// On a first handshake renegotiation_info is empty and may be signaled by the
					// SCSV instead. Once FSecureHandshake is set, it carries FLastClientVerify.
					if (!FSecureHandshake)
					{
						FExtensions.getRenegotiationInfo().setInfo(SBUtils.emptyArray());
						if (FExtensions.getRenegotiationInfo().getUseSignalingCipherSuite())
						{
							IncludeRenegSCSV = true;
						}

					}
					else
					{
						FExtensions.getRenegotiationInfo().setInfo(FLastClientVerify);
					}

				}

			}

			if (((((short)(getVersions() & 1)) == 0)) && (((((short)(getVersions() & 8)) == 8) || (((short)(getVersions() & 16)) == 16)) && (((short)(getOptions() & 64)) != 64)))
			{
				FExtensions.getSignatureAlgorithms().enableAllSupported();
				FExtensions.getSignatureAlgorithms().setEnabled(true);
			}

			if (FExtensions.getFallbackConnection())
			{
				IncludeFallbackSCSV = true;
			}

			if (((FSRPUsername != null)?FSRPUsername.length():0) <= 0)
			{
				FExtensions.getSRP().setEnabled(false);
			}
			else
			{
				FExtensions.getSRP().setEnabled(true);
				FExtensions.getSRP().setName(FSRPUsername);
			}

			Found = false;
			idx = 0;
			do
			{
				if (getCipherSuite(SBSSLClient.TLS1Suites[idx]) && (SBSSLClient.TLS1SuitesExchanges[idx].fpcOrdinal() - 9 ^ 0x80000000) < -2147483642)// exchange ordinal in 9..14
				{
					Found = true;
					break;
				}

				++idx;
			}
			while (idx <= 228);
			// If no enabled suite in TLS1Suites[0..228] has one of those exchanges, the EC curve
			// and point extensions are left out.
			if (!Found)
			{
				FExtensions.getECCurves().setEnabled(false);
				FExtensions.getECPoints().setEnabled(false);
			}

			if (FSecureHandshake)
			{
				FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
			}

			if (!(super.FUseDTLS))
			{
				// The non-DTLS body starts at 9, after the 5-byte record header and the 4-byte
				// handshake header that tls1SendOnHandshakeLayer writes at 5..8. The body is
				// copied out of FOutBuffer below.
				offset = 9;
			}
			else
			{
				offset = 17;
			}

			FOutBuffer[offset] = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FOutBuffer[offset + 1] = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			FClientMaxVersion.Major = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FClientMaxVersion.Minor = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			if (!PreserveRandom)
			{
				// Bytes 4..31 are random. Bytes 0..3 receive the big-endian seconds count after
				// the loop.
				idx = 4;
				do
				{
					Dt = SBRandom.sbRndGenerate(0);
					FTLS1ClientRandom[idx] = (byte)((byte)(Dt) & 0xff);
					FOutBuffer[offset + 2 + idx] = (byte)((byte)(FTLS1ClientRandom[idx] & 0xff) & 0xff);
					++idx;
				}
				while (idx <= 31);
				Dt = SBSSLClient.getSecondsCount();
				FTLS1ClientRandom[0] = (byte)((byte)(Dt >>> 24) & 0xff);
				FTLS1ClientRandom[1] = (byte)((byte)(((Dt) >>> 16) & 0xff) & 0xff);
				FTLS1ClientRandom[2] = (byte)((byte)((byte)((Dt) >>> 8) & 0xff) & 0xff);
				FTLS1ClientRandom[3] = (byte)((byte)((byte)(Dt) & 0xff) & 0xff);

				SBUtils.sbMove(FTLS1ClientRandom,0, FOutBuffer,offset + 2, 4);
			}
			else
			{
				// Resends all 32 bytes of the earlier random unchanged.
				SBUtils.sbMove(FTLS1ClientRandom,0, FOutBuffer,offset + 2, 32);
			}

			SIDSize = 0;
			// A session ID is offered only when renegotiating. Its length goes into one byte, so
			// only the low 8 bits of the length are written.
			if (!FRenegotiating)
			{
				FOutBuffer[offset + 34] = (byte)(0);
			}
			else
			{
				FOutBuffer[offset + 34] = (byte)((byte)(((FTLS1SessionID != null)?FTLS1SessionID.length:0)) & 0xff);
				for (idx = 0; idx <= ((FTLS1SessionID != null)?FTLS1SessionID.length:0) - 1; ++idx)
				{
					FOutBuffer[offset + 35 + idx] = (byte)((byte)(FTLS1SessionID[idx] & 0xff) & 0xff);
				}
				SIDSize = (FTLS1SessionID != null)?FTLS1SessionID.length:0;
			}

			byte [][]FClientHelloCacheCopy = new byte[1][];
			system.fpc_initialize_array_dynarr(FClientHelloCacheCopy, 0);
			FClientHelloCacheCopy[0] = FClientHelloCache;
			// The cached hello is emptied before every new hello is built.
			SBUtils.setLength(FClientHelloCacheCopy, 0);
			 FClientHelloCache= FClientHelloCacheCopy[0];
			if (!(super.FUseDTLS))
			{
				CookieSize = 0;
			}
			else
			{
				CookieSize = (FDTLSCookie != null)?FDTLSCookie.length:0;
				FOutBuffer[offset + 35 + SIDSize] = (byte)(CookieSize & 0xFF);
				SBUtils.sbMove(FDTLSCookie,0, FOutBuffer,offset + 36 + SIDSize, CookieSize);
				// The extra 1 counts the cookie length byte, so every later offset skips it.
				// Without DTLS there is neither a length byte nor a cookie.
				++CookieSize;
			}

			SCSVLen = 0;
			if (IncludeRenegSCSV)
			{
				SCSVLen += 2;
			}

			if (IncludeFallbackSCSV)
			{
				SCSVLen += 2;
			}

			CSSectionLen = ((FTLS1CipherSuites != null)?FTLS1CipherSuites.length:0) << 1;
			FOutBuffer[offset + 35 + SIDSize + CookieSize] = (byte)((byte)(CSSectionLen + SCSVLen >>> 8) & 0xFF);
			FOutBuffer[offset + 36 + SIDSize + CookieSize] = (byte)((byte)((byte)(CSSectionLen + SCSVLen) & 0xff) & 0xff);

			for (idx = 0; idx <= ((FTLS1CipherSuites != null)?FTLS1CipherSuites.length:0) - 1; ++idx)
			{
				FOutBuffer[offset + 37 + (idx << 1) + SIDSize + CookieSize] = (byte)((byte)(FTLS1CipherSuites[idx].First & 0xff) & 0xff);
				FOutBuffer[offset + 37 + (idx << 1) + 1 + SIDSize + CookieSize] = (byte)((byte)(FTLS1CipherSuites[idx].Second & 0xff) & 0xff);
			}
			SCSVIdx = 0;
			if (IncludeRenegSCSV)
			{
				// Renegotiation signaling suite 0x00FF.
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize + SCSVIdx] = (byte)(0);
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize + SCSVIdx + 1] = (byte)(0xFF);
				SCSVIdx += 2;
			}

			if (IncludeFallbackSCSV)
			{
				// Fallback signaling suite 0x5600.
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize + SCSVIdx] = (byte)(86);
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize + SCSVIdx + 1] = (byte)(0);
				SCSVIdx += 2;
			}

			// From here on CSSectionLen also counts the SCSVs, so compression and extensions land
			// after them.
			CSSectionLen += SCSVIdx;
			// The null method 0 is always offered, and it comes last. ComprLen includes the list
			// length byte.
			if (!FCompressionAlgorithms[0])
			{
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize] = 2;
				FOutBuffer[offset + 37 + CSSectionLen + 1 + SIDSize + CookieSize] = (byte)((byte)((byte)(1) & 0xff) & 0xff);
				FOutBuffer[offset + 37 + CSSectionLen + 2 + SIDSize + CookieSize] = (byte)(0);
				ComprLen = 3;
			}
			else
			{
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize] = 1;
				FOutBuffer[offset + 37 + CSSectionLen + 1 + SIDSize + CookieSize] = (byte)(0);
				ComprLen = 2;
			}

			if ((!(((((short)(getVersions() & 1)) != 0)) || (((short)(getVersions() & 2)) != 0))) || (super.FUseDTLS))
			{
				ExtensionLen = 14336;

				// While the signaling suite is sent, the renegotiation_info extension is switched
				// off so the hello never carries both. It is switched back on after the extensions
				// are written.
				if (IncludeRenegSCSV)
				{
					FExtensions.getRenegotiationInfo().setEnabled(false);
				}

				if (FUseExtendedMasterSecret)
				{
					FExtensions.getExtendedMasterSecret().setEnabled(true);
				}

				doExtensionsPrepared();

				byte [][]TmpBufCopy = new byte[1][];
				system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
				TmpBufCopy[0] = TmpBuf;
				tls1WriteExtensions(TmpBufCopy);
				TmpBuf =TmpBufCopy[0];

				ExtensionLen = (TmpBuf != null)?TmpBuf.length:0;

				SBUtils.sbMove(TmpBuf,0, FOutBuffer,offset + 37 + CSSectionLen + ComprLen + SIDSize + CookieSize, ExtensionLen);
				if (IncludeRenegSCSV)
				{
					FExtensions.getRenegotiationInfo().setEnabled(true);
				}

			}
			else
			{
				ExtensionLen = 0;
			}

			// The state is set before the hello goes out, so it already reads as sent if sending
			// throws.
			FTLS1State = TSSL3State.st3ClientHelloSent;
			if (FSecureHandshake)
			{
				FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
			}

			byte [][]TmpBufCopy = new byte[1][];
			system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
			TmpBufCopy[0] = TmpBuf;
			// The body is 37 fixed bytes (2 version, 32 random, 1 session ID length, 2 suite-list
			// length) plus the variable parts. For example, 10 suites with the renegotiation SCSV,
			// no session ID, no cookie, one compression method and no extensions give 37 + 22 + 2
			// = 61.
			SBUtils.setLength(TmpBufCopy, 37 + CSSectionLen + ComprLen + SIDSize + CookieSize + ExtensionLen);
			TmpBuf =TmpBufCopy[0];

			SBUtils.sbMove(FOutBuffer,offset, TmpBuf,0, ((TmpBuf != null)?TmpBuf.length:0));
			tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);
		}
		finally { 
			 byte [][]TmpBufCopy = new byte[1][];
			 system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
			 TmpBufCopy[0] = TmpBuf;
			 SBUtils.releaseArray(TmpBufCopy);
			 TmpBuf =TmpBufCopy[0];
		}
		return;
	}
	
	
	protected final void tls1SendClientCertificate()
	{
		byte[] buf = new byte[0];
		byte[] tmp = new byte[0];
		int totalLen = 0, idx = 0, i1 = 0, pos = 0;
		TElSSLCertificateTypeHandler handler = null;
		TElKeyMaterial km = null;
		boolean b = false;
		TSBAlertDescription alert;
		byte[][] holder;
		
		try
		{
			// The certificate chain is sent when the peer's client certificate type extension is
			// disabled or its type ordinal is 0; ordinal 2 sends a raw key, and any other type
			// goes to a registered handler.
			if (!(FPeerExtensions.getClientCertificateType().getEnabled()) || FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() == 0)
			{
				// sending X.509 or SSL3 chain
				if (!FCertificateRequestReceived)
				{
					// SBUtils.setLength works through a one-element holder so it can replace the
					// array, and buf must be read back from holder[0] afterwards.
					holder = new byte[][]{buf};
					SBUtils.setLength(holder, 3);
					buf = holder[0];
					// empty chain
					buf[0] = 0;
					buf[1] = 0;
					buf[2] = 0;
					totalLen = 0;
					
					tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buf);
				}
				else
				{
					// The hash and signature algorithms come from the first certificate only; with
					// no certificates both fields keep their earlier values.
					if (FClientCertificates.getCount() > 0)
					{
						FClientCertHashAlgorithm = SBConstants.getHashAlgorithmBySigAlgorithm(FClientCertificates.getCertificate(0).getSignatureAlgorithm());
						
						// public key algorithm of the first certificate: 0 is RSA, 4 is DSA
						if (FClientCertificates.getCertificate(0).getPublicKeyAlgorithm() == 0)
						{
							FClientCertSigAlgorithm = TSBSignatureAlgorithm.saRSA;
						}
						else if (FClientCertificates.getCertificate(0).getPublicKeyAlgorithm() == 4)
						{
							FClientCertSigAlgorithm = TSBSignatureAlgorithm.saDSA;
						}
						else
						{
							FClientCertSigAlgorithm = TSBSignatureAlgorithm.saAnonymous;
						}
						
					}
					
					// Each entry adds its size plus a 3-byte length prefix. For certificates of
					// 1000 and 500 bytes, totalLen is 1506 and buf is 1509 bytes.
					for (i1 = 0; i1 <= (FClientCertificates.getCount() - 1); i1++)
					{
						totalLen += FClientCertificates.getCertificate(i1).getCertificateSize();
						totalLen += 3;
					}
					
					holder = new byte[][]{buf};
					SBUtils.setLength(holder, 3 + totalLen);
					buf = holder[0];
					
					pos = 0;
					// Lengths are written as 3 big-endian bytes, and only the low 24 bits are
					// kept. 1506 is written as 0x00 0x05 0xE2.
					buf[pos + 0] = (byte)((totalLen >>> 16) & 255);
					buf[pos + 1] = (byte)((totalLen >>> 8) & 255);
					buf[pos + 2] = (byte)((totalLen) & 255);
					pos += 3;
					
					for (i1 = 0; i1 <= (FClientCertificates.getCount() - 1); i1++)
					{
						// totalLen is reused for the size of each entry; the list total has
						// already been written.
						totalLen = FClientCertificates.getCertificate(i1).getCertificateSize();
						buf[pos + 0] = (byte)((totalLen >>> 16) & 255);
						buf[pos + 1] = (byte)((totalLen >>> 8) & 255);
						buf[pos + 2] = (byte)((totalLen) & 255);
						pos += 3;
						
						SBUtils.sbMove(FClientCertificates.getCertificate(i1).getCertificateBinary(), 0, buf, pos, totalLen);
						pos += totalLen;
					}
					
					tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buf);
				}
				
			}
			else if (FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() == 2)
			{
				// sending raw public key
				b = false;
				// Stays -1 if no stored key qualifies.
				FClientRawKeyIndex = -1;
				
				// The first qualifying key wins; the loop breaks after sending it.
				for (i1 = 0; i1 <= (FClientRawKeys.getCount() - 1); i1++)
				{
					km = FClientRawKeys.getKeys(i1);
					
					if (((km instanceof TElRSAKeyMaterial) || (km instanceof TElDSAKeyMaterial) 
						|| (km instanceof TElECKeyMaterial)) && ((TElPublicKeyMaterial)km).getPublicKey())
					{
						
						if (km.getAlgorithm() == 29697)
						{
							// RSA key
							if ((FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
									|| (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 7) 
									|| (FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 1))
							{
								b = true;
							}
						
						}
						else if (km.getAlgorithm() == 29698)
						{
							// DSA key
							if (FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 2)
							{
								b = true;
							}
						}
						else if ((km.getAlgorithm() == 29701) || (km.getAlgorithm() == 29702))
						{
							// EC key
							if ((FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() >= 9)
									&& (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() <= 10))
							{
								b = true;
							}
						}
						else
						{
							b = false;
						}
						
						if (b)
						{
							FClientRawKeyIndex = i1;
							// A null encoding is treated as zero length.
							tmp = writeSubjectPublicKeyInfo((TElPublicKeyMaterial) km );
							
							totalLen = tmp == null ? 0 : tmp.length;
							holder = new byte[][]{buf};
							// The outer length covers the inner 3-byte prefix plus the key. A
							// 294-byte key gives a 300-byte buf and an outer length of 297.
							SBUtils.setLength(holder, 3 + 3 + totalLen);
							buf = holder[0];
							
							// certificate list length
							buf[0] = (byte)((3 + totalLen >>> 16) & 255);
							buf[1] = (byte)((3 + totalLen >>> 8) & 255);
							buf[2] = (byte)((3 + totalLen) & 255);
							
							// key length
							buf[3] = (byte)((totalLen >>> 16) & 255);
							buf[4] = (byte)((totalLen >>> 8) & 255);
							buf[5] = (byte)((totalLen) & 255);
							
							// raw key itself
							SBUtils.sbMove(tmp, 0, buf, 6, totalLen);
							
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buf);
							
							break;
						}
					}
				}
				
				// If no key matched, no certificate message is sent; a fatal alert is sent, the
				// error is raised and the connection is closed.
				if (!b)
				{
					alert = TSBAlertDescription.adBadCertificate;
					
					sslSendAlert(TSBAlertLevel.alFatal, alert);
					
					doError(SBSSLCommon.convertToErrorCode(alert), true, false);
					
					doCloseConnection(TSBCloseReason.crError);
				}
				
			}
			else
			{
				handler = getCertTypeHandler(FPeerExtensions.getClientCertificateType().getCertType());
				if (handler != null)
				{
					holder = new byte[][]{tmp};
					idx = handler.getDataForRemote(FTLS1CurrentCipherSuite.Index, FTLS1CurrentCipherSuite.KeyExchangeAlgorithm, holder, 0);
					tmp = holder[0];
					
					// A result of -1 means the handler supplied no data.
					if (idx != -1)
					{
						totalLen = tmp == null ? 0 : tmp.length;
						holder = new byte[][]{buf};
						// The outer length 4 + totalLen covers the fixed byte 1 at offset 3 and
						// the 3-byte data length.
						SBUtils.setLength(holder, 3 + 4 + totalLen);
						buf = holder[0];
						buf[0] = (byte)((4 + totalLen >>> 16) & 255);
						buf[1] = (byte)((4 + totalLen >>> 8) & 255);
						buf[2] = (byte)((4 + totalLen) & 255);
						buf[3] = 1;
						buf[4] = (byte)((totalLen >>> 16) & 255);
						buf[5] = (byte)((totalLen >>> 8) & 255);
						buf[6] = (byte)((totalLen) & 255);
						
						SBUtils.sbMove(tmp, 0, buf, 7, totalLen);
						
						tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buf);
					}
					else
					{
						alert = TSBAlertDescription.adBadCertificate;
						
						sslSendAlert(TSBAlertLevel.alFatal, alert);
						
						doError(SBSSLCommon.convertToErrorCode(alert), true, false);
						
						doCloseConnection(TSBCloseReason.crError);
					}
				
				}
				else
				{
					alert = TSBAlertDescription.adBadCertificate;
					
					sslSendAlert(TSBAlertLevel.alFatal, alert);
					
					doError(SBSSLCommon.convertToErrorCode(alert), true, false);
					
					doCloseConnection(TSBCloseReason.crError);
				}
				
			}
		}
		finally
		{
			// This runs on every exit path, including the alert paths, and releases both working
			// buffers.
			holder = new byte[][]{buf};
			SBUtils.releaseArray(holder);
			buf = holder[0];
			holder = new byte[][]{tmp};
			SBUtils.releaseArray(holder);
			tmp = holder[0];
		}

	}

/**
 * Client side of the connection. This method builds and sends the ClientKeyExchange message and
 * leaves the premaster secret in the instance fields.
 */
	/**
	 * Chooses the key exchange by the ordinal of FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.
	 * FTLS1PreMasterSecret must already hold at least 48 bytes for ordinal 7 and the default
	 * branch. FOutBuffer must fit the largest body written, and the key material for the chosen
	 * exchange must be set.
	 */
	protected final void tls1SendClientKeyExchange() {
		TSBInteger Sz = new TSBInteger();
		byte[] TmpBuf = new byte[0];
		byte[] PSKKey = new byte[0];
		byte[] PSKIdentity = new byte[0];
		byte[] EncPMS = new byte[0];
		byte[] DecPMS = new byte[0];
		int i = 0, k = 0;
		int DataLen = 0;
		int KeyLen = 0;
		TElRSAPublicKeyCrypto Crypto = null;
		TElDHPublicKeyCrypto DHCrypto = null;
		TElSRPPublicKeyCrypto SRPCrypto = null;
		TElECDHPublicKeyCrypto ECCrypto = null;
		TElECKeyMaterial ECMaterial = null;
		int EncPMSLen = 0;
		int DecPMSLen = 0;
		int ModLen = 0;
		EncPMSLen = 0;
		DecPMSLen = 0;
		try
		{
			try
			{
				switch (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal())
				{
					case 8:
					{
						// SRP key exchange
						SRPCrypto = new TElSRPPublicKeyCrypto();
						try
						{
							SRPCrypto.setKeyMaterial(FSRPParams);
							// One-element arrays serve as by-reference parameters: the callee may
							// replace the array, so the element is read back afterward. The same
							// pattern surrounds every setLength and releaseArray call below.
							byte[][] keyParamHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(keyParamHolder, 0);
							byte[][] keyParamRef = keyParamHolder;
							keyParamRef[0] = EncPMS;
							SRPCrypto.getClientKeyParam(FSRPUsername, FSRPPassword, keyParamRef);
							EncPMS = keyParamRef[0];
							EncPMSLen = EncPMS != null ? EncPMS.length : 0;
						}
						finally
						{
							Object[] cryptoRef = new Object[1];
							cryptoRef[0] = SRPCrypto;
							SBUtils.freeAndNil(cryptoRef);
							SRPCrypto = (TElSRPPublicKeyCrypto) cryptoRef[0];
						}

						// The SRP body is a two-byte big-endian length followed by the client
						// parameter. A 256-byte parameter gives 01 00 plus the data, 258 bytes
						// sent.
						FOutBuffer[9] = (byte)((EncPMSLen >>> 8) & 0xff);
						FOutBuffer[10] = (byte)((EncPMSLen) & 0xff);
						SBUtils.sbMove(EncPMS, 0, FOutBuffer, 11, EncPMSLen);
						byte[][] tmpHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder, 0);
						byte[][] tmpRef = tmpHolder;
						tmpRef[0] = TmpBuf;
						SBUtils.setLength(tmpRef, EncPMSLen + 2);
						TmpBuf = tmpRef[0];
						SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
						tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
					}
					break;
					case 5:
					case 6:
					case 7:
					case 14:
					{
						// PSK-based key exchanges
						byte[][] identityHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(identityHolder, 0);
						byte[][] identityRef = identityHolder;
						identityRef[0] = PSKIdentity;
						// requestKey takes the server's identity hint and fills PSKIdentity
						// through the holder.
						PSKKey = requestKey(FPSKIdentityHint, identityRef);
						PSKIdentity = identityRef[0];
						// A null or empty key aborts the handshake with a fatal handshake-failure
						// alert, an error report and a close. The finally block below still
						// releases the locals.
						if ((PSKKey != null ? PSKKey.length : 0) == 0)
						{
							tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
							doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
							doCloseConnection(TSBCloseReason.crError);
							return;
						}

						if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 5)
						{
							// The premaster for this ordinal is the length, that many zero bytes,
							// the length again, then the key. With a 16-byte key this gives 00 10,
							// sixteen 00s, 00 10, then the key: (16 << 1) + 4 = 36 bytes.
							DataLen = PSKKey != null ? PSKKey.length : 0;
							byte[][] secretHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(secretHolder, 0);
							byte[][] secretRef = secretHolder;
							secretRef[0] = FTLS1PSKPreMasterSecret;
							SBUtils.setLength(secretRef, (DataLen << 1) + 4);
							FTLS1PSKPreMasterSecret = secretRef[0];
							FTLS1PSKPreMasterSecret[0] = (byte)((DataLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[1] = (byte)((DataLen) & 0xff);
							SBUtils.fillChar(FTLS1PSKPreMasterSecret, DataLen, (byte)0, 2);
							FTLS1PSKPreMasterSecret[DataLen + 2] = (byte)((FTLS1PSKPreMasterSecret[0]) & 0xff);
							FTLS1PSKPreMasterSecret[DataLen + 3] = (byte)((FTLS1PSKPreMasterSecret[1]) & 0xff);
							SBUtils.sbMove(PSKKey, 0, FTLS1PSKPreMasterSecret, DataLen + 4, DataLen);
							DataLen = PSKIdentity != null ? PSKIdentity.length : 0;
							// The body carries only the identity with a two-byte length; the key
							// itself never goes on the wire.
							FOutBuffer[9] = (byte)((DataLen >>> 8) & 0xff);
							FOutBuffer[10] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKIdentity, 0, FOutBuffer, 11, DataLen);
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							SBUtils.setLength(tmpRef, DataLen + 2);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, DataLen + 2);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 7)
						{
							// This branch stamps FSSLVersion into the first two bytes, while the
							// default branch below uses FClientMaxVersion.
							FTLS1PreMasterSecret[0] = (byte)(FSSLVersion.Major & 0xff);
							FTLS1PreMasterSecret[1] = (byte)(FSSLVersion.Minor & 0xff);
							for (i = 2; i <= 47; i++)
								FTLS1PreMasterSecret[i] = (byte)((SBRandom.sbRndGenerate(255) + 1) & 0xff);
							DataLen = PSKKey != null ? PSKKey.length : 0;
							Crypto = new TElRSAPublicKeyCrypto();
							try
							{
								Crypto.setKeyMaterial(FRSAParams);
								Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
								EncPMSLen = 0;
								// The first encrypt call gets a zero-length output and only yields
								// the size needed. The buffer is then sized and the call repeated
								// to produce the ciphertext. Every encrypt, decrypt and savePublic
								// call below uses the same two-pass pattern.
								EncPMSLen = Crypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								byte[][] encHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(encHolder, 0);
								byte[][] encRef = encHolder;
								encRef[0] = EncPMS;
								SBUtils.setLength(encRef, EncPMSLen);
								EncPMS = encRef[0];
								EncPMSLen = Crypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = Crypto;
								SBUtils.freeAndNil(cryptoRef);
								Crypto = (TElRSAPublicKeyCrypto) cryptoRef[0];
							}
							byte[][] secretHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(secretHolder, 0);
							byte[][] secretRef = secretHolder;
							secretRef[0] = FTLS1PSKPreMasterSecret;
							// The layout is 00 30, the 48-byte secret, a two-byte key length, then
							// the key. A 16-byte key gives 52 + 16 = 68 bytes.
							SBUtils.setLength(secretRef, 52 + DataLen);
							FTLS1PSKPreMasterSecret = secretRef[0];
							FTLS1PSKPreMasterSecret[0] = 0;
							FTLS1PSKPreMasterSecret[1] = 48;
							SBUtils.sbMove(FTLS1PreMasterSecret, 0, FTLS1PSKPreMasterSecret, 2, 48);
							FTLS1PSKPreMasterSecret[50] = (byte)((DataLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[51] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKKey, 0, FTLS1PSKPreMasterSecret, 52, DataLen);
							DataLen = PSKIdentity != null ? PSKIdentity.length : 0;
							FOutBuffer[9] = (byte)((DataLen >>> 8) & 0xff);
							FOutBuffer[10] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKIdentity, 0, FOutBuffer, 11, DataLen);
							// The body is the identity length and identity, then the ciphertext
							// length and ciphertext. TmpBuf holds 4 + identity + ciphertext bytes.
							FOutBuffer[DataLen + 11] = (byte)((EncPMSLen >>> 8) & 0xff);
							FOutBuffer[DataLen + 12] = (byte)((EncPMSLen) & 0xff);
							SBUtils.sbMove(EncPMS, 0, FOutBuffer, DataLen + 13, EncPMSLen);
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							SBUtils.setLength(tmpRef, DataLen + EncPMSLen + 4);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 6)
						{
							byte[][] randomHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(randomHolder, 0);
							byte[][] randomRef = randomHolder;
							randomRef[0] = TmpBuf;
							// These 48 random bytes are the input to both DH calls. Encrypt yields
							// the value sent, and decrypt yields the shared value kept in DecPMS.
							SBUtils.setLength(randomRef, 48);
							TmpBuf = randomRef[0];
							SBRandom.sbRndGenerate(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							DHCrypto = new TElDHPublicKeyCrypto();
							try
							{
								DHCrypto.setKeyMaterial(FDHParams);
								DHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
								EncPMSLen = 0;
								EncPMSLen = DHCrypto.encrypt(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0, EncPMS, 0, EncPMSLen);
								byte[][] encHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(encHolder, 0);
								byte[][] encRef = encHolder;
								encRef[0] = EncPMS;
								SBUtils.setLength(encRef, EncPMSLen);
								EncPMS = encRef[0];
								EncPMSLen = DHCrypto.encrypt(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0, EncPMS, 0, EncPMSLen);
								DecPMSLen = 0;
								DecPMSLen = DHCrypto.decrypt(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0, DecPMS, 0, DecPMSLen);
								byte[][] decHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(decHolder, 0);
								byte[][] decRef = decHolder;
								decRef[0] = DecPMS;
								SBUtils.setLength(decRef, DecPMSLen);
								DecPMS = decRef[0];
								DecPMSLen = DHCrypto.decrypt(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0, DecPMS, 0, DecPMSLen);
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = DHCrypto;
								SBUtils.freeAndNil(cryptoRef);
								DHCrypto = (TElDHPublicKeyCrypto) cryptoRef[0];
							}
							// skip leading zero bytes of the shared secret
							k = 0;
							// k ends at the count of leading zero bytes, and the copy below starts
							// at k. For 128 bytes beginning 00 00, k is 2 and 126 bytes are kept.
							while ((DecPMS[k] == 0) && (k < DecPMSLen))
								k++;
							DecPMSLen -= k;
							KeyLen = PSKKey != null ? PSKKey.length : 0;
							byte[][] secretHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(secretHolder, 0);
							byte[][] secretRef = secretHolder;
							secretRef[0] = FTLS1PSKPreMasterSecret;
							// The premaster is a two-byte length, the trimmed shared value, a
							// two-byte key length, then the key.
							SBUtils.setLength(secretRef, DecPMSLen + 4 + KeyLen);
							FTLS1PSKPreMasterSecret = secretRef[0];
							FTLS1PSKPreMasterSecret[0] = (byte)((DecPMSLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[1] = (byte)((DecPMSLen) & 0xff);
							SBUtils.sbMove(DecPMS, k, FTLS1PSKPreMasterSecret, 2, DecPMSLen);
							FTLS1PSKPreMasterSecret[DecPMSLen + 2] = (byte)((KeyLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[DecPMSLen + 3] = (byte)((KeyLen) & 0xff);
							SBUtils.sbMove(PSKKey, 0, FTLS1PSKPreMasterSecret, DecPMSLen + 4, KeyLen);
							DataLen = PSKIdentity != null ? PSKIdentity.length : 0;
							FOutBuffer[9] = (byte)((DataLen >>> 8) & 0xff);
							FOutBuffer[10] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKIdentity, 0, FOutBuffer, 11, DataLen);
							FOutBuffer[DataLen + 11] = (byte)((EncPMSLen >>> 8) & 0xff);
							FOutBuffer[DataLen + 12] = (byte)((EncPMSLen) & 0xff);
							SBUtils.sbMove(EncPMS, 0, FOutBuffer, DataLen + 13, EncPMSLen);
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							// TmpBuf is reused here, and its random bytes are overwritten by the
							// body copied from FOutBuffer.
							SBUtils.setLength(tmpRef, DataLen + 4 + EncPMSLen);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 14)
						{
							ECCrypto = new TElECDHPublicKeyCrypto();
							try
							{
								// A fresh key is generated from FECParams on FECCurve. Decrypt
								// with the peer's FECKey yields the shared secret, and savePublic
								// yields the point that is sent.
								ECMaterial = new TElECKeyMaterial();
								ECCrypto.setKeyMaterial(ECMaterial);
								try
								{
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).assign(FECParams);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).setCurve(FECCurve);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).generate();
									DecPMSLen = 0;
									DecPMSLen = ECCrypto.decrypt(FECKey, 0, FECKey != null ? FECKey.length : 0, FTLS1ECPreMasterSecret, 0, DecPMSLen);
									byte[][] ecSecretHolder = new byte[1][];
									system.fpc_initialize_array_dynarr(ecSecretHolder, 0);
									byte[][] ecSecretRef = ecSecretHolder;
									ecSecretRef[0] = FTLS1ECPreMasterSecret;
									SBUtils.setLength(ecSecretRef, DecPMSLen);
									FTLS1ECPreMasterSecret = ecSecretRef[0];
									DecPMSLen = ECCrypto.decrypt(FECKey, 0, FECKey != null ? FECKey.length : 0, FTLS1ECPreMasterSecret, 0, DecPMSLen);
									TSBInteger.assign(0).fpcDeepCopy(Sz);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).savePublic(EncPMS, 0, Sz);
									byte[][] encHolder = new byte[1][];
									system.fpc_initialize_array_dynarr(encHolder, 0);
									byte[][] encRef = encHolder;
									encRef[0] = EncPMS;
									SBUtils.setLength(encRef, TSBInteger.assign(Sz));
									EncPMS = encRef[0];
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).savePublic(EncPMS, 0, Sz);
									EncPMSLen = TSBInteger.assign(Sz);
								}
								finally
								{
									// This inner finally frees the key material before the outer
									// one frees the crypto object that refers to it.
									Object[] materialRef = new Object[1];
									materialRef[0] = ECMaterial;
									SBUtils.freeAndNil(materialRef);
									ECMaterial = (TElECKeyMaterial) materialRef[0];
								}
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = ECCrypto;
								SBUtils.freeAndNil(cryptoRef);
								ECCrypto = (TElECDHPublicKeyCrypto) cryptoRef[0];
							}
							// Trimming works on a copy, so FTLS1ECPreMasterSecret keeps its
							// full-length bytes and only the copy is released at the end.
							DecPMS = SBUtils.cloneArray(FTLS1ECPreMasterSecret);
							// skip leading zero bytes of the shared secret
							k = 0;
							while ((DecPMS[k] == 0) && (k < DecPMSLen))
							{
								k++;
							}
							DecPMSLen -= k;
							KeyLen = PSKKey != null ? PSKKey.length : 0;
							byte[][] secretHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(secretHolder, 0);
							byte[][] secretRef = secretHolder;
							secretRef[0] = FTLS1PSKPreMasterSecret;
							SBUtils.setLength(secretRef, DecPMSLen + 4 + KeyLen);
							FTLS1PSKPreMasterSecret = secretRef[0];
							FTLS1PSKPreMasterSecret[0] = (byte)((DecPMSLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[1] = (byte)((DecPMSLen) & 0xff);
							SBUtils.sbMove(DecPMS, k, FTLS1PSKPreMasterSecret, 2, DecPMSLen);
							FTLS1PSKPreMasterSecret[DecPMSLen + 2] = (byte)((KeyLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[DecPMSLen + 3] = (byte)((KeyLen) & 0xff);
							SBUtils.sbMove(PSKKey, 0, FTLS1PSKPreMasterSecret, DecPMSLen + 4, KeyLen);
							DataLen = PSKIdentity != null ? PSKIdentity.length : 0;
							FOutBuffer[9] = (byte)((DataLen >>> 8) & 0xff);
							FOutBuffer[10] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKIdentity, 0, FOutBuffer, 11, DataLen);
							// Unlike the other PSK bodies, the point length here is a single byte,
							// so points are limited to 255 bytes. TmpBuf holds identity + 3 +
							// point bytes.
							FOutBuffer[DataLen + 11] = (byte)((EncPMSLen) & 0xff);
							SBUtils.sbMove(EncPMS, 0, FOutBuffer, DataLen + 12, EncPMSLen);
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							SBUtils.setLength(tmpRef, DataLen + 3 + EncPMSLen);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
						}
					}
					break;
					default:
					{
						// Every non-PSK, non-SRP exchange fills this 48-byte secret: two version
						// bytes, then 46 random bytes. The EC branch below does not use it.
						FTLS1PreMasterSecret[0] = (byte)(FClientMaxVersion.Major & 0xff);
						FTLS1PreMasterSecret[1] = (byte)(FClientMaxVersion.Minor & 0xff);
						for (i = 2; i <= 47; i++)
							FTLS1PreMasterSecret[i] = (byte)((SBRandom.sbRndGenerate(254) + 1) & 0xff);

						if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
						{
							Crypto = new TElRSAPublicKeyCrypto();
							try
							{
								Crypto.setKeyMaterial(FRSAParams);
								Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
								EncPMSLen = 0;
								EncPMSLen = Crypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								byte[][] encHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(encHolder, 0);
								byte[][] encRef = encHolder;
								encRef[0] = EncPMS;
								SBUtils.setLength(encRef, EncPMSLen);
								EncPMS = encRef[0];
								EncPMSLen = Crypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								// Unless the FOptions bit with value 4 is set, a ciphertext
								// shorter than the RSA modulus is left-padded with zeros to the
								// modulus length.
								if (!((FOptions & 4) != 0))
								{
									byte[] publicModulus = FRSAParams.getPublicModulus();
									ModLen = publicModulus != null ? publicModulus.length : 0;
									if (ModLen > EncPMSLen)
									{
										// left-pad the encrypted secret with zeros up to the modulus length
										byte[][] padHolder = new byte[1][];
										system.fpc_initialize_array_dynarr(padHolder, 0);
										byte[][] padRef = padHolder;
										padRef[0] = EncPMS;
										SBUtils.setLength(padRef, ModLen);
										EncPMS = padRef[0];
										// The move must come before the fill, because the fill
										// area overlaps the start of the unpadded ciphertext. For
										// example, with a 256-byte modulus and a 255-byte
										// ciphertext, the bytes shift to offset 1 and byte 0 is
										// zeroed.
										SBUtils.sbMove(EncPMS, 0, EncPMS, ModLen - EncPMSLen, EncPMSLen);
										SBUtils.fillChar(EncPMS, ModLen - EncPMSLen, (byte)0, 0);
										EncPMSLen = ModLen;
									}
								}
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = Crypto;
								SBUtils.freeAndNil(cryptoRef);
								Crypto = (TElRSAPublicKeyCrypto) cryptoRef[0];
							}
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)
						{
							DHCrypto = new TElDHPublicKeyCrypto();
							try
							{
								DHCrypto.setKeyMaterial(FDHParams);
								DHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
								EncPMSLen = 0;
								EncPMSLen = DHCrypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								byte[][] encHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(encHolder, 0);
								byte[][] encRef = encHolder;
								encRef[0] = EncPMS;
								SBUtils.setLength(encRef, EncPMSLen);
								EncPMS = encRef[0];
								EncPMSLen = DHCrypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								DecPMSLen = 0;
								DecPMSLen = DHCrypto.decrypt(FTLS1PreMasterSecret, 0, 48, DecPMS, 0, DecPMSLen);
								byte[][] decHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(decHolder, 0);
								byte[][] decRef = decHolder;
								decRef[0] = DecPMS;
								SBUtils.setLength(decRef, DecPMSLen);
								DecPMS = decRef[0];
								DecPMSLen = DHCrypto.decrypt(FTLS1PreMasterSecret, 0, 48, DecPMS, 0, DecPMSLen);
								byte[][] dhSecretHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(dhSecretHolder, 0);
								byte[][] dhSecretRef = dhSecretHolder;
								dhSecretRef[0] = FTLS1DHPreMasterSecret;
								SBUtils.setLength(dhSecretRef, DecPMSLen);
								FTLS1DHPreMasterSecret = dhSecretRef[0];
								SBUtils.sbMove(DecPMS, 0, FTLS1DHPreMasterSecret, 0, DecPMSLen);
								// The DH shared value is kept here without leading zeros. EncPMS
								// is what gets sent, through the common two-byte-length tail
								// below.
								FTLS1DHPreMasterSecret = SBUtils.trimLeadingZeros(FTLS1DHPreMasterSecret);
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = DHCrypto;
								SBUtils.freeAndNil(cryptoRef);
								DHCrypto = (TElDHPublicKeyCrypto) cryptoRef[0];
							}
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 13
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 10
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 12
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 11
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 9)
						{
							ECCrypto = new TElECDHPublicKeyCrypto();
							try
							{
								ECMaterial = new TElECKeyMaterial();
								ECCrypto.setKeyMaterial(ECMaterial);
								try
								{
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).assign(FECParams);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).setCurve(FECCurve);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).generate();
									DecPMSLen = 0;
									DecPMSLen = ECCrypto.decrypt(FECKey, 0, FECKey != null ? FECKey.length : 0, FTLS1ECPreMasterSecret, 0, DecPMSLen);
									byte[][] ecSecretHolder = new byte[1][];
									system.fpc_initialize_array_dynarr(ecSecretHolder, 0);
									byte[][] ecSecretRef = ecSecretHolder;
									ecSecretRef[0] = FTLS1ECPreMasterSecret;
									SBUtils.setLength(ecSecretRef, DecPMSLen);
									FTLS1ECPreMasterSecret = ecSecretRef[0];
									DecPMSLen = ECCrypto.decrypt(FECKey, 0, FECKey != null ? FECKey.length : 0, FTLS1ECPreMasterSecret, 0, DecPMSLen);
									TSBInteger.assign(0).fpcDeepCopy(Sz);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).savePublic(EncPMS, 0, Sz);
									byte[][] encHolder = new byte[1][];
									system.fpc_initialize_array_dynarr(encHolder, 0);
									byte[][] encRef = encHolder;
									encRef[0] = EncPMS;
									SBUtils.setLength(encRef, TSBInteger.assign(Sz));
									EncPMS = encRef[0];
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).savePublic(EncPMS, 0, Sz);
									EncPMSLen = TSBInteger.assign(Sz);
								}
								finally
								{
									Object[] materialRef = new Object[1];
									materialRef[0] = ECMaterial;
									SBUtils.freeAndNil(materialRef);
									ECMaterial = (TElECKeyMaterial) materialRef[0];
								}
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = ECCrypto;
								SBUtils.freeAndNil(cryptoRef);
								ECCrypto = (TElECDHPublicKeyCrypto) cryptoRef[0];
							}
							// The EC point gets a one-byte length prefix, or no prefix at all when
							// nothing was produced. For example, a 65-byte point sends 66 bytes.
							if (EncPMSLen <= 0)
								k = 0;
							else
							{
								FOutBuffer[9] = (byte)((EncPMSLen) & 0xff);
								k = 1;
							}
							SBUtils.sbMove(EncPMS, 0, FOutBuffer, k + 9, EncPMSLen);
							k += EncPMSLen;
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							SBUtils.setLength(tmpRef, k);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
							// Returns early because this body is already sent, and the common tail
							// below would send a second message.
							return;
						}

						// This common tail serves RSA and DH: a two-byte length then EncPMS,
						// EncPMSLen + 2 bytes in all.
						FOutBuffer[9] = (byte)((EncPMSLen >>> 8) & 0xff);
						FOutBuffer[10] = (byte)((EncPMSLen) & 0xff);
						SBUtils.sbMove(EncPMS, 0, FOutBuffer, 11, EncPMSLen);
						byte[][] tmpHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder, 0);
						byte[][] tmpRef = tmpHolder;
						tmpRef[0] = TmpBuf;
						SBUtils.setLength(tmpRef, EncPMSLen + 2);
						TmpBuf = tmpRef[0];
						SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
						tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
					}
					break;
				}
			}
			catch (Exception e)
			{
				// Exceptions the default handler claims are rethrown. All others end the
				// connection with an internal-error alert, and execution then continues to the
				// snapshot below.
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInternalError);
				doError(73732, true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
			// Runs after the send and copies the first FByteHandshakeBufferIndex bytes of the
			// handshake buffer into FHandshakeBufferToSecret, so that buffer must be at least this
			// long.
			FHandshakeBufferToSecretIndex = FByteHandshakeBufferIndex;
			for (int index = 0, last = FHandshakeBufferToSecretIndex - 1; index <= last; index++)
			{
				FHandshakeBufferToSecret[index] = (byte)(FByteHandshakeBuffer[index] & 0xff);
			}
		}
		finally
		{
			// Only locals are released here; the premaster-secret fields filled above stay on the
			// instance.
			byte[][] pskKeyHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(pskKeyHolder, 0);
			byte[][] pskKeyRef = pskKeyHolder;
			pskKeyRef[0] = PSKKey;
			SBUtils.releaseArray(pskKeyRef);
			PSKKey = pskKeyRef[0];
			byte[][] pskIdentityHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(pskIdentityHolder, 0);
			byte[][] pskIdentityRef = pskIdentityHolder;
			pskIdentityRef[0] = PSKIdentity;
			SBUtils.releaseArray(pskIdentityRef);
			PSKIdentity = pskIdentityRef[0];
			byte[][] encPMSHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(encPMSHolder, 0);
			byte[][] encPMSRef = encPMSHolder;
			encPMSRef[0] = EncPMS;
			SBUtils.releaseArray(encPMSRef);
			EncPMS = encPMSRef[0];
			byte[][] decPMSHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(decPMSHolder, 0);
			byte[][] decPMSRef = decPMSHolder;
			decPMSRef[0] = DecPMS;
			SBUtils.releaseArray(decPMSRef);
			DecPMS = decPMSRef[0];
			byte[][] tmpBufHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBufHolder, 0);
			byte[][] tmpBufRef = tmpBufHolder;
			tmpBufRef[0] = TmpBuf;
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}
	}

/**
 * Client side of the connection; the method below builds and sends the CertificateVerify handshake
 * message.
 */


    /**
     * Signs a digest of every handshake byte sent or received so far,
     * FByteHandshakeBuffer[0..FByteHandshakeBufferIndex), with the client's private key. The body
     * is staged in FOutBuffer from index 9 and then copied out and sent. When FVersion is 16 the
     * layout is [hash id][signature kind][2-byte big-endian length][signature]. Otherwise it is
     * [2-byte length][signature]. Lookup or hashing failures send a fatal alert and close the
     * connection before anything is sent.
     */
    protected final void tls1SendCertificateVerify() {
        TSBSSLClientTls1SendCertificateVerifyVars nestedVars = new TSBSSLClientTls1SendCertificateVerifyVars();
        byte[] Digest;
        byte[] MD128;
        byte[] MD160;
        byte[] TmpBuf;
        byte[] Sig;
        int J;
        TElX509Certificate Cert;
        TElKeyMaterial Key = null;
        boolean CertURLUsed;
        TElRSAPublicKeyCrypto Crypto;
        TElDSAPublicKeyCrypto DSACrypto;
        int SigLen = 0;
        TElRSAKeyMaterial KeyMaterial;
        TElDSAKeyMaterial DSAKeyMaterial;
        TElECKeyMaterial ECKeyMaterial;
        TElECDSAPublicKeyCrypto ECCrypto;
        TElSSLCertificateTypeHandler FCertHandler;
        boolean FX509;
        boolean FRawKey;
        int HashAlg;
        TElHashFunction HashFunc;
        int DigestOfs;
        int DigestLen;
        int SigOfs;
        nestedVars.self = this;
        SigOfs = 0;
        Digest = new byte[0];
        MD128 = new byte[0];
        MD160 = new byte[0];
        TmpBuf = new byte[0];
        Sig = new byte[0];
        try {
            // Replaced only when FVersion is 16. The other path keeps this initial value, and the
            // EC branch still passes it to setHashAlgorithm.
            HashAlg = 32767;
            Sig = SBUtils.emptyArray();
            // we send hash + sign of all messages up to CertificateVerify
            if (nestedVars.self.FVersion == 16) {
                // When the signature algorithm ordinal is 2, the hash is fixed to the same id the
                // DSA branches write at index 9.
                if (nestedVars.self.FClientCertSigAlgorithm.fpcOrdinal() != 2) {
                    HashAlg = chooseHashAlgorithm(nestedVars, nestedVars.self.FClientCertHashAlgorithm);
                } else {
                    HashAlg = 28929;
                }
                try {
                    HashFunc = new TElHashFunction(HashAlg, (TElCustomCryptoProvider) null);
                    try {
                        HashFunc.update(nestedVars.self.FByteHandshakeBuffer, 0, nestedVars.self.FByteHandshakeBufferIndex);
                        Digest = HashFunc.finish();
                    } finally {
                        // freeAndNil takes a one-element array so it can clear the reference, and
                        // the cleared value is copied back. The same holder-array pattern wraps
                        // setLength and releaseArray below.
                        Object[] tmpObjects3 = new Object[1];;
                        tmpObjects3[0] = HashFunc;
                        SBUtils.freeAndNil(tmpObjects3);
                        HashFunc = (TElHashFunction) tmpObjects3[0];
                    }
                } catch (Exception tmpException0) {
                    // Unlike the signing catch further down, here a false result from the handler
                    // is what ends the handshake. A true result rethrows.
                    if (!SBUtils.defaultExceptionHandler(tmpException0)) {
                        nestedVars.self.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                        nestedVars.self.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                        nestedVars.self.doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    throw tmpException0;
                }
            } else {
                // MD5 digest followed by SHA-1 digest
                byte[][] digestRef = new byte[][] { Digest };
                // 36 = 16 bytes of the first digest plus 20 of the second. They are copied at
                // offsets 0 and 16 below, and the DSA and EC branches read the 20 bytes at offset
                // 16 when FVersion is not 16.
                SBUtils.setLength(digestRef, 36);
                Digest = digestRef[0];
                HashFunc = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
                try {
                    HashFunc.update(nestedVars.self.FByteHandshakeBuffer, 0, nestedVars.self.FByteHandshakeBufferIndex);
                    MD128 = HashFunc.finish();
                } finally {
                    Object[] tmpObjects1 = new Object[1];;
                    tmpObjects1[0] = HashFunc;
                    SBUtils.freeAndNil(tmpObjects1);
                    HashFunc = (TElHashFunction) tmpObjects1[0];
                }
                HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
                try {
                    HashFunc.update(nestedVars.self.FByteHandshakeBuffer, 0, nestedVars.self.FByteHandshakeBufferIndex);
                    MD160 = HashFunc.finish();
                } finally {
                    Object[] tmpObjects2 = new Object[1];;
                    tmpObjects2[0] = HashFunc;
                    SBUtils.freeAndNil(tmpObjects2);
                    HashFunc = (TElHashFunction) tmpObjects2[0];
                }
                SBUtils.sbMove(MD128, 0, Digest, 0, 16);
                SBUtils.sbMove(MD160, 0, Digest, 16, 20);
            }
            // digest is ready
            if ((!nestedVars.self.FExtensions.getClientCertURLs().getEnabled() || !nestedVars.self.FPeerExtensions.getClientCertURLs().getEnabled())) {
                CertURLUsed = false;
            } else {
                CertURLUsed = true;
            }
            // X.509 is the default. It is switched off only when the peer enabled the
            // client-certificate-type extension with a nonzero type.
            if (!(nestedVars.self.FPeerExtensions.getClientCertificateType().getEnabled() && nestedVars.self.FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() != 0)) {
                FX509 = true;
            } else {
                FX509 = false;
            }
            // Type ordinal 2 selects a raw key from FClientRawKeys. Any other non-X.509 type goes
            // through a registered certificate-type handler.
            if (nestedVars.self.FPeerExtensions.getClientCertificateType().getEnabled() && nestedVars.self.FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() == 2) {
                FRawKey = true;
            } else {
                FRawKey = false;
            }
            FCertHandler = null;
            Cert = null;
            if (!CertURLUsed) {
                if (!FX509) {
                    if (!FRawKey) {
                        FCertHandler = getCertTypeHandler(nestedVars.self.FPeerExtensions.getClientCertificateType().getCertType());
                        if (FCertHandler == null) {
                            nestedVars.self.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                            nestedVars.self.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                            nestedVars.self.doCloseConnection(TSBCloseReason.crError);
                            return;
                        }
                    } else {
                        // -1 means no raw key was selected, so there is nothing to sign with.
                        if (nestedVars.self.FClientRawKeyIndex == -1) {
                            nestedVars.self.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                            nestedVars.self.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                            nestedVars.self.doCloseConnection(TSBCloseReason.crError);
                            return;
                        }
                        Key = nestedVars.self.FClientRawKeys.getKeys(nestedVars.self.FClientRawKeyIndex);
                    }
                } else {
                    // The key in the first client certificate is the one used to sign.
                    Cert = nestedVars.self.FClientCertificates.getCertificate(0);
                }
                try {
                    // Picks the branch from the key kind in whichever source the flags above
                    // chose: certificate, raw key or handler. A key of any other kind falls
                    // through to an empty signature.
                    if (FX509 && Cert.getKeyMaterial() instanceof TElRSAKeyMaterial || !FX509 && FRawKey && Key instanceof TElRSAKeyMaterial || !FX509 && !FRawKey && FCertHandler.getKeyMaterial() instanceof TElRSAKeyMaterial) {
                        // The key is copied into a local material of its own kind, which is
                        // released in the finally block. The chosen source is not handed to the
                        // crypto object.
                        KeyMaterial = new TElRSAKeyMaterial(null);
                        try {
                            if (!FX509) {
                                if (!FRawKey) {
                                    KeyMaterial.assign(FCertHandler.getKeyMaterial());
                                } else {
                                    KeyMaterial.assign(Key);
                                }
                            } else {
                                KeyMaterial.assign(Cert.getKeyMaterial());
                            }
                            Crypto = new TElRSAPublicKeyCrypto();
                            try {
                                if (nestedVars.self.FVersion == 16) {
                                    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                                    Crypto.setUseAlgorithmPrefix(true);
                                    Crypto.setHashAlgorithm(HashAlg);
                                    // Two bytes are reserved at 9 and 10 for the hash id and the
                                    // signature kind. The kind is 1 for RSA, 2 for DSA and 3 for
                                    // EC.
                                    SigOfs = 2;
                                    nestedVars.self.FOutBuffer[9] = (byte)(tls1SendCertificateVerifyTranslateHashAlgorithm(nestedVars, HashAlg) & 0xFF);
                                    nestedVars.self.FOutBuffer[10] = (byte) 1;
                                } else {
                                    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
                                    Crypto.setUseAlgorithmPrefix(false);
                                    SigOfs = 0;
                                }
                                Crypto.setInputIsHash(true);
                                Crypto.setKeyMaterial(KeyMaterial);
                                // Caps the signature so that SigOfs, the 2 length bytes and the
                                // signature fit in 16375 bytes from index 9. With SigOfs 2 the
                                // capacity is 16371.
                                SigLen = 16375 - SigOfs - 2;
                                byte[][] sigRef = new byte[][] { Sig };
                                SBUtils.setLength(sigRef, SigLen);
                                Sig = sigRef[0];
                                // signDetached returns the real signature length, which then
                                // drives both the copy and the length prefix.
                                SigLen = Crypto.signDetached(Digest, 0, Digest != null ? Digest.length : 0, Sig, 0, SigLen);
                                SBUtils.sbMove(Sig, 0, nestedVars.self.FOutBuffer, 9 + SigOfs + 2, SigLen);
                                // Big-endian length ahead of the signature. For example, a
                                // 256-byte signature gives 0x01 0x00.
                                nestedVars.self.FOutBuffer[9 + SigOfs] = (byte)((SigLen >>> 8) & 0xFF);
                                nestedVars.self.FOutBuffer[9 + SigOfs + 1] = (byte)(SigLen & 0xFF);
                            } finally {
                                Object[] tmpObjects4 = new Object[1];;
                                tmpObjects4[0] = Crypto;
                                SBUtils.freeAndNil(tmpObjects4);
                                Crypto = (TElRSAPublicKeyCrypto) tmpObjects4[0];
                            }
                        } finally {
                            Object[] tmpObjects5 = new Object[1];;
                            tmpObjects5[0] = KeyMaterial;
                            SBUtils.freeAndNil(tmpObjects5);
                            KeyMaterial = (TElRSAKeyMaterial) tmpObjects5[0];
                        }
                    } else if (FX509 && Cert.getKeyMaterial() instanceof TElDSAKeyMaterial || !FX509 && FRawKey && Key instanceof TElDSAKeyMaterial || !FX509 && !FRawKey && FCertHandler.getKeyMaterial() instanceof TElDSAKeyMaterial) {
                        DSAKeyMaterial = new TElDSAKeyMaterial(null);
                        try {
                            if (!FX509) {
                                if (!FRawKey) {
                                    DSAKeyMaterial.assign(FCertHandler.getKeyMaterial());
                                } else {
                                    DSAKeyMaterial.assign(Key);
                                }
                            } else {
                                DSAKeyMaterial.assign(Cert.getKeyMaterial());
                            }
                            if (nestedVars.self.FVersion != 16) {
                                SigOfs = 0;
                            } else {
                                SigOfs = 2;
                                // The DSA hash id written here is fixed and does not follow
                                // HashAlg.
                                nestedVars.self.FOutBuffer[9] = (byte)(tls1SendCertificateVerifyTranslateHashAlgorithm(nestedVars, 28929) & 0xFF);
                                nestedVars.self.FOutBuffer[10] = (byte) 2;
                            }
                            DSACrypto = new TElDSAPublicKeyCrypto();
                            try {
                                DSACrypto.setInputIsHash(true);
                                DSACrypto.setKeyMaterial(DSAKeyMaterial);
                                SigLen = 16375 - SigOfs - 2;
                                if (nestedVars.self.FVersion == 16) {
                                    DigestOfs = 0;
                                } else {
                                    DigestOfs = 16;
                                }
                                byte[][] sigRef = new byte[][] { Sig };
                                SBUtils.setLength(sigRef, SigLen);
                                Sig = sigRef[0];
                                // DSA always signs exactly 20 bytes from DigestOfs. When FVersion
                                // is not 16 that is the second digest at offset 16, so Digest must
                                // hold at least DigestOfs + 20 bytes.
                                SigLen = DSACrypto.signDetached(Digest, DigestOfs, 20, Sig, 0, SigLen);
                                SBUtils.sbMove(Sig, 0, nestedVars.self.FOutBuffer, 9 + SigOfs + 2, SigLen);
                                nestedVars.self.FOutBuffer[9 + SigOfs] = (byte)((SigLen >>> 8) & 0xFF);
                                nestedVars.self.FOutBuffer[9 + SigOfs + 1] = (byte)(SigLen & 0xFF);
                            } finally {
                                Object[] tmpObjects6 = new Object[1];;
                                tmpObjects6[0] = DSACrypto;
                                SBUtils.freeAndNil(tmpObjects6);
                                DSACrypto = (TElDSAPublicKeyCrypto) tmpObjects6[0];
                            }
                        } finally {
                            Object[] tmpObjects7 = new Object[1];;
                            tmpObjects7[0] = DSAKeyMaterial;
                            SBUtils.freeAndNil(tmpObjects7);
                            DSAKeyMaterial = (TElDSAKeyMaterial) tmpObjects7[0];
                        }
                    } else if (FX509 && Cert.getKeyMaterial() instanceof TElECKeyMaterial || !FX509 && FRawKey && Key instanceof TElECKeyMaterial || !FX509 && !FRawKey && FCertHandler.getKeyMaterial() instanceof TElECKeyMaterial) {
                        ECKeyMaterial = new TElECKeyMaterial(null);
                        try {
                            if (!FX509) {
                                if (!FRawKey) {
                                    ECKeyMaterial.assign(FCertHandler.getKeyMaterial());
                                } else {
                                    ECKeyMaterial.assign(Key);
                                }
                            } else {
                                ECKeyMaterial.assign(Cert.getKeyMaterial());
                            }
                            if (nestedVars.self.FVersion != 16) {
                                SigOfs = 0;
                            } else {
                                SigOfs = 2;
                                nestedVars.self.FOutBuffer[9] = (byte)(tls1SendCertificateVerifyTranslateHashAlgorithm(nestedVars, HashAlg) & 0xFF);
                                nestedVars.self.FOutBuffer[10] = (byte) 3;
                            }
                            ECCrypto = new TElECDSAPublicKeyCrypto();
                            try {
                                ECCrypto.setInputIsHash(true);
                                ECCrypto.setKeyMaterial(ECKeyMaterial);
                                ECCrypto.setHashAlgorithm(HashAlg);
                                SigLen = 16375 - SigOfs - 2;
                                if (nestedVars.self.FVersion == 16) {
                                    DigestOfs = 0;
                                    // When FVersion is 16 the whole digest is signed. Otherwise
                                    // only the 20-byte second digest is signed, as in the DSA
                                    // branch.
                                    DigestLen = Digest != null ? Digest.length : 0;
                                } else {
                                    DigestOfs = 16;
                                    DigestLen = 20;
                                }
                                byte[][] sigRef = new byte[][] { Sig };
                                SBUtils.setLength(sigRef, SigLen);
                                Sig = sigRef[0];
                                SigLen = ECCrypto.signDetached(Digest, DigestOfs, DigestLen, Sig, 0, SigLen);
                                SBUtils.sbMove(Sig, 0, nestedVars.self.FOutBuffer, 9 + SigOfs + 2, SigLen);
                                nestedVars.self.FOutBuffer[9 + SigOfs] = (byte)((SigLen >>> 8) & 0xFF);
                                nestedVars.self.FOutBuffer[9 + SigOfs + 1] = (byte)(SigLen & 0xFF);
                            } finally {
                                Object[] tmpObjects8 = new Object[1];;
                                tmpObjects8[0] = ECCrypto;
                                SBUtils.freeAndNil(tmpObjects8);
                                ECCrypto = (TElECDSAPublicKeyCrypto) tmpObjects8[0];
                            }
                        } finally {
                            Object[] tmpObjects9 = new Object[1];;
                            tmpObjects9[0] = ECKeyMaterial;
                            SBUtils.freeAndNil(tmpObjects9);
                            ECKeyMaterial = (TElECKeyMaterial) tmpObjects9[0];
                        }
                    } else {
                        SigLen = 0;
                    }
                } catch (Exception tmpException1) {
                    // Here a true result rethrows. Otherwise the message is still sent with an
                    // empty signature and zeroed hash and kind bytes, so J becomes SigOfs + 2.
                    if (SBUtils.defaultExceptionHandler(tmpException1)) {
                        throw tmpException1;
                    }
                    SigLen = 0;
                    nestedVars.self.FOutBuffer[9] = (byte) 0;
                    nestedVars.self.FOutBuffer[10] = (byte) 0;
                }
                // Body length counted from index 9. For example, a 256-byte RSA signature with
                // SigOfs 2 gives J = 260.
                J = SigLen + SigOfs + 2;
            } else {
                if (nestedVars.self.FExtensions.getClientCertURLs().getCount() > 0) {
                    // The key inside the first certificate URL entry is used. Without one, J stays
                    // 0 and an empty body is sent.
                    if (nestedVars.self.FExtensions.getClientCertURLs().getURL(0).getPrivateKey().getSecretKey() && nestedVars.self.FExtensions.getClientCertURLs().getURL(0).getPrivateKey() instanceof TElRSAKeyMaterial) {
                        // RSA
                        try {
                            if (nestedVars.self.FExtensions.getClientCertURLs().getURL(0).getPrivateKey() instanceof TElRSAKeyMaterial) {
                                Crypto = new TElRSAPublicKeyCrypto();
                                try {
                                    Crypto.setKeyMaterial(nestedVars.self.FExtensions.getClientCertURLs().getURL(0).getPrivateKey());
                                    Crypto.setInputIsHash(true);
                                    if (nestedVars.self.FVersion == 16) {
                                        Crypto.setUseAlgorithmPrefix(true);
                                        Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                                        Crypto.setHashAlgorithm(HashAlg);
                                        SigOfs = 2;
                                        nestedVars.self.FOutBuffer[9] = (byte)(tls1SendCertificateVerifyTranslateHashAlgorithm(nestedVars, HashAlg) & 0xFF);
                                        nestedVars.self.FOutBuffer[10] = (byte) 1;
                                    } else {
                                        Crypto.setUseAlgorithmPrefix(false);
                                        Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
                                    }
                                    // The first call uses zero capacity, and only its returned
                                    // length is kept. That length sizes Sig for the real second
                                    // call.
                                    SigLen = 0;
                                    SigLen = Crypto.signDetached(Digest, 0, Digest != null ? Digest.length : 0, Sig, 0, SigLen);
                                    byte[][] sigRef = new byte[][] { Sig };
                                    SBUtils.setLength(sigRef, SigLen);
                                    Sig = sigRef[0];
                                    SigLen = Crypto.signDetached(Digest, 0, Digest != null ? Digest.length : 0, Sig, 0, SigLen);
                                } finally {
                                    Object[] tmpObjects10 = new Object[1];;
                                    tmpObjects10[0] = Crypto;
                                    SBUtils.freeAndNil(tmpObjects10);
                                    Crypto = (TElRSAPublicKeyCrypto) tmpObjects10[0];
                                }
                            } else if (nestedVars.self.FExtensions.getClientCertURLs().getURL(0).getPrivateKey() instanceof TElDSAKeyMaterial) {
                                if (nestedVars.self.FVersion != 16) {
                                    SigOfs = 0;
                                } else {
                                    SigOfs = 2;
                                    nestedVars.self.FOutBuffer[9] = (byte)(tls1SendCertificateVerifyTranslateHashAlgorithm(nestedVars, 28929) & 0xFF);
                                    nestedVars.self.FOutBuffer[10] = (byte) 2;
                                }
                                DSAKeyMaterial = new TElDSAKeyMaterial(null);
                                try {
                                    DSAKeyMaterial.assign(nestedVars.self.FExtensions.getClientCertURLs().getURL(0).getPrivateKey());
                                    DSACrypto = new TElDSAPublicKeyCrypto();
                                    try {
                                        DSACrypto.setInputIsHash(true);
                                        DSACrypto.setKeyMaterial(DSAKeyMaterial);
                                        SigLen = 16375 - SigOfs - 2;
                                        if (nestedVars.self.FVersion == 16) {
                                            DigestOfs = 0;
                                        } else {
                                            DigestOfs = 16;
                                        }
                                        byte[][] sigRef = new byte[][] { Sig };
                                        SBUtils.setLength(sigRef, SigLen);
                                        Sig = sigRef[0];
                                        SigLen = DSACrypto.signDetached(Digest, DigestOfs, 20, Sig, 0, SigLen);
                                    } finally {
                                        Object[] tmpObjects11 = new Object[1];;
                                        tmpObjects11[0] = DSACrypto;
                                        SBUtils.freeAndNil(tmpObjects11);
                                        DSACrypto = (TElDSAPublicKeyCrypto) tmpObjects11[0];
                                    }
                                } finally {
                                    Object[] tmpObjects12 = new Object[1];;
                                    tmpObjects12[0] = DSAKeyMaterial;
                                    SBUtils.freeAndNil(tmpObjects12);
                                    DSAKeyMaterial = (TElDSAKeyMaterial) tmpObjects12[0];
                                }
                            } else {
                                SigLen = 0;
                            }
                        } catch (Exception tmpException2) {
                            if (SBUtils.defaultExceptionHandler(tmpException2)) {
                                throw tmpException2;
                            }
                            SigLen = 0;
                        }
                        // Here the length prefix is written before the signature is copied in. The
                        // two regions don't overlap, so the order doesn't matter.
                        nestedVars.self.FOutBuffer[9 + SigOfs] = (byte)((SigLen >>> 8) & 0xFF);
                        nestedVars.self.FOutBuffer[9 + SigOfs + 1] = (byte)(SigLen & 0xFF);
                        SBUtils.sbMove(Sig, 0, nestedVars.self.FOutBuffer, 9 + SigOfs + 2, SigLen);
                        // SigOfs is still 0 here unless a branch above set it to 2.
                        J = SigLen + SigOfs + 2;
                    } else {
                        J = 0;
                    }
                } else {
                    J = 0;
                }
            }
            // Copies exactly J bytes starting at FOutBuffer[9] into the message body. J = 0 sends
            // an empty CertificateVerify.
            byte[][] tmpBufRef = new byte[][] { TmpBuf };
            SBUtils.setLength(tmpBufRef, J);
            TmpBuf = tmpBufRef[0];
            SBUtils.sbMove(nestedVars.self.FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
            nestedVars.self.tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateVerify, TmpBuf);
        } finally {
            // The digests and the body copy are released on every exit, including the early alert
            // returns.
            byte[][] digestRef = new byte[][] { Digest };
            SBUtils.releaseArray(digestRef);
            Digest = digestRef[0];
            byte[][] md128Ref = new byte[][] { MD128 };
            SBUtils.releaseArray(md128Ref);
            MD128 = md128Ref[0];
            byte[][] md160Ref = new byte[][] { MD160 };
            SBUtils.releaseArray(md160Ref);
            MD160 = md160Ref[0];
            byte[][] tmpBufRef = new byte[][] { TmpBuf };
            SBUtils.releaseArray(tmpBufRef);
            TmpBuf = tmpBufRef[0];
        }
    }

	// Maps a library digest algorithm id to the TLS HashAlgorithm code (0 if unknown)
	public static final byte tls1SendCertificateVerifyTranslateHashAlgorithm(final TSBSSLClientTls1SendCertificateVerifyVars nestedVars, int SbbAlg)
	{
		switch (SbbAlg)
		{
			case 28929:
				return (byte)2;
			case 28930:
				return (byte)1;
			case 28932:
				return (byte)4;
			case 28933:
				return (byte)5;
			case 28934:
				return (byte)6;
			case 28935:
				return (byte)3;
		}
		return (byte)0;
	}

	// Maps the cipher suite digest to a library digest algorithm id (32767 if unknown)
	public static final int translateHashAlgorithmRev(final TSBSSLClientTls1SendCertificateVerifyVars nestedVars, TSBDigestAlgorithm SslAlg)
	{
		switch (SslAlg.fpcOrdinal())
		{
			case 1:
				return 28930;
			case 2:
				return 28929;
			case 3:
				return 28932;
			case 4:
				return 28933;
			case 5:
				return 28934;
		}
		return 32767;
	}

	// Picks the stronger of the certificate's and the cipher suite's digest unless option bit 8 is set
	public static final int chooseHashAlgorithm(final TSBSSLClientTls1SendCertificateVerifyVars nestedVars, int certAlg)
	{
		if ((short)(nestedVars.self.getOptions() & 8) != 8)
		{
			int cipherAlg = translateHashAlgorithmRev(nestedVars, nestedVars.self.FTLS1CurrentCipherSuite.DigestAlgorithm);
			
			// On equal digest sizes the certificate's algorithm wins. An unknown cipher suite
			// digest is passed to the size lookup as 32767.
			if (SBUtils.getDigestSizeBits(certAlg) >= SBUtils.getDigestSizeBits(cipherAlg))
				return certAlg;
			else
				return cipherAlg;
		}
		else
			return certAlg;
	}

	protected final void tls1SendChangeCipherSpec()
	{
		tls1SendOnChangeCipherSpecLayer();
	}

	protected final void tls1SendClientFinished()
	{
		byte[] Mes = new byte[0];
		// With FSecureHandshake the client sequence number restarts at 0 for the Finished message.
		if (FSecureHandshake)
			FTLS1ClientSeqNum = 0;
		// Keys are derived here only on the first handshake, not during renegotiation.
		if (!FRenegotiating)
			tls1CalculateKeys();
		Mes = tls1CalculateFinishedDigest(TSBRole.sClient);
		FLastClientVerify = Mes;
		// The first 12 bytes of the verify data are also copied into FOutBuffer at offset 9.
		SBUtils.sbMove(Mes, 0, FOutBuffer, 9, 12);
		tls1SendOnHandshakeLayer(TSSL3HandshakeType.htFinished, Mes);
		FTLS1State = TSSL3State.st3FinishedSent;
		// A renegotiation ends the handshake here and returns to data transfer.
		if (FRenegotiating)
			FTLS1State = TSSL3State.st3EncryptedDataTransfer;
		super.FDTLSHandshakeMessageSeq = 0;
	}

	protected final void tls1SendClientCertificateURLs()
	{
		byte[] single_url = new byte[0];
		byte[] url_and_hash = new byte[0];

		int single_len = 0;
		int tot_len = 0;
		byte[] Buffer = new byte[0];
		byte[][] holder;
		try
		{
			// Packet layout: chain type (1 byte), total length (2 bytes), then the URL entries
			holder = new byte[][] { Buffer };
			SBUtils.setLength(holder, 3);
			Buffer = holder[0];
			// Chain types other than 0 or 1 send nothing; the finally block still releases the
			// buffers.
			if (this.FExtensions.getClientCertURLs().getChainType().fpcOrdinal() == 0)
				Buffer[0] = (byte)0;
			else if (this.FExtensions.getClientCertURLs().getChainType().fpcOrdinal() == 1)
				Buffer[0] = (byte)1;
			else
				return;
			holder = new byte[][] { single_url };
			SBUtils.setLength(holder, 0);
			single_url = holder[0];
			tot_len = 0;
			
			for (int i = 0, last = (this.FExtensions.getClientCertURLs().getCount()-1); i <= last; i++)
			{
				single_url = SBUtils.bytesOfString(this.FExtensions.getClientCertURLs().getURL(i).getURL());
				single_len = (single_url!=null?single_url.length:0);
				holder = new byte[][] { url_and_hash };
				SBUtils.setLength(holder, single_len + 3);
				url_and_hash = holder[0];
				url_and_hash[0] = (byte) ((single_len >>> 8) & 255);
				url_and_hash[1] = (byte) (single_len & 255);
				SBUtils.sbMove(single_url, 0, url_and_hash, 2, single_len);

				// Entry: URL length (2 bytes), URL, hash-present flag, optional 20-byte hash
				byte[] hash = this.FExtensions.getClientCertURLs().getURL(i).getHash();
				// Only a hash of exactly 20 bytes is sent; any other length is sent as "no hash"
				// with the flag byte 0.
				if ((hash!=null?hash.length:0) != 20)
					url_and_hash[single_len + 2] = 0;
				else
				{
					holder = new byte[][] { url_and_hash };
					// Resizing from single_len + 3 to single_len + 23 keeps the length prefix and
					// URL in place, then adds the flag and the 20 hash bytes. A 10-byte URL gives
					// a 33-byte entry.
					SBUtils.setLength(holder, single_len + 23);
					url_and_hash = holder[0];
					url_and_hash[single_len + 2] = (byte)1;
					SBUtils.sbMove(this.FExtensions.getClientCertURLs().getURL(i).getHash(), 0, url_and_hash, single_len + 3, 20);
				}

				single_len = (url_and_hash!=null?url_and_hash.length:0);
				holder = new byte[][] { Buffer };
				SBUtils.setLength(holder, single_len + (tot_len + 3));
				Buffer = holder[0];
				
				SBUtils.sbMove(url_and_hash, 0, Buffer, tot_len+3, single_len);

				// tot_len counts entry bytes only, not the 3-byte header. With no URLs the packet
				// is just the chain type and a zero length.
				tot_len += single_len;
			}
			Buffer[1] = (byte) ((tot_len >>> 8) & 255);
			Buffer[2] = (byte) (tot_len & 255);
			tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateURL, Buffer);
		}
		finally
		{
			holder = new byte[][] { single_url };
			SBUtils.releaseArray(holder);
			single_url = holder[0];
			holder = new byte[][] { url_and_hash };
			SBUtils.releaseArray(holder);
			url_and_hash = holder[0];
			holder = new byte[][] { Buffer };
			SBUtils.releaseArray(holder);
			Buffer = holder[0];
		}
	}

  // buffers contain all headers, so pay attention on offsets
  protected final void tls1SendEncrypted(TSSL3ContentType ContentType, int Len, int Epoch)
  {
    byte[] macData;
    byte[] ivBuf;
    byte[] tmpBuf;
    byte[] gcmExpNonce;
    byte[] gcmNonce;
    byte[] gcmData;
    int macSize;
    int ivSize;
    int addedSize;
    TSBDigestAlgorithm digestAlgorithm;
    long seqNum;
    TElSymmetricCrypto crypto;
    int encSize;
    int expNonceLen;
    boolean aeadCipher;
    int outLen;

    macData = new byte[0];
    ivBuf = new byte[0];
    tmpBuf = new byte[0];
    gcmExpNonce = new byte[0];
    gcmNonce = new byte[0];
    gcmData = new byte[0];
    macSize = 0;
    ivSize = 0;
    addedSize = 0;
    crypto = null;
    encSize = 0;
    expNonceLen = 0;

    // Expects a 5-byte header at the start of FOutBuffer with Len payload bytes after it. The
    // buffer must also have room past the payload for up to TLS1MaxDigestSize MAC bytes plus one
    // block of padding, because both are written in place.
    try
    {
      if (FSecureHandshake)
      {
        if (ContentType.fpcOrdinal() == 2)
        {
          // During a secure handshake, only a handshake message of this type is protected with the
          // current suite; every other record still uses the previous suite.
          if ((FOutBuffer[5] & 0xff) == (SBSSLClient.SSL3HandshakeTypes[9] & 0xff))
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
      if (FTLS1State.fpcOrdinal() == 12 || FTLS1State.fpcOrdinal() == 8 || FSecureHandshake)
      {
        // Payloads larger than FMaxFragmentLength are copied out and passed whole to
        // tls1SendFragmented; nothing below runs for them.
        if (FMaxFragmentLength < Len)
        {
          //--- Send record with fragmentation ---------
          tmpBuf = new byte[Len];
          SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
          tls1SendFragmented(ContentType, tmpBuf, SBUtils.emptyArray(),SBUtils.emptyArray(), true, 0);
        }
        //--- Send usual record ----------------------
        else
        {
          // Handshake bytes are hashed before compression and MAC, so the hash covers the plain
          // message.
          if (FTLS1State.fpcOrdinal() == 8 && ContentType.fpcOrdinal() == 2)
          {
            tmpBuf = new byte[Len];
            SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
            tls1AddToHash(tmpBuf);
          }
          if (super.FCompressionAlgorithm == 1)
          {
            byte[][] compressionRef = new byte[][] { super.FCompressionResult };
            SBUtils.setLength(compressionRef, 0);
            super.FCompressionResult = compressionRef[0];
            if (!tls1Compress(SBUtils.cloneArray(FOutBuffer, 5, Len)))
            {
              tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInternalError);
              FNegotiationFailed = true;
              doError(73733, true, false);
              doCloseConnection(TSBCloseReason.crError);
              return;
            }
            // From here on, Len is the compressed length, and FOutBuffer holds the compressed
            // payload at offset 5.
            Len = (super.FCompressionResult) == null ? 0 : (super.FCompressionResult).length;
            SBUtils.sbMove(super . FCompressionResult, 0, FOutBuffer, 5, Len);
          }
          if (digestAlgorithm.fpcOrdinal() != 0 && !aeadCipher)
          {
            // do NOT append MAC for null hash algorithm
            macSize = SBSSLClient.TLS1MaxDigestSize;
            if (!super.FUseDTLS)
              seqNum = FTLS1ClientSeqNum;
            else
            {
              // Under DTLS, a record for an epoch other than the current one is MACed with the
              // previous sequence number.
              if (FTLS1ClientEpoch != Epoch)
                seqNum = FTLS1PrevClientSeqNum;
              else
                seqNum = FTLS1ClientSeqNum;
            }
            macData = new byte[SBSSLClient.TLS1MaxDigestSize];
            tmpBuf = new byte[Len];
            SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
            byte[][] macDataRef = new byte[][] { macData };
            int[] macSizeRef = new int[] { macSize };
            tls1CalculateMACData(tmpBuf, ContentType, TSBRole.sClient, macDataRef, macSizeRef, Epoch, seqNum);
            macData = macDataRef[0];
            macSize = macSizeRef[0];
            // The MAC goes straight after the payload, at offset Len + 5.
            SBUtils.sbMove(macData, 0, FOutBuffer, Len + 5, macSize);
          }
          else
            macSize = 0;
          // From here on, Len counts the payload plus the MAC.
          Len = Len + macSize;
          // prepare MAC buffer, and encrypt
          // set the active encoder according to the epoch
          if (!super.FUseDTLS)
            crypto = FOutputCrypto;
          else if (FTLS1ClientEpoch != Epoch)
            crypto = FPrevOutputCrypto;
          else
            crypto = FOutputCrypto;
          if (crypto != null)
          {
            // Process AEAD ciphersuites separately
            if (crypto.getMode().fpcOrdinal() == 7)
            {
              // For ChaCha20-Poly1305, the nonce comes from the role and the epoch, and no
              // explicit nonce is sent.
              gcmNonce = tls1BuildChaChaNonce(TSBRole.sClient, Epoch);
              gcmData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, Len, Epoch);
              crypto.setTagSize(16);
              crypto.setNonce(gcmNonce);
              ((TElAEADChaCha20Poly1305SymmetricCrypto)crypto).setAAD(gcmData);
              ((TElAEADChaCha20Poly1305SymmetricCrypto)crypto).setPoly1305Mode(TSBPoly1305Mode.pmSSL);
              outLen = Len;
              tmpBuf = new byte[outLen];

              byte[][] bufRef = new byte[][] { tmpBuf };
              outLen = crypto.encryptUpdate(FOutBuffer, 5, Len, bufRef, 0, outLen);
              tmpBuf = bufRef[0];
              // The record is the ciphertext followed by the 16-byte tag, so 100 bytes of input
              // give 116 bytes.
              encSize = outLen + crypto.getTagSize();
              SBUtils.setLength(bufRef, encSize);
              tmpBuf = bufRef[0];
              for (int i = 0, stop_5 = crypto.getTagSize() - 1; i <= stop_5; i++)
                tmpBuf[outLen + i] = (byte) (((TElAEADChaCha20Poly1305SymmetricCrypto)crypto).getTag()[i] & 0xff);
              tls1SendOnRecordLayer(ContentType, tmpBuf, Epoch);
            }
            else if (crypto.getMode().fpcOrdinal() == 5)
            {
              byte[][] expNonceRef = new byte[][] { gcmExpNonce };
              gcmNonce = tls1GenerateAEADNonce(expNonceRef);
              gcmExpNonce = expNonceRef[0];
              expNonceLen = (gcmExpNonce) == null ? 0 : (gcmExpNonce).length;
              gcmData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, Len, Epoch);
              crypto.setTagSize(16);
              crypto.setNonce(gcmNonce);
              tmpBuf = new byte[0];
              encSize = 0;
              byte[][] bufRef = new byte[][] { tmpBuf };
              // This first call is made with zero output size; its result plus the 16-byte tag
              // sizes the output.
              encSize = crypto.encryptAEAD(gcmData, 0, (gcmData) == null ? 0 : (gcmData).length, FOutBuffer, 5, Len, bufRef, 0, encSize);
              tmpBuf = bufRef[0];
              encSize += 16;
              SBUtils.setLength(bufRef, expNonceLen + encSize);
              tmpBuf = bufRef[0];
              // The record starts with the explicit nonce, and the ciphertext is encrypted after
              // it, at offset expNonceLen.
              SBUtils.sbMove(gcmExpNonce, 0, tmpBuf, 0, expNonceLen);
              encSize = crypto.encryptAEAD(gcmData, 0, (gcmData) == null ? 0 : (gcmData).length, FOutBuffer, 5, Len, bufRef, expNonceLen, encSize);
              tmpBuf = bufRef[0];
              SBUtils.setLength(bufRef, expNonceLen + encSize);
              tmpBuf = bufRef[0];
              tls1SendOnRecordLayer(ContentType, tmpBuf, Epoch);
            }
            else
            {
              // Add padding for non-stream encryption algorithms
              if (!crypto.getIsStreamCipher())
              {
                // add 1..block size padding bytes and increase Len accordingly
                addedSize = crypto.getBlockSize() - Len % crypto.getBlockSize();
                // Every padding byte holds addedSize - 1. For example, with a block size of 16 and
                // Len = 37: 37 % 16 = 5, so addedSize = 11. Eleven bytes of value 10 are added,
                // and Len becomes 48. A Len that is already a multiple of the block size gets a
                // full block of padding.
                for (int i = addedSize - 1, stop_1 = 0; i >= stop_1; i--)
                  FOutBuffer[i + Len + 5] = (byte) ((addedSize - 1) & 0xff);
                Len = Len + addedSize;
              }

              // For these versions, a random block is encrypted first, and its output becomes the
              // leading ivSize bytes of the record.
              if ((super.FVersion == 8 || super.FVersion == 16) && !crypto.getIsStreamCipher())
              {
                // TLS1.1 & 1.2
                ivSize = crypto.getBlockSize();
                tmpBuf = new byte[Len + ivSize];
                ivBuf = new byte[ivSize];
                SBRandom.sbRndGenerate(ivBuf, 0, ivSize);
                byte[][] bufRef = new byte[][] { tmpBuf };
                // ivSize becomes the number of bytes the encryptor actually produced for the
                // random block.
                ivSize = crypto.encryptUpdate(ivBuf, 0, ivSize, bufRef, 0, ivSize);
                tmpBuf = bufRef[0];
              }
              else
                // TLS1.0
                tmpBuf = new byte[Len];
              byte[][] bufRef = new byte[][] { tmpBuf };
              // Encrypts the payload after the IV block; Len becomes the encrypted byte count.
              Len = crypto.encryptUpdate(FOutBuffer, 5, Len, bufRef, ivSize, Len);
              tmpBuf = bufRef[0];
              SBUtils.setLength(bufRef, Len + ivSize);
              tmpBuf = bufRef[0];
              tls1SendOnRecordLayer(ContentType, tmpBuf, Epoch);
            }
          }
          else
          {
            // if there are no active encryptor
            doError(73734, true, false);
            // With no encryptor for the epoch, nothing is sent and the connection is closed.
            doCloseConnection(TSBCloseReason.crError);
          }
        }
      }
      else
      {
        //--- Send the record unencrypted on the record layer
        tmpBuf = new byte[Len];
        SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
        // Plain records are always sent with epoch 0.
        tls1SendOnRecordLayer(ContentType, tmpBuf, 0);
      }
    }
    finally
    {
      // Only macData, ivBuf and tmpBuf are released here.
      byte[][] releaseRef = new byte[][] { macData };
      SBUtils.releaseArray(releaseRef);
      macData = releaseRef[0];
      releaseRef[0] = ivBuf;
      SBUtils.releaseArray(releaseRef);
      ivBuf = releaseRef[0];
      releaseRef[0] = tmpBuf;
      SBUtils.releaseArray(releaseRef);
      tmpBuf = releaseRef[0];
    }
  }

/**
 * Client side of the SSL/TLS record protection. It holds the current and previous cipher suites,
 * crypto objects and sequence numbers, so records can go out under either key set during a
 * handshake or a DTLS epoch change.
 */
    

    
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

/**
 * TLS/DTLS client receive path: checks and unwraps incoming records, then sends their contents to
 * the change-cipher-spec, alert, handshake, data or heartbeat handlers.
 */

    /**
     * Handles one record. Works on a copy of Buffer, strips explicit IV, MAC and padding when keys
     * are active, decompresses, dispatches, then increments FTLS1ServerSeqNum. Early returns skip
     * the increment.
     */
    protected final void tls1ParseOnRecordLayer(byte[] Buffer, int Size, TSSL3ContentType ContentType, int DTLSEpoch, long DTLSSeqNum) {
        byte[] TmpBuf = new byte[0];
        byte[] OutBuf = new byte[0];
        byte[] Ptr = new byte[0];
        int PadLen = 0;
        int Len = 0;
        int RealLen = 0;
        TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
        int IVSize = 0;
        int RealHashSize = 0;
        boolean AEADCipher = false;
        boolean DecRes = false;
        boolean MacRes = false;
        boolean PadRes = false;

        try {
            // After a negotiation failure every later record is refused, so no handler runs on a
            // broken session.
            if ((FNegotiationFailed) || (ContentType.fpcOrdinal() == 5)) {
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }

            Len = Size;
            byte[][] TmpBufRef = new byte[][] { TmpBuf };
            SBUtils.setLength(TmpBufRef, Size);
            TmpBuf = TmpBufRef[0];
            SBUtils.sbMove(Buffer, 0, TmpBuf, 0, Size);
            RealLen = Len;

            // records taken as they are, without decryption; DTLS epoch 0 records are always taken so
            if (((FTLS1State.fpcOrdinal() != 12) && (FTLS1State.fpcOrdinal() != 10) && (!FSecureHandshake)) || (super.FUseDTLS && (DTLSEpoch == 0))) {
                Ptr = TmpBuf;
                if (super.FUseDTLS) {
                    dtlsUpdatePacketWindow(DTLSSeqNum, FTLS1ServerEpoch - 1 == DTLSEpoch);
                }
            } else {
                if (!FSecureHandshake) {
                    EncryptAlgorithm = FTLS1CurrentCipherSuite.EncryptAlgorithm;
                    IVSize = (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF;
                    RealHashSize = (FTLS1CurrentCipherSuite.RealHashSize & 0xFF) & 0xFF;
                    AEADCipher = FTLS1CurrentCipherSuite.AEADCipher;
                } else {
                    EncryptAlgorithm = FTLS1PrevCipherSuite.EncryptAlgorithm;
                    IVSize = (FTLS1PrevCipherSuite.IVSize & 0xFF) & 0xFF;
                    RealHashSize = (FTLS1PrevCipherSuite.RealHashSize & 0xFF) & 0xFF;
                    AEADCipher = FTLS1PrevCipherSuite.AEADCipher;
                }

                // Decryption counts as succeeded here, so only the MAC and padding checks can
                // reject the record.
                if (EncryptAlgorithm.fpcOrdinal() == 0) {
                    DecRes = true;
                } else {
                    byte[][] OutBufRef = new byte[][] { OutBuf };
                    SBUtils.setLength(OutBufRef, Len);
                    int[] LenRef = new int[] { Len };

                    DecRes = tls1DecryptRecord(ContentType, TmpBuf, OutBufRef, LenRef);
                    OutBuf = OutBufRef[0];
                    Len = LenRef[0];
                    // The decrypt call may report a length larger than OutBuf, so it is grown
                    // before copying back. The plaintext then overwrites the head of TmpBuf, and
                    // later steps read TmpBuf up to Len.
                    if ((OutBuf != null ? OutBuf.length : 0) < Len) {
                        OutBufRef[0] = OutBuf;
                        SBUtils.setLength(OutBufRef, Len);
                        OutBuf = OutBufRef[0];
                    }

                    SBUtils.sbMove(OutBuf, 0, TmpBuf, 0, Len);
                }

                MacRes = false;
                PadRes = false;

                if (super.FVersion != 4) {
                    switch (super.FVersion) {
                        case 8:
                        case 16:
                            // Versions 8 and 16 carry an explicit IV at the start, which is
                            // skipped. A record shorter than the IV leaves nothing.
                            if (!AEADCipher && (Len >= IVSize)) {
                                Ptr = SBUtils.cloneArray(TmpBuf, IVSize, ((TmpBuf != null) ? TmpBuf.length : 0) - IVSize);
                                RealLen = Len - IVSize;
                            } else if (!AEADCipher) {
                                Ptr = new byte[0];
                                RealLen = 0;
                            } else {
                                Ptr = SBUtils.cloneArray(TmpBuf);
                                RealLen = Len;
                                // With AEAD the tag is checked by decryption, so the MAC and
                                // padding checks are marked passed.
                                MacRes = true;
                                PadRes = true;
                            }
                            break;
                        default:
                            Ptr = SBUtils.emptyArray();
                            RealLen = Len;
                            break;
                    }
                } else {
                    Ptr = SBUtils.cloneArray(TmpBuf);
                    RealLen = Len;
                    if (AEADCipher) {
                        MacRes = true;
                        PadRes = true;
                    }
                }

                byte[][] PtrRef = new byte[][] { Ptr };
                SBUtils.setLength(PtrRef, RealLen);
                Ptr = PtrRef[0];

                if (!AEADCipher) {
                    MacRes = tls1VerifyMAC(Ptr, ContentType, DTLSEpoch, DTLSSeqNum);

                    // The DTLS replay window moves only after the MAC passes, so a failing record
                    // does not advance it.
                    if (super.FUseDTLS && MacRes) {
                        dtlsUpdatePacketWindow(DTLSSeqNum, FTLS1ServerEpoch - 1 == DTLSEpoch);
                    }

                    PadLen = -1;
                    // With no IV (stream cipher) there is no padding. PadLen stays -1, so the
                    // subtraction below removes only the MAC. Example: 64 - 20 - (-1) - 1 = 44.
                    if (IVSize <= 0 || Len <= 0) {
                        PadRes = true;
                    } else {
                        // The last byte gives the pad length, and each pad byte must equal it. The
                        // loop checks every byte with no early exit. Example: Len 48, PadLen 3
                        // checks indexes 46, 45 and 44.
                        PadLen = (TmpBuf[Len - 1] & 0xFF);
                        if (Len <= PadLen) {
                            PadRes = false;
                        } else {
                            PadRes = true;
                            int I1 = 0;
                            for (I1 = 0; I1 <= PadLen - 1; I1++) {
                                if (((TmpBuf[Len - I1 - 2] & 0xFF)) != PadLen) {
                                    PadRes = false;
                                }
                            }
                        }
                    }

                    // Example: Len 64, hash 20, PadLen 11 gives 32. For versions 8/16 with a
                    // 16-byte IV, RealLen is 32 - 16 = 16 content bytes.
                    Len = Len - RealHashSize - PadLen - 1;

                    switch ((super.FVersion)) {
                        case 8:
                        case 16:
                            RealLen = Len - IVSize;
                            break;
                        case 4:
                            RealLen = Len;
                            break;
                        default:
                            RealLen = 0;
                            break;
                    }

                    // Negative lengths come from records shorter than their overhead. They are
                    // clamped so the resize stays valid.
                    if (RealLen < 0) {
                        RealLen = 0;
                    }
                    PtrRef[0] = Ptr;
                    SBUtils.setLength(PtrRef, RealLen);
                    Ptr = PtrRef[0];
                } else if (super.FUseDTLS) {
                    dtlsUpdatePacketWindow(DTLSSeqNum, FTLS1ServerEpoch - 1 == DTLSEpoch);
                }

                // A decryption, MAC or padding failure gives the same bad_record_mac alert. DTLS
                // drops the record silently and keeps the connection.
                if (!DecRes || !MacRes || !PadRes) {
                    if (!super.FUseDTLS) {
                        tls1SendAlert(TSBAlertLevel.alFatal,TSBAlertDescription.adBadRecordMac);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                    }
                    return;
                }
                if ((super.FCompressionAlgorithm == 1)) {
                    // The previous output is cleared first so this record's result is not appended
                    // to it.
                    byte[][] DecompressionRef = new byte[][] { super.FDecompressionResult };
                    SBUtils.setLength(DecompressionRef, 0);
                    super.FDecompressionResult = DecompressionRef[0];

                    if (!tls1Decompress(Ptr)) {
                        tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecompressionFailure);
                        // Setting this makes every later record fail the check at the top.
                        FNegotiationFailed = true;
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecompressionFailure), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    } else {
                        Ptr = super.FDecompressionResult;
                    }
                }
            }

            switch (ContentType.fpcOrdinal()) {
                case 0:
                    if (!super.FUseDTLS) {
                        tls1ParseOnChangeCipherSpecLayer();
                    } else if (FTLS1ServerEpoch == DTLSEpoch) {
                        dtlsParseOnChangeCipherSpecLayer(Ptr, 0, RealLen);
                    }
                    break;
                case 1:
                    tls1ParseOnAlertLayer(Ptr);
                    break;
                case 2:
                    if (!super.FUseDTLS) {
                        tls1ParseOnHandshakeLayer(Ptr);
                    } else {
                        dtlsParseOnHandshakeLayer(Ptr, 0, RealLen);
                    }
                    break;
                case 3:
                    if (super.FUseDTLS) {
                        // Receiving application data stops the DTLS retransmission timer.
                        dtlsStopRetransmissionTimer();
                    }
                    doData(Ptr);
                    break;
                case 4:
                    if (!super.FUseDTLS) {
                        tls1ParseOnHeartbeatLayer(Ptr);
                    } else {
                        dtlsParseOnHeartbeatLayer(Ptr);
                    }
                    break;
                case 5:
                    tls1SendAlert(TSBAlertLevel.alFatal,TSBAlertDescription.adUnexpectedMessage);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    break;
            }

            // Counts every record that reaches here, including unencrypted ones.
            FTLS1ServerSeqNum += 1;
        } finally {
            // Runs on early returns and exceptions too.
            byte[][] ReleaseRef = new byte[][] { TmpBuf };
            SBUtils.releaseArray(ReleaseRef);
            TmpBuf = ReleaseRef[0];
            ReleaseRef[0] = Ptr;
            SBUtils.releaseArray(ReleaseRef);
            Ptr = ReleaseRef[0];
            ReleaseRef[0] = OutBuf;
            SBUtils.releaseArray(ReleaseRef);
            OutBuf = ReleaseRef[0];
        }
    }

    /**
     * Appends Buffer to FHandshakeSpool and handles every complete message in it. The header is 4
     * bytes for TLS and 12 for DTLS.
     */
    protected final void tls1ParseOnHandshakeLayer(byte[] Buffer) {
        byte[] TmpBuf = new byte[0];
        byte[] BIB = new byte[0];
        int HandshakeLen = 0;
        int PrefixLen = 0;
        int OldLen = 0;
        int Len = 0;
        int HashPrefixLen = 0;
        short msgType = 0;

        try {
            if (!super.FUseDTLS) {
                PrefixLen = 4;
            } else {
                PrefixLen = 12;
            }

            OldLen = (FHandshakeSpool != null ? FHandshakeSpool.length : 0);

            Len = (Buffer != null ? Buffer.length : 0);
            byte[][] SpoolRef = new byte[][] { FHandshakeSpool };
            SBUtils.setLength(SpoolRef, OldLen + Len);
            FHandshakeSpool = SpoolRef[0];
            SBUtils.sbMove(Buffer, 0, FHandshakeSpool, OldLen, Len);

            while (true) {
                if (((FHandshakeSpool != null ? FHandshakeSpool.length : 0)) < PrefixLen) {
                    break;
                }

                Len = (FHandshakeSpool != null ? FHandshakeSpool.length : 0);
                // Bytes 1..3 are a big-endian 24-bit length. Example: 00 01 02 gives 258.
                HandshakeLen = (((FHandshakeSpool[2] & 0xFF) << 8 | ((FHandshakeSpool[1] & 0xFF)) << 16) | (FHandshakeSpool[3] & 0xFF));

                // An incomplete message stays in the spool for the next record.
                if (HandshakeLen + PrefixLen > Len) {
                    break;
                }

                if (!super.FUseDTLS) {
                    // A Finished message (type 0x14) is not added to the hash here.
                    if (((FHandshakeSpool[0] & 0xFF)) != 0x14) {
                        byte[][] TmpBufRef = new byte[][] { TmpBuf };
                        SBUtils.setLength(TmpBufRef, HandshakeLen + PrefixLen);
                        TmpBuf = TmpBufRef[0];
                        SBUtils.sbMove(FHandshakeSpool, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));

                        tls1AddToHash(TmpBuf);
                    }
                } else {
                    // With option bit 2 set, the 12-byte DTLS header is left out of the hash;
                    // otherwise the whole message is hashed.
                    if (((short) (getOptions() & 2)) == 2) {
                        HashPrefixLen = PrefixLen;
                    } else {
                        HashPrefixLen = 0;
                    }

                    // Finished, and HelloVerifyRequest when option bit 2 is clear, go to
                    // FDTLSHandshakeCache instead of the hash.
                    if (((FHandshakeSpool[0] & 0xFF) == 0x14) || ((FHandshakeSpool[0] & 0xFF) == 0x03 && (((short) (getOptions() & 2)) != 2))) {
                        byte[][] CacheRef = new byte[][] { FDTLSHandshakeCache };
                        SBUtils.setLength(CacheRef, HandshakeLen + PrefixLen);
                        FDTLSHandshakeCache = CacheRef[0];
                        SBUtils.sbMove(FHandshakeSpool, 0, FDTLSHandshakeCache, 0, (FDTLSHandshakeCache != null ? FDTLSHandshakeCache.length : 0));
                    } else {
                        byte[][] TmpBufRef = new byte[][] { TmpBuf };
                        SBUtils.setLength(TmpBufRef, HandshakeLen + PrefixLen - HashPrefixLen);
                        TmpBuf = TmpBufRef[0];
                        SBUtils.sbMove(FHandshakeSpool, HashPrefixLen, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));

                        tls1AddToHash(TmpBuf);
                    }
                }

                msgType = (short) (FHandshakeSpool[0] & 0xFF);
                // BIB is the message body without its header.
                BIB = SBUtils.cloneArray(FHandshakeSpool, PrefixLen, HandshakeLen);

                // dispatch on the handshake message type
                switch (msgType) {
                    case 0:
                        tls1ParseServerHelloRequest();
                        break;
                    case 2:
                        tls1ParseServerHello(BIB);
                        break;
                    case 3:
                        dtlsParseHelloVerifyRequest(BIB, 0, HandshakeLen);
                        break;
                    case 4:
                        tls1ParseNewSessionTicket(BIB);
                        break;
                    case 11:
                        tls1ParseCertificate(BIB);
                        break;
                    case 12:
                        tls1ParseServerKeyExchange(BIB);
                        break;
                    case 13:
                        tls1ParseCertificateRequest(BIB);
                        break;
                    case 14:
                        tls1ParseServerHelloDone();
                        break;
                    case 20:
                        tls1ParseServerFinished(BIB);
                        break;
                    case 22:
                        tls1ParseCertificateStatus(BIB);
                        break;
                    default:
                        tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        // The rejected message is left in the spool.
                        return;
                }

                // Drops the consumed message and shifts any remaining bytes to the front.
                SBUtils.sbMove(FHandshakeSpool, HandshakeLen + PrefixLen, FHandshakeSpool, 0, Len - HandshakeLen - PrefixLen);
                SpoolRef[0] = FHandshakeSpool;
                SBUtils.setLength(SpoolRef, Len - HandshakeLen - PrefixLen);
                FHandshakeSpool = SpoolRef[0];

                if (FNegotiationFailed) {
                    break;
                }
                // Parsing stops after Finished. Bytes after it stay spooled until the next call.
                if (msgType == 20) {
                    break;
                }
            }
        } finally {
            byte[][] ReleaseRef = new byte[][] { TmpBuf };
            SBUtils.releaseArray(ReleaseRef);
            TmpBuf = ReleaseRef[0];
        }
    }

    /**
     * Outside renegotiation, input keys are installed only when FSecureHandshake is set; during
     * renegotiation keys are recalculated. The -1 becomes 0 when tls1ParseOnRecordLayer increments
     * after this record.
     */
    protected final void tls1ParseOnChangeCipherSpecLayer() {
        FTLS1State = TSSL3State.st3ServerChangeCipherSpecReceived;
        
        if (FRenegotiating == false) {
            if (FSecureHandshake) {
                tls1SetInputKeys();
            }        
            FTLS1ServerSeqNum = -1;
        } else {
            tls1CalculateKeys();
            FTLS1ServerSeqNum = -1;
        }
    }


    /**
     * Parses an alert record: byte 0 is the level and byte 1 the description; anything shorter
     * than two bytes is treated as a bad record.
     */
    protected final void tls1ParseOnAlertLayer(byte[] Buffer)
    {
        if ((Buffer != null ? Buffer.length : 0) < 2)
        {
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        // Any level other than 1 (warning) is fatal, so the connection is closed whatever the
        // description.
        if (((Buffer[0]) & 0xFF) != 1)
        {
            doError(SBSSLCommon.convertToErrorCode(
                SBSSLCommon.convertSSLError((byte)(((Buffer[1]) & 0xFF)))), true, true);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        // A warning with description 0 (close_notify) ends the session cleanly; any other warning
        // is reported as non-fatal and the connection stays open.
        if (((Buffer[1]) & 0xFF) != 0)
        {
            doError(SBSSLCommon.convertToErrorCode(
                SBSSLCommon.convertSSLError((byte)(((Buffer[1]) & 0xFF)))), false, true);
        }
        else
        {
            doCloseConnection(TSBCloseReason.crClose);
            FSessionClosed = true;
        }
    }

    /**
     * Parses a heartbeat message: type byte, 16-bit payload length, payload, then padding. The
     * finally block releases both buffers on every path, including the early returns.
     */
    protected final void tls1ParseOnHeartbeatLayer(byte[] Buffer)
    {
        byte[] Payload = new byte[0];
        byte[] Resp = new byte[0];

        int PLen = 0;

        Resp = SBUtils.emptyArray();
        try
        {
        // 19 is the smallest message: 3 header bytes plus 16 bytes of padding with an empty
        // payload.
        if ((Buffer != null ? Buffer.length : 0) < 19)
        {
            sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecodeError);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecodeError), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if (!(((Buffer[0]) & 0xFF) == 1 || ((Buffer[0]) & 0xFF) == 2) /* request or response */)
        {
            sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecodeError);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecodeError), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if ((super.FHeartbeatAllowResponse) && (((Buffer[0]) & 0xFF) == 0x01))
        {
            // Big-endian payload length, e.g. bytes 0x01 0x00 give 256.
            PLen = (((Buffer[1]) & 0xFF) << 8 |
                ((Buffer[2]) & 0xFF)) & 0xFFFF;

            // oversized or truncated requests are ignored
            if (PLen > 16365 || (Buffer != null ? Buffer.length : 0) - 3 < PLen)
            {
                return;
            }

            // Only PLen bytes are echoed, never the rest of the record, so the reply size follows
            // the declared length.
            byte[][] PayloadHolder = new byte[][] { Payload };
            SBUtils.setLength(PayloadHolder, PLen);
            Payload = PayloadHolder[0];
            SBUtils.sbMove(Buffer, 3, Payload, 0, PLen);
            Resp = this.createHeartbeatResponse(Payload);
            // The response is sent under the current server epoch.
            tls1SendEncrypted(TSSL3ContentType.ctHeartbeat, Resp, FTLS1ServerEpoch);
        }
        else if ((super.FHeartbeatAllowRequest) && (((Buffer[0]) & 0xFF) == 0x02))
        {
            PLen = (((Buffer[1]) & 0xFF) << 8 |
                ((Buffer[2]) & 0xFF)) & 0xFFFF;

            // non-matching responses are dropped silently
            byte[] sentPayload = super.FHeartbeatPayload;
            // A response is accepted only if its payload matches the last one sent byte for byte,
            // and then only raises FOnKeepAliveResponse if a handler is set.
            if ((sentPayload != null ? sentPayload.length : 0) == PLen)
            {
                if (SBUtils.compareMem(Buffer, 3, super.FHeartbeatPayload, 0, PLen))
                {
                    if (super.FOnKeepAliveResponse.method.code != null)
                        super.FOnKeepAliveResponse.invoke(this);
                }
            }
        }
        }
        finally
        {
        byte[][] PayloadHolder = new byte[][] { Payload };
        SBUtils.releaseArray(PayloadHolder);
        Payload = PayloadHolder[0];
        byte[][] RespHolder = new byte[][] { Resp };
        SBUtils.releaseArray(RespHolder);
        Resp = RespHolder[0];
        }
    }

    /**
     * Parses ServerHello: version at 0..1, random at 2..33, session ID length at 34, session ID
     * from 35, then cipher suite, compression and optional extensions. Every failure sends a fatal
     * alert, sets FNegotiationFailed and closes before returning.
     */
    protected final void tls1ParseServerHello(byte[] Buffer)
    {
        byte[] hello = new byte[0];
        byte[] riData = new byte[0];

        int tmpLen = 0;
        short ComprAlg = 0;
        boolean RenegValue = false;
        boolean GoodRI = false;

        byte[][] riDataHolder = new byte[][] { riData };
        SBUtils.setLength(riDataHolder, 0);
        riData = riDataHolder[0];

        hello = Buffer;

        if ((Buffer != null ? Buffer.length : 0) < 2 /* version*/)
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        FTLS1ServerVersion.Major = hello[0];
        FTLS1ServerVersion.Minor = hello[1];
        // SSL 3.0 (3.0) is refused as insufficient security before the general version check.
        if (((FTLS1ServerVersion.Major) & 0xFF) == 3 && ((FTLS1ServerVersion.Minor) & 0xFF) == 0)
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(
                TSBAlertDescription.adInsufficientSecurity), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        // For TLS the server may pick minor 1..3; for DTLS it must echo exactly the version the
        // client sent.
        if ((!super.FUseDTLS && (((FTLS1ServerVersion.Major) & 0xFF) == 3) &&
            (((FTLS1ServerVersion.Minor) & 0xFF) >= 1) &&
            (((FTLS1ServerVersion.Minor) & 0xFF) <= 3)) ||
            (
            super.FUseDTLS &&
            ((FDTLSVersionID.Major) & 0xFF) == ((FTLS1ServerVersion.Major) & 0xFF) &&
            ((FDTLSVersionID.Minor) & 0xFF) == ((FTLS1ServerVersion.Minor) & 0xFF)
            )
            )
        {
            FSSLVersion.Major = (byte)(((FTLS1ServerVersion.Major) & 0xFF));
            FSSLVersion.Minor = (byte)(((FTLS1ServerVersion.Minor) & 0xFF));

            // The chosen minor must also be enabled in FVersions: bit 4 for minor 1, bit 8 for
            // minor 2, bit 16 for minor 3. DTLS always maps to 8.
            if (((FTLS1ServerVersion.Minor) & 0xFF) == 1 &&
                ((super.FVersions & 4) == 4))
            {
                super.FVersion = 4;
            }
            else if ((((FTLS1ServerVersion.Minor) & 0xFF) == 2 &&
                ((super.FVersions & 8) == 8)) || super.FUseDTLS)
            {
                super.FVersion = 8;
            }
            else if (((FTLS1ServerVersion.Minor) & 0xFF) == 3 &&
                ((super.FVersions & 16) == 16))
            {
                super.FVersion = 16;
            }
            else
            {
                tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adProtocolVersion);
                FNegotiationFailed = true;
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adProtocolVersion), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
        }
        else
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if ((Buffer != null ? Buffer.length : 0) < 35)
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }
        SBUtils.sbMove(hello, 2, FTLS1ServerRandom, 0, 32);
        tmpLen = ((hello[34]) & 0xFF);

        // The session ID is at most 32 bytes, and 38 + its length bytes are needed to reach the
        // compression byte. For example, a 32-byte ID needs at least 70 bytes.
        if (tmpLen > 32 || (Buffer != null ? Buffer.length : 0) < tmpLen + 38)
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }
        // The original flag is saved so it can be restored when both sides use stateless TLS.
        RenegValue = FRenegotiating;
        if (FRenegotiating)
        {
            // A different session ID from the server means the session is not being resumed, so
            // this is handled as a full handshake.
            if (!SBUtils.compareMem(hello, 35, FTLS1SessionID, 0, tmpLen))
                FRenegotiating = false;
        }
        byte[][] sessionIDHolder = new byte[][] { FTLS1SessionID };
        SBUtils.setLength(sessionIDHolder, tmpLen);
        FTLS1SessionID = sessionIDHolder[0];
        SBUtils.sbMove(hello, 35, FTLS1SessionID, 0, tmpLen);

        // The cipher suite sits right after the session ID; the compression method follows at
        // tmpLen + 37, and only value 1 is recorded.
        tls1GetCipherSuite(hello[tmpLen + 35], hello[tmpLen + 36]);
        ComprAlg = (short)((hello[tmpLen + 37]) & 0xFF);
        if (ComprAlg == 1)
            super.FCompressionAlgorithm = 1;
        // Extensions are parsed only when neither bit 1 nor bit 2 is set in the enabled versions;
        // they start at tmpLen + 38.
        if ((getVersions() & 1) == 0 &&
            (getVersions() & 2) == 0)
            tls1ParseExtensions(hello, tmpLen + 38, (hello != null ? hello.length : 0) - 38 - tmpLen);

        if (!FExtensions.getStatelessTLS() || 
            !FPeerExtensions.getStatelessTLS())
        {
            if (FExtensions.getStatelessTLS() && 
                FRenegotiating && !FPeerExtensions.getStatelessTLS() && 
                (FTLS1SessionID != null ? FTLS1SessionID.length : 0) == 0)
                FRenegotiating = false;
        }
        else
            FRenegotiating = RenegValue;

        // Only modes 1 and 2 check renegotiation info. Mode 2 also accepts a server that omits the
        // extension.
        if (super.FRenegotiationAttackPreventionMode.fpcOrdinal() >= 1 &&
            super.FRenegotiationAttackPreventionMode.fpcOrdinal() <= 2)
        {
            GoodRI = false;
            if (!FPeerExtensions.getRenegotiationInfo().getEnabled())
            {
                if (super.FRenegotiationAttackPreventionMode.fpcOrdinal() == 2)
                    GoodRI = true;
            }
            else
            {
                riData = FPeerExtensions.getRenegotiationInfo().getInfo();
                // On the first handshake the server must send empty renegotiation info. After that
                // it must send 24 bytes: the last client verify data (12 bytes) followed by the
                // last server verify data (12 bytes).
                if (!FSecureHandshake)
                {
                    if ((riData != null ? riData.length : 0) == 0)
                        GoodRI = true;
                    else
                        GoodRI = false;
                }
                else if (((riData != null ? riData.length : 0) == 24) &&
                    ((FLastClientVerify != null ? FLastClientVerify.length : 0) == 12) &&
                    ((FLastServerVerify != null ? FLastServerVerify.length : 0) == 12))
                {
                    if (!SBUtils.compareMem(riData, 0, FLastClientVerify, 0, 12))
                        GoodRI = false;
                    else
                    if (!SBUtils.compareMem(riData, 12, FLastServerVerify, 0, 12))
                        GoodRI = false;
                    else
                        GoodRI = true;
                }
                else
                    GoodRI = false;
            }
            if (!GoodRI)
            {
                tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                FNegotiationFailed = true;
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
        }

        // The state advances only after all checks pass.
        FTLS1State = TSSL3State.st3ServerHelloReceived;
    }

/**
 * Client side of the SSL/TLS handshake. The key-material fields receive copies of the server's
 * public key through assign, and FChain holds the last chain built from the server's certificate
 * list.
 */

    /**
     * Parses the server's Certificate message body. The negotiated server certificate type picks
     * one of three layouts: an X.509 list, a handler-specific certificate, or a single ASN.1 key
     * structure. Every malformed or rejected input sends a fatal alert, reports the error, closes
     * the connection and returns normally. An exception escapes only when the default exception
     * handler asks for it to be rethrown.
     */
    protected final void tls1ParseCertificate(byte[] Buffer)
    {
        ObnoRix.Base.TSBBoolean Validity = new ObnoRix.Base.TSBBoolean();
        byte[] TmpBuf = new byte[0];
        byte[] bufCopy = new byte[0];
        ObnoRix.Base.TElMemoryCertStorage certStorage = null;
        int TotalLen = 0;
        int ParsedLen = 0;
        int CertLen = 0;
        int KeyLen = 0;
        int NextP = 0;
        ObnoRix.Base.TElX509Certificate Cert = null;
        int i = 0;
        int AlgSize = 0;
        int KeyType = 0;
        ObnoRix.SSLCommon.TElSSLCertificateTypeHandler FCertHandler = null;
        int FPGPCertType = 0;
        int FPGPKeyAlg = 0;
        ObnoRix.Base.TElKeyMaterial FPGPKeyMaterial = null;
        ObnoRix.Base.TElASN1ConstrainedTag CTag = null;
        ObnoRix.Base.TElASN1ConstrainedTag Tag = null;
        boolean KeyError = false;
        ObnoRix.Base.TElAlgorithmIdentifier AlgorithmIdentifier = null;
        ObnoRix.Base.TElRSAKeyMaterial RSAKey = null;
        ObnoRix.Base.TElDSAKeyMaterial DSAKey = null;
        ObnoRix.Base.TElECKeyMaterial ECKey = null;
        ObnoRix.Base.TElDHKeyMaterial DHKey = null;
        FPGPKeyAlg = 0;
        FPGPCertType = 0;
        FPGPKeyMaterial = null;
        try
        {
            bufCopy = Buffer;
            if (FRenegotiating)
                FRenegotiating = false;
            // All three layouts begin with a 3-byte length, and bytes 0..2 are read without
            // further checks in two branches, so anything shorter is refused here.
            if ((Buffer != null ? Buffer.length : 0) < 3)
            {
                sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter);
                doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter), true, false);
                doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                return;
            }
            // The X.509 list is used when the certificate-type extension is off or its type has
            // ordinal 0.
            if (!((ObnoRix.SSLCommon.TElCustomSSLExtension) FPeerExtensions.getServerCertificateType()).getEnabled() || FPeerExtensions.getServerCertificateType().getCertType().fpcOrdinal() == 0)
            {
                FTLS1State = TSSL3State.st3CertificateReceived;
                // The storage is told not to clone, so it holds the very certificate objects
                // parsed below.
                certStorage = new ObnoRix.Base.TElMemoryCertStorage(null);
                certStorage.setCloneCertificates(false);
                // 24-bit big-endian length of the certificate list
                TotalLen = ((bufCopy[1] & 0xff) << 8 | (bufCopy[0] & 0xff) << 16 | bufCopy[2] & 0xff);
                ParsedLen = 0;
                // The declared list must fit after its own 3-byte header. For example, bytes 00 01
                // 2C give TotalLen 300, so at least 303 bytes are needed.
                if (TotalLen + 3 > (Buffer != null ? Buffer.length : 0))
                {
                    sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter);
                    doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter), true, false);
                    doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                    return;
                }
                NextP = 3;

                // Each entry is a 3-byte length followed by that many DER bytes. Every pass either
                // advances ParsedLen by at least 3 or leaves the loop, so the loop always ends. An
                // empty list (TotalLen 0) goes straight to chain building.
                do
                {
                    if (TotalLen > ParsedLen)
                    {
                        // Bounds are checked against the whole buffer rather than TotalLen, so
                        // each entry header must lie inside the received bytes.
                        if ((Buffer != null ? Buffer.length : 0) < NextP + 3)
                        {
                            sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                            doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                            doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                            return;
                        }
                        // With NextP = 3 the entry length comes from bytes 3..5, and the
                        // certificate body starts at byte 6.
                        CertLen = ((bufCopy[NextP + 1] & 0xff) << 8 | (bufCopy[NextP] & 0xff) << 16 | bufCopy[NextP + 2] & 0xff);
                        if ((Buffer != null ? Buffer.length : 0) < CertLen + NextP + 3)
                        {
                            sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                            doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                            doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                            return;
                        }
                        try
                        {
                            byte[][] certBufRef = new byte[1][];
                            system.fpc_initialize_array_dynarr(certBufRef, 0);
                            certBufRef[0] = TmpBuf;
                            ObnoRix.Base.SBUtils.setLength(certBufRef, CertLen);
                            TmpBuf = certBufRef[0];
                            ObnoRix.Base.SBUtils.sbMove(bufCopy, NextP + 3, TmpBuf, 0, CertLen);
                            Cert = ObnoRix.Base.SBX509.certificateFromBuffer(TmpBuf);
                            certStorage.add(Cert, true);
                            // NextP and ParsedLen advance together, so NextP always equals
                            // ParsedLen + 3.
                            NextP += CertLen + 3;
                            ParsedLen += CertLen + 3;
                        }
                        catch (Exception e)
                        {
                            // An exception the default handler does not claim is reported as a bad
                            // certificate. A claimed one is rethrown.
                            if (!ObnoRix.Base.SBUtils.defaultExceptionHandler(e))
                            {
                                sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                                doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                                doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                                return;
                            }
                            else
                                throw e;
                        }
                    }
                    else
                    {
                        // Any chain from an earlier message is released before it is replaced.
                        if (FChain != null)
                        {
                            Object[] chainRef = new Object[1];
                            chainRef[0] = FChain;
                            ObnoRix.Base.SBUtils.freeAndNil(chainRef);
                            FChain = (ObnoRix.Base.TElX509CertificateChain) chainRef[0];
                        }
                        FChain = ((ObnoRix.Base.TElCustomCertStorage) certStorage).buildChain(0, false);
                        if (getChain() == null)
                            break;
                        // Validation runs from the last chain entry down to index 0 and stops at
                        // the first rejection.
                        i = getChain().getCount() - 1;
                        if (i >= 0)
                        {
                            i++;

                            do
                            {
                                i--;
                                // Validity is reset to true before each callback, so a handler
                                // only has to clear it to reject a certificate.
                                ObnoRix.Base.TSBBoolean.assign(true).fpcDeepCopy(Validity);
                                doCertificateValidate(getChain().getCertificate(i), Validity);
                                if (ObnoRix.Base.TSBBoolean.not(Validity))
                                {
                                    sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                                    // Only a rejection by the validation callback marks the
                                    // negotiation as failed. Parse errors above do not.
                                    FNegotiationFailed = true;
                                    doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                                    doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                                    return;
                                }
                            } while(i > 0);
                        }

                        // The server key is taken from the certificate at index 0, and only after
                        // every chain entry has been accepted.
                        getKeyFromCertificate(getChain().getCertificate(0).getCertificateBinary(), false);
                        break;
                    }
                } while(true);
            }
            else
                if (FPeerExtensions.getServerCertificateType().getCertType().fpcOrdinal() != 2)
                {
                    // The handler is looked up by the negotiated certificate type. If none is
                    // registered, the message is treated as a bad certificate.
                    FCertHandler = getCertTypeHandler(FPeerExtensions.getServerCertificateType().getCertType());
                    if (FCertHandler == null)
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    // This layout needs 7 header bytes: a 3-byte total, a 1-byte certificate
                    // subtype at offset 3, and a 3-byte certificate length at offsets 4..6.
                    if ((Buffer != null ? Buffer.length : 0) < 7)
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    FPGPCertType = bufCopy[3] & 0xff;
                    CertLen = ((bufCopy[5] & 0xff) << 8 | (bufCopy[4] & 0xff) << 16 | bufCopy[6] & 0xff);
                    // The certificate body starts at byte 7. For example, CertLen 100 needs a
                    // buffer of at least 107 bytes.
                    if (CertLen + 7 > (Buffer != null ? Buffer.length : 0))
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    byte[][] remoteCertRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(remoteCertRef, 0);
                    remoteCertRef[0] = TmpBuf;
                    ObnoRix.Base.SBUtils.setLength(remoteCertRef, CertLen);
                    TmpBuf = remoteCertRef[0];
                    ObnoRix.Base.SBUtils.sbMove(bufCopy, 7, TmpBuf, 0, CertLen);
                    if (!FCertHandler.validateRemoteCert(TmpBuf, FPGPCertType))
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    // The one-element arrays act as out parameters, and their values are copied
                    // back after the call.
                    KeyType = 0;
                    int[] keyTypeRef = new int[1];
                    keyTypeRef[0] = KeyType;
                    int[] keyAlgRef = new int[1];
                    keyAlgRef[0] = FPGPKeyAlg;
                    ObnoRix.Base.TElKeyMaterial[] keyMaterialRef = new ObnoRix.Base.TElKeyMaterial[1];
                    keyMaterialRef[0] = FPGPKeyMaterial;
                    FCertHandler.getRemoteKeyMaterial(TmpBuf, FPGPCertType, keyTypeRef, keyAlgRef, keyMaterialRef);
                    KeyType = keyTypeRef[0];
                    FPGPKeyAlg = keyAlgRef[0];
                    FPGPKeyMaterial = keyMaterialRef[0];
                    // If the handler returns no key material, every parameter set stays unchanged.
                    // So does a KeyType outside the listed cases.
                    if (FPGPKeyMaterial != null)
                    {
                        // copy the remote key into the parameter set matching its algorithm
                        if (KeyType >= 29697)
                            switch (KeyType - 29697)
                            {
                                case 0:
                                    FRSAParams.assign(FPGPKeyMaterial);
                                    break;
                                case 1:
                                    FDSSParams.assign(FPGPKeyMaterial);
                                    break;
                                case 6:
                                    FDHParams.assign(FPGPKeyMaterial);
                                    break;
                            }
                    }

                }
                else
                {
                    // This layout is a 3-byte total, a 3-byte key length at offsets 3..5, and the
                    // DER key from offset 6.
                    TotalLen = ((bufCopy[1] & 0xff) << 8 | (bufCopy[0] & 0xff) << 16 | bufCopy[2] & 0xff);
                    if (TotalLen + 3 > (Buffer != null ? Buffer.length : 0))
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    // The check at line 60 already guarantees 3 bytes, and this check extends the
                    // requirement to the 6-byte header.
                    if ((Buffer != null ? Buffer.length : 0) < 6)
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    KeyLen = ((bufCopy[4] & 0xff) << 8 | (bufCopy[3] & 0xff) << 16 | bufCopy[5] & 0xff);
                    // For example, KeyLen 294 needs a buffer of at least 300 bytes.
                    if (KeyLen + 6 > (Buffer != null ? Buffer.length : 0))
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    // Structural and validation failures only set KeyError. The alert goes out
                    // after the ASN.1 tree has been freed.
                    KeyError = false;
                    Tag = ObnoRix.Base.TElASN1ConstrainedTag.createInstance();
                    try
                    {
                        // expected layout: SEQUENCE { SEQUENCE (algorithm), BIT STRING (key) }
                        if (!Tag.loadFromBuffer(bufCopy, 6, KeyLen))
                        {
                            KeyError = true;
                        }
                        else if ((Tag.getCount() != 1) || !Tag.getField(0).checkType((byte)(48), true))
                        {
                            KeyError = true;
                        }
                        else
                        {
                            CTag = (ObnoRix.Base.TElASN1ConstrainedTag) Tag.getField(0);
                            if ((CTag.getCount() != 2) || !CTag.getField(0).checkType((byte)(48), true) || !CTag.getField(1).checkType((byte)(3), false))
                            {
                                KeyError = true;
                            }
                            else if (((ObnoRix.Base.TElASN1ConstrainedTag) CTag.getField(0)).getField(0).checkType((byte)(6), false))
                            {
                                KeyType = ObnoRix.Base.SBConstants.getPKAlgorithmByOID(((ObnoRix.Base.TElASN1SimpleTag) ((ObnoRix.Base.TElASN1ConstrainedTag) CTag.getField(0)).getField(0)).getContent());
                                // The same value is treated as a key error by the switch below, so
                                // no algorithm identifier is built for it.
                                if (KeyType != 32767)
                                {
                                    AlgorithmIdentifier = ObnoRix.Base.TElAlgorithmIdentifier.createByAlgorithm(ObnoRix.Base.TElAlgorithmIdentifier.class, KeyType);
                                    AlgSize = 0;
                                    ObnoRix.Base.TElASN1ConstrainedTag TempTag = (ObnoRix.Base.TElASN1ConstrainedTag) CTag.getField(0);
                                    // first call only reports the required size
                                    byte[][] algBufRef = new byte[1][];
                                    system.fpc_initialize_array_dynarr(algBufRef, 0);
                                    algBufRef[0] = TmpBuf;
                                    int[] algSizeRef = new int[1];
                                    algSizeRef[0] = AlgSize;
                                    // saveToBuffer is called twice. The first call yields the
                                    // size, the buffer is then sized, the second call writes the
                                    // data, and the buffer is trimmed to the length actually
                                    // written.
                                    TempTag.saveToBuffer(algBufRef, 0, algSizeRef);
                                    TmpBuf = algBufRef[0];
                                    AlgSize = algSizeRef[0];
                                    byte[][] algLenRef = new byte[1][];
                                    system.fpc_initialize_array_dynarr(algLenRef, 0);
                                    algLenRef[0] = TmpBuf;
                                    ObnoRix.Base.SBUtils.setLength(algLenRef, AlgSize);
                                    TmpBuf = algLenRef[0];
                                    // TempTag is re-read from CTag so both saveToBuffer calls act
                                    // on the same algorithm field.
                                    TempTag = (ObnoRix.Base.TElASN1ConstrainedTag) CTag.getField(0);
                                    byte[][] algDataRef = new byte[1][];
                                    system.fpc_initialize_array_dynarr(algDataRef, 0);
                                    algDataRef[0] = TmpBuf;
                                    int[] algDataSizeRef = new int[1];
                                    algDataSizeRef[0] = AlgSize;
                                    TempTag.saveToBuffer(algDataRef, 0, algDataSizeRef);
                                    TmpBuf = algDataRef[0];
                                    AlgSize = algDataSizeRef[0];
                                    byte[][] algTrimRef = new byte[1][];
                                    system.fpc_initialize_array_dynarr(algTrimRef, 0);
                                    algTrimRef[0] = TmpBuf;
                                    ObnoRix.Base.SBUtils.setLength(algTrimRef, AlgSize);
                                    TmpBuf = algTrimRef[0];
                                    // The algorithm parameters must be loaded before the key,
                                    // because each key type below reads them through
                                    // loadParameters.
                                    AlgorithmIdentifier.loadFromBuffer(TmpBuf);
                                }

                                TmpBuf = ((ObnoRix.Base.TElASN1SimpleTag) CTag.getField(1)).getContent();
                                // skip the leading unused-bits byte of the BIT STRING
                                TmpBuf = ObnoRix.Base.SBStrUtils.copy(TmpBuf, 1, (TmpBuf != null ? TmpBuf.length : 0) - 1);
                                // Validity is reset to true before the raw-key callback, so the
                                // handler only has to clear it to reject the key.
                                ObnoRix.Base.TSBBoolean.assign(true).fpcDeepCopy(Validity);
                                try
                                {
                                    // The case value selects RSA, DSA, DH or EC key material.
                                    // Other values load nothing and leave KeyError as it stands.
                                    if (KeyType >= 0)
                                        switch (KeyType)
                                        {
                                            case 0:
                                                RSAKey = new ObnoRix.Base.TElRSAKeyMaterial(null);
                                                // This flag is set only for RSA keys loaded from
                                                // this layout.
                                                RSAKey.setRawPublicKey(true);
                                                RSAKey.loadParameters(AlgorithmIdentifier);
                                                RSAKey.loadPublic(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                                                doRawPublicKeyValidate(RSAKey, Validity);
                                                // Only an accepted key is copied into the long-lived
                                                // parameter set. The temporary object is freed in
                                                // both outcomes.
                                                if (!ObnoRix.Base.TSBBoolean.not(Validity))
                                                    FRSAParams.assign(RSAKey);
                                                else
                                                {
                                                    // A rejected key sets both flags, so the alert is
                                                    // sent after the tag is released and the negotiation
                                                    // is recorded as failed.
                                                    FNegotiationFailed = true;
                                                    KeyError = true;
                                                }

                                                {
                                                    Object[] keyRef = new Object[1];
                                                    keyRef[0] = RSAKey;
                                                    ObnoRix.Base.SBUtils.freeAndNil(keyRef);
                                                    RSAKey = (ObnoRix.Base.TElRSAKeyMaterial) keyRef[0];
                                                }
                                                break;
                                            case 4:
                                                DSAKey = new ObnoRix.Base.TElDSAKeyMaterial(null);

                                                DSAKey.loadParameters(AlgorithmIdentifier);
                                                DSAKey.loadPublic(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                                                doRawPublicKeyValidate(DSAKey, Validity);
                                                if (!ObnoRix.Base.TSBBoolean.not(Validity))
                                                    FDSSParams.assign(DSAKey);
                                                else
                                                {
                                                    FNegotiationFailed = true;
                                                    KeyError = true;
                                                }

                                                {
                                                    Object[] keyRef = new Object[1];
                                                    keyRef[0] = DSAKey;
                                                    ObnoRix.Base.SBUtils.freeAndNil(keyRef);
                                                    DSAKey = (ObnoRix.Base.TElDSAKeyMaterial) keyRef[0];
                                                }
                                                break;
                                            case 6:
                                                DHKey = new ObnoRix.Base.TElDHKeyMaterial(null);

                                                DHKey.loadParameters(AlgorithmIdentifier);
                                                ((ObnoRix.Base.TElPublicKeyMaterial) DHKey).loadPublic(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                                                doRawPublicKeyValidate(DHKey, Validity);
                                                if (!ObnoRix.Base.TSBBoolean.not(Validity))
                                                    FDHParams.assign(DHKey);
                                                else
                                                {
                                                    FNegotiationFailed = true;
                                                    KeyError = true;
                                                }

                                                {
                                                    Object[] keyRef = new Object[1];
                                                    keyRef[0] = DHKey;
                                                    ObnoRix.Base.SBUtils.freeAndNil(keyRef);
                                                    DHKey = (ObnoRix.Base.TElDHKeyMaterial) keyRef[0];
                                                }
                                                break;
                                            case 21:
                                                ECKey = new ObnoRix.Base.TElECKeyMaterial(null);

                                                ECKey.loadParameters(AlgorithmIdentifier);
                                                ECKey.loadPublic(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                                                doRawPublicKeyValidate(ECKey, Validity);
                                                if (!ObnoRix.Base.TSBBoolean.not(Validity))
                                                    FECParams.assign(ECKey);
                                                else
                                                {
                                                    FNegotiationFailed = true;
                                                    KeyError = true;
                                                }

                                                {
                                                    Object[] keyRef = new Object[1];
                                                    keyRef[0] = ECKey;
                                                    ObnoRix.Base.SBUtils.freeAndNil(keyRef);
                                                    ECKey = (ObnoRix.Base.TElECKeyMaterial) keyRef[0];
                                                }
                                                break;
                                            case 32767:
                                                KeyError = true;
                                                break;
                                        }

                                }
                                catch (Exception e)
                                {
                                    // Errors while loading the key become a bad-certificate alert
                                    // unless the default handler claims the exception.
                                    if (ObnoRix.Base.SBUtils.defaultExceptionHandler(e))
                                        throw e;
                                    else
                                    {
                                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                                        return;
                                    }
                                }

                            }
                        }

                    }
                    finally
                    {
                        // Freeing happens in finally, so the early return inside the catch block
                        // still releases the tag tree.
                        Object[] tagRef = new Object[1];
                        tagRef[0] = Tag;
                        ObnoRix.Base.SBUtils.freeAndNil(tagRef);
                        Tag = (ObnoRix.Base.TElASN1ConstrainedTag) tagRef[0];
                    }

                    // The fatal alert is sent once here, covering every structural or validation
                    // failure recorded above.
                    if (KeyError)
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }

                }

        }
        finally
        {
            // TmpBuf is released on every exit path, including each early return after an alert.
            byte[][] releaseRef = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseRef, 0);
            releaseRef[0] = TmpBuf;
            ObnoRix.Base.SBUtils.releaseArray(releaseRef);
            TmpBuf = releaseRef[0];
        }

    }
	
	/**
	 * Handles the certificate status message. The 24-bit lengths are big-endian: bytes 00 01 2C
	 * give 300. A message shorter than 4 bytes, a length past the buffer end, or a status type
	 * other than 1 or 2 is dropped silently, with no alert and no callback.
	 */
	protected final void tls1ParseCertificateStatus(byte[] Buffer)
	{
		byte[] Buf = new byte[0];
		int Len;
		ArrayList Data = null;
		TElOCSPResponse Response;

		Len = Buffer == null ? 0 : Buffer.length;

		try
		{
			// The message is only acceptable if both this side and the peer enabled the status
			// extension. Otherwise it ends the handshake.
			if (!FExtensions.getCertificateStatus().getEnabled() || !FPeerExtensions.getCertificateStatus().getEnabled())
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			try
			{
				if (Len < 4)
					return;

				Data = new ArrayList();
				try
				{
					// processing OCSPResponse structs
					if ((Buffer[0] & 0xff) == 1)
					{
						// processing single response
						int OCSPLen = ((Buffer[1] & 0xff) << 16) | ((Buffer[2] & 0xff) << 8) | (Buffer[3] & 0xff);
						if ((Len - 4) < OCSPLen)
							return;

						byte[][] BufRef = new byte[][] { Buf };
						SBUtils.setLength(BufRef, OCSPLen);
						Buf = BufRef[0];
						SBUtils.sbMove(Buffer, 4, Buf, 0, OCSPLen);

						Response = new TElOCSPResponse();
						// If loading fails, the response is freed here because it is not yet in
						// Data. The rethrow reaches the outer catch, which sends the fatal alert.
						try
						{
							Response.load(Buf, 0, Buf == null ? 0 : Buf.length);
						}
						catch (Throwable e)
						{
							Object[] ResponseRef = new Object[] { Response };
							SBUtils.freeAndNil(ResponseRef);
							Response = (TElOCSPResponse) ResponseRef[0];
							throw e;
						}
						Data.add(Response);

						// Data is freed in the finally below, so a handler must not keep the list
						// after it returns.
						if (FOnCertificateStatus.method.code != null)
							FOnCertificateStatus.invoke(this, TSBCertificateStatusType.cstOCSP, Data);
					}
					else if ((Buffer[0] & 0xff) == 2)
					{
						// processing multiple responses
						int ListLen = ((Buffer[1] & 0xff) << 16) | ((Buffer[2] & 0xff) << 8) | (Buffer[3] & 0xff);
						if ((Len - 4) < ListLen)
							return;
						int Index = 4;

						// Each entry is a 3-byte length followed by that many bytes. Index moves
						// by OCSPLen + 3.
						while (Index < ListLen + 4)
						{
							if (Len - Index < 3)
								return;
							int OCSPLen = ((Buffer[Index] & 0xff) << 16) | ((Buffer[Index + 1] & 0xff) << 8)
									| (Buffer[Index + 2] & 0xff);
							if (Len - Index - 3 < OCSPLen)
								return;

							byte[][] BufRef = new byte[][] { Buf };
							SBUtils.setLength(BufRef, OCSPLen);
							Buf = BufRef[0];
							SBUtils.sbMove(Buffer, Index + 3, Buf, 0, OCSPLen);

							Response = new TElOCSPResponse();
							try
							{
								Response.load(Buf, 0, Buf == null ? 0 : Buf.length);
							}
							catch (Throwable e)
							{
								Object[] ResponseRef = new Object[] { Response };
								SBUtils.freeAndNil(ResponseRef);
								Response = (TElOCSPResponse) ResponseRef[0];
								throw e;
							}
							Data.add(Response);

							Index = Index + OCSPLen + 3;
						}

						if (FOnCertificateStatus.method.code != null)
							FOnCertificateStatus.invoke(this, TSBCertificateStatusType.cstOCSP, Data);
					}
				}
				finally
				{
					Object[] DataRef = new Object[] { Data };
					SBUtils.freeAndNil(DataRef);
					Data = (ArrayList) DataRef[0];
				}
			}
			catch (Throwable e)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
		}
		finally
		{
			// Runs on every exit path, including the early returns.
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
	}
	
	/**
	 * Parses the certificate request. Client credentials come from FClientCertStorage first, then
	 * the FOnCertificateNeededEx handler, and finally doCertificateNeeded.
	 */
	protected final void tls1ParseCertificateRequest(byte[] Buffer)
	{
		byte[] CBuf = new byte[0];
		byte[] PKBuf = new byte[0];
		int CSize;
		int PKSize;
		TClientCertificateType CT = TClientCertificateType.ccRSA;
		TElX509Certificate NewCert;
		int CN;
		int I;
		byte[] BIB;
		int CurrIndex;
		int AlgLen;

		try
		{
			BIB = Buffer;

			if ((Buffer == null ? 0 : Buffer.length) < 1)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			CurrIndex = 0;
			// BIB[0] counts the certificate-type bytes that follow, so 2 types put CurrIndex at 3.
			CurrIndex = CurrIndex + (BIB[0] & 0xff) + 1;

			if (FVersion == 16)
			{
				if ((Buffer == null ? 0 : Buffer.length) - 1 > CurrIndex)
				{
					FPeerExtensions.getSignatureAlgorithms().clear();

					// A 2-byte list length is followed by (hash, signature) byte pairs. The loop
					// stops when AlgLen runs out or fewer than two bytes remain.
					AlgLen = ((BIB[CurrIndex] & 0xff) << 8) | (BIB[CurrIndex + 1] & 0xff);
					CurrIndex++;
					CurrIndex++;

					while (((Buffer == null ? 0 : Buffer.length) - 1 > CurrIndex) && (AlgLen > 0))
					{
						FPeerExtensions.getSignatureAlgorithms().setCount(FPeerExtensions.getSignatureAlgorithms().getCount() + 1);
						FPeerExtensions.getSignatureAlgorithms().setHashAlgorithm(FPeerExtensions.getSignatureAlgorithms().getCount() - 1, BIB[CurrIndex] & 0xff);
						FPeerExtensions.getSignatureAlgorithms().setSigAlgorithm(FPeerExtensions.getSignatureAlgorithms().getCount() - 1, BIB[CurrIndex + 1] & 0xff);
						AlgLen = AlgLen - 2;
						CurrIndex++;
						CurrIndex++;
					}

					FPeerExtensions.getSignatureAlgorithms().setEnabled(true);
					FPeerExtensions.getSignatureAlgorithms().setServer(true);
				}
				else
				{
					CurrIndex++;
				}
			}

			if ((Buffer == null ? 0 : Buffer.length) < CurrIndex)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			// Everything after CurrIndex goes to processAcceptableCAs.
			if (!processAcceptableCAs(BIB, CurrIndex, (BIB == null ? 0 : BIB.length) - CurrIndex))
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			// This is set before the early return below, so the flag also holds when certificate
			// URLs are in use.
			FCertificateRequestReceived = true;

			// nothing more is done here when client certificate URLs are used on both sides
			if (FExtensions.getClientCertURLs().getEnabled() && FPeerExtensions.getClientCertURLs().getEnabled())
				return;

			if ((FClientCertStorage != null) && (FClientCertStorage.getCount() > 0))
			{
				copyClientCertificates();
			}
			else
			{
				if (FOnCertificateNeededEx.method.code != null)
				{
					requestCertificateChain();
				}
				else
				{
					if ((Buffer == null ? 0 : Buffer.length) < ((BIB[0] & 0xff) + 1))
					{
						sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
						doCloseConnection(TSBCloseReason.crError);
						return;
					}

					CT = TClientCertificateType.ccRSA;
					I = (BIB[0] & 0xff) - 1;
					// Only the last listed type decides CT. Unknown values map to ccRSA.
					for (CN = 0; CN <= I; CN++)
					{
						int CertType = BIB[CN + 1] & 0xff;
						if (CertType == 1)
							CT = TClientCertificateType.ccRSA;
						else if (CertType == 2)
							CT = TClientCertificateType.ccDSS;
						else if (CertType == 3)
							CT = TClientCertificateType.ccRSADH;
						else if (CertType == 4)
							CT = TClientCertificateType.ccDSSDH;
						else if (CertType == 0x40)
							CT = TClientCertificateType.ccECDSA;
						else if (CertType == 0x41)
							CT = TClientCertificateType.ccRSA_ECDH;
						else if (CertType == 0x42)
							CT = TClientCertificateType.ccECDSA_ECDH;
						else
							CT = TClientCertificateType.ccRSA;
					}

					// The handler gets 4096-byte buffers and reports the used sizes back through
					// CSize and PKSize.
					CSize = 4096;
					PKSize = 4096;

					byte[][] CBufRef = new byte[][] { CBuf };
					SBUtils.setLength(CBufRef, 4096);
					CBuf = CBufRef[0];
					byte[][] PKBufRef = new byte[][] { PKBuf };
					SBUtils.setLength(PKBufRef, 4096);
					PKBuf = PKBufRef[0];

					CBufRef = new byte[][] { CBuf };
					int[] CSizeRef = new int[] { CSize };
					PKBufRef = new byte[][] { PKBuf };
					int[] PKSizeRef = new int[] { PKSize };
					doCertificateNeeded(CBufRef, CSizeRef, PKBufRef, PKSizeRef, CT);
					CBuf = CBufRef[0];
					CSize = CSizeRef[0];
					PKBuf = PKBufRef[0];
					PKSize = PKSizeRef[0];

					if (CSize > 0)
					{
						// A certificate without a key is rejected. No alert is sent in this case.
						if (PKSize <= 0)
						{
							doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
							doCloseConnection(TSBCloseReason.crError);
							return;
						}

						NewCert = SBX509.certificateFromBuffer(CBuf);
						NewCert.loadKeyFromBuffer(PKBuf);
						FClientCertificates.add(NewCert, true);
					}
				}
			}

			// Raw keys are handled independently of which certificate path ran above.
			if ((FClientRawKeyStorage != null) && (FClientRawKeyStorage.getCount() > 0))
			{
				copyClientRawKeys();
			}
			else if (FOnRawPublicKeyNeeded.method.code != null)
			{
				requestRawKeyStorage();
			}
		}
		finally
		{
			byte[][] CBufRef = new byte[][] { CBuf };
			SBUtils.releaseArray(CBufRef);
			CBuf = CBufRef[0];
			byte[][] PKBufRef = new byte[][] { PKBuf };
			SBUtils.releaseArray(PKBufRef);
			PKBuf = PKBufRef[0];
		}
	}
	
	/**
	 * FSessionTicket is cleared first, so a short or malformed message leaves no ticket. The first
	 * four bytes are skipped, and a 2-byte length at offsets 4–5 follows. With Len 10 and
	 * TicketLen 4, bytes 6–9 are copied.
	 */
	protected final void tls1ParseNewSessionTicket(byte[] Buffer)
	{
		int TicketLen;
		int Len;

		byte[][] TicketRef = new byte[][] { FSessionTicket };
		SBUtils.setLength(TicketRef, 0);
		FSessionTicket = TicketRef[0];

		Len = Buffer == null ? 0 : Buffer.length;

		if (Len < 6)
			return;

		TicketLen = ((Buffer[4] & 0xff) << 8) | (Buffer[5] & 0xff);

		if (Len - 6 < TicketLen)
			return;

		TicketRef = new byte[][] { FSessionTicket };
		SBUtils.setLength(TicketRef, TicketLen);
		FSessionTicket = TicketRef[0];

		SBUtils.sbMove(Buffer, 6, FSessionTicket, 0, TicketLen);
	}
	
	// this method is called when the ServerKeyExchange message is received on client side;
	// it passes the message to the parser for the key exchange algorithm of the current cipher suite.
	protected final void tls1ParseServerKeyExchange(byte[] Buffer)
	{
		// Ordinals not listed fall through with no parsing.
		switch (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal())
		{
			case 3:
			case 4:
				sslParseDHEKeyExchange(Buffer);
				break;

			case 1:
				// For ordinal 1, the message is parsed only when the suite is exportable.
				if (FTLS1CurrentCipherSuite.Exportable)
					sslParseRSAKeyExchange(Buffer);
				break;

			case 5:
			case 7:
				sslParsePSKKeyExchange(Buffer);
				break;

			case 6:
				sslParseDHEPSKKeyExchange(Buffer);
				break;

			case 14:
				sslParseECDHEPSKKeyExchange(Buffer);
				break;

			case 8:
				sslParseSRPKeyExchange(Buffer);
				break;

			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				sslParseECKeyExchange(FTLS1CurrentCipherSuite.KeyExchangeAlgorithm, Buffer, true);
				break;
		}
	}

/**
 * Client side of the TLS and DTLS handshake and record layer. It parses the server's handshake
 * messages, answers them, and decrypts and MAC-checks incoming records.
 */

	//---------------------------------------------------------------------------
	protected final void tls1ParseServerHelloDone()
	{		
		boolean CertURLsUsed;
				
		FTLS1State = TSSL3State.st3ServerHelloDoneReceived;
		
		// checking if the ClientCertificateURLs extension has been agreed. If yes,
		// certificate URLs are sent instead of the "certificate" handshake message.
		if (!FExtensions.getClientCertURLs().getEnabled() || 
		    !FPeerExtensions.getClientCertURLs().getEnabled())
		{
			CertURLsUsed = false;
		}
		else
		{
			CertURLsUsed = true;
		}

	    if ((FRenegotiating) && (FExtensions.getStatelessTLS()) && 
	        FPeerExtensions.getStatelessTLS())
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
	    if (FCertificateRequestReceived && (FClientCertificates.getCount() > 0 
	    		|| CertURLsUsed || (FPeerExtensions.getClientCertificateType().getEnabled() && 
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
	            RealHashSize = FTLS1CurrentCipherSuite.RealHashSize & 0xFF;
	            IVSize = FTLS1CurrentCipherSuite.IVSize & 0xFF;
	        } else {
	            DigestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
	            RealHashSize = FTLS1PrevCipherSuite.RealHashSize & 0xFF;
	            IVSize = FTLS1PrevCipherSuite.IVSize & 0xFF;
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
				padLen = (short)(((Buffer[Len - 1]) & 0xFF) + 1 & 0xFF);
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
	            SBUtils.compareMem(Buffer, 0, Buffer, 0, SBUtils.min(Buffer !=null ? Buffer.length : 0, realMACSize));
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
		
	/**
	 Calculates TLS 1.0 record MAC for a given record.
	 @param Buffer Record contents to be MACed.
	 @param ContentType Record content type.
	 @param Side Party whose MAC secret and sequence number are used.
	 @param MacBuffer Buffer to put the MAC to.
	 @param MACSize Receives the size of the produced MAC.
	 @param DTLSEpoch DTLS record epoch.
	 @param DTLSSeqNum DTLS record sequence number.
	 */
	protected final void tls1CalculateMACData(byte[] Buffer, TSSL3ContentType ContentType, TSBRole Side, 
			byte[][] MacBuffer, int[] MACSize, int DTLSEpoch, long DTLSSeqNum)
	{
		byte[] pMAC = new byte[0], HashRes = new byte[0], Sec = new byte[0];
		int Len = 0, i = 0; long SeqNum = 0; TElHashFunction HF = null; 
		TElHMACKeyMaterial KM = null; TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
		int HashSize = 0, RealHashSize = 0;
		try 
		{
  		    Len = (Buffer!=null)?Buffer.length:0;
		  	// The Finished handshake message (handshake type 20 inside content type 22) from the
		  	// ordinal-0 side uses the current suite; other records use the previous suite during a
		  	// secure handshake. Buffer must be non-empty here.
		  	if ((!FSecureHandshake)
                || ((ContentType.fpcOrdinal() == 2) 
                	&& (((long) Buffer[0] & (long)0xff) == 20) 
                	&& (Side.fpcOrdinal() == 0)))
			{
				DigestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
				HashSize = FTLS1CurrentCipherSuite.HashSize & 0xff;
				RealHashSize = FTLS1CurrentCipherSuite.RealHashSize & 0xff;                
			}
            else
            {
				DigestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
				HashSize = FTLS1PrevCipherSuite.HashSize & 0xff;
				RealHashSize = FTLS1PrevCipherSuite.RealHashSize & 0xff;
            }
		  	byte[][] secRef = new byte[][]{Sec};
		  	// The MAC secrets must hold at least HashSize bytes, since exactly that many are
		  	// copied.
		  	SBUtils.setLength(secRef, HashSize);
		  	Sec = secRef[0];
			if (Side.fpcOrdinal() != 0)
			{
			    // A DTLS record whose epoch differs from the current one is checked with the
			    // previous epoch's secret.
			    if ((!FUseDTLS) || (FTLS1ServerEpoch == DTLSEpoch))
			    {
			        SBUtils.sbMove(FTLS1ServerWriteMACSecret, 0, Sec, 0, HashSize);
			    }
			    else
				{
			        SBUtils.sbMove(FTLS1PrevServerWriteMACSecret, 0, Sec, 0, HashSize);
				}
				SeqNum = FTLS1ServerSeqNum;
			}
			else
			{
			    if ((!FUseDTLS) || (FTLS1ClientEpoch == DTLSEpoch))
			    {
			        SBUtils.sbMove(FTLS1ClientWriteMACSecret, 0, Sec, 0, HashSize);
			    }
			    else
				{
			        SBUtils.sbMove(FTLS1PrevClientWriteMACSecret, 0, Sec, 0, HashSize);
				}
				SeqNum = FTLS1ClientSeqNum;
			}
			if (super.FUseDTLS)
			{
			  	SeqNum = DTLSSeqNum;
			  	if ((getOptions() & 2) == 0)
				{ 
			  		// Unless option bit 2 is set, the epoch fills the top 16 bits over a 48-bit
			  		// sequence number, e.g. epoch 1, seq 5 gives 0x0001000000000005.
			  		SeqNum = SeqNum | (long)DTLSEpoch << 48;  
				}
			}
		    byte[][] macRef = new byte[][]{pMAC};
		  	// MAC input is 8 bytes of sequence number, 1 type, 2 version, 2 length, then content,
		  	// so 100 content bytes give 113.
		  	SBUtils.setLength(macRef, Len + 13);
		  	pMAC = macRef[0];
			i = 1;
			do
			{
				// Big-endian: i=1 shifts by 56 and takes the top byte.
				int truncated0 = (int)(SeqNum >>> ((8 - i) << 3));
				pMAC[i-1] = (byte) (((long)truncated0 & (long)0xff) & (long)0xff);
				i++;
			} while (!(i > 8));
			// record content type byte
		  	switch (ContentType.fpcOrdinal()) 
		  	{
			  	case 0:       
			  		pMAC[8] = 20;
			  		break;
			  	case 1:                  
			  		pMAC[8] = 21;
			  		break;
			  	case 2:              
			  		pMAC[8] = 22;
			  		break;
			  	case 3:        
			  		pMAC[8] = 23;
			  		break;
				case 4:
			  		pMAC[8] = 24;
			  		break;
		  	}
		  	if ((!super.FUseDTLS) || ((getOptions() & 2) != 2))
		  	{
		  		pMAC[9] = (byte) (((long)FSSLVersion.Major & (long)0xff) & (long)0xff);
			  	pMAC[10] = (byte) (((long)FSSLVersion.Minor & (long)0xff) & (long)0xff);
		  	}
		  	else 
		  	{
		  		pMAC[9] = 3;
				pMAC[10] = 1;
		  	}
		  	// Only 16 bits of length are encoded, so Len above 65535 would wrap.
		  	pMAC[11] = (byte) ((Len >>> 8) & 0xff);
		  	pMAC[12] = (byte) (((long)Len & (long)0xff) & (long)0xff);
		  	SBUtils.sbMove(Buffer, 0, pMAC, 13, Len);
		  	KM = new TElHMACKeyMaterial(null);
	  		KM.setKey(SBUtils.cloneArray(Sec));
	  		switch (DigestAlgorithm.fpcOrdinal()) 
	  		{
			  	case 1:
				  	HF = new TElHashFunction(29446, KM);
				  	break;
			  	case 2:
				  	HF = new TElHashFunction(29441, KM);
				  	break;
			  	case 3:
				  	HF = new TElHashFunction(29443, KM);
				  	break;
			  	case 4:
				  	HF = new TElHashFunction(29444, KM);
				  	break;
			  	case 5:
				  	HF = new TElHashFunction(29445, KM);
				  	break;
			  	default:
			  		Object[] kmRef = new Object[]{KM};
			  		SBUtils.freeAndNil(kmRef);
			  		KM = (TElHMACKeyMaterial) kmRef[0];
			  		// An unknown digest gives a zero-size MAC and leaves MacBuffer untouched.
			  		MACSize[0] = 0; 
			  		return;
	  		}
		  	try 
		  	{
		  		HF.update(pMAC, 0, pMAC!=null?pMAC.length:0);
			  	HashRes = HF.finish();
			  	MACSize[0] = (HashRes!=null)?HashRes.length:0;
			  	// MacBuffer[0] must fit the full hash. Only the size is then cut to RealHashSize.
			  	SBUtils.sbMove(HashRes, 0, MacBuffer[0], 0, MACSize[0]);
	  			MACSize[0] = SBUtils.min(MACSize[0], RealHashSize);
		  	} 
		  	finally 
		  	{
		  		Object[] hfRef = new Object[]{HF};
		  		SBUtils.freeAndNil(hfRef);
		  		HF = (TElHashFunction) hfRef[0];
		  		Object[] kmRef = new Object[]{KM};
		  		SBUtils.freeAndNil(kmRef);
		  		KM = (TElHMACKeyMaterial) kmRef[0];
		  	}
		} 
		finally 
		{
			byte[][] macRelRef = new byte[][]{pMAC};
			SBUtils.releaseArray(macRelRef);
			pMAC = macRelRef[0];
			byte[][] secRelRef = new byte[][]{Sec};
			SBUtils.releaseArray(secRelRef);
			Sec = secRelRef[0];
			byte[][] hashRelRef = new byte[][]{HashRes};
			SBUtils.releaseArray(hashRelRef);
			HashRes = hashRelRef[0];
		}
	}

    /**
     * Reads a server extension list: a 2-byte big-endian total length at StartIndex, then entries
     * made of a 2-byte type, a 2-byte length and the data. Size bounds the whole list including
     * the prefix. Known types fill the matching slot of FPeerExtensions; the rest go to its other
     * list.
     */
    protected final void tls1ParseExtensions(byte[] Buffer, int StartIndex, int Size) {
    	byte[] extData = new byte[0];
    	int Len = 0;
    	int Index = 0;
    	int ExtType = 0;
    	int ExtLen = 0;
    	int OldCount = 0;
    	TElSessionTicketSSLExtension Ticket = null;
    	if (Size >= 2) {
            Len = (((int)Buffer[StartIndex] & 0xFF) << 8) | ((int)Buffer[StartIndex + 1] & 0xFF);
            // The declared list length must fit after its own 2-byte prefix. Otherwise nothing is
            // parsed, the certificate-type and heartbeat flags keep their old values, and the
            // callback is not fired.
            if (Len + 2 <= Size) {
                // These are cleared on each call, so a newer certificate-type extension from an
                // earlier message cannot suppress type 9 here.
                FUseNewClientCertificateTypeExtension = false;
                FUseNewServerCertificateTypeExtension = false;
                Index = 2;
                try {
                    // Each entry needs a 4-byte header, and 1 to 3 trailing bytes are ignored. For
                    // example, the list bytes 00 09 | 00 17 00 00 | FF 01 00 01 00 give Len 9. The
                    // first entry (type 23, empty) leaves 5, and the second (type 65281, one byte
                    // of data) leaves 0.
                    while ((Len > 0) && (Len >= 4)) {
                        ExtType = (((int)Buffer[StartIndex + Index] & 0xFF) << 8) | ((int)Buffer[StartIndex + (Index + 1)] & 0xFF);
                        ExtLen = (((int)Buffer[StartIndex + (Index + 2)] & 0xFF) << 8) | ((int)Buffer[StartIndex + (Index + 3)] & 0xFF);
                        Len -= 4;
                        Index += 4;
                        // An entry longer than what remains stops the loop. Entries already
                        // applied stay applied, and the negotiation checks below still run.
                        if (ExtLen <= Len) {
                            byte[][] extDataRef = new byte[][] { extData };
                            SBUtils.setLength(extDataRef, ExtLen);
                            extData = extDataRef[0];
                            SBUtils.sbMove(Buffer, Index + StartIndex, extData, 0, ExtLen);
                            parse: {
                                // known extension types are matched by stepping through the gaps between them
                                int rest = ExtType;
                                // rest is ExtType minus the steps taken so far, so the matches
                                // below pick out types 0, 1, 2, 3, 4, 5, 6, then 9, 10, 11, 15,
                                // 17, 19, 20, 23, 35 and 65281. Changing one subtraction or moving
                                // one step shifts every match after it.
                                if (rest >= 0) {
                                    if (rest == 0) {
                                        FPeerExtensions.getServerName().setServer(true);
                                        FPeerExtensions.getServerName().setExtensionData(extData);
                                        FPeerExtensions.getServerName().setEnabled(true);
                                        break parse;
                                    }
                                    if (rest == 1) {
                                        FPeerExtensions.getMaxFragmentLength().setServer(true);
                                        FPeerExtensions.getMaxFragmentLength().setExtensionData(extData);
                                        FPeerExtensions.getMaxFragmentLength().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        FPeerExtensions.getClientCertURLs().setServer(true);
                                        FPeerExtensions.getClientCertURLs().setExtensionData(extData);
                                        FPeerExtensions.getClientCertURLs().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        FPeerExtensions.getTrustedCAs().setServer(true);
                                        FPeerExtensions.getTrustedCAs().setExtensionData(extData);
                                        FPeerExtensions.getTrustedCAs().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        FPeerExtensions.getTruncatedHMAC().setServer(true);
                                        FPeerExtensions.getTruncatedHMAC().setExtensionData(extData);
                                        FPeerExtensions.getTruncatedHMAC().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        FPeerExtensions.getCertificateStatus().setStatusType(TSBCertificateStatusType.cstOCSP);
                                        FPeerExtensions.getCertificateStatus().setServer(true);
                                        FPeerExtensions.getCertificateStatus().setExtensionData(extData);
                                        FPeerExtensions.getCertificateStatus().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        FPeerExtensions.getUserName().setServer(true);
                                        FPeerExtensions.getUserName().setExtensionData(extData);
                                        FPeerExtensions.getUserName().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    // Type 9 fills both certificate-type slots, but only those not
                                    // already set by type 19 or 20 earlier in this list. If 19 or
                                    // 20 come later, they overwrite it. Either way the newer types
                                    // win.
                                    if (rest == 3) {
                                        if (FUseNewServerCertificateTypeExtension == false) {
                                            FPeerExtensions.getServerCertificateType().setServer(true);
                                            FPeerExtensions.getServerCertificateType().setExtensionData(extData);
                                            FPeerExtensions.getServerCertificateType().setEnabled(true);
                                        }
                                        if (FUseNewClientCertificateTypeExtension == false) {
                                            FPeerExtensions.getClientCertificateType().setServer(true);
                                            FPeerExtensions.getClientCertificateType().setExtensionData(extData);
                                            FPeerExtensions.getClientCertificateType().setEnabled(true);
                                        }
                                        break parse;
                                    }
                                    rest -= 3;
                                    if (rest == 1) {
                                        FPeerExtensions.getECCurves().setServer(true);
                                        FPeerExtensions.getECCurves().setExtensionData(extData);
                                        FPeerExtensions.getECCurves().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        FPeerExtensions.getECPoints().setServer(true);
                                        FPeerExtensions.getECPoints().setExtensionData(extData);
                                        FPeerExtensions.getECPoints().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 4) {
                                        FPeerExtensions.getHeartbeat().setServer(true);
                                        FPeerExtensions.getHeartbeat().setExtensionData(extData);
                                        FPeerExtensions.getHeartbeat().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 4;
                                    if (rest == 2) {
                                        FPeerExtensions.getCertificateStatus().setStatusType(TSBCertificateStatusType.cstMultiOCSP);
                                        FPeerExtensions.getCertificateStatus().setServer(true);
                                        FPeerExtensions.getCertificateStatus().setExtensionData(extData);
                                        FPeerExtensions.getCertificateStatus().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 2;
                                    if (rest == 2) {
                                        FPeerExtensions.getClientCertificateType().setServer(true);
                                        FPeerExtensions.getClientCertificateType().setExtensionData(extData);
                                        FPeerExtensions.getClientCertificateType().setEnabled(true);
                                        FUseNewClientCertificateTypeExtension = true;
                                        break parse;
                                    }
                                    rest -= 2;
                                    if (rest == 1) {
                                        FPeerExtensions.getServerCertificateType().setServer(true);
                                        FPeerExtensions.getServerCertificateType().setExtensionData(extData);
                                        FPeerExtensions.getServerCertificateType().setEnabled(true);
                                        FUseNewServerCertificateTypeExtension = true;
                                        break parse;
                                    }
                                    rest -= 1;
                                    // Type 23 carries no data, so only its presence is recorded.
                                    if (rest == 3) {
                                        FPeerExtensions.getExtendedMasterSecret().setServer(true);
                                        FPeerExtensions.getExtendedMasterSecret().setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 3;
                                    if (rest == 12) {
                                        FPeerExtensions.setStatelessTLS(true);
                                        // The ticket is read into FSessionTicket before the
                                        // temporary extension is freed in finally, which also runs
                                        // if reading the data throws.
                                        Ticket = new TElSessionTicketSSLExtension();
                                        try {
                                            Ticket.setExtensionData(extData);
                                            FSessionTicket = SBUtils.cloneArray(Ticket.getTicket());
                                        } finally {
                                            Object[] ticketRef = new Object[] { Ticket };
                                            SBUtils.freeAndNil(ticketRef);
                                            Ticket = (TElSessionTicketSSLExtension)ticketRef[0];
                                        }
                                        break parse;
                                    }
                                    rest -= 12;
                                    // By now rest equals ExtType minus 35, so 65246 matches type
                                    // 65281 (0xFF01).
                                    if (rest == 65246) {
                                        FPeerExtensions.getRenegotiationInfo().setServer(true);
                                        FPeerExtensions.getRenegotiationInfo().setExtensionData(extData);
                                        FPeerExtensions.getRenegotiationInfo().setEnabled(true);
                                        break parse;
                                    }
                                }
                                // Unmatched types, repeats included, are appended to the other
                                // list in arrival order. Matched types instead overwrite their
                                // single slot.
                                OldCount = FPeerExtensions.getOtherCount();
                                FPeerExtensions.setOtherCount(OldCount + 1);
                                FPeerExtensions.getOtherExtension(OldCount).setExtensionData(extData);
                                FPeerExtensions.getOtherExtension(OldCount).setExtensionType(ExtType);
                            }
                            Index += ExtLen;
                            Len -= ExtLen;
                        }
                        else
                            break;
                    }
                    // Truncated HMAC takes effect only when both sides enabled it and the suite
                    // has a MAC. The MAC is then cut to 10 bytes (80 bits).
                    if ((FExtensions.getTruncatedHMAC().getEnabled()) && (FPeerExtensions.getTruncatedHMAC().getEnabled()) && ((FTLS1CurrentCipherSuite.HashSize & 0xFF) > 0))
                        FTLS1CurrentCipherSuite.RealHashSize = 10;
                    // The fragment limit changes only if both sides enabled the extension and the
                    // peer echoed our value. Otherwise FMaxFragmentLength keeps its previous
                    // value. Ordinals 0 to 3 map to 512, 1024, 2048 and 4096; any other ordinal
                    // gives 2048.
                    if ((FExtensions.getMaxFragmentLength().getEnabled()) && FPeerExtensions.getMaxFragmentLength().getEnabled())
                        if (FPeerExtensions.getMaxFragmentLength().getMaxLength().fpcOrdinal() == FExtensions.getMaxFragmentLength().getMaxLength().fpcOrdinal())
                            { int maxLength = FExtensions.getMaxFragmentLength().getMaxLength().fpcOrdinal(); if (maxLength >= 0) { if (maxLength == 0) { FMaxFragmentLength = 512;  } else { if (maxLength == 1) { FMaxFragmentLength = 1024;  } else { maxLength--; if (maxLength == 1) { FMaxFragmentLength = 2048;  } else { maxLength--; if (maxLength == 1) { FMaxFragmentLength = 4096;  } else { FMaxFragmentLength = 2048;  }  }  }  }  } else { FMaxFragmentLength = 2048;  } }
                    // Responses are allowed when our own heartbeat mode is 1, and requests (next
                    // check) when the peer's mode is 1. Both flags are recomputed on every parsed
                    // list and drop to false whenever either side lacks the extension.
                    if ((FExtensions.getHeartbeat().getEnabled()) && (FPeerExtensions.getHeartbeat().getEnabled()) && ((FExtensions.getHeartbeat().getMode() & 0xFF) == 1))
                        FHeartbeatAllowResponse = true;
                    else
                        FHeartbeatAllowResponse = false;
                    if ((FExtensions.getHeartbeat().getEnabled()) && (FPeerExtensions.getHeartbeat().getEnabled()) && ((FPeerExtensions.getHeartbeat().getMode() & 0xFF) == 1))
                        FHeartbeatAllowRequest = true;
                    else
                        FHeartbeatAllowRequest = false;
                    // Fires once per parsed list, after all entries and negotiated settings are
                    // applied, and only when a handler is attached.
                    if (FOnExtensionsReceived.method.code != null)
                        FOnExtensionsReceived.invoke(this);
                } finally { // Release
                    // extData is released even when a setter or the callback throws.
                    byte[][] extDataRef = new byte[][] { extData };
                    SBUtils.releaseArray(extDataRef);
                    extData = extDataRef[0];
                } 
            }
        }
    }


    /**
     * The master secret is derived on the initial handshake and reused when renegotiating. The
     * method then expands the key block, fills the MAC secrets, keys and IVs, and rebuilds the
     * ciphers. The output side is always rebuilt; the input side is rebuilt only when
     * FSecureHandshake is false.
     */
    protected final void tls1CalculateKeys()
    {
        int alg;
        int macAlg = 0;
        boolean gcmMode = false;
        boolean chaChaMode = false;
        byte[] md5 = null;
        byte[] sha1 = null;
        byte[] seed = null;
        byte[] doublemastersecret = null, key = null;
        byte[] label;
        byte[] FTLS1PreMasterSecretCopy;
        byte[] data = null;
        byte[][] ref;
        Object[] obj;
        TElHashFunction localizedmd5context;
        TElHashFunction localizedsha1context;
        TElHashFunction hashFunc;
        TElSymmetricCryptoFactory factory = null;
        // Every buffer starts as an empty array, so the outer finally can release all of them even
        // if an exception occurs early.
        label = new byte[0];
        FTLS1PreMasterSecretCopy = new byte[0];
        doublemastersecret = new byte[0];
        seed = new byte[0];
        data = new byte[0];
        key = new byte[0];
        md5 = new byte[0];
        sha1 = new byte[0];
        try 
        {
            // on initial handshake we need to generate keys, otherwise the stored master secret is reused
            if (!FRenegotiating) 
            {
                ref = new byte[][] { seed };
                SBUtils.setLength(ref, 0);
                seed = ref[0];
                // first, calculate the pre master secret
                switch (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal())
                {
                    case 1:
                    {
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        // This branch always takes exactly 48 bytes from FTLS1PreMasterSecret. The
                        // source must hold at least that many.
                        SBUtils.setLength(ref, 48);
                        FTLS1PreMasterSecretCopy = ref[0];
                        SBUtils.sbMove(
                        FTLS1PreMasterSecret,
                        0,
                        FTLS1PreMasterSecretCopy,
                        0,
                        48);
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    {
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        SBUtils.setLength(ref,
                        (FTLS1DHPreMasterSecret != null ? FTLS1DHPreMasterSecret.length : 0));
                        FTLS1PreMasterSecretCopy = ref[0];
                        SBUtils.sbMove(
                        FTLS1DHPreMasterSecret,
                        0,
                        FTLS1PreMasterSecretCopy,
                        0,
                        (FTLS1DHPreMasterSecret != null ? FTLS1DHPreMasterSecret.length : 0));
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 14:
                    {
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        SBUtils.setLength(ref,
                        (FTLS1PSKPreMasterSecret != null ? FTLS1PSKPreMasterSecret.length : 0));
                        FTLS1PreMasterSecretCopy = ref[0];
                        // The copy's length was just set from the source, so copying by it moves
                        // the whole PSK pre-master secret. An absent secret gives an empty copy.
                        SBUtils.sbMove(
                        FTLS1PSKPreMasterSecret,
                        0,
                        FTLS1PreMasterSecretCopy,
                        0,
                        (FTLS1PreMasterSecretCopy != null ? FTLS1PreMasterSecretCopy.length : 0));
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    {
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        SBUtils.setLength(ref,
                        (FTLS1ECPreMasterSecret != null ? FTLS1ECPreMasterSecret.length : 0));
                        FTLS1PreMasterSecretCopy = ref[0];
                        SBUtils.sbMove(
                        FTLS1ECPreMasterSecret,
                        0,
                        FTLS1PreMasterSecretCopy,
                        0,
                        (FTLS1PreMasterSecretCopy != null ? FTLS1PreMasterSecretCopy.length : 0));
                        break;
                    }
                    case 8:
                    {
                        // The SRP shared value is cloned, so the finally block releases only the
                        // copy and not FSRPParams' data.
                        FTLS1PreMasterSecretCopy = SBUtils.cloneArray(FSRPParams.getS());
                        break;
                    }
                    default:
                    {
                        // Unlisted exchange algorithms feed an empty pre-master secret to the PRF.
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        SBUtils.setLength(ref, 0);
                        FTLS1PreMasterSecretCopy = ref[0];
                        break;
                    }
                }

                // The extended master secret is used only when both our extension and the peer's
                // are enabled. In that case the seed is a hash of the first
                // FHandshakeBufferToSecretIndex bytes of the handshake buffer rather than the two
                // randoms.
                if ((FExtensions.getExtendedMasterSecret().getEnabled()) && FPeerExtensions.getExtendedMasterSecret().getEnabled())

                {
                    // preparing label cell
                    label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_EXTENDED_MASTER_SECRET);
                    // Version 16 hashes with the suite's PRF hash. Other versions build a 36-byte
                    // seed, which is a 16-byte MD5 digest followed by a 20-byte SHA-1 digest.
                    if (super.FVersion == 16) 
                    {
                        hashFunc = new TElHashFunction(FTLS1CurrentCipherSuite.PRFHashAlgorithm, (TElCustomCryptoProvider)null);
                        try 
                        {
                            hashFunc.update(FHandshakeBufferToSecret, 0, FHandshakeBufferToSecretIndex);
                            seed = hashFunc.finish();
                        }
                        finally
                        {
                            obj = new Object[] { hashFunc };
                            SBUtils.freeAndNil(obj);
                            hashFunc = (TElHashFunction)obj[0];
                        }
                    }
                    else
                    {
                        // preparing seed cell: MD5 and SHA-1 of the handshake messages
                        localizedmd5context = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                        localizedsha1context = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
                        try {
                            localizedmd5context.update(FHandshakeBufferToSecret, 0, FHandshakeBufferToSecretIndex);
                            localizedsha1context.update(FHandshakeBufferToSecret, 0, FHandshakeBufferToSecretIndex);
                            md5 = localizedmd5context.finish();
                            sha1 = localizedsha1context.finish();
                        }
                        finally
                        {
                            obj = new Object[] { localizedmd5context };
                            SBUtils.freeAndNil(obj);
                            localizedmd5context = (TElHashFunction)obj[0];
                            obj = new Object[] { localizedsha1context };
                            SBUtils.freeAndNil(obj);
                            localizedsha1context = (TElHashFunction)obj[0];
                        }
                        ref = new byte[][] { seed };
                        SBUtils.setLength(ref, 36);
                        seed = ref[0];
                        SBUtils.sbMove(md5, 0, seed, 0, 16);
                        SBUtils.sbMove(sha1, 0, seed, 16, 20);
                    }

                }
                else
                {
                    // preparing label cell
                    label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_MASTER_SECRET);

                    // preparing seed cell
                    ref = new byte[][] { seed };
                    SBUtils.setLength(ref, 64);
                    seed = ref[0];
                    // The master-secret seed is client random followed by server random, 64 bytes
                    // in all.
                    SBUtils.sbMove(FTLS1ClientRandom, 0, seed, 0, 32);
                    SBUtils.sbMove(FTLS1ServerRandom, 0, seed, 32, 32);
                }

                // obtain master secret
                doublemastersecret = tls1PRF(FTLS1PreMasterSecretCopy, label, seed, 48);
                // Only the first 48 bytes are copied, so FTLS1MasterSecret must already be at
                // least 48 bytes long. A renegotiation reuses it as the PRF secret.
                SBUtils.sbMove(doublemastersecret, 0, FTLS1MasterSecret, 0, 48);
                ref = new byte[][] { label };
                SBUtils.releaseArray(ref);
                label = ref[0];
            }
            else
                doublemastersecret = SBUtils.cloneArray(FTLS1MasterSecret);

            // preparing seed cell
            ref = new byte[][] { seed };
            SBUtils.setLength(ref, 64);
            seed = ref[0];
            // preparing label cell
            label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_KEY_EXPANSION);
            // Key expansion seeds with server random first and then client random. This is the
            // reverse of the master-secret seed above and of the export seed below, so do not
            // unify the three.
            SBUtils.sbMove(FTLS1ServerRandom, 0, seed, 0, 32);
            SBUtils.sbMove(FTLS1ClientRandom, 0, seed, 32, 32);

            // generate key_block
            data = tls1PRF(doublemastersecret, label, seed, (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1) + (((FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF) << 1) + (((FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF) << 1));
            ref = new byte[][] { label };
            SBUtils.releaseArray(ref);
            label = ref[0];

            // save the previous mac keys in case of DTLS
            if (super.FUseDTLS)
            {
                // Under DTLS the current MAC secrets are cloned before the fields are resized and
                // overwritten below. The older epoch's secrets stay reachable this way.
                FTLS1PrevClientWriteMACSecret = SBUtils.cloneArray(FTLS1ClientWriteMACSecret);
                FTLS1PrevServerWriteMACSecret = SBUtils.cloneArray(FTLS1ServerWriteMACSecret);
            }


            // and now unpack the data into elements
            ref = new byte[][] { FTLS1ClientWriteMACSecret };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            FTLS1ClientWriteMACSecret = ref[0];
            ref = new byte[][] { FTLS1ServerWriteMACSecret };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            FTLS1ServerWriteMACSecret = ref[0];
            SBUtils.sbMove(data, 0, FTLS1ClientWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            // Under a secure handshake the server MAC secret is only staged in the temp field.
            // This matches the input cipher, zlib input and previous-suite updates, which are all
            // skipped under the same flag.
            if (!FSecureHandshake)
                SBUtils.sbMove(data, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF, FTLS1ServerWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            else
            {
                ref = new byte[][] { FTLS1TempServerWriteMACSecret };
                SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
                FTLS1TempServerWriteMACSecret = ref[0];
                SBUtils.sbMove(data, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF, FTLS1TempServerWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            }
            ref = new byte[][] { FTLS1ClientWriteKey };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
            FTLS1ClientWriteKey = ref[0];
            ref = new byte[][] { FTLS1ServerWriteKey };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
            FTLS1ServerWriteKey = ref[0];
            // for exportable suites these keys are overwritten below
            SBUtils.sbMove(data, (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1), FTLS1ClientWriteKey, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
            SBUtils.sbMove(data, (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1) + ((FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF), FTLS1ServerWriteKey, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
            ref = new byte[][] { FTLS1ClientWriteIV };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
            FTLS1ClientWriteIV = ref[0];
            ref = new byte[][] { FTLS1ServerWriteIV };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
            FTLS1ServerWriteIV = ref[0];
            // for exportable suites these ivs are overwritten below
            SBUtils.sbMove(data, (((FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF) << 1) + (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1), FTLS1ClientWriteIV, 0, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
            SBUtils.sbMove(data, (((FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF) << 1) + (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1) + ((FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF), FTLS1ServerWriteIV, 0, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
            // compute keys
            if (FTLS1CurrentCipherSuite.Exportable)
            {
                // derive exportable key first
                // preparing key cell
                ref = new byte[][] { key };
                SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                key = ref[0];
                // preparing seed cell
                ref = new byte[][] { seed };
                SBUtils.setLength(ref, 64);
                seed = ref[0];
                // preparing label cell
                label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_CLIENT_WRITE_KEY);

                // The export seed is again client random followed by server random.
                SBUtils.sbMove(FTLS1ClientWriteKey, 0, key, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                SBUtils.sbMove(FTLS1ClientRandom, 0, seed, 0, 32);
                SBUtils.sbMove(FTLS1ServerRandom, 0, seed, 32, 32);
                data = tls1PRF(key, label, seed, 16);
                ref = new byte[][] { label };
                SBUtils.releaseArray(ref);
                label = ref[0];
                // This writes the expanded key size back into the shared suite object. Everything
                // after this point, including the setLength calls below, sees 8 or 16 instead of
                // the negotiated size. The local key buffer keeps the old length, so the server
                // key is still fed through the PRF at its original size.
                if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3)
                    FTLS1CurrentCipherSuite.KeySize = 8;
                else
                    FTLS1CurrentCipherSuite.KeySize = 16;

                ref = new byte[][] { FTLS1ClientWriteKey };
                SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                FTLS1ClientWriteKey = ref[0];
                // preparing label cell
                label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_SERVER_WRITE_KEY);

                SBUtils.sbMove(data, 0, FTLS1ClientWriteKey, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                // key.length is still the pre-export KeySize, so exactly the negotiated number of
                // server key bytes is used.
                SBUtils.sbMove(FTLS1ServerWriteKey, 0, key, 0, (key != null ? key.length : 0));
                data = tls1PRF(key, label, seed, 16);
                ref = new byte[][] { label };
                SBUtils.releaseArray(ref);
                label = ref[0];
                ref = new byte[][] { FTLS1ServerWriteKey };
                SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                FTLS1ServerWriteKey = ref[0];
                // preparing label cell
                label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_IV_BLOCK);
                SBUtils.sbMove(data, 0, FTLS1ServerWriteKey, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                // The IV block uses an empty secret and a 2*IVSize output. The client IV takes the
                // first IVSize bytes and the server IV the next; for example, an IVSize of 8 gives
                // 16 bytes.
                data = tls1PRF(SBUtils.emptyArray(), label, seed, (((FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF) << 1));
                SBUtils.sbMove(data, 0, FTLS1ClientWriteIV, 0, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
                SBUtils.sbMove(data, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF, FTLS1ServerWriteIV, 0, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
                ref = new byte[][] { label };
                SBUtils.releaseArray(ref);
                label = ref[0];
            }

            gcmMode = false;
            chaChaMode = false;
            // The MAC algorithm is only passed to the factory in ChaCha20-Poly1305 mode.
            macAlg = 32767;
            // map the suite's cipher to a symmetric algorithm and mode
            switch (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
            {
                case 1:
                    alg = 28673;
                    break;

                case 5:
                    alg = 28692;
                    break;

                case 3:
                    alg = 28674;
                    break;

                case 4:
                    alg = 28675;
                    break;

                case 2:
                    alg = 28676;
                    break;

                case 10:
                    alg = 28704;
                    break;

                case 6:
                    alg = 28677;
                    break;

                case 7:
                    alg = 28679;
                    break;

                case 11:
                    alg = 28677;
                    gcmMode = true;
                    break;

                case 12:
                    alg = 28679;
                    gcmMode = true;
                    break;

                case 15:
                    alg = 28708;
                    macAlg = 29462;
                    chaChaMode = true;
                    break;

                case 8:
                case 9:
                    alg = 28690;
                    break;

                case 13:
                case 14:
                    alg = 28690;
                    gcmMode = true;
                    break;

                default:
                    // Cipher ordinals not listed above fall back to this algorithm id.
                    alg = 28682;
                    break;
            }

            // Compression algorithm 1 restarts both zlib contexts for the new keys. Decompression
            // is set up again only when the input side is switched now.
            if (super.FCompressionAlgorithm == 1)
            {
                if (FZlibInputInitialized || FZlibOutputInitialized)
                    finalizeZlib();
                SBZlib.initializeCompression(FTLS1ZlibOutputCtx, 9);
                FZlibOutputInitialized = true;
                if (!FSecureHandshake)
                {
                    SBZlib.initializeDecompression(FTLS1ZlibInputCtx);
                    FZlibInputInitialized = true;
                }
            }
            // initialize output crypto
            if (!super.FUseDTLS)
            {
                if (FOutputCrypto != null)
                {
                    obj = new Object[] { FOutputCrypto };
                    SBUtils.freeAndNil(obj);
                    FOutputCrypto = (TElSymmetricCrypto)obj[0];
                }
                if (FOutputKeyMaterial != null)
                {
                    obj = new Object[] { FOutputKeyMaterial };
                    SBUtils.freeAndNil(obj);
                    FOutputKeyMaterial = (TElSymmetricKeyMaterial)obj[0];
                }
            }
            else
                saveOutputCrypto();
            FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            factory = new TElSymmetricCryptoFactory();
            try {
                factory.setCryptoProviderManager(FCryptoProviderManager);
                if (!chaChaMode)
                {
                    if (!gcmMode)
                    {
                        FOutputCrypto = factory.createInstance(alg, TSBSymmetricCryptoMode.cmDefault);
                    }
                    else
                        FOutputCrypto = factory.createInstance(alg, TSBSymmetricCryptoMode.cmGCM);
                }
                else
                    FOutputCrypto = factory.createInstance(alg, macAlg, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
                // If the factory gives no cipher, an illegal_parameter error is raised, the
                // connection is closed and the method returns. The finally blocks still free the
                // factory and release the local secret copies.
                if (FOutputCrypto == null)
                {
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }

                FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                FOutputKeyMaterial.setKey(FTLS1ClientWriteKey);
                // An IV is set only for block ciphers in default mode. Stream ciphers get none,
                // and GCM gets none because it works from the nonce kept separately.
                if ((!FOutputCrypto.getIsStreamCipher()) && (!gcmMode))
                    FOutputKeyMaterial.setIV(FTLS1ClientWriteIV);
                // The cipher adds and strips no padding of its own.
                FOutputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                FOutputCrypto.initializeEncryption();
                if (!FSecureHandshake)
                {
                    if (!super.FUseDTLS)
                    {
                        if (FInputCrypto != null)
                        {
                            obj = new Object[] { FInputCrypto };
                            SBUtils.freeAndNil(obj);
                            FInputCrypto = (TElSymmetricCrypto)obj[0];
                        }
                        if (FInputKeyMaterial != null)
                        {
                            obj = new Object[] { FInputKeyMaterial };
                            SBUtils.freeAndNil(obj);
                            FInputKeyMaterial = (TElSymmetricKeyMaterial)obj[0];
                        }
                    }
                    else
                        saveInputCrypto();
                    FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    if (!chaChaMode)
                    {
                        if (!gcmMode)
                        {
                            FInputCrypto = factory.createInstance(alg, TSBSymmetricCryptoMode.cmDefault);
                        }
                        else
                            FInputCrypto = factory.createInstance(alg, TSBSymmetricCryptoMode.cmGCM);
                    }
                    else
                        FInputCrypto = factory.createInstance(alg, macAlg, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
                    if (FInputCrypto == null)
                    {
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    else
                    {
                        FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                        FInputKeyMaterial.setKey(FTLS1ServerWriteKey);
                        if ((!FInputCrypto.getIsStreamCipher()) && (!gcmMode))
                            FInputKeyMaterial.setIV(FTLS1ServerWriteIV);
                        FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                        FInputCrypto.initializeDecryption();
                        // The GCM nonce starts as a copy of the server write IV, so later changes
                        // to it do not alter FTLS1ServerWriteIV.
                        FInputGCMNonce = SBUtils.cloneArray(FTLS1ServerWriteIV);
                        // FTLS1PrevCipherSuite is updated from the current suite only here, after
                        // the input side has switched.
                        FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
                    }
                }
            }

            finally
            {
                obj = new Object[] { factory };
                SBUtils.freeAndNil(obj);
                factory = (TElSymmetricCryptoFactory)obj[0];
            }

        } finally
        {
            // Local copies of the pre-master secret, master secret, seed, key block and export key
            // are released on every exit. The stored FTLS1* fields are left as they are.
            ref = new byte[][] { FTLS1PreMasterSecretCopy };
            SBUtils.releaseArray(ref);
            FTLS1PreMasterSecretCopy = ref[0];
            ref = new byte[][] { doublemastersecret };
            SBUtils.releaseArray(ref);
            doublemastersecret = ref[0];
            ref = new byte[][] { seed };
            SBUtils.releaseArray(ref);
            seed = ref[0];
            ref = new byte[][] { data };
            SBUtils.releaseArray(ref);
            data = ref[0];
            ref = new byte[][] { key };
            SBUtils.releaseArray(ref);
            key = ref[0];
        }
    }

/**
 * Represents an SSL client.
 */

    /**
     * Installs the server-to-client MAC secret and, during a secure handshake, a fresh decryption
     * cipher for the current cipher suite.
     */
    protected final void tls1SetInputKeys() {
        TElSymmetricCryptoFactory Fac = null;
        int Alg = 0;
        int MacAlg = 0;
        boolean GCMMode = false;
        boolean ChaChaMode = false;
        boolean keysInstalled = false;
        byte[][] tempBytes = new byte[1][];
        Object[] tempObj = new Object[1];

        system.fpc_initialize_array_dynarr(tempBytes, 0);
        tempBytes[0] = FTLS1ServerWriteMACSecret;
        SBUtils.setLength(tempBytes, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
        FTLS1ServerWriteMACSecret = tempBytes[0];
        // The MAC secret is always resized to the suite's HashSize. If the pending secret is
        // shorter than that, random bytes fill it instead, so the copy below never reads past the
        // end of FTLS1TempServerWriteMACSecret.
        if ((FTLS1TempServerWriteMACSecret != null ? FTLS1TempServerWriteMACSecret.length : 0) < ((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF)) {
            SBRandom.sbRndGenerate(FTLS1ServerWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
        } else {
            SBUtils.sbMove(FTLS1TempServerWriteMACSecret, 0, FTLS1ServerWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
        }

        // Only when FSecureHandshake is set are the cipher and key material rebuilt; otherwise
        // only the MAC secret above is refreshed.
        if (FSecureHandshake) {
            GCMMode = false;
            ChaChaMode = false;
            // MacAlg is passed to the factory only on the ChaCha20-Poly1305 path; the other modes
            // ignore it.
            MacAlg = 32767;
            if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 1) {
                Alg = 28673;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 10) {
                Alg = 28704;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 5) {
                Alg = 28692;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3) {
                Alg = 28674;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 4) {
                Alg = 28675;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 2) {
                Alg = 28676;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 6) {
                Alg = 28677;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 7) {
                Alg = 28679;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 11) {
                Alg = 28677;
                GCMMode = true;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 12) {
                Alg = 28679;
                GCMMode = true;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 15) {
                Alg = 28708;
                MacAlg = 29462;
                ChaChaMode = true;
            } else if ((FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 8) || (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 9)) {
                Alg = 28690;
            } else if ((FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 13) || (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 14)) {
                Alg = 28690;
                GCMMode = true;
            } else {
                Alg = 28682;
            }
            // Without DTLS the old cipher and key material are freed here. With DTLS the current
            // cipher is passed to saveInputCrypto instead of being freed.
            if (!super.FUseDTLS) {
                if (FInputCrypto != null) {
                    tempObj[0] = FInputCrypto;
                    SBUtils.freeAndNil(tempObj);
                    FInputCrypto = (TElSymmetricCrypto)tempObj[0];
                }

                if (FInputKeyMaterial != null) {
                    tempObj[0] = FInputKeyMaterial;
                    SBUtils.freeAndNil(tempObj);
                    FInputKeyMaterial = (TElSymmetricKeyMaterial)tempObj[0];
                }
            } else {
                saveInputCrypto();
            }
			
            Fac = new TElSymmetricCryptoFactory();
            try{
                Fac.setCryptoProviderManager(FCryptoProviderManager);
                if (!ChaChaMode) {
                    if(!GCMMode){
                        FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmDefault);
                    }else{
                    FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmGCM);
                    }
                }
                else {
                    FInputCrypto = Fac.createInstance(Alg, MacAlg, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
                }

                // If the factory yields no cipher, an illegal-parameter alert is raised and the
                // connection closed. keysInstalled stays false, so decompression is not started
                // either.
                if (FInputCrypto != null) {
                    FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    FInputKeyMaterial.setKey(FTLS1ServerWriteKey);

                    // An IV is set only for non-stream, non-AEAD ciphers. AEAD suites instead take
                    // the server write IV through FInputGCMNonce.
                    if (!FInputCrypto.getIsStreamCipher() && (!FTLS1CurrentCipherSuite.AEADCipher)) {
                        FInputKeyMaterial.setIV(FTLS1ServerWriteIV);
                    }
                    FInputGCMNonce = SBUtils.cloneArray(FTLS1ServerWriteIV);

                    FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                    FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    FInputCrypto.initializeDecryption();
                    // The current suite becomes the previous suite only after decryption has been
                    // initialised successfully.
                    FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
                    keysInstalled = true;
                } else {
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                }
            }finally{
                tempObj[0] = Fac;
                SBUtils.freeAndNil(tempObj);
                Fac = (TElSymmetricCryptoFactory)tempObj[0];
            }
            // Zlib decompression is reset only after new keys are installed and compression
            // algorithm 1 is in use.
            if (keysInstalled && super.FCompressionAlgorithm == 1) {
                SBZlib.initializeDecompression(FTLS1ZlibInputCtx);
            }
        }
    }

    /**
     * Calculates "Finished" record contents.
     * @param Side Role of message sender.
     * @return the 12-byte verify data
     */
    protected final byte[] tls1CalculateFinishedDigest(TSBRole Side)
    {
        byte[] result = new byte[0];
        byte[] SideMixer = new byte[0];
        byte[] MS = new byte[0];
        byte[] Hashes = new byte[0];
        byte[] MD128 = new byte[0];
        byte[] MD160 = new byte[0];
        TElHashFunction HashFunc = null;
        byte[][] tempBytes = new byte[1][];
        Object[] tempObj = new Object[1];
        // Ordinal 0 selects the client label; any other role uses the server label.
        if (Side.fpcOrdinal() != 0) {
            SideMixer = TByteArrayConst.assign(SBSSLConstants.SB_SSL_SERVER_FINISHED);
        } else {
            SideMixer = TByteArrayConst.assign(SBSSLConstants.SB_SSL_CLIENT_FINISHED);
        }
        try {
            // Version 16 hashes the handshake buffer once with the suite's PRF hash. Other
            // versions concatenate two digests: 16 bytes from the first and 20 from the second, 36
            // bytes in all.
            if (super.FVersion == 16) {
                // Key exchange ordinal 0 feeds an empty secret to the PRF.
                if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 0) {
                    system.fpc_initialize_array_dynarr(tempBytes, 0);
                    tempBytes[0] = MS;
                    SBUtils.setLength(tempBytes, 0);
                    MS = tempBytes[0];
                } else {
                    system.fpc_initialize_array_dynarr(tempBytes, 0);
                    tempBytes[0] = MS;
                    SBUtils.setLength(tempBytes, 48);
                    MS = tempBytes[0];
                    // Copies the first 48 bytes, so FTLS1MasterSecret must hold at least 48.
                    SBUtils.sbMove(FTLS1MasterSecret, 0, MS, 0, 48);
                }
                try {
                    HashFunc = new TElHashFunction(FTLS1CurrentCipherSuite.PRFHashAlgorithm, (TElCustomCryptoProvider) null);
                    try {
                        // Only the first FByteHandshakeBufferIndex bytes of the buffer are part of
                        // the handshake transcript.
                        HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                        MD128 = HashFunc.finish();
                    } finally {
                        tempObj[0] = HashFunc;
                        SBUtils.freeAndNil(tempObj);
                        HashFunc = (TElHashFunction)tempObj[0];
                    }
                    result = tls1PRF(MS, SideMixer, MD128, 12);
                } catch(Exception e) {
                    if(SBUtils.defaultExceptionHandler(e))
                        throw e;
                    else
                        result = SBUtils.emptyArray();
                }
            } else {
                HashFunc = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
                try {
                    HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                    MD128 = HashFunc.finish();
                } finally {
                    tempObj[0] = HashFunc;
                    SBUtils.freeAndNil(tempObj);
                    HashFunc = (TElHashFunction)tempObj[0];
                }
                HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
                try {
                    HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                    MD160 = HashFunc.finish();
                } finally {
                    tempObj[0] = HashFunc;
                    SBUtils.freeAndNil(tempObj);
                    HashFunc = (TElHashFunction)tempObj[0];
                }
                system.fpc_initialize_array_dynarr(tempBytes, 0);
                tempBytes[0] = Hashes;
                SBUtils.setLength(tempBytes, 36);
                Hashes = tempBytes[0];
                SBUtils.sbMove(MD128, 0, Hashes, 0, 16);
                SBUtils.sbMove(MD160, 0, Hashes, 16, 20);
                if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 0) {
                    system.fpc_initialize_array_dynarr(tempBytes, 0);
                    tempBytes[0] = MS;
                    SBUtils.setLength(tempBytes, 0);
                    MS = tempBytes[0];
                } else {
                    system.fpc_initialize_array_dynarr(tempBytes, 0);
                    tempBytes[0] = MS;
                    SBUtils.setLength(tempBytes, 48);
                    MS = tempBytes[0];
                    SBUtils.sbMove(FTLS1MasterSecret, 0, MS, 0, 48);
                }
                result = tls1PRF(MS, SideMixer, Hashes, 12);
            }
        } finally {
            system.fpc_initialize_array_dynarr(tempBytes, 0);
            tempBytes[0] = MS;
            SBUtils.releaseArray(tempBytes);
            MS = tempBytes[0];
            system.fpc_initialize_array_dynarr(tempBytes, 0);
            tempBytes[0] = Hashes;
            SBUtils.releaseArray(tempBytes);
            Hashes = tempBytes[0];
            system.fpc_initialize_array_dynarr(tempBytes, 0);
            tempBytes[0] = MD128;
            SBUtils.releaseArray(tempBytes);
            MD128 = tempBytes[0];
            system.fpc_initialize_array_dynarr(tempBytes, 0);
            tempBytes[0] = MD160;
            SBUtils.releaseArray(tempBytes);
            MD160 = tempBytes[0];
        }
        return result;
    }

    /**
     * Linear search over table entries 0 to 228 inclusive, since I1 starts at -1 and is
     * incremented before each test.
     */
    protected final TSSL3CipherSuite tls1GetCipherSuite(byte b, byte b1)
    {
        TSSL3CipherSuite result = new TSSL3CipherSuite();
        short Byte1 = (short)(b & 0xFF);
        short Byte2 = (short)(b1 & 0xFF);
        int I1 = 0;
        int Index = 0;
        Index = -1;
        I1 = 0;
        I1--;
        do {
            I1++;
            if ((Byte1 == (SBSSLClient.TLS1SuitesFirsts[I1] & 0xFF)) && (Byte2 == (SBSSLClient.TLS1SuitesSeconds[I1] & 0xFF))) {
                Index = I1;
                break;
            }
        } while (I1 < 228);
        // On a match, FTLS1CurrentCipherSuite is filled and a deep copy of it is returned. With no
        // match, an alert is raised, the connection is closed, and a fresh default suite is
        // returned.
        if (Index >= 0) {
            FTLS1CurrentCipherSuite.First = (byte)(SBSSLClient.TLS1SuitesFirsts[Index] & 0xFF);
            FTLS1CurrentCipherSuite.Second = (byte)(SBSSLClient.TLS1SuitesSeconds[Index] & 0xFF);
            FTLS1CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.TLS1SuitesEncryptions[Index];
            FTLS1CurrentCipherSuite.DigestAlgorithm = SBSSLClient.TLS1SuitesDigests[Index];
            FTLS1CurrentCipherSuite.KeyExchangeAlgorithm = SBSSLClient.TLS1SuitesExchanges[Index];
            FTLS1CurrentCipherSuite.Exportable = SBSSLClient.TLS1SuitesExportables[Index];
            FTLS1CurrentCipherSuite.HashSize = (byte)(SBSSLClient.TLS1SuitesHashSizes[Index] & 0xFF);
            // RealHashSize starts equal to HashSize.
            FTLS1CurrentCipherSuite.RealHashSize = (byte)(FTLS1CurrentCipherSuite.HashSize & 0xFF);
            FTLS1CurrentCipherSuite.KeySize = (byte)(SBSSLClient.TLS1SuitesKeySizes[Index] & 0xFF);
            FTLS1CurrentCipherSuite.IVSize = (byte)(SBSSLClient.TLS1SuitesIVSizes[Index] & 0xFF);
            FTLS1CurrentCipherSuite.Index = SBSSLClient.TLS1Suites[Index];
            FTLS1CurrentCipherSuite.SignatureAlgorithm = SBSSLClient.TLS1SuitesSignatures[Index];
            FTLS1CurrentCipherSuite.PRFHashAlgorithm = SBSSLClient.TLS1SuitesPRFs[Index];
            // Unsigned range check: encryption ordinals 11..15 are AEAD ciphers
            if ((FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() - 11 ^ 0x80000000) >= -2147483643) {
                FTLS1CurrentCipherSuite.AEADCipher = false;
            } else {
                FTLS1CurrentCipherSuite.AEADCipher = true;
            }
            FTLS1CurrentCipherSuite.fpcDeepCopy(result);
        } else {
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
        }
        return result;
    }

    protected final void tls1GetCipherSuites()
    {
        int I = 0;
        int Count = 0;
        ArrayList List = null;
        TElCipherSuiteSortHelper Helper = null;
        TSSL3CipherSuite[][] tempRef0 = new TSSL3CipherSuite[1][];
        Object[] tempObj = new Object[1];
        // The first pass counts only enabled suites to size the array. The second pass also
        // filters by crypto provider support, so the final list can be shorter than Count.
        Count = 0;
        I = 0;
        I--;
        do {
            I++;
            if (getCipherSuite(SBSSLClient.TLS1Suites[I])) {
                Count++;
            }
        } while (I < 228);
        system.fpc_initialize_array_dynarr(tempRef0, 0);
        tempRef0[0] = FTLS1CipherSuites;
        SBSSLClient.setLength(tempRef0, Count);
        FTLS1CipherSuites = tempRef0[0];
        if (Count > 0) {
            List = new ArrayList();
            try {
                I = 0;
                I--;
                do {
                    I++;
                    if (getCipherSuite(SBSSLClient.TLS1Suites[I]) && isCipherSuiteSupportedByCryptoProvider(SBSSLClient.TLS1SuitesEncryptions[I], SBSSLClient.TLS1SuitesDigests[I], SBSSLClient.TLS1SuitesExchanges[I], SBSSLClient.TLS1SuitesSignatures[I])) {
                        // The helper keeps the table index I, so each entry can be mapped back to
                        // its bytes after sorting.
                        Helper = new TElCipherSuiteSortHelper(SBSSLClient.TLS1Suites[I], I, this);
                        List.add(Helper);
                    }
                } while (I < 228);
                List.sort(new TCipherSuiteSortFuncClass());
                I = 0;
                int upperBound = List.getCount() - 1;
                // An empty list skips the copy loop, and the array is then truncated to zero.
                if (upperBound >= 0) {
                    I--;
                    do {
                        I++;
                        // Only the First and Second bytes are filled; the other fields of each
                        // entry keep their defaults.
                        FTLS1CipherSuites[I].First = (byte)(SBSSLClient.TLS1SuitesFirsts[((TElCipherSuiteSortHelper)List.getItem(I)).FPrivateIndex] & 0xFF);
                        FTLS1CipherSuites[I].Second = (byte)(SBSSLClient.TLS1SuitesSeconds[((TElCipherSuiteSortHelper)List.getItem(I)).FPrivateIndex] & 0xFF);
                    } while (upperBound > I);
                }
                system.fpc_initialize_array_dynarr(tempRef0, 0);
                tempRef0[0] = FTLS1CipherSuites;
                // Shrinks the array to the number of suites that passed both filters.
                SBSSLClient.setLength(tempRef0, List.getCount());
                FTLS1CipherSuites = tempRef0[0];
            } finally {
                tempObj[0] = List;
                SBUtils.freeAndNil(tempObj);
                List = (ArrayList)tempObj[0];
            }
        }
    }

/**
 * Client side of the SSL/TLS record and handshake layer. It holds the TLS PRF and its P_hash
 * expansions, the handshake-message buffer, the offered cipher suite list, and alert sending.
 */


    // P_MD5 expansion of the TLS 1.0/1.1 PRF (HMAC-MD5)
    protected final byte[] tls1PMD5(byte[] Secret, byte[] Seed, int Bytes) {
        TElHashFunction HF = null;
        TElHMACKeyMaterial KM = null;
        int Cnt = 0, i = 0;
        byte[] TmpD = new byte[0], A1 = new byte[0], result = new byte[0];
        try
        {
            // Cnt is ceil(Bytes / 16) for Bytes >= 1, so the result can run past Bytes. For
            // example, 40 gives 3 blocks, or 48 bytes. Callers use only the first Bytes.
            Cnt = ((Bytes - 1) >>> 4) + 1;
            byte[][] TempByteArray = new byte[][] { result };
            SBUtils.setLength(TempByteArray, Cnt << 4);
            result = TempByteArray[0];
            KM = new TElHMACKeyMaterial(null);
            KM.setKey(Secret);
            HF = new TElHashFunction(29446, KM);
            HF.update(Seed);
            // A1 starts as HMAC(Secret, Seed). Each pass emits HMAC(A1 + Seed) and then replaces
            // A1 with HMAC(A1). The reset before each sequence keeps earlier input out of the next
            // digest.
            A1 = HF.finish();
            int stop = Cnt - 1;
            i = 0;
			if ((i <= stop)) {
                i--;
				do {
                    i++;
                    HF.reset();
                    HF.update(A1);
                    HF.update(Seed);
                    TmpD = HF.finish();
                    // Each block is 16 bytes, the MD5 digest length, and is written at offset i *
                    // 16.
                    SBUtils.sbMove(TmpD, 0, result, i << 4, 16);
                    HF.reset();
                    HF.update(A1);
                    A1 = HF.finish();
                } while (!((stop <= i)));
            }
            Object[] TempObjectArray = new Object[1];
            TempObjectArray[0] = HF;
            SBUtils.freeAndNil(TempObjectArray);
            HF = (TElHashFunction)TempObjectArray[0];
            TempObjectArray = new Object[1];
            TempObjectArray[0] = KM;
            SBUtils.freeAndNil(TempObjectArray);
            KM = (TElHMACKeyMaterial)TempObjectArray[0];
        }
        finally
        {
            byte[][] TempByteArray = new byte[][] { A1 };
            SBUtils.releaseArray(TempByteArray);
            A1 = TempByteArray[0];
            TempByteArray = new byte[][] { TmpD };
            SBUtils.releaseArray(TempByteArray);
            TmpD = TempByteArray[0];
        }
        return result;
    }

    // P_SHA1 expansion of the TLS 1.0/1.1 PRF (HMAC-SHA1)
    protected final byte[] tls1PSHA(byte[] Secret, byte[] Seed, int Bytes) {
        TElHashFunction HF = null;
        TElHMACKeyMaterial KM = null;
        int Cnt = 0, i = 0;
        byte[] TmpD = new byte[0], A1 = new byte[0], result = new byte[0];
        try
        {
            // Signed division, so Bytes 0 still gives one 20-byte block. For example, Bytes 48
            // gives Cnt 3, or 60 bytes.
            Cnt = ((Bytes - 1) / 20) + 1;
            byte[][] TempByteArray = new byte[][] { result };
            SBUtils.setLength(TempByteArray, Cnt * 20);
            result = TempByteArray[0];
            KM = new TElHMACKeyMaterial(null);
            KM.setKey(Secret);
            HF = new TElHashFunction(29441, KM);
            HF.update(Seed);
            A1 = HF.finish();
            int stop = Cnt - 1;
            i = 0;
			if ((i <= stop)) {
                i--;
				do {
                    i++;
                    HF.reset();
                    HF.update(A1);
                    HF.update(Seed);
                    TmpD = HF.finish();
                    SBUtils.sbMove(TmpD, 0, result, i * 20, 20);
                    HF.reset();
                    HF.update(A1);
                    A1 = HF.finish();
                } while (!((stop <= i)));
            }
            Object[] TempObjectArray = new Object[1];
            TempObjectArray[0] = HF;
            SBUtils.freeAndNil(TempObjectArray);
            HF = (TElHashFunction)TempObjectArray[0];
            TempObjectArray = new Object[1];
            TempObjectArray[0] = KM;
            SBUtils.freeAndNil(TempObjectArray);
            KM = (TElHMACKeyMaterial)TempObjectArray[0];
        }
        finally
        {
            byte[][] TempByteArray = new byte[][] { A1 };
            SBUtils.releaseArray(TempByteArray);
            A1 = TempByteArray[0];
            TempByteArray = new byte[][] { TmpD };
            SBUtils.releaseArray(TempByteArray);
            TmpD = TempByteArray[0];
        }
        return result;
    }

    // P_hash expansion with the HMAC matching the given hash algorithm
    protected final byte[] tls1PHash(int Alg, byte[] Secret, byte[] Seed, int Bytes) {
        TElHashFunction HF = null;
        TElHMACKeyMaterial KM = null;
        int Cnt = 0, i = 0;
        int HmacAlg = 0, DigestLen = 0;
        byte[] TmpD = new byte[0], A1 = new byte[0], result = new byte[0];
        try
        {
            HmacAlg = SBConstants.getHMACAlgorithmByHashAlgorithm(Alg);
            // When the lookup returns 32767, an error is raised and the connection closed. An
            // empty array is then returned.
            if (HmacAlg != 32767) {
                // Bits are converted to bytes, e.g. 256 bits gives 32. Bytes 40 would then give
                // Cnt 2, or 64 bytes.
                DigestLen = TElHashFunction.getDigestSizeBits(TElHashFunction.class, Alg, null) >>> 3;
                Cnt = ((Bytes - 1) / DigestLen) + 1;
                byte[][] TempByteArray = new byte[][] { result };
                SBUtils.setLength(TempByteArray, DigestLen * Cnt);
                result = TempByteArray[0];
                KM = new TElHMACKeyMaterial(null);
                KM.setKey(Secret);
                HF = new TElHashFunction(HmacAlg, KM);
                HF.update(Seed);
                A1 = HF.finish();
                int stop = Cnt - 1;
                i = 0;
				if ((i <= stop)) {
                    i--;
					do {
                        i++;
                        HF.reset();
                        HF.update(A1);
                        HF.update(Seed);
                        TmpD = HF.finish();
                        SBUtils.sbMove(TmpD, 0, result, i * DigestLen, DigestLen);
                        HF.reset();
                        HF.update(A1);
                        A1 = HF.finish();
                    } while (!((stop <= i)));
                }
                Object[] TempObjectArray = new Object[1];
                TempObjectArray[0] = HF;
                SBUtils.freeAndNil(TempObjectArray);
                HF = (TElHashFunction)TempObjectArray[0];
                TempObjectArray = new Object[1];
                TempObjectArray[0] = KM;
                SBUtils.freeAndNil(TempObjectArray);
                KM = (TElHMACKeyMaterial)TempObjectArray[0];
            }
            else {
                doError(73731, true, false);
                doCloseConnection(TSBCloseReason.crError);
            }
        }
        finally
        {
            byte[][] TempByteArray = new byte[][] { A1 };
            SBUtils.releaseArray(TempByteArray);
            A1 = TempByteArray[0];
            TempByteArray = new byte[][] { TmpD };
            SBUtils.releaseArray(TempByteArray);
            TmpD = TempByteArray[0];
        }
        return result;
    }

    protected final byte[] tls1PRF(byte[] Secret, byte[] Lab, byte[] Seed, int Bytes) {
        byte[] S1 = new byte[0], S2 = new byte[0], H1 = new byte[0], H2 = new byte[0];
        byte[] TmpBuf = new byte[0];
        int i = 0, Cnt = 0;
        byte[] result = new byte[0];
        try
        {
            // This early return is required: tls1PMD5 computes its block count with an unsigned
            // shift, so Bytes 0 would give ((-1 >>> 4) + 1) = 268435456 blocks of 16 bytes.
            if (Bytes == 0) {
                result = SBUtils.emptyArray();
                return result;
            }
            // In this branch one P_hash runs over Lab + Seed with the suite's PRF hash. Its
            // block-rounded output is then cut to exactly Bytes.
            if (super.FVersion == 16) {
                TmpBuf = SBUtils.sbConcatArrays(Lab, Seed);
				result = tls1PHash(FTLS1CurrentCipherSuite.PRFHashAlgorithm, Secret, TmpBuf, Bytes);
                // P_hash output is a whole number of digests, so it is trimmed here to the
                // requested length.
                result = SBUtils.cloneArray(result, 0, Bytes);
            }
            else {
                // split the secret into two halves: MD5 half and SHA1 half
                Cnt = new Double(Math.ceil((Secret != null ? Secret.length : 0) * 0.5F)).intValue();
                byte[][] TempByteArray = new byte[][] { S1 };
                SBUtils.setLength(TempByteArray, Cnt);
                S1 = TempByteArray[0];
                SBUtils.sbMove(Secret, 0, S1, 0, Cnt);
                TempByteArray = new byte[][] { S2 };
                SBUtils.setLength(TempByteArray, Cnt);
                S2 = TempByteArray[0];
                SBUtils.sbMove(Secret, (Secret != null ? Secret.length : 0) - Cnt, S2, 0, Cnt);
                TmpBuf = SBUtils.sbConcatArrays(Lab, Seed);
				H1 = tls1PMD5(S1, TmpBuf, Bytes);
				H2 = tls1PSHA(S2, TmpBuf, Bytes);
                TempByteArray = new byte[][] { result };
				SBUtils.setLength(TempByteArray, Bytes);
                result = TempByteArray[0];
                // H1 and H2 are rounded up to whole 16- and 20-byte blocks, so both are at least
                // Bytes long, and only the first Bytes are XORed. For Bytes 13, H1 has 16 bytes
                // and H2 has 20.
                int stop = Bytes - 1;
                i = 0;
                if ((i <= stop))
                {
                    i--;
                    do
                    {
                        i++;
                        result[i] = (byte)((H2[i] & 0xff) ^ (H1[i] & 0xff) );
                    }
                    while (!((stop <= i)));
                }
            }
            return result;
        }
        finally
        {
            // Intermediate halves, hashes and the concatenated seed are released on every exit
            // path, including the early returns. The result is not released.
            byte[][] TempByteArray = new byte[][] { S1 };
            SBUtils.releaseArray(TempByteArray);
            S1 = TempByteArray[0];
            TempByteArray = new byte[][] { S2 };
            SBUtils.releaseArray(TempByteArray);
            S2 = TempByteArray[0];
            TempByteArray = new byte[][] { H1 };
            SBUtils.releaseArray(TempByteArray);
            H1 = TempByteArray[0];
            TempByteArray = new byte[][] { H2 };
            SBUtils.releaseArray(TempByteArray);
            H2 = TempByteArray[0];
            TempByteArray = new byte[][] { TmpBuf };
            SBUtils.releaseArray(TempByteArray);
            TmpBuf = TempByteArray[0];
        }
    }

    protected final void tls1AddToHash(byte[] Header, byte[] Buffer) {
        int HLen, Len, i = 0;
        HLen = Header != null ? Header.length : 0;
        Len = Buffer != null ? Buffer.length : 0;
        // Header and Buffer are appended only if both fit in the fixed buffer. Otherwise nothing
        // is written, the index stays unchanged, and no error is reported.
        if ((Len + HLen + FByteHandshakeBufferIndex) <= (FByteHandshakeBuffer != null ? FByteHandshakeBuffer.length : 0)) {
            int stop = HLen - 1;
            i = 0;
            if ((i <= stop))
            {
                i--;
                do
                {
                    i++;
                    FByteHandshakeBuffer[FByteHandshakeBufferIndex + i] = (byte)(Header[i] & 0xff);
                }
                while (!((stop <= i)));
            }
            stop = Len - 1;
            i = 0;
            if ((i <= stop))
            {
                i--;
                do
                {
                    i++;
                    // Buffer goes right after Header, so the offset includes HLen.
                    FByteHandshakeBuffer[FByteHandshakeBufferIndex + i + HLen] = (byte)(Buffer[i] & 0xff);
                }
                while (!((stop <= i)));
            }
            FByteHandshakeBufferIndex += HLen + Len;
            return;
        }
    }

    protected final void tls1AddToHash(byte[] Buffer) {
        // Same all-or-nothing rule as the two-argument overload: data that does not fit is dropped
        // without notice.
        if (((Buffer != null ? Buffer.length : 0) + FByteHandshakeBufferIndex) <= (FByteHandshakeBuffer != null ? FByteHandshakeBuffer.length : 0)) {
            SBUtils.sbMove(Buffer, 0, FByteHandshakeBuffer, FByteHandshakeBufferIndex, Buffer != null ? Buffer.length : 0);
            FByteHandshakeBufferIndex += Buffer != null ? Buffer.length : 0;
        }
    }

    protected final void tls1AddCipherSuite(byte b, byte b1) {
        short Byte1 = 0;
        short Byte2 = 0;
        Byte1 = (short)(b & 0xff);
        Byte2 = (short)(b1 & 0xff);
        TSSL3CipherSuite[][] TempSuiteArray = new TSSL3CipherSuite[][] { FTLS1CipherSuites };
        // The array grows by one slot per call, and a repeated suite is stored again. The
        // looked-up suite is written into the new last slot through fpcDeepCopy.
        SBSSLClient.setLength(TempSuiteArray, (FTLS1CipherSuites != null ? FTLS1CipherSuites.length : 0) + 1);
        FTLS1CipherSuites = TempSuiteArray[0];
        tls1GetCipherSuite((byte)Byte1, (byte)Byte2).fpcDeepCopy(FTLS1CipherSuites[(FTLS1CipherSuites != null ? FTLS1CipherSuites.length : 0) - 1]);
    }

    protected final void tls1SendAlert(TSBAlertLevel AlertLevel, TSBAlertDescription AlertDescription) {
        // Any non-zero level ordinal is sent as level byte 2, and ordinal 0 as byte 1.
        if (AlertLevel.fpcOrdinal() != 0) {
            FOutBuffer[5] = 2;
        }
        else {
            FOutBuffer[5] = 1;
        }
        // The description ordinals are mapped to the alert codes sent on the wire. Ordinal 25 and
        // any unlisted ordinal fall back to 80.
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
            case 3:
                FOutBuffer[6] = 21;
                break;
            case 4:
                FOutBuffer[6] = 22;
                break;
            case 5:
                FOutBuffer[6] = 30;
                break;
            case 6:
                FOutBuffer[6] = 40;
                break;
            case 7:
                FOutBuffer[6] = 41;
                break;
            case 8:
                FOutBuffer[6] = 42;
                break;
            case 9:
                FOutBuffer[6] = 43;
                break;
            case 10:
                FOutBuffer[6] = 44;
                break;
            case 11:
                FOutBuffer[6] = 45;
                break;
            case 12:
                FOutBuffer[6] = 46;
                break;
            case 13:
                FOutBuffer[6] = 47;
                break;
            case 14:
                FOutBuffer[6] = 48;
                break;
            case 15:
                FOutBuffer[6] = 49;
                break;
            case 16:
                FOutBuffer[6] = 50;
                break;
            case 17:
                FOutBuffer[6] = 51;
                break;
            case 18:
                FOutBuffer[6] = 60;
                break;
            case 19:
                FOutBuffer[6] = 70;
                break;
            case 20:
                FOutBuffer[6] = 71;
                break;
            case 21:
                FOutBuffer[6] = 80;
                break;
            case 22:
                FOutBuffer[6] = 90;
                break;
            case 23:
                FOutBuffer[6] = 100;
                break;
            case 24:
                FOutBuffer[6] = 110;
                break;
            case 26:
                FOutBuffer[6] = 86;
                break;
            default:
                FOutBuffer[6] = 80;
                break;
        }
        // The alert body is two bytes: the level at FOutBuffer[5] and the description at
        // FOutBuffer[6].
        tls1SendEncrypted(TSSL3ContentType.ctAlert, 2, 0);
        // The connection is closed here only when option bit 1 is clear and both the level and
        // description ordinals are 0.
        if (((short)(getOptions() & 1) == 0) && (AlertLevel.fpcOrdinal() == 0) && (AlertDescription.fpcOrdinal() == 0))
            doCloseConnection(TSBCloseReason.crClose);
    }

  /* Locals shared by dtlsAttemptProcessFlight with its helper routines */
  static final class DtlsFlightLocals {
      TElSSLClient self;
  }

  protected final void dtlsParseOnRecordLayer(byte[] P, int StartIndex, int Len, TSSL3ContentType ContentType)
  {
    int PacketEpoch;
    long      PacketSeqNum;
     int PacketLen, Ptr;
    boolean PrevEpoch;
    
    PacketEpoch = 0;
    PacketSeqNum = 0;
    PacketLen = 0;
    Ptr = 0;
    PrevEpoch = false;
    Ptr = StartIndex;
    // A DTLS record header is 13 bytes: type 1, version 2, epoch 2, sequence 6, length 2.
    while (Len >= 13)
    {
      // A version mismatch abandons the rest of the datagram, not just this record.
      if ((P[Ptr+1] & 0xff) != (FSSLVersion.Major & 0xff) || (P[Ptr+2] & 0xff) != (FSSLVersion.Minor & 0xff))
        break;

      int temp = P[Ptr] & 0xff;    
      
      if ((temp - 0x14) == 0)               /* DTLS change_cipher_spec packet */
        FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
      else if ((temp - 0x14 - 1) == 0)                        /* ct_alert */
        FTLS1RecordType = TSSL3ContentType.ctAlert;
      else if ((temp - 0x14 - 2) == 0)                        /* ct_handshake */
        FTLS1RecordType = TSSL3ContentType.ctHandshake;
      else if ((temp - 0x14 - 3) == 0)                        /* ct_application_data */
        FTLS1RecordType = TSSL3ContentType.ctApplicationData;
      else if ((temp - 0x14 - 4) == 0)                        /* ct_hearbeat */
        FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
      ContentType = FTLS1RecordType;
      
      PacketEpoch = ((P[Ptr+3] & 0xff) << 8) | (P[Ptr+4] & 0xff);
      // The sequence number occupies header bytes 5 to 10; each byte is masked with 0xFF before
      // shifting so a negative byte value cannot set high bits.
      PacketSeqNum = (long)P[Ptr+6] & 0xFF |
                     ((long)P[Ptr+5] & 0xFF) << 40 |
                     ((long)P[Ptr+7] & 0xFF) << 24 & 0xFFFFFFFF |
                     ((long)P[Ptr+8] & 0xFF) << 16 & 0xFFFFFFFF |
                     ((long)P[Ptr+9] & 0xFF) << 8  & 0xFFFFFFFF |
                     ((long)P[Ptr+10] & 0xFF);
      
      PacketLen = ((P[Ptr+11] & 0xff) << 8) | (P[Ptr+12] & 0xff);
      /* Accept packets only from the current or the previous epoch */
      if (PacketEpoch == FTLS1ServerEpoch || PacketEpoch == FTLS1ServerEpoch - 1)
      {
        if (FTLS1ServerEpoch - 1 != PacketEpoch)
          PrevEpoch = false;
        else
          PrevEpoch = true;
        if (dtlsIsPacketReceived(PacketSeqNum, PrevEpoch))
        {
          /* this packet was already received. Discard it. */
        }
        else
        {
          FTLS1LastPacketEpoch = PacketEpoch;
                    
          // A previous-epoch record still updates FTLS1LastPacketEpoch, but only current-epoch
          // records whose declared length fits in the remaining bytes are parsed.
          if ((PacketLen + 13 <= Len) && FTLS1ServerEpoch == PacketEpoch) 
            tls1ParseOnRecordLayer(SBUtils.cloneArray(P, Ptr + 13, PacketLen), PacketLen, ContentType, PacketEpoch, PacketSeqNum);
        }
      }
      
      // Steps past the 13-byte header and the body. For example, a 25-byte body moves Ptr on by
      // 38. A length larger than what is left makes Len negative and ends the loop.
      Len -= 13 + PacketLen;
      Ptr += 13 + PacketLen;
    }
  }
  
  protected final void dtlsParseOnHandshakeLayer(byte[] Buffer, int StartIndex, int Len)
  {
    int Ptr = 0;
    int HT = 0, MsgLen = 0, MsgSeq = 0, FragOffset = 0, FragLen = 0;
    
    Ptr = StartIndex;
    
    // A DTLS handshake header is 12 bytes: type 1, length 3, message_seq 2, fragment_offset 3,
    // fragment_length 3.
    while (Len >= 12)
    {
      HT = Buffer[Ptr] & 0xff;
      // The 24-bit fields are big-endian. For example, bytes 00 01 2C give 300.
      MsgLen = (Buffer[Ptr+2] & 0xff) << 8 | (Buffer[Ptr+1] & 0xff) << 16 | (Buffer[Ptr+3] & 0xff);
      MsgSeq = (Buffer[Ptr+4] & 0xff) << 8 | (Buffer[Ptr+5] & 0xff);
      FragOffset = (Buffer[Ptr+7] & 0xff) << 8 | (Buffer[Ptr+6] & 0xff) << 16 | (Buffer[Ptr+8] & 0xff);
      FragLen = (Buffer[Ptr+10] & 0xff) << 8 | (Buffer[Ptr+9] & 0xff) << 16 | (Buffer[Ptr+11] & 0xff);
      
      // Only fragments newer than the last handled message and lying wholly inside the buffer are
      // queued. Other fragments are still stepped over.
      if ((FDTLSIncomingHandshakeMessageSeq < MsgSeq) && (FragLen + 12 <= Len))
      {
        FDTLSIncomingFlight.add(new TElDTLSFlightItem(HT, MsgLen, MsgSeq, FragOffset, FragLen, 
          Buffer, Ptr + 12));
      }
      
      Len -= 12 + FragLen;
      Ptr += 12 + FragLen;
    }
    dtlsAttemptProcessFlight();
  }
  
  protected final void dtlsParseOnChangeCipherSpecLayer(byte[] Buffer, int StartIndex, int Len)
  {
    // A change_cipher_spec starts the next server epoch. The packet window is saved before it is
    // reset.
    FTLS1ServerEpoch++;
    dtlsSavePacketWindow();
    dtlsResetPacketWindow();
    
    FDTLSIncomingFlight.add(new TElDTLSFlightItem(TSSL3ContentType.ctChangeCipherSpec));
    FTLS1State = TSSL3State.st3ServerChangeCipherSpecReceived;
    
    if (!FRenegotiating)
    {
      /* Switch server -> client keys */
      if (FSecureHandshake)
      tls1SetInputKeys();
      FTLS1ServerSeqNum = -1L;
    }
    else
    {
      tls1CalculateKeys();
      FTLS1ServerSeqNum = -1L;
    }
  }
  
  protected final void dtlsParseOnHeartbeatLayer(byte[] Buffer)
  {
    tls1ParseOnHeartbeatLayer(Buffer);
  }
  
  protected final void dtlsParseHelloVerifyRequest(byte[] Buffer, int StartIndex, int Len)
  {
    int CookieLen;
    boolean Error;
    
    CookieLen = 0;
    Error = false;
    FDTLSHelloVerifyRequestReceived = true;
    // The body is the server version (2 bytes), the cookie length (1 byte), then the cookie.
    // Exactly 3 bytes with length 0 yields an empty cookie.
    if (Len < 3)
      Error = true;
    else
    {
      if ((FSSLVersion.Major & 0xff) != (Buffer[StartIndex] & 0xff)
          || (FSSLVersion.Minor & 0xff) != (Buffer[StartIndex + 1] & 0xff))
        Error = true;
      else
      {
        CookieLen = Buffer[StartIndex + 2] & 0xff;
        if (Len - 3 < CookieLen)
          Error = true;
        else
        {
          byte[][] cookie = new byte[1][];
          system.fpc_initialize_array_dynarr(cookie, 0);
          cookie[0] = FDTLSCookie;
          SBUtils.setLength(cookie, CookieLen);
          FDTLSCookie = cookie[0];
          SBUtils.sbMove(Buffer, StartIndex + 3, FDTLSCookie, 0, CookieLen);
        }
      }
    }
    
    // On success a new flight carrying a fresh ClientHello is sent. Any malformed request is a
    // fatal unexpected_message and closes the connection.
    if (!Error)
    {
      dtlsInitFlight();
      tls1SendClientHello(true);
      dtlsFlushFlight();
    }
    else
    {
      FNegotiationFailed = true;
      doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true/* fatal */, false/* local alert */);
      doCloseConnection(TSBCloseReason.crError);
    }
  }
  
  protected final void dtlsAttemptProcessFlight()
  {
    // The holder carries this instance into the static helper routines.
    DtlsFlightLocals locals = new DtlsFlightLocals();
    byte[] PktBody = new byte[0]; 
    int StartSeq, EndSeq, J;
    int PktType;
    StartSeq = 0; EndSeq = 0; J = 0; PktType = 0;
    locals.self = this;
    try
    {
        byte[][] body = new byte[1][];
        system.fpc_initialize_array_dynarr(body, 0);
        body[0] = PktBody;
        SBUtils.setLength(body, 0);
        PktBody = body[0];
        // Checks run in a fixed priority order, and at most one branch acts per call. An
        // incomplete message leaves everything queued for a later call.
        if (dtlsHandshakePacketPresent(3))
        { // HelloVerifyRequest
          if (dtlsHandshakePacketCompleted(3))
          {
            // The ClientHello that drew the HelloVerifyRequest is dropped from the cache, so it is
            // never added to the handshake hash later.
            byte[][] hello = new byte[1][];
            system.fpc_initialize_array_dynarr(hello, 0);
            hello[0] = locals.self.FClientHelloCache;
            SBUtils.setLength(hello, 0);
            locals.self.FClientHelloCache = hello[0];
            PktBody = dtlsAssembleCanonicalPacket(3);
            tls1ParseOnHandshakeLayer(PktBody);
            dtlsCompleteFlight();
          }
        }
        else if (dtlsHandshakePacketPresent(0))
        { // HelloRequest
          if (dtlsHandshakePacketCompleted(0))
          {
            byte[][] hello = new byte[1][];
            system.fpc_initialize_array_dynarr(hello, 0);
            hello[0] = locals.self.FClientHelloCache;
            SBUtils.setLength(hello, 0);
            locals.self.FClientHelloCache = hello[0];
            PktBody = dtlsAssembleCanonicalPacket(0);
            tls1ParseOnHandshakeLayer(PktBody);
            dtlsCompleteFlight();
          }
        }
        else if (dtlsHandshakePacketPresent(2))
        { // server hello has been received
          // During renegotiation, a ServerHello whose session ID differs from the current one
          // turns off FRenegotiating, so the full-handshake path below runs. A matching ID keeps
          // the server random and waits for Finished.
          if (locals.self.FRenegotiating && dtlsHandshakePacketCompleted(2))
          {
            PktBody = dtlsAssembleCanonicalPacket(2);
            if (!serverHelloContainsOriginalSessionID(locals, PktBody, 0, PktBody != null ? PktBody.length : 0))        
              locals.self.FRenegotiating = false;
            else
              extractServerRandom(locals, PktBody, 0, PktBody != null ? PktBody.length : 0);
          }
            
          // A full handshake waits until ServerHelloDone is present and every message from
          // ServerHello up to it has arrived.
          if (!locals.self.FRenegotiating && dtlsHandshakePacketPresent(14))
          { // server hello done has been received
            StartSeq = dtlsGetHandshakePacketSeq(2);
            EndSeq = dtlsGetHandshakePacketSeq(14);
            if (dtlsHandshakePacketRangeCompleted(StartSeq, EndSeq, false))
            { // process the messages
              // The cached ClientHello is hashed only when option bit value 2 is clear.
              if ((short) (getOptions() & 2) == 0)
                locals.self.tls1AddToHash(locals.self.FClientHelloCache);

              dtlsInitFlight();
              try
              {
                try
                {
                  // J runs from StartSeq - 1 to EndSeq - 1 and handles sequence J + 1, so
                  // StartSeq..EndSeq is covered inclusively. For example, 1..4 parses four
                  // messages.
                  for (J = StartSeq - 1; J < EndSeq; J++)
                  {
                    PktType = dtlsGetHandshakePacketBySeq(J + 1);
                    PktBody = dtlsAssembleCanonicalPacket(PktType);
                    tls1ParseOnHandshakeLayer(PktBody);
                  }
                }
                finally
                {
                  // The flight is completed and then flushed even when parsing throws.
                  dtlsCompleteFlight();
                }
              }
              finally
              {
                dtlsFlushFlight();
              }
            }
          }
          else if (locals.self.FRenegotiating && dtlsHandshakePacketPresent(20))
          { // abbreviated handshake up to finished
            StartSeq = dtlsGetHandshakePacketSeq(2);
            EndSeq = dtlsGetHandshakePacketSeq(20);
            if (dtlsHandshakePacketRangeCompleted(StartSeq, EndSeq, true))
            { // process the messages
              if ((short) (getOptions() & 2) == 0)
                locals.self.tls1AddToHash(locals.self.FClientHelloCache);

              dtlsInitFlight();
              try
              {
                try
                {
                  for (J = StartSeq - 1; J < EndSeq; J++)
                  {
                    PktType = dtlsGetHandshakePacketBySeq(J + 1);
                    PktBody = dtlsAssembleCanonicalPacket(PktType);
                    tls1ParseOnHandshakeLayer(PktBody);
                  }
                }
                finally
                {
                  dtlsCompleteFlight();
                }
              }
              finally
              {
                dtlsFlushFlight();
              }
              // With the counter back at -1, the check in dtlsParseOnHandshakeLayer accepts any
              // message sequence from 0 upward.
              FDTLSIncomingHandshakeMessageSeq = -1;
            }
          }
        }
        else if (dtlsHandshakePacketPresent(20))
        { // finished alone
          StartSeq = dtlsGetHandshakePacketSeq(20);
          EndSeq = StartSeq;
          if (dtlsHandshakePacketRangeCompleted(StartSeq, EndSeq, true))
          {
            dtlsInitFlight();
            try
            {
              try
              {
                for (J = StartSeq - 1; J < EndSeq; J++)
                {
                  PktType = dtlsGetHandshakePacketBySeq(J + 1);
                  PktBody = dtlsAssembleCanonicalPacket(PktType);
                  tls1ParseOnHandshakeLayer(PktBody);
                }
              }
              finally
              {
                dtlsCompleteFlight();
              }
            }
            finally
            {
              dtlsFlushFlight();
            }
            FDTLSIncomingHandshakeMessageSeq = -1;
          }
        }
    }
    finally
    {
        byte[][] bodyHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(bodyHolder, 0);
        bodyHolder[0] = PktBody;
        SBUtils.releaseArray(bodyHolder);
        PktBody = bodyHolder[0];
    }
  }
  
  public static final boolean serverHelloContainsOriginalSessionID(DtlsFlightLocals locals, byte[] Buffer, final int StartIndex, final int Size)
  {
    byte[] SID = new byte[0]; 
    boolean result;
    int SIDSize = 0;
    result = false;
    try
    {      
      // The buffer starts with the 12-byte DTLS handshake header, so the ServerHello version sits
      // at 12, the random at 14 to 45, and the session ID length byte at 12 + 2 + 32 = 46.
      // Anything shorter than 47 bytes counts as no match.
      if (Size < 47)
        result = false;
      else
      {
        SIDSize = Buffer[StartIndex + 46] & 0xff;
        if (SIDSize + 46 > Size)
          result = false;
        else
        {
          SID = SBUtils.cloneArray(Buffer, StartIndex + 47, SIDSize);
          result = SBUtils.compareContent(locals.self.FTLS1SessionID, SID);
        }
      }
    }
    finally
    {
        byte[][] sidHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(sidHolder, 0);
        byte[][] sidHolder1 = sidHolder;
        sidHolder1[0] = SID;
        SBUtils.releaseArray(sidHolder1);
        SID = sidHolder1[0];  
    }
    return result;
  }
  
  
  public static final void extractServerRandom(DtlsFlightLocals locals, byte[] Buffer, final int StartIndex, final int Size)
  {
    // The 32-byte random spans offsets 14 to 45, so 46 bytes is the least that holds it. A shorter
    // buffer leaves FTLS1ServerRandom unchanged.
    if (Size >= 46)
      SBUtils.sbMove(Buffer, StartIndex + 14, locals.self.FTLS1ServerRandom, 0, 32);
  }

// Record helpers of the TElSSLClient class: deflate compression and decompression,
// AEAD and ChaCha nonce and additional-data construction, and the writer that
// assembles the ClientHello extensions block.

  protected final boolean tls1Compress(byte[] inBuffer) {
    byte[] tmpBuf = new byte[0];
    boolean result;
    int oldLen = 0;
    int outSize = 0;
    int inSize = 0;

    result = false;
    try {
      inSize = inBuffer == null ? 0 : inBuffer.length;
      result = true;

      oldLen = super.FCompressionResult == null ? 0 : super.FCompressionResult.length;
      // make tmpBuf large enough to accomodate compressed data
      outSize = (int)(system.fpc_round_real(inSize * 1.0001) + 12);
      // Worked number: 1000 input bytes reserve round(1000.1) + 12 = 1012 bytes, which leaves room
      // for data that does not shrink.
      byte[][] tmpBufRef = new byte[1][];
      tmpBufRef[0] = tmpBuf;
      SBUtils.setLength(tmpBufRef, outSize);
      tmpBuf = tmpBufRef[0];
      byte[][] compressionResultRef = new byte[1][];
      compressionResultRef[0] = super.FCompressionResult;
      // FCompressionResult is grown by the worst case first and trimmed to the real size after
      // compression. New output goes after the existing oldLen bytes, so results accumulate across
      // calls.
      SBUtils.setLength(compressionResultRef, oldLen + outSize);
      super.FCompressionResult = compressionResultRef[0];
      try {
        {
          TZlibContext context = FTLS1ZlibOutputCtx;
          byte[][] outBufRef = new byte[1][];
          outBufRef[0] = tmpBuf;
          int[] outSizeRef = new int[1];
          outSizeRef[0] = outSize;
          SBZlib.compress(/*var*/context, inBuffer, inSize, /*var*/outBufRef, /*var*/outSizeRef);
          tmpBuf = outBufRef[0];
          outSize = outSizeRef[0];
        }

        SBUtils.sbMove(tmpBuf, 0, super.FCompressionResult, oldLen, outSize);
        byte[][] trimmedResultRef = new byte[1][];
        trimmedResultRef[0] = super.FCompressionResult;
        SBUtils.setLength(trimmedResultRef, oldLen + outSize);
        super.FCompressionResult = trimmedResultRef[0];
      } catch (Exception e) {
        // An exception the default handler does not rethrow becomes a false result. tmpBuf is
        // still released in the finally block.
        if (SBUtils.defaultExceptionHandler(e))
          throw e;
        result = false;
      }
    } finally {
      byte[][] releaseRef = new byte[1][];
      releaseRef[0] = tmpBuf;
      SBUtils.releaseArray(releaseRef);
      tmpBuf = releaseRef[0];
    }
    return result;
  }

  protected final boolean tls1Decompress(byte[] inBuffer) {
    try {
      boolean result = false;
      result = true;
      try {
        {
          TZlibContext context = FTLS1ZlibInputCtx;
          int inLen = inBuffer == null ? 0 : inBuffer.length;
          // The callback is found by reflection from the name "zlibOutputFunc" and these three
          // parameter types. Renaming that method or changing its signature breaks decompression
          // without any compile error.
          Class[] paramTypes = new Class[3];
          paramTypes[0] = Class.forName("[B");
          paramTypes[1] = int.class;
          paramTypes[2] = TObject.class;
          SBZlib.decompressEx(/*var*/context, inBuffer, inLen, 
                  new TSBZLibOutputFunc(this, "zlibOutputFunc", paramTypes), null);
        }

      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e))
          throw e;
        result = false;
      }
      return result;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /**
   * Receives each decompressed chunk and appends size bytes to FDecompressionResult. Output from
   * successive calls accumulates until the caller clears that field. It always returns true.
   */
  protected final boolean zlibOutputFunc(byte[] buffer, int size, TObject param) {
    boolean result = false;
    result = false;
    int oldLen = 0;
    oldLen = super.FDecompressionResult == null ? 0 : super.FDecompressionResult.length;
    byte[][] decompressionResultRef = new byte[1][];
    decompressionResultRef[0] = super.FDecompressionResult;
    SBUtils.setLength(decompressionResultRef, oldLen + size);
    super.FDecompressionResult = decompressionResultRef[0];
    SBUtils.sbMove(buffer, 0, super.FDecompressionResult, oldLen, size);
    result = true;
    return result;
  }

  /**
   * Draws 8 fresh random bytes as the explicit nonce and hands them back through expNonce[0]. The
   * result is the first four bytes of the client write IV followed by those 8 bytes. The IV prefix
   * is copied only when the IV holds at least four bytes.
   */
  protected final byte[] tls1GenerateAEADNonce(byte[][] expNonce) {
    byte[] result = new byte[0];
    byte[][] expNonceRef = new byte[1][];
    expNonceRef[0] = expNonce[0];
    SBUtils.setLength(expNonceRef, 8);
    expNonce[0] = expNonceRef[0];
    int offset = 0;
    int count = expNonce[0] == null ? 0 : expNonce[0].length;
    SBRandom.sbRndGenerate(expNonce[0], offset, count);
    byte[][] resultRef = new byte[1][];
    resultRef[0] = result;
    SBUtils.setLength(resultRef, 12);
    result = resultRef[0];

    if ((FTLS1ClientWriteIV == null ? 0 : FTLS1ClientWriteIV.length) >= 4)
      SBUtils.sbMove(FTLS1ClientWriteIV, 0, result, 0, 4);
    SBUtils.sbMove(expNonce[0], 0, result, 4, 8);
    return result;
  }

  /**
   * The result is the first four bytes of FInputGCMNonce followed by expNonceLen bytes read from
   * expNonce at expNonceIndex. An 8-byte explicit nonce gives 12 bytes.
   */
  protected final byte[] tls1BuildRemoteAEADNonce(byte[] expNonce, int expNonceIndex, int expNonceLen) {
    byte[] result = new byte[0];
    byte[][] resultRef = new byte[1][];
    resultRef[0] = result;
    SBUtils.setLength(resultRef, expNonceLen + 4);
    result = resultRef[0];
    if ((FInputGCMNonce == null ? 0 : FInputGCMNonce.length) >= 4)
      SBUtils.sbMove(FInputGCMNonce, 0, result, 0, 4);
    SBUtils.sbMove(expNonce, expNonceIndex, result, 4, expNonceLen);
    return result;
  }

  /**
   * Builds 12 bytes: four zero bytes, then the chosen sequence number as 8 big-endian bytes.
   * Worked number: sequence number 0x0102 gives ten zero bytes followed by 01 02.
   */
  protected final byte[] tls1BuildChaChaNonce(TSBRole role, int epoch) {
    byte[] result = new byte[0];
    int i = 0;
    long seqNum = 0;
    // Any role with a nonzero ordinal takes the server counter. Under DTLS, a record whose epoch
    // differs from the current client epoch takes FTLS1PrevClientSeqNum instead.
    if (role.fpcOrdinal() != 0)
      seqNum = FTLS1ServerSeqNum;
    else if (!super.FUseDTLS)
      seqNum = FTLS1ClientSeqNum;
    else if (FTLS1ClientEpoch != epoch)
      seqNum = FTLS1PrevClientSeqNum;
    else
      seqNum = FTLS1ClientSeqNum;
    byte[][] resultRef = new byte[1][];
    resultRef[0] = result;
    SBUtils.setLength(resultRef, 12);
    result = resultRef[0];
    for (i = 0; i <= 3; i++)
      result[i] = (byte)(0);
    for (i = 1; i <= 8; i++)
      result[i + 3] = (byte)((seqNum >>> (8 - i) * 8) & 0xFF);
    return result;
  }

  /**
   * Builds the 13-byte AEAD additional data: an 8-byte big-endian sequence number, the content
   * type, two version bytes and a 2-byte big-endian length. The sequence number is chosen the same
   * way as in tls1BuildChaChaNonce.
   */
  protected final byte[] tls1GenerateAEADAdditionalData(TSBRole role, TSSL3ContentType contentType, 
          int len, int epoch) {
    byte[] result = new byte[0];
    long seqNum = 0;
    int i = 0;
    if (role.fpcOrdinal() != 0)
      seqNum = FTLS1ServerSeqNum;
    else if (!super.FUseDTLS)
      seqNum = FTLS1ClientSeqNum;
    else {
      if (FTLS1ClientEpoch != epoch)
        seqNum = FTLS1PrevClientSeqNum;
      else
        seqNum = FTLS1ClientSeqNum;
    }

    byte[][] resultRef = new byte[1][];
    resultRef[0] = result;
    SBUtils.setLength(resultRef, 13);
    result = resultRef[0];
    for (i = 1; i <= 8; i++)
      result[i - 1] = (byte)((seqNum >>> (8 - i) * 8) & 0xFF);
    // Maps the enum ordinal to the TLS wire content types 20 to 24. Any other ordinal leaves byte
    // 8 untouched by this switch.
    switch (contentType.fpcOrdinal()) {
      case 0: {
        result[8] = 20;
        break;
      }

      case 1: {
        result[8] = 21;
        break;
      }

      case 2: {
        result[8] = 22;
        break;
      }

      case 3: {
        result[8] = 23;
        break;
      }

      case 4: {
        result[8] = 24;
        break;
      }

    }
    // Under DTLS with option bit 2 set, the version bytes are fixed at 3,1 instead of the
    // negotiated version.
    if (!super.FUseDTLS || (short)(this.getOptions() & 2) != 2) {
      result[9] = (byte)(super.FSSLVersion.Major & 0xFF);
      result[10] = (byte)(super.FSSLVersion.Minor & 0xFF);
    } 
    else {
      result[9] = 0x03;
      result[10] = 0x01;
    }
    // Only the low 16 bits of len are kept. Worked number: len 300 gives 0x01 0x2C.
    result[11] = (byte)((len >>> 8) & 0xFF);
    result[12] = (byte)(len & 0xFF);
    return result;
  }

  /**
   * Writes the ClientHello extensions block into buffer[0]. The block is a 2-byte big-endian total
   * length followed by every enabled extension in the fixed order below, with the other extensions
   * last in index order.
   */
  protected final void tls1WriteExtensions(byte[][] buffer) {
    TSBSSLClientTls1WriteExtensionsVars nestedVars = new TSBSSLClientTls1WriteExtensionsVars();
    nestedVars.hiddenExtensions = new byte[0];
    int i = 0;
    TElSessionTicketSSLExtension ticket = null;
    try {
      byte[][] extensionsRef = new byte[1][];
      extensionsRef[0] = nestedVars.Extensions;
      // These two bytes are reserved now and filled with the total length once every extension has
      // been appended.
      SBUtils.setLength(extensionsRef, 2);
      nestedVars.Extensions = extensionsRef[0];
      // Server name is sent only when it is enabled and holds at least one name.
      if (FExtensions.getServerName().getEnabled()
            && FExtensions.getServerName().getCount() > 0)
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getServerName()));
      if (FExtensions.getMaxFragmentLength().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getMaxFragmentLength()));
      if (FExtensions.getTrustedCAs().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getTrustedCAs()));
      if (FExtensions.getTruncatedHMAC().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getTruncatedHMAC()));
      if (FExtensions.getClientCertURLs().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getClientCertURLs()));
      if (FExtensions.getCertificateStatus().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getCertificateStatus()));
      if (FExtensions.getUserName().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getUserName()));
      if (FExtensions.getCertHashTypes().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getCertHashTypes()));
      if (FExtensions.getECCurves().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getECCurves()));
      if (FExtensions.getECPoints().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getECPoints()));
      if (FExtensions.getServerCertificateType().getEnabled()) {
        // When no types are listed, or only X.509, the extension is left out. It is also disabled
        // and cleared on FExtensions itself, so it stays off for later hellos.
        if (FExtensions.getServerCertificateType().getCertTypesCount() == 0 || (FExtensions.getServerCertificateType().getCertTypesCount() == 1
              && FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctX509))) {
          FExtensions.getServerCertificateType().setEnabled(false);
          FExtensions.getServerCertificateType().clearCertTypes();
        } 
        else {
          // Ordinal 0 picks type 20 when raw public keys are listed and 9 otherwise. Ordinals 1
          // and 2 force 9 or 20. Any other ordinal keeps whatever type was set before.
          switch (FUsedCertificateTypeExtension.fpcOrdinal()) {
            case 0: {
              if (!FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctRawKey))
                FExtensions.getServerCertificateType().setExtensionType(9);
              else
                FExtensions.getServerCertificateType().setExtensionType(20);
              break;
            }

            case 1: {
              FExtensions.getServerCertificateType().setExtensionType(9);
              break;
            }

            case 2: {
              FExtensions.getServerCertificateType().setExtensionType(20);
              break;
            }

          }
          addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getServerCertificateType()));
        }

      } 
      if (FExtensions.getClientCertificateType().getEnabled()) {
        if (FExtensions.getClientCertificateType().getCertTypesCount() == 0 || (FExtensions.getClientCertificateType()
              .getCertTypesCount() == 1 && FExtensions.getClientCertificateType()
              .checkCertType(TElSSLCertificateType.ctX509))) {
          FExtensions.getClientCertificateType().setEnabled(false);
          FExtensions.getClientCertificateType().clearCertTypes();
        } 
        else {
          FExtensions.getClientCertificateType().setExtensionType(19);
          addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getClientCertificateType()));
        }

      }
      // A temporary session ticket extension carries FSessionTicket. It is freed even if saving it
      // throws.
      if (FExtensions.getStatelessTLS()) {
        ticket = new TElSessionTicketSSLExtension();
        try {
          ticket.setTicket(FSessionTicket);
          addExtension(nestedVars, saveExtension(nestedVars, ticket));
        } finally {
          Object[] ticketRef = new Object[1];
          ticketRef[0] = ticket;
          SBUtils.freeAndNil(ticketRef);
          ticket = (TElSessionTicketSSLExtension) ticketRef[0];
        }

      }

      if (FExtensions.getRenegotiationInfo().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getRenegotiationInfo()));
      if (FExtensions.getHeartbeat().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getHeartbeat()));
      if (FExtensions.getSignatureAlgorithms().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getSignatureAlgorithms()));
      if (FExtensions.getSRP().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getSRP()));
      if (FExtensions.getExtendedMasterSecret().getEnabled())
        addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getExtendedMasterSecret()));
      for (int lastIndex = FExtensions.getOtherCount() - 1, index = 0; index <= lastIndex; index++) {
        i = index;
        if (FExtensions.getOtherExtension(i).getEnabled())
          addExtension(nestedVars, saveExtension(nestedVars, FExtensions.getOtherExtension(i)));
      }

      // the first two bytes hold the total length of the extensions that follow
      i = (nestedVars.Extensions == null ? 0 : nestedVars.Extensions.length) - 2;
      // With no extension appended, the result is an empty array, not a zero length prefix. Worked
      // number: 300 bytes of extensions give the prefix 0x01 0x2C.
      if (i <= 0)
        buffer[0] = SBUtils.emptyArray();
      else {
        nestedVars.Extensions[0] = (byte)((long)(i >>> 8) & 0xFF);
        nestedVars.Extensions[1] = (byte)(i & 0xFF);
        // The caller gets a copy, and the working array is released in the finally block.
        buffer[0] = SBUtils.cloneArray(nestedVars.Extensions);
      }
    } finally {
      byte[][] releaseRef = new byte[1][];
      releaseRef[0] = nestedVars.Extensions;
      SBUtils.releaseArray(releaseRef);
      nestedVars.Extensions = releaseRef[0];
    }
  }

	/**
	 * Encodes an extension as a 2-byte type, 2-byte length, then the data. Four data bytes give an
	 * 8-byte result.
	 */
	public static final byte[] saveExtension(TSBSSLClientTls1WriteExtensionsVars nestedVars, TElCustomSSLExtension Extension)
	{
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		int Ext = 0, Len = 0;

		Extension.setServer(false);

		Buf = Extension.getExtensionData();
		Ext = Extension.getExtensionType();
		Len = Buf != null ? Buf.length : 0;
		byte[][] ResultRef = new byte[][] { result };
		SBUtils.setLength(ResultRef, Len + 4);
		result = ResultRef[0];
		result[0] = (byte)((byte)((Ext >>> 8) & 255) & 255);
		result[1] = (byte)((byte)(Ext & 255) & 255);
		result[2] = (byte)((byte)((Len >>> 8) & 255) & 255);
		result[3] = (byte)((byte)(Len & 255) & 255);
		SBUtils.sbMove(Buf, 0, result, 4, Len);
		Buf = new byte[0];
		return result;
	}

	public static final void addExtension(TSBSSLClientTls1WriteExtensionsVars nestedVars, byte[] ExtData)
	{
		int OldLen = 0;
		int ExtLen = ExtData != null ? ExtData.length : 0;

		OldLen = nestedVars.Extensions != null ? nestedVars.Extensions.length : 0;
		byte[][] ExtensionsRef = new byte[][] { nestedVars.Extensions };
		SBUtils.setLength(ExtensionsRef, OldLen + ExtLen);
		nestedVars.Extensions = ExtensionsRef[0];
		SBUtils.sbMove(ExtData, 0, nestedVars.Extensions, OldLen, ExtLen);
	}

	protected final void dtlsScheduleHandshakeMessage(TSSL3HandshakeType HandshakeType, final byte[] Buffer, int StartIndex, int Size)
	{
		byte[] Buf = new byte[0];
		int MaxItemLen = 0, Offset = 0, Len = 0, OrigSize = 0;

		TElDTLSFlightItem Item = null;

		try
		{
			// leave room for the record and handshake headers
			MaxItemLen = FDatagramSize - 25;

			if (FSecureHandshake || HandshakeType.fpcOrdinal() == 9)
			{
				// Encrypted records also carry twice the IV size plus the MAC, so fragments must
				// shrink by that much.
				MaxItemLen -= ((FTLS1CurrentCipherSuite.IVSize & 255) << 1) + (FTLS1CurrentCipherSuite.HashSize & 255);
			}

			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.setLength(BufRef, 12);
			Buf = BufRef[0];

			Buf[0] = (byte)((byte)(SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()] & 255) & 255);
			Buf[1] = (byte)((byte)((Size >>> 16) & 255) & 255);
			Buf[2] = (byte)((byte)((Size >>> 8) & 255) & 255);
			Buf[3] = (byte)((byte)(Size & 255) & 255);

			if (((short)(getOptions() & 2) == 2) && ((SBSSLClient.SSL3HandshakeTypes[9] & 255) == (Buf[0] & 255)))
			{
				FDTLSHandshakeMessageSeq++;
			}

			Buf[4] = (byte)((byte)((FDTLSHandshakeMessageSeq >>> 8) & 255) & 255);
			Buf[5] = (byte)((byte)(FDTLSHandshakeMessageSeq & 255) & 255);

			Offset = 0;
			OrigSize = Size;

			// split the message into fragments that fit into a datagram
			while (Size >= 0)
			{
				// Fragments share one message sequence number and differ only in offset and
				// length. A zero Size still yields one empty fragment, since the loop breaks only
				// after adding an item. Size 2500 with MaxItemLen 1000 gives fragments at offsets
				// 0, 1000 and 2000 with lengths 1000, 1000 and 500.
				Len = SBUtils.min(MaxItemLen, Size);
				Buf[6] = (byte)((byte)((Offset >>> 16) & 255) & 255);
				Buf[7] = (byte)((byte)((Offset >>> 8) & 255) & 255);
				Buf[8] = (byte)((byte)(Offset & 255) & 255);
				Buf[9] = (byte)((byte)((Len >>> 16) & 255) & 255);
				Buf[10] = (byte)((byte)((Len >>> 8) & 255) & 255);
				Buf[11] = (byte)((byte)(Len & 255) & 255);
				Item = new TElDTLSFlightItem(TSSL3ContentType.ctHandshake, Buf, 0, 12, Buffer, Offset, Len, FTLS1ClientEpoch);
				FDTLSFlight.add(Item);
				Size -= Len;
				Offset += Len;
				if (Size == 0)
				{
					break;
				}
			}
			// Rewrite the header as one unfragmented message (offset 0, full length) before it is
			// cached or hashed.
			Buf[6] = 0;
			Buf[7] = 0;
			Buf[8] = 0;
			Buf[9] = (byte)((byte)((OrigSize >>> 16) & 255) & 255);
			Buf[10] = (byte)((byte)((OrigSize >>> 8) & 255) & 255);
			Buf[11] = (byte)((byte)(OrigSize & 255) & 255);
			// For ordinal 1 before a hello-verify request, this message is cached with its header
			// instead of being hashed.
			if ((HandshakeType.fpcOrdinal() == 1) && (!FDTLSHelloVerifyRequestReceived) && ((short)(getOptions() & 2) != 2))
			{
				byte[][] CacheRef = new byte[][] { FClientHelloCache };
				SBUtils.setLength(CacheRef, OrigSize + 12);
				FClientHelloCache = CacheRef[0];
				SBUtils.sbMove(Buf, 0, FClientHelloCache, 0, 12);
				SBUtils.sbMove(Buffer, 0, FClientHelloCache, 12, OrigSize);
			}
			else
			{
				if ((short)(getOptions() & 2) == 0)
				{
					// The 12-byte header enters the hash only when option bit 2 is clear.
					tls1AddToHash(Buf);
				}
				tls1AddToHash(SBUtils.cloneArray(Buffer, StartIndex, OrigSize));
			}
			// Advance once per message, after all fragments.
			FDTLSHandshakeMessageSeq++;
		}
		finally
		{
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
	}

	protected final void dtlsScheduleChangeCipherSpecMessage(final byte[] Buffer, int StartIndex, int Size)
	{
		TElDTLSFlightItem Item = new TElDTLSFlightItem(TSSL3ContentType.ctChangeCipherSpec, SBUtils.emptyArray(), 0, 0, Buffer, StartIndex, Size, FTLS1ClientEpoch);
		FDTLSFlight.add(Item);
		// The change-cipher-spec item keeps the old epoch; records queued after it use the new
		// one, starting again at sequence zero.
		FTLS1ClientEpoch++;
		dtlsResetSequenceNumber(true);
	}

	protected void dtlsResetSequenceNumber(boolean Own)
	{
		if (!Own)
		{
			FTLS1ServerSeqNum = 0;
		}
		else
		{
			// Keep the last sequence number of the old epoch.
			FTLS1PrevClientSeqNum = FTLS1ClientSeqNum;
			FTLS1ClientSeqNum = 0;
		}
	}

/**
 * This is the client side of the connection. It keeps separate receive state for SSL 2.0, SSL 3.0
 * and TLS records, since the record format may not be known until the server answers.
 */

    // ------------------------ Analyze Buffer Routines --------------------------------------------
    // Reads the received bytes to decide the protocol version and record layout, then hands
    // complete records to the matching parser.
    protected final void analyzeBuffer() {
        if (((FSSLVersion.Major & 0xFF) == 2) && ((FSSLVersion.Minor & 0xFF) == 30)) {
            // Version not yet known: the first byte tells an SSL 2.0 record from an SSL 3.0 one
            if ((((FByteBuffer[0] & 0xFF) & 0xFF) >>> 7) != 1) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 0;
                FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                // The first header byte is already stored at index 0, so four more complete the
                // five-byte header.
                FByteBufferNeeded = 4;
                FByteBufferIndex = 1;
            }
            else
            {
                FSSLVersion.Major = 2;
                FSSLVersion.Minor = 0;
                FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                // An SSL 2.0 record starts with a two-byte header, and one byte is already held.
                FByteBufferNeeded = 1;
                FByteBufferIndex = 1;
                FVersion = 1;
            }
        }
        else if (((FSSLVersion.Major & 0xFF) == 2) && ((FSSLVersion.Minor & 0xFF) == 31)) {
            // Version not yet known: the first byte tells an SSL 2.0 record from a TLS one
            if ((((FByteBuffer[0] & 0xFF) & 0xFF) >>> 7) != 1) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 1;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                if ((FVersions & (short)(2))== (short)2) {
                    if ((FVersions & (short)(4))== (short)4 || (FVersions& (short)(16))== (short)16) {
                        FSSLVersion.Minor = 11;
                        FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                        // When FVersions has bit 2 set plus bit 4 or 16 (the same values FVersion
                        // takes for 3.0, 3.1 and 3.3 below), the version stays open as 3.11 and is
                        // settled from the server's record header. Handshake parameters are copied
                        // to the SSL 3.0 side so either path can continue.
                        ssl3CopyHandshakeParameters();
                    }
                }

                FByteBufferNeeded = 4;
                FByteBufferIndex = 1;
            }
            else
            {
                FSSLVersion.Major = 2;
                FSSLVersion.Minor = 0;
                FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FByteBufferNeeded = 1;
                FByteBufferIndex = 1;
                FVersion = 1;
            }
        }
        else if (((FSSLVersion.Major & 0xFF) == 3) && ((FSSLVersion.Minor & 0xFF) == 11)) {
            // The record header carries the version chosen by the server
            if ((((FByteBuffer[1] & 0xFF) & 0xFF) == 3) && (((FByteBuffer[2] & 0xFF) & 0xFF) == 0)) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 0;
                FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FVersion = 2;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            else if ((((FByteBuffer[1] & 0xFF) & 0xFF) == 3) && (((FByteBuffer[2] & 0xFF) & 0xFF) == 1)) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 1;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FVersion = 4;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            else if (((((FByteBuffer[1] & 0xFF) & 0xFF) == 3) && (((FByteBuffer[2] & 0xFF) & 0xFF) == 2)) || FUseDTLS) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 2;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FVersion = 8;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            } else {
                // Every other version pair, not only 3.3, ends up as 3.3.
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 3;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FVersion = 16;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            // The header bytes are still in the buffer, so this recursive call parses them under
            // the version just chosen. That call also overwrites the zero counters set above.
            analyzeBuffer();
        }
        else if (((FSSLVersion.Major & 0xFF) == 3) && ((FSSLVersion.Minor & 0xFF) == 0)) {
            switch (FSSL3ReceiveState) {
                case rsRecordHeaderWanted:
                    FSSL3ReceiveState = TSBReceiveState.rsRecordWanted;
                    // The length is big-endian in bytes 3 and 4. For example, 0xC0 0x00 gives a
                    // negative short, which is why every read masks with 0xFFFF to get 49152.
                    FSSL3RecordLength = (short)((short)(((FByteBuffer[3] & 0xFF) & 0xFF) << 8) | ((FByteBuffer[4] & 0xFF) & 0xFF) & 0xFFFF);
                    int temp = (FByteBuffer[0] & 0xFF) & 0xFF;
                    // Only content types 20 to 24 are accepted. Any other type sends a fatal
                    // alert, closes the connection and returns with the buffer counters left as
                    // they were.
                    if (temp < 20 || temp > 24)
                    {
                        FSSL3RecordType = TSSL3ContentType.ctUnknown;
                        FSSL3RecordLength = 0;
                        ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    switch (temp - 20) {
                        case 0:
                            FSSL3RecordType = TSSL3ContentType.ctChangeCipherSpec;
                            break;
                        case 1:
                            FSSL3RecordType = TSSL3ContentType.ctAlert;
                            break;
                        case 2:
                            FSSL3RecordType = TSSL3ContentType.ctHandshake;
                            break;
                        case 3:
                            FSSL3RecordType = TSSL3ContentType.ctApplicationData;
                            break;
                        case 4:
                            FSSL3RecordType = TSSL3ContentType.ctHeartbeat;
                            break;
                    }

                    // The body is read from index 0 and overwrites the header bytes.
                    FByteBufferNeeded = FSSL3RecordLength & 0xFFFF;
                    FByteBufferIndex = 0;
                    break;
                case rsRecordWanted:
                    FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    // From now on a full five-byte header is read from index 0, unlike the first
                    // record, where one byte was already held.
                    FByteBufferNeeded = 5;
                    ssl3ParseOnRecordLayer(FByteBuffer, FSSL3RecordLength & 0xFFFF, FSSL3RecordType);
                    FByteBufferIndex = 0;
            }
        }
        else if (((FSSLVersion.Major & 0xFF) == 2) && ((FSSLVersion.Minor & 0xFF) == 0)) {
            switch (FSSL2ReceiveState) {
                case rsRecordHeaderWanted:
                    // A two-byte header with the high bit set gives a 15-bit length. For example,
                    // 0x80 0x10 gives 16.
                    FSSL2RecordLength = (short)((short)(((FByteBuffer[0] & 0xFF) & 0xFF) & 0x7F) << 8 | ((FByteBuffer[1] & 0xFF) & 0xFF) & 0xFFFF);
                    FSSL2ReceiveState = TSBReceiveState.rsRecordWanted;
                    if ((((((FByteBuffer[0] & 0xFF) & 0xFF) & 0x80))) != 0) {
                        FByteBufferNeeded = FSSL2RecordLength & 0xFFFF;
                        FByteBufferIndex = 0;
                        FSSL2PaddingLength = 0;
                    }
                    else
                    {
                        // three-byte header: the padding length byte is still to come
                        FByteBufferNeeded = 1;
                        // Index 2 places the padding-length byte after the two header bytes
                        // already stored.
                        FByteBufferIndex = 2;
                        FSSL2ReceiveState = TSBReceiveState.rsOneByteWanted;
                    }
                    break;
                case rsOneByteWanted:
                    FByteBufferIndex = 0;
                    FSSL2PaddingLength = (byte)((FByteBuffer[2] & 0xFF) & 0xFF);
                    // The three-byte form uses only 14 length bits. For example, 0x41 0x00 masks
                    // to 0x0100, which is 256.
                    FSSL2RecordLength = (short)((short)(((FByteBuffer[0] & 0xFF) & 0xFF) & 0x3F) << 8 | ((FByteBuffer[1] & 0xFF) & 0xFF) & 0xFFFF);
                    FSSL2ReceiveState = TSBReceiveState.rsRecordWanted;
                    FByteBufferNeeded = FSSL2RecordLength & 0xFFFF;
                    break;
                case rsRecordWanted:
                    FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    // Records after the first start with a plain two-byte header read from index
                    // 0.
                    FByteBufferNeeded = 2;
                    ssl2ParseOnRecordLayer(FByteBuffer, FSSL2RecordLength & 0xFFFF);
                    FByteBufferIndex = 0;
            }
        }
        else if (((FSSLVersion.Major & 0xFF) == 3) && (((FSSLVersion.Minor & 0xFF) == 1) || ((FSSLVersion.Minor & 0xFF) == 2) || ((FSSLVersion.Minor & 0xFF) == 3))) {
            switch (FTLS1ReceiveState) {
                case rsRecordHeaderWanted:
                    FTLS1ReceiveState = TSBReceiveState.rsRecordWanted;
                    FTLS1RecordLength = (short)((short)(((FByteBuffer[3] & 0xFF) & 0xFF) << 8) | ((FByteBuffer[4] & 0xFF) & 0xFF) & 0xFFFF);
                    int temp = (FByteBuffer[0] & 0xFF) & 0xFF;
                    if (temp < 20 || temp > 24)
                    {
                        FTLS1RecordType = TSSL3ContentType.ctUnknown;
                        FTLS1RecordLength = 0;
                        tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    switch (temp - 20) {
                        case 0:
                            FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
                            break;
                        case 1:
                            FTLS1RecordType = TSSL3ContentType.ctAlert;
                            break;
                        case 2:
                            FTLS1RecordType = TSSL3ContentType.ctHandshake;
                            break;
                        case 3:
                            FTLS1RecordType = TSSL3ContentType.ctApplicationData;
                            break;
                        case 4:
                            FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
                            break;
                    }

                    FByteBufferNeeded = FTLS1RecordLength & 0xFFFF;
                    FByteBufferIndex = 0;
                    break;
                case rsRecordWanted:
                    FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    FByteBufferNeeded = 5;
                    tls1ParseOnRecordLayer(FByteBuffer, FTLS1RecordLength & 0xFFFF, FTLS1RecordType, 0, 0L);
                    FByteBufferIndex = 0;
            }
        }
        else if (FUseDTLS && (((FDTLSVersionID.Major & 0xFF) == (FSSLVersion.Major & 0xFF)) && (((FDTLSVersionID.Minor & 0xFF) == (FSSLVersion.Minor & 0xFF))))) {
            // In DTLS the type byte is checked here. Values above 24 are caught by the default
            // case below.
            int temp = (FByteBuffer[0] & 0xFF) & 0xFF;
            if (temp < 20)
            {
                tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
            switch (temp - 20) {
                case 0:
                    FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
                    break;
                case 1:
                    FTLS1RecordType = TSSL3ContentType.ctAlert;
                    break;
                case 2:
                    FTLS1RecordType = TSSL3ContentType.ctHandshake;
                    break;
                case 3:
                    FTLS1RecordType = TSSL3ContentType.ctApplicationData;
                    break;
                case 4:
                    FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
                    break;
                default:
                    tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
            }

            // The whole received datagram is parsed at once, and FByteBufferIndex is its length.
            dtlsParseOnRecordLayer(FByteBuffer, 0, FByteBufferIndex, FTLS1RecordType);
        }

        // The flag is cleared before doOpenConnection, so the open event fires once. The
        // connection info is filled first so handlers can read it.
        if (FConnectionOpened) {
            FConnectionOpened = false;
            ((TElClientSSLConnectionInfo)FConnectionInfo).initialize2(FVersion, getActiveCipherSuite(), FChain, FClientCertificates, getSessionID(), FRenegotiating, FECCurve);
            doOpenConnection();
        }
    }

/**
 * Client side of the SSL/TLS connection. Each doXxx method forwards to its event when a handler is
 * assigned, and otherwise falls back to the default chosen in that method.
 */

    /**
     * Parses the server certificate and loads its public key into the parameter object for its
     * algorithm. With Validate set, the certificate must pass doCertificateValidate before any key
     * is loaded.
     */
    protected final void getKeyFromCertificate(byte[] Buffer, boolean Validate) {
        TSBBoolean Validity = new TSBBoolean();
        TSBInteger Len = new TSBInteger();
        TElX509Certificate x509 = null;
        x509 = null;
        try {
            x509 = SBX509.certificateFromBuffer(Buffer);
        } catch (Exception e) {
            // Only an exception the default handler does not take produces the fatal alert and
            // error, and the method returns with no key loaded. Otherwise the exception is
            // rethrown.
            if (!SBUtils.defaultExceptionHandler(e)) {
                sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                return;
            }
            throw e;
        }

        // The hash algorithm is recorded before validation, so it is set even when validation then
        // fails.
        FCertHashAlgorithm = SBConstants.getHashAlgorithmBySigAlgorithm(x509.getSignatureAlgorithm());
        if (Validate) {
            // Any chain from an earlier call is freed first, so FChain only ever holds the
            // certificate being checked now.
            if (FChain != null) {
                Object[] holder = new Object[1];
                holder[0] = FChain;
                SBUtils.freeAndNil(holder);
                FChain = (TElX509CertificateChain) holder[0];
            }
            FChain = new TElX509CertificateChain(null);
            // Without cloning, the chain holds the same x509 object that is validated and whose
            // key is read below.
            FChain.setCloneCertificates(false);
            FChain.add(x509);
            // This true is only a starting value, because doCertificateValidate resets it to false
            // before calling the handler.
            TSBBoolean.assign(true).fpcDeepCopy(Validity);
            doCertificateValidate(x509, Validity);
            if (TSBBoolean.not(Validity)) {
                sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                // On rejection the connection is closed as well as alerted, and no key material is
                // loaded.
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
        }
        // The branch follows the key's own algorithm, not the issuer's signature: an RSA key may
        // be signed with ECDSA.
        if (x509.getPublicKeyAlgorithm() == 21) {
            // Unlike the RSA branch, this branch always overwrites earlier EC parameters and sets
            // FKeyAvailable.
            FECParams.assign(x509.getKeyMaterial());
            // Two-pass sizing. The first savePublic runs with Len 0 to learn the needed size, the
            // buffer is resized to Len, and the second call writes the key.
            TSBInteger.assign(0).fpcDeepCopy(Len);
            FECParams.savePublic(FECKey, 0, Len);
            byte[][] FECKeyref = new byte[1][];
            system.fpc_initialize_array_dynarr(FECKeyref, 0);
            FECKeyref[0] = FECKey;
            SBUtils.setLength(FECKeyref, TSBInteger.assign(Len));
            FECKey = FECKeyref[0];
            FECParams.savePublic(FECKey, 0, Len);
            FECCurve = FECParams.getCurve();
            FKeyAvailable = true;
        } else {
            if (x509.getSignatureAlgorithm() == 1 || x509.getSignatureAlgorithm() == 2 || x509.getSignatureAlgorithm() == 3 || x509.getPublicKeyAlgorithm() == 0) {
                // The first key loaded wins, because RSA parameters are not replaced once
                // FKeyAvailable is set.
                if (!FKeyAvailable) {
                    FRSAParams.assign(x509.getKeyMaterial());
                    FKeyAvailable = true;
                }
            } else {
                if (x509.getPublicKeyAlgorithm() == 4) {
                    FDSSParams.assign(x509.getKeyMaterial());
                } else {
                    if (x509.getPublicKeyAlgorithm() == 6) {
                        FDHParams.assign(x509.getKeyMaterial());
                    }
                }
            }
        }
    }

    /**
     * Opens or closes the secure session, and does nothing when Value already equals FActive.
     */
    protected final void sslNegotiate(boolean Value) {
        if (super.FActive != Value) {
            if (super.FVersions == 0) {
                throw new EElSecureClientError("Invalid SSL version");
            }
            // Ordinal 1 is the old-style certificate type extension, which cannot carry a request
            // for a raw public key server certificate.
            if ((FUsedCertificateTypeExtension.fpcOrdinal() == 1)
                    && FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctRawKey)) {
                throw new EElSecureClientError("Old style certificate type extension does not support raw public keys");
            }
            if (!Value) {
                // This flag stays true only while the version-specific teardown runs. The finally
                // block clears it even if teardown throws.
                FIsShuttingDown = true;
                try {
                    // Version values: 1 = SSL 2.0, 2 = SSL 3.0, 4 = TLS 1.0, 8 = TLS 1.1, 16 = later TLS
                    switch (super.FVersion) {
                        case 1:
                            ssl2Finalize();
                            break;
                        case 2:
                            ssl3DeInit();
                            break;
                        case 4:
                        case 8:
                        case 16:
                            tls1DeInit();
                            break;
                    }
                } finally {
                    FIsShuttingDown = false;
                    // FActive is left true when option bit 0x00000001 is set.
                    if ((getOptions() & 0x00000001) == 0) {
                        super.FActive = false;
                    }
                }
            } else {
                // Checking for a combination of bad protocol versions.
                if ((FVersions & 1) == 1) {
                    if (((FVersions & 4) == 4) || ((FVersions & 8) == 8) || ((FVersions & 16) == 16)) {
                        if ((FVersions & 2) == 0) {
                            throw new EElSecureClientError("Cannot support SSL 2.0 and TLS 1.0 and not support SSL 3.0");
                        }
                    }
                }
                if ((FVersions & 2) == 2) {
                    if (((FVersions & 8) == 8)) {
                        if ((FVersions & 4) == 0) {
                            throw new EElSecureClientError("Cannot support SSL 3.0 and TLS 1.1 and not support TLS 1.0");
                        }
                    }
                }
                // DTLS always takes the TLS path, whatever SSL bits are set in FVersions.
                if (!FUseDTLS) {
                    // The oldest enabled protocol version is negotiated first
                    if ((FVersions & 1) == 1) {
                        ssl2Initialize();
                        ssl2Negotiate();
                    } else if ((FVersions & 2) == 2) {
                        ssl3Init();
                        ssl3Negotiate();
                    } else if (((FVersions & 4) == 4) || ((FVersions & 8) == 8) || ((FVersions & 16) == 16)) {
                        tls1Init();
                        tls1Negotiate();
                    }
                } else {
                    tls1Init();
                    tls1Negotiate();
                }

            }
        }
    }


    protected void doReceive(byte[][] Buffer, int MaxSize,
                             TSBInteger Written) {
        // Written starts at 0, so a missing handler reads as zero bytes received.
        TSBInteger.assign(0).fpcDeepCopy(Written);
        if (FOnReceive.method.code != null) {
            FOnReceive.invoke(this, Buffer[0], MaxSize, Written);
            // Only positive counts are added to the running total.
            if (TSBInteger.greater(Written, 0)) {
                FTotalBytesReceived = TSBInteger.assign(TSBInteger.plus((int)FTotalBytesReceived, Written));
            }
        }
    }

    protected void doSend(byte[] Buffer) {
        if (FOnSend.method.code != null) {
            // An empty or null buffer is not passed to the handler, but FTotalBytesSent is still
            // updated (by 0) even when no handler is assigned.
            if ((Buffer != null ? Buffer.length : 0) > 0) {
                FOnSend.invoke(this, Buffer);
            }
        }
        FTotalBytesSent += (Buffer != null ? Buffer.length : 0);
    }

    protected void doData(byte[] Buffer) {
        if (((FpcBaseProcVarType) (Object) FOnData).method.code != null) {
            FOnData.invoke(this, Buffer);
        }
    }

    protected void doCloseConnection(TSBCloseReason
                                             CloseReason) {
        // The retransmission timer is stopped before the handler runs, so no retransmit fires
        // after close. The handler already sees FActive as false.
        dtlsStopRetransmissionTimer();

        super.FActive = false;
        if (FOnCloseConnection.method.code != null) {
            FOnCloseConnection.invoke(this, CloseReason);
        }
    }

    protected void doOpenConnection() {
        FByteBufferIndex = 0;
        // When FSecureHandshake is set, OnCiphersNegotiated is raised instead of OnOpenConnection.
        if (!FSecureHandshake) {
            if (((FpcBaseProcVarType) (Object) FOnOpenConnection).method.code != null) {
                FOnOpenConnection.invoke(this);
            }
        } else {
            if (FOnCiphersNegotiated.method.code != null) {
                FOnCiphersNegotiated.invoke(this);
            }
        }

    }

    protected final void doOpenConnectionInternal() {
        FConnectionOpened = true;
    }

    protected void doCertificateValidate(TElX509Certificate
                                                 Certificate, TSBBoolean Validate) {
        // Validation fails by default, and a missing handler throws rather than accepting the
        // certificate.
        TSBBoolean.assign(false).fpcDeepCopy(Validate);
        if (FOnCertificateValidate.method.code == null) {
            throw new EElSecureClientError("Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
        } else {
            FOnCertificateValidate.invoke(this, Certificate, Validate);
        }
    }

    protected void doRawPublicKeyValidate(TElPublicKeyMaterial
                                                  PublicKey, TSBBoolean Validate) {
        // Same rule as certificate validation: false by default, and an exception when no handler
        // is assigned.
        TSBBoolean.assign(false).fpcDeepCopy(Validate);
        if (((FpcBaseProcVarType) (Object) FOnRawPublicKeyValidate).method.code == null) {
            throw new EElSecureClientError("Raw Public Key validation handler is not assigned. Please handle the OnRawPublicKeyValidate event and implement proper certificate validation code there.");
        } else {
            FOnRawPublicKeyValidate.invoke(this, PublicKey, Validate);
        }
    }

    protected void doCertificateChoose(TElX509Certificate[]
                                               Certificates, int[] CertificateIndex) {
        // -1 means no certificate was chosen. It stays -1 when no handler is assigned.
        CertificateIndex[0] = -1;
        if (FOnCertificateChoose.method.code != null) {
            int[] CertificateIndexReference = new int[1];
            CertificateIndexReference[0] = CertificateIndex[0];
            FOnCertificateChoose.invoke(this, Certificates, CertificateIndexReference);
            CertificateIndex[0] = CertificateIndexReference[0];
        }
    }

    protected void doCertificateNeeded(byte[][] CertificateBuffer,
                                       int[] CertificateSize, byte[][] PrivateKeyBuffer, int[] PrivateKeySize,
                                       TClientCertificateType CertificateType) {
        TElCertificateNeededEventParams Params = null;

        if (FOnCertificateNeeded.method.code == null) {
            // With no handler, both outputs are emptied with zero sizes, which means no client
            // certificate.
            CertificateSize[0] = 0;
            PrivateKeySize[0] = 0;
            byte[][] CertificateBufferReference = new byte[1][];
            system.fpc_initialize_array_dynarr(CertificateBufferReference, 0);
            CertificateBufferReference[0] = CertificateBuffer[0];
            SBUtils.setLength(CertificateBufferReference, 0);
            CertificateBuffer[0] = CertificateBufferReference[0];
            byte[][] PrivateKeyBufferReference = new byte[1][];
            system.fpc_initialize_array_dynarr(PrivateKeyBufferReference, 0);
            PrivateKeyBufferReference[0] = PrivateKeyBuffer[0];
            SBUtils.setLength(PrivateKeyBufferReference, 0);
            PrivateKeyBuffer[0] = PrivateKeyBufferReference[0];
        } else {
            Params = new TElCertificateNeededEventParams();
            FOnCertificateNeeded.invoke(this, Params, CertificateType);
            CertificateSize[0] = Params.CertificateSize;
            PrivateKeySize[0] = Params.PrivateKeySize;
            byte[][] CertificateBufferReference = new byte[1][];
            system.fpc_initialize_array_dynarr(CertificateBufferReference, 0);
            CertificateBufferReference[0] = CertificateBuffer[0];
            // The outputs are sized from the sizes the handler reports. Those sizes must not
            // exceed the lengths of the handler's own buffers, or the copy below overruns them.
            SBUtils.setLength(CertificateBufferReference, Params.CertificateSize);
            CertificateBuffer[0] = CertificateBufferReference[0];
            byte[][] PrivateKeyBufferReference = new byte[1][];
            system.fpc_initialize_array_dynarr(PrivateKeyBufferReference, 0);
            PrivateKeyBufferReference[0] = PrivateKeyBuffer[0];
            SBUtils.setLength(PrivateKeyBufferReference, Params.PrivateKeySize);
            PrivateKeyBuffer[0] = PrivateKeyBufferReference[0];
            SBUtils.sbMove(Params.CertificateBuffer, 0, CertificateBuffer[0], 0, CertificateSize[0]);
            SBUtils.sbMove(Params.PrivateKeyBuffer, 0, PrivateKeyBuffer[0], 0,PrivateKeySize[0]);
            // The handler's buffers are emptied after copying, so the certificate and key bytes do
            // not stay in Params.
            byte[][] ParamsWarnRef = new byte[1][];
            system.fpc_initialize_array_dynarr(ParamsWarnRef, 0);
            ParamsWarnRef[0] = Params.CertificateBuffer;
            SBUtils.setLength(ParamsWarnRef, 0);
            Params.CertificateBuffer = ParamsWarnRef[0];
            byte[][] ParamsWarnRef1 = new byte[1][];
            system.fpc_initialize_array_dynarr(ParamsWarnRef1, 0);
            ParamsWarnRef1[0] = Params.PrivateKeyBuffer;
            SBUtils.setLength(ParamsWarnRef1, 0);
            Params.PrivateKeyBuffer = ParamsWarnRef1[0];
            Params.CertificateBuffer = new byte[0]; Params.PrivateKeyBuffer = new byte[0]; Params = null;
        }
    }

    protected void doCertificateNeededEx(TElX509Certificate[]
                                                 Certificate) {
        if (FOnCertificateNeededEx.method.code != null) {
            Certificate[0] = FOnCertificateNeededEx.invoke(this);
        }
    }

    protected void doRawPublicKeyNeeded(TElPublicKeyMaterial[]
                                                RawPublicKey) {
        if (FOnRawPublicKeyNeeded.method.code != null) {
            RawPublicKey[0] = FOnRawPublicKeyNeeded.invoke(this);
        }
    }

    protected final void doError(int ErrorCode, boolean
            Fatal, boolean Remote) {
        if (FOnError.method.code != null) {
            FOnError.invoke(this, ErrorCode, Fatal, Remote);
        }
    }

    /**
     * Asks the handler for a key by hint. Hint is decoded from UTF-8, and the identity the handler
     * returns is encoded back to UTF-8. Identity is written only when a handler is assigned.
     */
    protected final byte[] requestKey(byte[] Hint,
                                      byte[][] Identity) {
        TSBString IdentityStr = new TSBString();
        byte[] result;
        result = new byte[0];
        byte[] Key = null;
        Key = new byte[0];
        try {
            byte[][] Keyref = new byte[1][];
            system.fpc_initialize_array_dynarr(Keyref, 0);
            Keyref[0] = Key;
            SBUtils.setLength(Keyref, 0);
            Key = Keyref[0];
            if (FOnKeyNeeded.method.code != null) {
                TSBString.assign("").fpcDeepCopy(IdentityStr);
                Key =
                        FOnKeyNeeded.invoke(this, SBStrUtils.utf8ToStr(Hint),
                                IdentityStr);
                Identity[0] = SBStrUtils.strToUTF8(TSBString.assign(IdentityStr));
            }
            // A null or empty key yields an empty result, never null.
            if ((Key != null ? Key.length : 0) <= 0) {
                result = SBUtils.emptyArray();
            } else {
                byte[][] resultReference = new byte[1][];
                system.fpc_initialize_array_dynarr(resultReference, 0);
                resultReference[0] = result;
                SBUtils.setLength(resultReference, (Key != null ? Key.length : 0));
                result = resultReference[0];
                SBUtils.sbMove(Key, 0, result, 0, (result != null ? result.length : 0));
            }
        } finally {
            // The handler's key array is released even if the handler throws. Only the copy in
            // result is returned.
            byte[][] Keyref1 = new byte[1][];
            system.fpc_initialize_array_dynarr(Keyref1, 0);
            Keyref1[0] = Key;
            SBUtils.releaseArray(Keyref1);
            Key = Keyref1[0];
        }
        return result;
    }

    protected final boolean doRenegotiationRequest() {
        TSBBoolean Res = new TSBBoolean();
        boolean result = false;
        // Renegotiation is allowed unless a handler sets Res to false.
        TSBBoolean.assign(true).fpcDeepCopy(Res);
        if (FOnRenegotiationRequest.method.code != null) {
            FOnRenegotiationRequest.invoke(this, Res);
        }
        result = TSBBoolean.assign(Res);
        return result;
    }

    protected final void copyClientCertificates() {
        TElX509CertificateChain Chain = null;
        FClientCertificates.clear();
        Chain = null;
        // Only the chain at index 0 is used, and the temporary chain is freed once it has been
        // imported.
        if (FClientCertStorage.getChainCount() > 0) {
            Chain = FClientCertStorage.buildChain(0);
            FClientCertificates.importFrom(Chain);
            Object[] holder = new Object[1];
            holder[0] = Chain;
            SBUtils.freeAndNil(holder);
            Chain = (TElX509CertificateChain) holder[0];
        }
        // Index 0 must be the certificate that has a private key. Without it the whole list is
        // dropped, since a client cannot authenticate without the key.
        if (FClientCertificates.getCount() > 0) {
            if (!FClientCertificates.getCertificate(0).getPrivateKeyExists()) {
                FClientCertificates.clear();
            }
        }
    }

    protected final void copyClientRawKeys() {
        FClientRawKeys.clear();
        if (FClientRawKeyStorage.getCount() > 0) {
            FClientRawKeys.importFrom(FClientRawKeyStorage);
        }
    }

    /**
     * Collects the client chain through OnCertificateNeededEx and returns how many certificates
     * are usable. The result is 0 when none is supplied or the first certificate has no private
     * key.
     */
    protected final int requestCertificateChain() {
        int result;
        TElX509Certificate Cert = null;
        FClientCertificates.clear();
        Cert = null;
        TElX509Certificate[] CertReference = new TElX509Certificate[1];
        CertReference[0] = Cert;
        doCertificateNeededEx(CertReference);
        Cert = CertReference[0];
        // A certificate that brings its own chain supplies the whole chain, so the handler is not
        // asked again.
        if ((Cert != null) && (Cert.getChain() != null)) {
            FClientCertificates.importFrom(Cert.getChain());
            Cert = null;
        }
        // Otherwise the handler is called again until it returns null, and certificates are stored
        // in the order returned. Example: leaf, then intermediate, then null gives a count of 2.
        while (Cert != null) {
            FClientCertificates.add(Cert, true);
            Cert = null;
            TElX509Certificate[] CertReference1 = new TElX509Certificate[1];
            CertReference1[0] = Cert;
            doCertificateNeededEx(CertReference1);
            Cert = CertReference1[0];
        }
        if (FClientCertificates.getCount() > 0) {
            if (!FClientCertificates.getCertificate(0).getPrivateKeyExists()) {
                FClientCertificates.clear();
            }
        }
        result = FClientCertificates.getCount();
        return result;
    }

  /**
   * Empties FClientRawKeys and refills it from the raw public key callback, then returns how many
   * keys it now holds; zero means the handler supplied none.
   */
  protected final int requestRawKeyStorage()
  {
    int result = 0;
    TElPublicKeyMaterial Key = null;

    FClientRawKeys.clear();
    Key = null;
{
// The handler gets a one-element array so it can put a key in slot 0; the slot is read back after
// the call, and null means no key was given.
final TElPublicKeyMaterial[] keyRef  = new TElPublicKeyMaterial[] {Key};
    doRawPublicKeyNeeded( keyRef );
    Key = keyRef [0];
    };
    if (Key != null) 
        {
        FClientRawKeys.add(Key);
        Key = null;
        }
    while (Key != null)   {
      FClientRawKeys.add(Key);
      Key = null;
{
final TElPublicKeyMaterial[] keyRef1  = new TElPublicKeyMaterial[] {Key};
      doRawPublicKeyNeeded( keyRef1 );
      Key = keyRef1 [0];
      };
      }
;


    result = FClientRawKeys.getCount();
    return result;
  }
  
  protected TElX509CertificateChain getChain() {
	  TElX509CertificateChain result = null;

	    result = FChain;

	    return result;  
  }
  
  protected void setChain(TElX509CertificateChain value) {
    FChain = value;
  }
  
  public final void setSRPUsername(String UserName) {
    FSRPUsername = UserName;
  }
  
  public final void setCertStorage(TElCustomCertStorage Storage) {
    FCertStorage = Storage;
  }
  
  public final void setClientCertStorage(TElCustomCertStorage Storage) {
    FClientCertStorage = Storage;
  }
  
  public final void setClientRawKeyStorage(TElKeyMaterialStorage Storage) {
    FClientRawKeyStorage = Storage;
  }
  
  protected final short getActiveCipherSuite() {
    short result = 0;
    // FVersion selects which protocol's suite is reported: 1 uses the SSL2 suite, 2 the SSL3
    // suite, and TLS values share FTLS1CurrentCipherSuite.
    switch (FVersion)
    {
      case 1:
        result = FSSL2CurrentCipherSuite.Index;
        break;

      case 2:
        result = FSSL3CurrentCipherSuite.Index;
        break;

    // Values other than 1 and 2 fall here; 0 and any value without a TLS bit give suite 0 instead
    // of reading the TLS suite.
    default:
        // 0x1c covers the TLS version flags
        if ((short) (FVersion & 0x1c) == 0) 
            result = 0;
          else
            result = FTLS1CurrentCipherSuite.Index;
          
        break;
    }
    
    return result;
  }
  
  public final boolean getCanResume() {
	    boolean result = false;
	    result = FSessionClosed;
	    return result;
	}

  public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value) {
    FCryptoProviderManager = Value;
  }
  
  public final short getCipherSuite() {
	    short result = 0;
	    result = getActiveCipherSuite();
	    return result;
	}

  public final TSSL3State getClientState() {
    TSSL3State result = TSSL3State.st3Alone;
    switch (FVersion)
    {
      // Version 1 has no SSL3-style state, so stUnknown is reported. Every value other than 1 and
      // 2, including 0, reports FTLS1State.
      case 1:
        result = TSSL3State.stUnknown;
        break;

      case 2:
        result = FSSL3State;
        break;

    default:
        result = FTLS1State;
        break;
    }
    
    return result;
  }
  
  protected final void init() {
    // 16384 bytes is 2^14, the largest plaintext fragment an SSL3/TLS record may carry.
    FByteBuffer = SBSSLCommon.sslMemoryManager().getArray(16384);

    FOutBuffer = SBSSLCommon.sslMemoryManager().getArray(16384);

    FByteHandshakeBuffer = SBSSLCommon.sslMemoryManager().getArray(16384);

    FHandshakeBufferToSecret = SBSSLCommon.sslMemoryManager().getArray(16384);

 {
final byte[][] ssl3ClientRandomRef  = new byte[][] {FSSL3ClientRandom};
    // Client and server randoms are 32 bytes; pre-master and master secrets are 48 bytes, as SSL3
    // and TLS define them.
    SBUtils.setLength( ssl3ClientRandomRef , 32);
    FSSL3ClientRandom = ssl3ClientRandomRef [0];
    };

 {
final byte[][] ssl3ServerRandomRef  = new byte[][] {FSSL3ServerRandom};
    SBUtils.setLength( ssl3ServerRandomRef , 32);
    FSSL3ServerRandom = ssl3ServerRandomRef [0];
    };

 {
final byte[][] ssl3PreMasterSecretRef  = new byte[][] {FSSL3PreMasterSecret};
    SBUtils.setLength( ssl3PreMasterSecretRef , 48);
    FSSL3PreMasterSecret = ssl3PreMasterSecretRef [0];
    };

 {
final byte[][] ssl3MasterSecretRef  = new byte[][] {FSSL3MasterSecret};
    SBUtils.setLength( ssl3MasterSecretRef , 48);
    FSSL3MasterSecret = ssl3MasterSecretRef [0];
    };

 {
final byte[][] tls1ClientRandomRef  = new byte[][] {FTLS1ClientRandom};
    SBUtils.setLength( tls1ClientRandomRef , 32);
    FTLS1ClientRandom = tls1ClientRandomRef [0];
    };

 {
final byte[][] tls1ServerRandomRef  = new byte[][] {FTLS1ServerRandom};
    SBUtils.setLength( tls1ServerRandomRef , 32);
    FTLS1ServerRandom = tls1ServerRandomRef [0];
    };

 {
final byte[][] tls1PreMasterSecretRef  = new byte[][] {FTLS1PreMasterSecret};
    SBUtils.setLength( tls1PreMasterSecretRef , 48);
    FTLS1PreMasterSecret = tls1PreMasterSecretRef [0];
    };

 {
final byte[][] tls1MasterSecretRef  = new byte[][] {FTLS1MasterSecret};
    SBUtils.setLength( tls1MasterSecretRef , 48);
    FTLS1MasterSecret = tls1MasterSecretRef [0];
    };

 {
final byte[][] ssl2InitVectorRef  = new byte[][] {FSSL2InitVector};
    // The SSL2 init vector is sized to 8 bytes, one 64-bit cipher block.
    SBUtils.setLength( ssl2InitVectorRef , 8);
    FSSL2InitVector = ssl2InitVectorRef [0];
    };

    FUsedCertificateTypeExtension = TSBCertificateTypeExtension.cteAuto;

    FRSAParams = new TElRSAKeyMaterial();

    // Only the DH and EC key materials are guarded. If defaultExceptionHandler returns false, the
    // failure is swallowed and the field stays null, so later code must allow FDHParams or
    // FECParams to be null.
    try {
		FDHParams = new TElDHKeyMaterial();
	} catch (Exception e) {
		if (SBUtils.defaultExceptionHandler(e)) throw e;
	}		

    FDSSParams = new TElDSAKeyMaterial();

    try {
		FECParams = new TElECKeyMaterial();
	} catch (Exception e) {
		if (SBUtils.defaultExceptionHandler(e)) throw e;
	}

 {
final byte[][] ecKeyRef  = new byte[][] {FECKey};
    SBUtils.setLength( ecKeyRef , 0);
    FECKey = ecKeyRef [0];
    };

    FECCurve = 25088;

    FSRPParams = new TElSRPKeyMaterial();

    super.FEnabled = true;

    FZlibInputInitialized = false;
    FZlibOutputInitialized = false;

    FClientCertificates = new TElMemoryCertStorage(null);
    FClientRawKeys = new TElKeyMaterialStorage(null);
    FExtensions = new TElClientSSLExtensions();
    FPeerExtensions = new TElServerSSLExtensions();
    FMaxFragmentLength = 2048;

    FSRPUsername = "";
    FSRPPassword = "";

    // resetCryptos runs after the key materials, storages and extensions exist, so it can use any
    // of them.
    resetCryptos();

    FCertHashAlgorithm = 32767;
    FClientCertHashAlgorithm = 32767;

 {
final byte[][] sessionTicketRef  = new byte[][] {FSessionTicket};
    SBUtils.setLength( sessionTicketRef , 0);
    FSessionTicket = sessionTicketRef [0];
    };

    // enable every elliptic curve and every point format
    for (int i = 1; i <= 28; i++)
      setECCurves(i, true);

    // Upper bounds are inclusive: curve indexes 1 to 28 and point-format indexes 0 to 2.
    for (int i = 0; i <= 2; i++)
      setECPoints(i, true);

    super.FRenegotiationAttackPreventionMode = TSBRenegotiationAttackPreventionMode.rapmAuto;

    super.FOptions |= 0x10;
    // 28 is 4 | 8 | 16, which turns on all three TLS version bits and leaves SSL2 (1) and SSL3 (2)
    // off.
    super.FVersions = 28;

    FTmpBuffer = SBSSLCommon.sslMemoryManager().getArray(16384);
    FUseExtendedMasterSecret = false;
  }
  
  /**
   * Keeps exactly one earlier generation. The old saved pair is freed first, then the current pair
   * moves into the Prev fields and the current fields become null.
   */
  protected final void saveInputCrypto() {
    if (FPrevInputCrypto != null) 
        { Object[] ref = new Object[] {FPrevInputCrypto}; SBUtils.freeAndNil( ref ); FPrevInputCrypto = (TElSymmetricCrypto)ref[0];};

    if (FPrevInputKeyMaterial != null) 
        { Object[] ref = new Object[] {FPrevInputKeyMaterial}; SBUtils.freeAndNil( ref ); FPrevInputKeyMaterial = (TElSymmetricKeyMaterial)ref[0];};

    // The pair is moved only when both halves exist; if either is null the current fields stay as
    // they are, and the Prev fields stay null after being freed.
    if (FInputCrypto != null && FInputKeyMaterial != null)  {
      FPrevInputCrypto = FInputCrypto;
      FPrevInputKeyMaterial = FInputKeyMaterial;
      FInputCrypto = null;
      FInputKeyMaterial = null;
    }
    
  }
  
  /**
   * Same rotation as saveInputCrypto, applied to the outgoing direction.
   */
  protected final void saveOutputCrypto() {
    if (FPrevOutputCrypto != null) 
        { Object[] ref = new Object[] {FPrevOutputCrypto}; SBUtils.freeAndNil( ref ); FPrevOutputCrypto = (TElSymmetricCrypto)ref[0];};

    if (FPrevOutputKeyMaterial != null) 
        { Object[] ref = new Object[] {FPrevOutputKeyMaterial}; SBUtils.freeAndNil( ref ); FPrevOutputKeyMaterial = (TElSymmetricKeyMaterial)ref[0];};

    if (FOutputCrypto != null && FOutputKeyMaterial != null)  {
      FPrevOutputCrypto = FOutputCrypto;
      FPrevOutputKeyMaterial = FOutputKeyMaterial;
      FOutputCrypto = null;
      FOutputKeyMaterial = null;
    }
    
  }
  
  @Override
  protected int getMaxDataSize() {
    int result = 0;
    // Outside DTLS there is no datagram limit, so 0 is returned.
    if (!super.FUseDTLS) 
        result = 0;
    else  {
      // In DTLS the payload must fit one datagram. The 13-byte DTLS record header, twice the IV
      // size and the MAC size are taken off, e.g. 1400 - 13 - 2*16 - 20 = 1335. The & 0xff reads
      // the byte sizes as unsigned.
      result = TElSSLClient.this.FDatagramSize - 13
          - ((FTLS1CurrentCipherSuite.IVSize & 0xff) << 1)
          - (FTLS1CurrentCipherSuite.HashSize & 0xff);
      }
    
    return result;
  }
  
  protected TElSSLConnectionInfo createConnectionInfo() {
    TElSSLConnectionInfo result = null;
    TElClientSSLConnectionInfo Info = null;
    Info = new TElClientSSLConnectionInfo(TElSSLClient.this);
    result = Info;
    return result;
  }
  
  protected final byte[] getSessionID() {
    byte[] result = new byte[0];
    switch (FVersion)
    {
      case 1:
        result = SBUtils.cloneArray(FSSL2SessionID);
        break;

      case 2:
        result = SBUtils.cloneArray(FSSL3SessionID);
        break;

      // 4, 8 and 16 are the same bits as the 0x1c mask and the 28 written to FVersions in init, so
      // all TLS versions share FTLS1SessionID. Any other value, including 0, returns an empty
      // array.
      case 4:
      case 8:
      case 16:
        result = SBUtils.cloneArray(FTLS1SessionID);
        break;

    default:
        result = SBUtils.emptyArray();
        break;
    }
    
    return result;
  }
  
  /**
   * Only grows the buffer; a large enough buffer is left alone. A null buffer counts as length 0.
   * The old array goes back to the memory manager before a new one is taken, so earlier contents
   * are not kept.
   */
  protected final void adjustTemporaryBuffer(int Needed) {
    if ((FTmpBuffer != null ? FTmpBuffer.length : 0) < Needed) 
        {
        {
final byte[][] tmpBufferRef  = new byte[][] {FTmpBuffer};
        SBSSLCommon.sslMemoryManager().releaseArray( tmpBufferRef );
        FTmpBuffer = tmpBufferRef [0];
        };
        FTmpBuffer = SBSSLCommon.sslMemoryManager().getArray(Needed);
        }
      ;
  }

  /**
   * Both constructors must create the same field objects before calling init(), which runs last
   * and may use them. Keep the two lists identical when adding fields.
   */
  public TElSSLClient(TObject Owner) {
    FSSLServerVersion = new TSSLVersion();
    FOnCloseConnection = new TSBCloseConnectionEvent();
    FOnCertificateChoose = new TSBChooseCertificateEvent();
    FOnCertificateNeeded = new TSBCertificateNeededEvent();
    FOnCertificateNeededEx = new TSBCertificateNeededExEvent();
    FOnRawPublicKeyNeeded = new TSBRawPublicKeyNeededEvent();
    FOnKeyNeeded = new TSBClientKeyNeededEvent();
    FOnCertificateStatus = new TSBCertificateStatusEvent();
    FOnRenegotiationRequest = new TSBRenegotiationRequestEvent();
    FSSL2CurrentCipherSuite = new TSSL2CipherSuite();
    FSSL3CurrentCipherSuite = new TSSL3CipherSuite();
    FSSL3PrevCipherSuite = new TSSL3CipherSuite();
    FTLS1CurrentCipherSuite = new TSSL3CipherSuite();
    FTLS1PrevCipherSuite = new TSSL3CipherSuite();
    FTLS1ServerVersion = new TSSLVersion();
    FDTLSVersionID = new TSSLVersion();
    FTLS1ZlibInputCtx = new TZlibContext();
    FTLS1ZlibOutputCtx = new TZlibContext();
    init();
  }

  public TElSSLClient() {
    FSSLServerVersion = new TSSLVersion();
    FOnCloseConnection = new TSBCloseConnectionEvent();
    FOnCertificateChoose = new TSBChooseCertificateEvent();
    FOnCertificateNeeded = new TSBCertificateNeededEvent();
    FOnCertificateNeededEx = new TSBCertificateNeededExEvent();
    FOnRawPublicKeyNeeded = new TSBRawPublicKeyNeededEvent();
    FOnKeyNeeded = new TSBClientKeyNeededEvent();
    FOnCertificateStatus = new TSBCertificateStatusEvent();
    FOnRenegotiationRequest = new TSBRenegotiationRequestEvent();
    FSSL2CurrentCipherSuite = new TSSL2CipherSuite();
    FSSL3CurrentCipherSuite = new TSSL3CipherSuite();
    FSSL3PrevCipherSuite = new TSSL3CipherSuite();
    FTLS1CurrentCipherSuite = new TSSL3CipherSuite();
    FTLS1PrevCipherSuite = new TSSL3CipherSuite();
    FTLS1ServerVersion = new TSSLVersion();
    FDTLSVersionID = new TSSLVersion();
    FTLS1ZlibInputCtx = new TZlibContext();
    FTLS1ZlibOutputCtx = new TZlibContext();
    init();
  }

/**
 * Client-side connection state: key material per exchange kind, separate SSL2, SSL3 and TLS1
 * secret sets, certificate storages and both extension sets. Destroy releases every one of these
 * fields before handing over to the base class.
 */

    @Override
    public void Destroy()
    {
        // Runs before any field is freed, while key material and secret arrays are still in place.
        // Moving it below the frees would run it against fields that are already released.
        resetCryptos();

        // freeAndNil frees the object held in a one-element array and clears the slot
        {
            // The cast back is needed because the slot is typed Object. A field of another type
            // put in the slot would fail here at runtime.
            Object[] ref = new Object[] { FRSAParams };
            SBUtils.freeAndNil(ref);
            FRSAParams = (TElRSAKeyMaterial) ref[0];
        }

        {
            Object[] ref = new Object[] { FDHParams };
            SBUtils.freeAndNil(ref);
            FDHParams = (TElDHKeyMaterial) ref[0];
        }

        {
            Object[] ref = new Object[] { FDSSParams };
            SBUtils.freeAndNil(ref);
            FDSSParams = (TElDSAKeyMaterial) ref[0];
        }

        {
            Object[] ref = new Object[] { FECParams };
            SBUtils.freeAndNil(ref);
            FECParams = (TElECKeyMaterial) ref[0];
        }

        {
            Object[] ref = new Object[] { FSRPParams };
            SBUtils.freeAndNil(ref);
            FSRPParams = (TElSRPKeyMaterial) ref[0];
        }

        {
            // The chain is freed before the cert storage is detached and before zlib is finalized.
            Object[] ref = new Object[] { FChain };
            SBUtils.freeAndNil(ref);
            FChain = (TElX509CertificateChain) ref[0];
        }

        // The storage is cleared through its setter rather than freed, unlike FClientCertificates
        // below, which this class frees itself.
        setCertStorage(null);
        finalizeZlib();

        {
            // Freed after setCertStorage(null) and finalizeZlib. Keep the client storages after
            // the shared storage is detached.
            Object[] ref = new Object[] { FClientCertificates };
            SBUtils.freeAndNil(ref);
            FClientCertificates = (TElMemoryCertStorage) ref[0];
        }

        {
            Object[] ref = new Object[] { FClientRawKeys };
            SBUtils.freeAndNil(ref);
            FClientRawKeys = (TElKeyMaterialStorage) ref[0];
        }

        {
            // Both extension sets are freed here. Any read of FExtensions or FPeerExtensions after
            // Destroy sees the value freeAndNil put back.
            Object[] ref = new Object[] { FExtensions };
            SBUtils.freeAndNil(ref);
            FExtensions = (TElClientSSLExtensions) ref[0];
        }

        {
            Object[] ref = new Object[] { FPeerExtensions };
            SBUtils.freeAndNil(ref);
            FPeerExtensions = (TElServerSSLExtensions) ref[0];
        }

        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FByteBuffer; SBSSLCommon.sslMemoryManager().releaseArray(ref); FByteBuffer = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FECKey; SBUtils.releaseArray(ref); FECKey = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FOutBuffer; SBSSLCommon.sslMemoryManager().releaseArray(ref); FOutBuffer = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FByteHandshakeBuffer; SBSSLCommon.sslMemoryManager().releaseArray(ref); FByteHandshakeBuffer = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FHandshakeBufferToSecret; SBSSLCommon.sslMemoryManager().releaseArray(ref); FHandshakeBufferToSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2Challenge; SBUtils.releaseArray(ref); FSSL2Challenge = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2ClientReadKey; SBUtils.releaseArray(ref); FSSL2ClientReadKey = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2ClientWriteKey; SBUtils.releaseArray(ref); FSSL2ClientWriteKey = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2ConnectionID; SBUtils.releaseArray(ref); FSSL2ConnectionID = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2InitVector; SBUtils.releaseArray(ref); FSSL2InitVector = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2ServerCertificate; SBUtils.releaseArray(ref); FSSL2ServerCertificate = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2CertificateChallengeData; SBUtils.releaseArray(ref); FSSL2CertificateChallengeData = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2SessionID; SBUtils.releaseArray(ref); FSSL2SessionID = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FInputGCMNonce; SBUtils.releaseArray(ref); FInputGCMNonce = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3ClientRandom; SBUtils.releaseArray(ref); FSSL3ClientRandom = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3ServerRandom; SBUtils.releaseArray(ref); FSSL3ServerRandom = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3DHPreMasterSecret; SBUtils.releaseArray(ref); FSSL3DHPreMasterSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3PreMasterSecret; SBUtils.releaseArray(ref); FSSL3PreMasterSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3EncryptedPreMasterSecret; SBUtils.releaseArray(ref); FSSL3EncryptedPreMasterSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3MasterSecret; SBUtils.releaseArray(ref); FSSL3MasterSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3ClientWriteMACSecret; SBUtils.releaseArray(ref); FSSL3ClientWriteMACSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3ServerWriteMACSecret; SBUtils.releaseArray(ref); FSSL3ServerWriteMACSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3TempServerWriteMACSecret; SBUtils.releaseArray(ref); FSSL3TempServerWriteMACSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3ClientWriteKey; SBUtils.releaseArray(ref); FSSL3ClientWriteKey = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3ServerWriteKey; SBUtils.releaseArray(ref); FSSL3ServerWriteKey = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3ClientWriteIV; SBUtils.releaseArray(ref); FSSL3ClientWriteIV = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3ServerWriteIV; SBUtils.releaseArray(ref); FSSL3ServerWriteIV = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1ClientRandom; SBUtils.releaseArray(ref); FTLS1ClientRandom = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1ServerRandom; SBUtils.releaseArray(ref); FTLS1ServerRandom = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1PreMasterSecret; SBUtils.releaseArray(ref); FTLS1PreMasterSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1DHPreMasterSecret; SBUtils.releaseArray(ref); FTLS1DHPreMasterSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1ECPreMasterSecret; SBUtils.releaseArray(ref); FTLS1ECPreMasterSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1PSKPreMasterSecret; SBUtils.releaseArray(ref); FTLS1PSKPreMasterSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1MasterSecret; SBUtils.releaseArray(ref); FTLS1MasterSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1ClientWriteMACSecret; SBUtils.releaseArray(ref); FTLS1ClientWriteMACSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1ServerWriteMACSecret; SBUtils.releaseArray(ref); FTLS1ServerWriteMACSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1TempServerWriteMACSecret; SBUtils.releaseArray(ref); FTLS1TempServerWriteMACSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1PrevClientWriteMACSecret; SBUtils.releaseArray(ref); FTLS1PrevClientWriteMACSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1PrevServerWriteMACSecret; SBUtils.releaseArray(ref); FTLS1PrevServerWriteMACSecret = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1ClientWriteKey; SBUtils.releaseArray(ref); FTLS1ClientWriteKey = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1ServerWriteKey; SBUtils.releaseArray(ref); FTLS1ServerWriteKey = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1ClientWriteIV; SBUtils.releaseArray(ref); FTLS1ClientWriteIV = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1ServerWriteIV; SBUtils.releaseArray(ref); FTLS1ServerWriteIV = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FPSKIdentityHint; SBUtils.releaseArray(ref); FPSKIdentityHint = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FHandshakeSpool; SBUtils.releaseArray(ref); FHandshakeSpool = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FDTLSCookie; SBUtils.releaseArray(ref); FDTLSCookie = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FDTLSHandshakeCache; SBUtils.releaseArray(ref); FDTLSHandshakeCache = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FClientHelloCache; SBUtils.releaseArray(ref); FClientHelloCache = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FLastClientVerify; SBUtils.releaseArray(ref); FLastClientVerify = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FLastServerVerify; SBUtils.releaseArray(ref); FLastServerVerify = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSessionTicket; SBUtils.releaseArray(ref); FSessionTicket = ref[0];}
        {byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTmpBuffer; SBSSLCommon.sslMemoryManager().releaseArray(ref); FTmpBuffer = ref[0];}
        // All byte arrays above go through the same slot pattern: the slot is initialized, loaded
        // with the field, released, and the result is written back. Reading the slot back is what
        // lets the releaser's change reach the field.
        FSRPUsername = "";
        FSRPPassword = "";

        {TSSL2CipherSuite[][] ref = new TSSL2CipherSuite[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2ClientCipherSuites; SBSSLClient.setLength(ref, 0); FSSL2ClientCipherSuites = ref[0];}
        // After setLength has cut the list to 0, the field is replaced with a new empty array.
        // This guarantees a non-null, zero-length list whatever setLength left in the slot.
        FSSL2ClientCipherSuites = new TSSL2CipherSuite[0];
        // Applied to a zero-length array, so there are no elements for it to set up.
        system.fpc_initialize_array_record(FSSL2ClientCipherSuites, 0, new TSSL2CipherSuite());
        {TSSL3CipherSuite[][] ref = new TSSL3CipherSuite[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL3CipherSuites; SBSSLClient.setLength(ref, 0); FSSL3CipherSuites = ref[0];}
        // Same sequence as the SSL2 client list: truncate, then replace with an empty array so the
        // field is never null afterwards.
        FSSL3CipherSuites = new TSSL3CipherSuite[0];
        system.fpc_initialize_array_record(FSSL3CipherSuites, 0, new TSSL3CipherSuite());
        {TSSL2CipherSuite[][] ref = new TSSL2CipherSuite[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FSSL2ServerCipherSuites; SBSSLClient.setLength(ref, 0); FSSL2ServerCipherSuites = ref[0];}
        // The server suite list gets the same treatment as the client list, even though it is
        // filled from the peer's data.
        FSSL2ServerCipherSuites = new TSSL2CipherSuite[0];
        system.fpc_initialize_array_record(FSSL2ServerCipherSuites, 0, new TSSL2CipherSuite());
        {TSSL3CipherSuite[][] ref = new TSSL3CipherSuite[1][]; system.fpc_initialize_array_dynarr(ref,0); ref[0] = FTLS1CipherSuites; SBSSLClient.setLength(ref, 0); FTLS1CipherSuites = ref[0];}
        // The TLS1 list shares the TSSL3CipherSuite type with the SSL3 list and is emptied the
        // same way.
        FTLS1CipherSuites = new TSSL3CipherSuite[0];
        system.fpc_initialize_array_record(FTLS1CipherSuites, 0, new TSSL3CipherSuite());
        // Called last, after every field of this class has been released. Calling it earlier would
        // tear down the base while these fields still held their state.
        super.Destroy();
    }

	/**
	 * Resets all per-connection state, then starts the handshake, or marks the connection open at
	 * once when FEnabled is false. Runs under the critical section, and the scratch arrays are
	 * released even if a step throws.
	 */
	public final void open()
	{
		SBUtils.checkLicenseKey();
		if ((!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC)) && (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLS)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
		{
			if (FEnabled)
			{
				SBSSLClient.tickCounter();
			}
		}
		internalOpen();
	}

	/** open after its first licence check; an enabled client meets the second before its handshake. */
	final void internalOpen()
	{
		byte[] SuitesHashSizes;
		byte[] SuitesKeySizes;
		int I;
		SuitesHashSizes = new byte[0];
		SuitesKeySizes = new byte[0];
		I = 0;
		enterCS();
		try
		{
			try
			{
				FConnectionInfo.reset();
				FTotalBytesSent = 0L;
				FTotalBytesReceived = 0L;
				FSecureHandshake = false;
				FConnectionOpened = false;
				FRenegotiating = false;
				FCertificateRequestReceived = false;
				FCompressionAlgorithm = 0;
				FCertHashAlgorithm = 32767;
				FClientCertHashAlgorithm = 32767;
				FLastClientVerify = SBUtils.emptyArray();
				FLastServerVerify = SBUtils.emptyArray();
				// The one-element array is an out-parameter, so freeAndNil can replace the
				// reference. Copying it back leaves FChain null, and a new connection never sees
				// the previous peer chain.
				Object[] ChainRef = new Object[] { FChain };
				SBUtils.freeAndNil(ChainRef);
				FChain = (TElX509CertificateChain) ChainRef[0];
				FClientCertificates.clear();
				FClientRawKeys.clear();
				FPeerExtensions.clear();
				FPeerExtensions.disableAll();
				FExtensions.clearAcceptableCAs();
				// Clears the PSK hint, handshake spool and session ticket so nothing from the
				// previous session reaches the next handshake.
				byte[][] HintRef = new byte[][] { FPSKIdentityHint };
				SBUtils.setLength(HintRef, 0);
				FPSKIdentityHint = HintRef[0];
				byte[][] SpoolRef = new byte[][] { FHandshakeSpool };
				SBUtils.setLength(SpoolRef, 0);
				FHandshakeSpool = SpoolRef[0];
				resetCryptos();
				finalizeZlib();
				byte[][] TicketRef = new byte[][] { FSessionTicket };
				SBUtils.setLength(TicketRef, 0);
				FSessionTicket = TicketRef[0];
				if (FEnabled)
				{
					if ((!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC)) && (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLS)))
					{
						throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
					}
					// The loops below read fixed counts: 25 entries from getC4 and 37 from getC3.
					// Shorter arrays would throw ArrayIndexOutOfBoundsException. The tables
					// written are static, so every client instance shares them. Those two tables
					// came without values: an empty entry keeps the size SBSSLClient derives from
					// the suite's digest or cipher.
					SuitesKeySizes = SBUtils.getC3();
					SuitesHashSizes = SBUtils.getC4();
					for (I = 0; I <= 24; I++)
					{
						// The mask stores each byte as 0..255 rather than a negative int.
						if (SuitesHashSizes[I] != 0)
							SBSSLClient.SSL3SuitesHashSizes[I] = SuitesHashSizes[I] & 0xFF;
					}
					for (I = 0; I <= 36; I++)
					{
						if (SuitesKeySizes[I] != 0)
							SBSSLClient.TLS1SuitesKeySizes[I] = SuitesKeySizes[I] & 0xFF;
					}
					FNegotiationFailed = false;
					FMaxFragmentLength = 2048;
					// Initializing DTLS.
					if (FUseDTLS)
					{
						FVersions &= ~0x10;

						if (FDTLSRetransmissionTimer != null)
						{
							FDTLSRetransmissionTimer.setInterval(getTimerValue());
						}
						// Both DTLS packet windows start empty, so the new connection's first
						// records are checked against fresh state.
						dtlsResetPacketWindow();
						dtlsResetPrevPacketWindow();
					}
					sslNegotiate(true);
				}
				else
				{
					// Plain mode has no handshake, so the connection is active as soon as
					// doOpenConnection runs.
					FActive = true;
					FConnectionOpened = true;
					FConnectionInfo.initializeNonSecure();
					doOpenConnection();
				}
			}
			finally
			{
				leaveCS();
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { SuitesKeySizes });
			SBUtils.releaseArray(new byte[][] { SuitesHashSizes });
		}
	}

	/**
	 * When Silent is true, no closing exchange is sent through sslNegotiate and the session is
	 * only marked closed. Either way the peer chain is freed.
	 */
	public final void close(boolean Silent)
	{
		enterCS();
		try
		{
			if (Silent == false)
			{
				if (FEnabled == false)
				{
					doCloseConnection(TSBCloseReason.crClose);
				}
				else
				{
					sslNegotiate(false);
				}
			}
			else
			{
				FSessionClosed = true;
				doCloseConnection(TSBCloseReason.crClose);
			}
			if (FChain != null)
			{
				Object[] ChainRef = new Object[] { FChain };
				SBUtils.freeAndNil(ChainRef);
				FChain = (TElX509CertificateChain) ChainRef[0];
			}
		}
		finally{
			leaveCS();}
	}

	/**
	 * Plain mode passes up to 8192 received bytes straight to doData. TLS mode reads only the
	 * bytes still missing from the current piece. DTLS reads one datagram at a time.
	 */
	public final void dataAvailable()
	{
		TSBInteger Count;
		int ReqSize ;
		Count = new TSBInteger();

		ReqSize = 0;
		if (FEnabled == false)
		{
			adjustTemporaryBuffer(8192);
			byte[][] TmpBufferRef = new byte[][] { FTmpBuffer };
			doReceive(TmpBufferRef, 8192, Count);
			FTmpBuffer = TmpBufferRef[0];
			if (TSBInteger.greater(Count, 0))
			{
				doData(SBUtils.cloneArray(FTmpBuffer, 0, TSBInteger.assign(Count)));
			}
		}
		else
		{
			TSBInteger.assign(0).fpcDeepCopy(Count);
			// Receiving data as usual for TLS.
			if (!(FUseDTLS))
			{
				if (FByteBufferNeeded > 0)
				{
					// Example: 5 bytes already held and 16384 still needed gives ReqSize 16389.
					// Anything over 32768 is answered with a fatal record_overflow alert and the
					// connection is closed.
					ReqSize = FByteBufferIndex + FByteBufferNeeded;
					if (ReqSize <= 32768)
					{
						// adjust buffer first.
						if ((FByteBuffer != null ? FByteBuffer.length : 0) < ReqSize)
						{
							byte[][] ByteBufferRef = new byte[][] { FByteBuffer };
							SBSSLCommon.sslMemoryManager().resizeArray(ByteBufferRef, ReqSize);
							FByteBuffer = ByteBufferRef[0];
						}
						adjustTemporaryBuffer(FByteBufferNeeded);
						byte[][] TmpBufferRef = new byte[][] { FTmpBuffer };
						doReceive(TmpBufferRef, FByteBufferNeeded, Count);
						FTmpBuffer = TmpBufferRef[0];
						if (TSBInteger.greater(Count, 0))
						{
							SBUtils.sbMove(FTmpBuffer, 0, FByteBuffer, FByteBufferIndex, TSBInteger.assign(Count));
						}
						// A negative Count leaves the buffer state unchanged. analyzeBuffer runs
						// only once the whole requested piece has arrived.
						if (TSBInteger.lower(Count, 0) == false)
						{
							FByteBufferIndex = TSBInteger.assign(TSBInteger.plus(FByteBufferIndex, Count));
							FByteBufferNeeded = TSBInteger.assign(TSBInteger.minus(FByteBufferNeeded, Count));
							if (FByteBufferNeeded == 0)
							{
								analyzeBuffer();
							}
						}
					}
					else
					{
						sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adRecordOverflow);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adRecordOverflow), true, false);
						doCloseConnection(TSBCloseReason.crError);
					}
				}
			}
			else
			{
				// Receiving data via DTLS.
				enterCS();
				try
				{
					// Each datagram is written from offset 0, replacing the previous buffer
					// contents, and is analysed on its own.
					FByteBufferNeeded = 16384;

					adjustTemporaryBuffer(FByteBufferNeeded);
					byte[][] TmpBufferRef = new byte[][] { FTmpBuffer };
					doReceive(TmpBufferRef, FByteBufferNeeded, Count);
					FTmpBuffer = TmpBufferRef[0];
					if (TSBInteger.greater(Count, 0))
					{
						SBUtils.sbMove(FTmpBuffer, 0, FByteBuffer, 0, TSBInteger.assign(Count));
					}
					if (TSBInteger.greater(Count,0))
					{
						FByteBufferIndex = TSBInteger.assign(Count);
						analyzeBuffer();
					}
				}
				finally{
					leaveCS();}
			}
		}
	}

	/**
	 * Sends Buffer in chunks of PacketSize: 2048 for TLS, or getMaxDataSize for DTLS. For example,
	 * 5000 bytes over TLS go out as 2048, 2048 and 904. An empty buffer sends nothing when
	 * FEnabled is true. In plain mode the whole buffer goes to doSend unsplit.
	 */
	public final void sendData(byte[] Buffer)
	{
		byte[] TmpBuf;
		int Size ;
		int PacketSize ;
		int ChunkSize ;
		int Ptr ;
		TmpBuf = new byte[0];
		Size = 0;
		PacketSize = 0;
		ChunkSize = 0;
		Ptr = 0;
		try
		{
			Size = 0;
			enterCS();
			try
			{
				if (!(FUseDTLS))
				{
					PacketSize = 2048;
				}
				else
				{
					// Without SplitLongData, DTLS refuses data that would need more than one
					// record.
					if ((getSplitLongData() == false) && (getMaxDataSize() < (Buffer != null ? Buffer.length : 0)))
					{
						throw new EElSSLError("Data too long");
					}
					PacketSize = getMaxDataSize();
				}
				if (FEnabled)
				{
					Size = (Buffer != null ? Buffer.length : 0);
					Ptr = 0;
					while (Size > 0)
					{
						ChunkSize = SBUtils.min(PacketSize, Size);
						TmpBuf = SBUtils.cloneArray(Buffer, Ptr, ChunkSize);
						// 3.1 to 3.3 are TLS 1.0 to 1.2, and 0xFE 0xFF is DTLS 1.0. A version that
						// matches no branch sends nothing for that chunk.
						if (((FSSLVersion.Major & 0xFF) == 3) && ((FSSLVersion.Minor & 0xFF) >= 1) && ((FSSLVersion.Minor & 0xFF) <= 3))
						{
							tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
						}
						else
						{
							if (((FUseDTLS) && ((getOptions() & 2) == 2)) && ((FSSLVersion.Major & 0xFF) == 0x01) && ((FSSLVersion.Minor & 0xFF) == 0x00))
							{
								tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
							}
							else
							{
								if (FUseDTLS && (((FSSLVersion.Major & 0xFF) == 0xFE) && ((FSSLVersion.Minor & 0xFF) == 0xFF)))
								{
									tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
								}
								else
								{
									if (((FSSLVersion.Major & 0xFF) == 0x03) && ((FSSLVersion.Minor & 0xFF) == 0x00))
									{
										ssl3SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf);
									}
									else
									{
										if (((FSSLVersion.Major & 0xFF) == 0x02) && ((FSSLVersion.Minor & 0xFF) == 0x00))
										{
											ssl2SendEncrypted(TmpBuf);
										}
									}
								}
							}
						}
						Ptr = Ptr + ChunkSize;
						Size = Size - ChunkSize;
					}
				}
				else
				{
					doSend(Buffer);
				}
			}
			finally{
				leaveCS();}
		}
		finally{
			SBUtils.releaseArray(new byte[][] { TmpBuf });}
	}

	/**
	 * Copies Count bytes starting at StartIndex into a new array and sends that array.
	 */
	public final void sendData(byte[] Buffer, int StartIndex, int Count)
	{
		byte[] TmpBuf;
		TmpBuf = new byte[0];
		try
		{
			byte[][] TmpBufRef = new byte[][] { TmpBuf };
			SBUtils.setLength(TmpBufRef, Count);
			TmpBuf = TmpBufRef[0];
			SBUtils.sbMove(Buffer, StartIndex, TmpBuf, 0, Count);
			sendData(TmpBuf);
		}
		finally{
			SBUtils.releaseArray(new byte[][] { TmpBuf });}
	}

	/**
	 * Sends a zero-length application-data record, using the same version dispatch as sendData.
	 */
	public final void sendEmptyDataPacket()
	{
		byte[] TmpBuf;
		TmpBuf = new byte[0];
		enterCS();
		try
		{
			byte[][] TmpBufRef = new byte[][] { TmpBuf };
			SBUtils.setLength(TmpBufRef, 0);
			TmpBuf = TmpBufRef[0];
			if (FEnabled == false)
			{
				doSend(TmpBuf);
			}
			else if (((FSSLVersion.Major & 0xFF) != 3) || ((FSSLVersion.Minor & 0xFF) < 1) || ((FSSLVersion.Minor & 0xFF) > 3))
			{
				if ((FUseDTLS && ((getOptions() & 2) == 2)) && ((FSSLVersion.Major & 0xFF) == 0x01) && ((FSSLVersion.Minor & 0xFF) == 0x00))
				{
					tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
				}
				else
				{
					if (FUseDTLS && (((FSSLVersion.Major & 0xFF) == 0xFE) && ((FSSLVersion.Minor & 0xFF) == 0xFF)))
					{
						tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
					}
					else
					{
						if (((FSSLVersion.Major & 0xFF) == 0x03) && ((FSSLVersion.Minor & 0xFF) == 0x00))
						{
							ssl3SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf);
						}
						else
						{
							if (((FSSLVersion.Major & 0xFF) == 0x02) && ((FSSLVersion.Minor & 0xFF) == 0x00))
							{
								ssl2SendEncrypted(TmpBuf);
							}
						}
					}
				}
			}
			else
			{
				tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { TmpBuf });
			leaveCS();
		}
	}

	/**
	 * Returns false and sends nothing unless heartbeat requests are allowed. The heartbeat always
	 * goes through the TLS record path.
	 */
	public final boolean sendKeepAlive()
	{
		byte[] Req;

		Req = new byte[0];
		boolean result = false;
		result = FHeartbeatAllowRequest;
		if (FHeartbeatAllowRequest)
		{
			enterCS();
			try
			{
				Req = createHeartbeatRequest();
				tls1SendEncrypted(TSSL3ContentType.ctHeartbeat, Req, FTLS1ClientEpoch);
			}
			finally{
				leaveCS();
				SBUtils.releaseArray(new byte[][] { Req });}
		}
		return result;
	}

	public final void internalValidate(TSBCertificateValidity[] Validity, int[] Reason)
	{
		TElCertificateValidityInfo Res;
		Res = new TElCertificateValidityInfo();
		enterCS();
		try
		{
			// Without a storage or a non-empty chain, the result is cvStorageError and Reason is
			// left unchanged.
			if ((FCertStorage == null) || (FChain == null) || (FChain.getCount() <= 0))
			{
				Validity[0] = TSBCertificateValidity.cvStorageError;
				return;
			}
			Validity[0] = FChain.validate(Reason, SBUtils.dateTimeFromOADate(0.0));
			if (Validity[0].fpcOrdinal() == 0)
			{
				// The chain itself is fine; check its last certificate against the trusted storage.
				FCertStorage.validate(FChain.getCertificate(FChain.getCount() - 1), SBUtils.dateTimeFromOADate(0.0)).fpcDeepCopy(Res);
				// The storage result replaces both the validity and the reason from the chain
				// check.
				Validity[0] = Res.Validity;
				Reason[0] = Res.Reason;
			}
		}
		finally
		{
			leaveCS();
		}
	}

	/** [Advanced] Renegotiates an existing SSL/TLS session. */
	public final void resume() 
	{
		// Throws EElLicenseError unless the license covers the SSL client or the SSL server.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

		if (((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) && (super.FEnabled)) {
			SBSSLClient.tickCounter();
		}
	
		// Every reset below happens under the lock. leaveCS runs in finally, so an exception from
		// a hello send still releases it.
		enterCS();
		try
		{
			super.FTotalBytesSent = 0;
			super.FTotalBytesReceived = 0;
			FConnectionOpened = false;
			FSecureHandshake = false;
			FClientCertificates.clear();
			FClientRawKeys.clear();
			FExtensions.clearAcceptableCAs();
			{byte[][] TempVar1 = new byte[1][];
			// setLength works through a one-element holder. The finally writes the holder back, so
			// the field holds the array even if setLength throws. This pattern repeats for every
			// buffer cleared below.
			try
			{
				system.fpc_initialize_array_dynarr(TempVar1, 0);
				TempVar1[0] = FPSKIdentityHint;
				SBUtils.setLength(TempVar1, 0);
				FPSKIdentityHint = TempVar1[0];
			}
			finally
			{
				FPSKIdentityHint = TempVar1[0];
			}
			}
			
			{byte[][] TempVar2 = new byte[1][];
			try
			{
				system.fpc_initialize_array_dynarr(TempVar2, 0);
				TempVar2[0] = FHandshakeSpool;
				SBUtils.setLength(TempVar2, 0);
				FHandshakeSpool = TempVar2[0];
			}
			finally
			{
				FHandshakeSpool = TempVar2[0];
			}
			}
			
			if (super.FUseDTLS) {
				FTLS1ClientSeqNum = 0;
				FTLS1ServerSeqNum = 0;
				FTLS1PrevClientSeqNum = 0;
				{byte[][] TempVar3 = new byte[1][];
				try
				{
					system.fpc_initialize_array_dynarr(TempVar3, 0);
					TempVar3[0] = FDTLSCookie;
					SBUtils.setLength(TempVar3, 0);
					FDTLSCookie = TempVar3[0];
				}
				finally
				{
					FDTLSCookie = TempVar3[0];
				}
				}
				
				FTLS1ClientEpoch = 0;
				FTLS1ServerEpoch = 0;
				super.FDTLSHandshakeMessageSeq = 0;
				// The incoming sequence starts at -1, one below the 0 used for the first outgoing
				// handshake message.
				super.FDTLSIncomingHandshakeMessageSeq = -1;
				FDTLSHelloVerifyRequestReceived = false;
				if (super.FDTLSRetransmissionTimer != null) {
					// The retransmission interval is reset only when a timer exists. Without a
					// timer, DTLS resume goes ahead with no retransmission timing.
					super.FDTLSRetransmissionTimer.setInterval(getTimerValue());
				}
			}
	
			if (super.FUseDTLS) {
				// The replay windows are reset after the sequence numbers and epochs are zeroed.
				// This way, packets from before resume are not judged against the new counters.
				dtlsResetPacketWindow();
				dtlsResetPrevPacketWindow();
			}
	
			// With SSL/TLS disabled, no handshake is sent. The connection is marked open and
			// active and is reported as non-secure right away.
			if (!super.FEnabled) 
			{
				super.FActive = true;
				FConnectionOpened = true;
				super.FConnectionInfo.initializeNonSecure();
				doOpenConnection();
			} 
			else 
			{
				// An enabled client can resume only after its session is closed, for example after
				// join().
				if (!FSessionClosed)
					throw new EElSecureClientError("Cannot renegotiate");
	
				FRenegotiating = true;
				FByteHandshakeBufferIndex = 0;
	
				// 1 sends the SSL2 hello, 2 sends the SSL3 hello, and 4, 8 or 16 send the TLS
				// hello. Any other value sends nothing, but FRenegotiating stays true.
				switch (super.FVersion) 
				{
					case 1:
						ssl2SendClientHello();
						break;
					case 2:
						ssl3SendClientHello();
						break;
					case 4:
					case 8:
					case 16:
						{
							// For DTLS, the hello is buffered between dtlsInitFlight and
							// dtlsFlushFlight so that it goes out as one flight. Sending it
							// outside this pair would skip the flight buffering.
							if (super.FUseDTLS) {
								dtlsInitFlight();
							}
							tls1SendClientHello(false);
							if (super.FUseDTLS) {
								dtlsFlushFlight();
							}
						}
						break;
				}
			}
		}
		finally
		{
			leaveCS();
		}
	}
	
	/** [Advanced] Fast reconnect feature for multiple connections. */
	public final void join(TElSSLClient ElSecureClient)
	{
		int i;

		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

		enterCS();
		try
		{
			// Version settings are copied from the other client before the switch below. The
			// switch picks the branch from that client's current version.
			super.FVersion = ElSecureClient.getCurrentVersion();
			super.FVersions = ElSecureClient.getVersions();
			ElSecureClient.FSSLVersion.fpcDeepCopy(super.FSSLVersion);
			// Marking the session closed here is what lets a later resume() on an enabled client
			// send a hello. resume() throws "Cannot renegotiate" unless FSessionClosed is true.
			FSessionClosed = true;
			FSessionTicket = SBUtils.cloneArray(ElSecureClient.FSessionTicket);
			// copy the cipher suite settings, indices 0..232
			for (i = -1; i < 232; i++) 
			{
				// i runs from -1 to 231, so the index i + 1 covers 0 through 232, which is 233
				// calls. The other client's whole cipher suite table is copied, not just the
				// suites that are enabled.
				setCipherSuite((short)(i + 1), ElSecureClient.getCipherSuite((short)(i + 1)));
			}
			switch (ElSecureClient.getCurrentVersion()) 
			{
				case 1:
					{
						// ssl2Initialize runs before the SSL2 key material is copied in. ssl3Init
						// and tls1Init run after their copies, so keep each order as it is.
						ssl2Initialize();
						FSSL2SessionID = SBStrUtils.copy(ElSecureClient.FSSL2SessionID, 0, ElSecureClient.FSSL2SessionID != null ? ElSecureClient.FSSL2SessionID.length : 0);
						FSSL2MasterKey = SBStrUtils.copy(ElSecureClient.FSSL2MasterKey, 0, ElSecureClient.FSSL2MasterKey != null ? ElSecureClient.FSSL2MasterKey.length : 0);
						ElSecureClient.FSSL2CurrentCipherSuite.fpcDeepCopy(FSSL2CurrentCipherSuite);
					}						
					break;
				case 2:
					{
						{byte[][] TempVar4 = new byte[1][];
						try
						{
							system.fpc_initialize_array_dynarr(TempVar4, 0);
							TempVar4[0] = FSSL3SessionID;
							// The session ID is resized to the other client's length, or 0 when
							// that is null. The sbMove below then copies exactly that many bytes.
							SBUtils.setLength(TempVar4, ElSecureClient.FSSL3SessionID != null ? ElSecureClient.FSSL3SessionID.length : 0);
							FSSL3SessionID = TempVar4[0];
						}
						finally
						{
							FSSL3SessionID = TempVar4[0];
						}
						}
						
						SBUtils.sbMove(ElSecureClient.FSSL3SessionID, 0, FSSL3SessionID, 0, FSSL3SessionID != null ? FSSL3SessionID.length : 0);
						// This always copies exactly 48 bytes, the SSL3/TLS master secret length.
						// Both master secret arrays must already hold at least 48 bytes.
						SBUtils.sbMove(ElSecureClient.FSSL3MasterSecret, 0, FSSL3MasterSecret, 0, 48);
						ElSecureClient.FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3CurrentCipherSuite);
						ssl3Init();
					}						
					break;
				case 4:
				case 8:
				case 16:
					{
						{byte[][] TempVar5 = new byte[1][];
						try
						{
							system.fpc_initialize_array_dynarr(TempVar5, 0);
							TempVar5[0] = FTLS1SessionID;
							SBUtils.setLength(TempVar5, ElSecureClient.FTLS1SessionID != null ? ElSecureClient.FTLS1SessionID.length : 0);
							FTLS1SessionID = TempVar5[0];
						}
						finally
						{
							FTLS1SessionID = TempVar5[0];
						}
						}
						
						SBUtils.sbMove(ElSecureClient.FTLS1SessionID, 0, FTLS1SessionID, 0, FTLS1SessionID != null ? FTLS1SessionID.length : 0);
						// This is the same fixed 48-byte copy as the SSL3 branch.
						// FTLS1MasterSecret is not resized here.
						SBUtils.sbMove(ElSecureClient.FTLS1MasterSecret, 0, FTLS1MasterSecret, 0, 48);
						ElSecureClient.FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1CurrentCipherSuite);
						// Only the TLS branch carries over the max fragment length. The SSL2 and
						// SSL3 branches leave it unchanged.
						FMaxFragmentLength = ElSecureClient.FMaxFragmentLength;
						tls1Init();
					}
					break;
			}
		}
		finally
		{
			leaveCS();
		}
		
	}
	
	/** [Advanced] Renegotiates the existing SSL/TLS session, substituting new ciphers for the old ones. */
	public final void renegotiateCiphers() 
	{
		// Both checks run before the lock is taken. A closed session, or SSL2 (version 1), fails
		// without touching any state.
		if (!getActive())
			throw new EElSecureClientError("Session closed, ciphers cannot be renegotiated");
	
		if (super.FVersion == 1) 
		{
			throw new EElSecureClientError("Action is unsupported by current protocol version");
		}
	
		enterCS();
		try
		{
			FClientCertificates.clear();
			FClientRawKeys.clear();
			FExtensions.clearAcceptableCAs();
			{byte[][] TempVar6 = new byte[1][];
			try
			{
				system.fpc_initialize_array_dynarr(TempVar6, 0);
				TempVar6[0] = FPSKIdentityHint;
				SBUtils.setLength(TempVar6, 0);
				FPSKIdentityHint = TempVar6[0];
			}
			finally
			{
				FPSKIdentityHint = TempVar6[0];
			}
			}
			
			{byte[][] TempVar7 = new byte[1][];
			try
			{
				system.fpc_initialize_array_dynarr(TempVar7, 0);
				TempVar7[0] = FHandshakeSpool;
				SBUtils.setLength(TempVar7, 0);
				FHandshakeSpool = TempVar7[0];
			}
			finally
			{
				FHandshakeSpool = TempVar7[0];
			}
			}
			
			// The peer's extensions are cleared and disabled, so none from the previous handshake
			// stay in effect for the new one.
			FPeerExtensions.clear();
			FPeerExtensions.disableAll();
			super.FDTLSHandshakeMessageSeq = 0;
			{byte[][] TempVar8 = new byte[1][];
			try
			{
				system.fpc_initialize_array_dynarr(TempVar8, 0);
				TempVar8[0] = FDTLSCookie;
				SBUtils.setLength(TempVar8, 0);
				FDTLSCookie = TempVar8[0];
			}
			finally
			{
				FDTLSCookie = TempVar8[0];
			}
			}
			
			// Unlike resume(), this marks the handshake secure and sets FRenegotiating to false.
			FSecureHandshake = true;
			FByteHandshakeBufferIndex = 0;
			FRenegotiating = false;
	
			if (!super.FEnabled) 
			{
				super.FActive = true;
				FConnectionOpened = true;
				super.FConnectionInfo.initializeNonSecure();
				doOpenConnection();
			} 
			else 
			{
				switch (super.FVersion) 
				{
					// Version 1 was rejected above. Any value other than 2, 4, 8 or 16 sends no
					// hello.
					case 2:
						ssl3GetCipherSuites();
						ssl3SendClientHello();
						break;
					case 4:
					case 8:
					case 16:
						{
							// When the negotiated hash is not truncated, the truncated HMAC
							// extension is turned off for the new hello.
							if (FTLS1CurrentCipherSuite.RealHashSize == FTLS1CurrentCipherSuite.HashSize) {
								FExtensions.getTruncatedHMAC().setEnabled(false);
							}
	
							// The cipher suite list is rebuilt before the hello is built, so the
							// hello carries the current suite settings.
							tls1GetCipherSuites();
							if (super.FUseDTLS) {
								if (super.FDTLSRetransmissionTimer != null) {
									super.FDTLSRetransmissionTimer.setInterval(getTimerValue());
								}
								dtlsInitFlight();
							}
	
							tls1SendClientHello(false);
							if (super.FUseDTLS) {
								dtlsFlushFlight();
							}
						}
						break;
				}
			}
		}
		finally
		{
			leaveCS();
		}
	}
	
	/** Adds a certificate type to the array of certificate types. */
	public final void addCertificateType(TElSSLCertificateType C_Type) 
	{
		FExtensions.getServerCertificateType().setEnabled(true);
		FExtensions.getServerCertificateType().addCertType(C_Type);
		FExtensions.getServerCertificateType().setExtensionType((short)9);
	}
	
	/** Deletes a certificate type from the array of certificate types. */
	public final void delCertificateType(TElSSLCertificateType C_Type) 
	{
		FExtensions.getServerCertificateType().setEnabled(true);
		FExtensions.getServerCertificateType().delCertType(C_Type);
		FExtensions.getServerCertificateType().setExtensionType((short)9);
	}
	
	/** Returns the number of items in the certificate type array. */
	public final int getCertTypesCount() 
	{
		int result = 0;
		result = FExtensions.getServerCertificateType().getCertTypesCount();
		
		return result;
	}
	
	/** Clears the certificate type array. */
	public final void clearCertificateType() 
	{
		FExtensions.getServerCertificateType().setEnabled(true);
		FExtensions.getServerCertificateType().clearCertTypes();
		FExtensions.getServerCertificateType().setExtensionType((short)9);
	}
	
	/** Adds a certificate type to the array of certificate types. */
	public final void addClientCertificateType(TElSSLCertificateType C_Type) 
	{
		FExtensions.getClientCertificateType().setEnabled(true);
		FExtensions.getClientCertificateType().addCertType(C_Type);
		FExtensions.getClientCertificateType().setExtensionType((short)19);
	}
	
	/** Deletes a certificate type from the array of certificate types. */
	public final void delClientCertificateType(TElSSLCertificateType C_Type) 
	{
		FExtensions.getClientCertificateType().setEnabled(true);
		FExtensions.getClientCertificateType().delCertType(C_Type);
		FExtensions.getClientCertificateType().setExtensionType((short)19);
	}
	
	/** Returns the number of items in the certificate type array. */
	public final int getClientCertTypesCount() 
	{
		int result = 0;
		result = FExtensions.getClientCertificateType().getCertTypesCount();
	
		return result;
	}
	
	/** Clears the certificate type array. */
	public final void clearClientCertificateType() 
	{
		FExtensions.getClientCertificateType().setEnabled(true);
		FExtensions.getClientCertificateType().clearCertTypes();
		FExtensions.getClientCertificateType().setExtensionType((short)19);
	}
	
	public final boolean getECCurves(int Index) 
	{
		return fGetECCurves(Index);
	}
	
	public final boolean getECPoints(int Index) 
	{
		return fGetECPoints(Index);
	}
	
	public final TElSSLCertificateType getCertType(int Index) 
	{
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetCertType(Index);
		return result;
	}
	
	public final void setCertType(int Index, TElSSLCertificateType Value) 
	{
		fSetCertType(Index, Value);
	}
	
	public final TElSSLCertificateType getClientCertType(int Index) 
	{
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetClientCertType(Index);
		return result;
	}

	public final void setClientCertType(int Index, TElSSLCertificateType Value) 
	{
		fSetClientCertType(Index, Value);
	}
	
	/** Used to enable and disable the curves. */
	public final void setECCurves(int Index, boolean Enabled) 
	{
		fSetECCurves(Index, Enabled);
	}
	
	/** Used to enable or disable compressed and/or uncompressed points in specific curve for usage in connections. */
	public final void setECPoints(int Index, boolean Enabled)
	{
		fSetECPoints(Index, Enabled);
	}

	/** Specifies whether SSL/TLS is used; when disabled, the connection is opened without security. */
	public boolean getEnabled(){	boolean result = false;
		result = super.FEnabled;
		return result;
	}
	
	public void setEnabled(boolean newValue){ super.FEnabled = newValue;
	}

	/** Allows customizing the cryptographic algorithms used for cryptographic operations. */
	public TElCustomCryptoProviderManager getCryptoProviderManager(){	TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}	
	
	/** A convenience property to access the value of the certificate type extension to be used in the latest negotiation */
	public TSBCertificateTypeExtension getUsedCertificateTypeExtension(){	TSBCertificateTypeExtension result = TSBCertificateTypeExtension.cteAuto;
		result = FUsedCertificateTypeExtension;
		return result;
	}
	
	public void setUsedCertificateTypeExtension(TSBCertificateTypeExtension newValue){ FUsedCertificateTypeExtension = newValue;
	}
	
	/** Enables or disables the extended master secret extension. */
	public boolean getUseExtendedMasterSecret(){	boolean result = false;
		result = FUseExtendedMasterSecret;
		return result;
	}
	
	public void setUseExtendedMasterSecret(boolean newValue){ FUseExtendedMasterSecret = newValue;
	}
	
	/** Occurs when the connection is closed. */
	public TSBCloseConnectionEvent getOnCloseConnection(){	TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
		FOnCloseConnection.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * The setter copies into the existing field object, which must be non-null.
	 */
	public void setOnCloseConnection(TSBCloseConnectionEvent newValue){ newValue.fpcDeepCopy(FOnCloseConnection);
	}
	
	public TSBChooseCertificateEvent getOnCertificateChoose(){	TSBChooseCertificateEvent result = new TSBChooseCertificateEvent();
		FOnCertificateChoose.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertificateChoose(TSBChooseCertificateEvent newValue){ newValue.fpcDeepCopy(FOnCertificateChoose);
	}
	
	/** Occurs when the library needs a Certificate to authenticate the Client. */
	public TSBCertificateNeededEvent getOnCertificateNeeded(){	TSBCertificateNeededEvent result = new TSBCertificateNeededEvent();
		FOnCertificateNeeded.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertificateNeeded(TSBCertificateNeededEvent newValue){ newValue.fpcDeepCopy(FOnCertificateNeeded);
	}
	
	/** Occurs when the library needs a Certificate to authenticate the Client. */
	public TSBCertificateNeededExEvent getOnCertificateNeededEx(){	TSBCertificateNeededExEvent result = new TSBCertificateNeededExEvent();
		FOnCertificateNeededEx.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertificateNeededEx(TSBCertificateNeededExEvent newValue){ newValue.fpcDeepCopy(FOnCertificateNeededEx);
	}

	public TSBCertificateStatusEvent getOnCertificateStatus(){	TSBCertificateStatusEvent result = new TSBCertificateStatusEvent();
		FOnCertificateStatus.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertificateStatus(TSBCertificateStatusEvent newValue){ newValue.fpcDeepCopy(FOnCertificateStatus);
	}
	
	public void setOnKeyNeeded(TSBClientKeyNeededEvent newValue){ newValue.fpcDeepCopy(FOnKeyNeeded);
	}
	
	public void setOnRenegotiationRequest(TSBRenegotiationRequestEvent newValue){ newValue.fpcDeepCopy(FOnRenegotiationRequest);
	}
	
	public TElCustomCertStorage getCertStorage(){ return FCertStorage;
	}
	
	public TElCustomCertStorage getClientCertStorage(){ return FClientCertStorage;
	}
	
	public TElClientSSLExtensions getExtensions(){ return FExtensions;
	}
	
	public TElServerSSLExtensions getPeerExtensions(){ return FPeerExtensions;
	}
	
	public String getSRPUsername(){ return FSRPUsername;
	}
	
	public String getSRPPassword(){ return FSRPPassword;
	}
	
	public void setSRPPassword(String newValue){ FSRPPassword = newValue;
	}
	
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
