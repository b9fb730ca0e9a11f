/*
 * Converts between a TElRelativeDistinguishedName and a text form such as /CN=Test/O=Org, in which
 * each attribute becomes prefix=value and attributes are joined by a configurable separator. The
 * constructor fills two parallel lists, short names and encoded OIDs, and both directions look
 * them up by a shared index. saveToDNString writes known OIDs by name with escaped text values. It
 * writes unknown OIDs as oidToStr text with '#' plus the hex of the encoded value.
 * loadFromDNString clears the RDN, splits the string on the separator, reverses the escapes and
 * adds each attribute.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

/* 
 * TElRDNConverter
 * Object for converting RDN  <-> DN string representation
 */
public class TElRDNConverter extends TSBBaseObject {
	/**
	 * FPrefixes[k] names the OID in FOIDs[k], so the two lists must grow together, as addPair and
	 * addKnownPair do; otherwise a lookup in one list returns the wrong entry in the other.
	 */
	protected TElStringList FPrefixes = new TElStringList();

	protected TElByteArrayList FOIDs = new TElByteArrayList();

	/**
	 * The separator joins attributes on save and splits them on load. Its characters are
	 * hex-escaped inside saved values, so the split on load does not cut a value in two.
	 */
	protected String FSeparator = "/";

	/**
	 * When true, saved strings start with the separator, e.g. /CN=Test; load accepts this because
	 * the empty first token is skipped.
	 */
	protected boolean FInsertSeparatorPrefix = true;

	static {
		fpc_init_typed_consts_helper();
	}

	protected final void addPair(String name, byte[] oid) {
		FPrefixes.add(name);
		FOIDs.add(oid);
	}

