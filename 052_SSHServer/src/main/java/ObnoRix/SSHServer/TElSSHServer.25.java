/*
 * Implements server-side SSH steps for key exchange and user authentication. It answers a DH
 * group-exchange request with the chosen prime and generator, and decodes terminal-mode blobs into
 * a TElTerminalInfo. It sends a disconnect and closes every channel, builds the advertised list of
 * authentication methods, and passes each authentication request to the matching user event. The
 * do* methods share one pattern: the result starts as false, and only an assigned handler can make
 * it true. The FAuthenticationTypes bit mask controls both the advertised list and doAuthAttempt.
 * Accepted public keys are remembered in FPassedKeys, so later checks of the same user and key
 * skip the handler.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TMessageDigest128;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElTerminalInfo;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSSHCloseType;

//--------------------------------------------------------------------------------------------------
//! SSH server transport layer implementation.
/*!
 This class implements a SSH server transport layer.
 Use it for all your server-side SSH transport needs.
 Derived from TElSSHClass.
 */
public class TElSSHServer extends TElSSHClass 
{
    
  //! Occurs when server received an authentication request.
  protected TSSHAuthAttemptEvent FOnAuthAttempt;  
  //! Occurs when the server received a password-based authentication request.
  protected TSSHAuthPasswordEvent FOnAuthPassword;  
  //! Occurs when the server receives a password change request.
  protected TSSHAuthPasswordChangeEvent FOnAuthPasswordChange;  
  //! Occurs when server received a public key-based authentication request.
  protected TSSHAuthPublicKeyEvent FOnAuthPublicKey;  
  //! Occurs when the server receives a hostbased authentication request.
  protected TSSHAuthHostbasedEvent FOnAuthHostbased;  
  //! Occurs when the server receives a keyboard response.
  protected TSSHAuthKeyboardResponseEvent FOnAuthKeyboardResponse;  
  
  //! List of passed keys
  /*
  Each element of list have the following format:
  username + MD5(publickey)
  */
  protected TElStringList FPassedKeys;  
  
  //! Order of authentication types - password or key types authentication first.
  protected TSBSSHAuthOrder FAuthOrder;  
  
//--------------------------------------------------------------------------------------------------

  protected final void ssh2ProcessKexDHGexRequest() {
    byte [] Tmp = SBUtils.emptyArray();
    byte [] Tmp2 = SBUtils.emptyArray();
    byte [] Buf = SBUtils.emptyArray();
    int Sz = 0;
    int Sz2 = 0;
    int ToSend = 0;
    

    // When no group fits, the error is reported, a disconnect is sent, and nothing is written to
    // FOutBuffer.
    if (findSuitableDHGroup((TLInt)FDHParams.P, (TLInt)FDHParams.G) == false) {
      doError(103);
      closeByError(3, "Key exchange failed");
      return;
    }

    // SSH_MSG_KEX_DH_GEX_GROUP
    FOutBuffer[5] = 31;
    // ToSend counts bytes from offset 5, so it starts at 1 for the message type byte; the encoded
    // integers are appended from offset 6.
    ToSend = 1;

    // Scratch capacity is 10000 bytes. Sz keeps this capacity so it can be restored before each
    // conversion, and Sz2 receives the number of bytes actually written.
    Sz = (int)(5000 * 2);
    Sz2 = Sz;
    byte [][] BufRef = new byte[][] { Buf };
    SBUtils.setLength(BufRef, Sz2);
    Buf = BufRef[0];
    int [] SzRef = new int[] { Sz2 };
    BufRef[0] = Buf;
    // lIntToPointer writes P into Buf and returns the used length through SzRef; writeSSH2MPInt
    // then encodes those Sz2 bytes as an SSH mpint.
    SBUtils.lIntToPointer((TLInt)FDHParams.P, BufRef, SzRef);
    Buf = BufRef[0];
    Sz2 = SzRef[0];
    Tmp = SBSSHUtils.writeSSH2MPInt(Buf, Sz2);

    // Restores the full capacity before converting G, because Sz2 now holds the length of P.
    Sz2 = Sz;
    BufRef[0] = Buf;
    SzRef[0] = Sz2;
    SBUtils.lIntToPointer((TLInt)FDHParams.G, BufRef, SzRef);
    Buf = BufRef[0];
    Sz2 = SzRef[0];
    Tmp2 = SBSSHUtils.writeSSH2MPInt(Buf, Sz2);

    Sz = Tmp != null ? Tmp.length : 0;

    byte [][] TmpRef = new byte[][] { Tmp };
    // Tmp grows to hold both encodings, and G's mpint is copied right after P's. The payload is
    // therefore mpint(P) followed by mpint(G).
    SBUtils.setLength(TmpRef, Sz + (Tmp2 != null ? Tmp2.length : 0));
    Tmp = TmpRef[0];
    SBUtils.sbMove(Tmp2, 0, Tmp, Sz, Tmp2 != null ? Tmp2.length : 0);

    SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp.length : 0);
    ToSend += Tmp != null ? Tmp.length : 0;

