package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.TObject;

public class TElSSLClient extends TElSSLClass {
  protected TSSLVersion FSSLServerVersion;
  protected TSBCloseConnectionEvent FOnCloseConnection;
  protected TSBChooseCertificateEvent FOnCertificateChoose;
  protected TSBCertificateNeededEvent FOnCertificateNeeded;
  protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
  protected TSBRawPublicKeyNeededEvent FOnRawPublicKeyNeeded;
  protected TSBClientKeyNeededEvent FOnKeyNeeded;
  protected TSBCertificateStatusEvent FOnCertificateStatus;
  protected TSBRenegotiationRequestEvent FOnRenegotiationRequest;
  protected TElRSAKeyMaterial FRSAParams;
  protected TElDHKeyMaterial FDHParams;
  protected TElDSAKeyMaterial FDSSParams;
  protected TElSRPKeyMaterial FSRPParams;
  protected TElECKeyMaterial FECParams;
  protected byte[] FECKey;
  protected int FECCurve;
  protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;
  protected byte[] FByteBuffer;
  protected byte[] FOutBuffer;
  protected byte[] FByteHandshakeBuffer;
  protected byte[] FHandshakeBufferToSecret;
  protected byte[] FTmpBuffer;
  protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
  protected byte[] FSSL2InitVector;
  protected byte[] FSSL2SessionID;
  protected TElSymmetricCrypto FInputCrypto;
  protected TElSymmetricCrypto FOutputCrypto;
  protected TElSymmetricKeyMaterial FInputKeyMaterial;
  protected TElSymmetricKeyMaterial FOutputKeyMaterial;
  protected TElSymmetricCrypto FPrevInputCrypto;
  protected TElSymmetricKeyMaterial FPrevInputKeyMaterial;
  protected TElSymmetricCrypto FPrevOutputCrypto;
  protected TElSymmetricKeyMaterial FPrevOutputKeyMaterial;
  protected byte[] FSSL3ClientRandom;
  protected byte[] FSSL3ServerRandom;
  protected byte[] FSSL3PreMasterSecret;
  protected byte[] FSSL3MasterSecret;
  protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
  protected TSSL3CipherSuite FSSL3PrevCipherSuite;
  protected TSSL3State FSSL3State;
  protected byte[] FTLS1ClientRandom;
  protected byte[] FTLS1ServerRandom;
  protected byte[] FTLS1SessionID;
  protected byte[] FTLS1PreMasterSecret;
  protected byte[] FTLS1MasterSecret;
  protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
  protected TSSL3CipherSuite FTLS1PrevCipherSuite;
  protected TSSL3State FTLS1State;
  protected TSSLVersion FTLS1ServerVersion;
  protected TSSLVersion FDTLSVersionID;
  protected TZlibContext FTLS1ZlibInputCtx;
  protected TZlibContext FTLS1ZlibOutputCtx;
  protected boolean FZlibInputInitialized;
  protected boolean FZlibOutputInitialized;
  protected TElCustomCertStorage FCertStorage;
  protected boolean FSessionClosed;
  protected TElCustomCertStorage FClientCertStorage;
  protected TElMemoryCertStorage FClientCertificates;
  protected TElKeyMaterialStorage FClientRawKeyStorage;
  protected TElKeyMaterialStorage FClientRawKeys;
  protected TElClientSSLExtensions FExtensions;
  protected TElServerSSLExtensions FPeerExtensions;
  protected int FMaxFragmentLength;
  protected int FCertHashAlgorithm;
  protected int FClientCertHashAlgorithm;
  protected String FSRPUsername;
  protected String FSRPPassword;
  protected byte[] FSessionTicket;
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  protected boolean FUseExtendedMasterSecret;
  protected byte[] FSSL3SessionID;
  protected TElX509CertificateChain FChain;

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
final TElPublicKeyMaterial[] _x_Key  = new TElPublicKeyMaterial[] {Key};
    doRawPublicKeyNeeded( _x_Key );
    Key = (TElPublicKeyMaterial) _x_Key [0];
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
final TElPublicKeyMaterial[] _x_Key1  = new TElPublicKeyMaterial[] {Key};
      doRawPublicKeyNeeded( _x_Key1 );
      Key = (TElPublicKeyMaterial) _x_Key1 [0];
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
final byte[][] _x_FSSL3ClientRandom  = new byte[][] {FSSL3ClientRandom};
    // Client and server randoms are 32 bytes; pre-master and master secrets are 48 bytes, as SSL3
    // and TLS define them.
    SBUtils.setLength( _x_FSSL3ClientRandom , 32);
    FSSL3ClientRandom = (byte[]) _x_FSSL3ClientRandom [0];
    };

 {
final byte[][] _x_FSSL3ServerRandom  = new byte[][] {FSSL3ServerRandom};
    SBUtils.setLength( _x_FSSL3ServerRandom , 32);
    FSSL3ServerRandom = (byte[]) _x_FSSL3ServerRandom [0];
    };

 {
final byte[][] _x_FSSL3PreMasterSecret  = new byte[][] {FSSL3PreMasterSecret};
    SBUtils.setLength( _x_FSSL3PreMasterSecret , 48);
    FSSL3PreMasterSecret = (byte[]) _x_FSSL3PreMasterSecret [0];
    };

 {
final byte[][] _x_FSSL3MasterSecret  = new byte[][] {FSSL3MasterSecret};
    SBUtils.setLength( _x_FSSL3MasterSecret , 48);
    FSSL3MasterSecret = (byte[]) _x_FSSL3MasterSecret [0];
    };

 {
final byte[][] _x_FTLS1ClientRandom  = new byte[][] {FTLS1ClientRandom};
    SBUtils.setLength( _x_FTLS1ClientRandom , 32);
    FTLS1ClientRandom = (byte[]) _x_FTLS1ClientRandom [0];
    };

 {
final byte[][] _x_FTLS1ServerRandom  = new byte[][] {FTLS1ServerRandom};
    SBUtils.setLength( _x_FTLS1ServerRandom , 32);
    FTLS1ServerRandom = (byte[]) _x_FTLS1ServerRandom [0];
    };

 {
final byte[][] _x_FTLS1PreMasterSecret  = new byte[][] {FTLS1PreMasterSecret};
    SBUtils.setLength( _x_FTLS1PreMasterSecret , 48);
    FTLS1PreMasterSecret = (byte[]) _x_FTLS1PreMasterSecret [0];
    };

 {
final byte[][] _x_FTLS1MasterSecret  = new byte[][] {FTLS1MasterSecret};
    SBUtils.setLength( _x_FTLS1MasterSecret , 48);
    FTLS1MasterSecret = (byte[]) _x_FTLS1MasterSecret [0];
    };

 {
final byte[][] _x_FSSL2InitVector  = new byte[][] {FSSL2InitVector};
    // The SSL2 init vector is sized to 8 bytes, one 64-bit cipher block.
    SBUtils.setLength( _x_FSSL2InitVector , 8);
    FSSL2InitVector = (byte[]) _x_FSSL2InitVector [0];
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
final byte[][] _x_FECKey  = new byte[][] {FECKey};
    SBUtils.setLength( _x_FECKey , 0);
    FECKey = (byte[]) _x_FECKey [0];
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
final byte[][] _x_FSessionTicket  = new byte[][] {FSessionTicket};
    SBUtils.setLength( _x_FSessionTicket , 0);
    FSessionTicket = (byte[]) _x_FSessionTicket [0];
    };

    // enable every elliptic curve and every point format
    for (int i = 1; i <= 28; i++)
      tElSSLClient$ECCurves$public$setter$479(i, true);

    // Upper bounds are inclusive: curve indexes 1 to 28 and point-format indexes 0 to 2.
    for (int i = 0; i <= 2; i++)
      tElSSLClient$ECPoints$public$setter$483(i, true);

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
        { Object[] _x__ = new Object[] {FPrevInputCrypto}; SBUtils.freeAndNil( _x__ ); FPrevInputCrypto = (TElSymmetricCrypto)_x__[0];};

    if (FPrevInputKeyMaterial != null) 
        { Object[] _x__ = new Object[] {FPrevInputKeyMaterial}; SBUtils.freeAndNil( _x__ ); FPrevInputKeyMaterial = (TElSymmetricKeyMaterial)_x__[0];};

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
        { Object[] _x__ = new Object[] {FPrevOutputCrypto}; SBUtils.freeAndNil( _x__ ); FPrevOutputCrypto = (TElSymmetricCrypto)_x__[0];};

    if (FPrevOutputKeyMaterial != null) 
        { Object[] _x__ = new Object[] {FPrevOutputKeyMaterial}; SBUtils.freeAndNil( _x__ ); FPrevOutputKeyMaterial = (TElSymmetricKeyMaterial)_x__[0];};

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
final byte[][] _x_FTmpBuffer  = new byte[][] {FTmpBuffer};
        SBSSLCommon.sslMemoryManager().releaseArray( _x_FTmpBuffer );
        FTmpBuffer = (byte[]) _x_FTmpBuffer [0];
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
  
}
