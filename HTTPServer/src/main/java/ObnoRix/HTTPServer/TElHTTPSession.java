/*
 * Holds the state of one HTTP client session: a random session ID with an expiry time, login
 * flags, OAuth2 authorization data (code, state, access and refresh tokens with their own expiry,
 * and the grant type), a CSRF value, an attempt counter and an optional attached object. generate
 * assigns the ID and expiry. isExpired and isAccessTokenExpired compare the stored times against
 * the current UTC time. resetOAuth2 clears only the OAuth2 part, so the session itself survives.
 * Destroy frees the attached object when the session owns it and releases the string fields, while
 * the accessors read and write fields without any checks.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBOAuth2GrantType;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The constructor starts every string field empty and both dates as empty date values, so a fresh
 * session has no ID and both expiry checks report false until a time is set.
 */
public class TElHTTPSession extends TSBBaseObject {
   protected String FSessionID;
   protected String FUsername;
   protected Date FExpires;
   protected boolean FAuthenticated;
   protected boolean FOAuth2Authenticated;
   protected String FRedirectURL;
   protected String FAuthCode;
   protected String FAccessToken;
   protected String FRefreshToken;
   protected Date FTokenExpires;
   protected String FState;
   protected TSBOAuth2GrantType FGrantType;
   /**
    * Caller-supplied object attached to the session; FOwnTag decides whether Destroy frees it.
    */
   protected TObject FTag;
   protected boolean FOwnTag;
   protected String FConfirmPostfix;
   protected String FCSRFValue;
   /**
    * Nothing in this class increments or tests this counter; callers change it through the
    * accessors.
    */
   protected int FAuthAttempts;
   
   public void Destroy() {
      TElHTTPSession session = this;
      // The ownership flag comes first, so a tag shared with other code survives when FOwnTag is
      // false; the null check skips the free when no tag was attached.
      if (session.FOwnTag && session.FTag != null) {
         // freeAndNil takes a one-element array as a by-reference slot, and copying Ref[0] back
         // keeps FTag equal to whatever freeAndNil leaves there.
         Object[] Ref = new Object[1];
         Ref[0] = FTag;
         SBUtils.freeAndNil(Ref);
         FTag = (TObject)Ref[0];
      }
      
      // Each string field follows the same steps: wrap it in a one-element array, pass it to
      // releaseString, and copy the slot back into the field.
      String[] Ref1 = new String[1];
      system.fpc_initialize_array_unicodestring(Ref1, 0);
      Ref1[0] = FSessionID;
      SBUtils.releaseString(Ref1);
      FSessionID = Ref1[0];
      String[] Ref11 = new String[1];
      system.fpc_initialize_array_unicodestring(Ref11, 0);
      Ref11[0] = FUsername;
      SBUtils.releaseString(Ref11);
      FUsername = Ref11[0];
      String[] Ref12 = new String[1];
      system.fpc_initialize_array_unicodestring(Ref12, 0);
      Ref12[0] = FRedirectURL;
      SBUtils.releaseString(Ref12);
      FRedirectURL = Ref12[0];
      String[] Ref13 = new String[1];
      system.fpc_initialize_array_unicodestring(Ref13, 0);
      Ref13[0] = FAuthCode;
      SBUtils.releaseString(Ref13);
      FAuthCode = Ref13[0];
      String[] Ref14 = new String[1];
      system.fpc_initialize_array_unicodestring(Ref14, 0);
      Ref14[0] = FAccessToken;
      SBUtils.releaseString(Ref14);
      FAccessToken = Ref14[0];
      String[] Ref15 = new String[1];
      system.fpc_initialize_array_unicodestring(Ref15, 0);
      Ref15[0] = FState;
      SBUtils.releaseString(Ref15);
      FState = Ref15[0];
      String[] Ref16 = new String[1];
      system.fpc_initialize_array_unicodestring(Ref16, 0);
      Ref16[0] = FConfirmPostfix;
      SBUtils.releaseString(Ref16);
      FConfirmPostfix = Ref16[0];
      String[] Ref17 = new String[1];
      system.fpc_initialize_array_unicodestring(Ref17, 0);
      Ref17[0] = FCSRFValue;
      SBUtils.releaseString(Ref17);
      FCSRFValue = Ref17[0];
      // The base class cleanup runs last, after this class's own fields are handled.
      super.Destroy();
   }
   
   /**
    * Replaces any previous ID with sbRndString(32) and sets the expiry to the current UTC time
    * plus TTL through dateTimeAddMillis. Login flags, OAuth2 data and the attempt counter are left
    * unchanged, so calling it again only changes the ID and expiry.
    */
   public final void generate(int TTL) {
      FSessionID = SBRandom.sbRndString(32);
      FExpires = SBUtils.dateTimeAddMillis(SBUtils.utcNow(), TTL);
   }
   
   /**
    * FAuthenticated, FUsername, the session ID and expiry, the CSRF value, the grant type and the
    * attempt counter are kept. Because FTokenExpires becomes empty, isAccessTokenExpired returns
    * false afterwards.
    */
   public final void resetOAuth2() {
      FAuthCode = SBStrUtils.EmptyString;
      FAccessToken = SBStrUtils.EmptyString;
      FState = SBStrUtils.EmptyString;
      FRefreshToken = SBStrUtils.EmptyString;
      FTokenExpires = SBUtils.emptyDateTime();
      FOAuth2Authenticated = false;
      FRedirectURL = SBStrUtils.EmptyString;
      FConfirmPostfix = SBStrUtils.EmptyString;
   }
   