    // The scratch arrays are released before sending; the message bytes already live in
    // FOutBuffer.
    BufRef[0] = Buf;
    SBUtils.releaseArray(BufRef);
    Buf = BufRef[0];
    TmpRef[0] = Tmp;
    SBUtils.releaseArray(TmpRef);
    Tmp = TmpRef[0];
    byte [][] Tmp2Ref = new byte[][] { Tmp2 };
    SBUtils.releaseArray(Tmp2Ref);
    Tmp2 = Tmp2Ref[0];

    ssh2SendOnTransportLayer(ToSend);
  }

//--------------------------------------------------------------------------------------------------

  protected final void ssh2DecodePtyModes(byte[] Modes, TElTerminalInfo TermInfo ) {
    
    int Ptr = 0;
    int Size = 0;
    short Code = 0;
    int Param = 0;

    // Opcodes from an earlier request are cleared first, so a null or empty Modes leaves TermInfo
    // with no opcodes.
    TermInfo.clearOpcodes();
    Size = Modes != null ? Modes.length : 0;
    Ptr = 0;
    
    try {
      // Each entry is one opcode byte followed by a four-byte parameter. For example, the bytes
      // {c,0,0,0,9,0} with c between 1 and 158 set opcode c from the next four bytes, and the
      // final zero byte then ends the loop.
      while (Size > Ptr) {
        Code = (short)(Modes[Ptr] & 0xFF);
        // TTY_OP_END or an opcode out of the known range ends the list
        if (Code == 0 || Code >= 159) {
          return;
        }
        Ptr++;      
        Param = SBSSHUtils.readLength(Modes, Ptr, Size);
        Ptr += 4;      
        try {
          // Param is narrowed to short, so parameter values above 32767 wrap around.
          TermInfo.setOpcode((byte)Code, (short)Param);
        } catch (Exception e) {
          // A failing setOpcode goes to defaultExceptionHandler. Unless the handler asks for a
          // rethrow, that entry is skipped and parsing continues with the next one.
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
        }
      }
    } catch (Exception e) {
      // Other errors, such as reading a truncated parameter, end parsing; any opcodes already set
      // stay in TermInfo.
      if (SBUtils.defaultExceptionHandler(e))
        throw e;
    }
  }

//--------------------------------------------------------------------------------------------------

  protected final void closeByError( int ErrorCode, String ReasonLine ) {
    TElSSHServerTunnelConnection Conn = null;
    int I = 0;

    // The disconnect message is queued before any channel is closed.
    ssh2SendDisconnect(ErrorCode, encodeString(ReasonLine));
    I = 0;
    while( (FChannels.getCount() > I) ) {
      Conn = (TElSSHServerTunnelConnection)(FChannels.getItem(I));
      if( Conn != null ) {
        Conn.doClose(TSSHCloseType.ctError);
      }

      // only advance when the closed channel was not removed from the list
      if( FChannels.getCount() > I && (FChannels.getItem(I) == Conn) ) {
        I++;
      }
    }
    
    // The connection itself is closed only after every channel has received an error close.
    doCloseConnection();
  }

