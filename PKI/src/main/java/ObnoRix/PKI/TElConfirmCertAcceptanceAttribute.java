/*
 * Reads and writes a control attribute that holds an issuer general name and an integer serial
 * number, encoded as an ASN.1 SEQUENCE of those two fields. saveToBuffer builds a temporary tag
 * tree (issuer first, then serial), serializes it and frees it. loadFromBuffer parses the buffer,
 * checks the shape, and then fills both fields. getOID supplies the identifier that the inherited
 * loadFromTagged compares with the tagged attribute's type before it calls loadFromBuffer. Destroy
 * frees the issuer name, so this object owns whatever name is stored in it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElGeneralName;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElConfirmCertAcceptanceAttribute extends TElControlAttribute {
	/**
	 * Owned by this attribute: setIssuerName stores the caller's reference as it is, and Destroy
	 * frees that same object.
	 */
	TElGeneralName FIssuerName = null;

	/**
	 * Written and read as an ASN.1 INTEGER, but held in a Java int.
	 */
	int FSerialNumber = 0;

	/**
	 * The inherited loadFromTagged compares this OID with the tagged attribute's type to decide
	 * whether to parse its value.
	 */
	public byte[] getOID() {
		byte[] result = new byte[0];
		result = TByteArrayConst
				.assign(SBConstants.SB_CMC_OID_CONFIRM_CERT_ACCEPTANCE);
		return result;
	}

	public final TElGeneralName getIssuerName() {
		TElGeneralName result = null;
		result = FIssuerName;
		return result;
	}

	public final void setIssuerName(TElGeneralName Value) {
		FIssuerName = Value;
	}

	public final int getSerialNumber() {
		int result = 0;
		result = FSerialNumber;
		return result;
	}

	public final void setSerialNumber(int Value) {
		FSerialNumber = Value;
	}

	// virtual
	public void Destroy() {
		// The one-element array acts as a by-reference argument so freeAndNil can clear the
		// reference; copying the slot back stores the cleared value in the field.
		if (FIssuerName != null) {
			Object[] tempVar = new Object[1];
			tempVar[0] = FIssuerName;
			SBUtils.freeAndNil(tempVar);
			FIssuerName = (TElGeneralName) tempVar[0];
		}
		super.Destroy();
	}

	/**
	 * Needs a non-null issuer name, because FIssuerName.saveToTag is called directly. The boolean
	 * result and the Size handling come straight from the root tag's saveToBuffer.
	 */
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
		boolean result = false;
		TElASN1ConstrainedTag CTag = null;
		TElASN1SimpleTag STag = null;
		CTag = TElASN1ConstrainedTag.createInstance();
		try {
			((TElASN1CustomTag) (CTag)).setTagId((byte) 48);
			// Field order matters: loadFromBuffer reads field 0 as the issuer name and field 1 as
			// the INTEGER serial.
			STag = (TElASN1SimpleTag) CTag.getField(CTag.addField(false));
			FIssuerName.saveToTag(STag);
			STag = (TElASN1SimpleTag) CTag.getField(CTag.addField(false));
			SBASN1Tree.asn1WriteInteger(STag, FSerialNumber);
			result = CTag.saveToBuffer(Buffer, StartIndex, Size);
		} finally {
			// Runs whether or not encoding throws, so the temporary tag tree is always freed.
			Object[] tempVar2 = new Object[1];
			tempVar2[0] = CTag;
			SBUtils.freeAndNil(tempVar2);
			CTag = (TElASN1ConstrainedTag) tempVar2[0];
		}
		return result;
	}

	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
		TElASN1ConstrainedTag CTag = null;
		TElASN1ConstrainedTag SubCT = null;
		CTag = TElASN1ConstrainedTag.createInstance();
		try {
			// The parsed tree must hold exactly one top-level element, and that element must be
			// constructed. Any other shape raises EElCertificateRequestError.
			if (!CTag.loadFromBuffer(Buffer, StartIndex, Size)
					|| (CTag.getCount() != 1)
					|| (!CTag.getField(0).getIsConstrained())) {
				throw (new EElCertificateRequestError(
						"Control attribute values is corrupted"));
			}
			SubCT = (TElASN1ConstrainedTag) CTag.getField(0);
			// The element must be a constructed SEQUENCE (tag 48) with exactly two fields, and the
			// second must be a primitive INTEGER (tag 2). The issuer field is checked by
			// loadFromTag instead.
			if ((!((TElASN1CustomTag) (SubCT)).checkType(
					(byte) 48, true))
					|| (SubCT.getCount() != 2)
					|| (!SubCT.getField(1).checkType(
							(byte) 2, false))) {
				throw (new EElCertificateRequestError(
						"Control attribute values is corrupted"));
			}
			// A new name object replaces the field before parsing, so a failed load leaves an
			// empty name in place rather than the previous one.
			FIssuerName = new TElGeneralName();
			if (!FIssuerName.loadFromTag(SubCT.getField(0))) {
				throw (new EElCertificateRequestError(
						"Control attribute values is corrupted"));
			}
			FSerialNumber = SBASN1Tree
					.asn1ReadInteger((TElASN1SimpleTag) SubCT.getField(1));
		} finally {
			Object[] tempVar4 = new Object[1];
			tempVar4[0] = CTag;
			SBUtils.freeAndNil(tempVar4);
			CTag = (TElASN1ConstrainedTag) tempVar4[0];
		}
	}

	public static TElConfirmCertAcceptanceAttribute create__fpcvirtualclassmethod__(
			Class c) {
		TElConfirmCertAcceptanceAttribute result = null;
		result = new TElConfirmCertAcceptanceAttribute();
		return result;
	}

	/**
	 * Builds a VirtualClassMethodProcVar from the class c and the name
	 * create__fpcvirtualclassmethod__, then casts whatever invoke returns to this type.
	 */
	public static TElConfirmCertAcceptanceAttribute create(
			Class c) {
		TElConfirmCertAcceptanceAttribute result = (TElConfirmCertAcceptanceAttribute) new VirtualClassMethodProcVar(
				c, "create__fpcvirtualclassmethod__", Class.class)
				.invoke();
		return result;
	}

	public TElConfirmCertAcceptanceAttribute() {
		super();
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
		 * Calls the bound method with no arguments and casts the object it returns.
		 */
		public final TElConfirmCertAcceptanceAttribute invoke() {
			TElConfirmCertAcceptanceAttribute result = null;
			Object[] args = {};
			result = (TElConfirmCertAcceptanceAttribute) invokeObjectFunc(args);
			return result;
		}
	}
}
