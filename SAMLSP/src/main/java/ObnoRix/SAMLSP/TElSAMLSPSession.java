/*
 * Service-provider session state layered on TElSAMLSession: the current stage, a SAML session
 * string, authentication and logout request IDs, a cookie flag, a name ID, a list of session
 * indexes and a redirect flag. A new session starts at spsStart with empty strings and false
 * flags. generate fills in the SAML session string after the base generation runs. Destroy
 * releases the strings and frees the index list and any held name ID before the base cleanup.
 */
package ObnoRix.SAMLSP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElSAMLID;
import ObnoRix.SAMLCommon.TElSAMLSession;

import org.freepascal.rtl.system;

public class TElSAMLSPSession extends TElSAMLSession {
	TSBSAMLSPStage FStage;
	String FSAMLSession;
	String FAuthnRequestID;
	String FLogoutRequestID;
	boolean FSAMLCookieSet;
	TElSAMLID FNameID;
	/**
	 * The constructor creates this list and Destroy frees it. getSessionIndexes returns this same
	 * list, so callers change its entries in place and must not free it themselves.
	 */
	TElStringList FSessionIndexes;
	boolean FRedirected;

	public TElSAMLSPSession() {
		FSAMLSession = SBStrUtils.EmptyString;
		FAuthnRequestID = SBStrUtils.EmptyString;
		FLogoutRequestID = SBStrUtils.EmptyString;
		FSessionIndexes = new TElStringList();
		FStage = TSBSAMLSPStage.spsStart;
		FSAMLCookieSet = false;
		FRedirected = false;
	}

	public void Destroy() {
		String[] FSAMLSessionArray = new String[1];
		system.fpc_initialize_array_unicodestring(FSAMLSessionArray, 0);
		String[] FSAMLSessionReference = FSAMLSessionArray;
		FSAMLSessionReference[0] = FSAMLSession;
		SBUtils.releaseString(FSAMLSessionReference);
		FSAMLSession = FSAMLSessionReference[0];
		String[] FAuthnRequestIDArray = new String[1];
		system.fpc_initialize_array_unicodestring(FAuthnRequestIDArray, 0);
		String[] FAuthnRequestIDReference = FAuthnRequestIDArray;
		FAuthnRequestIDReference[0] = FAuthnRequestID;
		SBUtils.releaseString(FAuthnRequestIDReference);
		FAuthnRequestID = FAuthnRequestIDReference[0];
		String[] FLogoutRequestIDArray = new String[1];
		system.fpc_initialize_array_unicodestring(FLogoutRequestIDArray, 0);
		String[] FLogoutRequestIDReference = FLogoutRequestIDArray;
		FLogoutRequestIDReference[0] = FLogoutRequestID;
		SBUtils.releaseString(FLogoutRequestIDReference);
		FLogoutRequestID = FLogoutRequestIDReference[0];
		{
			Object[] SessionIndexesHolder = new Object[1];
			SessionIndexesHolder[0] = FSessionIndexes;
			SBUtils.freeAndNil(SessionIndexesHolder);
			TElStringList freedSessionIndexes;
			freedSessionIndexes = ((TElStringList) (SessionIndexesHolder[0]));
			FSessionIndexes = freedSessionIndexes;
		}
		// FNameID may still be null, hence the check. Whatever TElSAMLID is held at this point,
		// including one stored through setNameID, is passed to freeAndNil, so the session owns it.
		if (FNameID != null) {
			{
				Object[] NameIDHolder = new Object[1];
				NameIDHolder[0] = FNameID;
				SBUtils.freeAndNil(NameIDHolder);
				TElSAMLID freedNameID;
				freedNameID = ((TElSAMLID) (NameIDHolder[0]));
				FNameID = freedNameID;
			}
		}
		super.Destroy();
	}

	/**
	 * The base generate runs first with the TTL. FSAMLSession is then replaced by a fresh
	 * SBXMLSAMLCore.randomString() value, so each call gives the session a new SAML session
	 * string.
	 */
	public void generate(int TTL) {
		super.generate(TTL);
		FSAMLSession = SBXMLSAMLCore.randomString();
	}

	public TSBSAMLSPStage getStage() {
		TSBSAMLSPStage result = TSBSAMLSPStage.spsStart;
		result = FStage;
		return result;
	}

	public void setStage(TSBSAMLSPStage value) {
		FStage = value;
	}

	public String getSAMLSession() {
		String result = "";
		result = FSAMLSession;
		return result;
	}

	public void setSAMLSession(String value) {
		FSAMLSession = value;
	}

	public String getAuthnRequestID() {
		String result = "";
		result = FAuthnRequestID;
		return result;
	}

	public void setAuthnRequestID(String value) {
		FAuthnRequestID = value;
	}

	public String getLogoutRequestID() {
		String result = "";
		result = FLogoutRequestID;
		return result;
	}

	public void setLogoutRequestID(String value) {
		FLogoutRequestID = value;
	}

	public boolean getSAMLCookieSet() {
		boolean result = false;
		result = FSAMLCookieSet;
		return result;
	}

	public void setSAMLCookieSet(boolean value) {
		FSAMLCookieSet = value;
	}

	public TElSAMLID getNameID() {
		TElSAMLID result = null;
		result = FNameID;
		return result;
	}

	public void setNameID(TElSAMLID value) {
		FNameID = value;
	}

	public TElStringList getSessionIndexes() {
		TElStringList result = null;
		result = FSessionIndexes;
		return result;
	}

	public boolean getRedirected() {
		boolean result = false;
		result = FRedirected;
		return result;
	}

	public void setRedirected(boolean value) {
		FRedirected = value;
	}
}
