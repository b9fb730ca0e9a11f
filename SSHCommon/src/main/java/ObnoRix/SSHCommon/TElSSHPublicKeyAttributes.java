/*
 * Keeps SSH public key attributes as TPubKeyAttr records in FAttrs; each index-based getter and
 * setter reads or writes one field of the record at that index, so an index stays meaningful only
 * until a remove or clear shifts or empties the list.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * An ordered list of name/value attributes with a mandatory flag. Index bounds are left to the
 * list.
 */
public class TElSSHPublicKeyAttributes extends TObject {
    /**
     * Every accessor casts its element to TPubKeyAttr, so any item placed in this list must be of
     * that type.
     */
    protected ArrayList FAttrs = new ArrayList();

    public TElSSHPublicKeyAttributes() {
    }
    
	public final int getCount()  {
		int result = 0;
		result = this.FAttrs.getCount();
		return result;
	}

	public final String getAttrName(int index)  {
		String result = "";
		result = ((TPubKeyAttr)(this.FAttrs.getItem(index))).FName;
		return result;
	}

	public final String getAttrValue(int index)  {
		String result = "";
		result = ((TPubKeyAttr)(this.FAttrs.getItem(index))).FValue;
		return result;
	}

	public final boolean getAttrMandatory(int index)  {
		boolean result = false;
		result = ((TPubKeyAttr)(this.FAttrs.getItem(index))).FMandatory;
		return result;
	}

	/**
	 * Setters change the stored record in place, so a later getter at the same index sees the new
	 * value.
	 */
	public final void setAttrName(int index, String v)  {
		((TPubKeyAttr)(this.FAttrs.getItem(index))).FName = v;
	}

	public final void setAttrValue(int index, String v)  {
		((TPubKeyAttr)(this.FAttrs.getItem(index))).FValue = v;
	}

	public final void setAttrMandatory(int index, boolean v)  {
		((TPubKeyAttr)(this.FAttrs.getItem(index))).FMandatory = v;
	}

	public void Destroy()  {
		Object[] listRef = new Object[1];;
		listRef[0] = FAttrs;
		SBUtils.freeAndNil(listRef);
		FAttrs = ((ArrayList)(listRef[0]));
		super.Destroy();
	}

	/**
	 * Appends without checking names, so duplicates are kept in insertion order.
	 */
	public final void add(String AName, String AValue, boolean AMandatory)  {
		TPubKeyAttr attr = null;
		attr = new TPubKeyAttr();
		this.FAttrs.add(attr);
		attr.FName = AName;
		attr.FValue = AValue;
		attr.FMandatory = AMandatory;
	}

	/**
	 * Later attributes shift down one index.
	 */
	public final void remove(int Index)  {
		this.FAttrs.removeAt(Index);
	}

	/**
	 * The cast requires this ArrayList type to derive from java.util.ArrayList, whose clear
	 * empties the list in one call.
	 */
	public final void clear()  {
		((java.util.ArrayList)(this.FAttrs)).clear();
	}
}
