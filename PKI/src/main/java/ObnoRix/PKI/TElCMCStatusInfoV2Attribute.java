/*
 * Encodes and decodes an ASN.1 status control attribute value. The value holds an INTEGER status,
 * a SEQUENCE of body part references, an optional UTF8String status text, and at most one of fail
 * info, pending info or extended fail info. saveToBuffer builds a tag tree from the fields and
 * serialises it. loadFromBuffer parses a buffer, checks each element's tag and refills the same
 * fields, handing the optional last element to static read helpers that reach the instance through
 * a small holder object. The three FHas flags choose which optional branch is written, and loading
 * leaves at most one of them true.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCMCStatusInfoV2Attribute extends TElControlAttribute
{
    /**
     * Written as the first element of the encoded SEQUENCE, and read back from it.
     */
    int FCMCStatus;
    /**
     * Holds TElBodyPartReference entries that this object owns: Destroy frees each one.
     * saveToBuffer refuses to encode while the list is empty.
     */
    ArrayList FBodyList;
    String FStatusString = "";
    /**
     * saveToBuffer checks FHasFailInfo, then FHasPendInfo, then FHasExtendedFailInfo, and writes
     * only the first one that is true. The read helpers set one flag and clear the other two.
     */
    boolean FHasFailInfo;
    boolean FHasPendInfo;
    boolean FHasExtendedFailInfo;
    int FFailInfo;
    /**
     * Only encoded when FHasPendInfo is set and FHasFailInfo is not. Each loadFromBuffer frees and
     * replaces it.
     */
    TElPendInfo FPendInfo;
    TElExtendedFailInfo FExtendedFailInfo;
    
    public TElCMCStatusInfoV2Attribute()
    {
        super();
        FCMCStatus = 0;
        FBodyList = new ArrayList();
        FStatusString = "";
        FHasFailInfo = false;
        FHasPendInfo = false;
        FHasExtendedFailInfo = false;
        FFailInfo = 0;
        FPendInfo = null;
        FExtendedFailInfo = null;
    }
    
    @Override
    public byte[]  getOID()
    {
        byte[]  result;
        result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_STATUS_INFO_V2);
        return result;
    }
    
    public final int getCMCStatus()
    {
        int result;
        result = FCMCStatus;
        return result;
    }
    
    /**
     * Package-private; the public setCMCStatus forwards here.
     */
    final void setCMSStatus(int Value)
    {
        FCMCStatus = Value;
    }
    
    public final TElBodyPartReference getBodyList(int Index)
    {
        TElBodyPartReference result;
        result = null;
        // Valid indexes are 0 to count-1. Anything else raises a plain Exception through rethrow,
        // even though the method declares no checked exception.
        if ((Index >= 0) && (FBodyList.getCount() > Index))
            result = (TElBodyPartReference)FBodyList.getItem(Index);
        else
            throw rethrow(new Exception("Index out of range"));
        return result;
    }
    
    public final int getBodyListCount()
    {
        int result;
        result = FBodyList.getCount();
        return result;
    }
    
    /**
     * Trims or pads from the end. With 5 entries, Value 3 gives removeCount 2, so the last two are
     * removed; Value 7 gives addCount 2, so two null slots are appended; Value 5 changes nothing.
     */
    final void setBodyListCount(int Value)
    {
        if (FBodyList.getCount() >= Value)
        {
            int removeCount = FBodyList.getCount() - Value;
            for (int I = 0; I < removeCount; I++)
                FBodyList.removeAt(FBodyList.getCount() - 1);
        }
        else
        {
            // New slots are null until filled. Null entries match neither instanceof check in
            // saveToBuffer, so they encode nothing.
            int addCount = Value - FBodyList.getCount();
            for (int I = 0; I < addCount; I++)
                FBodyList.add(null);
        }
    }
    
    public final String getStatusString()
    {
        String result;
        result = FStatusString;
        return result;
    }
    
    public final void setStatusString(String Value)
    {
        FStatusString = Value;
    }
    
    public final boolean getHasPendInfo()
    {
        boolean result;
        result = FHasPendInfo;
        return result;
    }
    
    public final void setHasPendInfo(boolean Value)
    {
        FHasPendInfo = Value;
    }
    
    public final boolean getHasFailInfo()
    {
        boolean result;
        result = FHasFailInfo;
        return result;
    }
    
    public final void setHasFailInfo(boolean Value)
    {
        FHasFailInfo = Value;
    }
    
    public final boolean getHasExtendedFailInfo()
    {
        boolean result;
        result = FHasExtendedFailInfo;
        return result;
    }
    
    public final void setHasExtendedFailInfo(boolean Value)
    {
        FHasExtendedFailInfo = Value;
    }
    
    public final int getFailInfo()
    {
        int result;
        result = FFailInfo;
        return result;
    }
    
    public final void setFailInfo(int Value)
    {
        FFailInfo = Value;
    }
    
    public final TElPendInfo getPendInfo()
    {
        TElPendInfo result;
        result = FPendInfo;
        return result;
    }
    
    public final void setPendInfo(TElPendInfo Value)
    {
        FPendInfo = Value;
    }
    
    public final TElExtendedFailInfo getExtendedFailInfo()
    {
        TElExtendedFailInfo result;
        result = FExtendedFailInfo;
        return result;
    }
    
    public final void setExtendedFailInfo(TElExtendedFailInfo Value)
    {
        FExtendedFailInfo = Value;
    }
    
    @Override
    public void Destroy()
    {
        TElBodyPartReference item = null;
        // The entries are freed before the list itself, because they are read out of it.
        int last = FBodyList.getCount() - 1;
        for (int I = 0; I <= last; I++)
        {
            item = (TElBodyPartReference)FBodyList.getItem(I);
            Object[] os = new Object[] { item };
            SBUtils.freeAndNil(os);
            item = (TElBodyPartReference)os[0];
        }
        Object[] os = new Object[] { FBodyList };
        SBUtils.freeAndNil(os);
        FBodyList = (ArrayList)os[0];
        // These objects exist only after a load, or after a setter has assigned them, so each one
        // is freed only when set.
        if (FPendInfo != null)
        {
            Object[] os1 = new Object[] { FPendInfo };
            SBUtils.freeAndNil(os1);
            FPendInfo = (TElPendInfo)os1[0];
        }
        if (FExtendedFailInfo != null)
        {
            Object[] os1 = new Object[] { FExtendedFailInfo };
            SBUtils.freeAndNil(os1);
            FExtendedFailInfo = (TElExtendedFailInfo)os1[0];
        }
        super.Destroy();
    }
    
    @Override
    public boolean saveToBuffer(byte[]  Buffer, int StartIndex, TSBInteger Size)
    {
        boolean result;
        TElASN1ConstrainedTag CTag = null;
        TElASN1ConstrainedTag CT = null;
        TElASN1ConstrainedTag SubCT = null;
        TElASN1SimpleTag STag = null;
        Object item = null;
        result = false;
        CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            // SEQUENCE
            CTag.setTagId((byte)48);
            // addField(false) appends a primitive child and returns its index, which getField then
            // uses to fetch it. The status INTEGER is always the first child.
            STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
            SBASN1Tree.asn1WriteInteger(STag, FCMCStatus);
            // This check runs before anything is serialised. The finally block still frees the
            // partly built tree when it throws.
            if (FBodyList.getCount() == 0)
                throw new EElCertificateRequestError("BodyList property should contain at least one value");
            CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
            CT.setTagId((byte)48);
            int last = FBodyList.getCount() - 1;
            for (int I = 0; I <= last; I++)
            {
                item = FBodyList.getItem(I);
                // An ID is written as a simple tag and a path as a nested constructed tag, the two
                // shapes that loadFromBuffer accepts.
                if ((item instanceof TElBodyPartID))
                {
                    STag = (TElASN1SimpleTag)CT.getField(CT.addField(false));
                    ((TElBodyPartID)item).saveToTag(STag);
                }
                else
                    if ((item instanceof TElBodyPartPath))
                    {
                        SubCT = (TElASN1ConstrainedTag)CT.getField(CT.addField(true));
                        ((TElBodyPartPath)item).saveToTag(SubCT);
                    }
                
            }
            if (FStatusString != null && FStatusString.length() > 0)
            {
                STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
                // With the header turned off, the bytes from SBASN1.writeUTF8String are emitted as
                // they are, with no extra tag or length added by STag.
                STag.setWriteHeader(false);
                STag.setContent(SBASN1.writeUTF8String(FStatusString));
            }
            // Fail info takes precedence. If several flags are true, only the earliest in this
            // chain is written.
            if (FHasFailInfo)
            {
                STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
                SBASN1Tree.asn1WriteInteger(STag, FFailInfo);
            }
            else
                if (FHasPendInfo)
                {
                    // Pending info is a SEQUENCE of an OCTET STRING token followed by a
                    // GeneralizedTime, the order that readPendInfo checks for.
                    CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
                    CT.setTagId((byte)48);
                    STag = (TElASN1SimpleTag)CT.getField(CT.addField(false));
                    STag.setWriteHeader(false);
                    STag.setContent(SBASN1.writeOctetString(FPendInfo.getPendToken()));
                    STag = (TElASN1SimpleTag)CT.getField(CT.addField(false));
                    STag.setWriteHeader(false);
                    STag.setContent(SBASN1.writeGeneralizedTime(FPendInfo.getPendTime()));
                }
                else
                    if (FHasExtendedFailInfo)
                    {
                        // Extended fail info is a SEQUENCE of the OID and a value. The value is
                        // written without a header because readExtendedFailInfo stores the whole
                        // second element, header included, so a loaded value round-trips
                        // unchanged.
                        CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
                        CT.setTagId((byte)48);
                        STag = (TElASN1SimpleTag)CT.getField(CT.addField(false));
                        // OBJECT IDENTIFIER
                        STag.setTagId((byte)6);
                        STag.setContent(FExtendedFailInfo.getFailInfoOID());
                        STag = (TElASN1SimpleTag)CT.getField(CT.addField(false));
                        STag.setWriteHeader(false);
                        STag.setContent(FExtendedFailInfo.getFailInfoValue());
                    }
                    
                
            
            // The result and the bytes written come from the assembled tree. The tree is freed in
            // the finally block either way.
            result = CTag.saveToBuffer(Buffer, StartIndex, Size);
            return result;
        }
        finally
        {
            Object[] os = new Object[] { CTag };
            SBUtils.freeAndNil(os);
            CTag = (TElASN1ConstrainedTag)os[0];
        }
    }
    
    /**
     * Carries the instance so that the static read helpers can assign its fields.
     */
    private static class TSBCMCLoadFromBufferVars
    {
        public TElCMCStatusInfoV2Attribute owner;
    }

    
    @Override
    public void loadFromBuffer(byte[]  Buffer, int StartIndex, int Size)
    {
        TSBCMCLoadFromBufferVars nestedVars = new TSBCMCLoadFromBufferVars();
        TElASN1ConstrainedTag CTag = null;
        TElASN1ConstrainedTag SubCTag = null;
        TElASN1ConstrainedTag CT = null;
        TElASN1ConstrainedTag SubCT = null;
        TElASN1SimpleTag STag = null;
        TElASN1CustomTag TTag = null;
        TElBodyPartReference BodyRef = null;
        boolean CheckOtherStatusInfo;
        nestedVars.owner = this;
        CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            // The buffer must decode to exactly one top-level element. Any failure or surplus
            // element is reported as corruption.
            if (!CTag.loadFromBuffer(Buffer, StartIndex, Size) || (CTag.getCount() != 1))
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            if (!CTag.getField(0).getIsConstrained())
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            SubCTag = (TElASN1ConstrainedTag)CTag.getField(0);
            // The element must be a SEQUENCE of 2 to 4 children: status, body list, and up to two
            // optional items.
            if (!SubCTag.checkType((byte)48, true) || (SubCTag.getCount() < 2) || (SubCTag.getCount() > 4))
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            if (SubCTag.getField(0).getIsConstrained())
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            STag = (TElASN1SimpleTag)SubCTag.getField(0);
            // INTEGER
            if (!STag.checkType((byte)2, false))
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            nestedVars.owner.FCMCStatus = SBASN1Tree.asn1ReadInteger(STag);
            if (!SubCTag.getField(1).getIsConstrained())
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            CT = (TElASN1ConstrainedTag)SubCTag.getField(1);
            if (!CT.checkType((byte)48, true))
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            ((java.util.ArrayList)nestedVars.owner.FBodyList).clear();
            int last = CT.getCount() - 1;
            // Each body reference is an INTEGER, loaded as a TElBodyPartID, or a SEQUENCE, loaded
            // as a TElBodyPartPath. Any other tag aborts the load.
            for (int I = 0; I <= last; I++)
            {
                if (!CT.getField(I).checkType((byte)2, false))
                {
                    if (!CT.getField(I).checkType((byte)48, true))
                        throw new EElCertificateRequestError("Control attribute values is corrupted");
                    SubCT = (TElASN1ConstrainedTag)CT.getField(I);
                    BodyRef = new TElBodyPartPath();
                    ((TElBodyPartPath)BodyRef).loadFromTag(SubCT);
                    nestedVars.owner.FBodyList.add(BodyRef);
                }
                else
                {
                    STag = (TElASN1SimpleTag)CT.getField(I);
                    BodyRef = new TElBodyPartID();
                    ((TElBodyPartID)BodyRef).loadFromTag(STag);
                    nestedVars.owner.FBodyList.add(BodyRef);
                }
            }
            // The optional state is reset before reading, so status text, flags and objects from
            // an earlier load cannot survive into this one.
            nestedVars.owner.FStatusString = "";
            nestedVars.owner.FHasFailInfo = false;
            nestedVars.owner.FHasPendInfo = false;
            nestedVars.owner.FHasExtendedFailInfo = false;
            nestedVars.owner.FFailInfo = 0;
            Object[] os1 = new Object[] { nestedVars.owner.FPendInfo };
            SBUtils.freeAndNil(os1);
            nestedVars.owner.FPendInfo = (TElPendInfo)os1[0];
            os1 = new Object[] { nestedVars.owner.FExtendedFailInfo };
            SBUtils.freeAndNil(os1);
            nestedVars.owner.FExtendedFailInfo = (TElExtendedFailInfo)os1[0];
            // A third child that is a UTF8String is the status text, and a fourth child is then
            // read as other info. Any other third child is read as other info and no fourth child
            // is read. For example, 3 children ending in an INTEGER set only the fail info.
            if (SubCTag.getCount() > 2)
            {
                TTag = SubCTag.getField(2);
                // UTF8String
                if (!TTag.checkType((byte)12, false))
                {
                    CheckOtherStatusInfo = false;
                    readOtherStatusInfo(nestedVars, TTag);
                }
                else
                {
                    CheckOtherStatusInfo = true;
                    STag = (TElASN1SimpleTag)TTag;
                    nestedVars.owner.FStatusString = SBStrUtils.utf8ToStr(STag.getContent());
                }
                if (CheckOtherStatusInfo && (SubCTag.getCount() == 4))
                    readOtherStatusInfo(nestedVars, SubCTag.getField(3));
            }
        }
        finally
        {
            Object[] os = new Object[] { CTag };
            SBUtils.freeAndNil(os);
            CTag = (TElASN1ConstrainedTag)os[0];
        }
    }
	
	/**
	 * Dispatches on the tag. An INTEGER becomes fail info. A two-element SEQUENCE whose first
	 * child is an OCTET STRING becomes pending info, and one whose first child is an OID becomes
	 * extended fail info. Any other SEQUENCE raises corruption. A tag of any other type leaves all
	 * three flags false.
	 */
	public static void readOtherStatusInfo(TSBCMCLoadFromBufferVars nestedVars, TElASN1CustomTag Tag)
    {
       TElASN1ConstrainedTag CT = null;
       if (!Tag.checkType((byte)2, false)) {
            if (Tag.checkType((byte)48, true)) {
                CT = (TElASN1ConstrainedTag)Tag;
                if (CT.getCount() != 2)
                    throw new  EElCertificateRequestError("Control attribute values is corrupted");
                // OCTET STRING
                if (CT.getField(0).checkType((byte)4, false)) {
                    readPendInfo(nestedVars, CT);
                } else {
                    if (CT.getField(0).checkType((byte)6, false)) {
                        readExtendedFailInfo(nestedVars, CT);
                    } else
                        throw new  EElCertificateRequestError("Control attribute values is corrupted");
                }
            }
        } else {
            readFailInfo(nestedVars, (TElASN1SimpleTag)Tag);
        }
    }
    /**
     * Stores the integer as fail info and sets FHasFailInfo, clearing the other two flags.
     */
    public static void readFailInfo(TSBCMCLoadFromBufferVars nestedVars, TElASN1SimpleTag Tag)
    {
        nestedVars.owner.FFailInfo = SBASN1Tree.asn1ReadInteger(Tag);
        nestedVars.owner.FHasFailInfo = true;
        nestedVars.owner.FHasPendInfo = false;
        nestedVars.owner.FHasExtendedFailInfo = false;
    }

    
    public static void readPendInfo(TSBCMCLoadFromBufferVars nestedVars, TElASN1ConstrainedTag Tag)
    {
        TElASN1SimpleTag STag = null;
        // The object is assigned before validation so that the catch block can free it. On failure
        // FPendInfo does not keep a half-filled object.
        nestedVars.owner.FPendInfo = new TElPendInfo();
        try
        {
            STag = (TElASN1SimpleTag)Tag.getField(0);
            if (!STag.checkType((byte)4, false))
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            nestedVars.owner.FPendInfo.FPendToken = STag.getContent();
            // The second element must be a GeneralizedTime. Its content bytes are turned into a
            // string and then into a date-time.
            STag = (TElASN1SimpleTag)Tag.getField(1);
            // GeneralizedTime
            if (!STag.checkType((byte)24, false))
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            nestedVars.owner.FPendInfo.FPendTime = SBUtils.generalizedTimeToDateTime(SBUtils.stringOfBytes(STag.getContent()));
            // The flags are changed only after both elements parsed, so a failed read leaves them
            // as loadFromBuffer reset them.
            nestedVars.owner.FHasPendInfo = true;
            nestedVars.owner.FHasFailInfo = false;
            nestedVars.owner.FHasExtendedFailInfo = false;
        }
        catch(Throwable E)
        {
        	// Frees and nils the partly built object, then rethrows the original error unchanged.
        	Object[] os = new Object[] { nestedVars.owner.FPendInfo };
            SBUtils.freeAndNil(os);
            nestedVars.owner.FPendInfo = (TElPendInfo)os[0];
            throw E;
        }
    }

    
    public static void readExtendedFailInfo(TSBCMCLoadFromBufferVars nestedVars, TElASN1ConstrainedTag Tag)
    {
    	byte[] buf = new byte[0];
        TElASN1SimpleTag STag = null;
        TElASN1CustomTag CTag = null;
        
        // As in readPendInfo, the object is created first so that the catch block can discard it
        // if any step fails.
        nestedVars.owner.FExtendedFailInfo = new TElExtendedFailInfo();
        try
        {
            STag = (TElASN1SimpleTag)Tag.getField(0);
            if (!STag.checkType((byte)6, false))
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            nestedVars.owner.FExtendedFailInfo.setFailInfoOID(STag.getContent());
            // The second element may be of any tag type. It is serialised whole, not just its
            // content.
            CTag = Tag.getField(1);
            byte[][] bufRef = new byte[][] { buf };
            int[] size = new int[] { 0 };
            SBUtils.setLength(bufRef, 0);
            // the first call only reports the required size
            CTag.saveToBuffer(bufRef, 0, size);
            // The second call fills a buffer sized from the first call's report. The length is
            // then cut to the size actually written.
            SBUtils.setLength(bufRef, size[0]);
            CTag.saveToBuffer(bufRef, 0, size);
            SBUtils.setLength(bufRef, size[0]);
            buf = bufRef[0];
            nestedVars.owner.FExtendedFailInfo.setFailInfoValue(buf);
            SBUtils.releaseArray(bufRef);
            buf = bufRef[0];
            nestedVars.owner.FHasPendInfo = false;
            nestedVars.owner.FHasFailInfo = false;
            // The flags are set last, so they change only after the value has been stored.
            nestedVars.owner.FHasExtendedFailInfo = true;
        }
        catch(Throwable E)
        {
        	Object[] os = new Object[] { nestedVars.owner.FExtendedFailInfo };
            SBUtils.freeAndNil(os);
            nestedVars.owner.FExtendedFailInfo = (TElExtendedFailInfo)os[0];
            throw E;
        }
    }

    /**
     * Returns the index of the new entry. The list takes ownership, and Destroy frees the
     * reference.
     */
    public final int addBodyPartReference(TElBodyPartReference Ref)
    {
        int result;
        result = FBodyList.add(Ref);
        return result;
    }
    
    /**
     * Removes one entry and shifts later ones down. An index outside 0 to count-1 raises an "Index
     * out of range" Exception.
     */
    public final void removeBodyPartReferece(int Idx)
    {
        if ((Idx >= 0) && (FBodyList.getCount() > Idx))
            FBodyList.removeAt(Idx);
        else
            throw rethrow(new Exception("Index out of range"));
    }

    
    public final void setCMCStatus(int Value)
    {
        setCMSStatus(Value);
    }
    
    /**
     * A plain factory: the Class argument is not used and a new instance is always returned.
     */
    public static TElCMCStatusInfoV2Attribute create__fpcvirtualclassmethod__(Class c)
    {
        TElCMCStatusInfoV2Attribute result;
        result = new TElCMCStatusInfoV2Attribute();
        return result;
    }
    
    /**
     * Builds a procedure variable from the class, the factory method's name and its parameter
     * types, copies it into pv, and returns what invoking pv produces.
     */
    public static TElCMCStatusInfoV2Attribute create(Class c)
    {
        CreateProcVar pv = new CreateProcVar();
        TElCMCStatusInfoV2Attribute result;
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }
    
    /**
     * Casting to the inferred unchecked type T lets a checked exception leave a method without a
     * throws clause. The RuntimeException return type lets callers write "throw rethrow(...)", so
     * the compiler treats that branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
	   @SuppressWarnings("unchecked")
	   T thrown2 = (T)thrown;
	   throw thrown2;		
	}
    
    /**
     * Typed wrapper whose invoke casts the result of invokeObjectFunc to this attribute class.
     */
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
        }
        
        public final TElCMCStatusInfoV2Attribute invoke()
        {
            TElCMCStatusInfoV2Attribute result;
            result = (TElCMCStatusInfoV2Attribute)invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
