package ObnoRix.Office;

import org.freepascal.rtl.TObject;

/**
 * A page of a fixed document of an XPS document: the part name of the page (resolved against the
 * fixed document) and its size.
 */
public class TElOfficeOpenXPSPageContent extends TObject
{
	protected TElOfficeOpenXMLPackage FPackage;
	protected String FSource = "";
	protected int FHeight;
	protected int FWidth;

	public TElOfficeOpenXPSPageContent(TElOfficeOpenXMLPackage APackage)
	{
		super();
		FPackage = APackage;
	}

	public String getSource()
	{
		return FSource;
	}

	public int getHeight()
	{
		return FHeight;
	}

	public int getWidth()
	{
		return FWidth;
	}
}
