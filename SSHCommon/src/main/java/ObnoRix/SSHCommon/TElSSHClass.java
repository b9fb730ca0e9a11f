package ObnoRix.SSHCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBCryptoProvManager;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayManager;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRC4SymmetricCrypto;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Abstract: subclasses supply the six tunnel operations declared further down. Everything else
 * works through the protected fields that the subclasses share with this class.
 */
public abstract class TElSSHClass extends TSBBaseObject implements IElSSHAuthHandlerContainer 
{
  /**
   * Set true by doOpenConnection and false by doCloseConnection; getActive reports it.
   */
  protected boolean FActive;
  /**
   * Each event field is allocated in the constructor and never replaced, because the setters copy
   * into the existing object. The do* helpers can therefore read method.code without a null check
   * on the field itself.
   */
  protected TSSHSendEvent FOnSend;
  protected TSSHReceiveEvent FOnReceive;
  protected TSSHOpenConnectionEvent FOnOpenConnection;
  protected TSSHCloseConnectionEvent FOnCloseConnection;
  protected TSSHDataEvent FOnDataDebug;
  protected TSSHErrorEvent FOnError;
  protected TSSHKeyValidateEvent FOnKeyValidate;
  protected TNotifyEvent FOnAuthenticationSuccess;
  protected TSSHAuthenticationFailedEvent FOnAuthenticationFailed;
  protected TSSHAuthenticationKeyboardEvent FOnAuthenticationKeyboard;
  protected TSSHAuthenticationStartEvent FOnAuthenticationStart;
  protected TSSHAuthenticationAttemptEvent FOnAuthenticationAttempt;
  protected TSSHBannerEvent FOnBanner;
  protected TNotifyEvent FOnCiphersNegotiated;
  protected TSSHKexInitReceivedEvent FOnKexInitReceived;
  protected String FSoftwareName;
  protected String FUserName;
  protected String FClientUserName;
  protected String FClientHostName;
  protected String FPassword;
  protected boolean FRequestCompression;
  protected boolean FUseCompression;
  protected int FCompressionLevel;
  /**
   * Working buffers come from the shared SSH memory manager in the constructor (263168 bytes for
   * FInBuffer and FRecvBuffer, 132072 for FOutBuffer) and are handed back to it in Destroy.
   */
  protected byte[] FInBuffer;
  protected byte[] FOutBuffer;
  protected byte[] FRecvBuffer;
  protected int FInBufferIndex;
  protected int FInBufferNeeded;
  protected int FInBufferOffset;
  protected int FInBufferDeobfuscatedBytes;
  protected byte[] FInBufferHeader;
  protected int FPaddingSize;
  /**
   * Bytes that were received but not yet handed out. doReceive serves these before it asks the
   * OnReceive handler, and shortens the array by the amount it serves.
   */
  protected byte[] FInSpool;
  protected TSSHReceiveState FReceiveState;
  protected byte[] FServerNewLine;
  /**
   * Last code passed to doError. It is stored before the OnError handler runs, so it is set even
   * when no handler is assigned.
   */
  protected int FLastError;
  /**
   * Both cookies are fixed at 16 bytes by the constructor.
   */
  protected byte[] FClientCookie;
  protected byte[] FServerCookie;
  /**
   * Enable flags indexed by algorithm number: 37 cipher, 3 compression, 19 MAC, 20 key exchange
   * and 21 public key entries. These sizes match the loop bounds in the constructor and in
   * sortAlgorithmsByPriority, and the same indices select cases in ssh2GetSymmetricCrypto and
   * ssh2GetHMACAlgorithmConstant.
   */
  protected boolean[] FEncryptionAlgorithms;
  protected boolean[] FCompressionAlgorithms;
  protected boolean[] FMACAlgorithms;
  protected boolean[] FKexAlgorithms;
  protected boolean[] FPublicKeyAlgorithms;
  /**
   * Per-algorithm priority values, sized like the flag arrays. adjustAlgorithmPriorities fills
   * them, and sortAlgorithmsByPriority reads them only when it orders the enabled algorithms.
   */
  protected int[] FEncryptionAlgorithmPriorities;
  protected int[] FCompressionAlgorithmPriorities;
  protected int[] FMACAlgorithmPriorities;
  protected int[] FKexAlgorithmPriorities;
  protected int[] FPublicKeyAlgorithmPriorities;
  /**
   * Outputs of sortAlgorithmsByPriority: indices of enabled, usable algorithms in comparator
   * order. Each Rev array receives the same sequence as its partner there. Key exchange and public
   * key have no Rev copy.
   */
  protected int[] FSortedEncryptionAlgorithms;
  protected int[] FSortedRevEncryptionAlgorithms;
  protected int[] FSortedCompressionAlgorithms;
  protected int[] FSortedRevCompressionAlgorithms;
  protected int[] FSortedMacAlgorithms;
  protected int[] FSortedRevMacAlgorithms;
  protected int[] FSortedKexAlgorithms;
  protected int[] FSortedPublicKeyAlgorithms;
  protected TDHParams FDHParams;
  protected TECDHParams FECDHParams;
  protected TC25519Params FC25519Params;
  protected THandshakeParams FHandshakeParams;
  protected short FVersions;
  protected short FVersion;
  /**
   * Algorithm indices negotiated per direction. This class never assigns them; it only returns
   * them through the getters further down, so they stay 0 until a subclass sets them.
   */
  protected short FEncryptionAlgorithmSC;
  protected short FEncryptionAlgorithmCS;
  protected short FCompressionAlgorithmSC;
  protected short FCompressionAlgorithmCS;
  protected short FMacAlgorithmSC;
  protected short FMacAlgorithmCS;
  protected short FKexAlgorithm;
  protected short FPublicKeyAlgorithm;
  protected TSSH1State FSSH2State;
  protected TSSH2Params FSSH2Params;
  protected int FSSH2ClientLastMessage;
  protected int FSSH2ServerLastMessage;
  protected int FSSH2ClientSequenceNumber;
  protected int FSSH2ServerSequenceNumber;
  protected int FSSH2LastUserauthMethod;
  /**
   * Two sets of cipher and key material per direction: the plain pair and the pair with suffix 1.
   * doCloseConnection and Destroy free whichever of them are non-null.
   */
  protected TElSymmetricCrypto FInputCrypto;
  protected TElSymmetricKeyMaterial FInputKeyMaterial;
  protected TElSymmetricCrypto FOutputCrypto;
  protected TElSymmetricKeyMaterial FOutputKeyMaterial;
  protected TElSymmetricCrypto FInputCrypto1;
  protected TElSymmetricKeyMaterial FInputKeyMaterial1;
  protected TElSymmetricCrypto FOutputCrypto1;
  protected TElSymmetricKeyMaterial FOutputKeyMaterial1;
  protected TZlibContext FSSH2CompressionCtx;
  protected TZlibContext FSSH2DecompressionCtx;
  protected boolean FSSH2AuthenticationPassed;
  protected int FSSH2LastKeyIndex;
  protected byte[] FSSH2UserauthAlgName;
  protected byte[] FSSH2UserauthKeyBlob;
  protected int FSSH2EnabledAuthTypes;
  protected byte[] FSSH2UserauthServerAlgs;
  protected TElSSHTunnelList FTunnelList;
  protected int FLastTunnelIndex;
  protected int FLastKeyIndex;
  /**
   * Tunnel connections. clearChannels frees the unlocked ones and keeps the locked ones, marked
   * dirty.
   */
  protected ArrayList FChannels;
  protected int FLastChannelIndex;
  protected TElSSHCustomKeyStorage FKeyStorage;
  protected int FAuthenticationTypes;
  protected int FLastAuthMask;
  protected int FCurrentRSAAuth;
  protected boolean FCloseIfNoActiveTunnels;
  protected TElSharedResource FSharedResource;
  protected boolean FUseUTF8;
  /**
   * When set, doKeyValidate accepts any key found in this storage without raising OnKeyValidate.
   */
  protected TElSSHCustomKeyStorage FTrustedKeys;
  /**
   * Created in the constructor. Each key passed to doKeyValidate is copied into it, so it holds
   * the most recently validated key.
   */
  protected TElSSHKey FServerKey;
  /**
   * Handlers registered through addAuthHandler, kept free of duplicates. Each handler is pointed
   * back at this object when it is added.
   */
  protected ArrayList FAuthHandlers;
  /**
   * May be null. isSortAlgorithmSupported then asks the library's default provider manager, while
   * the factories in this class receive the field exactly as it is.
   */
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  /**
   * Running byte counts. doSend adds every sent size. doReceive adds only what the OnReceive
   * handler reports, never the bytes it serves from FInSpool.
   */
  protected long FTotalBytesSent;
  protected long FTotalBytesReceived;
  protected boolean FKexActive;
  /**
   * Charset converter pair. Both stay null unless setRemoteCharset received a non-empty name, and
   * encodeString and decodeString pass them on to the shared codec.
   */
  protected TPlConverter FRemoteEncodingToLocal;
  protected TPlConverter FRemoteEncodingFromLocal;
  protected String FRemoteCharset;
  protected boolean FObfuscateHandshake;
  protected boolean FObfuscatePackets;
  protected String FObfuscationPassword;
  protected byte[] FObfuscationSeed;
  protected TElSymmetricCrypto FObfuscationInputCrypto;
  protected TElSymmetricKeyMaterial FObfuscationInputKey;
  protected TElSymmetricCrypto FObfuscationOutputCrypto;
  protected TElSymmetricKeyMaterial FObfuscationOutputKey;

  protected final byte[] generateObfuscationKey(byte[] Data) 
  {
    byte[] result = new byte[0];
    byte[] Hash = new byte[0];
    TElHashFunction HashFunc = null;
    HashFunc = new TElHashFunction(28929, null, FCryptoProviderManager, null);
    try
    {
      // Only bytes 0 to 31 enter the first round, whatever the length of Data.
      HashFunc.update(Data, 0, 32);
      Hash = HashFunc.finish();
      // The loop runs i = 0 to 5999, which gives 6000 rehashes. reset clears the hash state before
      // each round, so every round hashes only the previous digest.
      for (int i = 0; i <= ((6000) - (1)); i++) 
      {
        HashFunc.reset();
        HashFunc.update(Hash);
        Hash = HashFunc.finish();
      }

    }
    finally
    {
      {
        // The hash object is freed even if hashing throws.
        Object[] hashFuncRef = new Object[]{ HashFunc };
        SBUtils.freeAndNil(hashFuncRef);
        HashFunc = (TElHashFunction) (hashFuncRef[0]);
      }
    }
    {
      // The result is sized to 16 bytes before the copy; the rest of the digest is dropped.
      byte[][] tmpref1 = new byte[][]{ result };
      SBUtils.setLength(tmpref1, 16);
      result = tmpref1[0];
    }
    SBUtils.sbMove(Hash, 0, result, 0, 16);
    return result;
  }


