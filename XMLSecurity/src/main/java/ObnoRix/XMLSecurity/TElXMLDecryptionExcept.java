/*
 * Holds an ID and a URI, both starting as EmptyXMLString. clone_2 returns a new instance with the
 * same two strings, and Destroy releases them.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;

import org.freepascal.rtl.TObject;

public class TElXMLDecryptionExcept extends TObject
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected String FURI = SBXMLDefs.EmptyXMLString;
	
	public void Destroy()
	{
		String[] strs = new String[]{FID};
		SBUtils.releaseString(strs);
		FID = strs[0];
		strs = new String[]{FURI};
		SBUtils.releaseString(strs);
		FURI = strs[0];
		super.Destroy();
	}
	
	/**
	 * Java strings are immutable, so a later setID or setURI on either the copy or the source does
	 * not affect the other.
	 */
	public final TElXMLDecryptionExcept clone_2()
	{
		TElXMLDecryptionExcept result = null;
		result = new TElXMLDecryptionExcept();
		result.FID = FID;
		result.FURI = FURI;
		return result;
	}
	
	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}
	
	public void setID(String value)
	{
		FID = value;
	}
	
	public String getURI()
	{
		String result = "";
		result = FURI;
		return result;
	}
	
	public void setURI(String value)
	{
		FURI = value;
	}
}
