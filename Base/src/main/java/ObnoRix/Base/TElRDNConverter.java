/*
 * Converts between a TElRelativeDistinguishedName and a text form of prefix=value tokens joined by
 * a separator, which is "/" by default. Two parallel lists map short prefixes such as CN or O to
 * OID bytes. saveToDNString looks up each entry's OID to choose a prefix and escapes the value,
 * while loadFromDNString splits the text on unescaped separators, looks up each prefix and
 * unescapes the value before adding the entry. Entries whose OID or prefix is missing from the
 * lists use a '#' form that holds an encoded ASN.1 tag. Many steps pass values through one-element
 * arrays so that helper calls can write results back, like by-reference parameters.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

public class TElRDNConverter extends TSBBaseObject
{
	/**
	 * Prefix strings kept parallel to FOIDs, so the prefix at index i names the OID at index i; E,
	 * Email and emailAddress all share one OID.
	 */
	protected TElStringList FPrefixes;
	/**
	 * OID bytes for the prefix at the same index; saveToDNString searches this list, and
	 * loadFromDNString reads it by the index found in FPrefixes.
	 */
	protected TElByteArrayList FOIDs;
	/**
	 * Joins tokens on save and splits them on load; its first character is also escaped inside
	 * saved values.
	 */
	protected String FSeparator;
	/**
	 * When true, saved strings start with the separator, for example "/C=US" rather than "C=US";
	 * loading needs no flag because the empty token before a leading separator is skipped.
	 */
	protected boolean FInsertSeparatorPrefix;

	public static final class SetupKnownOIDsVars
	{
		/**
		 * Lets the static addKnownPair reach the converter's lists, since it has no this of its
		 * own.
		 */
		TElRDNConverter owner;
	}

	/**
	 * Adds to both lists together so their indexes stay aligned.
	 */
	protected final void addPair(String Prefix, byte[] OID)
	{
		FPrefixes.add(Prefix);
		FOIDs.add(OID);
	}
	/**
	 * Reads the bytes as big-endian 4-byte code points, so 00 00 00 41 gives 'A'; a value that
	 * Character.isValidCodePoint rejects becomes U+FFFD, and 1 to 3 leftover bytes at the end are
	 * dropped because the loop needs i + 3 in range.
	 */
	private static String ucs4ToStr(byte[] value)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 3 < value.length; i += 4)
		{
			int cp = ((value[i] & 0xff) << 24) | ((value[i + 1] & 0xff) << 16) | ((value[i + 2] & 0xff) << 8) | (value[i + 3] & 0xff);
			if (Character.isValidCodePoint(cp))
				sb.appendCodePoint(cp);
			else
				sb.append('\uFFFD');
		}
		return sb.toString();
	}
	/**
	 * Returns the 1-based position of the first separator in chunk that is not escaped by an odd
	 * run of backslashes, or else stringIndexOf's non-positive not-found result. For "a\/b/c" with
	 * "/", the match at 3 follows one backslash, so the search resumes after it and finds 5, which
	 * follows 'b' and is returned.
	 */
	private int separatorIndexOf(String chunk)
	{
		int offset = 0;
		int idx = SBStrUtils.stringIndexOf(chunk, this.FSeparator);
		while (idx >= 1)
		{
			// Turns the position within the searched tail back into a position in the whole chunk;
			// 0-based index p - 2 is the character just before the match.
			int p = offset + idx;
			int slashes = 0;
			while ((p - 2 - slashes >= 0) && (chunk.charAt(p - 2 - slashes) == '\\'))
				slashes++;
			// An even count, zero included, means the backslashes escape each other and not the
			// separator.
			if (slashes % 2 == 0)
				return p;
			offset = p;
			idx = SBStrUtils.stringIndexOf(SBStrUtils.stringSubstring(chunk, offset + 1), this.FSeparator);
		}
		return idx;
	}
	/**
	 * The order of addition fixes the indexes; for an OID listed more than once, saveToDNString
	 * emits whichever prefix's index FOIDs.indexOf returns.
	 */
	protected final void setupKnownOIDs()
	{
		SetupKnownOIDsVars vars = new SetupKnownOIDsVars();
		vars.owner = this;
		addKnownPair(vars, "C", TByteArrayConst.assign(SBConstants.SB_CERT_OID_COUNTRY));
		addKnownPair(vars, "ST", TByteArrayConst.assign(SBConstants.SB_CERT_OID_STATE_OR_PROVINCE));
		addKnownPair(vars, "L", TByteArrayConst.assign(SBConstants.SB_CERT_OID_LOCALITY));
		addKnownPair(vars, "O", TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION));
		addKnownPair(vars, "OU", TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION_UNIT));
		addKnownPair(vars, "CN", TByteArrayConst.assign(SBConstants.SB_CERT_OID_COMMON_NAME));
		addKnownPair(vars, "N", TByteArrayConst.assign(SBConstants.SB_CERT_OID_NAME));
		addKnownPair(vars, "G", TByteArrayConst.assign(SBConstants.SB_CERT_OID_GIVEN_NAME));
		addKnownPair(vars, "S", TByteArrayConst.assign(SBConstants.SB_CERT_OID_SURNAME));
		addKnownPair(vars, "I", TByteArrayConst.assign(SBConstants.SB_CERT_OID_INITIALS));
		addKnownPair(vars, "T", TByteArrayConst.assign(SBConstants.SB_CERT_OID_TITLE));
		addKnownPair(vars, "E", TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL));
		addKnownPair(vars, "Email", TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL));
		addKnownPair(vars, "emailAddress", TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL));
		addKnownPair(vars, "SN", TByteArrayConst.assign(SBConstants.SB_CERT_OID_SERIAL_NUMBER));
		addKnownPair(vars, "serialNumber", TByteArrayConst.assign(SBConstants.SB_CERT_OID_SERIAL_NUMBER));
		addKnownPair(vars, "DC", TByteArrayConst.assign(SBConstants.SB_CERT_OID_DOMAIN_COMPONENT));
	}
	public static final void addKnownPair(SetupKnownOIDsVars parent, String Prefix, byte[] OID)
	{
		parent.owner.FPrefixes.add(Prefix);
		parent.owner.FOIDs.add(OID);
	}
	
	public TElRDNConverter()
	{
		super();
		// Both lists must exist before setupKnownOIDs fills them.
		this.FPrefixes = new TElStringList();
		this.FOIDs = new TElByteArrayList();
		this.FSeparator = "/";
		this.FInsertSeparatorPrefix = true;
		setupKnownOIDs();
	}
	/**
	 * Each list goes to freeAndNil inside a one-element array so that the call can write the slot
	 * back, and the field is reassigned from that slot before the base class is destroyed.
	 */
	@Override
	public void Destroy()
	{
		Object[] tempObject_0 = new Object[1];
		tempObject_0[0] = this.FPrefixes;
		SBUtils.freeAndNil(tempObject_0);
		this.FPrefixes = (TElStringList)tempObject_0[0];
		Object[] tempObject_1 = new Object[1];
		tempObject_1[0] = this.FOIDs;
		SBUtils.freeAndNil(tempObject_1);
		this.FOIDs = (TElByteArrayList)tempObject_1[0];
		super.Destroy();
	}
	/**
	 * Builds the text of all entries in index order, for example "/C=US/O=Org" with the defaults;
	 * each token is prefix, "=" and the escaped value, with the separator between tokens but not
	 * after the last. An RDN with no entries gives just the leading separator, or "" when that is
	 * off.
	 */
	public final String saveToDNString(TElRelativeDistinguishedName RDN)
	{
		String result = "";
		String Prefix = "";
		String Token = "";
		String tmp = "";
		String escaped = "";
		byte[] value = new byte[0];
		byte[] buf = new byte[0];
		int rdnIndex = 0;
		int pos = 0;
		int leadingSpaces = 0;
		int trailingSpaces = 0;
		int oidIndex = 0;
		int size = 0;
		TElASN1SimpleTag simpleTag = null;
		if (!FInsertSeparatorPrefix)
			result = "";
		else
			result = this.FSeparator;
		for (int __index = 0; __index <= RDN.getCount() - 1; __index++)
		{
			rdnIndex = __index;
			oidIndex = this.FOIDs.indexOf(RDN.getOID(rdnIndex));
			// An OID with no known prefix is written as the text from oidToStr, and its value goes
			// through the '#' encoding below.
			if (oidIndex < 0)
				Prefix = SBStrUtils.oidToStr(RDN.getOID(rdnIndex));
			else
				Prefix = this.FPrefixes.getString(oidIndex);
			value = RDN.getValue(rdnIndex);
			if (oidIndex < 0)
			{
				simpleTag = new TElASN1SimpleTag();
				try
				{
					// The value is wrapped in a simple tag with the entry's tag id, and the
					// encoded tag is written as '#' followed by binaryToString of its bytes, which
					// loadFromDNString reads back in its '#' branch.
					simpleTag.setTagId((byte)(RDN.getTag(rdnIndex) & 0xff));
					simpleTag.setContent(value);
					// The first saveToBuffer call gets an empty buffer and size 0 and sets size;
					// the buffer is grown to that size, filled by the second call, and trimmed to
					// the size that call reports.
					size = 0;
					byte[][] bufRef_0 = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef_0, 0);
					byte[][] tempRef_0 = bufRef_0;
					tempRef_0[0] = buf;
					SBUtils.setLength(tempRef_0, 0);
					buf = tempRef_0[0];
					byte[][] bufRef_1 = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef_1, 0);
					byte[][] tempRef_2 = bufRef_1;
					tempRef_2[0] = buf;
					int[] sizeLocalRef_1 = new int[1];
					sizeLocalRef_1[0] = size;
					simpleTag.saveToBuffer(tempRef_2, 0, sizeLocalRef_1);
					buf = tempRef_2[0];
					size = sizeLocalRef_1[0];
					byte[][] bufRef_2 = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef_2, 0);
					byte[][] tempRef_5 = bufRef_2;
					tempRef_5[0] = buf;
					SBUtils.setLength(tempRef_5, size);
					buf = tempRef_5[0];
					byte[][] bufRef_3 = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef_3, 0);
					byte[][] tempRef_7 = bufRef_3;
					tempRef_7[0] = buf;
					int[] sizeLocalRef_2 = new int[1];
					sizeLocalRef_2[0] = size;
					simpleTag.saveToBuffer(tempRef_7, 0, sizeLocalRef_2);
					buf = tempRef_7[0];
					size = sizeLocalRef_2[0];
					byte[][] bufRef_4 = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef_4, 0);
					byte[][] tempRef_10 = bufRef_4;
					tempRef_10[0] = buf;
					SBUtils.setLength(tempRef_10, size);
					buf = tempRef_10[0];
					String[] stringCRef_1 = new String[1];
					system.fpc_initialize_array_unicodestring(stringCRef_1, 0);
					String[] tempRef_12 = stringCRef_1;
					tempRef_12[0] = escaped;
					system.fpc_unicodestr_concat(tempRef_12, "#", SBUtils.binaryToString(buf));
					escaped = tempRef_12[0];
				}
				finally
				{
					// simpleTag is freed even when encoding throws.
					Object[] tempObject_3 = new Object[1];
					tempObject_3[0] = simpleTag;
					SBUtils.freeAndNil(tempObject_3);
					simpleTag = (TElASN1SimpleTag)tempObject_3[0];
				}
			}
			else
			{
				// The value bytes are decoded by their string tag: UTF8String as UTF-8, BMPString
				// by wideStrToStr, UniversalString as 4-byte code points, and any other tag as one char per byte.
				switch (RDN.getTag(rdnIndex) & 0xFF)
				{
					case 12 /* SB_ASN1_UTF8_STRING */:
						tmp = SBStrUtils.utf8ToStr(value);
						break;
					case 19 /* SB_ASN1_PRINTABLE_STRING */:
						tmp = SBUtils.stringOfBytes(value);
						break;
					case 22 /* SB_ASN1_IA5_STRING */:
						tmp = SBUtils.stringOfBytes(value);
						break;
					case 28 /* UniversalString */:
						tmp = ucs4ToStr(value);
						break;
					case 30 /* SB_ASN1_BMP_STRING */:
						tmp = SBStrUtils.wideStrToStr(value);
						break;
					default:
						tmp = SBUtils.stringOfBytes(value);
						break;
				}
				// Counts characters at or below ' ' at each end; an all-blank value counts its
				// full length both ways, so every one of its characters is hex-escaped.
				leadingSpaces = 0;
				for (int __index_2 = 1; __index_2 <= ((tmp == null)?0:tmp.length()); __index_2++)
				{
					pos = __index_2;
					if (tmp.charAt(pos - 1) > ' ')
						break;
					leadingSpaces++;
				}
				trailingSpaces = 0;
				for (int __index_3 = (tmp == null)?0:tmp.length(); __index_3 >= 1; __index_3--)
				{
					pos = __index_3;
					if (tmp.charAt(pos - 1) > ' ')
						break;
					trailingSpaces++;
				}
				escaped = "";
				// leading/trailing spaces and control characters are written as hex escapes
				for (int __index_4 = 1; __index_4 <= ((tmp == null)?0:tmp.length()); __index_4++)
				{
					pos = __index_4;
					// True only for characters between the counted leading and trailing runs: with
					// " ab " and counts of 1 and 1, positions 2 and 3 pass and positions 1 and 4
					// are hex-escaped.
					if ((pos - 1 >= leadingSpaces) && (((tmp == null)?0:tmp.length()) - pos >= trailingSpaces))
					{
						if (tmp.charAt(pos - 1) >= ' ')
						{
							// A '#' gets a backslash only in the first position; elsewhere it is
							// copied as is.
							if ((pos == 1) && (tmp.charAt(pos - 1) == '#'))
							{
								String[] stringCRef_5 = new String[1];
								system.fpc_initialize_array_unicodestring(stringCRef_5, 0);
								String[] tempRef_16 = stringCRef_5;
								tempRef_16[0] = escaped;
								String[] stringCRef_7 = new String[3];
								system.fpc_initialize_array_unicodestring(stringCRef_7, 0);
								String[] tempRef_18_2 = stringCRef_7;
								tempRef_18_2[0] = escaped;
								tempRef_18_2[1] = "\\";
								tempRef_18_2[2] = system.fpc_uchar_to_unicodestr(tmp.charAt(pos - 1));
								system.fpc_unicodestr_concat_multi(tempRef_16, tempRef_18_2);
								escaped = tempRef_16[0];
							}
							else if ((((((((tmp.charAt(pos - 1) == ',') || (tmp.charAt(pos - 1) == '=')) || (tmp.charAt(pos - 1) == '+')) || (tmp.charAt(pos - 1) == '<')) || (tmp.charAt(pos - 1) == '>')) || (tmp.charAt(pos - 1) == '\\')) || (tmp.charAt(pos - 1) == ';')) || (tmp.charAt(pos - 1) == '"') || (SBStrUtils.stringIndexOf(this.FSeparator, tmp.charAt(pos - 1)) == 1))
							{
								String[] stringCRef_11 = new String[1];
								system.fpc_initialize_array_unicodestring(stringCRef_11, 0);
								String[] tempRef_21 = stringCRef_11;
								tempRef_21[0] = escaped;
								String[] stringCRef_13 = new String[3];
								system.fpc_initialize_array_unicodestring(stringCRef_13, 0);
								String[] tempRef_23_2 = stringCRef_13;
								tempRef_23_2[0] = escaped;
								tempRef_23_2[1] = "\\";
								tempRef_23_2[2] = system.fpc_uchar_to_unicodestr(tmp.charAt(pos - 1));
								system.fpc_unicodestr_concat_multi(tempRef_21, tempRef_23_2);
								escaped = tempRef_21[0];
							}
							else
							{
								String[] stringCRef_17 = new String[1];
								system.fpc_initialize_array_unicodestring(stringCRef_17, 0);
								String[] tempRef_26 = stringCRef_17;
								tempRef_26[0] = escaped;
								system.fpc_unicodestr_concat(tempRef_26, escaped, system.fpc_uchar_to_unicodestr(tmp.charAt(pos - 1)));
								escaped = tempRef_26[0];
							}
						}
						else
						{
							// Control characters inside the value become a backslash plus two hex
							// digits from intToHex; they are below ' ', so two digits always hold
							// them.
							String[] stringCRef_21 = new String[1];
							system.fpc_initialize_array_unicodestring(stringCRef_21, 0);
							String[] tempRef_29 = stringCRef_21;
							tempRef_29[0] = escaped;
							String[] stringCRef_23 = new String[3];
							system.fpc_initialize_array_unicodestring(stringCRef_23, 0);
							String[] tempRef_31_2 = stringCRef_23;
							tempRef_31_2[0] = escaped;
							tempRef_31_2[1] = "\\";
							tempRef_31_2[2] = SBUtils.intToHex(tmp.charAt(pos - 1), 2);
							system.fpc_unicodestr_concat_multi(tempRef_29, tempRef_31_2);
							escaped = tempRef_29[0];
						}
					}
					else
					{
						// Leading and trailing blanks take the same hex form, so a space (0x20) is
						// written as a backslash followed by "20".
						String[] stringCRef_27 = new String[1];
						system.fpc_initialize_array_unicodestring(stringCRef_27, 0);
						String[] tempRef_34 = stringCRef_27;
						tempRef_34[0] = escaped;
						String[] stringCRef_29 = new String[3];
						system.fpc_initialize_array_unicodestring(stringCRef_29, 0);
						String[] tempRef_36_2 = stringCRef_29;
						tempRef_36_2[0] = escaped;
						tempRef_36_2[1] = "\\";
						tempRef_36_2[2] = SBUtils.intToHex(tmp.charAt(pos - 1), 2);
						system.fpc_unicodestr_concat_multi(tempRef_34, tempRef_36_2);
						escaped = tempRef_34[0];
					}
				}
			}
			String[] stringCRef_32 = new String[1];
			system.fpc_initialize_array_unicodestring(stringCRef_32, 0);
			String[] tempRef_38 = stringCRef_32;
			tempRef_38[0] = Token;
			String[] stringCRef_33 = new String[3];
			system.fpc_initialize_array_unicodestring(stringCRef_33, 0);
			String[] tempRef_39 = stringCRef_33;
			tempRef_39[0] = Prefix;
			tempRef_39[1] = "=";
			tempRef_39[2] = escaped;
			// concat_multi replaces Token with prefix, "=" and value, so nothing from the previous
			// entry carries over.
			system.fpc_unicodestr_concat_multi(tempRef_38, tempRef_39);
			Token = tempRef_38[0];
			String[] stringCRef_34 = new String[1];
			system.fpc_initialize_array_unicodestring(stringCRef_34, 0);
			String[] tempRef_40 = stringCRef_34;
			tempRef_40[0] = tmp;
			SBUtils.releaseString(tempRef_40);
			tmp = tempRef_40[0];
			String[] stringCRef_35 = new String[1];
			system.fpc_initialize_array_unicodestring(stringCRef_35, 0);
			String[] tempRef_41 = stringCRef_35;
			tempRef_41[0] = escaped;
			SBUtils.releaseString(tempRef_41);
			escaped = tempRef_41[0];
			// The separator goes only between tokens, never after the last entry.
			if (RDN.getCount() - 1 != rdnIndex)
			{
				String[] stringCRef_36 = new String[1];
				system.fpc_initialize_array_unicodestring(stringCRef_36, 0);
				String[] tempRef_42 = stringCRef_36;
				tempRef_42[0] = Token;
				system.fpc_unicodestr_concat(tempRef_42, Token, this.FSeparator);
				Token = tempRef_42[0];
			}
			String[] stringCRef_37 = new String[1];
			system.fpc_initialize_array_unicodestring(stringCRef_37, 0);
			String[] tempRef_43 = stringCRef_37;
			tempRef_43[0] = result;
			system.fpc_unicodestr_concat(tempRef_43, result, Token);
			result = tempRef_43[0];
		}
		return result;
	}
	/**
	 * Clears RDN, then adds one entry per token of S, in order. Tokens that are empty after
	 * trimming, or that have no '=', are skipped. Known prefixes get unescaped values with tag 0,
	 * and unknown ones are parsed by strToOID.
	 */
	public final void loadFromDNString(TElRelativeDistinguishedName RDN, String S, boolean LiberalMode)
	{
		String chunk = "";
		String Token = "";
		String Oid = "";
		String Val = "";
		String unescaped = "";
		byte[] encOid = new byte[0];
		byte[] buf = new byte[0];
		int idx = 0;
		int otherIdx = 0;
		int size = 0;
		int hexHigh = 0;
		int hexLow = 0;
		int pos = 0;
		byte tagId = 0;
		TElASN1ConstrainedTag cTag = null;
		TElASN1SimpleTag sTag = null;
		RDN.clear();
		chunk = S;
		do
		{
			idx = separatorIndexOf(chunk);
			// The index is 1-based, so a result below 1 means no unescaped separator is left. This is
			// the last token, and the loop ends after it.
			if (idx < 1)
			{
				Token = chunk;
				chunk = "";
			}
			else
			{
				// Token is the text before the separator, and chunk resumes right after position
				// idx; with a one-character separator, "C=US/O=X" splits into "C=US" and "O=X".
				Token = SBStrUtils.stringSubstring(chunk, 1, idx - 1);
				chunk = SBStrUtils.stringSubstring(chunk, idx + 1);
			}
			Token = SBStrUtils.stringTrim(Token);
			if (((Token == null)?0:Token.length()) > 0)
			{
				otherIdx = SBStrUtils.stringIndexOf(Token, '=');
				if (otherIdx < 1)
				{
					// In this do-while, continue still goes through the idx >= 1 test, so skipping
					// a token cannot stop the loop early or run it past the last token.
					continue;
				}
				// Only the first '=' splits the token, so any later '=' stays in the value.
				Oid = SBStrUtils.stringSubstring(Token, 1, otherIdx - 1);
				Val = SBStrUtils.stringSubstring(Token, otherIdx + 1);
				otherIdx = this.FPrefixes.indexOf(Oid);
				if (otherIdx >= 0)
				{
					unescaped = "";
					pos = 1;
					// Walks Val with a 1-based pos on the current character; branches that consume
					// extra characters bump pos for them, and the pos++ at the end of the loop
					// moves past the current one.
					while (pos <= ((Val == null)?0:Val.length()))
					{
						if (Val.charAt(pos - 1) != '\\')
						{
							String[] stringCRef_35 = new String[1];
							system.fpc_initialize_array_unicodestring(stringCRef_35, 0);
							String[] tempRef_45 = stringCRef_35;
							tempRef_45[0] = unescaped;
							system.fpc_unicodestr_concat(tempRef_45, unescaped, system.fpc_uchar_to_unicodestr(Val.charAt(pos - 1)));
							unescaped = tempRef_45[0];
						}
						else
						{
							// Taken for a trailing backslash or an escaped character outside the
							// listed set; both are first tried as two hex digits.
							if ((pos + 1 > ((Val == null)?0:Val.length())) || ((((((((((Val.charAt(pos) != ',') && (Val.charAt(pos) != '=')) && (Val.charAt(pos) != '+')) && (Val.charAt(pos) != '<')) && (Val.charAt(pos) != '>')) && (Val.charAt(pos) != '\\')) && (Val.charAt(pos) != ';')) && (Val.charAt(pos) != '"')) && (Val.charAt(pos) != '#'))))
							{
								hexHigh = -1;
								hexLow = -1;
								// Characters at or above 256 are not passed to hexToDecDigit, so
								// their digit stays at -1.
								if ((pos + 1 <= ((Val == null)?0:Val.length())) && (Val.charAt(pos) < 256))
									hexHigh = SBMath.hexToDecDigit(Val.charAt(pos));
								if ((pos + 2 <= ((Val == null)?0:Val.length())) && (Val.charAt(pos + 1) < 256))
									hexLow = SBMath.hexToDecDigit(Val.charAt(pos + 1));
								if ((hexHigh < 0) || (hexLow < 0))
								{
									// A lone backslash at the end of Val is kept as a literal
									// backslash.
									if (pos + 1 > ((Val == null)?0:Val.length()))
									{
										String[] stringCRef_39 = new String[1];
										system.fpc_initialize_array_unicodestring(stringCRef_39, 0);
										String[] tempRef_51 = stringCRef_39;
										tempRef_51[0] = unescaped;
										system.fpc_unicodestr_concat(tempRef_51, unescaped, system.fpc_uchar_to_unicodestr(Val.charAt(pos - 1)));
										unescaped = tempRef_51[0];
									}
									else
									{
										// Otherwise the backslash is dropped and the next
										// character is kept as is; this also covers an escaped
										// separator character that is not followed by a hex digit
										// pair.
										String[] stringCRef_41 = new String[1];
										system.fpc_initialize_array_unicodestring(stringCRef_41, 0);
										String[] tempRef_53 = stringCRef_41;
										tempRef_53[0] = unescaped;
										system.fpc_unicodestr_concat(tempRef_53, unescaped, system.fpc_uchar_to_unicodestr(Val.charAt(pos)));
										unescaped = tempRef_53[0];
										pos++;
									}
								}
								else
								{
									// The two digits combine as high * 16 + low, so "\41" becomes
									// the char 0x41, and pos skips both digits.
									String[] stringCRef_45 = new String[1];
									system.fpc_initialize_array_unicodestring(stringCRef_45, 0);
									String[] tempRef_56 = stringCRef_45;
									tempRef_56[0] = unescaped;
									system.fpc_unicodestr_concat(tempRef_56, unescaped, system.fpc_uchar_to_unicodestr((char)(hexLow + (hexHigh << 4))));
									unescaped = tempRef_56[0];
									pos += 2;
								}
							}
							else
							{
								// For one of the listed special characters, the backslash is
								// dropped and the character is kept.
								String[] stringCRef_49 = new String[1];
								system.fpc_initialize_array_unicodestring(stringCRef_49, 0);
								String[] tempRef_58 = stringCRef_49;
								tempRef_58[0] = unescaped;
								system.fpc_unicodestr_concat(tempRef_58, unescaped, system.fpc_uchar_to_unicodestr(Val.charAt(pos)));
								unescaped = tempRef_58[0];
								pos++;
							}
						}
						pos++;
					}
					Val = unescaped;
					// The entry takes the OID at the prefix's index and tag 0, so saveToDNString
					// later decodes its bytes through the default stringOfBytes branch.
					RDN.add(this.FOIDs.getItem(otherIdx), SBUtils.bytesOfString(Val), (byte)0);
				}
				else
				{
					// With an unknown prefix, a value starting with '#' must decode to exactly one
					// primitive ASN.1 element, or EElRelativeDistinguishedNameError is thrown.
					// Only that element's tag and content are kept.
					if ( !(Val == null) && !Val.equals("") && Val.charAt(0) == '#')
					{
						// The leading '#' is removed before the rest is turned into bytes.
						Val = SBStrUtils.stringRemove(Val, 1, 1);

							// The first stringToBinary call sets size, buf is resized to it, and
							// the second call writes the bytes before buf is trimmed to the size
							// it reports.
							size = 0;
							int[] sizeRef = new int[1];
							sizeRef[0] = size;
							SBUtils.stringToBinary(Val, buf, sizeRef);
							size = sizeRef[0];
							byte[][] tmp = new byte[1][];
							system.fpc_initialize_array_dynarr(tmp, 0);
							tmp[0] = buf;
							SBUtils.setLength(tmp, size);
							buf = tmp[0];
							sizeRef[0] = size;
							SBUtils.stringToBinary(Val, buf, sizeRef);
							size = sizeRef[0];
							tmp = new byte[1][];
							system.fpc_initialize_array_dynarr(tmp, 0);
							tmp[0] = buf;
							SBUtils.setLength(tmp, size);
							buf = tmp[0];
							cTag = new TElASN1ConstrainedTag();
							try
							{
								if (!cTag.loadFromBuffer(buf, 0, size))
									throw new EElRelativeDistinguishedNameError("Wrong RDN value format");
								if (cTag.getCount() != 1 || cTag.getField(0).getIsConstrained())
									throw new EElRelativeDistinguishedNameError("Wrong RDN value format");
								// Content and tag are read here, before the finally block frees
								// cTag.
								sTag = (TElASN1SimpleTag)cTag.getField(0);
								buf = sTag.getContent();
								tagId = (byte)(sTag.getTagId() & 0xff);
							}
							finally
							{
								Object[] tempObject_35 = new Object[1];
								tempObject_35[0] = cTag;
								SBUtils.freeAndNil(tempObject_35);
								cTag = (TElASN1ConstrainedTag)tempObject_35[0];
							}
						// strToOID runs outside any catch here, so bad OID text fails even in
						// liberal mode.
						encOid = SBStrUtils.strToOID(Oid);
						RDN.add(encOid, buf, tagId);
					}
					else
					{
						// A failure from strToOID or RDN.add is rethrown when
						// defaultExceptionHandler returns true or LiberalMode is false; in liberal
						// mode the token is dropped and parsing goes on.
						try
						{
							encOid = SBStrUtils.strToOID(Oid);
							RDN.add(encOid, SBUtils.bytesOfString(Val), (byte)0);
						}
						catch (Exception e)
						{
							if (SBUtils.defaultExceptionHandler(e))
								throw e;
							if (!LiberalMode)
								throw e;
						}
					}

				}
			}
		} while (!!(idx >= 1));
	}
	public String getSeparator()
	{
		String result = "";
		result = this.FSeparator;
		return result;
	}
	/**
	 * Any string is stored as is and takes effect on the next save or load.
	 */
	public void setSeparator(String value)
	{
		this.FSeparator = value;
	}
	public boolean getInsertSeparatorPrefix()
	{
		boolean result = false;
		result = this.FInsertSeparatorPrefix;
		return result;
	}
	/**
	 * Only saveToDNString reads this flag.
	 */
	public void setInsertSeparatorPrefix(boolean value)
	{
		this.FInsertSeparatorPrefix = value;
	}
}
