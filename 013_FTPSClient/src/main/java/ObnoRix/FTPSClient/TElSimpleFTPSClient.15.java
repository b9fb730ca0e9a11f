/*
 * Drives the FTP/FTPS login handshake over an already opened control connection and returns the
 * server's 220 greeting text. It reads the greeting, optionally starts TLS, sends HOST, then runs
 * the USER/PASS (and ACCT) sequence chosen by the proxy type. When SSL is in use it then
 * negotiates data-channel protection with PBSZ and PROT. After that it optionally queries features
 * and enables mode Z. The connection settings are read from the protected fields, and FFTPState is
 * set only once every step has succeeded.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SSLCommon.TSBSSLMode;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject
{
  /**
   * Assigned 2 only at the very end of login, so any exception thrown earlier leaves it unchanged.
   */
  protected short FFTPState;
  protected TSBSSLMode FSSLMode;
  protected boolean FUseSSL;
  protected boolean FModeZSupported;
  protected boolean FModeZ;
  protected boolean FEncryptDataChannel;
  protected String FPassword;
  protected String FUsername;
  protected String FAccountInfo;
  protected String FVHostName;
  protected int FPort;
  /**
   * When true and FVHostName is non-empty, login sends HOST before any credentials.
   */
  protected boolean FExtHOSTSupported;

  public final String login()
  {
    $SBSimpleFTPS$$_fpc_nestedvars$414 v = new $SBSimpleFTPS$$_fpc_nestedvars$414();
    String Result = "";
    String AHost = "";
    String AnAddr = "";
    String EvalNote = "";
    int i = 0;
    short PassReply = 0;
    boolean PBSZSucceeded = false;
    boolean PROTSucceeded = false;
    boolean DataChannelSecured = false;
    String ProxyUsername;
    String ProxyPassword;
    v.$self = this;

    // A 120 reply means the greeting is delayed, so exactly one more reply is read; a second 120
    // falls through to the error branch.
    short ReplyCode = v.$self.getReply(true);
    if (ReplyCode == 120)
    {
      ReplyCode = v.$self.getReply(true);
    }
    if (ReplyCode == 220)
    {
      Result = v.$self.getLastReceivedReply();
      // TLS starts before HOST and USER, so every later command, credentials included, travels
      // inside the session; other SSL modes do not start it here.
      if ((v.$self.FUseSSL) && (v.$self.FSSLMode.fpcOrdinal() == 1))
      {
        v.$self.establishSSLSession();
      }
      if (v.$self.FExtHOSTSupported)
      {
        AHost = v.$self.FVHostName;
        if (!SBStrUtils.stringIsEmpty(AHost))
        {
          v.$self.sendCmd(("HOST " + v.$self.quoteParams(AHost)), SBSimpleFTPS.OKAccCodes);
        }
      }

      // Example: address "srv" on port 21 gives "srv", and on port 990 gives "srv:990"; proxy
      // login strings embed this value.
      if (v.$self.FPort == 21)
      {
        AnAddr = v.$self.getAddress();
      }
      else
      {
        AnAddr = v.$self.getAddress() + ":" + SBStrUtils.intToStr(v.$self.FPort);
      }
      // Stays 0 when USER is answered with 230 or the proxy type is outside 0..5, which skips
      // ACCT.
      PassReply = 0;
      // the login sequence depends on the kind of proxy in use
      switch (v.$self.getProxySettings().getProxyType())
      {
        case 0:
          if (v.$self.sendCmd("USER " + v.$self.FUsername, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
        // Logs into the proxy first if it has a username, then sends USER as "user@srv:990"-style
        // target credentials.
        case 1:
          ProxyUsername = v.$self.getProxySettings().getUsername();
          if ((ProxyUsername != null) && (ProxyUsername.length() > 0))
          {
            if (v.$self.sendCmd("USER " + v.$self.getProxySettings().getUsername(), new short[]{230, 331}) == 331)
            {
              PassReply = v.$self.sendCmd("PASS " + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          if (v.$self.sendCmd("USER " + v.$self.FUsername + "@" + AnAddr, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
        case 2:
          ProxyUsername = v.$self.getProxySettings().getUsername();
          if ((ProxyUsername != null) && (ProxyUsername.length() > 0))
          {
            if (v.$self.sendCmd("USER " + v.$self.getProxySettings().getUsername(), new short[]{230, 331}) == 331)
            {
              PassReply = v.$self.sendCmd("PASS " + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          // The SITE reply must be 220 before the target USER is sent.
          v.$self.sendCmd("SITE " + AnAddr, new short[]{220});
          if (v.$self.sendCmd("USER " + v.$self.FUsername, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
        case 3:
          ProxyUsername = v.$self.getProxySettings().getUsername();
          if ((ProxyUsername != null) && (ProxyUsername.length() > 0))
          {
            if (v.$self.sendCmd("USER " + v.$self.getProxySettings().getUsername(), new short[]{230, 331}) == 331)
            {
              PassReply = v.$self.sendCmd("PASS " + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          // Like the previous case, but the target is selected with OPEN instead of SITE.
          v.$self.sendCmd("OPEN " + AnAddr, new short[]{220});
          if (v.$self.sendCmd("USER " + v.$self.FUsername, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
        case 4:
          // One USER line carries all three parts, e.g. "USER bob@proxyuser@srv"; PASS becomes
          // "pw@proxypw" only when a proxy password exists.
          if ((v.$self).sendCmd("USER " + v.$self.FUsername + "@" + v.$self.getProxySettings().getUsername() + "@" + AnAddr, new short[]{230, 331}) == 331)
          {
            ProxyPassword = v.$self.getProxySettings().getPassword();
            if ((ProxyPassword == null) || (ProxyPassword.length() <= 0))
            {
              PassReply = (v.$self).sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
            }
            else
            {
              PassReply = (v.$self).sendCmd("PASS " + v.$self.FPassword + "@" + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          break;
        // The target is not named in any command; only the proxy login and then the plain
        // USER/PASS are sent.
        case 5:
          ProxyUsername = v.$self.getProxySettings().getUsername();
          if ((ProxyUsername != null) && (ProxyUsername.length() > 0))
          {
            if (v.$self.sendCmd("USER " + v.$self.getProxySettings().getUsername(), new short[]{230, 331}) == 331)
            {
              PassReply = v.$self.sendCmd("PASS " + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          if (v.$self.sendCmd("USER " + v.$self.FUsername, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
      }
      // PassReply holds the last PASS reply that was sent, so a 332 from the proxy login is
      // overwritten when the target PASS is also sent.
      if (PassReply == 332)
      {
        if ((v.$self.FAccountInfo != null) && (v.$self.FAccountInfo.length() > 0))
        {
          (v.$self).sendCmd("ACCT " + v.$self.FAccountInfo, SBSimpleFTPS.AcctAccCodes);
        }
      }
      if (v.$self.FUseSSL)
      {
        // Both results are kept because a server that rejects PBSZ and PROT can still pass under
        // option bit 2.
        PBSZSucceeded = $login$1620$sendProtectionCmd(v, "PBSZ 0", SBSimpleFTPS.PbszAccCodes);
        if (!v.$self.FEncryptDataChannel)
        {
          PROTSucceeded = $login$1620$sendProtectionCmd(v, "PROT C", SBSimpleFTPS.OKAccCodes);
        }
        else
        {
          PROTSucceeded = $login$1620$sendProtectionCmd(v, "PROT P", SBSimpleFTPS.OKAccCodes);
        }
        // Trace: PBSZ and PROT both fail with option bit 2 set, so the channel counts as secured;
        // if PROT fails otherwise it counts as clear; if PROT succeeds the channel matches the
        // requested mode.
        if ((!PBSZSucceeded) && (!PROTSucceeded) && ((v.$self.getOptions() & (1 << 2)) ==(1 <<2)))
        {
          DataChannelSecured = true;
        }
        else
        {
          if (!PROTSucceeded)
          {
            DataChannelSecured = false;
          }
          else
          {
            DataChannelSecured = v.$self.FEncryptDataChannel;
          }
        }
        // Example: encryption requested, PROT fails, bit 2 clear: DataChannelSecured is false, so
        // login throws.
        if (v.$self.FEncryptDataChannel != DataChannelSecured)
        {
          throw new EElFTPSError("Server does not support requested data channel protection mode");
        }
      }
      if (v.$self.getUseFEATCmd())
      {
        v.$self.getFeatures();
      }
      // FModeZSupported is read after getFeatures has run, and mode Z is requested only when it is
      // both wanted and supported.
      if (v.$self.FModeZ && v.$self.FModeZSupported)
      {
        v.$self.sendModeRequest(true);
      }
      // The notice is sent over the control channel as UTF-8 after the format fills in the
      // remaining-days count.
      if ((SBUtils.getVersion() != 0) || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
      {
        EvalNote = String.format(login$$414$SB_EVAL_CONTENT_TPL, SBUtils.getRemainingDays());
        v.$self.doControlSend(EvalNote, SBStrUtils.strToUTF8(EvalNote));
      }
      v.$self.FFTPState = 2;
    }
    else
    {
      throw new EElFTPSUnacceptedReplyError("Invalid server reply", ReplyCode);
    }
    // Result is the text of the 220 greeting, not the reply to any later command.
    return Result;
  }

  /**
   * The %d placeholder takes the integer returned by getRemainingDays.
   */
  static String login$$414$SB_EVAL_CONTENT_TPL = "WARNING: This is an EVALUATION version of ObnoRix that will expire in %d days";

}
