/*
 * Converts between these fields and a PDF signature reference dictionary (Type SigRef) in both
 * directions. createDict turns the numeric transform and digest codes into name entries and adds
 * TransformParams for DocMDP (inline) or FieldMDP (as a new indirect object). It also writes a
 * two-zero DigestLocation array, a space-filled hexadecimal DigestValue and a Data reference.
 * loadFromDictionary maps the same names back to codes and reads the digest offset and size, P, V,
 * the FieldMDP action and field names into the shared fields.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFSigRefEntry extends TObject
{
	/**
	 * Held only for its getter and setter; createDict writes FP as P, not this value.
	 */
	protected short FDocMDPAccessPermissions;
	protected TElPDFURProperties FProperties;
	/**
	 * 1 means MD5 and 2 means SHA1; loading stores 255 for any other name.
	 */
	protected short FDigestMethod;
	/**
	 * Codes: 1 DocMDP, 2 UR, 3 FieldMDP, 4 Identity, 5 UR3, 255 none or unknown.
	 */
	protected short FTransformMethod;
	protected boolean FValid;
	/**
	 * The object whose indirect wrapper createDict references as Data; loading sets it from a
	 * resolved Data reference.
	 */
	protected TElPDFObject FData;
	protected byte[] FDigestValue;
	/**
	 * Offset and size come from the first and second DigestLocation numbers, rounded to int by
	 * getIntValue.
	 */
	protected int FDigestOffset;
	protected int FDigestSize;
	protected int FP;
	protected String FV;
	/**
	 * Codes: 1 All, 2 Include, 3 Exclude, 255 unknown.
	 */
	protected short FAction;
	/**
	 * loadFromDictionary appends to this list without clearing it first.
	 */
	protected TElStringList FFields = new TElStringList();
	protected final TElPDFDictionary createDict(TElPDFDocument Doc)
{
	String DigestAlgName = "";
	TElPDFDictionary result = null;
	TElPDFDictionary Root = null;
	TElPDFIndirect RootInd = null;
	TElPDFIndirect ElemInd = null;
	TElPDFDictionary TransformParams = null;
	TElPDFArray DigestLocation = null;
	TElPDFString DigestValue = null;
	int ObjNum = 0;
	int GenNum = 0;
	ObjNum = 0;
	GenNum = 0;
	Root = Doc.getDocumentCatalog();
	// RootInd stays null unless the catalog is wrapped in an indirect object.
	if(Root == null || !(Root.getParent() instanceof TElPDFIndirect)) RootInd = null;
	else RootInd = (TElPDFIndirect)(Root.getParent());
	// Data falls back to the catalog's indirect object when FData is null or has no indirect
	// parent, so Data is left out only when both are missing.
	if(FData == null) ElemInd = RootInd;
	else
	{
		if(FData.getParent() instanceof TElPDFIndirect) ElemInd = (TElPDFIndirect)(FData.getParent());
		else ElemInd = null;
		if(ElemInd == null) ElemInd = RootInd;
	}
	result = new TElPDFDictionary(Doc.getPDFFile());
	SBPDFCore.addNameObjectToDictionary(result,"Type","SigRef");
	// Code 255, and any code not listed, writes no TransformMethod and no TransformParams.
	switch(FTransformMethod)
	{
		case 255:
			break;
		case 4:
			SBPDFCore.addNameObjectToDictionary(result,"TransformMethod","Identity");
			break;
		case 2:
			SBPDFCore.addNameObjectToDictionary(result,"TransformMethod","UR");
			break;
		case 5:
			SBPDFCore.addNameObjectToDictionary(result,"TransformMethod","UR3");
			break;
		case 1:
			SBPDFCore.addNameObjectToDictionary(result,"TransformMethod","DocMDP");
			TransformParams = new TElPDFDictionary(Doc.getPDFFile());
			SBPDFCore.addNameObjectToDictionary(TransformParams,"Type","TransformParams");
			SBPDFCore.addIntObjectToDictionary(TransformParams,"P",FP);
			// An empty or null FV writes V as 1.2; the same default is used for FieldMDP.
			if(((FV == null) ? 0 : FV.length()) > 0) SBPDFCore.addNameObjectToDictionary(TransformParams,"V",FV);
			else SBPDFCore.addNameObjectToDictionary(TransformParams,"V","1.2");
			TransformParams.setRender(true);
			result.add(SBUtils.bytesOfString("TransformParams"),TransformParams);
			break;
		case 3:
			SBPDFCore.addNameObjectToDictionary(result,"TransformMethod","FieldMDP");
			TransformParams = new TElPDFDictionary(Doc.getPDFFile());
			SBPDFCore.addNameObjectToDictionary(TransformParams,"Type","TransformParams");
			if(((FV == null) ? 0 : FV.length()) > 0) SBPDFCore.addNameObjectToDictionary(TransformParams,"V",FV);
			else SBPDFCore.addNameObjectToDictionary(TransformParams,"V","1.2");
			SBPDF.addFieldMDPActionToDictionary(TransformParams,FAction);
			SBPDF.addFieldMDPFieldsToDictionary(Doc,TransformParams,FFields);
			TransformParams.setRender(true);
			int[] objNums = new int[1];
			objNums[0] = ObjNum;
			int[] genNums = new int[1];
			genNums[0] = GenNum;
			// createIndirectObject returns the new object and generation numbers through the
			// one-element arrays; the reference added next points at that indirect object.
			Doc.createIndirectObject(TransformParams,objNums,genNums);
			ObjNum = objNums[0];
			GenNum = genNums[0];
			result.add(SBUtils.bytesOfString("TransformParams"),Doc.createReference(ObjNum,GenNum));
			break;
	}
	DigestLocation = new TElPDFArray(Doc.getPDFFile());
	SBPDFCore.addIntObjectToArray(DigestLocation,0);
	SBPDFCore.addIntObjectToArray(DigestLocation,0);
	//again, this is our digest location array
	DigestLocation.setAfter(SBUtils.bytesOfString("                    "));
	DigestLocation.setRender(true);
	result.add(SBUtils.bytesOfString("DigestLocation"),DigestLocation);
	DigestValue = new TElPDFString(Doc.getPDFFile());
	DigestValue.setEncoding(TPDFStringEncoding.seHexadecimal);
	// Any code other than 1, including 255, produces a SHA1 placeholder; the SHA1 string of spaces
	// is longer than the MD5 one.
	switch(FDigestMethod)
	{
		case 1:
			DigestValue.setStr("                                ");
			DigestAlgName = "MD5";
			break;
		case 2:
		default:
			DigestValue.setStr("                                        ");
			DigestAlgName = "SHA1";
			break;
	}
	result.add(SBUtils.bytesOfString("DigestValue"),DigestValue);
	SBPDFCore.addNameObjectToDictionary(result,"DigestMethod",DigestAlgName);
	String[] holder = new String[1];
	system.fpc_initialize_array_unicodestring(holder,0);
	holder[0] = DigestAlgName;
	SBUtils.releaseString(holder);
	DigestAlgName = holder[0];
	// The reference is rebuilt from ElemInd's object and generation numbers, so Data points to the
	// indirect object itself.
	if(ElemInd != null) SBPDFCore.addReferenceToDictionary(result,"Data",Doc.createReference(ElemInd.getObjNumber(),ElemInd.getGenNumber()));
	result.setRender(true);
	return result;
}