   /**
    * An empty FExpires means no expiry is set, so the result is false. Otherwise the result is
    * true only when the expiry lies before utcNow, for example once the TTL given to generate has
    * passed.
    */
   public final boolean isExpired() {
      boolean result = false;
      if (!SBUtils.isEmptyDateTime(FExpires) && SBUtils.dateTimeBefore(FExpires, SBUtils.utcNow())) {
         result = true;
      } else {
         result = false;
      }
      
      return result;
   }
   
   /**
    * Same rule for the token: with an empty FTokenExpires this returns false, so a caller that
    * needs a valid token must also check that FAccessToken is not empty.
    */
   public final boolean isAccessTokenExpired() {
      boolean result = false;
      if (!SBUtils.isEmptyDateTime(FTokenExpires) && SBUtils.dateTimeBefore(FTokenExpires, SBUtils.utcNow())) {
         result = true;
      } else {
         result = false;
      }
      
      return result;
   }
   
   public TElHTTPSession() {
      TElHTTPSession session = this;
      FSessionID = SBStrUtils.EmptyString;
      FUsername = SBStrUtils.EmptyString;
      FRedirectURL = SBStrUtils.EmptyString;
      FAuthCode = SBStrUtils.EmptyString;
      FAccessToken = SBStrUtils.EmptyString;
      FState = SBStrUtils.EmptyString;
      FRefreshToken = SBStrUtils.EmptyString;
      FConfirmPostfix = SBStrUtils.EmptyString;
      FCSRFValue = SBStrUtils.EmptyString;
      FExpires = SBUtils.emptyDateTime();
      FTokenExpires = SBUtils.emptyDateTime();
      FAuthenticated = false;
      FOAuth2Authenticated = false;
      // New sessions default to the authorization-code grant until setGrantType changes it.
      FGrantType = TSBOAuth2GrantType.oauthAuthorizationCode;
      FTag = null;
      // Owning the tag by default means any object passed to setTag is freed by Destroy unless
      // setOwnTag(false) is called first.
      FOwnTag = true;
      FAuthAttempts = 0;
   }
   
   public String getSessionID() {
      String result = "";
      result = FSessionID;
      return result;
   }
   
   public void setSessionID(String value) {
      FSessionID = value;
   }
   
   public String getUsername() {
      String result = "";
      result = FUsername;
      return result;
   }
   
   public void setUsername(String value) {
      FUsername = value;
   }
   
   public Date getExpires() {
      Date result = null;
      result = FExpires;
      return result;
   }
   
   public boolean getAuthenticated() {
      boolean result = false;
      result = FAuthenticated;
      return result;
   }
   
   public void setAuthenticated(boolean value) {
      FAuthenticated = value;
   }
   
   public boolean getOAuth2Authenticated() {
      boolean result = false;
      result = FOAuth2Authenticated;
      return result;
   }
   
   public void setOAuth2Authenticated(boolean value) {
      FOAuth2Authenticated = value;
   }
   
   public String getRedirectURL() {
      String result = "";
      result = FRedirectURL;
      return result;
   }
   
   public void setRedirectURL(String value) {
      FRedirectURL = value;
   }
   
   public TObject getTag() {
      TObject result = null;
      result = FTag;
      return result;
   }
   
   /**
    * Only the reference is replaced; the previous tag is not freed here, even when the session
    * owns it.
    */
   public void setTag(TObject value) {
      FTag = value;
   }
   
   public boolean getOwnTag() {
      boolean result = false;
      result = FOwnTag;
      return result;
   }
   
   public void setOwnTag(boolean value) {
      FOwnTag = value;
   }
   
   public String getAuthCode() {
      String result = "";
      result = FAuthCode;
      return result;
   }
   
   public void setAuthCode(String value) {
      FAuthCode = value;
   }
   
   public String getAccessToken() {
      String result = "";
      result = FAccessToken;
      return result;
   }
   
   public void setAccessToken(String value) {
      FAccessToken = value;
   }
   
   public String getRefreshToken() {
      String result = "";
      result = FRefreshToken;
      return result;
   }
   
   public void setRefreshToken(String value) {
      FRefreshToken = value;
   }
   
   public Date getTokenExpires() {
      Date result = null;
      result = FTokenExpires;
      return result;
   }
   
   /**
    * Passing an empty date value makes isAccessTokenExpired report false.
    */
   public void setTokenExpires(Date value) {
      FTokenExpires = value;
   }
   
   public String getState() {
      String result = "";
      result = FState;
      return result;
   }
   
   public void setState(String value) {
      FState = value;
   }
   
   public TSBOAuth2GrantType getGrantType() {
      TSBOAuth2GrantType result = TSBOAuth2GrantType.oauthAuthorizationCode;
      result = FGrantType;
      return result;
   }
   
   public void setGrantType(TSBOAuth2GrantType value) {
      FGrantType = value;
   }
   
   public String getConfirmPostfix() {
      String result = "";
      result = FConfirmPostfix;
      return result;
   }
   
   public void setConfirmPostfix(String value) {
      FConfirmPostfix = value;
   }
   
   public String getCSRFValue() {
      String result = "";
      result = FCSRFValue;
      return result;
   }
   
   public void setCSRFValue(String value) {
      FCSRFValue = value;
   }
   
   public int getAuthAttempts() {
      int result = 0;
      result = FAuthAttempts;
      return result;
   }
   
   /**
    * Any int is stored as given, including negative values.
    */
   public void setAuthAttempts(int value) {
      FAuthAttempts = value;
   }
}
