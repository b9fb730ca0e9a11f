/*
 * Abstract base for the entries of a key-encryptor collection. It adds a URI string, read through
 * getURI, and releases that string in Destroy before base teardown.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;

import org.freepascal.rtl.system;

public abstract class TElOfficeXMLKeyEncryptor extends TElXMLCustomElement
{
	String
		 FURI = SBXMLDefs.EmptyXMLString;
	
	public String getURI()
	{
		String result = "";
		result = FURI;
		return result;
	}
	
	public void Destroy()
	{
		String[] uriRef = new String[1];
		system.fpc_initialize_array_unicodestring(uriRef,0);
		String[] uriHolder = uriRef;
		uriHolder[0] = FURI;
		SBUtils.releaseString(uriHolder);
		FURI = uriHolder[0];
		super.Destroy();
	}
	
}
