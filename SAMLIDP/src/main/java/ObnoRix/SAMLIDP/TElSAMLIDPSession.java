/*
 * Holds the state of one user's session on the IdP: how the user logged in (a login name or a
 * certificate), the processing stage, the login attempt count, request settings such as binding,
 * response location, name ID policy format and authentication context, and the service providers
 * the session serves. Session indexes are kept per service provider in FSPData, keyed by the
 * provider's unique ID. getSessionIndex and setSessionIndex reach that data only through the last
 * service provider, so setLastSP must be called before either of them. The certificate and name ID
 * belong to the session and are freed by Destroy.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.SAMLCommon.TElSAMLID;
import ObnoRix.SAMLCommon.TElSAMLSession;

//!* State of a single user session on the SAML IdP.

public class TElSAMLIDPSession extends TElSAMLSession
{
	/**
	 * An empty string here means no login was given, and getLoggedIn then depends only on the
	 * certificate.
	 */
	String FLogin;
	/**
	 * Owned by the session: it is freed when replaced through setCertificate and again in Destroy.
	 */
	TElX509Certificate FCertificate;
	TElSAMLID FNameID;
	/**
	 * Maps session index strings to service provider info, which is a different key from the one
	 * FSPData uses.
	 */
	TElDictionary FServiceProviders;
	/**
	 * Its unique ID selects the entry in FSPData, and it is required by both session index
	 * accessors.
	 */
	TElSAMLServiceProviderInfo FLastSP;
	int FLoginAttempts;
	TSBSAMLIDPStage FStage;
	boolean FSAMLCookieSet;
	short FBinding;
	String FResponseLocation;
	String FNameIDPolicyFormat;
	boolean FIdPSSO;
	String FAuthnContextClassRef;
	/**
	 * Maps a service provider's unique ID to a TElSAMLSPData entry; setSessionIndex creates
	 * entries on demand.
	 */
	TElDictionary FSPData;

	/**
	 * True when either a non-empty login or a certificate is present; for example, a login of ""
	 * with a null certificate gives false, and a login of "" with a certificate set gives true.
	 */
	public final boolean getLoggedIn() 
	{
		boolean result;
		String login = this.getLogin();
		result = ((login != null) && (login.length() > 0)) || (this.FCertificate != null);
		return result;
	}

	public final void setCertificate(TElX509Certificate Cert)
	{
		// The certificate currently held is freed before the new one is stored, so the caller
		// hands over ownership of Cert, and passing null simply frees the current one.
		if (FCertificate != null)
		{
			// freeAndNil works on an array slot so it can clear the reference, and the value left
			// in os[0] is copied back into the field; the same pattern appears throughout Destroy.
			Object[] os = new Object[] { FCertificate };
			SBUtils.freeAndNil(os);
			FCertificate = (TElX509Certificate) os[0];
		}

		FCertificate = Cert;
	}

	/**
	 * Throws EElSAMLIDPError when no last service provider is set, or when setSessionIndex was
	 * never called for that provider's unique ID.
	 */
	public final String getSessionIndex() 
	{
		String result;
		String Id;
		TElSAMLSPData Data;
		result = "";
		Id = "";
		Data = null;
		if (FLastSP != null)
		{
			Id = FLastSP.getUniqueID();
			Data = (TElSAMLSPData) FSPData.getItem(Id);
			if (Data == null)
				throw new EElSAMLIDPError("Internal error".toString());

			result = Data.getSessionIndex();
		}
		else
			throw new EElSAMLIDPError("Internal error".toString());

		return result;
	}

	/**
	 * For the first call with a given provider, this creates a TElSAMLSPData entry under the
	 * provider's unique ID; later calls overwrite the index stored in that entry.
	 */
	public final void setSessionIndex(String Value)
	{
		String Id = "";
		TElSAMLSPData Data;
		Data = null;
		if (FLastSP != null)
		{
			Id = FLastSP.getUniqueID();
			Data = (TElSAMLSPData) FSPData.getItem(Id);
			if (Data == null)
			{
				Data = new TElSAMLSPData();
				Data.setSessionIndex(Value);
				FSPData.add(Id, Data);
			}
			else
			{
				Data.setSessionIndex(Value);
			}

			SBUtils.releaseString(new String[] { Id });
		}
		else
			throw new EElSAMLIDPError("Internal error".toString());

	}

	/**
	 * Strings start empty and no certificate is set, so getLoggedIn is false until a login or a
	 * certificate is supplied; both dictionaries are always created here.
	 */
	public TElSAMLIDPSession()
	{
		super();
		FLogin = SBStrUtils.EmptyString;
		FResponseLocation = SBStrUtils.EmptyString;
		FAuthnContextClassRef = SBStrUtils.EmptyString;
		FNameIDPolicyFormat = SBStrUtils.EmptyString;
		FStage = TSBSAMLIDPStage.idpsStart;
		FSAMLCookieSet = false;
		FLoginAttempts = 0;
		FIdPSSO = false;
		FServiceProviders = new TElDictionary();
		FSPData = new TElDictionary();
	}

	/**
	 * Owned strings, the certificate, the name ID and both dictionaries are released before the
	 * inherited Destroy runs; FLastSP is not freed here.
	 */
	public void Destroy()
	{
		String[] ss = new String[] { FLogin };
		SBUtils.releaseString(ss);
		FLogin = ss[0];
		ss = new String[] { FResponseLocation };
		SBUtils.releaseString(ss);
		FResponseLocation = ss[0];
		ss = new String[] { FAuthnContextClassRef };
		SBUtils.releaseString(ss);
		FAuthnContextClassRef = ss[0];
		ss = new String[] { FNameIDPolicyFormat };
		SBUtils.releaseString(ss);
		FNameIDPolicyFormat = ss[0];
		if (FCertificate != null)
		{
			Object[] os = new Object[] { FCertificate };
			SBUtils.freeAndNil(os);
			FCertificate = (TElX509Certificate) os[0];
		}

		if (FNameID != null)
		{
			Object[] os = new Object[] { FNameID };
			SBUtils.freeAndNil(os);
			FNameID = (TElSAMLID) os[0];
		}

		// The dictionaries need no null check, because the constructor always creates them.
		Object[] os = new Object[] { FServiceProviders };
		SBUtils.freeAndNil(os);
		FServiceProviders = (TElDictionary) os[0];
		os = new Object[] { FSPData };
		SBUtils.freeAndNil(os);
		FSPData = (TElDictionary) os[0];
		super.Destroy();
	}

	//!* Adds a service provider to the collection.
	public final void addServiceProvider(String SessionIndex, TElSAMLServiceProviderInfo SPInfo)
	{
		FServiceProviders.add(SessionIndex, SPInfo);
	}

	//!* Removes a service provider from the collection.
	public final void removeServiceProvider(String SessionIndex)
	{
		FServiceProviders.remove(SessionIndex);
	}

	//!*  Returns the current stage of processing for this session.
	public TSBSAMLIDPStage getStage() 
	{
		TSBSAMLIDPStage result;
		result = TSBSAMLIDPStage.idpsStart;
		result = FStage;
		return result;
	}

	/**
	 * This only stores the value; setting a stage here does not invoke any stage-change event.
	 */
	public void setStage(TSBSAMLIDPStage value)
	{
		FStage = value;
	}

	//!*  The login supplied during the login stage.
	public String getLogin() 
	{
		String result;
		result = "";
		result = FLogin;
		return result;
	}

	public void setLogin(String value)
	{
		FLogin = value;
	}

	//!*  Certificate used to log in.
	public TElX509Certificate getCertificate() 
	{
		TElX509Certificate result;
		result = null;
		result = FCertificate;
		return result;
	}

		//!*  Set to True if this session has already set a SAML cookie.
	public boolean getSAMLCookieSet() 
	{
		boolean result;
		result = false;
		result = FSAMLCookieSet;
		return result;
	}

	public void setSAMLCookieSet(boolean value)
	{
		FSAMLCookieSet = value;
	}

	//!*  The name ID of the user.
	public TElSAMLID getNameID() 
	{
		TElSAMLID result;
		result = null;
		result = FNameID;
		return result;
	}

	/**
	 * Stores the reference as is, and because Destroy frees FNameID, the session takes ownership
	 * of the value.
	 */
	public void setNameID(TElSAMLID value)
	{
		FNameID = value;
	}

	//!*  Number of attempts to login during the login stage.
	public int getLoginAttempts() 
	{
		int result;
		result = 0;
		result = FLoginAttempts;
		return result;
	}

	public void setLoginAttempts(int value)
	{
		FLoginAttempts = value;
	}

	//!*  Collection of service providers keyed by their session indexes.
	public TElDictionary getServiceProviders() 
	{
		TElDictionary result;
		result = null;
		result = FServiceProviders;
		return result;
	}

	//!*  The last service provider; its unique ID selects the session index data.
	public TElSAMLServiceProviderInfo getLastSP() 
	{
		TElSAMLServiceProviderInfo result;
		result = null;
		result = FLastSP;
		return result;
	}

	/**
	 * Changing this switches which FSPData entry later session index calls read and write.
	 */
	public void setLastSP(TElSAMLServiceProviderInfo value)
	{
		FLastSP = value;
	}

	//!*  Preferred binding
	public short getBinding() 
	{
		short result;
		result = 0;
		result = FBinding;
		return result;
	}

	public void setBinding(short value)
	{
		FBinding = value;
	}

	public String getResponseLocation() 
	{
		String result;
		result = "";
		result = FResponseLocation;
		return result;
	}

	public void setResponseLocation(String value)
	{
		FResponseLocation = value;
	}

	public String getAuthnContextClassRef() 
	{
		String result;
		result = "";
		result = FAuthnContextClassRef;
		return result;
	}

	public void setAuthnContextClassRef(String value)
	{
		FAuthnContextClassRef = value;
	}

	public String getNameIDPolicyFormat() 
	{
		String result;
		result = "";
		result = FNameIDPolicyFormat;
		return result;
	}

	public void setNameIDPolicyFormat(String value)
	{
		FNameIDPolicyFormat = value;
	}

	public boolean getIdPSSO() 
	{
		boolean result;
		result = false;
		result = FIdPSSO;
		return result;
	}

	public void setIdPSSO(boolean value)
	{
		FIdPSSO = value;
	}

}