  protected final void initializeObfuscation(boolean Server) 
  {
    byte[] HashBuf = new byte[0];
    byte[] Buf = new byte[0];
    byte[] KeyCS = new byte[0];
    byte[] KeySC = new byte[0];
    int Sz = 0;
    TElSymmetricCryptoFactory Fac = null;
    if (!Server) 
    {
      {
        byte[][] tmpref1 = new byte[][]{ FObfuscationSeed };
        SBUtils.setLength(tmpref1, 16);
        FObfuscationSeed = tmpref1[0];
      }
      SBRandom.sbRndGenerate(FObfuscationSeed, 16);
    }

    // Works on a copy, so appending the password and the label never changes the stored seed.
    HashBuf = SBUtils.cloneArray(FObfuscationSeed);
    // A null or empty password adds nothing, which leaves just the seed followed by the label.
    if (((FObfuscationPassword == null) ? 0 : FObfuscationPassword.length()) > 0) 
    {
      Buf = SBStrUtils.strToUTF8(FObfuscationPassword);
      Sz = ((HashBuf != null) ? (HashBuf.length) : 0);
      {
        byte[][] tmpref1 = new byte[][]{ HashBuf };
        SBUtils.setLength(tmpref1, Sz + ((Buf != null) ? (Buf.length) : 0));
        HashBuf = tmpref1[0];
      }
      SBUtils.sbMove(Buf, 0, HashBuf, Sz, ((Buf != null) ? (Buf.length) : 0));
    }

    // Sz marks where the label starts, and it is kept so that the second label can overwrite the
    // first one in place.
    Buf = SBUtils.bytesOfString("client_to_server");
    Sz = ((HashBuf != null) ? (HashBuf.length) : 0);
    {
      byte[][] tmpref1 = new byte[][]{ HashBuf };
      SBUtils.setLength(tmpref1, Sz + ((Buf != null) ? (Buf.length) : 0));
      HashBuf = tmpref1[0];
    }
    SBUtils.sbMove(Buf, 0, HashBuf, Sz, ((Buf != null) ? (Buf.length) : 0));
    KeyCS = generateObfuscationKey(HashBuf);
    Buf = SBUtils.bytesOfString("server_to_client");
    // Both labels are 16 characters long, so this overwrite replaces exactly the first label and
    // HashBuf keeps its length. Example: with a 16-byte seed and no password, HashBuf is 32 bytes
    // and bytes 16 to 31 change from one label to the other.
    SBUtils.sbMove(Buf, 0, HashBuf, Sz, ((Buf != null) ? (Buf.length) : 0));
    KeySC = generateObfuscationKey(HashBuf);
    FObfuscationInputKey = new TElSymmetricKeyMaterial(null);
    FObfuscationOutputKey = new TElSymmetricKeyMaterial(null);
    // The client decrypts with the server-to-client key and encrypts with the client-to-server
    // key, and the server uses the mirror image. One side's output key is therefore the other
    // side's input key.
    if (!Server) 
    {
      FObfuscationInputKey.setKey(KeySC);
      FObfuscationOutputKey.setKey(KeyCS);
    }
    else 
    {
      FObfuscationInputKey.setKey(KeyCS);
      FObfuscationOutputKey.setKey(KeySC);
    }

    // The factory is needed only to create the two instances. It is freed in finally, while the
    // ciphers stay in the fields.
    Fac = new TElSymmetricCryptoFactory();
    try
    {
      Fac.setCryptoProviderManager(FCryptoProviderManager);
      FObfuscationInputCrypto = Fac.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
      FObfuscationOutputCrypto = Fac.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
      FObfuscationInputCrypto.setKeyMaterial(FObfuscationInputKey);
      FObfuscationOutputCrypto.setKeyMaterial(FObfuscationOutputKey);
      // The input cipher is prepared for decryption and the output cipher for encryption. Both
      // instances keep their state for as long as they live.
      FObfuscationInputCrypto.initializeDecryption();
      FObfuscationOutputCrypto.initializeEncryption();
    }
    finally
    {
      {
        Object[] facRef = new Object[]{ Fac };
        SBUtils.freeAndNil(facRef);
        Fac = (TElSymmetricCryptoFactory) (facRef[0]);
      }
    }
    // Set last, so the flag becomes true only after both ciphers are ready.
    FObfuscatePackets = true;
  }


  protected final void deobfuscateInput(byte[] Data, int Index, int Size) 
  {
    byte[] Buf = new byte[0];
    int BufSize = 0;
    {
      byte[][] tmpref1 = new byte[][]{ Buf };
      SBUtils.setLength(tmpref1, Size);
      Buf = tmpref1[0];
    }
    // BufSize limits what decryptUpdate may write and is equal to the input size.
    BufSize = Size;
    {
      byte[][] tmpref1 = new byte[][]{ Buf };
      FObfuscationInputCrypto.decryptUpdate(Data, Index, Size, tmpref1, 0, BufSize);
      Buf = tmpref1[0];
    }
    // Copies the result back over the source range, so callers find the unmasked bytes where the
    // masked ones were.
    SBUtils.sbMove(Buf, 0, Data, Index, Size);
  }


  protected final void obfuscateOutput(byte[] Data, int Index, int Size) 
  {
    byte[] Buf = new byte[0];
    int BufSize = 0;
    {
      byte[][] tmpref1 = new byte[][]{ Buf };
      SBUtils.setLength(tmpref1, Size);
      Buf = tmpref1[0];
    }
    BufSize = Size;
    {
      byte[][] tmpref1 = new byte[][]{ Buf };
      FObfuscationOutputCrypto.encryptUpdate(Data, Index, Size, tmpref1, 0, BufSize);
      Buf = tmpref1[0];
    }
    SBUtils.sbMove(Buf, 0, Data, Index, Size);
  }


  protected final void finalizeObfuscation() 
  {
    if (FObfuscationInputCrypto != null) 
    {
      {
        Object[] obfuscationInputCryptoRef = new Object[]{ FObfuscationInputCrypto };
        SBUtils.freeAndNil(obfuscationInputCryptoRef);
        FObfuscationInputCrypto = (TElSymmetricCrypto) (obfuscationInputCryptoRef[0]);
      }
      {
        Object[] obfuscationInputKeyRef = new Object[]{ FObfuscationInputKey };
        SBUtils.freeAndNil(obfuscationInputKeyRef);
        FObfuscationInputKey = (TElSymmetricKeyMaterial) (obfuscationInputKeyRef[0]);
      }
    }

    if (FObfuscationOutputCrypto != null) 
    {
      {
        Object[] obfuscationOutputCryptoRef = new Object[]{ FObfuscationOutputCrypto };
        SBUtils.freeAndNil(obfuscationOutputCryptoRef);
        FObfuscationOutputCrypto = (TElSymmetricCrypto) (obfuscationOutputCryptoRef[0]);
      }
      {
        Object[] obfuscationOutputKeyRef = new Object[]{ FObfuscationOutputKey };
        SBUtils.freeAndNil(obfuscationOutputKeyRef);
        FObfuscationOutputKey = (TElSymmetricKeyMaterial) (obfuscationOutputKeyRef[0]);
      }
    }

    // Cleared even when neither cipher existed.
    FObfuscatePackets = false;
  }


