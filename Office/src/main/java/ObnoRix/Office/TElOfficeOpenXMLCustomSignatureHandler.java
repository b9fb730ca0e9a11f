package ObnoRix.Office;

import ObnoRix.Base.TSBBaseObject;

/**
 * Base for the signature handlers of OpenXML and XPS packages: the package, the signature origin
 * part, the part the signature is stored in, and the signature view (signature line or XPS
 * signature definition) the signature belongs to.
 */
public class TElOfficeOpenXMLCustomSignatureHandler extends TElOfficeCustomSignatureHandler
{
	protected TElOfficePackage FPackage;
	protected TElOfficePackagePart FOriginPart;
	protected TElOfficePackagePart FSignaturePart;
	protected TElOfficeOpenXMLSignatureView FSignatureView;

	public TElOfficeOpenXMLCustomSignatureHandler(TSBBaseObject Owner)
	{
		super(Owner);
	}

	public TElOfficeOpenXMLCustomSignatureHandler()
	{
	}

	/**
	 * Forgets the signature part, so a handler whose signature was removed no longer refers to it.
	 */
	@Override
	public void reset()
	{
		super.reset();
		FSignaturePart = null;
	}

	/**
	 * Takes the signature stored in Part, in the package Part belongs to; a loaded signature counts
	 * as calculated.
	 */
	protected void loadFromPart(TElOfficePackagePart Part)
	{
		reset();
		FSignaturePart = Part;
		FPackage = Part.FPackage;
		FCalculated = true;
	}

	/**
	 * A view of a kind the handler doesn't know is just remembered.
	 */
	protected void attachToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
	{
		FSignatureView = ASignatureView;
	}

	protected void detachFromSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
	{
		FSignatureView = null;
	}

	/**
	 * Whether the loaded signature was made for ASignatureView; a plain handler knows no views.
	 */
	protected boolean isAttachedToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
	{
		return false;
	}

	public TElOfficePackage getPackage()
	{
		return FPackage;
	}

	public TElOfficePackagePart getSignaturePart()
	{
		return FSignaturePart;
	}
}
