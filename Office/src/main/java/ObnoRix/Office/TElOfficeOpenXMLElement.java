package ObnoRix.Office;

import ObnoRix.XML.TElXMLCustomElement;

/**
 * An element of an Office XML part (content types, relationships, core properties, manifest)
 * that remembers whether it was changed since it was loaded or saved, so the package writes back
 * only the parts that changed.
 */
public abstract class TElOfficeOpenXMLElement extends TElXMLCustomElement
{
	protected boolean FModified;

	/**
	 * A cleared element holds nothing to write back.
	 */
	@Override
	public void clear()
	{
		super.clear();
		FModified = false;
	}

	public boolean getIsModified()
	{
		return FModified;
	}

	public void setIsModified(boolean Value)
	{
		FModified = Value;
	}
}