	/**
	 * Decodes UniversalString content: each group of four bytes is read big-endian as one code
	 * point, e.g. 00 00 00 41 gives 'A'. Trailing bytes that don't fill a group are dropped, and
	 * values outside the Unicode range become U+FFFD.
	 */
	private static String ucs4ToStr(byte[] value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 3 < value.length; i += 4) {
			int cp = ((value[i] & 0xff) << 24) | ((value[i + 1] & 0xff) << 16) | ((value[i + 2] & 0xff) << 8) | (value[i + 3] & 0xff);
			if (Character.isValidCodePoint(cp)) {
				sb.appendCodePoint(cp);
			}
			else {
				sb.append('\uFFFD');
			}
		}
		return sb.toString();
	}

	/**
	 * Several names share an OID (E, Email, emailAddress; SN, serialNumber), so each of them is
	 * accepted on load, while save writes whichever entry FOIDs.indexOf returns for that OID.
	 */
	protected final void setupKnownOIDs() {
		KnownOIDsVars locals = new KnownOIDsVars();
		locals.owner = this;
		addKnownPair(locals, "C", TByteArrayConst.assign(SBConstants.SB_CERT_OID_COUNTRY));
		addKnownPair(locals, "ST", TByteArrayConst.assign(SBConstants.SB_CERT_OID_STATE_OR_PROVINCE));
		addKnownPair(locals, "L", TByteArrayConst.assign(SBConstants.SB_CERT_OID_LOCALITY));
		addKnownPair(locals, "O", TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION));
		addKnownPair(locals, "OU", TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION_UNIT));
		addKnownPair(locals, "CN", TByteArrayConst.assign(SBConstants.SB_CERT_OID_COMMON_NAME));
		addKnownPair(locals, "N", TByteArrayConst.assign(SBConstants.SB_CERT_OID_NAME));
		addKnownPair(locals, "G", TByteArrayConst.assign(SBConstants.SB_CERT_OID_GIVEN_NAME));
		addKnownPair(locals, "S", TByteArrayConst.assign(SBConstants.SB_CERT_OID_SURNAME));
		addKnownPair(locals, "I", TByteArrayConst.assign(SBConstants.SB_CERT_OID_INITIALS));
		addKnownPair(locals, "T", TByteArrayConst.assign(SBConstants.SB_CERT_OID_TITLE));
		addKnownPair(locals, "E", TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL));
		addKnownPair(locals, "Email", TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL));
		addKnownPair(locals, "emailAddress", TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL));
		addKnownPair(locals, "SN", TByteArrayConst.assign(SBConstants.SB_CERT_OID_SERIAL_NUMBER));
		addKnownPair(locals, "serialNumber", TByteArrayConst.assign(SBConstants.SB_CERT_OID_SERIAL_NUMBER));
		addKnownPair(locals, "DC", TByteArrayConst.assign(SBConstants.SB_CERT_OID_DOMAIN_COMPONENT));
	}

	/**
	 * Static form of addPair that reaches the converter through the KnownOIDsVars holder.
	 */
	public static final void addKnownPair(KnownOIDsVars locals, String name, byte[] oid) {
		locals.owner.FPrefixes.add(name);
		locals.owner.FOIDs.add(oid);
	}

	/**
	 * Constructs an instance of this class
	 */
	public TElRDNConverter() {
		super();
		// Runs in the constructor so the lookup lists are filled before any save or load.
		setupKnownOIDs();
	}

	/**
	 * Class destructor
	 */
	@Override
	public void Destroy() {
		// freeAndNil takes a one-element array so it can write back the reference; the
		// written-back value is then stored into the field.
		Object[] prefixesHolder = new Object[1];
		prefixesHolder[0] = FPrefixes;
		SBUtils.freeAndNil(prefixesHolder);
		FPrefixes = (TElStringList) prefixesHolder[0];
		Object[] oidsHolder = new Object[1];
		oidsHolder[0] = FOIDs;
		SBUtils.freeAndNil(oidsHolder);
		FOIDs = (TElByteArrayList) oidsHolder[0];
		super.Destroy();
	}

	public final String saveToDNString(TElRelativeDistinguishedName RDN) {
		String result = "";
		String Prefix = "", Token = "", S = "", valueText = "";
		byte[] Value = new byte[0];
		byte[] Buf = new byte[0];
		int i = 0;
		int strLen = 0;
		int startPos = 0;
		int endPos = 0;
		int idx = 0;
		int Size = 0;
		TElASN1SimpleTag STag = null;
		// An empty RDN yields just the separator when the prefix is enabled, or an empty string
		// otherwise.
		if (!FInsertSeparatorPrefix) {
			result = "";
		}
		else {
			result = FSeparator;
		}

		for (i = 0; i <= RDN.getCount()-1; i++) {
			// The OID's position in FOIDs selects its name in FPrefixes; a miss (-1) falls back to
			// oidToStr's text and to the hex encoding below.
			idx = FOIDs.indexOf(RDN.getOID(i));
			if (idx < 0) {
				Prefix = SBStrUtils.oidToStr(RDN.getOID(i));
			}
			else {
				Prefix = FPrefixes.getString(idx);
			}
			Value = RDN.getValue(i);
			if (idx < 0) {
				// unknown OIDs get their value as '#' followed by the hex of the encoded tag
				STag = new TElASN1SimpleTag();
				try {
					// Only the low byte of the stored tag is used as the ASN.1 tag id.
					STag.setTagId((byte) (RDN.getTag(i) & 255));
					STag.setContent(Value);
					// saveToBuffer is called twice: first with an empty buffer so Size receives
					// the encoded length, then into a buffer of that length. The final resize
					// trims Buf to the bytes actually written.
					Size = 0;
					Buf = new byte[0];
					byte[][] bufAlias1 = new byte[1][];
					bufAlias1[0] = Buf;
					int[] sizeHolder1 = new int[1];
					sizeHolder1[0] = Size;
					STag.saveToBuffer(bufAlias1, 0, sizeHolder1);
					Buf = bufAlias1[0];
					Size = sizeHolder1[0];
					Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
					byte[][] bufAlias2 = new byte[1][];
					bufAlias2[0] = Buf;
					int[] sizeHolder2 = new int[1];
					sizeHolder2[0] = Size;
					STag.saveToBuffer(bufAlias2, 0, sizeHolder2);
					Buf = bufAlias2[0];
					Size = sizeHolder2[0];
					Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
					String[] stringHolder = new String[1];
					stringHolder[0] = valueText;
					system.fpc_unicodestr_concat(stringHolder, "#", SBUtils.binaryToString(Buf));
					valueText = stringHolder[0];
				} finally {
					Object[] tagHolder = new Object[1];
					tagHolder[0] = STag;
					SBUtils.freeAndNil(tagHolder);
					STag = (TElASN1SimpleTag) tagHolder[0];
				}
			}
			else {
				// These are the ASN.1 string tags: 12 UTF8String, 28 UniversalString (4-byte code
				// points), 30 BMPString, 19 PrintableString, 22 IA5String. Any other tag is read as raw bytes.
				int tagLower = RDN.getTag(i) & 255;
				switch (tagLower) {
					case 12: {
						S = SBStrUtils.utf8ToStr(Value);
						break;
					}
					case 28: {
						S = ucs4ToStr(Value);
						break;
					}
					case 30: {
						S = SBStrUtils.wideStrToStr(Value);
						break;
					}
					case 19:
					case 22: {
						S = SBUtils.stringOfBytes(Value);
						break;
					}
					default: {
						S = SBUtils.stringOfBytes(Value);
						break;
					}
				}
				// startPos counts leading characters with code 32 or below and endPos counts the
				// trailing ones; e.g. for "  ab " startPos is 2 and endPos is 1. If S is all
				// blanks, both equal its length.
				startPos = 0;
				int sLength = (S == null) ? 0 : S.length();
				for (strLen = 1; strLen <= sLength; strLen++) {
					if (S.charAt(strLen - 1) > 32) {
						break;
					}
					startPos++;
				}
				endPos = 0;
				int sLength2 = (S == null) ? 0 : S.length();
				for (strLen = sLength2; strLen >= 1; strLen--) {
					if (S.charAt(strLen - 1) > 32) {
						break;
					}
					endPos++;
				}
				// Each character goes one of three ways: it is copied plainly, copied after a
				// backslash if it is a DN special character, or written as a backslash plus two
				// hex digits if it is a blank at either end, a control character below space or a
				// separator character.
				valueText = "";
				int sLength3 = (S == null) ? 0 : S.length();
				for (strLen = 1; strLen <= sLength3; strLen++) {
					if (strLen - 1 >= startPos && (((S == null) ? 0 : S.length()) - strLen >= endPos) && S.charAt(strLen - 1) >= ' '
							&& (FSeparator == null || FSeparator.indexOf(S.charAt(strLen - 1)) < 0)) {
						// By operator precedence the '#' test applies only at the first position,
						// so a '#' later in the value is copied plainly, while the other listed
						// characters are escaped anywhere.
						if (strLen == 1 && S.charAt(strLen - 1) == '#' || S.charAt(strLen - 1) == ',' || S.charAt(strLen - 1) == '=' || S.charAt(strLen - 1) == '+' || S.charAt(strLen - 1) == '<'
								|| S.charAt(strLen - 1) == '>' || S.charAt(strLen - 1) == '\\' || S.charAt(strLen - 1) == ';' || S.charAt(strLen - 1) == '\"') {
							String[] stringHolder = new String[1];
							stringHolder[0] = valueText;
							String[] pieces = new String[3];
							pieces[0] = valueText;
							pieces[1] = "\\";
							pieces[2] = system.fpc_uchar_to_unicodestr(S.charAt(strLen - 1));
							system.fpc_unicodestr_concat_multi(stringHolder, pieces);
							valueText = stringHolder[0];
						}
						else {
							String[] stringHolder = new String[1];
							stringHolder[0] = valueText;
							system.fpc_unicodestr_concat(stringHolder, valueText, system.fpc_uchar_to_unicodestr(S.charAt(strLen - 1)));
							valueText = stringHolder[0];
						}
					}
					else {
						// leading/trailing blanks, control characters and separator characters are hex-escaped
						String[] stringHolder = new String[1];
						stringHolder[0] = valueText;
						String[] pieces = new String[3];
						pieces[0] = valueText;
						pieces[1] = "\\";
						// For example, a leading space (code 32) becomes a backslash followed by
						// intToHex's two digits for 32.
						pieces[2] = SBUtils.intToHex(S.charAt(strLen - 1), 2);
						system.fpc_unicodestr_concat_multi(stringHolder, pieces);
						valueText = stringHolder[0];
					}
				}
			}
			String[] stringHolder1 = new String[1];
			stringHolder1[0] = Token;
			String[] pieces1 = new String[3];
			pieces1[0] = Prefix;
			pieces1[1] = "=";
			pieces1[2] = valueText;
			// Token is rebuilt from scratch as Prefix=value for this attribute; the separator is
			// appended after every attribute but the last.
			system.fpc_unicodestr_concat_multi(stringHolder1, pieces1);
			Token = stringHolder1[0];
			String[] stringHolder2 = new String[1];
			stringHolder2[0] = S;
			SBUtils.releaseString(stringHolder2);
			S = stringHolder2[0];
			String[] stringHolder3 = new String[1];
			stringHolder3[0] = valueText;
			SBUtils.releaseString(stringHolder3);
			valueText = stringHolder3[0];
			if (RDN.getCount() - 1 != i) {
				String[] stringHolder1b = new String[1];
				stringHolder1b[0] = Token;
				system.fpc_unicodestr_concat(stringHolder1b, Token, FSeparator);
				Token = stringHolder1b[0];
			}
			String[] stringHolder4 = new String[1];
			stringHolder4[0] = result;
			system.fpc_unicodestr_concat(stringHolder4, result, Token);
			result = stringHolder4[0];
		}
		return result;
	}

	public final void loadFromDNString(TElRelativeDistinguishedName RDN, String S, boolean LiberalMode) {
		String Chunk = "", Token = "", Oid = "", Val = "", unescaped = "";
		byte[] EncOid = new byte[0];
		byte[] Buf = new byte[0];
		int sepOffset = 0, eqOffset = 0, Size = 0, d1 = 0, d2 = 0, idx = 0;
		byte TagId = 0;
		TElASN1ConstrainedTag CTag = null;
		TElASN1SimpleTag STag = null;
		// The RDN is cleared first, so if an exception escapes, it holds only the attributes added
		// before the failing token.
		RDN.clear();
		Chunk = S;
		do {
			// A position below 1 means no separator is left: the rest of Chunk is the last token,
			// and the do-while ends after it because sepOffset stays below 1.
			sepOffset = SBStrUtils.stringIndexOf(Chunk, FSeparator);
			if (sepOffset < 1) {
				Token = Chunk;
				Chunk = "";
			}
			else {
				Token = SBStrUtils.stringSubstring(Chunk, 1, sepOffset - 1);
				Chunk = SBStrUtils.stringSubstring(Chunk, sepOffset + 1);
			}
			// Trimming drops blanks around tokens; blanks that belong to a value survive because
			// save writes them hex-escaped.
			Token = SBStrUtils.stringTrim(Token);
			if (((Token == null) ? 0 : Token.length()) > 0) {
				eqOffset = SBStrUtils.stringIndexOf(Token, (char) 61);
				if (eqOffset < 1) {
					// In a do-while, continue jumps to the loop test, so a token without '=' is
					// skipped and parsing goes on with the next token.
					continue;
				}
				Oid = SBStrUtils.stringSubstring(Token, 1, eqOffset - 1);
				Val = SBStrUtils.stringSubstring(Token, eqOffset + 1);

				// Only names found in FPrefixes are unescaped; their text is stored as bytes with
				// tag 0. Any other name is treated as OID text, with either a '#'-hex value or a
				// plain one.
				idx = FPrefixes.indexOf(Oid);
				if (idx >= 0) {
					unescaped = "";
					// eqOffset is reused as the scan index; steps that consume extra characters
					// advance it inside the loop body.
					for (eqOffset = 1; eqOffset <= ((Val == null) ? 0 : Val.length()); eqOffset++) {
						if (Val.charAt(eqOffset - 1) == '\\') {
							// A backslash before one of the DN special characters keeps just that
							// character. Otherwise two hex digits are tried, e.g. backslash 41
							// gives (4 << 4) + 1 = 65, which is 'A'.
							if (eqOffset + 1 > ((Val == null) ? 0 : Val.length())
									|| Val.charAt(eqOffset + 1 - 1) != ','
									&& Val.charAt(eqOffset + 1 - 1) != '='
									&& Val.charAt(eqOffset + 1 - 1) != '+'
									&& Val.charAt(eqOffset + 1 - 1) != '<'
									&& Val.charAt(eqOffset + 1 - 1) != '>'
									&& Val.charAt(eqOffset + 1 - 1) != '\\'
									&& Val.charAt(eqOffset + 1 - 1) != ';'
									&& Val.charAt(eqOffset + 1 - 1) != '\"'
									&& Val.charAt(eqOffset + 1 - 1) != '#') {
								// try to read a two-digit hex escape
								d1 = -1;
								d2 = -1;
								// Characters of 256 and above are never read as hex digits, so d1
								// or d2 stays -1.
								if (eqOffset + 1 <= ((Val == null) ? 0 : Val.length()) && Val.charAt(eqOffset + 1 - 1) < 256) {
									d1 = SBMath.hexToDecDigit(Val.charAt(eqOffset + 1 - 1));
								}
								if (eqOffset + 2 <= ((Val == null) ? 0 : Val.length()) && Val.charAt(eqOffset + 2 - 1) < 256) {
									d2 = SBMath.hexToDecDigit(Val.charAt(eqOffset + 2 - 1));
								}
								// Without two valid hex digits, a backslash at the very end is
								// kept as is; otherwise the backslash is dropped and the next
								// character is copied.
								if (d1 < 0 || d2 < 0) {
									if (eqOffset + 1 > ((Val == null) ? 0 : Val.length())) {
										String[] stringHolder = new String[1];
										stringHolder[0] = unescaped;
										system.fpc_unicodestr_concat(stringHolder, unescaped, system.fpc_uchar_to_unicodestr(Val.charAt(eqOffset - 1)));
										unescaped = stringHolder[0];
									}
									else {
										String[] stringHolder = new String[1];
										stringHolder[0] = unescaped;
										system.fpc_unicodestr_concat(stringHolder, unescaped, system.fpc_uchar_to_unicodestr(Val.charAt(eqOffset + 1 - 1)));
										unescaped = stringHolder[0];
										eqOffset++;
									}
								}
								else {
									String[] stringHolder = new String[1];
									stringHolder[0] = unescaped;
									system.fpc_unicodestr_concat(stringHolder, unescaped, system.fpc_uchar_to_unicodestr((char) (d2 + (d1 << 4))));
									unescaped = stringHolder[0];
									eqOffset += 2;
								}
							}
							else {
								String[] stringHolder = new String[1];
								stringHolder[0] = unescaped;
								system.fpc_unicodestr_concat(stringHolder, unescaped, system.fpc_uchar_to_unicodestr(Val.charAt(eqOffset + 1 - 1)));
								unescaped = stringHolder[0];
								eqOffset++;
							}
						}
						else {
							String[] stringHolder = new String[1];
							stringHolder[0] = unescaped;
							system.fpc_unicodestr_concat(stringHolder, unescaped, system.fpc_uchar_to_unicodestr(Val.charAt(eqOffset - 1)));
							unescaped = stringHolder[0];
						}
					}
					Val = unescaped;
					RDN.add(FOIDs.getItem(idx), SBUtils.bytesOfString(Val), (byte) 0);
				}
				else if (((Val == null) ? 0 : Val.length()) > 0 && Val.charAt(0) == '#') {
					// The leading '#' is removed and the rest is decoded; stringToBinary runs once
					// to learn Size and again to fill a buffer of that size.
					Val = SBStrUtils.stringRemove(Val, 1, 1);
					Size = 0;
					int[] sizeHolder1 = new int[1];
					sizeHolder1[0] = Size;
					SBUtils.stringToBinary(Val, Buf, sizeHolder1);
					Size = sizeHolder1[0];
					Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
					int[] sizeHolder2 = new int[1];
					sizeHolder2[0] = Size;
					SBUtils.stringToBinary(Val, Buf, sizeHolder2);
					Size = sizeHolder2[0];
					Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
					CTag = new TElASN1ConstrainedTag();
					try {
						// The decoded bytes must hold exactly one primitive ASN.1 element;
						// anything else raises the same format error. Its content and tag id are
						// read inside the try, before CTag is released.
						if (!CTag.loadFromBuffer(Buf, 0, Size)) {
							EElRelativeDistinguishedNameError e = new EElRelativeDistinguishedNameError("Wrong RDN value format");
							throw e;
						}
						if (CTag.getCount() != 1) {
							EElRelativeDistinguishedNameError e = new EElRelativeDistinguishedNameError("Wrong RDN value format");
							throw e;
						}
						if (CTag.getField(0).getIsConstrained()) {
							EElRelativeDistinguishedNameError e = new EElRelativeDistinguishedNameError("Wrong RDN value format");
							throw e;
						}
						STag = (TElASN1SimpleTag) CTag.getField(0);
						Buf = STag.getContent();
						TagId = (byte) (STag.getTagId() & 255);
					} finally {
						Object[] tagHolder = new Object[1];
						tagHolder[0] = CTag;
						SBUtils.freeAndNil(tagHolder);
						CTag = (TElASN1ConstrainedTag) tagHolder[0];
					}
					// Unlike the known-name path, this path keeps the tag id that was encoded in
					// the hex value.
					EncOid = SBStrUtils.strToOID(Oid);
					RDN.add(EncOid, Buf, TagId);
				}
				else {
					try {
						// In liberal mode a failure here drops just this token and parsing
						// continues. Otherwise, or when defaultExceptionHandler returns true, the
						// exception propagates.
						EncOid = SBStrUtils.strToOID(Oid);
						RDN.add(EncOid, SBUtils.bytesOfString(Val), (byte) 0);
					} catch (Exception e) {
						if (SBUtils.defaultExceptionHandler(e)) throw e;
						if (!LiberalMode) {
							throw e;
						}
					}
				}
			}
		} while(sepOffset >= 1);
	}

	public String getSeparator() {
		String result = "";
		result = FSeparator;
		return result;
	}

	public void setSeparator(String newValue) {
		FSeparator = newValue;
	}

	public boolean getInsertSeparatorPrefix() {
		boolean result = false;
		result = FInsertSeparatorPrefix;
		return result;
	}

	public void setInsertSeparatorPrefix(boolean newValue) {
		FInsertSeparatorPrefix = newValue;
	}

	public static void fpc_init_typed_consts_helper() {
	}

}

/**
 * Carries the converter into the static addKnownPair so that method can fill the converter's
 * lists.
 */
class KnownOIDsVars {

	public TElRDNConverter owner;
}