  /**
   * Maps an SSH disconnect reason code to this library's error code. The reserved reason and any
   * unknown value both become ERROR_SSH_CONNECTION_LOST, so every input yields a defined code.
   */
  protected final int translateDisconnectReasonCodeToErrorCode(int ReasonCode) 
  {
    int result = 0;
    switch (ReasonCode)
    {
      case SBSSHConstants.SSH_DISCONNECT_HOST_NOT_ALLOWED_TO_CONNECT:
      {
        result = SBSSHConstants.ERROR_SSH_HOST_NOT_ALLOWED_TO_CONNECT;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR:
      {
        result = SBSSHConstants.ERROR_SSH_PROTOCOL_ERROR;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED:
      {
        result = SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED;
        break;
      }
      // The reserved reason shares the lost-connection code instead of having an error code of its
      // own.
      case SBSSHConstants.SSH_DISCONNECT_RESERVED:
      {
        result = SBSSHConstants.ERROR_SSH_CONNECTION_LOST;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_MAC_ERROR:
      {
        result = SBSSHConstants.ERROR_SSH_INVALID_MAC;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_COMPRESSION_ERROR:
      {
        result = SBSSHConstants.ERROR_SSH_COMPRESSION_ERROR;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_SERVICE_NOT_AVAILABLE:
      {
        result = SBSSHConstants.ERROR_SSH_SERVICE_NOT_AVAILABLE;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_PROTOCOL_VERSION_NOT_SUPPORTED:
      {
        result = SBSSHConstants.ERROR_SSH_PROTOCOL_VERSION_NOT_SUPPORTED;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_HOST_KEY_NOT_VERIFIABLE:
      {
        result = SBSSHConstants.ERROR_SSH_HOST_KEY_NOT_VERIFIABLE;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_CONNECTION_LOST:
      {
        result = SBSSHConstants.ERROR_SSH_CONNECTION_LOST;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_BY_APPLICATION:
      {
        result = SBSSHConstants.ERROR_SSH_APPLICATION_CLOSED;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_TOO_MANY_CONNECTIONS:
      {
        result = SBSSHConstants.ERROR_SSH_TOO_MANY_CONNECTIONS;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_AUTH_CANCELLED_BY_USER:
      {
        result = SBSSHConstants.ERROR_SSH_AUTH_CANCELLED_BY_USER;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_NO_MORE_AUTH_METHODS_AVAILABLE:
      {
        result = SBSSHConstants.ERROR_SSH_NO_MORE_AUTH_METHODS_AVAILABLE;
        break;
      }
      case SBSSHConstants.SSH_DISCONNECT_ILLEGAL_USER_NAME:
      {
        result = SBSSHConstants.ERROR_SSH_ILLEGAL_USERNAME;
        break;
      }
      default:
      {
        result = SBSSHConstants.ERROR_SSH_CONNECTION_LOST;
        break;
      }
    }
    return result;
  }


  /**
   * Delegates to the shared helper with the current FUseUTF8 setting and the local-to-remote
   * converter. That converter is null unless setRemoteCharset chose a charset.
   */
  protected final byte[] encodeString(String S) 
  {
    byte[] result = new byte[0];
    result = SBSSHCommon.sshEncodeString(S, FUseUTF8, FRemoteEncodingFromLocal);
    return result;
  }


  /**
   * Inverse of encodeString, using the remote-to-local converter.
   */
  protected final String decodeString(byte[] Buf) 
  {
    String result = "";
    result = SBSSHCommon.sshDecodeString(Buf, FUseUTF8, FRemoteEncodingToLocal);
    return result;
  }


  /**
   * Rebuilds the sorted preference arrays from the enable flags and priorities, so changes to
   * either take effect only after this runs. For each family it wraps every enabled index with its
   * priority in a helper, sorts the helpers with TSSHCipherSortFuncClass, copies the indices out
   * and frees the helpers. Ciphers, MACs and public key algorithms must also be supported by the
   * provider. Compression and key exchange are checked only against their flags. A family with
   * nothing enabled gets a zero-length array.
   */
  protected final void sortAlgorithmsByPriority() 
  {
    ArrayList Helpers = null;
    int i = 0;
    Helpers = new ArrayList();
    try
    {
      // Index i also selects the row in both cipher conversion tables, so those tables must cover
      // indices 0 to 36 in the same numbering as FEncryptionAlgorithms.
      for (i = 0; i <= 36; i++) 
      {
        if (getEncryptionAlgorithm((short) i) && isSortAlgorithmSupported(this, SBSSHConstants.SSH2CipherConversionTable[i], SBSSHConstants.SSH2CipherModeConversionTable[i])) 
          Helpers.add(new TElSSHCipherSortHelper(i, FEncryptionAlgorithmPriorities[i]));
      }

      // The order comes from TSSHCipherSortFuncClass comparing the stored priorities. The output
      // arrays are sized only after sorting, to the helper count.
      Helpers.sort(new TSSHCipherSortFuncClass());
      {
        int[][] tmpref1 = new int[][]{ FSortedEncryptionAlgorithms };
        SBUtils.setLength(tmpref1, Helpers.getCount());
        FSortedEncryptionAlgorithms = tmpref1[0];
      }
      {
        int[][] tmpref1 = new int[][]{ FSortedRevEncryptionAlgorithms };
        SBUtils.setLength(tmpref1, Helpers.getCount());
        FSortedRevEncryptionAlgorithms = tmpref1[0];
      }
      for (i = 0; i <= ((Helpers.getCount() - 1) - (0)); i++) 
      {
        // The forward and Rev arrays get the same index in the same slot. Each helper is freed as
        // soon as it is copied, and the list is cleared afterwards for the next family.
        FSortedEncryptionAlgorithms[i] = ((TElSSHCipherSortHelper) Helpers.getItem(i)).FIndex;
        FSortedRevEncryptionAlgorithms[i] = ((TElSSHCipherSortHelper) Helpers.getItem(i)).FIndex;
        ((TElSSHCipherSortHelper) Helpers.getItem(i)).Free();
      }

      ((java.util.ArrayList) Helpers).clear();
      for (i = 0; i <= 18; i++) 
      {
        // MACs are checked with mode 0, and so are the public key algorithms below.
        if (getMACAlgorithm((short) i) && isSortAlgorithmSupported(this, SBSSHConstants.SSH2MacConversionTable[i], 0)) 
          Helpers.add(new TElSSHCipherSortHelper(i, FMACAlgorithmPriorities[i]));
      }

      Helpers.sort(new TSSHCipherSortFuncClass());
      {
        int[][] tmpref1 = new int[][]{ FSortedMacAlgorithms };
        SBUtils.setLength(tmpref1, Helpers.getCount());
        FSortedMacAlgorithms = tmpref1[0];
      }
      {
        int[][] tmpref1 = new int[][]{ FSortedRevMacAlgorithms };
        SBUtils.setLength(tmpref1, Helpers.getCount());
        FSortedRevMacAlgorithms = tmpref1[0];
      }
      for (i = 0; i <= ((Helpers.getCount() - 1) - (0)); i++) 
      {
        FSortedMacAlgorithms[i] = ((TElSSHCipherSortHelper) Helpers.getItem(i)).FIndex;
        FSortedRevMacAlgorithms[i] = ((TElSSHCipherSortHelper) Helpers.getItem(i)).FIndex;
        ((TElSSHCipherSortHelper) Helpers.getItem(i)).Free();
      }

      ((java.util.ArrayList) Helpers).clear();
      // Compression has no provider check, so every enabled index from 0 to 2 is kept.
      for (i = 0; i <= 2; i++) 
      {
        if (getCompressionAlgorithm((short) i)) 
          Helpers.add(new TElSSHCipherSortHelper(i, FCompressionAlgorithmPriorities[i]));
      }

      Helpers.sort(new TSSHCipherSortFuncClass());
      {
        int[][] tmpref1 = new int[][]{ FSortedCompressionAlgorithms };
        SBUtils.setLength(tmpref1, Helpers.getCount());
        FSortedCompressionAlgorithms = tmpref1[0];
      }
      {
        int[][] tmpref1 = new int[][]{ FSortedRevCompressionAlgorithms };
        SBUtils.setLength(tmpref1, Helpers.getCount());
        FSortedRevCompressionAlgorithms = tmpref1[0];
      }
      for (i = 0; i <= ((Helpers.getCount() - 1) - (0)); i++) 
      {
        FSortedCompressionAlgorithms[i] = ((TElSSHCipherSortHelper) Helpers.getItem(i)).FIndex;
        FSortedRevCompressionAlgorithms[i] = ((TElSSHCipherSortHelper) Helpers.getItem(i)).FIndex;
        ((TElSSHCipherSortHelper) Helpers.getItem(i)).Free();
      }

      ((java.util.ArrayList) Helpers).clear();
      // Key exchange also skips the provider check. With the constructor defaults only indices 0
      // to 3 are enabled, so this yields at most four entries.
      for (i = 0; i <= 19; i++) 
      {
        if (getKexAlgorithm((short) i)) 
          Helpers.add(new TElSSHCipherSortHelper(i, FKexAlgorithmPriorities[i]));
      }

      Helpers.sort(new TSSHCipherSortFuncClass());
      {
        int[][] tmpref1 = new int[][]{ FSortedKexAlgorithms };
        SBUtils.setLength(tmpref1, Helpers.getCount());
        FSortedKexAlgorithms = tmpref1[0];
      }
      for (i = 0; i <= ((Helpers.getCount() - 1) - (0)); i++) 
      {
        FSortedKexAlgorithms[i] = ((TElSSHCipherSortHelper) Helpers.getItem(i)).FIndex;
        ((TElSSHCipherSortHelper) Helpers.getItem(i)).Free();
      }

      ((java.util.ArrayList) Helpers).clear();
      for (i = 0; i <= 20; i++) 
      {
        if (getPublicKeyAlgorithm((short) i) && isSortAlgorithmSupported(this, SBSSHConstants.SSH2PublicKeyConversionTable[i], 0)) 
        {
          Helpers.add(new TElSSHCipherSortHelper(i, FPublicKeyAlgorithmPriorities[i]));
        }
      }

      Helpers.sort(new TSSHCipherSortFuncClass());
      {
        int[][] tmpref1 = new int[][]{ FSortedPublicKeyAlgorithms };
        SBUtils.setLength(tmpref1, Helpers.getCount());
        FSortedPublicKeyAlgorithms = tmpref1[0];
      }
      for (i = 0; i <= ((Helpers.getCount() - 1) - (0)); i++) 
      {
        FSortedPublicKeyAlgorithms[i] = ((TElSSHCipherSortHelper) Helpers.getItem(i)).FIndex;
        ((TElSSHCipherSortHelper) Helpers.getItem(i)).Free();
      }

      ((java.util.ArrayList) Helpers).clear();
    }
    finally
    {
      {
        // The helper list itself is freed even if a provider check or the sort throws.
        Object[] helpersRef = new Object[]{ Helpers };
        SBUtils.freeAndNil(helpersRef);
        Helpers = (ArrayList) (helpersRef[0]);
      }
    }
  }


  /**
   * Static, so the instance is passed explicitly. It asks the instance's provider manager, or the
   * library default when none is set, whether algorithm Alg is available in Mode.
   */
  public static final boolean isSortAlgorithmSupported(TElSSHClass self, int Alg, int Mode) 
  {
    boolean result = false;
    if (self.FCryptoProviderManager != null) 
      result = self.FCryptoProviderManager.isAlgorithmSupported(Alg, Mode);
    else 
      result = SBCryptoProvManager.defaultCryptoProviderManager().isAlgorithmSupported(Alg, Mode);
    return result;
  }


  /**
   * Builds an unpadded cipher for a negotiated index from 0 to 36. Several indices share one
   * constant and mode, for example 2, 3 and 4 (CBC) or 21, 22 and 23 (CTR). An index without a
   * case, such as 14, gives null. If creation throws, defaultExceptionHandler decides whether to
   * rethrow; otherwise null is returned, so callers must check the result.
   */
  protected final TElSymmetricCrypto ssh2GetSymmetricCrypto(int Algorithm) 
  {
    TElSymmetricCrypto result = null;
    TElSymmetricCryptoFactory Factory = null;
    Factory = new TElSymmetricCryptoFactory();
    try
    {
      Factory.setCryptoProviderManager(FCryptoProviderManager);
      try
      {
        switch (Algorithm)
        {
          // CBC indices 0 to 13 and CTR indices 16 to 28 reuse the same constants in the other
          // mode. For example, 0 and 19 both use 28675.
          case 0:
          {
            result = Factory.createInstance(28675, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          case 1:
          {
            result = Factory.createInstance(28688, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          case 2:
          case 3:
          case 4:
          {
            result = Factory.createInstance(28689, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          case 5:
          {
            result = Factory.createInstance(28679, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          case 6:
          {
            result = Factory.createInstance(28678, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          case 7:
          {
            result = Factory.createInstance(28677, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          case 8:
          case 9:
          case 10:
          {
            result = Factory.createInstance(28693, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          // Index 11 uses the factory with the default mode and no keystream skip, unlike indices
          // 29 and 30, which build the same constant themselves.
          case 11:
          {
            result = Factory.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
            break;
          }
          case 12:
          {
            result = Factory.createInstance(28692, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          case 13:
          {
            result = Factory.createInstance(28691, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          case 15:
          {
            result = Factory.createInstance(28674, TSBSymmetricCryptoMode.cmCBC);
            break;
          }
          case 16:
          {
            result = Factory.createInstance(28677, TSBSymmetricCryptoMode.cmCTR);
            break;
          }
          case 17:
          {
            result = Factory.createInstance(28678, TSBSymmetricCryptoMode.cmCTR);
            break;
          }
          case 18:
          {
            result = Factory.createInstance(28679, TSBSymmetricCryptoMode.cmCTR);
            break;
          }
          case 19:
          {
            result = Factory.createInstance(28675, TSBSymmetricCryptoMode.cmCTR);
            break;
          }
          case 20:
          {
            result = Factory.createInstance(28688, TSBSymmetricCryptoMode.cmCTR);
            break;
          }
          case 21:
          case 22:
          case 23:
          {
            result = Factory.createInstance(28689, TSBSymmetricCryptoMode.cmCTR);
            break;
          }
          case 24:
          case 25:
          case 26:
          {
            result = Factory.createInstance(28693, TSBSymmetricCryptoMode.cmCTR);
            break;
          }
          case 27:
          {
            result = Factory.createInstance(28692, TSBSymmetricCryptoMode.cmCTR);
            break;
          }
          case 28:
          {
            result = Factory.createInstance(28691, TSBSymmetricCryptoMode.cmCTR);
            break;
          }
          // These two indices construct TElRC4SymmetricCrypto directly instead of going through
          // the factory, and they are the only entries that set a keystream skip.
          case 29:
          case 30:
          {
            // RC4 with the first 1536 keystream bytes dropped
            result = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
            ((TElRC4SymmetricCrypto)(result)).setSkipKeystreamBytes(1536);
            break;
          }
          // GCM entries fix a 16-byte tag. Indices 31 and 33 share one constant, and 32 and 34
          // share another.
          case 31:
          case 33:
          {
            result = Factory.createInstance(28677, TSBSymmetricCryptoMode.cmGCM);
            result.setTagSize(16);
            break;
          }
          case 32:
          case 34:
          {
            result = Factory.createInstance(28679, TSBSymmetricCryptoMode.cmGCM);
            result.setTagSize(16);
            break;
          }
          // These indices pass a second constant to createInstance alongside the cipher constant,
          // and they fix a 16-byte tag.
          case 35:
          case 36:
          {
            result = Factory.createInstance(28708, 29462, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
            result.setTagSize(16);
            break;
          }
          default:
          {
            result = null;
            break;
          }
        }
        // Padding is switched off for every instance that was created; the settings made per index
        // above are kept.
        if (result != null) 
          result.setPadding(TSBSymmetricCipherPadding.cpNone);
      }
      finally
      {
        {
          Object[] factoryRef = new Object[]{ Factory };
          SBUtils.freeAndNil(factoryRef);
          Factory = (TElSymmetricCryptoFactory) (factoryRef[0]);
        }
      }
    }
    catch (Exception e)
    {
      // When the handler returns false, the exception is swallowed and failure is reported as
      // null.
      if (SBUtils.defaultExceptionHandler(e))
        throw e;
      result = null;
    }
    return result;
  }


  /**
   * Creates an instance with the same cipher constant and AEAD mode as indices 35 and 36, but
   * without their second constant. It uses a 16-byte tag and no padding. Failures follow the same
   * handler-or-null rule as ssh2GetSymmetricCrypto.
   */
  protected final TElSymmetricCrypto ssh2GetChaCha20SymmetricCrypto() 
  {
    TElSymmetricCrypto result = null;
    TElSymmetricCryptoFactory Factory = null;
    Factory = new TElSymmetricCryptoFactory();
    try
    {
      Factory.setCryptoProviderManager(FCryptoProviderManager);
      try
      {
        result = Factory.createInstance(28708, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
        result.setTagSize(16);
        if (result != null) 
          result.setPadding(TSBSymmetricCipherPadding.cpNone);
      }
      finally
      {
        {
          Object[] factoryRef = new Object[]{ Factory };
          SBUtils.freeAndNil(factoryRef);
          Factory = (TElSymmetricCryptoFactory) (factoryRef[0]);
        }
      }
    }
    catch (Exception e)
    {
      if (SBUtils.defaultExceptionHandler(e))
        throw e;
      result = null;
    }
    return result;
  }


  /**
   * Maps a negotiated MAC index from 0 to 18 to the constant used to build the MAC. Some indices
   * share a value, for example 0 and 1, or 8, 9 and 14. Index 18 maps to the same constant that
   * cipher indices 35 and 36 pass as their second argument. Indices without a case, namely 4, 16
   * and 17 within that range, yield 0x7FFF.
   */
  protected final int ssh2GetHMACAlgorithmConstant(int Algorithm) 
  {
    int result = 0;
    switch (Algorithm)
    {
      case 0:
      case 1:
      {
        result = 29441;
        break;
      }
      case 2:
      case 3:
      {
        result = 29446;
        break;
      }
      case 5:
      case 6:
      case 7:
      {
        result = 29447;
        break;
      }
      case 8:
      case 9:
      {
        result = 29443;
        break;
      }
      case 10:
      {
        result = 29456;
        break;
      }
      case 11:
      {
        result = 29457;
        break;
      }
      case 12:
      {
        result = 29458;
        break;
      }
      case 13:
      {
        result = 29459;
        break;
      }
      case 14:
      {
        result = 29443;
        break;
      }
      case 15:
      {
        result = 29445;
        break;
      }
      case 18:
      {
        result = 29462;
        break;
      }
      default:
      {
        result = 0x7FFF;
        break;
      }
    }
    return result;
  }



  /**
   * A non-empty name creates the converter pair on first use and fixes its local side to unicode;
   * the remote side of both converters is then pointed at Value, and later names only retarget
   * them. A null or empty name frees both converters and clears FRemoteCharset, so encodeString
   * and decodeString then pass null converters.
   */
  public final void setRemoteCharset(String Value) 
  {
    if (((Value == null) ? 0 : Value.length()) != 0) 
    {
      // The two converters are always created together and freed together, so testing one of them
      // covers both.
      if (FRemoteEncodingToLocal == null) 
      {
        FRemoteEncodingToLocal = new TPlConverter();
        FRemoteEncodingFromLocal = new TPlConverter();
        FRemoteEncodingToLocal.setDstCharsetName("unicode");
        FRemoteEncodingFromLocal.setSrcCharsetName("unicode");
      }

      FRemoteCharset = Value;
      FRemoteEncodingToLocal.setSrcCharsetName(Value);
      FRemoteEncodingFromLocal.setDstCharsetName(Value);
    }
    else 
    {
      if (FRemoteEncodingToLocal != null) 
      {
        {
          Object[] remoteEncodingToLocalRef = new Object[]{ FRemoteEncodingToLocal };
          SBUtils.freeAndNil(remoteEncodingToLocalRef);
          FRemoteEncodingToLocal = (TPlConverter) (remoteEncodingToLocalRef[0]);
        }
        {
          Object[] remoteEncodingFromLocalRef = new Object[]{ FRemoteEncodingFromLocal };
          SBUtils.freeAndNil(remoteEncodingFromLocalRef);
          FRemoteEncodingFromLocal = (TPlConverter) (remoteEncodingFromLocalRef[0]);
        }
      }

      FRemoteCharset = "";
    }

  }


  public TElSSHTunnelList getTunnelList() 
  {
    TElSSHTunnelList result = null;
    result = FTunnelList;
    return result;
  }


  /**
   * Stores the list and points its FSSHClass back at this object. Passing null only clears the
   * field and leaves any earlier list untouched.
   */
  public void setTunnelList(TElSSHTunnelList Value) 
  {
    FTunnelList = Value;
    if (FTunnelList != null) 
      FTunnelList.FSSHClass = this;
  }


  public final TElSSHCustomKeyStorage getKeyStorage() 
  {
    TElSSHCustomKeyStorage result = null;
    result = FKeyStorage;
    return result;
  }


  public final void setKeyStorage(TElSSHCustomKeyStorage Storage) 
  {
    FKeyStorage = Storage;
  }


  /**
   * Plain reference assignment; an equal reference is skipped.
   */
  public void setTrustedKeys(TElSSHCustomKeyStorage Value) 
  {
    if (FTrustedKeys != Value) 
    {
      FTrustedKeys = Value;
    }

  }


  public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value) 
  {
    FCryptoProviderManager = Value;
  }


  /**
   * The index is widened as unsigned with & 0xffff, so a negative short such as -1 becomes 65535
   * and fails the array bound check instead of being treated as small. Valid cipher indices are 0
   * to 36. The same widening applies to every flag and priority accessor below.
   */
  public final boolean getEncryptionAlgorithm(short Index) 
  {
    boolean result = false;
    result = FEncryptionAlgorithms[Index & 0xffff];
    return result;
  }


  public final boolean getCompressionAlgorithm(short Index) 
  {
    boolean result = false;
    result = FCompressionAlgorithms[Index & 0xffff];
    return result;
  }


  public final boolean getMACAlgorithm(short Index) 
  {
    boolean result = false;
    result = FMACAlgorithms[Index & 0xffff];
    return result;
  }


  public final void setEncryptionAlgorithm(short Index, boolean Value) 
  {
    FEncryptionAlgorithms[Index & 0xffff] = Value;
  }


  public final void setCompressionAlgorithm(short Index, boolean Value) 
  {
    FCompressionAlgorithms[Index & 0xffff] = Value;
  }


  public final void setMACAlgorithm(short Index, boolean Value) 
  {
    FMACAlgorithms[Index & 0xffff] = Value;
  }


  /**
   * With an index this returns whether that key exchange algorithm is enabled. The overload
   * without an index returns the negotiated FKexAlgorithm.
   */
  public final boolean getKexAlgorithm(short Index) 
  {
    boolean result = false;
    result = FKexAlgorithms[Index & 0xffff];
    return result;
  }


  public final short getKexAlgorithm() 
  {
    short result = 0;
    result = FKexAlgorithm;
    return result;
  }


  public final void setKexAlgorithm(short Index, boolean Value) 
  {
    FKexAlgorithms[Index & 0xffff] = Value;
  }


  /**
   * With an index this returns an enable flag. Without an index it returns the negotiated
   * FPublicKeyAlgorithm.
   */
  public final boolean getPublicKeyAlgorithm(short Index) 
  {
    boolean result = false;
    result = FPublicKeyAlgorithms[Index & 0xffff];
    return result;
  }


  public final short getPublicKeyAlgorithm() 
  {
    short result = 0;
    result = FPublicKeyAlgorithm;
    return result;
  }


  public final void setPublicKeyAlgorithm(short Index, boolean Value) 
  {
    FPublicKeyAlgorithms[Index & 0xffff] = Value;
  }


  /**
   * Priority accessors for each family. The plural-named wrappers further down forward to these,
   * so both names reach the same arrays.
   */
  public final int getEncryptionAlgorithmPriority(short Index) 
  {
    int result = 0;
    result = FEncryptionAlgorithmPriorities[Index & 0xffff];
    return result;
  }


  public final int getCompressionAlgorithmPriority(short Index) 
  {
    int result = 0;
    result = FCompressionAlgorithmPriorities[Index & 0xffff];
    return result;
  }


  public final int getMACAlgorithmPriority(short Index) 
  {
    int result = 0;
    result = FMACAlgorithmPriorities[Index & 0xffff];
    return result;
  }


  public final void setEncryptionAlgorithmPriority(short Index, int Value) 
  {
    FEncryptionAlgorithmPriorities[Index & 0xffff] = Value;
  }


  public final void setCompressionAlgorithmPriority(short Index, int Value) 
  {
    FCompressionAlgorithmPriorities[Index & 0xffff] = Value;
  }


  public final void setMACAlgorithmPriority(short Index, int Value) 
  {
    FMACAlgorithmPriorities[Index & 0xffff] = Value;
  }


  public final int getKexAlgorithmPriority(short Index) 
  {
    int result = 0;
    result = FKexAlgorithmPriorities[Index & 0xffff];
    return result;
  }


  public final void setKexAlgorithmPriority(short Index, int Value) 
  {
    FKexAlgorithmPriorities[Index & 0xffff] = Value;
  }


  public final int getPublicKeyAlgorithmPriority(short Index) 
  {
    int result = 0;
    result = FPublicKeyAlgorithmPriorities[Index & 0xffff];
    return result;
  }


  public final void setPublicKeyAlgorithmPriority(short Index, int Value) 
  {
    FPublicKeyAlgorithmPriorities[Index & 0xffff] = Value;
  }


  public final TElSSHClass getControl() 
  {
    TElSSHClass result = null;
    result = this;
    return result;
  }


  /**
   * Adds a handler at most once, using indexOf to detect it. Only on the first add is the handler
   * pointed back at this object.
   */
  public final void addAuthHandler(TElSSHAuthHandler Handler) 
  {
    if (((java.util.ArrayList) FAuthHandlers).indexOf(Handler) == -1) 
    {
      FAuthHandlers.add(Handler);
      Handler.setSSHClass(this);
    }
  }


  /**
   * Removes the handler from the list. The back-reference that addAuthHandler set on the handler
   * is left as it was.
   */
  public final void removeAuthHandler(TElSSHAuthHandler Handler) 
  {
    ((java.util.ArrayList) FAuthHandlers).remove(Handler);
  }


  /**
   * Returns null for any index at or beyond the count, so callers can step upward through the
   * indices until they get null.
   */
  public final TElSSHAuthHandler getAuthHandler(int index) 
  {
    TElSSHAuthHandler result = null;
    if (FAuthHandlers.getCount() <= index) 
      result = null;
    else 
      result = ((TElSSHAuthHandler)(FAuthHandlers.getItem(index)));
    return result;
  }


  /**
   * Overridable; the base version does nothing.
   */
  protected void sendTerminalResize(int RemoteChannel, int Cols, int Rows, int Width, int Height) 
  {
    ;
  }


  /**
   * Frees every unlocked connection, and detaches locked ones from their tunnel without freeing
   * them. Removing an entry shifts the rest down, so i advances only past locked entries, which
   * stay in FChannels with the dirty flag set. Example: for [A locked, B, C], A is marked and i
   * becomes 1; then B and C are each removed at index 1, leaving [A].
   */
  protected final void clearChannels() 
  {
    int i = 0;
    TElSSHTunnelConnection Conn = null;
    i = 0;
    while (FChannels.getCount() > i)
    {
      Conn = ((TElSSHTunnelConnection)(FChannels.getItem(i)));
      if (Conn == null) continue;
      if (!Conn.FLockFlag) 
      {
        // The connection is removed from the channel list and from its tunnel's list before it is
        // freed, so neither list holds a freed object.
        FChannels.removeAt(i);
        if (Conn.getTunnel() != null) 
          ((java.util.ArrayList) Conn.getTunnel().FConnections).remove(Conn);
        {
          Object[] connRef = new Object[]{ Conn };
          SBUtils.freeAndNil(connRef);
          Conn = (TElSSHTunnelConnection) (connRef[0]);
        }
      }
      else 
      {
        // A locked entry stays in FChannels but leaves its tunnel's connection list.
        Conn.FDirtyFlag = true;
        if (Conn.getTunnel() != null) 
          ((java.util.ArrayList) Conn.getTunnel().FConnections).remove(Conn);
        i++;
      }

    }

  }


  /**
   * Tunnel operations that each subclass implements; nothing in this class calls them.
   */
  protected abstract void closeTunnel(TElSSHTunnelConnection tunnel, boolean waitForReply);

  protected abstract void connectTunnel(TElCustomSSHTunnel tunnel, TObject param, TElCustomSSHTunnelParams tunnelParams);

  protected abstract void cancelTunnel(TElCustomSSHTunnel tunnel);

  protected abstract void sendTunnelData(int remoteChannel, byte[] data, int offset, int size);

  protected abstract void sendTunnelSignal(int remoteChannel, byte[] signal);

  protected abstract void sendTunnelEOF(int remoteChannel);

  protected void doCloseConnection() 
  {
    // Cleared first, so getActive already reports false while channels are torn down and while the
    // handler runs.
    FActive = false;
    clearChannels();
    if (FInputCrypto != null) 
    {
      {
        Object[] inputCryptoRef = new Object[]{ FInputCrypto };
        SBUtils.freeAndNil(inputCryptoRef);
        FInputCrypto = (TElSymmetricCrypto) (inputCryptoRef[0]);
      }
    }

    if (FOutputCrypto != null) 
    {
      {
        Object[] outputCryptoRef = new Object[]{ FOutputCrypto };
        SBUtils.freeAndNil(outputCryptoRef);
        FOutputCrypto = (TElSymmetricCrypto) (outputCryptoRef[0]);
      }
    }

    if (FInputKeyMaterial != null) 
    {
      {
        Object[] inputKeyMaterialRef = new Object[]{ FInputKeyMaterial };
        SBUtils.freeAndNil(inputKeyMaterialRef);
        FInputKeyMaterial = (TElSymmetricKeyMaterial) (inputKeyMaterialRef[0]);
      }
    }

    if (FOutputKeyMaterial != null) 
    {
      {
        Object[] outputKeyMaterialRef = new Object[]{ FOutputKeyMaterial };
        SBUtils.freeAndNil(outputKeyMaterialRef);
        FOutputKeyMaterial = (TElSymmetricKeyMaterial) (outputKeyMaterialRef[0]);
      }
    }

    if (FInputCrypto1 != null) 
    {
      {
        Object[] inputCrypto1Ref = new Object[]{ FInputCrypto1 };
        SBUtils.freeAndNil(inputCrypto1Ref);
        FInputCrypto1 = (TElSymmetricCrypto) (inputCrypto1Ref[0]);
      }
    }

    if (FOutputCrypto1 != null) 
    {
      {
        Object[] outputCrypto1Ref = new Object[]{ FOutputCrypto1 };
        SBUtils.freeAndNil(outputCrypto1Ref);
        FOutputCrypto1 = (TElSymmetricCrypto) (outputCrypto1Ref[0]);
      }
    }

    if (FInputKeyMaterial1 != null) 
    {
      {
        Object[] inputKeyMaterial1Ref = new Object[]{ FInputKeyMaterial1 };
        SBUtils.freeAndNil(inputKeyMaterial1Ref);
        FInputKeyMaterial1 = (TElSymmetricKeyMaterial) (inputKeyMaterial1Ref[0]);
      }
    }

    if (FOutputKeyMaterial1 != null) 
    {
      {
        Object[] outputKeyMaterial1Ref = new Object[]{ FOutputKeyMaterial1 };
        SBUtils.freeAndNil(outputKeyMaterial1Ref);
        FOutputKeyMaterial1 = (TElSymmetricKeyMaterial) (outputKeyMaterial1Ref[0]);
      }
    }

    // The handler fires only after every cipher has been freed.
    if (FOnCloseConnection.method.code != null) 
      FOnCloseConnection.invoke(this);
  }


  /**
   * FActive is set before OnOpenConnection fires, so the handler sees an active object.
   */
  protected void doOpenConnection() 
  {
    FActive = true;
    if (FOnOpenConnection.method.code != null) 
      FOnOpenConnection.invoke(this);
  }


  protected final void doCiphersNegotiated() 
  {
    if (FOnCiphersNegotiated.method.code != null) 
      FOnCiphersNegotiated.invoke(this);
  }


  /**
   * Copies exactly Size bytes into a fresh array, so the OnSend handler never sees the rest of
   * Buffer. Size counts toward FTotalBytesSent whether or not a handler is assigned. The copy is
   * released in finally, even if the handler throws.
   */
  protected final void doSend(byte[] Buffer, int Size) 
  {
    byte[] Buf = new byte[0];
    try
    {
      {
        byte[][] tmpref1 = new byte[][]{ Buf };
        SBUtils.setLength(tmpref1, Size);
        Buf = tmpref1[0];
      }
      SBUtils.sbMove(Buffer, 0, Buf, 0, Size);
      if (FOnSend.method.code != null) 
        FOnSend.invoke(this, Buf);
      FTotalBytesSent = FTotalBytesSent + Size;
    }
    finally
    {
      {
        byte[][] tmpref1 = new byte[][]{ Buf };
        SBUtils.releaseArray(tmpref1);
        Buf = tmpref1[0];
      }
    }
  }


  /**
   * Fills Buffer[0] with up to MaxSize bytes and reports the count in Written, which starts at 0.
   * Spooled bytes come first; the handler is asked only when FInSpool is empty. Example: with 10
   * spooled bytes and MaxSize 4, Written becomes 4, bytes 4 to 9 move to the front, FInSpool
   * shrinks to 6, and no handler runs.
   */
  protected final void doReceive(byte[][] Buffer, int MaxSize, TSBInteger Written) 
  {
    TSBInteger.assign(0).fpcDeepCopy(Written);
    if (((FInSpool != null) ? (FInSpool.length) : 0) <= 0) 
    {
      if (FOnReceive.method.code != null) 
      {
        FOnReceive.invoke(this, Buffer[0], MaxSize, Written);
        // Only a positive count from the handler is added to FTotalBytesReceived.
        if (TSBInteger.greater(Written, 0)) 
          FTotalBytesReceived = FTotalBytesReceived + TSBInteger.assign(Written);
      }
    }
    else 
    {
      TSBInteger.assign(SBUtils.min(((FInSpool != null) ? (FInSpool.length) : 0), MaxSize)).fpcDeepCopy(Written);
      SBUtils.sbMove(FInSpool, 0, Buffer[0], 0, TSBInteger.assign(Written));
      // The unread tail moves to offset 0 before the length is cut, so the next call starts at the
      // oldest unread byte.
      SBUtils.sbMove(FInSpool, TSBInteger.assign(Written), FInSpool, 0, TSBInteger.assign(TSBInteger.minus(((FInSpool != null) ? (FInSpool.length) : 0), Written)));
      {
        byte[][] tmpref1 = new byte[][]{ FInSpool };
        SBUtils.setLength(tmpref1, TSBInteger.assign(TSBInteger.minus(((FInSpool != null) ? (FInSpool.length) : 0), Written)));
        FInSpool = tmpref1[0];
      }
    }

  }


  protected final void doDataDebug(byte[] Buffer) 
  {
    if (FOnDataDebug.method.code != null) 
      FOnDataDebug.invoke(this, Buffer);
  }


  /**
   * The code is stored before notifying, so FLastError is set even when no handler is assigned.
   */
  protected final void doError(int ErrorCode) 
  {
    FLastError = ErrorCode;
    if (FOnError.method.code != null) 
      FOnError.invoke(this, ErrorCode);
  }


  protected final void doAuthenticationFailed(int AuthType) 
  {
    if (FOnAuthenticationFailed.method.code != null) 
      FOnAuthenticationFailed.invoke(this, AuthType);
  }


  protected final void doAuthenticationStart(int AuthTypes) 
  {
    if (FOnAuthenticationStart.method.code != null) 
      FOnAuthenticationStart.invoke(this, AuthTypes);
  }


  protected final void doAuthenticationAttempt(int AuthType, TObject AuthParam) 
  {
    if (FOnAuthenticationAttempt.method.code != null) 
      FOnAuthenticationAttempt.invoke(this, AuthType, AuthParam);
  }


  /**
   * Copies Key into FServerKey, then decides Validate. A key found in FTrustedKeys is accepted at
   * once, without raising OnKeyValidate. Otherwise an assigned handler decides. With no handler
   * and no trusted-key storage, an EElSSHError is thrown. With storage present but no match and no
   * handler, Validate stays false.
   */
  protected final void doKeyValidate(TElSSHKey Key, TSBBoolean Validate) 
  {
    // The wrapper lets Key.copy write into the object held by FServerKey and hands back the
    // resulting reference, which then replaces the field.
    TSBObject P = new TSBObject();
    TSBObject.assign(FServerKey).fpcDeepCopy(P);
    Key.copy(P);
    FServerKey = (TElSSHKey) P.value;
    if (FTrustedKeys != null) 
    {
      // Validate is overwritten even on a miss, so a true passed in by the caller does not survive
      // a failed lookup.
      TSBBoolean.assign(FTrustedKeys.indexOf(Key) >= 0).fpcDeepCopy(Validate);
      if (TSBBoolean.assign(Validate)) 
        return;
    }

    if (FOnKeyValidate.method.code != null) 
      FOnKeyValidate.invoke(this, Key, Validate);
    else if (FTrustedKeys == null) 
      throw new EElSSHError("Key validation handler is not assigned. Please handle the OnKeyValidate event and implement proper key validation code there.");
  }


  protected void doTunnelOpen(TElSSHTunnelConnection Connection) 
  {
    ;
  }


  protected void doTunnelError(TElCustomSSHTunnel Tunnel, int Error, TObject Data) 
  {
    Tunnel.doError(Error, Data);
  }



  public String getUserName() 
  {
    String result = "";
    result = FUserName;
    return result;
  }


  public void setUserName(String Value) 
  {
    FUserName = Value;
  }


  public String getPassword() 
  {
    String result = "";
    result = FPassword;
    return result;
  }


  public void setPassword(String Value) 
  {
    FPassword = Value;
  }


  public TElSSHCustomKeyStorage getTrustedKeys() 
  {
    TElSSHCustomKeyStorage result = null;
    result = FTrustedKeys;
    return result;
  }


  public TElSSHKey getServerKey() 
  {
    TElSSHKey result = null;
    result = FServerKey;
    return result;
  }


  /**
   * The getter returns a copy of the stored handler, so changing the returned object leaves the
   * stored one unchanged.
   */
  public TSSHKeyValidateEvent getOnKeyValidate() 
  {
    TSSHKeyValidateEvent result = new TSSHKeyValidateEvent();
    FOnKeyValidate.fpcDeepCopy(result);
    return result;
  }


  /**
   * Copies Value into the existing field instead of replacing the field, so FOnKeyValidate stays
   * non-null. Value itself must not be null, because the copy is called on it. The other event
   * setters follow the same pattern.
   */
  public void setOnKeyValidate(TSSHKeyValidateEvent Value) 
  {
    Value.fpcDeepCopy(FOnKeyValidate);
  }


  public TNotifyEvent getOnAuthenticationSuccess() 
  {
    TNotifyEvent result = new TNotifyEvent();
    FOnAuthenticationSuccess.fpcDeepCopy(result);
    return result;
  }


  public void setOnAuthenticationSuccess(TNotifyEvent Value) 
  {
    Value.fpcDeepCopy(FOnAuthenticationSuccess);
  }


  public TSSHAuthenticationFailedEvent getOnAuthenticationFailed() 
  {
    TSSHAuthenticationFailedEvent result = new TSSHAuthenticationFailedEvent();
    FOnAuthenticationFailed.fpcDeepCopy(result);
    return result;
  }


  public void setOnAuthenticationFailed(TSSHAuthenticationFailedEvent Value) 
  {
    Value.fpcDeepCopy(FOnAuthenticationFailed);
  }


  public TSSHAuthenticationKeyboardEvent getOnAuthenticationKeyboard() 
  {
    TSSHAuthenticationKeyboardEvent result = new TSSHAuthenticationKeyboardEvent();
    FOnAuthenticationKeyboard.fpcDeepCopy(result);
    return result;
  }


  public void setOnAuthenticationKeyboard(TSSHAuthenticationKeyboardEvent Value) 
  {
    Value.fpcDeepCopy(FOnAuthenticationKeyboard);
  }


  public TSSHAuthenticationStartEvent getOnAuthenticationStart() 
  {
    TSSHAuthenticationStartEvent result = new TSSHAuthenticationStartEvent();
    FOnAuthenticationStart.fpcDeepCopy(result);
    return result;
  }


  public void setOnAuthenticationStart(TSSHAuthenticationStartEvent Value) 
  {
    Value.fpcDeepCopy(FOnAuthenticationStart);
  }


  public TSSHAuthenticationAttemptEvent getOnAuthenticationAttempt() 
  {
    TSSHAuthenticationAttemptEvent result = new TSSHAuthenticationAttemptEvent();
    FOnAuthenticationAttempt.fpcDeepCopy(result);
    return result;
  }


  public void setOnAuthenticationAttempt(TSSHAuthenticationAttemptEvent Value) 
  {
    Value.fpcDeepCopy(FOnAuthenticationAttempt);
  }


  public TSSHBannerEvent getOnBanner() 
  {
    TSSHBannerEvent result = new TSSHBannerEvent();
    FOnBanner.fpcDeepCopy(result);
    return result;
  }


  public void setOnBanner(TSSHBannerEvent Value) 
  {
    Value.fpcDeepCopy(FOnBanner);
  }


  /**
   * Allocates every event wrapper, array, parameter block and buffer before any use, and enables
   * most algorithms. It then applies the default priority template. That call must come last,
   * because it writes into the priority arrays created here.
   */
  public TElSSHClass() 
  {
    super();
    int index = 0;
    FOnSend = new TSSHSendEvent();
    FOnReceive = new TSSHReceiveEvent();
    FOnOpenConnection = new TSSHOpenConnectionEvent();
    FOnCloseConnection = new TSSHCloseConnectionEvent();
    FOnDataDebug = new TSSHDataEvent();
    FOnError = new TSSHErrorEvent();
    FOnKeyValidate = new TSSHKeyValidateEvent();
    FOnAuthenticationSuccess = new TNotifyEvent();
    FOnAuthenticationFailed = new TSSHAuthenticationFailedEvent();
    FOnAuthenticationKeyboard = new TSSHAuthenticationKeyboardEvent();
    FOnAuthenticationStart = new TSSHAuthenticationStartEvent();
    FOnAuthenticationAttempt = new TSSHAuthenticationAttemptEvent();
    FOnBanner = new TSSHBannerEvent();
    FOnCiphersNegotiated = new TNotifyEvent();
    FOnKexInitReceived = new TSSHKexInitReceivedEvent();
    // Array sizes set here are relied on throughout the class: 37 ciphers, 3 compression, 19 MAC,
    // 20 key exchange and 21 public key algorithms.
    FClientCookie = new byte[16];
    FServerCookie = new byte[16];
    FEncryptionAlgorithms = new boolean[37];
    FCompressionAlgorithms = new boolean[3];
    FMACAlgorithms = new boolean[19];
    FKexAlgorithms = new boolean[20];
    FPublicKeyAlgorithms = new boolean[21];
    FEncryptionAlgorithmPriorities = new int[37];
    FCompressionAlgorithmPriorities = new int[3];
    FMACAlgorithmPriorities = new int[19];
    FKexAlgorithmPriorities = new int[20];
    FPublicKeyAlgorithmPriorities = new int[21];
    FDHParams= new TDHParams();
    FECDHParams= new TECDHParams();
    FC25519Params= new TC25519Params();
    FHandshakeParams= new THandshakeParams();
    FSSH2Params= new TSSH2Params();
    FSSH2CompressionCtx= new TZlibContext();
    FSSH2DecompressionCtx= new TZlibContext();
    FInBuffer = SBSSHCommon.sshMemoryManager().getArray(263168);
    FRecvBuffer = SBSSHCommon.sshMemoryManager().getArray(263168);
    FOutBuffer = SBSSHCommon.sshMemoryManager().getArray(132072);
    FInBufferIndex = 0;
    FSoftwareName = "ObnoRix 15.1.301.0";
    {
      // Each big-integer slot of FDHParams is created here and destroyed in Destroy.
      TLInt[] PASSBYREFTEMP1 = new TLInt[]{FDHParams.P}; 
      SBMath.lCreate(PASSBYREFTEMP1);
      FDHParams.P = PASSBYREFTEMP1[0];
    }
    {
      TLInt[] PASSBYREFTEMP1 = new TLInt[]{FDHParams.G}; 
      SBMath.lCreate(PASSBYREFTEMP1);
      FDHParams.G = PASSBYREFTEMP1[0];
    }
    {
      TLInt[] PASSBYREFTEMP1 = new TLInt[]{FDHParams.X}; 
      SBMath.lCreate(PASSBYREFTEMP1);
      FDHParams.X = PASSBYREFTEMP1[0];
    }
    {
      TLInt[] PASSBYREFTEMP1 = new TLInt[]{FDHParams.E}; 
      SBMath.lCreate(PASSBYREFTEMP1);
      FDHParams.E = PASSBYREFTEMP1[0];
    }
    {
      TLInt[] PASSBYREFTEMP1 = new TLInt[]{FDHParams.Q}; 
      SBMath.lCreate(PASSBYREFTEMP1);
      FDHParams.Q = PASSBYREFTEMP1[0];
    }
    {
      TLInt[] PASSBYREFTEMP1 = new TLInt[]{FDHParams.K}; 
      SBMath.lCreate(PASSBYREFTEMP1);
      FDHParams.K = PASSBYREFTEMP1[0];
    }
    // Every cipher starts enabled with priority 0, apart from the three indices switched off just
    // below.
    for (index = 0; index <= 36; index++) 
    {
      FEncryptionAlgorithms[index] = true;
      FEncryptionAlgorithmPriorities[index] = 0;
    }

    // RC4-based ciphers remain available but must be enabled explicitly
    FEncryptionAlgorithms[11] = false;
    FEncryptionAlgorithms[29] = false;
    FEncryptionAlgorithms[30] = false;

    for (index = 0; index <= 2; index++) 
    {
      FCompressionAlgorithms[index] = true;
      FCompressionAlgorithmPriorities[index] = 0;
    }

    for (index = 0; index <= 18; index++) 
    {
      FMACAlgorithms[index] = true;
      FMACAlgorithmPriorities[index] = 0;
    }

    for (index = 0; index <= 20; index++) 
    {
      FPublicKeyAlgorithms[index] = true;
      FPublicKeyAlgorithmPriorities[index] = 0;
    }

    // Only key exchange indices 0 to 3 are enabled. Indices 4 to 19 keep Java's default of false
    // and priority 0 until a setter changes them.
    for (index = 0; index <= 3; index++) 
    {
      FKexAlgorithms[index] = true;
      FKexAlgorithmPriorities[index] = 0;
    }

    FCompressionLevel = 6;
    FUseCompression = false;
    FTunnelList = null;
    FVersions = 3;
    FChannels = new ArrayList();
    FAuthHandlers = new ArrayList();
    FLastChannelIndex = 0;
    FLastTunnelIndex = -1;
    FCurrentRSAAuth = 0;
    FActive = false;
    FAuthenticationTypes = 4;
    FCloseIfNoActiveTunnels = true;
    FSharedResource = new TElSharedResource();
    {
      String[] tmpref1 = new String[]{ FClientHostName };
      SBUtils.setLength(tmpref1, 0);
      FClientHostName = tmpref1[0];
    }
    {
      String[] tmpref1 = new String[]{ FClientUserName };
      SBUtils.setLength(tmpref1, 0);
      FClientUserName = tmpref1[0];
    }
    {
      String[] tmpref1 = new String[]{ FPassword };
      SBUtils.setLength(tmpref1, 0);
      FPassword = tmpref1[0];
    }
    {
      String[] tmpref1 = new String[]{ FUserName };
      SBUtils.setLength(tmpref1, 0);
      FUserName = tmpref1[0];
    }
    FInputCrypto = null;
    FInputKeyMaterial = null;
    FOutputCrypto = null;
    FOutputKeyMaterial = null;
    FInputCrypto1 = null;
    FInputKeyMaterial1 = null;
    FOutputCrypto1 = null;
    FOutputKeyMaterial1 = null;
    // Text defaults to UTF-8 encoding with no remote charset converters.
    FUseUTF8 = true;
    FRemoteCharset = "";
    FRemoteEncodingToLocal = null;
    FRemoteEncodingFromLocal = null;
    // A key object exists from the start, so doKeyValidate always has an object to copy into.
    FServerKey = new TElSSHKey();
    FTotalBytesSent = 0;
    FTotalBytesReceived = 0;
    FKexActive = false;
    FObfuscateHandshake = false;
    FObfuscatePackets = false;
    FObfuscationPassword = "";
    FObfuscationInputCrypto = null;
    FObfuscationInputKey = null;
    FObfuscationOutputCrypto = null;
    FObfuscationOutputKey = null;
    // Must follow the array allocations above. Depending on the template, it may overwrite the
    // priority 0 values set by the loops.
    adjustAlgorithmPriorities(SBSSHCommon.G_DefaultAlgorithmPriorityTemplate);
  }


  /**
   * Releases everything the constructor and the connection set up: the server key, channels, both
   * cipher sets, the masking ciphers, converters, FDHParams integers, pooled buffers, strings,
   * sorted arrays and handshake byte arrays. It calls the base Destroy last.
   */
  @Override
  public void Destroy() 
  {
    {
      Object[] serverKeyRef = new Object[]{ FServerKey };
      SBUtils.freeAndNil(serverKeyRef);
      FServerKey = (TElSSHKey) (serverKeyRef[0]);
    }
    // Channels are cleared while FChannels still exists; freeing the list first would leave
    // clearChannels without a list to walk.
    clearChannels();
    {
      Object[] channelsRef = new Object[]{ FChannels };
      SBUtils.freeAndNil(channelsRef);
      FChannels = (ArrayList) (channelsRef[0]);
    }
    {
      Object[] sharedResourceRef = new Object[]{ FSharedResource };
      SBUtils.freeAndNil(sharedResourceRef);
      FSharedResource = (TElSharedResource) (sharedResourceRef[0]);
    }
    if (FInputCrypto != null) 
    {
      {
        Object[] inputCryptoRef = new Object[]{ FInputCrypto };
        SBUtils.freeAndNil(inputCryptoRef);
        FInputCrypto = (TElSymmetricCrypto) (inputCryptoRef[0]);
      }
    }

    if (FInputKeyMaterial != null) 
    {
      {
        Object[] inputKeyMaterialRef = new Object[]{ FInputKeyMaterial };
        SBUtils.freeAndNil(inputKeyMaterialRef);
        FInputKeyMaterial = (TElSymmetricKeyMaterial) (inputKeyMaterialRef[0]);
      }
    }

    if (FOutputCrypto != null) 
    {
      {
        Object[] outputCryptoRef = new Object[]{ FOutputCrypto };
        SBUtils.freeAndNil(outputCryptoRef);
        FOutputCrypto = (TElSymmetricCrypto) (outputCryptoRef[0]);
      }
    }

    if (FOutputKeyMaterial != null) 
    {
      {
        Object[] outputKeyMaterialRef = new Object[]{ FOutputKeyMaterial };
        SBUtils.freeAndNil(outputKeyMaterialRef);
        FOutputKeyMaterial = (TElSymmetricKeyMaterial) (outputKeyMaterialRef[0]);
      }
    }

    if (FInputCrypto1 != null) 
    {
      {
        Object[] inputCrypto1Ref = new Object[]{ FInputCrypto1 };
        SBUtils.freeAndNil(inputCrypto1Ref);
        FInputCrypto1 = (TElSymmetricCrypto) (inputCrypto1Ref[0]);
      }
    }

    if (FInputKeyMaterial1 != null) 
    {
      {
        Object[] inputKeyMaterial1Ref = new Object[]{ FInputKeyMaterial1 };
        SBUtils.freeAndNil(inputKeyMaterial1Ref);
        FInputKeyMaterial1 = (TElSymmetricKeyMaterial) (inputKeyMaterial1Ref[0]);
      }
    }

    if (FOutputCrypto1 != null) 
    {
      {
        Object[] outputCrypto1Ref = new Object[]{ FOutputCrypto1 };
        SBUtils.freeAndNil(outputCrypto1Ref);
        FOutputCrypto1 = (TElSymmetricCrypto) (outputCrypto1Ref[0]);
      }
    }

    if (FOutputKeyMaterial1 != null) 
    {
      {
        Object[] outputKeyMaterial1Ref = new Object[]{ FOutputKeyMaterial1 };
        SBUtils.freeAndNil(outputKeyMaterial1Ref);
        FOutputKeyMaterial1 = (TElSymmetricKeyMaterial) (outputKeyMaterial1Ref[0]);
      }
    }

    if (FObfuscationInputCrypto != null) 
    {
      {
        Object[] obfuscationInputCryptoRef = new Object[]{ FObfuscationInputCrypto };
        SBUtils.freeAndNil(obfuscationInputCryptoRef);
        FObfuscationInputCrypto = (TElSymmetricCrypto) (obfuscationInputCryptoRef[0]);
      }
    }

    if (FObfuscationInputKey != null) 
    {
      {
        Object[] obfuscationInputKeyRef = new Object[]{ FObfuscationInputKey };
        SBUtils.freeAndNil(obfuscationInputKeyRef);
        FObfuscationInputKey = (TElSymmetricKeyMaterial) (obfuscationInputKeyRef[0]);
      }
    }

    if (FObfuscationOutputCrypto != null) 
    {
      {
        Object[] obfuscationOutputCryptoRef = new Object[]{ FObfuscationOutputCrypto };
        SBUtils.freeAndNil(obfuscationOutputCryptoRef);
        FObfuscationOutputCrypto = (TElSymmetricCrypto) (obfuscationOutputCryptoRef[0]);
      }
    }

    if (FObfuscationOutputKey != null) 
    {
      {
        Object[] obfuscationOutputKeyRef = new Object[]{ FObfuscationOutputKey };
        SBUtils.freeAndNil(obfuscationOutputKeyRef);
        FObfuscationOutputKey = (TElSymmetricKeyMaterial) (obfuscationOutputKeyRef[0]);
      }
    }

    if (FRemoteEncodingToLocal != null) 
    {
      {
        Object[] remoteEncodingToLocalRef = new Object[]{ FRemoteEncodingToLocal };
        SBUtils.freeAndNil(remoteEncodingToLocalRef);
        FRemoteEncodingToLocal = (TPlConverter) (remoteEncodingToLocalRef[0]);
      }
      {
        Object[] remoteEncodingFromLocalRef = new Object[]{ FRemoteEncodingFromLocal };
        SBUtils.freeAndNil(remoteEncodingFromLocalRef);
        FRemoteEncodingFromLocal = (TPlConverter) (remoteEncodingFromLocalRef[0]);
      }
    }

    {
      Object[] authHandlersRef = new Object[]{ FAuthHandlers };
      SBUtils.freeAndNil(authHandlersRef);
      FAuthHandlers = (ArrayList) (authHandlersRef[0]);
    }
    {
      // Each FDHParams integer goes through lDestroy, and the resulting reference is written back
      // to the field.
      TLInt[] PASSBYREFTEMP11 = new TLInt[]{FDHParams.P}; 
      TLInt[] PASSBYREFTEMP10 = new TLInt[]{PASSBYREFTEMP11[0]}; 
      SBMath.lDestroy(PASSBYREFTEMP10);
      PASSBYREFTEMP11[0] = PASSBYREFTEMP10[0];
      FDHParams.P = PASSBYREFTEMP11[0];
    }
    {
      TLInt[] PASSBYREFTEMP11 = new TLInt[]{FDHParams.G}; 
      TLInt[] PASSBYREFTEMP10 = new TLInt[]{PASSBYREFTEMP11[0]}; 
      SBMath.lDestroy(PASSBYREFTEMP10);
      PASSBYREFTEMP11[0] = PASSBYREFTEMP10[0];
      FDHParams.G = PASSBYREFTEMP11[0];
    }
    {
      TLInt[] PASSBYREFTEMP11 = new TLInt[]{FDHParams.X}; 
      TLInt[] PASSBYREFTEMP10 = new TLInt[]{PASSBYREFTEMP11[0]}; 
      SBMath.lDestroy(PASSBYREFTEMP10);
      PASSBYREFTEMP11[0] = PASSBYREFTEMP10[0];
      FDHParams.X = PASSBYREFTEMP11[0];
    }
    {
      TLInt[] PASSBYREFTEMP11 = new TLInt[]{FDHParams.E}; 
      TLInt[] PASSBYREFTEMP10 = new TLInt[]{PASSBYREFTEMP11[0]}; 
      SBMath.lDestroy(PASSBYREFTEMP10);
      PASSBYREFTEMP11[0] = PASSBYREFTEMP10[0];
      FDHParams.E = PASSBYREFTEMP11[0];
    }
    {
      TLInt[] PASSBYREFTEMP11 = new TLInt[]{FDHParams.Q}; 
      TLInt[] PASSBYREFTEMP10 = new TLInt[]{PASSBYREFTEMP11[0]}; 
      SBMath.lDestroy(PASSBYREFTEMP10);
      PASSBYREFTEMP11[0] = PASSBYREFTEMP10[0];
      FDHParams.Q = PASSBYREFTEMP11[0];
    }
    {
      TLInt[] PASSBYREFTEMP11 = new TLInt[]{FDHParams.K}; 
      TLInt[] PASSBYREFTEMP10 = new TLInt[]{PASSBYREFTEMP11[0]}; 
      SBMath.lDestroy(PASSBYREFTEMP10);
      PASSBYREFTEMP11[0] = PASSBYREFTEMP10[0];
      FDHParams.K = PASSBYREFTEMP11[0];
    }
    {
      // Pooled buffers go back to the same memory manager they came from in the constructor.
      TElByteArrayManager Mgr1 = SBSSHCommon.sshMemoryManager();
      byte[][] tmpref1 = new byte[][]{ FOutBuffer };
      Mgr1.releaseArray(tmpref1);
      FOutBuffer = tmpref1[0];
    }
    {
      TElByteArrayManager Mgr1 = SBSSHCommon.sshMemoryManager();
      byte[][] tmpref1 = new byte[][]{ FInBuffer };
      Mgr1.releaseArray(tmpref1);
      FInBuffer = tmpref1[0];
    }
    {
      TElByteArrayManager Mgr1 = SBSSHCommon.sshMemoryManager();
      byte[][] tmpref1 = new byte[][]{ FRecvBuffer };
      Mgr1.releaseArray(tmpref1);
      FRecvBuffer = tmpref1[0];
    }
    {
      String[] tmpref1 = new String[]{ FSoftwareName };
      SBUtils.releaseString(tmpref1);
      FSoftwareName = tmpref1[0];
    }
    {
      String[] tmpref1 = new String[]{ FUserName };
      SBUtils.releaseString(tmpref1);
      FUserName = tmpref1[0];
    }
    {
      String[] tmpref1 = new String[]{ FClientUserName };
      SBUtils.releaseString(tmpref1);
      FClientUserName = tmpref1[0];
    }
    {
      String[] tmpref1 = new String[]{ FClientHostName };
      SBUtils.releaseString(tmpref1);
      FClientHostName = tmpref1[0];
    }
    {
      String[] tmpref1 = new String[]{ FPassword };
      SBUtils.releaseString(tmpref1);
      FPassword = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FInBufferHeader };
      SBUtils.releaseArray(tmpref1);
      FInBufferHeader = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FInSpool };
      SBUtils.releaseArray(tmpref1);
      FInSpool = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FServerNewLine };
      SBUtils.releaseArray(tmpref1);
      FServerNewLine = tmpref1[0];
    }
    {
      int[][] tmpref1 = new int[][]{ FSortedEncryptionAlgorithms };
      SBUtils.releaseArray(tmpref1);
      FSortedEncryptionAlgorithms = tmpref1[0];
    }
    {
      int[][] tmpref1 = new int[][]{ FSortedRevEncryptionAlgorithms };
      SBUtils.releaseArray(tmpref1);
      FSortedRevEncryptionAlgorithms = tmpref1[0];
    }
    {
      int[][] tmpref1 = new int[][]{ FSortedCompressionAlgorithms };
      SBUtils.releaseArray(tmpref1);
      FSortedCompressionAlgorithms = tmpref1[0];
    }
    {
      int[][] tmpref1 = new int[][]{ FSortedRevCompressionAlgorithms };
      SBUtils.releaseArray(tmpref1);
      FSortedRevCompressionAlgorithms = tmpref1[0];
    }
    {
      int[][] tmpref1 = new int[][]{ FSortedMacAlgorithms };
      SBUtils.releaseArray(tmpref1);
      FSortedMacAlgorithms = tmpref1[0];
    }
    {
      int[][] tmpref1 = new int[][]{ FSortedRevMacAlgorithms };
      SBUtils.releaseArray(tmpref1);
      FSortedRevMacAlgorithms = tmpref1[0];
    }
    {
      int[][] tmpref1 = new int[][]{ FSortedKexAlgorithms };
      SBUtils.releaseArray(tmpref1);
      FSortedKexAlgorithms = tmpref1[0];
    }
    {
      int[][] tmpref1 = new int[][]{ FSortedPublicKeyAlgorithms };
      SBUtils.releaseArray(tmpref1);
      FSortedPublicKeyAlgorithms = tmpref1[0];
    }
    {
      // FHandshakeParams byte arrays and the session ID are released too.
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.ClientVersionString };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.ClientVersionString = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.ServerVersionString };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.ServerVersionString = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.ClientKexInit };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.ClientKexInit = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.ServerKexInit };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.ServerKexInit = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.PubHostKey };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.PubHostKey = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.Min };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.Min = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.Max };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.Max = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.N };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.N = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.P };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.P = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.G };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.G = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.E };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.E = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FHandshakeParams.F };
      SBUtils.releaseArray(tmpref1);
      FHandshakeParams.F = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FSSH2Params.SessionID };
      SBUtils.releaseArray(tmpref1);
      FSSH2Params.SessionID = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FSSH2UserauthAlgName };
      SBUtils.releaseArray(tmpref1);
      FSSH2UserauthAlgName = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FSSH2UserauthKeyBlob };
      SBUtils.releaseArray(tmpref1);
      FSSH2UserauthKeyBlob = tmpref1[0];
    }
    {
      byte[][] tmpref1 = new byte[][]{ FSSH2UserauthServerAlgs };
      SBUtils.releaseArray(tmpref1);
      FSSH2UserauthServerAlgs = tmpref1[0];
    }
    super.Destroy();
  }


  /**
   * Forced is ignored; the base version always closes through doCloseConnection.
   */
  public void close(boolean Forced) 
  {
    doCloseConnection();
  }


  /**
   * Empty in the base class and open to override.
   */
  public void renegotiateCiphers() 
  {
    ;
  }


  /**
   * Default preference lists, one algorithm index per slot, filled by the static initializer.
   * adjustAlgorithmPriorities turns slot positions into priority values.
   */
  private static int[] defaultCompressionPrioritizedList = new int[3];

  private static int[] defaultEncryptionPrioritizedList = new int[37];

  private static int[] defaultKexPrioritizedList = new int[20];

  private static int[] defaultMacPrioritizedList = new int[19];

  private static int[] defaultPublicKeyPrioritizedList = new int[21];

  /**
   * Priority given to the last entry of each default list. Earlier entries get larger values.
   */
  private static final int lowestDefinitePriority = 10;

  /**
   * Template ordinals 0 and 1 assign priorities by position in the default lists. The entry at
   * position p gets 10 plus (last position minus p); for ciphers, position 36 gets 10 and position
   * 0 gets 46. Ordinal 2 resets every priority to 0, and any other ordinal changes nothing. The
   * sorted arrays are not rebuilt here, so sortAlgorithmsByPriority must run afterwards for the
   * change to show.
   */
  public void adjustAlgorithmPriorities(TSSHStandardAlgorithmPriorityTemplate Priorities) 
  {
    int index = 0;
    switch (Priorities.fpcOrdinal())
    {
      case 0:
      case 1:
      {
        // The walk runs downward, so if a list named the same index twice, the earlier position
        // would be written last and its value would stand.
        for (index = 2; index >= 0; index--) 
          setCompressionAlgorithmPriorities(((short)(defaultCompressionPrioritizedList[index])), lowestDefinitePriority + (2 - index));
        for (index = 36; index >= 0; index--) 
          setEncryptionAlgorithmPriorities(((short)(defaultEncryptionPrioritizedList[index])), lowestDefinitePriority + (36 - index));
        for (index = 18; index >= 0; index--) 
          setMacAlgorithmPriorities(((short)(defaultMacPrioritizedList[index])), lowestDefinitePriority + (18 - index));
        for (index = 20; index >= 0; index--) 
          setPublicKeyAlgorithmPriorities(((short)(defaultPublicKeyPrioritizedList[index])), lowestDefinitePriority + (20 - index));
        for (index = 19; index >= 0; index--) 
          setKexAlgorithmPriorities(((short)(defaultKexPrioritizedList[index])), lowestDefinitePriority + (19 - index));
        break;
      }
      case 2:
      {
        // Resets by index, not through the default lists, so every slot in each family is reached.
        for (index = 0; index <= 2; index++) 
          setCompressionAlgorithmPriorities((short)index, 0);
        for (index = 0; index <= 36; index++) 
          setEncryptionAlgorithmPriorities((short)index, 0);
        for (index = 0; index <= 18; index++) 
          setMacAlgorithmPriorities((short)index, 0);
        for (index = 0; index <= 20; index++) 
          setPublicKeyAlgorithmPriorities((short)index, 0);
        for (index = 0; index <= 19; index++) 
          setKexAlgorithmPriorities((short)index, 0);
        break;
      }
    }
  }


  public boolean getActive() 
  {
    boolean result = false;
    result = FActive;
    return result;
  }


  /**
   * The plural-named wrappers only forward to the singular accessors above.
   */
  public final int getEncryptionAlgorithmPriorities(short Index) 
  {
    int result = 0;
    result = getEncryptionAlgorithmPriority(Index);
    return result;
  }


  public final void setEncryptionAlgorithmPriorities(short Index, int Value) 
  {
    setEncryptionAlgorithmPriority(Index, Value);
  }


  public final int getCompressionAlgorithmPriorities(short Index) 
  {
    int result = 0;
    result = getCompressionAlgorithmPriority(Index);
    return result;
  }


  public final void setCompressionAlgorithmPriorities(short Index, int Value) 
  {
    setCompressionAlgorithmPriority(Index, Value);
  }


  public final int getMacAlgorithmPriorities(short Index) 
  {
    int result = 0;
    result = getMACAlgorithmPriority(Index);
    return result;
  }


  public final void setMacAlgorithmPriorities(short Index, int Value) 
  {
    setMACAlgorithmPriority(Index, Value);
  }


  public final int getKexAlgorithmPriorities(short Index) 
  {
    int result = 0;
    result = getKexAlgorithmPriority(Index);
    return result;
  }


  public final void setKexAlgorithmPriorities(short Index, int Value) 
  {
    setKexAlgorithmPriority(Index, Value);
  }


  public final int getPublicKeyAlgorithmPriorities(short Index) 
  {
    int result = 0;
    result = getPublicKeyAlgorithmPriority(Index);
    return result;
  }


  public final void setPublicKeyAlgorithmPriorities(short Index, int Value) 
  {
    setPublicKeyAlgorithmPriority(Index, Value);
  }


  /**
   * Negotiated indices for either direction. This class never assigns them.
   */
  public short getEncryptionAlgorithmServerToClient() 
  {
    short result = 0;
    result = FEncryptionAlgorithmSC;
    return result;
  }


  public short getEncryptionAlgorithmClientToServer() 
  {
    short result = 0;
    result = FEncryptionAlgorithmCS;
    return result;
  }


  public short getCompressionAlgorithmServerToClient() 
  {
    short result = 0;
    result = FCompressionAlgorithmSC;
    return result;
  }


  public short getCompressionAlgorithmClientToServer() 
  {
    short result = 0;
    result = FCompressionAlgorithmCS;
    return result;
  }


  public short getMacAlgorithmServerToClient() 
  {
    short result = 0;
    result = FMacAlgorithmSC;
    return result;
  }


  public short getMacAlgorithmClientToServer() 
  {
    short result = 0;
    result = FMacAlgorithmCS;
    return result;
  }


  /**
   * Returns the same value as getKexAlgorithm() called without an index.
   */
  public final short getKexAlgorithmValue() 
  {
    short result = 0;
    result = FKexAlgorithm;
    return result;
  }


  /**
   * Returns the same value as getPublicKeyAlgorithm() called without an index.
   */
  public final short getPublicKeyAlgorithmValue() 
  {
    short result = 0;
    result = FPublicKeyAlgorithm;
    return result;
  }


  public long getTotalBytesSent() 
  {
    long result = 0;
    result = FTotalBytesSent;
    return result;
  }


  public long getTotalBytesReceived() 
  {
    long result = 0;
    result = FTotalBytesReceived;
    return result;
  }


  public String getSoftwareName() 
  {
    String result = "";
    result = FSoftwareName;
    return result;
  }


  public void setSoftwareName(String Value) 
  {
    FSoftwareName = Value;
  }


  /**
   * Backed by FRequestCompression; FUseCompression is a separate field that this accessor does not
   * touch.
   */
  public boolean getForceCompression() 
  {
    boolean result = false;
    result = FRequestCompression;
    return result;
  }


  public void setForceCompression(boolean Value) 
  {
    FRequestCompression = Value;
  }


  public int getCompressionLevel() 
  {
    int result = 0;
    result = FCompressionLevel;
    return result;
  }


  /**
   * Stored without a range check; the constructor default is 6.
   */
  public void setCompressionLevel(int Value) 
  {
    FCompressionLevel = Value;
  }


  public int getAuthenticationTypes() 
  {
    int result = 0;
    result = FAuthenticationTypes;
    return result;
  }


  public void setAuthenticationTypes(int Value) 
  {
    FAuthenticationTypes = Value;
  }


  public boolean getCloseIfNoActiveTunnels() 
  {
    boolean result = false;
    result = FCloseIfNoActiveTunnels;
    return result;
  }


  public void setCloseIfNoActiveTunnels(boolean Value) 
  {
    FCloseIfNoActiveTunnels = Value;
  }


  public boolean getUseUTF8() 
  {
    boolean result = false;
    result = FUseUTF8;
    return result;
  }


  public void setUseUTF8(boolean Value) 
  {
    FUseUTF8 = Value;
  }


  public TElCustomCryptoProviderManager getCryptoProviderManager() 
  {
    TElCustomCryptoProviderManager result = null;
    result = FCryptoProviderManager;
    return result;
  }


  public String getRemoteCharset() 
  {
    String result = "";
    result = FRemoteCharset;
    return result;
  }


  public boolean getObfuscateHandshake() 
  {
    boolean result = false;
    result = FObfuscateHandshake;
    return result;
  }


  public void setObfuscateHandshake(boolean Value) 
  {
    FObfuscateHandshake = Value;
  }


  public String getObfuscationPassword() 
  {
    String result = "";
    result = FObfuscationPassword;
    return result;
  }


  public void setObfuscationPassword(String Value) 
  {
    FObfuscationPassword = Value;
  }


  /**
   * Event getters return copies and setters copy into the existing field, as with OnKeyValidate
   * above.
   */
  public TSSHSendEvent getOnSend() 
  {
    TSSHSendEvent result = new TSSHSendEvent();
    FOnSend.fpcDeepCopy(result);
    return result;
  }


  public void setOnSend(TSSHSendEvent Value) 
  {
    Value.fpcDeepCopy(FOnSend);
  }


  public TSSHReceiveEvent getOnReceive() 
  {
    TSSHReceiveEvent result = new TSSHReceiveEvent();
    FOnReceive.fpcDeepCopy(result);
    return result;
  }


  public void setOnReceive(TSSHReceiveEvent Value) 
  {
    Value.fpcDeepCopy(FOnReceive);
  }


  public TSSHOpenConnectionEvent getOnOpenConnection() 
  {
    TSSHOpenConnectionEvent result = new TSSHOpenConnectionEvent();
    FOnOpenConnection.fpcDeepCopy(result);
    return result;
  }


  public void setOnOpenConnection(TSSHOpenConnectionEvent Value) 
  {
    Value.fpcDeepCopy(FOnOpenConnection);
  }


  public TSSHCloseConnectionEvent getOnCloseConnection() 
  {
    TSSHCloseConnectionEvent result = new TSSHCloseConnectionEvent();
    FOnCloseConnection.fpcDeepCopy(result);
    return result;
  }


  public void setOnCloseConnection(TSSHCloseConnectionEvent Value) 
  {
    Value.fpcDeepCopy(FOnCloseConnection);
  }


  public TSSHDataEvent getOnDebugData() 
  {
    TSSHDataEvent result = new TSSHDataEvent();
    FOnDataDebug.fpcDeepCopy(result);
    return result;
  }


  public void setOnDebugData(TSSHDataEvent Value) 
  {
    Value.fpcDeepCopy(FOnDataDebug);
  }


  public TSSHErrorEvent getOnError() 
  {
    TSSHErrorEvent result = new TSSHErrorEvent();
    FOnError.fpcDeepCopy(result);
    return result;
  }


  public void setOnError(TSSHErrorEvent Value) 
  {
    Value.fpcDeepCopy(FOnError);
  }


  public TNotifyEvent getOnCiphersNegotiated() 
  {
    TNotifyEvent result = new TNotifyEvent();
    FOnCiphersNegotiated.fpcDeepCopy(result);
    return result;
  }


  public void setOnCiphersNegotiated(TNotifyEvent Value) 
  {
    Value.fpcDeepCopy(FOnCiphersNegotiated);
  }


  public TSSHKexInitReceivedEvent getOnKexInitReceived() 
  {
    TSSHKexInitReceivedEvent result = new TSSHKexInitReceivedEvent();
    FOnKexInitReceived.fpcDeepCopy(result);
    return result;
  }


  public void setOnKexInitReceived(TSSHKexInitReceivedEvent Value) 
  {
    Value.fpcDeepCopy(FOnKexInitReceived);
  }



  /**
   * Fills the five default lists through fpc_tcon_longint_array_from_string with lengths 3, 37,
   * 20, 19 and 21, matching the arrays. It runs at class load, before any constructor calls
   * adjustAlgorithmPriorities.
   */
  static 
  {
    system.fpc_tcon_longint_array_from_string("", defaultCompressionPrioritizedList, 0, 3);
    system.fpc_tcon_longint_array_from_string("", defaultEncryptionPrioritizedList, 0, 37);
    system.fpc_tcon_longint_array_from_string("", defaultKexPrioritizedList, 0, 20);
    system.fpc_tcon_longint_array_from_string("", defaultMacPrioritizedList, 0, 19);
    system.fpc_tcon_longint_array_from_string("", defaultPublicKeyPrioritizedList, 0, 21);
  }
  
}
