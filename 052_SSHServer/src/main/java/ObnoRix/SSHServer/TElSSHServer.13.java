/*
 * Handles the server side of SSH2 user authentication. It parses a USERAUTH_REQUEST packet and
 * dispatches on its method: publickey, password (including password change), hostbased or
 * keyboard-interactive. Each method reads its length-prefixed fields, asks application handlers
 * such as doAuthAttempt, doAuthPublicKey, doAuthPassword and FOnAuthKeyboard to decide, then sends
 * a success, failure, PK_OK, change-password or info-request reply. On success it always calls
 * doOpenConnection and clears the two KEXINIT flags. A finally block passes every local buffer and
 * string through the SBUtils release helpers.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import org.freepascal.rtl.system;

/**
 *  SSH server.
 */
public class TElSSHServer extends TElSSHClass
{
  // ---------- Private Properties ----------
  
  /** <b>true</b> after KEXINIT has been sent; reset on successful authentication. */
  protected boolean FAfterSendKexInit;
  
  /** Handler that supplies the authentication banner. */
  protected TSSHAuthBannerEvent FOnAuthBanner;
  
  /** Occurs if authentication attempt is by keyboard-interactive method. */
  protected TSSHAuthKeyboardEvent FOnAuthKeyboard;
  
  /** List for storing keyboard requests.  */
  protected TElStringList FKeyboardRequests;
  
  /** Property that indicates that KEXINIT was sent. <b>true</b> indicates that KEXINIT was sent. */
  protected boolean FKexInitSent;
  
  /** Banner send stage. */
  protected TSBSSHBannerSendStage FBannerSendStage;
  
  // ---------- Private Methods ----------
  
