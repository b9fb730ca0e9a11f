/*
 * Holds state for one SAML exchange: a URL, a session identifier, a cookie flag, relay state, the
 * pending request and an expiry time. generate creates the identifier and the expiry together, and
 * callers set the other fields through plain setters.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElSAMLSession extends TSBBaseObject {
    protected String FURL = SBStrUtils.EmptyString;
    protected String FSession = SBStrUtils.EmptyString;
    protected boolean FCookieSet = false;
    protected String FRelayState = SBStrUtils.EmptyString;
    /**
     * The request is only stored and returned; this class never creates it.
     */
    protected TElSAMLRequestAbstractType FRequest;
    protected Date FExpires;

    @Override
    public void Destroy() {
        // Releases the URL, session and relay-state strings, each through a one-element array that
        // releaseString can rewrite before the value is copied back.
        String[] ss = new String[1];
        system.fpc_initialize_array_unicodestring(ss, 0);
        ss[0] = FURL;
        SBUtils.releaseString(ss);
        FURL = ss[0];
        String[] ss1 = new String[1];
        system.fpc_initialize_array_unicodestring(ss1, 0);
        ss1[0] = FSession;
        SBUtils.releaseString(ss1);
        FSession = ss1[0];
        String[] ss2 = new String[1];
        system.fpc_initialize_array_unicodestring(ss2, 0);
        ss2[0] = FRelayState;
        SBUtils.releaseString(ss2);
        FRelayState = ss2[0];
    }

    public void generate(int TTL) {
        FSession = SBXMLSAMLCore.randomString();
        // Expiry is the current UTC time plus TTL in milliseconds; for example, TTL 300000 gives
        // five minutes from now. Nothing else here sets FExpires, so getExpires returns null until
        // generate runs.
        FExpires = SBUtils.dateTimeAddMillis(SBUtils.utcNow(), TTL);
    }

    public String getURL() {
        String result = "";
        result = FURL;
        return result;
    }

    public void setURL(String Value) {
        FURL = Value;
    }

    public String getSession() {
        String result = "";
        result = FSession;
        return result;
    }

    public void setSession(String Value) {
        FSession = Value;
    }

    public boolean getCookieSet() {
        boolean result = false;
        result = FCookieSet;
        return result;
    }

    public void setCookieSet(boolean Value) {
        FCookieSet = Value;
    }

    public String getRelayState() {
        String result = "";
        result = FRelayState;
        return result;
    }

    public void setRelayState(String Value) {
        FRelayState = Value;
    }

    public TElSAMLRequestAbstractType getRequest() {
        TElSAMLRequestAbstractType result;
        result = FRequest;
        return result;
    }

    public void setRequest(TElSAMLRequestAbstractType Value) {
        FRequest = Value;
    }

    public Date getExpires() {
        Date result;
        result = FExpires;
        return result;
    }
}
