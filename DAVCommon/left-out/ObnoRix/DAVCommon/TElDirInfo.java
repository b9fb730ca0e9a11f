/*
 * Holds a tree of BEGIN/END sections from a vCard-style text, where each section keeps its
 * properties grouped by name, and reads or writes that tree as lines. loadFromStream joins
 * continuation lines and splits each line at its first colon. It opens a child section on BEGIN,
 * climbs back on END, and otherwise parses NAME;ATTR=VAL into a property of the current section.
 * It then demands a header, a footer and one VERSION value that the two overridable check methods
 * accept. save walks the tree recursively to write properties and then subsections, filtered by
 * the path strings in the Include list. The file, stream and string methods all route through
 * these two.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElDirInfo extends TSBBaseObject
{
	/**
	 * Null for the root section. Child sections point back here, and getFullPathEx climbs these
	 * links to build paths.
	 */
	protected TElDirInfo FParent;
	
	/**
	 * Child sections in document order. They are freed with this object in Destroy.
	 */
	protected ArrayList FChildren = new ArrayList();
	
	/**
	 * Maps a property name to a TElDirInfoPropertiesList, so repeated lines with the same name
	 * stay together in the order they were read or added.
	 */
	protected TElDictionary FMap = new TElDictionary();
	
	protected String FName;
	
	/**
	 * Path filter used by save. Entries are "C:" plus a section path, or "P:" plus a section path,
	 * a slash and a property name. An empty list writes everything.
	 */
	protected TElStringList FInclude = new TElStringList();
	
	/**
	 * Starts as true. When set, save stores a generated GUID as UID if getPropertyValue("UID") on
	 * this object comes back empty.
	 */
	protected boolean FGenerateUID;
	
	/**
	 * Splits at the first colon only, so the value may itself contain colons. Positions are
	 * 1-based, as the two substring calls show: for "N:Doe" the colon is at 2, giving ["N",
	 * "Doe"]. No colon gives an empty array, which loadFromStream rejects.
	 */
	protected final String[] split(String S)
	{
		String[] result;
		int i;
		
		i = SBStrUtils.stringIndexOf(S, ':');
		if (i <= 0)
		{
			result = new String[0];
		}
		else
		{
			result = new String[2];
			result[0] = SBStrUtils.stringSubstring(S, 1, i - 1);
			result[1] = SBStrUtils.stringSubstring(S, i + 1);
		}
		
		return result;
	}
	
	/**
	 * Appends Di and all its included descendants to SL, one line per property value. The Include
	 * list of this object is used at every depth, not the one of Di.
	 */
	protected final void save(TElDirInfo Di, TElStringList SL)
	{
		$SBVCard$$_fpc_nestedvars$88 nestedVars = new $SBVCard$$_fpc_nestedvars$88();
		
		String[] Names;
		String[] NamesEx;
		String Fp;
		String FpEx;
		TElDirInfoPropertiesList PropList;
		TElDirInfoProperty Prop;
		int i;
		int j;
		int iLast;
		int jLast;
		boolean AllProp;
		
		Names = new String[0];
		NamesEx = new String[0];
		PropList = null;
		Prop = null;
		AllProp = false;
		
		
		if (FGenerateUID && SBStrUtils.stringEquals(getPropertyValue("UID"), SBStrUtils.EmptyString))
			setPropertyValue("UID", SBUtils.generateGUID());
		
		SL.add("BEGIN:" + Di.getName());
		// Both arrays walk FMap by index, so Names[i] and NamesEx[i] name the same property. The
		// filter test below relies on that pairing.
		Names = Di.getPropertyNames();
		NamesEx = Di.getPropertyNamesEx();
		
		Fp = Di.getFullPath();
		// The trailing slash makes this a prefix of every "P:" entry of this section only. For a
		// VEVENT under VCALENDAR it is "P:/VCALENDAR/VEVENT/".
		FpEx = "P:" + Di.getFullPathEx() + "/";
		
		// all properties are written when the section itself is included and none of its properties are listed separately
		if ((FInclude.indexOf(Fp) >= 0) && (!hasChildren(nestedVars, FpEx, FInclude)))
			AllProp = true;
		else
			AllProp = false;
		
		
		iLast = (Names != null? Names.length : 0) - 1;
		i = 0;
		if (iLast >= i)
		{
			i -= 1;
			do {
				i += 1;
				if ((FInclude.getCount() == 0) || (FInclude.indexOf(NamesEx[i]) >= 0) || AllProp)
				{
					PropList = Di.getProperty(Names[i]);
					
					jLast = PropList.getSubPropertyCount() - 1;
					j = 0;
					if (jLast >= j)
					{
						j -= 1;
						do {
							j += 1;
							// Each value under one name becomes its own line, e.g. two TEL entries
							// give two "TEL;...:value" lines.
							Prop = PropList.getSubProperty(j);
							
							SL.add(Prop.getFullName() + ":" + Prop.getValue());
						} while (jLast > j);
					}
				}
			} while (iLast > i);
		}
		
		iLast = Di.getSectionCount() - 1;
		i = 0;
		if (iLast >= i)
		{
			i -= 1;
			do {
				i += 1;
				// A subsection is written only if its "C:" path is listed, or if the filter is
				// empty. Listing just a property of a subsection is not enough without its section
				// path.
				Fp = Di.getSection(i).getFullPath();
				if ((FInclude.getCount() == 0) || (FInclude.indexOf(Fp) >= 0))
					save(Di.getSection(i), SL);
			} while (iLast > i);
		}
		
		SL.add("END:" + Di.getName());
	}
	
	/**
	 * Reports whether any entry of SL begins with S. save uses it to tell whether a section has
	 * any of its properties listed one by one.
	 */
	public final static boolean hasChildren($SBVCard$$_fpc_nestedvars$88 parentFrame, String S, TElStringList SL)
	{
		boolean result;
		int i;
		int iLast;
		
		result = false;
		
		
		iLast = SL.getCount() - 1;
		i = 0;
		if (iLast >= i)
		{
			i -= 1;
			do {
				i += 1;
				if (SBStrUtils.stringStartsWith(SL.getString(i), S))
				{
					result = true;
					return result;
				}
			} while (iLast > i);
		}
		
		return result;
	}
	
	/**
	 * The "C:" form is the one Include entries use to select sections.
	 */
	public final String getFullPath()
	{
		String result;
		
		result = "";
		result = "C:" + getFullPathEx();
		return result;
	}
	
	/**
	 * Builds "/Name" segments from the root down to this section, skipping unnamed ones. A child
	 * VEVENT of VCALENDAR gives "/VCALENDAR/VEVENT".
	 */
	public final String getFullPathEx()
	{
		String result;
		TElDirInfo Di;
		
		result = "";
		Di = null;
		result = SBStrUtils.EmptyString;
		Di = this;
		while (Di != null)
		{
			if ((Di.getName() == null?0:Di.getName().length()) > 0)
				result = "/" + Di.getName() + result;
			Di = Di.getParent();
		}
		
		
		return result;
	}
	
	/**
	 * Gives "P:" + section path + "/" + key for each entry of FMap, in the same order as
	 * getPropertyNames.
	 */
	protected final String[] getPropertyNamesEx()
	{
		String[] result;
		String Fp;
		String[] FpRef;
		int i;
		int iLast;
		
		result = new String[0];
		Fp = "";
		
		result = new String[FMap.getCount()];
		Fp = getFullPathEx();
		
		iLast = FMap.getCount() - 1;
		i = 0;
		if (iLast >= i)
		{
			i -= 1;
			do {
				i += 1;
				result[i] = "P:" + Fp + "/" + FMap.getStringKeys(i);
			} while (iLast > i);
		}
		
		FpRef = new String[] { Fp };
		SBUtils.releaseString(FpRef);
		Fp = FpRef[0];
		return result;
	}
	
	/**
	 * Returns false here, so loadFromStream on this class itself rejects every input unless this
	 * method is overridden.
	 */
	protected boolean doCheckHeaderAndFooter(String Header, String Footer)
	{
		boolean result;
		
		
		result = false;
		return result;
	}
	
	/**
	 * Returns false here, so the VERSION check in loadFromStream fails unless this method is
	 * overridden.
	 */
	protected boolean doCheckVersion(String Version)
	{
		boolean result;
		
		
		result = false;
		return result;
	}
	
	public final TElDirInfoPropertiesList getProperty(String Index)
	{
		TElDirInfoPropertiesList result;
		
		result = null;
		result = (TElDirInfoPropertiesList)(FMap.getItem(Index));
		return result;
	}
	
	public final int getPropertyCount()
	{
		int result;
		
		
		result = FMap.getCount();
		return result;
	}
	
	/**
	 * An index out of range returns null instead of raising an error.
	 */
	public final TElDirInfo getSection(int Index)
	{
		TElDirInfo result;
		
		result = null;
		if ((Index < 0) || (FChildren.getCount() <= Index))
			result = null;
		else
			result = (TElDirInfo)(FChildren.getItem(Index));
		return result;
	}
	
	public final int getSectionCount()
	{
		int result;
		
		
		result = FChildren.getCount();
		return result;
	}
	
	public TElDirInfo()
	{
		
		FName = SBStrUtils.EmptyString;
		FParent = null;
		FGenerateUID = true;
	}
	
	/**
	 * Frees every child section first, and that recursion tears down the whole subtree. It then
	 * frees the include list, the child list and the property map.
	 */
	@Override
	public void Destroy()
	{
		int i;
		int iLast;
		Object[] ref;
		
		iLast = FChildren.getCount() - 1;
		i = 0;
		if (iLast >= i)
		{
			i -= 1;
			do {
				i += 1;
				((TElDirInfo)(FChildren.getItem(i))).Free();
			} while (iLast > i);
		}
		
		ref = new Object[] { FInclude };
		SBUtils.freeAndNil(ref);
		FInclude = (TElStringList)(ref[0]);
		ref = new Object[] { FChildren };
		SBUtils.freeAndNil(ref);
		FChildren = (ArrayList)(ref[0]);
		ref = new Object[] { FMap };
		SBUtils.freeAndNil(ref);
		FMap = (TElDictionary)(ref[0]);
		super.Destroy();
	}
	
	public final void loadFromStream(TElStream Stream)
	{
		String Line;
		String[] SA;
		String[] LeftParts;
		String[] AttrParts;
		TElStringList SL;
		TElDirInfoProperty Prop;
		TElDirInfoAttribute Attr;
		TElDirInfoPropertiesList PropList;
		int i;
		int j;
		int jLast;
		TElDirInfo Parent;
		TElDirInfo Curr;
		boolean FirstSection;
		
		Line = "";
		SA = new String[0];
		LeftParts = new String[0];
		AttrParts = new String[0];
		SL = null;
		Prop = null;
		Attr = null;
		PropList = null;
		Parent = null;
		Curr = null;
		// The first BEGIN names this object itself, and each later BEGIN creates a child of the
		// current section.
		FirstSection = true;
		SL = new TElStringList();
		try {
			SL.loadFromStream(Stream);
			// Fewer than two lines cannot hold both a header and a footer, so the input is
			// rejected before any parsing.
			if ((SL.getCount() < 2) || (!doCheckHeaderAndFooter(SL.getString(0), SL.getString(SL.getCount() - 1)))) throw new EElVCardCalError("Wrong vCard format", 2);
			
			i = 0;
			while (!(i > SL.getCount() - 1))
			{
				Line = SL.getString(i);
				i += 1;
				// lines starting with a space continue the previous line
				while (!(i > SL.getCount() - 1))
				{
					if ((((SL.getString(i) == null?0:SL.getString(i).length()) > 0) && (SL.getString(i).charAt(0) == ' ')))
					{
						// Substring from position 2 drops the single leading space of the
						// continuation line.
						Line = Line + SBStrUtils.stringSubstring(SL.getString(i), 2);
						i += 1;
					}
					else
					{
						break;
					}
				}
				
				SA = split(Line);
				if ((SA != null? SA.length : 0) != 2)
				{
					throw new EElVCardCalError("Wrong vCard format", 2);
				}
				
				if (SBStrUtils.stringEquals(SA[0], "BEGIN"))
				{
					if (!FirstSection)
					{
						// Curr, the open section, becomes the parent, so sections nest as deeply
						// as their BEGIN lines do.
						Parent = Curr;
						Curr = new TElDirInfo();
						Curr.setParent(Parent);
						Curr.setName(SA[1]);
						Parent.FChildren.add(Curr);
					}
					else
					{
						setParent(null);
						setName(SA[1]);
						FirstSection = false;
						Curr = this;
						Parent = null;
					}
				}
				else
				{
					if (SBStrUtils.stringEquals(SA[0], "END"))
					{
						// Moves back up one level. After the outermost END, Curr becomes null.
						Curr = Parent;
						if (Curr != null)
							Parent = Curr.getParent();
					}
					else
					{
						
						Prop = new TElDirInfoProperty();
						try {
							Prop.setValue(SA[1]);
							// With no semicolon, or one at the very start, the whole left part is
							// the property name. Otherwise "TEL;TYPE=WORK" gives the name TEL and
							// the attribute TYPE=WORK.
							if (SBStrUtils.stringIndexOf(SA[0], ';') <= 1)
								Prop.setName(SA[0]);
							else
							{
								LeftParts = SBStrUtils.stringSplit(SA[0], ';');
								Prop.setName(LeftParts[0]);
								
								jLast = (LeftParts != null? LeftParts.length : 0) - 1;
								j = 1;
								if (jLast >= j)
								{
									j -= 1;
									do {
										j += 1;
										AttrParts = SBStrUtils.stringSplit(LeftParts[j], '=');
										// Each attribute must split into exactly one name and one
										// value, so "TYPE" alone, or "A=B=C", stops the load.
										if ((AttrParts != null? AttrParts.length : 0) != 2) throw new EElVCardCalError("Wrong vCard format", 2);
										
										Attr = new TElDirInfoAttribute();
										Attr.setName(AttrParts[0]);
										Attr.setValue(AttrParts[1]);
										Prop.addAttribute(Attr);
									} while (jLast > j);
								}
							}
							
							
							PropList = (TElDirInfoPropertiesList)(Curr.FMap.getItem(Prop.getName()));
							if (PropList == null)
							{
								PropList = new TElDirInfoPropertiesList();
								PropList.add(Prop);
								Curr.FMap.add(Prop.getName(), PropList);
							}
							else
								PropList.add(Prop);
						}
						catch (Throwable e) {
							// The property is freed only when it has not reached a map. Otherwise
							// the map keeps it and Destroy releases it.
							Object[] propRef = new Object[] { Prop };
							SBUtils.freeAndNil(propRef);
							Prop = (TElDirInfoProperty)(propRef[0]);
							throw e;
						}
					}
				}
			}
			
			
			// The check runs on the root only: exactly one VERSION value is required, and
			// doCheckVersion must accept it.
			PropList = getProperty("VERSION");
			if (PropList != null)
			{
				if ((PropList.getSubPropertyCount() != 1) || (!doCheckVersion(PropList.getSubProperty(0).getValue())))
				throw new EElVCardCalError("Wrong vCard version", 1);
			}
			else
				throw new EElVCardCalError("Wrong vCard version", 1);
		}
		
		finally {
			Object[] slRef = new Object[] { SL };
			SBUtils.freeAndNil(slRef);
			SL = (TElStringList)(slRef[0]);
		}
	}
	
	/**
	 * Serialises the whole tree from this object through save, with the Include filter applied.
	 */
	public final void saveToStream(TElStream Stream)
	{
		TElStringList SL;
		
		SL = null;
		SL = new TElStringList();
		try {
			save(this, SL);
			SL.saveToStream(Stream);
		}
		
		finally {
			Object[] slRef = new Object[] { SL };
			SBUtils.freeAndNil(slRef);
			SL = (TElStringList)(slRef[0]);
		}
	}
	
	public final void loadFromFile(String FileName)
	{
		TElFileStream FS;
		FS = null;
		FS = new TElFileStream(FileName, 66);
		try {
			loadFromStream(FS);
		}
		
		finally {
			Object[] fsRef = new Object[] { FS };
			SBUtils.freeAndNil(fsRef);
			FS = (TElFileStream)(fsRef[0]);
		}
	}
	
	public final void saveToFile(String FileName)
	{
		TElFileStream FS;
		FS = null;
		FS = new TElFileStream(FileName, 65);
		try {
			saveToStream(FS);
		}
		
		finally {
			Object[] fsRef = new Object[] { FS };
			SBUtils.freeAndNil(fsRef);
			FS = (TElFileStream)(fsRef[0]);
		}
	}
	
	@Override
	public String toString()
	{
		String result;
		byte[] Buf;
		TElMemoryStream MS;
		
		result = "";
		Buf = new byte[0];
		MS = null;
		MS = new TElMemoryStream();
		try {
			saveToStream(MS);
			MS.setPosition(0L);
			
			// The whole serialised text is read back and decoded as UTF-8. The cast assumes the
			// length fits in an int.
			Buf = new byte[(int)MS.getLength()];
			MS.read(Buf, 0, Buf != null? Buf.length : 0);
			result = SBStrUtils.utf8ToStr(Buf);
		}
		
		finally {
			Object[] msRef = new Object[] { MS };
			SBUtils.freeAndNil(msRef);
			MS = (TElMemoryStream)(msRef[0]);
		}
		
		return result;
	}
	
	public final TElDirInfo addSection(String Name)
	{
		TElDirInfo result;
		
		result = null;
		result = new TElDirInfo();
		result.setName(Name);
		result.setParent(this);
		FChildren.add(result);
		return result;
	}
	
	/**
	 * The section's parent link is left as is, so its full path follows whatever parent it already
	 * has.
	 */
	public final void addSection(TElDirInfo Sect)
	{
		FChildren.add(Sect);
	}
	
	/**
	 * An index out of range is ignored. The removed section is not freed here.
	 */
	public final void removeSection(int Index)
	{
		if ((Index >= 0) && (FChildren.getCount() > Index))
			FChildren.removeAt(Index);
	}
	
	public final void addProperty(TElDirInfoProperty Prop)
	{
		TElDirInfoPropertiesList PropList;
		
		PropList = null;
		PropList = (TElDirInfoPropertiesList)(FMap.getItem(Prop.getName()));
		if (PropList == null)
		{
			PropList = new TElDirInfoPropertiesList();
			PropList.add(Prop);
			FMap.add(Prop.getName(), PropList);
		}
		else
			PropList.add(Prop);
	}
	
	/**
	 * A name with no entries yet accepts only index 0 and raises error code 3 otherwise. For an
	 * existing name, the index applies within that name's list.
	 */
	public final void insertProperty(int Index, TElDirInfoProperty Prop)
	{
		TElDirInfoPropertiesList PropList;
		
		PropList = null;
		PropList = (TElDirInfoPropertiesList)(FMap.getItem(Prop.getName()));
		if (PropList == null)
		{
			if (Index != 0) throw new EElVCardCalError("Can not insert an item to empty list", 3);
			
			PropList = new TElDirInfoPropertiesList();
			PropList.add(Prop);
			FMap.add(Prop.getName(), PropList);
		}
		else
			PropList.insert(Index, Prop);
	}
	
	public final void removeProperty(String Name)
	{
		FMap.remove(Name);
	}
	
	/**
	 * Drops every existing value under the name, so the property ends up with exactly Prop.
	 */
	public final void removeAndAddProperty(TElDirInfoProperty Prop)
	{
		removeProperty(Prop.getName());
		addProperty(Prop);
	}
	
	public final String[] getPropertyNames()
	{
		String[] result;
		int i;
		int iLast;
		
		result = new String[0];
		
		result = new String[FMap.getCount()];
		
		iLast = FMap.getCount() - 1;
		i = 0;
		if (iLast >= i)
		{
			i -= 1;
			do {
				i += 1;
				result[i] = FMap.getStringKeys(i);
			} while (iLast > i);
		}
		
		
		return result;
	}
	
	/**
	 * Returns the first direct child with that exact name, or null. Grandchildren are not
	 * searched.
	 */
	public final TElDirInfo sectionByName(String Name)
	{
		TElDirInfo result;
		int i;
		int iLast;
		
		result = null;
		
		iLast = FChildren.getCount() - 1;
		i = 0;
		if (iLast >= i)
		{
			i -= 1;
			do {
				i += 1;
				if (SBStrUtils.stringEquals(((TElDirInfo)(FChildren.getItem(i))).getName(), Name))
				{
					result = (TElDirInfo)(FChildren.getItem(i));
					return result;
				}
			} while (iLast > i);
		}
		
		return result;
	}
	
	/**
	 * Returns the value only when the list reports a single entry. A missing name, or a name with
	 * several values, both give an empty string.
	 */
	public final String getPropertyValue(String Name)
	{
		String result;
		TElDirInfoPropertiesList PropList;
		
		result = "";
		PropList = null;
		PropList = getProperty(Name);
		if ((PropList != null) && (PropList.getIsSingle()))
			result = PropList.getSingleProperty().getValue();
		else
			result = SBStrUtils.EmptyString;
		
		
		return result;
	}
	
	public final void setPropertyValue(String Name, String Value)
	{
		TElDirInfoProperty Prop;
		
		Prop = null;
		Prop = new TElDirInfoProperty();
		Prop.setName(Name);
		Prop.setValue(Value);
		removeAndAddProperty(Prop);
	}
	
	public TElDirInfo getParent()
	{
		TElDirInfo result;
		
		result = null;
		result = FParent;
		return result;
	}
	
	public void setParent(TElDirInfo value)
	{
		FParent = value;
	}
	
	public String getName()
	{
		String result;
		
		result = "";
		result = FName;
		return result;
	}
	
	public void setName(String value)
	{
		FName = value;
	}
	
	public TElStringList getInclude()
	{
		TElStringList result;
		
		result = null;
		result = FInclude;
		return result;
	}
	
	public boolean getGenerateUID()
	{
		boolean result;
		
		
		result = FGenerateUID;
		return result;
	}
	
	public void setGenerateUID(boolean value)
	{
		FGenerateUID = value;
	}
	
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
			super();
		}

		public final TElDirInfo invoke()
		{
			TElDirInfo result;
			Object[] args;
			
			result = null;
			args = new Object[0];
			result = (TElDirInfo)(invokeObjectFunc(args));
			return result;
		}
	}
	
	public static TElDirInfo create(Class<? extends TElDirInfo> c)
	{
		CreateProcVar pv = new CreateProcVar();
		
		// dispatches to the class method of the given class, looked up by name
		(new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(pv);
		// Invoking pv runs the resolved create__fpcvirtualclassmethod__, and the version here
		// always builds a plain TElDirInfo.
		return pv.invoke();
	}
	
	public static TElDirInfo create__fpcvirtualclassmethod__(Class<? extends TElDirInfo> c)
	{
		TElDirInfo result = null;
		result = new TElDirInfo();
		return result;
	}
	
	/**
	 * Has no body. The static block below calls it once when the class loads.
	 */
	public static void fpc_init_typed_consts_helper()
	{
		
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
