/*
 * Maps a content type and its content to and from an ASN.1 SEQUENCE { OBJECT IDENTIFIER, [0]
 * content }. loadFromTag checks that shape, takes the OID tag's raw content bytes, and
 * re-serializes the single element inside [0] into FContent. It does this with a sizing call
 * followed by a writing call. saveToTag builds the reverse tree and writes FContent under [0] with
 * the header switched off, so the stored bytes are emitted without another tag and length. The
 * setters store copies, while the getters hand out the stored arrays themselves.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElContentInfo extends TObject {
	/**
	 * Content octets of the OID tag as stored in the tree, not a dotted-text form.
	 */
	byte[] FContentType = SBUtils.emptyArray();

	/**
	 * Serialized bytes of the single element found inside the [0] wrapper.
	 */
	byte[] FContent = SBUtils.emptyArray();

	protected final void loadFromTag(TElASN1ConstrainedTag Tag) {
		TElASN1ConstrainedTag Ct = null;
		TElASN1CustomTag St = null;
		int Sz = 0;
		// The tag must be constructed and hold exactly two fields: a primitive OBJECT IDENTIFIER
		// (tag 6), then a constructed context-specific [0] (tag 0xA0). Otherwise
		// EElCertificateRequestError is raised.
		if ((!((TElASN1CustomTag) (Tag)).getIsConstrained())
				|| (Tag.getCount() != 2)
				|| (!Tag.getField(0).checkType(
						(byte) 6, false))
				|| (!Tag.getField(1).checkType((byte) 0xA0, true))) {
			throw (new EElCertificateRequestError(
					"Invalid full PKI request data"));
		}
		FContentType = ((TElASN1SimpleTag) Tag.getField(0)).getContent();
		Ct = (TElASN1ConstrainedTag) Tag.getField(1);
		// The [0] wrapper must hold exactly one element. An empty wrapper, or one holding two or
		// more elements, goes to the else branch and throws.
		if (Ct.getCount() == 1) {
			St = Ct.getField(0);
			// FContent is emptied first, so the sizing call below is given a zero-length buffer.
			byte[][] tempVar = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar, 0);
			tempVar[0] = FContent;
			SBUtils.setLength(tempVar, 0);
			FContent = tempVar[0];

			// first call only reports the required size
			Sz = 0;
			byte[][] tempVar3 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar3, 0);
			tempVar3[0] = FContent;
			int[] tempVar4 = new int[1];
			tempVar4[0] = Sz;
			St.saveToBuffer(tempVar3, 0, tempVar4);
			FContent = tempVar3[0];
			Sz = tempVar4[0];
			// Sets the length to the size just reported, then serializes again into the buffer
			// that now has room.
			byte[][] tempVar5 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar5, 0);
			tempVar5[0] = FContent;
			SBUtils.setLength(tempVar5, Sz);
			FContent = tempVar5[0];
			byte[][] tempVar6 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar6, 0);
			tempVar6[0] = FContent;
			int[] tempVar7 = new int[1];
			tempVar7[0] = Sz;
			St.saveToBuffer(tempVar6, 0, tempVar7);
			FContent = tempVar6[0];
			Sz = tempVar7[0];
			// Trims to the length reported by the writing call, so FContent ends up exactly as
			// long as the bytes that were written.
			byte[][] tempVar8 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar8, 0);
			tempVar8[0] = FContent;
			SBUtils.setLength(tempVar8, Sz);
			FContent = tempVar8[0];
		} else {
			throw (new EElCertificateRequestError(
					"Invalid full PKI request data"));
		}
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag) {
		TElASN1ConstrainedTag Ct = null;
		TElASN1SimpleTag St = null;
		((TElASN1CustomTag) (Tag)).setTagId((byte) 48);
		St = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
		((TElASN1CustomTag) (St)).setTagId((byte) 6);
		St.setContent(FContentType);
		// The [0] wrapper is added as a constructed field so that it can hold a child.
		Ct = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
		((TElASN1CustomTag) (Ct)).setTagId((byte) 0xA0);
		St = (TElASN1SimpleTag) Ct.getField(Ct.addField(false));
		((TElASN1CustomTag) (St)).setWriteHeader(false);
		St.setContent(FContent);
	}

	/**
	 * Copies the array, so later changes to the caller's array do not reach this object.
	 */
	public final void setContentType(byte[] V) {
		FContentType = SBUtils.cloneArray(V);
	}

	public final void setContent(byte[] V) {
		FContent = SBUtils.cloneArray(V);
	}

	// virtual
	public void Destroy() {
		super.Destroy();
	}

	public TElContentInfo() {
		super();
	}

	/**
	 * Returns the stored array itself, not a copy, so changing it changes this object's content
	 * type.
	 */
	public byte[] getContentType() {
		byte[] result = new byte[0];
		result = FContentType;
		return result;
	}

	/**
	 * Also returns the stored array itself, so changes made by the caller show up in the next
	 * saveToTag.
	 */
	public byte[] getContent() {
		byte[] result = new byte[0];
		result = FContent;
		return result;
	}
}
