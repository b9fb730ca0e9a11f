/*
 * A control attribute holding an ordered list of body part references, each either a TElBodyPartID
 * (encoded as an INTEGER) or a TElBodyPartPath (encoded as a SEQUENCE). The encoding is a SEQUENCE
 * wrapping a SEQUENCE of those references. saveToBuffer refuses an empty list and walks FBodyList
 * in order, choosing the encoder by each item's runtime type. loadFromBuffer checks the outer
 * structure, rejects an empty inner list, clears FBodyList, and rebuilds it by checking each
 * child's tag. The accessors, the add and remove methods and both buffer methods all work on the
 * same FBodyList, and Destroy frees that list.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElControlProcessedAttribute extends TElControlAttribute {
	/**
	 * Holds TElBodyPartReference items in encoding order; both the index accessors and the buffer
	 * methods use this same list.
	 */
	ArrayList FBodyList = new ArrayList();

	public byte[] getOID() {
		byte[] result = new byte[0];
		result = TByteArrayConst
				.assign(SBConstants.SB_CMC_OID_CONTROL_PROCESSED);
		return result;
	}

	/**
	 * Accepts an index from 0 to count-1. Any other index raises a plain Exception that rethrow
	 * passes on unchecked.
	 */
	public final TElBodyPartReference getBodyList(int Index) {
		try {
			TElBodyPartReference result = null;
			result = null;
			if ((Index >= 0) && (FBodyList.getCount() > Index)) {
				result = (TElBodyPartReference) FBodyList.getItem(Index);
			} else {
				throw (new Exception("Index out of range"));
			}
			return result;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	public final int getBodyListCount() {
		int result = 0;
		result = FBodyList.getCount();
		return result;
	}

	// virtual
	public void Destroy() {
		Object[] tempVar0 = new Object[1];
		tempVar0[0] = FBodyList;
		SBUtils.freeAndNil(tempVar0);
		FBodyList = (ArrayList) tempVar0[0];
		super.Destroy();
	}

	/**
	 * Returns the position the list's add gives back, which the index-based accessors use.
	 */
	public final int addBodyPartReference(TElBodyPartReference Ref) {
		int result = 0;
		result = FBodyList.add(Ref);
		return result;
	}

	/**
	 * Checks the index the same way as getBodyList before removing the item.
	 */
	public final void removeBodyPartReferece(int Idx) {
		try {
			if ((Idx >= 0) && (FBodyList.getCount() > Idx)) {
				FBodyList.removeAt(Idx);
			} else {
				throw (new Exception("Index out of range"));
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
		boolean result = false;
		TElASN1ConstrainedTag CTag = null;
		TElASN1ConstrainedTag SubCT = null;
		TElASN1ConstrainedTag CT = null;
		TElASN1SimpleTag STag = null;
		TObject Part = null;
		int i = 0;
		// Checked before any tag is built, so an empty list throws without allocating the tree.
		if (FBodyList.getCount() < 1) {
			throw (new EElCertificateRequestError(
					"BodyList property should contain at least one value"));
		}
		CTag = TElASN1ConstrainedTag.createInstance();
		try {
			((TElASN1CustomTag) (CTag)).setTagId((byte) 48);
			// The inner SEQUENCE is the single field of the outer one, matching loadFromBuffer,
			// which reads field 0 as the reference list.
			SubCT = (TElASN1ConstrainedTag) CTag.getField(CTag.addField(true));
			((TElASN1CustomTag) (SubCT)).setTagId((byte) 48);
			// Items that are neither TElBodyPartID nor TElBodyPartPath match neither branch and
			// add no field to the output.
			for (i = 0; i < FBodyList.getCount(); i++) {
				Part = (TObject) FBodyList.getItem(i);
				if (Part instanceof TElBodyPartID) {
					STag = (TElASN1SimpleTag) SubCT.getField(SubCT
							.addField(false));
					((TElBodyPartID) Part).saveToTag(STag);
				} else if (Part instanceof TElBodyPartPath) {
					CT = (TElASN1ConstrainedTag) SubCT.getField(SubCT
							.addField(true));
					((TElBodyPartPath) Part).saveToTag(CT);
				}
			}
			// Return value and Size handling come from the root tag's saveToBuffer.
			result = CTag.saveToBuffer(Buffer, StartIndex, Size);
		} finally {
			// Frees the tag tree even when encoding an item throws.
			Object[] tempVar3 = new Object[1];
			tempVar3[0] = CTag;
			SBUtils.freeAndNil(tempVar3);
			CTag = (TElASN1ConstrainedTag) tempVar3[0];
		}
		return result;
	}

	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
		TElASN1ConstrainedTag CTag = null;
		TElASN1ConstrainedTag CT = null;
		TElASN1ConstrainedTag SubCT = null;
		TElASN1SimpleTag STag = null;
		TElBodyPartReference BodyRef = null;
		int i = 0;
		CTag = TElASN1ConstrainedTag.createInstance();
		try {
			// The parsed tree must hold exactly one constructed top-level element.
			if (!CTag.loadFromBuffer(Buffer, StartIndex, Size)
					|| (CTag.getCount() != 1)
					|| (!CTag.getField(0).getIsConstrained())) {
				throw (new EElCertificateRequestError(
						"Control attribute values is corrupted"));
			}
			SubCT = (TElASN1ConstrainedTag) CTag.getField(0);
			// The element and its first field must both be constructed SEQUENCEs (tag 48). Only
			// field 0 is then used as the reference list.
			if ((!((TElASN1CustomTag) (SubCT)).checkType(
					(byte) 48, true))
					|| (!SubCT.getField(0).checkType(
							(byte) 48, true))) {
				throw (new EElCertificateRequestError(
						"Control attribute values is corrupted"));
			}
			CT = (TElASN1ConstrainedTag) SubCT.getField(0);
			// An empty reference list is rejected, matching the rule in saveToBuffer.
			if (CT.getCount() == 0) {
				throw (new EElCertificateRequestError(
						"Control attribute values is corrupted"));
			}
			// Cleared only after the structure checks pass. A bad child found inside the loop
			// still leaves the references read before it in the list.
			FBodyList.clear();
			// Example: an inner list holding INTEGER 1 followed by a SEQUENCE yields
			// [TElBodyPartID, TElBodyPartPath] in that order. Any child that is neither tag 2 nor
			// tag 48 throws.
			for (i = 0; i < CT.getCount(); i++) {
				// An INTEGER is a body part ID, a SEQUENCE is a body part path
				if (!CT.getField(i).checkType(
						(byte) 2, false)) {
					if (!CT.getField(i).checkType(
							(byte) 48, true)) {
						throw (new EElCertificateRequestError(
								"Control attribute values is corrupted"));
					}
					BodyRef = new TElBodyPartPath();
					((TElBodyPartPath) BodyRef)
							.loadFromTag((TElASN1ConstrainedTag) CT.getField(i));
					FBodyList.add(BodyRef);
				} else {
					STag = (TElASN1SimpleTag) CT.getField(i);
					BodyRef = new TElBodyPartID();
					((TElBodyPartID) BodyRef).loadFromTag(STag);
					FBodyList.add(BodyRef);
				}
			}
		} finally {
			Object[] tempVar3 = new Object[1];
			tempVar3[0] = CTag;
			SBUtils.freeAndNil(tempVar3);
			CTag = (TElASN1ConstrainedTag) tempVar3[0];
		}
	}

	public static TElControlProcessedAttribute create__fpcvirtualclassmethod__(
			Class c) {
		TElControlProcessedAttribute result = null;
		result = new TElControlProcessedAttribute();
		return result;
	}

	/**
	 * Builds a VirtualClassMethodProcVar from c and the name create__fpcvirtualclassmethod__, then
	 * casts the object its invoke returns.
	 */
	public static TElControlProcessedAttribute create(
			Class c) {
		TElControlProcessedAttribute result = (TElControlProcessedAttribute) new VirtualClassMethodProcVar(
				c, "create__fpcvirtualclassmethod__", Class.class).invoke();
		return result;
	}

	public TElControlProcessedAttribute() {
		super();
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static final class VirtualClassMethodProcVar extends
			FpcBaseProcVarType {
		public VirtualClassMethodProcVar(Object inst, String methodName,
				Class... argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodProcVar(TMethod meth) {
			super(meth);
		}

		public VirtualClassMethodProcVar() {
			super();
		}

		/**
		 * Passes an empty argument array to invokeObjectFunc and casts the object it returns to
		 * this type.
		 */
		public final TElControlProcessedAttribute invoke() {
			TElControlProcessedAttribute result = null;
			Object[] args = {};
			result = (TElControlProcessedAttribute) invokeObjectFunc(args);
			return result;
		}
	}
}
