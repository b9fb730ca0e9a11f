/*
 * Keeps a registry of parameter classes, each paired with an element name and a namespace URI, in
 * three parallel lists. add, removeAt and clearParams change the three lists together, so one
 * index addresses the same entry in all three. The constructor registers eight built-in parameter
 * classes with empty name and namespace, so a new manager has getCount() of 8. The public index
 * getters delegate to bound-checked package-private ones, and Destroy empties and releases the
 * lists.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.SBXMLDefs;

import org.freepascal.rtl.TObject;

public class TElXMLSOAPParametersManager extends TObject
{
    ArrayList FParamClasses;
    TElStringList FParamNames = new TElStringList();
    TElStringList FParamNamespaceURIs = new TElStringList();
	
	final void clearParams()
	{
		FParamNames.clear();
		FParamNamespaceURIs.clear();
		FParamClasses.clear();
	}
	public final int getCount()
	{
		int i = 0;
		// The three lists change together, so the class list's count serves for all of them.
		int result = FParamClasses.getCount();
		return result;
	}
	
	final String getParamName(int Index)
	{
		String result = "";
		// Index must lie between 0 and count-1. For example, on a fresh manager index 8 raises
		// EElXMLSOAPParameterError with code 724995.
		if (Index < 0 || FParamNames.getCount() <= Index)
			throw new EElXMLSOAPParameterError(724995, "Index out of bounds (%d).", Index);
		result = FParamNames.getString(Index);
		return result;
	}
	
	final String getParamNamespaceURI(int Index)
	{
		String result = "";
		if (Index < 0 || FParamNamespaceURIs.getCount() <= Index)
			throw new EElXMLSOAPParameterError(724995, "Index out of bounds (%d).", Index);
		result = FParamNamespaceURIs.getString(Index);
		return result;
	}
	
	final Class /* of TElXMLSOAPCustomParameter */ getParamClass(int Index)
	{
		Class<? extends TElXMLSOAPCustomParameter> result = null;
		if (Index < 0 || FParamClasses.getCount() <= Index)
			throw new EElXMLSOAPParameterError(724995, "Index out of bounds (%d).", Index);
		result = (Class /* of TElXMLSOAPCustomParameter */)FParamClasses.getItem(Index);
		return result;
	}
	
	public TElXMLSOAPParametersManager()
	{
		super();
		FParamClasses = new ArrayList();
		// Registration order fixes the indices: after the constructor, getParamClasses(5) returns
		// TElXMLSOAPIntegerParameter.class.
		add(SBXMLDefs.EmptyXMLString, SBXMLDefs.EmptyXMLString, TElXMLSOAPCompoundParameter.class);
		add(SBXMLDefs.EmptyXMLString, SBXMLDefs.EmptyXMLString, TElXMLSOAPStringParameter.class);
		add(SBXMLDefs.EmptyXMLString, SBXMLDefs.EmptyXMLString, TElXMLSOAPBooleanParameter.class);
		add(SBXMLDefs.EmptyXMLString, SBXMLDefs.EmptyXMLString, TElXMLSOAPDoubleParameter.class);
		add(SBXMLDefs.EmptyXMLString, SBXMLDefs.EmptyXMLString, TElXMLSOAPInt64Parameter.class);
		add(SBXMLDefs.EmptyXMLString, SBXMLDefs.EmptyXMLString, TElXMLSOAPIntegerParameter.class);
		add(SBXMLDefs.EmptyXMLString, SBXMLDefs.EmptyXMLString, TElXMLSOAPDateTimeParameter.class);
		add(SBXMLDefs.EmptyXMLString, SBXMLDefs.EmptyXMLString, TElXMLSOAPBase64BinaryParameter.class);
	}
	
	@Override
	public void Destroy()
	{
		// The lists are emptied first. Then each one is handed to SBUtils.freeAndNil and its field
		// takes back the holder's value, all before the base Destroy runs.
		clearParams();
		Object[] classesHolder = {FParamClasses};
		SBUtils.freeAndNil(classesHolder);
		FParamClasses = (ArrayList)classesHolder[0];
		Object[] namespacesHolder = {FParamNamespaceURIs};
		SBUtils.freeAndNil(namespacesHolder);
		FParamNamespaceURIs = (TElStringList)namespacesHolder[0];
		Object[] namesHolder = {FParamNames};
		SBUtils.freeAndNil(namesHolder);
		FParamNames = (TElStringList)namesHolder[0];
		super.Destroy();
	}
	
	public final void add(Class<? extends TElXMLSOAPCustomParameter> AParamClass)
	{
		if (AParamClass != null)
				add(SBXMLDefs.EmptyXMLString, SBXMLDefs.EmptyXMLString, AParamClass);
	}
	
	public final void add(String AParamName, String AParamNamespaceURI, Class<? extends TElXMLSOAPCustomParameter> AParamClass)
	{
		// A null class adds nothing, so no name or namespace entry is ever left without a matching
		// class.
		if (AParamClass != null)
		{
			FParamNames.add(AParamName);
			FParamNamespaceURIs.add(AParamNamespaceURI);
			FParamClasses.add(AParamClass);
		}
	}
	
	public final void removeAt(int Index)
	{
		// A negative index is ignored. Otherwise the same index is removed from all three lists so
		// their entries stay aligned.
		if (Index >= 0)
		{
			FParamNames.removeAt(Index);
			FParamNamespaceURIs.removeAt(Index);
			FParamClasses.removeAt(Index);
		}
	}
	public final String getParamNames(int Index)
	{
		String result = "";
		result = getParamName(Index);
		return result;
	}
	
	public final String getParamNamespaceURIs(int Index)
	{
		String result = "";
		result = getParamNamespaceURI(Index);
		return result;
	}
	
	public final Class getParamClasses(int Index)
{
		Class result = null;
		result = getParamClass(Index);
		return result;
	}
	
}