  /**
   *  SSH2 userauth request parsing procedure.
   */
  protected final void ssh2ParseClientUserauthRequest(byte[] Buffer, int Size)
  {
    // Every local starts as an empty array, empty string or null before the try, so the finally
    // block can release all of them even when a parse error or a rejection returns early.
    byte[] UN = new byte[0];
    byte[] Service = new byte[0];
    byte[] AuthType = new byte[0];
    byte[] signature = new byte[0];
    byte[] CUN = new byte[0];
    byte[] CHN = new byte[0];
    byte[] Pass = new byte[0];
    byte[] EncKbdName = new byte[0];
    String oldpwd = "";
    boolean flag = false;
    String Submethod = "";
    byte[] lang = new byte[0];
    byte[] submeth = new byte[0];
    TSBString KbdName = new TSBString();
    TSBString KbdInstruction = new TSBString();
    byte[] EncKbdInstr = new byte[0];
    TElStringList Submethods = null;
    TSBBoolean ForceChangePassword = new TSBBoolean();
    TElBits Echoes = null;
    int Index = 0;
    TElStringTokenizer Tokenizer = null;

    // The outer try exists only so that the finally block at the end runs on every exit path,
    // including the many early returns below.
    try
    {
      
      // <byte   SSH_MSG_USERAUTH_REQUEST(50)
      //  string username
      //  string service name
      //  string method name
      // .... method-specific fields>
      
      // <byte      SSH_MSG_USERAUTH_REQUEST
      //  string    user name
      //  string    service name
      //  string    "publickey"
      //  boolean   FALSE
      //  string    public key algorithm name
      //  string    public key blob>
      
      int pos = 1;
      
      // Each string field is a 4-byte length followed by its bytes, so pos moves by length + 4.
      // For example, username "bob" read at pos 1 leaves pos at 8, where the service name's length
      // starts. pos begins at 1 because byte 0 is the message type.
      try
      {
        UN = SBSSHUtils.readBuffer(Buffer, pos, Size);
        pos += (UN != null ? UN.length : 0) + 4;
        Service = SBSSHUtils.readBuffer(Buffer, pos, Size);
        pos += (Service != null ? Service.length : 0) + 4;
        AuthType = SBSSHUtils.readBuffer(Buffer, pos, Size);
        pos += (AuthType != null ? AuthType.length : 0) + 4;
      }
      catch (Exception e)
      {
        // When defaultExceptionHandler returns false, a malformed or truncated packet is handled
        // here by reporting the error and closing the connection. Otherwise the exception is
        // rethrown to the caller.
        if (!SBUtils.defaultExceptionHandler(e))
        {
          doError(6);
          closeByError(2, "Invalid packet");
          return;
        }
        throw e;
      }
      
      // The username and method are stored in inherited fields before any check, so later handlers
      // and failure callbacks all see this request's values.
      super.FUserName = decodeString(UN);
      super.FSSH2LastUserauthMethod = SBSSHServer.lookupAuthMethod(AuthType);
      // Only the ssh-connection service is accepted
      
      if (!SBUtils.compareContent(Service, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SSH_CONNECTION)))
      {
        // A wrong service is answered with an ordinary failure listing the supported methods, not
        // with a disconnect.
        ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
        return;
      }
      
      // Let the application accept or reject the attempt
      if (!doAuthAttempt(super.FUserName, super.FSSH2LastUserauthMethod))
      {
        doAuthFailed(super.FSSH2LastUserauthMethod);
        // The banner is sent only when the looked-up method code is 0, FBannerSendStage has
        // ordinal 0 and a banner handler is assigned; the failure reply is sent after it in every
        // case.
        if ((super.FSSH2LastUserauthMethod == 0) && (FBannerSendStage.fpcOrdinal() == 0) && (FOnAuthBanner.method.code != null))
        {
          ssh2SendUserauthBanner();
        }
        ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
        return;
      }
      
      // The method codes come from lookupAuthMethod: 2, 4, 8 and 16 are handled below, and any
      // other code gets a plain failure.
      switch (super.FSSH2LastUserauthMethod)
      {
        // publickey
        case 2:
        {
          try
          {
            // The boolean is one byte, so pos advances by exactly 1 before the algorithm name and
            // key blob are read.
            flag = SBSSHUtils.readBoolean(Buffer, pos, Size);
            pos++;
            super.FSSH2UserauthAlgName = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (super.FSSH2UserauthAlgName != null ? super.FSSH2UserauthAlgName.length : 0) + 4;
            super.FSSH2UserauthKeyBlob = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (super.FSSH2UserauthKeyBlob != null ? super.FSSH2UserauthKeyBlob.length : 0) + 4;
          }
          catch (Exception e)
          {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              doError(6);
              closeByError(2, "Invalid packet");
              return;
            }
            throw e;
          }
          // Confirm that the key is acceptable to the server
          if (!doAuthPublicKey(super.FUserName, super.FSSH2UserauthKeyBlob))
          {
            // The key is vetted by the application before any signature check, so an unacceptable
            // key fails without the signature being read.
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            return;
          }
          
          // A FALSE flag means the client is only asking whether the key would be accepted; the
          // server replies PK_OK and the client follows with a new request that carries a
          // signature.
          if (!flag)
          {
            // Request signature
            ssh2SendUserauthPkOk();
          }
          else
          {
            try
            {
              // The signature is the last field, so pos is not advanced after it.
              signature = SBSSHUtils.readBuffer(Buffer, pos, Size);
            }
            catch (Exception e)
            {
              if (!SBUtils.defaultExceptionHandler(e))
              {
                doError(6);
                closeByError(2, "Invalid packet");
                return;
              }
              throw e;
            }
            
            // Validate signature
            if (!ssh2ValidateUserauthSignature(UN, Service, super.FSSH2UserauthAlgName, super.FSSH2UserauthKeyBlob, signature, SBUtils.bytesOfString(""), SBUtils.bytesOfString(""), true))
            {
              // For publickey the client user and host arguments are empty byte arrays and the
              // last argument is true; the hostbased branch passes the client user and host and
              // false instead.
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              return;
            }
            // If the application still needs more methods, the failure reply carries true as its
            // second argument, marking this step as passed. Otherwise authentication completes
            // here.
            if (!doFurtherAuthNeeded(super.FUserName))
            {
              ssh2SendUserauthSuccess();
              doOpenConnection();
              // These flags are cleared on success, as their field contract states, so a key
              // exchange that starts after authentication begins with both flags false.
              FKexInitSent = false;
              FAfterSendKexInit = false;
              return;
            }
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
            return;
          }
          break;
        }
        
        // password
        case 4:
        {
          // Decode password authentication request
          try
          {
            // In password requests the boolean tells a plain login (FALSE) from a password change
            // (TRUE). The first password string is read in both cases.
            flag = SBSSHUtils.readBoolean(Buffer, pos, Size);
            pos++;
            Pass = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (Pass != null ? Pass.length : 0) + 4;
          }
          catch (Exception e)
          {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              doError(6);
              closeByError(2, "Invalid packet");
              return;
            }
            throw e;
          }
          
          // In a change request this first string is the old password. It is stored in FPassword
          // for now and moved to oldpwd below.
          super.FPassword = decodeString(Pass);
          if (!flag)
          {
            // Plain password authentication
            if (!doAuthPassword(super.FUserName, super.FPassword, ForceChangePassword))
            {
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            }
            else
            {
              // ForceChangePassword is an out parameter set by doAuthPassword. When it is true the
              // password was accepted, but a change request is sent instead of success.
              flag = TSBBoolean.assign(ForceChangePassword);
              if (!flag)
              {
                if (!doFurtherAuthNeeded(super.FUserName))
                {
                  ssh2SendUserauthSuccess();
                  doOpenConnection();
                  FKexInitSent = false;
                  FAfterSendKexInit = false;
                }
                else
                {
                  ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                }
              }
              else
              {
                // The application requires a password change
                ssh2SendUserauthChangePwdReq();
              }
            }
          }
          else
          {
            // Password change: the first field was the old password, the next one is the new password
            try
            {
              // The old password is saved before FPassword is overwritten with the new one, so
              // doAuthPasswordChange receives both values.
              oldpwd = super.FPassword;
              Pass = SBSSHUtils.readBuffer(Buffer, pos, Size);
            }
            catch (Exception e)
            {
              if (!SBUtils.defaultExceptionHandler(e))
              {
                doError(6);
                closeByError(2, "Invalid packet");
                return;
              }
              throw e;
            }
            super.FPassword = decodeString(Pass);
            if (!doAuthPasswordChange(super.FUserName, oldpwd, super.FPassword))
            {
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            }
            else
            {
              if (!doFurtherAuthNeeded(super.FUserName))
              {
                ssh2SendUserauthSuccess();
                doOpenConnection();
                FKexInitSent = false;
                FAfterSendKexInit = false;
              }
              else
              {
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
              }
            }
          }
          break;
        }
        
