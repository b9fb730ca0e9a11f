package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * The user access permissions, the P entry of the encryption dictionary (ISO 32000-1, 7.6.3.2,
 * table 22). Bits 3 to 6 are there from revision 2, bits 9 to 12 from revision 3; bits 7, 8 and 13
 * to 32 are written as 1.
 */
public class TElPDFPermissions extends TObject
{
	protected boolean FCanPrint;
	protected boolean FCanModifyDocument;
	protected boolean FCanExtractContents;
	protected boolean FCanModifyAnnotations;
	protected boolean FCanFillInForms;
	protected boolean FCanExtractAccessibility;
	protected boolean FCanAssemble;
	protected boolean FCanPrintHighQuality;

	public TElPDFPermissions()
	{
		super();
		load(-1, 3);
	}

	/**
	 * Reads the flags from P. Revision 2 has no bits 9 to 12: form filling and accessibility then
	 * follow bits 6 and 5, assembly follows bit 4 and high quality printing follows bit 3.
	 */
	public final void load(int P, int Revision)
	{
		FCanPrint = (P & 0x4) != 0;
		FCanModifyDocument = (P & 0x8) != 0;
		FCanExtractContents = (P & 0x10) != 0;
		FCanModifyAnnotations = (P & 0x20) != 0;
		if (Revision >= 3)
		{
			FCanFillInForms = (P & 0x100) != 0;
			FCanExtractAccessibility = (P & 0x200) != 0;
			FCanAssemble = (P & 0x400) != 0;
			FCanPrintHighQuality = (P & 0x800) != 0;
		}
		else
		{
			FCanFillInForms = FCanModifyAnnotations;
			FCanExtractAccessibility = FCanExtractContents;
			FCanAssemble = FCanModifyDocument;
			FCanPrintHighQuality = FCanPrint;
		}
	}

	/**
	 * The P value of these flags for Revision.
	 */
	public final int save(int Revision)
	{
		int result = 0xFFFFF0C0;
		if (FCanPrint)
			result |= 0x4;
		if (FCanModifyDocument)
			result |= 0x8;
		if (FCanExtractContents)
			result |= 0x10;
		if (FCanModifyAnnotations)
			result |= 0x20;
		if (Revision >= 3)
		{
			if (FCanFillInForms)
				result |= 0x100;
			if (FCanExtractAccessibility)
				result |= 0x200;
			if (FCanAssemble)
				result |= 0x400;
			if (FCanPrintHighQuality)
				result |= 0x800;
		}
		else
			result |= 0xF00;
		return result;
	}

	public boolean getCanPrint()
	{
		return FCanPrint;
	}

	public void setCanPrint(boolean Value)
	{
		FCanPrint = Value;
	}
}
