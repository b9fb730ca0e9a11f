/*
 * Base class for control attributes built on a TElTaggedAttribute. createInstance asks
 * SBCMC.createAttributeByOID for an instance matching the attribute type and falls back to this
 * base class when none is returned. The caller then calls loadFromTagged, which stores the tagged
 * attribute and, only when it holds exactly one value and its type matches getOID, passes that
 * value's bytes to loadFromBuffer. Subclasses override getOID, saveToBuffer and loadFromBuffer;
 * here the OID is empty and both buffer methods throw.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElControlAttribute extends TSBBaseObject {
	/**
	 * Only a reference to the caller's object: Destroy clears it but does not free it.
	 */
	TElTaggedAttribute FTaggedAttr = null;

	/**
	 * Reads from the tagged attribute stored by loadFromTagged. An index outside 0..count-1 raises
	 * a plain Exception, which rethrow passes on without it being declared.
	 */
	public final byte[] getValue(int Index) {
		try {
			byte[] result = new byte[0];
			if ((Index >= 0) && (FTaggedAttr.getAttrValues().getCount() > Index)) {
				result = ((TElAttributeValue) FTaggedAttr.getAttrValues()
						.getItem(Index)).getValue();
			} else {
				throw (new Exception("Index out of range"));
			}
			return result;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Returns 0 until loadFromTagged has stored a tagged attribute.
	 */
	public final int getValueCount() {
		int result = 0;
		if (FTaggedAttr != null) {
			result = FTaggedAttr.getAttrValues().getCount();
		} else {
			result = 0;
		}
		return result;
	}

	public byte[] getOID() {
		byte[] result = new byte[0];
		result = SBUtils.emptyArray();
		return result;
	}

	// virtual
	public void Destroy() {
		FTaggedAttr = null;
		super.Destroy();
	}

	/**
	 * The instance returned is created but not loaded; loadFromTagged must be called next to
	 * attach the tagged attribute's data.
	 */
	public static TElControlAttribute createInstance(
			Class<? extends TElControlAttribute> c, TElTaggedAttribute Tagged) {
		TElControlAttribute result = null;
		result = SBCMC.createAttributeByOID(Tagged.getAttrType());
		if (result == null) {
			result = new TElControlAttribute();
		}
		return result;
	}

	public void loadFromTagged(TElTaggedAttribute Tagged) {
		TElAttributeValue V = null;
		// The tagged attribute is stored before the check, so getValue and getValueCount work even
		// when the value is not parsed.
		FTaggedAttr = Tagged;
		if ((Tagged.getAttrValues().getCount() == 1)
				&& SBUtils.compareMem(Tagged.getAttrType(), getOID())) {
			V = (TElAttributeValue) Tagged.getAttrValues().getItem(0);
			// A null value is passed on with size 0.
			loadFromBuffer(V.getValue(),
					0,
					(V.getValue() != null) ? V.getValue().length
							: 0);
		}
	}

	/**
	 * Subclasses must override this; the base version always throws.
	 */
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
		boolean result = false;
		throw (new EElCertificateRequestError("Not implemented"));
	}

	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
		throw (new EElCertificateRequestError("Not implemented"));
	}

	public TElControlAttribute() {
		super();
	}

	public static TElControlAttribute create__fpcvirtualclassmethod__(
			Class<? extends TElControlAttribute> c) {
		TElControlAttribute result = null;
		result = new TElControlAttribute();
		return result;
	}

	public static TElControlAttribute create(
			Class<? extends TElControlAttribute> c) {
		TElControlAttribute result = new VirtualClassMethodProcVar(
				c, "create__fpcvirtualclassmethod__", Class.class).invoke();
		return result;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave a method that does not declare it.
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

		public final TElControlAttribute invoke() {
			TElControlAttribute result = null;
			Object[] args = {};
			result = (TElControlAttribute) invokeObjectFunc(args);
			return result;
		}
	}
}