//--------------------------------------------------------------------------------------------------

  protected final boolean publicKeyAvailable(int Id) {
    boolean result = false;
    // True exactly when findKeyByAlgorithm returns something other than -1 for this algorithm id.
    if (findKeyByAlgorithm((short)Id) == -1)
      result = false;
    else
      result = true;

    return result;
  }

//--------------------------------------------------------------------------------------------------

  protected final byte [] ssh2FormatSupportedAuthTypes() {
     byte [] result = SBUtils.emptyArray();
  
    byte [][] TmpArray = new byte[0][];
    int [] AuthArray = new int[0];
    int TotalTypes = 0;
    int i = 0;
    int j = 0;
    int Swap = 0;
    

    byte [][][] TmpArrayRef = new byte[][][] { TmpArray };
    // Room for four methods, each stored as a name slot at 2*n followed by a comma slot at 2*n+1.
    SBUtils.setLength(TmpArrayRef, 8);
    TmpArray = TmpArrayRef[0];
    TotalTypes = 0;

    // Ordinal 0 lists Pass, PK, KI, HB. Ordinal 1 lists PK, Pass, HB, KI. Any other order is taken
    // from the per-type priorities.
    switch (FAuthOrder.fpcOrdinal()) {
      case 0: {
        if ((int)(super.FAuthenticationTypes & 4) > 0) {//Pass
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((int)(super.FAuthenticationTypes & 2) > 0) {//PK
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((int)(super.FAuthenticationTypes & 0x10) > 0) {//KI
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((int)(super.FAuthenticationTypes & 8) > 0) {//HB
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }
        break;
      }
      case 1: {
        if ((int)(super.FAuthenticationTypes & 2) > 0) {//PK
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((int)(super.FAuthenticationTypes & 4) > 0) {//Pass
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((int)(super.FAuthenticationTypes & 8) > 0) {//HB
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((int)(super.FAuthenticationTypes & 0x10) > 0) {//KI
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }
        break;
      }
      default : {          
        // This starting order is kept for types with equal priority.
        AuthArray = new int[4];
        AuthArray[0] = 2;
        AuthArray[1] = 4;
        AuthArray[2] = 8;
        AuthArray[3] = 16;

        // Sorting by descending priority
        for (i = ((AuthArray != null ? AuthArray.length : 0) - 1); i >= (0) ;i-- ) {
          for (j = 0; j <= (i - 1); j++) {
            if (tElSSHServer$AuthTypePriorities$public$getter$584(AuthArray[j + 1]) > tElSSHServer$AuthTypePriorities$public$getter$584(AuthArray[j])) {
              Swap = AuthArray[j];
              AuthArray[j] = AuthArray[j + 1];
              AuthArray[j + 1] = Swap;
            }
          }
        }

        // Walks the sorted order and emits only the types whose bit is set in
        // FAuthenticationTypes.
        for (i = 0; i <= (((AuthArray != null ? AuthArray.length : 0) - 1)); i++) {
          if (AuthArray[i] == 2) {//PK
            if ((int)(super.FAuthenticationTypes & 2) > 0) {
              TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);
              TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
              TotalTypes++;
            }

          }

          if (AuthArray[i] == 4) {//Pass
            if ((int)(super.FAuthenticationTypes & 4) > 0) {
              TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);
              TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
              TotalTypes++;
            }
          }

          if (AuthArray[i] == 8) {//HB
            if ((int)(super.FAuthenticationTypes & 8) > 0) {
              TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);
              TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
              TotalTypes++;
            }
          }

          if (AuthArray[i] == 16) {//KI
            if ((int)(super.FAuthenticationTypes & 0x10) > 0) {
              TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);
              TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
              TotalTypes++;
            }
          }
        }//for cycle
        
        int [][] AuthArrayRef = new int[][] { AuthArray };
        SBUtils.releaseArray(AuthArrayRef);
        AuthArray = AuthArrayRef[0];
	     }
      }
        
    // drop the trailing comma
    TmpArrayRef[0] = TmpArray;
    // Cutting to 2*TotalTypes-1 entries drops the last comma. For example, with
    // FAuthenticationTypes = 6 and order 0, the list is PASSWORD, comma, PUBLICKEY, comma, which
    // is cut to three entries and joined as PASSWORD,PUBLICKEY.
    SBUtils.setLength(TmpArrayRef, 2 * TotalTypes - 1);
    TmpArray = TmpArrayRef[0];
    if ((TmpArray != null ? TmpArray.length : 0) <= 0) {
      result = SBUtils.emptyArray();
    } else {
      result = SBUtils.sbConcatMultipleArrays(TmpArray);
    }

    return result;
}

//--------------------------------------------------------------------------------------------------

  public static final int $ssh2FormatSupportedAuthTypes$1891$maxWithLimit($SBSSHServer$$_fpc_nestedvars$527 parentFrame, int [] Arr, int PrevIdx, int Limit ) {
    // Returns the index of the largest element not above Limit, skipping PrevIdx, or -1 when none
    // qualifies. Ties keep the first index. For example, Arr {5,9,3} with PrevIdx 1 and Limit 8
    // gives 0.
    int result = 0;
    int Max = 0;
    int idx = 0;

    idx = -1;
    Max = Integer.MIN_VALUE;

    for (int i = 0, stop_3 = ((Arr != null ? Arr.length : 0) - 1); i <= stop_3 ;i++ ) {
      if (i == PrevIdx)
        continue;
      if (Arr[i] > Max && Arr[i] <= Limit) {
        Max = Arr[i];
        idx = i;
      }
    }

    result = idx;
    return result;
  }

//--------------------------------------------------------------------------------------------------

  protected final boolean doAuthAttempt(String Username, int AuthType ) {
    TSBBoolean Res = new TSBBoolean();
    boolean result = false;
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    
    // The user name is recorded even when the type is disabled or no handler runs.
    super.FUserName = Username;
    
    // The handler is consulted only when the AuthType bit is enabled; otherwise the attempt is
    // refused.
    if ((AuthType & super.FAuthenticationTypes) > 0 && FOnAuthAttempt.method.code != null) {
      FOnAuthAttempt.invoke(this, Username, AuthType, Res);
    }
    
    result = TSBBoolean.assign(Res);
    return result;
  }

//--------------------------------------------------------------------------------------------------  

  protected final boolean doAuthPublicKey(String Username, byte [] KeyBlob ) {
    $SBSSHServer$$_fpc_nestedvars$529 frame = new $SBSSHServer$$_fpc_nestedvars$529();
    TSBBoolean Res = new TSBBoolean();
    String KeyId = "";
    boolean result = false;
    TElSSHKey Key = null;
     result = false;
  
    // KeyId is the user name followed by the digest string of the key blob, which matches the
    // format of the FPassedKeys entries.
    KeyId = Username + SBUtils.digestToStr128($doAuthPublicKey$1897$hash_MD5(frame, KeyBlob), true);
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    // A pair accepted earlier returns true at once, without parsing the blob or calling the
    // handler.
    if (FPassedKeys.indexOf(KeyId) >= 0) {
      TSBBoolean.assign(true).fpcDeepCopy(Res);
    } else {
      if (FOnAuthPublicKey.method.code != null) {
        try {
          // If the blob cannot be parsed, the result is false, unless defaultExceptionHandler
          // rethrows.
          Key = keyBlob2Key(KeyBlob);
        } catch (Exception e) {
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
          return result;
        }
        try {
          FOnAuthPublicKey.invoke(this, Username, Key, Res);
        } finally {
          // The parsed key is released through freeAndNil once the handler returns, even if the
          // handler throws.
          Object [] KeyRef = new Object[] { Key };
          SBUtils.freeAndNil(KeyRef);
          Key = (TElSSHKey)KeyRef[0];
        }
        // Only accepted pairs are cached, so a rejected key reaches the handler again on its next
        // attempt.
        if (TSBBoolean.assign(Res))
          FPassedKeys.add(KeyId);
      }
    }

    result = TSBBoolean.assign(Res);
    return result;
  }

  /**
   * Hashes the whole Buffer and copies the digest bytes into a TMessageDigest128, with no explicit
   * crypto provider.
   */
  public static final TMessageDigest128 $doAuthPublicKey$1897$hash_MD5($SBSSHServer$$_fpc_nestedvars$529 parentFrame, byte [] Buffer ) {
    TMessageDigest128 result = new TMessageDigest128();
    byte [] HashBuf = SBUtils.emptyArray();
    TElHashFunction Hash = null;
  
    // 28930: MD5
    Hash = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
    try {
      Hash.update(Buffer);
      HashBuf = Hash.finish();
      SBUtils.byteArrayToDigest128(HashBuf, 0, result);
    } finally {
      byte [][] HashBufRef = new byte[][] { HashBuf };
      SBUtils.releaseArray(HashBufRef);
      HashBuf = HashBufRef[0];
      Object [] HashRef = new Object[] { Hash };
      SBUtils.freeAndNil(HashRef);
      Hash = (TElHashFunction)HashRef[0];
    }
    return result;
  }

  protected final boolean doAuthPassword(String Username, String Password, TSBBoolean ForceChangePassword ) {
    TSBBoolean Res = new TSBBoolean();
    boolean result = false;
    TSSHAuthPasswordEventParams Params = null;
    Params = new TSSHAuthPasswordEventParams();
    
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    // ForceChangePassword is always reset to false here.
    TSBBoolean.assign(false).fpcDeepCopy(ForceChangePassword);
    
    // The result comes from Params.Accept as set by the handler. With no handler it keeps whatever
    // value a new TSSHAuthPasswordEventParams holds.
    if (FOnAuthPassword.method.code != null) {
      FOnAuthPassword.invoke(this, Username, Password, Params);
    }
    
    result = Params.Accept;
    return result;
  }

  protected final boolean doAuthHostbased(String Username, String ClientUsername, String ClientHostname, byte [] KeyBlob ) {
    TSBBoolean Res = new TSBBoolean();
    boolean result = false;
    TElSSHKey Key = null;
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    result = false;

    // Without a handler, host-based authentication always returns false.
    if (FOnAuthHostbased.method.code != null) {
      try {
        // If the host key blob cannot be parsed, the result is false, unless
        // defaultExceptionHandler rethrows.
        Key = keyBlob2Key(KeyBlob);
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e))
          throw e;
        return result;
      }
      try {
        FOnAuthHostbased.invoke(this, Username, ClientUsername, ClientHostname, Key, Res);
      } finally {
        // The key is released whether or not the handler throws.
        Object [] KeyRef = new Object[] { Key };
        SBUtils.freeAndNil(KeyRef);
        Key = (TElSSHKey)KeyRef[0];
      }

    }

    result = TSBBoolean.assign(Res);
    return result;
  }

  /**
   * Name and Instruction are one-element arrays used as in/out values. The handler's changes are
   * written back only when a handler is assigned.
   */
  protected final boolean doAuthKeyboardResponse(TElStringList Requests, TElStringList Responses, 
                         String [] Name, String [] Instruction, TElStringList NewRequests, TElBits Echoes) {
    TSBBoolean Res = new TSBBoolean();
    TSBString SName = new TSBString();
    TSBString SInstruction = new TSBString();
    boolean result = false;
    

    TSBBoolean.assign(false).fpcDeepCopy(Res);
    if (FOnAuthKeyboardResponse.method.code != null) {
      // Copies the strings into TSBString holders, which the handler can modify.
      TSBString.assign(Name[0]).fpcDeepCopy(SName);
      TSBString.assign(Instruction[0]).fpcDeepCopy(SInstruction);
      FOnAuthKeyboardResponse.invoke(this, Requests, Responses, SName, SInstruction, NewRequests, Echoes, Res);
      Name[0] = TSBString.assign(SName);
      Instruction[0] = TSBString.assign(SInstruction);
    }

    result = TSBBoolean.assign(Res);
    return result;
  }

//--------------------------------------------------------------------------------------------------

  protected final boolean doAuthPasswordChange(String Username, String OldPassword, String NewPassword ) {
    TSBBoolean Res = new TSBBoolean();
    boolean result = false;
  
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    // A password change is refused unless an assigned handler sets Res to true.
    if (FOnAuthPasswordChange.method.code != null) {
      FOnAuthPasswordChange.invoke(this, Username, OldPassword, NewPassword, Res);
    }
  
    result = TSBBoolean.assign(Res);
    return result;
  }
  
}
