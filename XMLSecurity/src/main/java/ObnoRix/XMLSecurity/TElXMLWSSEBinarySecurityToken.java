/*
 * Reads and writes a WS-Security BinarySecurityToken element. The element's text holds base64
 * certificate data, and its ValueType and EncodingType attributes decide how that data is read.
 * getTokenType maps the attribute pair to one of three forms: a single X.509 certificate, a PKCS#7
 * message or a PKIPath SEQUENCE. extractCertificates dispatches on that type to one of three
 * decoders that fill a certificate storage. The setCertificate and setCertificates methods go the
 * other way: they encode certificates in the chosen form, store them as base64 text and then set
 * both attributes to match. Every accessor uses the inherited FXMLElement and throws when it is
 * null, so an element must be loaded or created first.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBPKCS7ContentType;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLWSSEBinarySecurityToken extends TElXMLWSSEBaseToken {

	/**
	 * Decodes the base64 text and loads it into the caller's Cert. If the decoded buffer is empty,
	 * the method returns without touching Cert. Any token type other than wttX509v3 throws, and
	 * that includes wttUnknown.
	 */
	protected final void extractCertificate(TElX509Certificate Cert) {
		byte[] Buf = new byte[0];

		if ((getTokenType() == TSBXMLWSSETokenType.wttX509v3)) {
			Buf = SBXMLUtils.convertFromBase64String(getData());
			if ((((Buf != null) ? Buf.length : 0) > 0)) {
				try {
					Cert.loadFromBuffer(Buf, 0, (Buf != null) ? Buf.length : 0);
				} finally {
					// The buffer is passed through a one-slot array so releaseArray can replace it
					// in place. The local variable then takes back whatever the call left in the
					// slot.
					byte[][] bufArr = new byte[1][];
					system.fpc_initialize_array_dynarr(bufArr, 0);
					byte[][] bufRef = bufArr;

					bufRef[0] = Buf;
					SBUtils.releaseArray(bufRef);
					Buf = bufRef[0];
				}
			}
		} else {
			throw new EElXMLWSSError(729352, "Invalid value type");
		}
	}

	/**
	 * Loads the decoded bytes as a PKCS#7 message and copies the certificates it carries into
	 * CertStorage. Only a load result of 0 together with signed-data content exports anything. Any
	 * other outcome returns quietly with the storage unchanged, while a token of another type
	 * throws.
	 */
	protected final void extractCertificatesFromPKCS7(TElCustomCertStorage CertStorage) {
		byte[] Buf = new byte[0];
		TElPKCS7Message Msg = null;
		int loadResult = 0;

		if ((getTokenType() == TSBXMLWSSETokenType.wttPKCS7)) {
			Buf = SBXMLUtils.convertFromBase64String(getData());
			if (!(((Buf != null) ? Buf.length : 0) == 0)) {
				Msg = new TElPKCS7Message();
				try {
					loadResult = Msg.loadFromBuffer(Buf);
					if (((loadResult == 0) && (Msg.getContentType() == TSBPKCS7ContentType.ctSignedData))) {
						((TElCustomCertStorage) Msg.getSignedData().getCertificates()).exportTo(CertStorage);
					}
				} finally {
					// Msg and Buf are released on every path, including when loading or exporting
					// throws.
					Object[] holder = new Object[1];
					holder[0] = Msg;
					SBUtils.freeAndNil(holder);
					Msg = (TElPKCS7Message) holder[0];

					byte[][] bufArr = new byte[1][];
					system.fpc_initialize_array_dynarr(bufArr, 0);
					byte[][] bufRef = bufArr;

					bufRef[0] = Buf;
					SBUtils.releaseArray(bufRef);
					Buf = bufRef[0];
				}
			}
		} else {
			throw new EElXMLWSSError(729352, "Invalid value type");
		}
	}

	/**
	 * Decodes a PKIPath token. The base64 data must parse to exactly one top-level ASN.1 element
	 * that is a SEQUENCE. Each child of that SEQUENCE is re-serialized to its own bytes and loaded
	 * as a certificate. A malformed outer structure adds nothing and raises no error.
	 */
	protected final void extractCertificatesFromPKIPath(TElCustomCertStorage CertStorage) {
		byte[] Buf = new byte[0];
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag CTag = null;
		TElX509Certificate Cert = null;
		int i = 0;
		int Size = 0;

		if ((getTokenType() == TSBXMLWSSETokenType.wttX509PKIPathv1)) {
			Buf = SBXMLUtils.convertFromBase64String(getData());
			if (!(((Buf != null) ? Buf.length : 0) == 0)) {
				Cert = new TElX509Certificate(null);
				Tag = TElASN1ConstrainedTag.createInstance();
				try {
					Size = Tag.loadFromBufferSingle(Buf);
					// Tag byte 48 is the universal SEQUENCE tag with the constructed bit set. A
					// size of -1 means the buffer did not parse at all.
					if (((Size == -1) || (Tag.getCount() != 1)) || !Tag.getField(0).checkType((byte) 48, true)) {
						// not a single SEQUENCE: nothing to extract
					} else {
						CTag = (TElASN1ConstrainedTag) Tag.getField(0);
						i = 0;
						// Indices run from 0 to last, and an empty SEQUENCE gives last = -1, so
						// the loop is skipped. The decrement before the loop pairs with the
						// increment at its top, so three children are visited as 0, 1, 2.
						int last = CTag.getCount() - 1;
						if (last >= i) {
							i--;
							do {
								i++;
								// A failure on one child goes to defaultExceptionHandler. When
								// that returns false, the child is skipped and the loop continues,
								// so certificates already added stay in the storage.
								try {
									// This is the sizing pass: with Buf emptied and Size set to 0,
									// saveToBuffer reports through sizeRef how many bytes the
									// child needs.
									Size = 0;
									byte[][] bufArr = new byte[1][];
									system.fpc_initialize_array_dynarr(bufArr, 0);
									byte[][] bufRef = bufArr;

									bufRef[0] = Buf;
									SBUtils.setLength(bufRef, Size);
									Buf = bufRef[0];
									TElASN1CustomTag innerTag = CTag.getField(i);

									byte[][] bufArr1 = new byte[1][];
									system.fpc_initialize_array_dynarr(bufArr1, 0);
									byte[][] bufRef1 = bufArr1;

									bufRef1[0] = Buf;
									int[] sizeRef = new int[1];
									sizeRef[0] = Size;
									innerTag.saveToBuffer(bufRef1, sizeRef);
									Buf = bufRef1[0];
									Size = sizeRef[0];

									byte[][] bufArr2 = new byte[1][];
									system.fpc_initialize_array_dynarr(bufArr2, 0);
									byte[][] bufRef2 = bufArr2;

									bufRef2[0] = Buf;
									// This is the second pass: Buf is grown to the reported size
									// and the child is written for real, which gives the full
									// encoding of one certificate.
									SBUtils.setLength(bufRef2, Size);
									Buf = bufRef2[0];
									TElASN1CustomTag innerTag1 = CTag.getField(i);

									byte[][] bufArr3 = new byte[1][];
									system.fpc_initialize_array_dynarr(bufArr3, 0);
									byte[][] bufRef3 = bufArr3;

									bufRef3[0] = Buf;
									int[] sizeRef1 = new int[1];
									sizeRef1[0] = Size;
									innerTag1.saveToBuffer(bufRef3, sizeRef1);
									Buf = bufRef3[0];
									Size = sizeRef1[0];
									// The same Cert object is reloaded for every child and is
									// freed once, in the finally block.
									Cert.loadFromBuffer(Buf);
									CertStorage.add(Cert, true);
								} catch (Exception e) {
									if (SBUtils.defaultExceptionHandler(e)) {
										throw e;
									}
								}
							} while (!(last == i));
						}
					}
				} finally {
					Object[] holder = new Object[1];
					holder[0] = Tag;
					SBUtils.freeAndNil(holder);
					Tag = (TElASN1ConstrainedTag) holder[0];

					Object[] holder1 = new Object[1];
					holder1[0] = Cert;
					SBUtils.freeAndNil(holder1);
					Cert = (TElX509Certificate) holder1[0];

					byte[][] bufArr4 = new byte[1][];
					system.fpc_initialize_array_dynarr(bufArr4, 0);
					byte[][] bufRef4 = bufArr4;

					bufRef4[0] = Buf;
					SBUtils.releaseArray(bufRef4);
					Buf = bufRef4[0];
				}
			}
		} else {
			throw new EElXMLWSSError(729352, "Invalid value type");
		}
	}

	/**
	 * Builds a SEQUENCE whose children are the encoded certificates from CertStorage, in storage
	 * order. It base64-encodes the result as the token text and marks the token as PKIPath with
	 * base64 encoding. An empty storage yields an empty SEQUENCE.
	 */
	protected final void setCertificatesToPKIPath(TElCustomCertStorage CertStorage) {
		byte[] Buf = new byte[0];
		TElX509Certificate Cert = null;
		TElASN1ConstrainedTag Tag = null;
		TElASN1SimpleTag STag = null;
		int i = 0;
		int Size = 0;

		Tag = TElASN1ConstrainedTag.createInstance();
		try {
			((TElASN1CustomTag) Tag).setTagId((byte) 48);
			i = 0;
			int last = CertStorage.getCount() - 1;
			if (last >= i) {
				i--;
				do {
					i++;
					// Each new field is added as a simple tag, which is why the cast to
					// TElASN1SimpleTag holds.
					STag = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
					((TElASN1CustomTag) STag).setWriteHeader(false);
					Cert = CertStorage.getCertificate(i);

					byte[][] bufArr = new byte[1][];
					system.fpc_initialize_array_dynarr(bufArr, 0);
					byte[][] bufRef = bufArr;

					bufRef[0] = Buf;
					SBUtils.setLength(bufRef, Cert.getCertificateSize());
					Buf = bufRef[0];
					SBUtils.sbMove(Cert.getCertificateBinary(), 0, Buf, 0, (Buf != null) ? Buf.length : 0);
					// STag gets its own copy because Buf is resized and overwritten on the next
					// pass.
					STag.setContent(SBUtils.cloneArray(Buf));
				} while (!(last == i));
			}
			// Serialization is done twice. The first call, starting from size 0, learns the
			// length, Buf is set to that length, and the second call fills it. Each setLength then
			// trims Buf to the bytes actually written.
			Size = 0;

			byte[][] bufArr1 = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr1, 0);
			byte[][] bufRef1 = bufArr1;

			bufRef1[0] = Buf;
			int[] sizeRef = new int[1];
			sizeRef[0] = Size;
			((TElASN1CustomTag) Tag).saveToBuffer(bufRef1, sizeRef);
			Buf = bufRef1[0];
			Size = sizeRef[0];

			byte[][] bufArr2 = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr2, 0);
			byte[][] bufRef2 = bufArr2;

			bufRef2[0] = Buf;
			SBUtils.setLength(bufRef2, Size);
			Buf = bufRef2[0];

			byte[][] bufArr3 = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr3, 0);
			byte[][] bufRef3 = bufArr3;

			bufRef3[0] = Buf;
			int[] sizeRef1 = new int[1];
			sizeRef1[0] = Size;
			((TElASN1CustomTag) Tag).saveToBuffer(bufRef3, sizeRef1);
			Buf = bufRef3[0];
			Size = sizeRef1[0];

			byte[][] bufArr4 = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr4, 0);
			byte[][] bufRef4 = bufArr4;

			bufRef4[0] = Buf;
			SBUtils.setLength(bufRef4, Size);
			Buf = bufRef4[0];
			setData(SBXMLUtils.convertToBase64String(Buf));

			// The attributes are written after the data, and together they make getTokenType
			// report wttX509PKIPathv1 for this token.
			setValueType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1");
			setEncodingType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
		} finally {
			Object[] holder = new Object[1];
			holder[0] = Tag;
			SBUtils.freeAndNil(holder);
			Tag = (TElASN1ConstrainedTag) holder[0];

			byte[][] bufArr5 = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr5, 0);
			byte[][] bufRef5 = bufArr5;

			bufRef5[0] = Buf;
			SBUtils.releaseArray(bufRef5);
			Buf = bufRef5[0];
		}
	}

	/**
	 * Returns the element's text content, which for this token is the base64 payload.
	 */
	public final String getData() {
		String result = "";
		if ((FXMLElement != null)) {
			result = SBXMLUtils.getTextFromXMLElement(FXMLElement);
		} else {
			throw new EElXMLWSSError(729347, "Element is not loaded");
		}
		return result;
	}

	public final String getEncodingType() {
		String result = "";
		if ((FXMLElement != null)) {
			result = FXMLElement.getAttribStrings("EncodingType");
		} else {
			throw new EElXMLWSSError(729348, "BinarySecurityToken is not loaded");
		}
		return result;
	}

	/**
	 * Both attributes must match. ValueType X509v1 or X509v3 gives wttX509v3, PKCS7 gives wttPKCS7
	 * and X509PKIPathv1 gives wttX509PKIPathv1, each only when EncodingType equals the
	 * Base64Binary URI. Any other pair gives wttUnknown, including an unknown value type or a
	 * different encoding.
	 */
	public final TSBXMLWSSETokenType getTokenType() {
		String AValueType = "";
		String AEncodingType = "";
		TSBXMLWSSETokenType result = TSBXMLWSSETokenType.wttX509v3;

		// Both getters run before the try block, so a missing element throws before any comparison
		// is made.
		AValueType = getValueType();
		AEncodingType = getEncodingType();
		try {
			if (((system.fpc_unicodestr_compare_equal(AValueType,
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v1") == 0)
					|| (system.fpc_unicodestr_compare_equal(AValueType,
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3") == 0))
					&& (system.fpc_unicodestr_compare_equal(AEncodingType,
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary") == 0)) {
				result = TSBXMLWSSETokenType.wttX509v3;

			} else if ((system.fpc_unicodestr_compare_equal(AValueType,
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#PKCS7") == 0) && (system.fpc_unicodestr_compare_equal(AEncodingType,
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary") == 0)) {
				result = TSBXMLWSSETokenType.wttPKCS7;

			} else if ((system.fpc_unicodestr_compare_equal(AValueType,
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1") == 0) && (system.fpc_unicodestr_compare_equal(AEncodingType,
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary") == 0)) {
				result = TSBXMLWSSETokenType.wttX509PKIPathv1;

			} else {
				result = TSBXMLWSSETokenType.wttUnknown;
			}
		} finally {
			String[] valueTypeArr = new String[1];
			system.fpc_initialize_array_unicodestring(valueTypeArr, 0);
			String[] valueTypeRef = valueTypeArr;

			valueTypeRef[0] = AValueType;
			SBUtils.releaseString(valueTypeRef);
			AValueType = valueTypeRef[0];

			String[] encodingArr = new String[1];
			system.fpc_initialize_array_unicodestring(encodingArr, 0);
			String[] encodingRef = encodingArr;

			encodingRef[0] = AEncodingType;
			SBUtils.releaseString(encodingRef);
			AEncodingType = encodingRef[0];
		}
		return result;
	}

	public final String getValueType() {
		String result = "";
		if ((FXMLElement != null)) {
			result = FXMLElement.getAttribStrings("ValueType");
		} else {
			throw new EElXMLWSSError(729348, "BinarySecurityToken is not loaded");
		}
		return result;
	}

	/**
	 * Replaces the element's whole text content with Value.
	 */
	public final void setData(String Value) {
		if ((FXMLElement != null)) {
			FXMLElement.setTextContent(Value);
		} else {
			throw new EElXMLWSSError(729347, "Element is not loaded");
		}
	}

	public final void setEncodingType(String Value) {
		if ((FXMLElement != null)) {
			FXMLElement.setAttribStrings("EncodingType", Value);
		} else {
			throw new EElXMLWSSError(729348, "BinarySecurityToken is not loaded");
		}
	}

	public final void setValueType(String Value) {
		if ((FXMLElement != null)) {
			FXMLElement.setAttribStrings("ValueType", Value);
		} else {
			throw new EElXMLWSSError(729348, "BinarySecurityToken is not loaded");
		}
	}

	public TElXMLWSSEBinarySecurityToken() {
		super("BinarySecurityToken");
	}

	public TElXMLWSSEBinarySecurityToken(String AName) {
		super(AName);
	}

	public TElXMLWSSEBinarySecurityToken(TElXMLDOMElement ParentElement) {
		super(ParentElement, "BinarySecurityToken");
	}

	public TElXMLWSSEBinarySecurityToken(TElXMLDOMElement ParentElement, String AName) {
		super(ParentElement, AName);
	}

	@Override
	public void Destroy() {
		super.Destroy();
	}

	@Override
	public void clear() {
		super.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		super.loadFromXML(Element);
	}

	/**
	 * Dispatches on the token type. For X509v3, a temporary certificate is loaded, added to
	 * CertStorage and then freed. wttUnknown matches no branch, so the method returns with the
	 * storage unchanged and no error.
	 */
	public final void extractCertificates(TElCustomCertStorage CertStorage) {
		TElX509Certificate Cert = null;
		TSBXMLWSSETokenType ATokenType = TSBXMLWSSETokenType.wttX509v3;

		ATokenType = getTokenType();
		if (ATokenType == TSBXMLWSSETokenType.wttX509v3) {
			Cert = new TElX509Certificate(null);
			try {
				extractCertificate(Cert);
				CertStorage.add(Cert, true);
			} finally {
				Object[] holder = new Object[1];
				holder[0] = Cert;
				SBUtils.freeAndNil(holder);
				Cert = (TElX509Certificate) holder[0];
			}
		} else if (ATokenType == TSBXMLWSSETokenType.wttPKCS7)
			extractCertificatesFromPKCS7(CertStorage);
		else if (ATokenType == TSBXMLWSSETokenType.wttX509PKIPathv1)
			extractCertificatesFromPKIPath(CertStorage);
	}

	/**
	 * Copies getCertificateSize bytes of the certificate's binary encoding into Buf and stores
	 * them as base64 text. It then marks the token with the X509v3 value type and base64 encoding.
	 * The written value type is always X509v3, even though getTokenType also accepts X509v1.
	 */
	public final void setCertificate(TElX509Certificate Cert) {
		byte[] Buf = new byte[0];

		byte[][] bufArr = new byte[1][];
		system.fpc_initialize_array_dynarr(bufArr, 0);
		byte[][] bufRef = bufArr;

		bufRef[0] = Buf;
		SBUtils.setLength(bufRef, Cert.getCertificateSize());
		Buf = bufRef[0];
		SBUtils.sbMove(Cert.getCertificateBinary(), 0, Buf, 0, Cert.getCertificateSize());
		setData(SBXMLUtils.convertToBase64String(Buf));

		byte[][] bufArr1 = new byte[1][];
		system.fpc_initialize_array_dynarr(bufArr1, 0);
		byte[][] bufRef1 = bufArr1;

		bufRef1[0] = Buf;
		SBUtils.releaseArray(bufRef1);
		Buf = bufRef1[0];
		setValueType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
		setEncodingType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
	}

	/**
	 * For PKCS7 or PKIPath, the single certificate is placed in a temporary memory storage so the
	 * storage-based encoders can be reused, and that storage is freed afterwards. Every other
	 * type, wttUnknown included, produces a plain X509v3 token.
	 */
	public final void setCertificate(TElX509Certificate Cert, TSBXMLWSSETokenType TokenType) {
		TElMemoryCertStorage Storage = null;
		TSBXMLWSSETokenType ATokenType = TSBXMLWSSETokenType.wttX509v3;

		ATokenType = TokenType;
		if ((ATokenType == TSBXMLWSSETokenType.wttPKCS7) || (ATokenType == TSBXMLWSSETokenType.wttX509PKIPathv1)) {
			Storage = new TElMemoryCertStorage(null);
			try {
				Storage.add(Cert, false);
				if (ATokenType == TSBXMLWSSETokenType.wttPKCS7) {
					setCertificates(Storage);
				} else {
					setCertificatesToPKIPath(Storage);
				}
			} finally {
				Object[] holder = new Object[1];
				holder[0] = Storage;
				SBUtils.freeAndNil(holder);
				Storage = (TElMemoryCertStorage) holder[0];
			}

		} else {
			setCertificate(Cert);
		}
	}

	/**
	 * Builds a PKCS#7 signed-data message that carries only the certificates from CertStorage,
	 * with its inner content type set to the PKCS#7 data OID. The base64 of the serialized message
	 * becomes the token text, and the token is marked as PKCS7.
	 */
	public final void setCertificates(TElCustomCertStorage CertStorage) {
		byte[] Buf = new byte[0];
		TElPKCS7Message Msg = null;
		int Size = 0;

		Msg = new TElPKCS7Message();
		try {
			Msg.setContentType(TSBPKCS7ContentType.ctSignedData);
			CertStorage.exportTo(Msg.getSignedData().getCertificates());
			Msg.getSignedData().setContentType(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
			// The message is saved twice: with Size 0 the first call reports the needed length,
			// Buf is resized to it, and the second call writes the message into it.
			Size = 0;
			byte[][] bufArr = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr, 0);
			byte[][] bufRef = bufArr;

			bufRef[0] = Buf;
			int[] sizeRef = new int[1];
			sizeRef[0] = Size;
			Msg.saveToBuffer(bufRef, sizeRef);
			Buf = bufRef[0];
			Size = sizeRef[0];

			byte[][] bufArr1 = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr1, 0);
			byte[][] bufRef1 = bufArr1;

			bufRef1[0] = Buf;
			SBUtils.setLength(bufRef1, Size);
			Buf = bufRef1[0];

			byte[][] bufArr2 = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr2, 0);
			byte[][] bufRef2 = bufArr2;

			bufRef2[0] = Buf;
			int[] sizeRef1 = new int[1];
			sizeRef1[0] = Size;
			Msg.saveToBuffer(bufRef2, sizeRef1);
			Buf = bufRef2[0];
			Size = sizeRef1[0];

			byte[][] bufArr3 = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr3, 0);
			byte[][] bufRef3 = bufArr3;

			bufRef3[0] = Buf;
			SBUtils.setLength(bufRef3, Size);
			Buf = bufRef3[0];
			setData(SBXMLUtils.convertToBase64String(Buf));
			setValueType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#PKCS7");
			setEncodingType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
		} finally {
			Object[] holder = new Object[1];
			holder[0] = Msg;
			SBUtils.freeAndNil(holder);
			Msg = (TElPKCS7Message) holder[0];

			byte[][] bufArr4 = new byte[1][];
			system.fpc_initialize_array_dynarr(bufArr4, 0);
			byte[][] bufRef4 = bufArr4;

			bufRef4[0] = Buf;
			SBUtils.releaseArray(bufRef4);
			Buf = bufRef4[0];
		}
	}

	/**
	 * Picks the encoder by TokenType. X509v3 holds one certificate, so only the first is written,
	 * and an empty storage leaves the token exactly as it was. wttPKCS7 and wttUnknown both
	 * produce a PKCS7 token.
	 */
	public final void setCertificates(TElCustomCertStorage CertStorage, TSBXMLWSSETokenType TokenType) {
		TSBXMLWSSETokenType ATokenType = TSBXMLWSSETokenType.wttX509v3;

		ATokenType = TokenType;
		if (ATokenType == TSBXMLWSSETokenType.wttX509PKIPathv1) {
			setCertificatesToPKIPath(CertStorage);
		} else if (ATokenType == TSBXMLWSSETokenType.wttX509v3) {
			if (CertStorage.getCount() > 0) {
				setCertificate(CertStorage.getCertificate(0));
			}
		} else {
			setCertificates(CertStorage);
		}
	}

	/**
	 * A static factory that create reaches through a bound method; it builds a token of this class
	 * with the given element name.
	 */
	public static TElXMLWSSEBinarySecurityToken create__fpcvirtualclassmethod__(Class c, String AName) {
		TElXMLWSSEBinarySecurityToken result = null;
		result = new TElXMLWSSEBinarySecurityToken(AName);
		return result;
	}

	/**
	 * Binds create__fpcvirtualclassmethod__ with a (Class, String) signature against c. The
	 * binding is copied into the empty pv and invoked with AName, and the result is cast back to
	 * this class.
	 */
	public static TElXMLWSSEBinarySecurityToken create(Class c, String AName) {
		CreateProcVar pv = new CreateProcVar();
		TElXMLWSSEBinarySecurityToken result = null;

		new CreateProcVar(c, "create__fpcvirtualclassmethod__",
				new Class[] { Class.class, String.class }).fpcDeepCopy(pv);

		result = ((CreateProcVar) pv).invoke(AName);
		return result;
	}

	/**
	 * A static factory reached from the three-argument create; it builds a token under
	 * ParentElement with the given name.
	 */
	public static TElXMLWSSEBinarySecurityToken create__fpcvirtualclassmethod__(Class c, TElXMLDOMElement ParentElement, String AName) {
		TElXMLWSSEBinarySecurityToken result = null;
		result = new TElXMLWSSEBinarySecurityToken(ParentElement, AName);
		return result;
	}

	/**
	 * Works like the name-only create, but binds the (Class, TElXMLDOMElement, String) overload
	 * and passes both ParentElement and AName to the call.
	 */
	public static TElXMLWSSEBinarySecurityToken create(Class c, TElXMLDOMElement ParentElement, String AName) {
		CreateInElementProcVar pv = new CreateInElementProcVar();
		TElXMLWSSEBinarySecurityToken result = null;

		new CreateInElementProcVar(c, "create__fpcvirtualclassmethod__",
				new Class[] { Class.class, TElXMLDOMElement.class, String.class }).fpcDeepCopy(pv);

		result = ((CreateInElementProcVar) pv).invoke(ParentElement, AName);
		return result;
	}

	/**
	 * Wraps a bound method that takes an element name, and casts its object result back to the
	 * token class.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType {
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth) {
			super(meth);
		}

		public CreateProcVar() {
		}

		public final TElXMLWSSEBinarySecurityToken invoke(String AName) {
			TElXMLWSSEBinarySecurityToken result = null;
			result = (TElXMLWSSEBinarySecurityToken) invokeObjectFunc(new Object[] { AName });
			return result;
		}
	}

	/**
	 * Wraps a bound method that takes a parent element and a name, and casts its object result
	 * back to the token class.
	 */
	private static final class CreateInElementProcVar extends FpcBaseProcVarType {
		public CreateInElementProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateInElementProcVar(TMethod meth) {
			super(meth);
		}

		public CreateInElementProcVar() {
		}

		public final TElXMLWSSEBinarySecurityToken invoke(TElXMLDOMElement ParentElement, String AName) {
			TElXMLWSSEBinarySecurityToken result = null;
			result = (TElXMLWSSEBinarySecurityToken) invokeObjectFunc(new Object[] { ParentElement, AName });
			return result;
		}
	}
}
