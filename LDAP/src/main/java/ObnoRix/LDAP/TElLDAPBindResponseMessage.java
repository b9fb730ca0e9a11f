/*
 * Parses an LDAP bind response from a byte buffer. The inherited loader fills in the message code
 * and the operation tag; that tag is turned into a TElLDAPResult, and an optional server SASL
 * credentials field is then read after it. The result getters delegate to that TElLDAPResult.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.system;

public class TElLDAPBindResponseMessage extends TElLDAPMessage {
  TElLDAPResult FLDAPResult;
  String FServerSaslCreds;

  /**
   * Only the buffer constructor sets FLDAPResult. On an instance built with another constructor,
   * this getter and the ones after it throw NullPointerException.
   */
  public final int getResultCode() {
    int result = 0;
    result = FLDAPResult.getResultCode();
    return result;
  }

  public final String getMatchedDN() {
    String result = "";
    result = FLDAPResult.getMatchedDN();
    return result;
  }

  public final String getDiagnosticMessage() {
    String result = "";
    result = FLDAPResult.getDiagnosticMessage();
    return result;
  }

  public final TElStringList getReferal() {
    TElStringList result = null;
    result = FLDAPResult.getReferal();
    return result;
  }

  public final boolean getHasReferal() {
    boolean result = false;
    result = FLDAPResult.getHasReferal();
    return result;
  }

  public final boolean getSuccess() {
    boolean result = false;
    result = FLDAPResult.getSuccess();
    return result;
  }

  public TElLDAPBindResponseMessage(byte[][] Buf, int StartIndex, int Size) {
    super();
    TElASN1ConstrainedTag CTag = null;
    TElASN1SimpleTag STag = null;
    int SaslCredsIndex = 0;
    byte[][] bufHolder = new byte[1][];
    system.fpc_initialize_array_dynarr(bufHolder, 0);
    byte[][] bufCopy = (byte[][]) bufHolder;
    bufCopy[0] = Buf[0];
    // loadFromBuffer works on a holder copy, and writing bufCopy[0] back to Buf[0] passes on any
    // array it replaced.
    loadFromBuffer(bufCopy, StartIndex, Size);
    Buf[0] = bufCopy[0];
    // Only code 97 is accepted; any other code ends in error 82.
    if (super.FCode == 97) {
      CTag = (TElASN1ConstrainedTag) super.FOpTag;
      TElASN1ConstrainedTag[] tags = new TElASN1ConstrainedTag[1];
      tags[0] = CTag;
      TElLDAPResult result = new TElLDAPResult(tags);
      CTag = tags[0];
      FLDAPResult = result;
      // A referral adds one field before the credentials, which moves their slot from 3 to 4.
      if (!FLDAPResult.getHasReferal()) {
        SaslCredsIndex = 3;
      } else {
        SaslCredsIndex = 4;
      }
      try {
        // A missing slot leaves STag null and FServerSaslCreds unset. A field that is not a simple
        // tag makes the cast throw, and the catch below handles that.
        STag = (SaslCredsIndex < ((TElASN1ConstrainedTag) super.FOpTag).getCount()) ? (TElASN1SimpleTag) ((TElASN1ConstrainedTag) super.FOpTag).getField(SaslCredsIndex) : null;
        if ((STag != null) && ((TElASN1CustomTag) STag).checkType(
            (byte) 135,
            false
        )) {
          FServerSaslCreds = SBUtils.stringOfBytes(STag.getContent());
        }
      } catch (Exception e) {
        // When defaultExceptionHandler returns false, the exception is rewrapped as a client error
        // with code 81; otherwise the original is rethrown.
        if (!SBUtils.defaultExceptionHandler(e)) {
          throw new EElLDAPSClientError(e.getMessage(), 81);
        } else {
          throw e;
        }
      }

    } else {
      throw new EElLDAPSClientError("Wrong message content", 82);
    }

  }

  /**
   * Frees the owned result before the base Destroy runs.
   */
  public void Destroy() {
    Object[] os = new Object[1];
    os[0] = FLDAPResult;
    SBUtils.freeAndNil(os);
    FLDAPResult = (TElLDAPResult) os[0];
    super.Destroy();
  }

  public String getServerSaslCreds() {
    String result = "";
    result = FServerSaslCreds;
    return result;
  }
  
  public TElLDAPBindResponseMessage() {
  }
  
  public TElLDAPBindResponseMessage(int MessageID, int Code) {
  super(MessageID, Code );}
  
}