protected final void loadFromDictionary(TElPDFDictionary Dict)
{
	String TransformMethod = "";
	String DgstMethod = "";
	String Action = "";
	TElPDFObject Obj = null;
	TElPDFArray ArrObj = null;
	TElPDFDictionary ParamsDict = null;
	int K = 0;
	try 
	{
		// Names are compared exactly; an unrecognised or empty TransformMethod becomes 255.
		TransformMethod = SBPDFCore.getNameObjectFromDictionary(Dict,"TransformMethod","",true);
		if(SBUtils.compareStr(TransformMethod,"DocMDP") == 0) FTransformMethod = 1;
		else if(SBUtils.compareStr(TransformMethod,"FieldMDP") == 0) FTransformMethod = 3;
		else if(SBUtils.compareStr(TransformMethod,"UR") == 0) FTransformMethod = 2;
		else if(SBUtils.compareStr(TransformMethod,"UR3") == 0) FTransformMethod = 5;
		else if(SBUtils.compareStr(TransformMethod,"Identity") == 0) FTransformMethod = 4;
		else FTransformMethod = 255;
		// A missing DigestMethod is read as MD5, giving code 1.
		DgstMethod = SBPDFCore.getNameObjectFromDictionary(Dict,"DigestMethod","MD5",false);
		if(SBUtils.compareStr(DgstMethod,"MD5") == 0) setDigestMethod((short)(1));
		else if(SBUtils.compareStr(DgstMethod,"SHA1") == 0) setDigestMethod((short)(2));
		else setDigestMethod((short)(255));
		FDigestValue = SBPDFCore.getStringObjectFromDictionary(Dict,"DigestValue",false);
		Obj = Dict.getItemByName("Data");
		// A Data value that is not a resolvable reference sets FData to null, so a direct object
		// there is not kept.
		if(Obj instanceof TElPDFRef && ((TElPDFRef)(Obj)).getObj() != null) FData = ((TElPDFRef)(Obj)).getObj().getObj();
		else FData = null;
		// DigestLocation is read only for DocMDP and FieldMDP and only when it has exactly two
		// entries; an entry that is not a number leaves the previous offset or size unchanged.
		if(FTransformMethod == 1 || FTransformMethod == 3)
		{
			Obj = Dict.getItemByName("DigestLocation");
			if(Obj instanceof TElPDFRef && ((TElPDFRef)(Obj)).getObj() != null) Obj = ((TElPDFRef)(Obj)).getObj().getObj();
			if(Obj instanceof TElPDFArray)
			{
				if(((TElPDFArray)(Obj)).getCount() == 2)
				{
					ArrObj = (TElPDFArray)(Obj);
					Obj = ArrObj.getItems(0);
					if(Obj instanceof TElPDFReal) FDigestOffset = ((TElPDFReal)(Obj)).getIntValue();
					Obj = ArrObj.getItems(1);
					if(Obj instanceof TElPDFReal) FDigestSize = ((TElPDFReal)(Obj)).getIntValue();
				}
			}
		}
		Obj = Dict.getItemByName("TransformParams");
		// A reference is resolved one level to its indirect object's contents before the
		// dictionary check.
		if(Obj instanceof TElPDFRef && ((TElPDFRef)(Obj)).getObj() != null) Obj = ((TElPDFRef)(Obj)).getObj().getObj();
		if(Obj instanceof TElPDFDictionary) ParamsDict = (TElPDFDictionary)(Obj);
		else ParamsDict = null;
		switch(FTransformMethod)
		{
			case 4:
			case 2:
			case 5:
				//TODO: additional processing/validations for the params
				break;
			case 1:
				// When P or V is absent, they default to 2 and 1.2, the same values the
				// constructor and createDict use.
				FP = SBPDFCore.getIntObjectFromDictionary(ParamsDict,"P",2,false);
				FV = SBPDFCore.getNameObjectFromDictionary(ParamsDict,"V","1.2",false);
				break;
			case 3:
				Action = SBPDFCore.getNameObjectFromDictionary(ParamsDict,"Action","",true);
				if(SBUtils.compareStr(Action,"All") == 0) FAction = 1;
				else if(SBUtils.compareStr(Action,"Include") == 0) FAction = 2;
				else if(SBUtils.compareStr(Action,"Exclude") == 0) FAction = 3;
				else FAction = 255;
				// ParamsDict is null when TransformParams was missing or not a dictionary; Fields
				// is then skipped.
				Obj = (ParamsDict != null) ? ParamsDict.getItemByName("Fields") : null;
				if(Obj instanceof TElPDFRef && ((TElPDFRef)(Obj)).getObj() != null) Obj = ((TElPDFRef)(Obj)).getObj().getObj();
				if(Obj instanceof TElPDFArray)
				{
					ArrObj = (TElPDFArray)(Obj);
					for(K = 0; K <= ArrObj.getCount()-1; K++)
					{
						Obj = ArrObj.getItems(K);
						// Entries that are not PDF strings are skipped.
						if(Obj instanceof TElPDFString) FFields.add(((TElPDFString)(Obj)).getStr());
					}
				}
				break;
		}
	}
	finally
	{
		// Runs even when a lookup throws, releasing the three local name strings.
		String[] holder = new String[1];
		system.fpc_initialize_array_unicodestring(holder,0);
		holder[0] = TransformMethod;
		SBUtils.releaseString(holder);
		TransformMethod = holder[0];
		String[] holder1 = new String[1];
		system.fpc_initialize_array_unicodestring(holder1,0);
		holder1[0] = DgstMethod;
		SBUtils.releaseString(holder1);
		DgstMethod = holder1[0];
		String[] holder2 = new String[1];
		system.fpc_initialize_array_unicodestring(holder2,0);
		holder2[0] = Action;
		SBUtils.releaseString(holder2);
		Action = holder2[0];
	}
}

	/**
	 *  Returns the UR properties, creating them on first access.
	 */
	public final TElPDFURProperties getURProperties()
{
	TElPDFURProperties result = null;
	// Created lazily and owned here; Destroy frees it if it was created.
	if(FProperties == null) FProperties = new TElPDFURProperties();
	result = FProperties;
	return result;
}