        // hostbased
        case 8:
        {
          try
          {
            // Hostbased fields are read in wire order: algorithm, key blob, client host name,
            // client user name, and a final signature after which pos is not advanced.
            super.FSSH2UserauthAlgName = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (super.FSSH2UserauthAlgName != null ? super.FSSH2UserauthAlgName.length : 0) + 4;
            super.FSSH2UserauthKeyBlob = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (super.FSSH2UserauthKeyBlob != null ? super.FSSH2UserauthKeyBlob.length : 0) + 4;
            CHN = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (CHN != null ? CHN.length : 0) + 4;
            CUN = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (CUN != null ? CUN.length : 0) + 4;
            signature = SBSSHUtils.readBuffer(Buffer, pos, Size);
          }
          catch (Exception e)
          {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              doError(6);
              closeByError(2, "Invalid packet");
              return;
            }
            throw e;
          }
          
          // The client user name goes through decodeString, while the host name is converted with
          // the default encoding by SBStrUtils.defEncodingToStr.
          super.FClientUserName = decodeString(CUN);
          super.FClientHostName = SBStrUtils.defEncodingToStr(CHN);
          // The application's host/key check runs first, then the signature over the request
          // including the client user and host, and only then the further-authentication check.
          if (!doAuthHostbased(super.FUserName, super.FClientUserName, super.FClientHostName, super.FSSH2UserauthKeyBlob))
          {
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
          }
          else if (!ssh2ValidateUserauthSignature(UN, Service, super.FSSH2UserauthAlgName, super.FSSH2UserauthKeyBlob, signature, CUN, CHN, false))
          {
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
          }
          else if (!doFurtherAuthNeeded(super.FUserName))
          {
            ssh2SendUserauthSuccess();
            doOpenConnection();
            FKexInitSent = false;
            FAfterSendKexInit = false;
          }
          else
          {
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
          }
          break;
        }
        
        // keyboard-interactive
        case 16:
        {
          // With no keyboard handler assigned this method cannot produce prompts, so it fails
          // before the packet's remaining fields are parsed.
          if (FOnAuthKeyboard.method.code == null)
          {
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            return;
          }
          
          try
          {
            // The language field is read only to advance pos to the submethods list that follows
            // it.
            lang = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (lang != null ? lang.length : 0) + 4;
            submeth = SBSSHUtils.readBuffer(Buffer, pos, Size);
          }
          catch (Exception e)
          {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              doError(6);
              closeByError(2, "Invalid packet");
              return;
            }
            throw e;
          }
          
          // The comma-separated submethods become a list with empty tokens dropped and spaces
          // trimmed. For example, "pam, skey,," yields "pam" and "skey".
          Tokenizer = new TElStringTokenizer();
          try
          {
            Tokenizer.setDelimiters(",");
            Tokenizer.setReturnEmptyTokens(false);
            Tokenizer.setTrimSpaces(true);
            Tokenizer.setSourceString(SBUtils.stringOfBytes(submeth));
            Submethods = Tokenizer.getAll();
          }
          finally
          {
            // freeAndNil gets a one-element array so it can set the reference to null, and the
            // result is copied back into the local.
            Object[] osTokenizer = new Object[1];
            osTokenizer[0] = Tokenizer;
            SBUtils.freeAndNil(osTokenizer);
            Tokenizer = (TElStringTokenizer) osTokenizer[0];
          }
          Echoes = new TElBits();
          
          // Prompts left from an earlier attempt are cleared so the handler fills an empty list.
          FKeyboardRequests.clear();
          
          try
          {
            if (FOnAuthKeyboard.method.code != null)
            {
              FOnAuthKeyboard.invoke(this, super.FUserName, Submethods, KbdName, KbdInstruction, FKeyboardRequests, Echoes);
              // In case the handler did not set all echoes, the missing ones are cleared
              Index = Echoes.getSize();
              // Echoes is resized to one entry per prompt. If the handler returned 3 prompts but
              // set only 1 echo bit, Index is 1, the size becomes 3, and bits 1 and 2 are set to
              // false. Extra echo bits beyond the prompt count are cut off by setSize, and the
              // loop does not run.
              Echoes.setSize(FKeyboardRequests.getCount());
              while (Echoes.getSize() > Index)
              {
                Echoes.setBits(Index, false);
                Index++;
              }
              // If we have no prompts then authentication fails 
              if (FKeyboardRequests.getCount() != 0)
              {
                // The name and instruction strings from the handler are encoded to bytes before
                // being sent; the info request gets an empty array as its third argument.
                EncKbdName = encodeString(TSBString.assign(KbdName));
                EncKbdInstr = encodeString(TSBString.assign(KbdInstruction));
                ssh2SendUserauthInfoRequest(EncKbdName, EncKbdInstr, SBUtils.emptyArray(), FKeyboardRequests, Echoes);
              }
              else
              {
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              }
            }
            else
            {
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            }
          }
          finally
          {
            // Submethods and Echoes are freed here on every path, including when the handler
            // throws.
            Object[] osSubmethods = new Object[1];
            osSubmethods[0] = Submethods;
            SBUtils.freeAndNil(osSubmethods);
            Submethods = (TElStringList) osSubmethods[0];
            Object[] osEchoes = new Object[1];
            osEchoes[0] = Echoes;
            SBUtils.freeAndNil(osEchoes);
            Echoes = (TElBits) osEchoes[0];
          }
          break;
        }
        
        default:
        {
          ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
          break;
        }
      }
    }
    finally
    {
      
      // Each local buffer is wrapped in a fresh one-element array, passed to SBUtils.releaseArray,
      // and read back. The same pattern with releaseString is used for the two String locals.
      byte[][] langArr = new byte[1][];
      
      system.fpc_initialize_array_dynarr(langArr, 0);
      
      langArr[0] = lang;
      
      SBUtils.releaseArray(langArr);
      lang = langArr[0];
      byte[][] submethArr = new byte[1][];
      system.fpc_initialize_array_dynarr(submethArr, 0);
      submethArr[0] = submeth;
      SBUtils.releaseArray(submethArr);
      submeth = submethArr[0];
      byte[][] signatureArr = new byte[1][];
      system.fpc_initialize_array_dynarr(signatureArr, 0);
      signatureArr[0] = signature;
      SBUtils.releaseArray(signatureArr);
      signature = signatureArr[0];
      byte[][] serviceArr = new byte[1][];
      system.fpc_initialize_array_dynarr(serviceArr, 0);
      serviceArr[0] = Service;
      SBUtils.releaseArray(serviceArr);
      Service = serviceArr[0];
      byte[][] authTypeArr = new byte[1][];
      system.fpc_initialize_array_dynarr(authTypeArr, 0);
      authTypeArr[0] = AuthType;
      SBUtils.releaseArray(authTypeArr);
      AuthType = authTypeArr[0];
      // oldpwd can hold a password from a change request, so it goes through releaseString like
      // the byte buffers.
      String[] oldpwdArr = new String[1];
      system.fpc_initialize_array_unicodestring(oldpwdArr, 0);
      oldpwdArr[0] = oldpwd;
      SBUtils.releaseString(oldpwdArr);
      oldpwd = oldpwdArr[0];
      String[] submethodArr = new String[1];
      system.fpc_initialize_array_unicodestring(submethodArr, 0);
      submethodArr[0] = Submethod;
      SBUtils.releaseString(submethodArr);
      Submethod = submethodArr[0];
      byte[][] unArr = new byte[1][];
      system.fpc_initialize_array_dynarr(unArr, 0);
      unArr[0] = UN;
      SBUtils.releaseArray(unArr);
      UN = unArr[0];
      byte[][] cunArr = new byte[1][];
      system.fpc_initialize_array_dynarr(cunArr, 0);
      cunArr[0] = CUN;
      SBUtils.releaseArray(cunArr);
      CUN = cunArr[0];
      byte[][] chnArr = new byte[1][];
      system.fpc_initialize_array_dynarr(chnArr, 0);
      chnArr[0] = CHN;
      SBUtils.releaseArray(chnArr);
      CHN = chnArr[0];
      // Pass holds the raw password bytes from either password branch and is released along with
      // the other buffers.
      byte[][] passArr = new byte[1][];
      system.fpc_initialize_array_dynarr(passArr, 0);
      passArr[0] = Pass;
      SBUtils.releaseArray(passArr);
      Pass = passArr[0];
      byte[][] kbdNameArr = new byte[1][];
      system.fpc_initialize_array_dynarr(kbdNameArr, 0);
      kbdNameArr[0] = EncKbdName;
      SBUtils.releaseArray(kbdNameArr);
      EncKbdName = kbdNameArr[0];
      byte[][] kbdInstrArr = new byte[1][];
      system.fpc_initialize_array_dynarr(kbdInstrArr, 0);
      kbdInstrArr[0] = EncKbdInstr;
      SBUtils.releaseArray(kbdInstrArr);
      EncKbdInstr = kbdInstrArr[0];
    }
  }
}
