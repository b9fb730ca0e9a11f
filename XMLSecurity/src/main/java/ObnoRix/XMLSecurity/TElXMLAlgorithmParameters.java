package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCPParameters;
import ObnoRix.XML.TElXMLCustomElement;

/**
 * Base of the parameters an algorithm element (SignatureMethod, DigestMethod) carries: RSA-PSS
 * and GOST R 34.11 parameters.
 */
public abstract class TElXMLAlgorithmParameters extends TElXMLCustomElement
{
	/**
	 * A copy of the parameters, which the caller owns.
	 */
	public abstract TElXMLAlgorithmParameters clone_2();

	/**
	 * The parameters in the form the cryptographic provider takes them (null when it takes none);
	 * the caller frees them.
	 */
	public abstract TElCPParameters getCryptoProviderParameters();
}