public TElPDFSigRefEntry()
{
	super();
	// Defaults describe DocMDP with MD5, P of 2, an unknown FieldMDP action and an empty digest
	// value.
	FP = 2;
	FDocMDPAccessPermissions = 0;
	FProperties = null;
	FDigestMethod = 1;
	FTransformMethod = 1;
	FValid = false;
	FData = null;
	byte[][] digestHolder = new byte[1][];
	system.fpc_initialize_array_dynarr(digestHolder,0);
	digestHolder[0] = FDigestValue;
	SBUtils.setLength(digestHolder,0);
	FDigestValue = digestHolder[0];
	FDigestOffset = 0;
	FDigestSize = 0;
	FV = SBStrUtils.EmptyString;
	FAction = 255;
}

public /*override*/ void Destroy()
{
	Object[] arglist = new Object[1];
	arglist[0] = FFields;
	// freeAndNil leaves FFields and FProperties null, so the object must not be used after
	// Destroy.
	SBUtils.freeAndNil(arglist);
	FFields = (TElStringList)(arglist[0]);
	arglist = new Object[1];
	arglist[0] = FProperties;
	SBUtils.freeAndNil(arglist);
	FProperties = (TElPDFURProperties)(arglist[0]);
	byte[][] digestHolder1 = new byte[1][];
	system.fpc_initialize_array_dynarr(digestHolder1,0);
	digestHolder1[0] = FDigestValue;
	SBUtils.releaseArray(digestHolder1);
	FDigestValue = digestHolder1[0];
	String[] holder2 = new String[1];
	system.fpc_initialize_array_unicodestring(holder2,0);
	holder2[0] = FV;
	SBUtils.releaseString(holder2);
	FV = holder2[0];
	super.Destroy();
}

	/**
	 *  True if the signature consistent with the reference.
	 */
	public boolean getValid()
{
	boolean result = false;
	result = FValid;
	return result;
}

	/**
	 *  Access Permissions - P.
	 */
	public short getDocMDPAccessPermissions()
{
	short result = 0;
	result = FDocMDPAccessPermissions;
	return result;
}

/**
 * Not read by createDict or loadFromDictionary.
 */
public void setDocMDPAccessPermissions(short Value)
{
	FDocMDPAccessPermissions = Value;
}

	/**
	 *  Type of action - Action.
	 */
	public short getFieldMDPAction()
{
	short result = 0;
	result = FAction;
	return result;
}

public void setFieldMDPAction(short Value)
{
	FAction = Value;
}

	/**
	 *  Contatins fields list.
	 */
	public TElStringList getFieldMDPFields()
{
	TElStringList result = null;
	result = FFields;
	return result;
}

	/**
	 *  Data digest algorithm.
	 */
	public short getDigestMethod()
{
	short result = 0;
	result = FDigestMethod;
	return result;
}

/**
 * createDict renders any value other than 1 as SHA1.
 */
public void setDigestMethod(short Value)
{
	FDigestMethod = Value;
}

	/**
	 *  Transform permissions.
	 */
	public short getTransformMethod()
{
	short result = 0;
	result = FTransformMethod;
	return result;
}

/**
 * Must be one of the codes handled by createDict to produce a TransformMethod entry.
 */
public void setTransformMethod(short Value)
{
	FTransformMethod = Value;
}

}
