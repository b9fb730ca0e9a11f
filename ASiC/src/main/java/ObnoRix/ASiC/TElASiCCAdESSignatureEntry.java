package ObnoRix.ASiC;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.PKI.TElCMSSignature;
import ObnoRix.PKI.TSBCMSRemoteSignCallback;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Settings for one CAdES signature in the container's CMS message. The certificate, chain and
 * param are held by reference and are not freed by Destroy.
 */
public class TElASiCCAdESSignatureEntry extends TObject
{
	/**
	 * Defines the signing certificate.
	 */
	public TElX509Certificate FSigningCertificate;
	
	/**
	 * Keeps the optional chain of certificates that will be included to the CMS signature.
	 */
	public TElCustomCertStorage FSigningCertificateChain;
	
	/**
	 * A reference to a callback function used for signing hash values.
	 */
	public TSBCMSRemoteSignCallback FRemoteSignCallback = new TSBCMSRemoteSignCallback();
	
	/**
	 * A pointer to any data that is context-specific to the application.
	 */
	public TObject FRemoteSignParam;
	
	/**
	 * Enables usage of remote signing.
	 */
	public boolean FRemoteSign;
	
	/**
	 * The {@link ObnoRix.PKI.TElCMSSignature} instance.
	 */
	public TElCMSSignature FSignature;
	
	/**
	 * Zero-based index of the signature.
	 */
	public int FSignatureIdx;
	
	/**
	 * Contains the result of the validation of the {@link TElASiCCAdESSignature}.
	 */
	public TSBASiCSignatureValidity FValidity;
	
	public TElASiCCAdESSignatureEntry()
	{
		super();
		// References start out null. The callback field starts as a copy of a blank callback, so
		// it is never null after construction.
		FSigningCertificate = null;
		FSigningCertificateChain = null;
		((TSBCMSRemoteSignCallback)new TSBCMSRemoteSignCallback()).fpcDeepCopy(FRemoteSignCallback);
		FRemoteSignParam = null;
		FRemoteSign = false;
		// TElASiCCAdESSignature.addSignatureEntry fills in the signature and FSignatureIdx.
		FSignature = null;
		FValidity = TSBASiCSignatureValidity.asvUnknown;
	}
	
	@Override
	public void Destroy()
	{
		super.Destroy();
	}
	
	/**
	 * Defines the signing certificate.
	 */
	public TElX509Certificate getSigningCertificate()
	{
		TElX509Certificate result = null;
		result = FSigningCertificate;
		return result;
	}
	
	public void setSigningCertificate(TElX509Certificate value)
	{
		FSigningCertificate = value;
	}
	
	/**
	 * Keeps the optional chain of certificates that will be included to the CMS signature.
	 */
	public TElCustomCertStorage getSigningCertificateChain()
	{
		TElCustomCertStorage result = null;
		result = FSigningCertificateChain;
		return result;
	}
	
	public void setSigningCertificateChain(TElCustomCertStorage value)
	{
		FSigningCertificateChain = value;
	}
	
	/**
	 * A reference to a callback function used for signing hash values.
	 */
	public TSBCMSRemoteSignCallback getRemoteSignCallback()
	{
		// Returns a copy, so changing the result does not change the stored callback.
		TSBCMSRemoteSignCallback result = new TSBCMSRemoteSignCallback();
		((FpcBaseProcVarType)FRemoteSignCallback).fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies value into the existing field object instead of keeping the caller's instance.
	 */
	public void setRemoteSignCallback(TSBCMSRemoteSignCallback value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FRemoteSignCallback);
	}
	
	/**
	 * A pointer to any data that is context-specific to the application.
	 */
	public TObject getRemoteSignParam()
	{
		TObject result = null;
		result = FRemoteSignParam;
		return result;
	}
	
	public void setRemoteSignParam(TObject value)
	{
		FRemoteSignParam = value;
	}
	
	/**
	 * Enables usage of remote signing.
	 */
	public boolean getRemoteSign()
	{
		boolean result = false;
		result = FRemoteSign;
		return result;
	}
	
	public void setRemoteSign(boolean value)
	{
		FRemoteSign = value;
	}
	
	/**
	 * The {@link ObnoRix.PKI.TElCMSSignature} instance.
	 */
	public TElCMSSignature getSignature()
	{
		TElCMSSignature result = null;
		result = FSignature;
		return result;
	}
	
	public void setSignature(TElCMSSignature value)
	{
		FSignature = value;
	}
	
	/**
	 * Contains the result of the validation of the {@link TElASiCCAdESSignature}.
	 */
	public TSBASiCSignatureValidity getValidity()
	{
		TSBASiCSignatureValidity result = TSBASiCSignatureValidity.asvUnknown;
		result = FValidity;
		return result;
	}
}
