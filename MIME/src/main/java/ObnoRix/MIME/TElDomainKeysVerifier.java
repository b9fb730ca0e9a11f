/*
 * Verifies the DKIM-Signature header fields of a mail message by running it through per-signature
 * SHA-1 or SHA-256 digests and then checking each signature against a DNS key record.
 * processMessage splits the stream into CRLF lines and collects header lines until the first empty
 * line. It hands them to processHeader, which builds one TElDKSignature per usable DKIM-Signature
 * field and hashes the signed header fields; every later line goes to processBodyLine once per
 * signature. verify then hashes the DKIM-Signature field itself, asks the signature to check its
 * digests, and applies the exact-domain and key-granularity checks. FState sets the order:
 * processHeader runs only while it is 0, processBodyLine only after processHeader has set it to 1,
 * and reset returns it to 0 and frees every signature.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBBaseObject;

import java.util.regex.Pattern;

import org.freepascal.rtl.system;

public class TElDomainKeysVerifier extends TElDomainKeysClass {
	/**
	 * Signatures accepted by processHeader, in header order; each carries its own digests,
	 * body-length counters and pending empty-line count, and is freed by reset and Destroy.
	 */
	TElDKSignature[] FSignatures;
	/**
	 * 0 while the header is expected and 1 once processHeader has accepted at least one signature;
	 * processMessage and reset set it back to 0.
	 */
	short FState;
	/**
	 * Parser for the header text, with address parsing turned off because only the raw tag values
	 * of DKIM-Signature fields are read.
	 */
	TElMessageHeader FParsedHeader;
	/**
	 * Copy of the header lines given to processHeader; verify hashes the DKIM-Signature line from
	 * this copy, so it must stay unchanged between processHeader and verify.
	 */
	TElStringList FHeaders;
	String FDomain;
	String FUserIdentity;
	/**
	 * The header containers are created before reset is called, since reset clears both of them;
	 * the signature array starts empty.
	 */
	public TElDomainKeysVerifier (TSBBaseObject AOwner) {
		FHeaders = new TElStringList();
		FParsedHeader = new TElMessageHeader();
		FParsedHeader.setParseAddresses(false);
		TElDKSignature[][] tempsig_ = new TElDKSignature[1][];
		system.fpc_initialize_array_dynarr(tempsig_, 0);
		tempsig_[0] = FSignatures;
		SBDomainKeys.setLength(tempsig_, 0);
		FSignatures = tempsig_[0];
		reset();
	};
	/**
	 * Returns null when Index is at or past the signature count.
	 */
	final TElDKSignature fReadSignature(int Index) {
		TElDKSignature result = null;
		if ((Index + 1) <= ((FSignatures != null) ? FSignatures.length : 0)) result = FSignatures[Index]; else result = null;
		return result;
	};
	final int fGetSignaturesCount() {
		int result = 0;
		result = ((FSignatures != null) ? FSignatures.length : 0);
		return result;
	};
	protected final boolean extractAddressDomain(String FieldBody, String[] Domain, String[] Addr) {
		boolean result = false;
		TElMailAddressList Address = null;
		int Index = 0;
		Domain[0] = null;
		Addr[0] = "";
		result = false;
		Address = new TElMailAddressList();
		try {
			if ((Address.parse(FieldBody) == 0) && (Address.getCount() != 0)) {
				Domain[0] = SBStrUtils.lowerCase(Address.getAddress(0).getAddress());
				Addr[0] = Domain[0];
				Index = SBStrUtils.stringIndexOf(Domain[0], '@');
				if (Index >= 1) {
					Domain[0] = SBStrUtils.stringRemove(Domain[0], 1, Index);
					result = true;
				};
			};
		} finally {
			Object[] addressRef = new Object[1];
			addressRef[0] = Address;
			// Frees the temporary address list even when parsing throws.
			SBUtils.freeAndNil(addressRef);
			Address = (TElMailAddressList)addressRef[0];
		};
		return result;
	};
	/**
	 * Feeds the header fields named in the signature's h= list into its header digest, each
	 * followed by CRLF, and works on an unfolded copy so the caller's list is left as it was.
	 */
	protected final void hashHeader(TElStringList Header, TElDKSignature Signature) {
		String F = "";
		String S = "";
		String[] Fields = new String[0];
		system.fpc_initialize_array_unicodestring(Fields, 0);
		int I = 0;
		int J = 0;
		TElStringList HeaderFields = null;
		;
		I = 1;
		J = 0;
		HeaderFields = new TElStringList();
		HeaderFields.clear();
		HeaderFields.assign(Header);
		// unfold continuation lines (starting with tab or space) into the preceding field
		while (HeaderFields.getCount() > I) {
			while (HeaderFields.getCount() > I) {
				if (((HeaderFields.getString(I) == null) ? 0 : HeaderFields.getString(I).length()) == 0) break;
				if (((system.fpc_uchar_to_char(HeaderFields.getString(I).charAt(0))) & 0x0ff) == 9) {
				} else if (((system.fpc_uchar_to_char(HeaderFields.getString(I).charAt(0))) & 0x0ff) == 32) {
				} else break;
				String s = "";String[] tempvar_ = new String[1];
				system.fpc_initialize_array_unicodestring(tempvar_, 0);
				tempvar_[0] = s;
				String[] tempstr_ = new String[3];
				system.fpc_initialize_array_unicodestring(tempstr_, 0);
				tempstr_[0] = HeaderFields.getString(J);
				tempstr_[1] = "\r\n";
				tempstr_[2] = HeaderFields.getString(I);
				system.fpc_unicodestr_concat_multi(tempvar_, tempstr_);
				HeaderFields.setString(J, tempvar_[0]);
				HeaderFields.removeAt(I);
			};
			J++;
			I++;
		};
		{
			char Mode = ' ';
			Mode = ':';
			// Splits h= on ':' and walks the names in order; before each search F grows by the
			// trimmed name plus a colon.
			Fields = SBStrUtils.stringSplit(Signature.FHeaderFields, Mode, true);
			J = -1;
			if ((((Fields != null) ? Fields.length : 0) - 1) >= 0) do {
				J++;
				String[] tempstr_ = new String[1];
				system.fpc_initialize_array_unicodestring(tempstr_, 0);
				tempstr_[0] = F;
				system.fpc_unicodestr_concat(tempstr_, SBStrUtils.stringTrim(Fields[J]), ":");
				F = tempstr_[0];
				I = HeaderFields.getCount() - 1;
				// Searching from the bottom takes the last matching field first; removing it means
				// a repeat of the same prefix falls to an earlier occurrence, and a name with no
				// match adds nothing to the digest.
				while (I >= 0) {
					S = HeaderFields.getString(I);
					if (SBStrUtils.stringStartsWith(S, F, true)) {
						HeaderFields.removeAt(I);
						// Non-zero header canonicalization is the relaxed form: the text after the
						// name goes through removeWhiteSpaces, one leading space is dropped, and
						// the trimmed, lowercased name is put back in front.
						if (Signature.getHeaderCanonicalization() != 0) {
							S = SBDomainKeys.removeWhiteSpaces(SBStrUtils.stringSubstring(S, ((F == null) ? 0 : F.length()) + 1));
							if ((S != null) && (S.length() > 0) && (S.charAt(0) == ' ')) {
								S = SBStrUtils.stringSubstring(S, 2);
							};
							String[] tempstr_0 = new String[1];
							system.fpc_initialize_array_unicodestring(tempstr_0, 0);
							tempstr_0[0] = S;
							String[] tempstr_1 = new String[3];
							system.fpc_initialize_array_unicodestring(tempstr_1, 0);
							tempstr_1[0] = SBStrUtils.stringTrim(SBStrUtils.stringToLower(F));
							tempstr_1[1] = S;
							tempstr_1[2] = "\r\n";
							system.fpc_unicodestr_concat_multi(tempstr_0, tempstr_1);
							S = tempstr_0[0];
							addHash(Signature, SBUtils.bytesOfString(S), false);
						} else {
							String[] tempstr_2 = new String[1];
							system.fpc_initialize_array_unicodestring(tempstr_2, 0);
							tempstr_2[0] = S;
							system.fpc_unicodestr_concat(tempstr_2, S, "\r\n");
							S = tempstr_2[0];
							addHash(Signature, SBUtils.bytesOfString(S), false);
						};
						break;
					};
					I--;
				};
			} while (!(J >= (((Fields != null) ? Fields.length : 0) - 1)));
			;
		};
		String[][] fieldsRef = new String[1][];
		system.fpc_initialize_array_dynarr(fieldsRef, 0);
		fieldsRef[0] = Fields;
		SBUtils.releaseArray(fieldsRef);
		Fields = fieldsRef[0];
	};
	/**
	 * Adds the DKIM-Signature field that carries this signature to the header digest, with its b=
	 * value removed and no trailing CRLF, then marks the signature hashed so verify skips this
	 * step afterwards. The field is found by searching the unfolded copy for the b= value; if no
	 * line contains it, nothing is hashed and the signature stays unhashed.
	 */
	protected final void hashSignature(TElStringList Header, TElDKSignature Signature) {
		String S = "";
		String F = "";
		String D = "";
		TElStringList HeaderFields = null;
		int i = 0;
		int j = 0;
		;
		i = 1;
		j = 0;
		HeaderFields = new TElStringList();
		HeaderFields.clear();
		HeaderFields.assign(Header);
		// unfold continuation lines (starting with tab or space) into the preceding field
		while (HeaderFields.getCount() > i) {
			while (HeaderFields.getCount() > i) {
				if (((HeaderFields.getString(i) == null) ? 0 : HeaderFields.getString(i).length()) == 0) break;
				if (((system.fpc_uchar_to_char(HeaderFields.getString(i).charAt(0))) & 0x0ff) == 9) {
				} else if (((system.fpc_uchar_to_char(HeaderFields.getString(i).charAt(0))) & 0x0ff) == 32) {
				} else break;
				String s = "";String[] tempvar_ = new String[1];
				system.fpc_initialize_array_unicodestring(tempvar_, 0);
				tempvar_[0] = s;
				String[] tempstr_ = new String[3];
				system.fpc_initialize_array_unicodestring(tempstr_, 0);
				tempstr_[0] = HeaderFields.getString(j);
				tempstr_[1] = "\r\n";
				tempstr_[2] = HeaderFields.getString(i);
				system.fpc_unicodestr_concat_multi(tempvar_, tempstr_);
				HeaderFields.setString(j, tempvar_[0]);
				HeaderFields.removeAt(i);
			};
			j++;
			i++;
		};
		if (Signature.FSignatureField != null) {
			F = Signature.FSignatureField.getParamValue("b");
			i = 0;
			while ((HeaderFields.getCount() > i)) {
				// stringIndexOf is 1-based, so a result of 1 or more means the whitespace-stripped
				// line contains the b= value.
				if (SBStrUtils.stringIndexOf(SBDomainKeys.removeWhiteSpaces(HeaderFields.getString(i)), F) >= 1) break;
				i++;
			};
			if (HeaderFields.getCount() > i) {
				D = "DKIM-Signature:";
				// Zero is simple canonicalization. For F equal to "ab cd" the pattern becomes
				// \Qab\E\s+\Qcd\E, so a fold such as CRLF plus a tab between ab and cd still
				// matches and is removed.
				if (Signature.getHeaderCanonicalization() == 0) {
					// F holds the b= value unfolded while the line keeps its folds, so whitespace
					// in F stands for any whitespace in the line
					S = HeaderFields.getString(i).replaceFirst(Pattern.quote(F).replaceAll("\\s+", "\\\\E\\\\s+\\\\Q"), "");
				} else {
					// Relaxed form: skips the "DKIM-Signature:" name by its length, reduces
					// whitespace, drops one leading space and puts the lowercased name back in
					// front.
					S = HeaderFields.getString(i);
					S = SBStrUtils.stringSubstring(S, ((D == null) ? 0 : D.length()) + 1, (S == null) ? 0 : S.length());
					S = SBDomainKeys.removeWhiteSpaces(S);
					if (S.charAt(0) == ' ') {
						S = SBStrUtils.stringSubstring(S, 2, (S == null) ? 0 : S.length());
					};
					String[] tempstr_0 = new String[1];
					system.fpc_initialize_array_unicodestring(tempstr_0, 0);
					tempstr_0[0] = S;
					system.fpc_unicodestr_concat(tempstr_0, SBStrUtils.lowerCase(D), S);
					S = tempstr_0[0];
				};
				// In the relaxed form this is the step that removes the b= value from the line; in
				// either form the result is hashed without a closing CRLF.
				S = SBStrUtils.stringReplace(S, F, "");
				addHash(Signature, SBUtils.bytesOfString(S), false);
				Signature.setHashed(true);
			};
			return;
		};
	};
	/**
	 * Hashes one CRLF into either the body digest or the header digest.
	 */
	protected final void hashEmptyLine(TElDKSignature Signature, boolean BodyHash) {
		addHash(Signature, TByteArrayConst.assign(SBConstants.CRLFByteArray), BodyHash);
	};
	/**
	 * Routes data to one of the signature's four digests: algorithm 1 uses the SHA-256 pair and 0
	 * the SHA-1 pair, with the _L member of each pair taking body data; any other algorithm value
	 * hashes nothing.
	 */
	protected final void addHash(TElDKSignature Signature, byte[] Data, boolean BodyHash) {
		switch ((Signature.getDigestAlgorithm())) {
		case 1 :
			if (!BodyHash) Signature.FHashSHA256.update(Data); else Signature.FHashSHA256_L.update(Data);
			break;
		case 0:
			if (!BodyHash) Signature.FHashSHA1.update(Data); else Signature.FHashSHA1_L.update(Data);
			break;
		};
    };
	@Override
	public void Destroy() {
		// Frees every signature, then the parsed header and the header copy, before the base class
		// is destroyed.
		int index = 0;
		index = 0;
		while (((FSignatures != null) ? FSignatures.length : 0) > index) {
			FSignatures[index].Free();
			index++;
		};
		Object[] parsedHeaderRef = new Object[1];
		parsedHeaderRef[0] = FParsedHeader;
		SBUtils.freeAndNil(parsedHeaderRef);
		FParsedHeader = (TElMessageHeader)parsedHeaderRef[0];
		parsedHeaderRef[0] = FHeaders;
		SBUtils.freeAndNil(parsedHeaderRef);
		FHeaders = (TElStringList)parsedHeaderRef[0];
		super.Destroy();
	};
	/**
	 * Builds signatures from the DKIM-Signature fields of a complete header and hashes their
	 * signed header fields; valid only in state 0. A field is skipped when d= or h= is empty, when
	 * h= holds no names, or when parseSignature fails. A malformed t= or x= value aborts the whole
	 * call with INVALID_TIMESTAMP.
	 */
	public final int processHeader(TElStringList Header) {
		int result = 0;
		int I = 0;
		int K = 0;
		int P = 0;
		String F = "";
		String S = "";
		String C = "";
		TElMessageHeaderField Field = null;
		TElStringList Fields = null;
		TElDKSignature FSig = null;
		result = 0;
		if (FState != 0) {
			result = SBDomainKeys.SB_DK_VERIFIER_ERROR_INVALID_STATE;
			return result;
		};
		// Kept for verify, which hashes the DKIM-Signature line from this copy.
		FHeaders.assign(Header);
		C = "us-ascii";
		String[] tempcharset_ = new String[1];
		system.fpc_initialize_array_unicodestring(tempcharset_, 0);
		tempcharset_[0] = C;
		I = FParsedHeader.parse(SBUtils.ansiStringOfString(Header.getText()), tempcharset_, false);
		C = tempcharset_[0];
		if (I != 0) {
			result = SBDomainKeys.SB_DK_VERIFIER_ERROR_INVALID_HEADER;
			return result;
		};
		for (I = 0; I <= FParsedHeader.getHeaderFields().getCount() - 1; I++) {
			Field = FParsedHeader.getField(I);
			if (Field == null) continue;
			if (Field.getName().compareToIgnoreCase("DKIM-Signature") != 0) continue;
			S = SBDomainKeys.extractParamValue(Field, "h");
			FDomain = SBDomainKeys.extractParamValue(Field, "d");
			if (SBStrUtils.stringIsEmpty(FDomain)) continue;
			FUserIdentity = SBDomainKeys.extractParamValue(Field, "i");
			if (SBStrUtils.stringIsEmpty(FUserIdentity)) {
				String[] tempstr_ = new String[1];
				system.fpc_initialize_array_unicodestring(tempstr_, 0);
				tempstr_[0] = FUserIdentity;
				system.fpc_unicodestr_concat(tempstr_, "@", FDomain);
				FUserIdentity = tempstr_[0];
			};
			if (SBStrUtils.stringIsEmpty(S)) continue;
			Fields = new TElStringList();
			try {
				// Splits h= on ':' into trimmed names, so "from : to:subject" gives from, to and
				// subject; the list only decides whether any name is present.
				while (!SBStrUtils.stringIsEmpty(S)) {
					P = SBStrUtils.stringIndexOf(S, ':');
					if (P >= 1) {
						F = SBStrUtils.stringSubstring(S, 1, P - 1);
						S = SBStrUtils.stringRemove(S, 1, P);
					} else {
						F = S;
						S = "";
					};
					Fields.add(SBStrUtils.stringTrim(F));
				};
				// continue still runs the finally block, so the list is freed.
				if (Fields.getCount() <= 0) continue;
				Fields.sort();
				FSig = new TElDKSignature();
				result = SBDomainKeys.parseSignature(Field, FSig);
				// A signature that fails to parse is freed and skipped; result is overwritten
				// later, so it does not decide the return value.
				if (result != 0) {
					Object[] sigRef = new Object[1];
					sigRef[0] = FSig;
					SBUtils.freeAndNil(sigRef);
					FSig = (TElDKSignature)sigRef[0];
					continue;
				};
				TElDKSignature[][] tempsig_ = new TElDKSignature[1][];
				system.fpc_initialize_array_dynarr(tempsig_, 0);
				tempsig_[0] = FSignatures;
				// Grows the array by one and appends the signature; FIndex records the field's
				// position in the parsed header.
				SBDomainKeys.setLength(tempsig_, ((FSignatures != null) ? FSignatures.length : 0) + 1);
				FSignatures = tempsig_[0];
				FSignatures[(((FSignatures != null) ? FSignatures.length : 0) - 1)] = FSig;
				FSig.FAvailable = true;
				FSig.FIndex = I;
				// l= and bh= go to the signature as text, and a clone of the field is kept for
				// hashSignature and verify.
				FSig.setBodyHashLimit(SBDomainKeys.extractParamValue(Field, "l"));
				FSig.setVerifierBodyHashLimit(SBDomainKeys.extractParamValue(Field, "bh"));
				FSig.FSignatureField = Field.clone_2();
				FSig.setDomain(FDomain);
				// A t= value of up to 12 characters must be numeric seconds or the call fails; a
				// longer value is ignored, and so is an absent one.
				S = SBDomainKeys.extractParamValue(Field, "t");
				if (((S == null) ? 0 : S.length()) != 0) {
					if (((S == null) ? 0 : S.length()) <= 12) {
						if (!SBDomainKeys.isNumeric(S)) {
							result = SBDomainKeys.SB_DK_VERIFIER_ERROR_INVALID_TIMESTAMP;
							return result;
						};
						FSig.setSignatureTime(SBDomainKeys.getDateTimeFromSecondsCount((int)(SBStrUtils.strToInt64(S))));
					};
				};
				// x= follows the same rule; because it is the last step, an absent or over-long
				// value simply moves on to the next field.
				S = SBDomainKeys.extractParamValue(Field, "x");
				if (((S == null) ? 0 : S.length()) == 0) continue;
				if (((S == null) ? 0 : S.length()) > 12) continue;
				if (SBDomainKeys.isNumeric(S)) FSig.setSignatureExpired(SBDomainKeys.getDateTimeFromSecondsCount((int)(SBStrUtils.strToInt64(S)))); else {
					result = SBDomainKeys.SB_DK_VERIFIER_ERROR_INVALID_TIMESTAMP;
					return result;
				};
			} finally {
				Object[] fieldsRef = new Object[1];
				fieldsRef[0] = Fields;
				SBUtils.freeAndNil(fieldsRef);
				Fields = (TElStringList)fieldsRef[0];
			};
		};
		// Reached with no accepted signature, the call returns NO_SIGNATURE and FState stays 0.
		if (((FSignatures != null) ? FSignatures.length : 0) == 0) {
			result = SBDomainKeys.SB_DK_VERIFIER_ERROR_NO_SIGNATURE;
			return result;
		};
		// Header digests are fed only after all signatures are known, each from the original
		// Header list.
		for (K = 0; K <= (((FSignatures != null) ? FSignatures.length : 0) - 1); K++) {
			hashHeader(Header, FSignatures[K]);
		};
		// Moving to state 1 lets processBodyLine run and blocks a second header.
		FState = 1;
		result = 0;
		return result;
	};
	/**
	 * Splits Source into lines with setText and processes them; the temporary list is freed
	 * whatever the outcome.
	 */
	public final int processHeader(String Source) {
		int result = 0;
		TElStringList Header = null;
		Header = new TElStringList();
		try {
			Header.setText(Source);
			result = processHeader(Header);
		} finally {
			Object[] headerRef = new Object[1];
			headerRef[0] = Header;
			SBUtils.freeAndNil(headerRef);
			Header = (TElStringList)headerRef[0];
		};
		return result;
	};
	/**
	 * Adds one body line, without its CRLF, to one signature's body digest. Empty lines are only
	 * counted, then hashed as one CRLF each once a non-empty line follows, so empty lines at the
	 * end of the body never reach the digest. With an l= limit, FBodyHashDone counts the hashed
	 * characters and each line is cut to whatever remains.
	 */
	public final int processBodyLine(String S, int SignatureIndex) {
		int result = 0;
		String TS = "";
		String C = "";
		byte[] BA = new byte[0];
		TLInt Tmp = null;
		int Len = 0;
		result = 0;
		if (FState != 1) {
			result = SBDomainKeys.SB_DK_VERIFIER_ERROR_INVALID_STATE;
			return result;
		};
		if ((SignatureIndex + 1) > ((FSignatures != null) ? FSignatures.length : 0)) {
			result = SBDomainKeys.SB_DK_VERIFIER_ERROR_NO_SIGNATURE;
			return result;
		};
		// Body canonicalization 1 is relaxed and tests the whitespace-reduced line; any other
		// value uses the line as given. A line equal to CRLF counts as empty.
		if (FSignatures[SignatureIndex].getBodyCanonicalization() != 1) {
			TS = S;
		} else {
			TS = SBDomainKeys.removeWhiteSpaces(S);
		};
		if (system.fpc_unicodestr_compare_equal(TS, "\r\n") == 0) TS = "";
		byte[][] tempbytes_ = new byte[1][];
		system.fpc_initialize_array_dynarr(tempbytes_, 0);
		tempbytes_[0] = BA;
		SBUtils.setLength(tempbytes_, 0);
		BA = tempbytes_[0];
		TLInt[] tempint_ = new TLInt[1];
		// Tmp is a big-integer scratch value for the limit arithmetic and is destroyed before
		// returning.
		SBMath.lCreate(tempint_);
		Tmp = tempint_[0];
		if (!SBStrUtils.stringIsEmpty(TS)) {
			FSignatures[SignatureIndex].FBodyStarted = true;
			// flush the pending empty lines, respecting the body length limit
			while (FSignatures[SignatureIndex].FEmptyLines > 0) {
				// Each flushed empty line costs 2 characters; when done plus 2 would exceed the
				// limit, the line is not hashed but is still taken off the count, so the loop
				// ends.
				if (!SBMath.lNull(FSignatures[SignatureIndex].FBodyHashLimit)) {
					tempint_[0] = Tmp;
					SBMath.lInit(tempint_, "2");
					Tmp = tempint_[0];
					tempint_[0] = Tmp;
					SBMath.lAdd(Tmp, FSignatures[SignatureIndex].FBodyHashDone, tempint_);
					Tmp = tempint_[0];
					if (!SBMath.lGreater(Tmp, FSignatures[SignatureIndex].FBodyHashLimit)) {
						tempint_[0] = Tmp;
						SBMath.lInit(tempint_, "2");
						Tmp = tempint_[0];
						TLInt[] tempdone_ = new TLInt[1];
						tempdone_[0] = FSignatures[SignatureIndex].FBodyHashDone;
						SBMath.lAdd(Tmp, FSignatures[SignatureIndex].FBodyHashDone, tempdone_);
						FSignatures[SignatureIndex].FBodyHashDone = tempdone_[0];
						hashEmptyLine(FSignatures[SignatureIndex], true);
					};
				} else hashEmptyLine(FSignatures[SignatureIndex], true);
				FSignatures[SignatureIndex].FEmptyLines--;
			};
			// C holds the relaxed form and S the simple form, each with CRLF appended; Len is
			// taken from the one that applies.
			String[] tempstr_ = new String[1];
			system.fpc_initialize_array_unicodestring(tempstr_, 0);
			tempstr_[0] = C;
			system.fpc_unicodestr_concat(tempstr_, SBDomainKeys.removeWhiteSpaces(S), "\r\n");
			C = tempstr_[0];
			String[] tempstr_0 = new String[1];
			system.fpc_initialize_array_unicodestring(tempstr_0, 0);
			tempstr_0[0] = S;
			system.fpc_unicodestr_concat(tempstr_0, S, "\r\n");
			S = tempstr_0[0];
			switch ((FSignatures[SignatureIndex].getBodyCanonicalization())) {
			case 0:
				Len = (S == null) ? 0 : S.length();
				break;
			case 1:
				Len = (C == null) ? 0 : C.length();
				break;
			default:
				Len = 0;
			};
			// The SBMath values are built from hex text, so Len goes through decToHex and back
			// through hexToInt. With a limit of 100 and 95 done, the simple line "hello world"
			// gives Len 13; 108 exceeds 100, so Len becomes 5, "hello" is hashed and done reaches
			// 100, after which each line hashes nothing.
			if (!SBMath.lNull(FSignatures[SignatureIndex].FBodyHashLimit)) {
				tempint_[0] = Tmp;
				SBMath.lInit(tempint_, SBMath.decToHex(Len));
				Tmp = tempint_[0];
				tempint_[0] = Tmp;
				SBMath.lAdd(Tmp, FSignatures[SignatureIndex].FBodyHashDone, tempint_);
				Tmp = tempint_[0];
				if (SBMath.lGreater(Tmp, FSignatures[SignatureIndex].FBodyHashLimit)) {
					tempint_[0] = Tmp;
					SBMath.lSub(FSignatures[SignatureIndex].FBodyHashLimit, FSignatures[SignatureIndex].FBodyHashDone, tempint_);
					Tmp = tempint_[0];
					Len = SBDomainKeys.hexToInt(SBMath.lToStr(Tmp));
				};
				tempint_[0] = Tmp;
				SBMath.lInit(tempint_, SBMath.decToHex(Len));
				Tmp = tempint_[0];
				TLInt[] tempdone_ = new TLInt[1];
				tempdone_[0] = FSignatures[SignatureIndex].FBodyHashDone;
				SBMath.lAdd(Tmp, FSignatures[SignatureIndex].FBodyHashDone, tempdone_);
				FSignatures[SignatureIndex].FBodyHashDone = tempdone_[0];
			};
			// Only the first Len characters are hashed; a canonicalization other than 0 or 1
			// hashes nothing.
			switch ((FSignatures[SignatureIndex].getBodyCanonicalization())) {
			case 0:
				addHash(FSignatures[SignatureIndex], SBUtils.bytesOfString(S.substring(0, Len)), true);
				break;
			case 1:
				addHash(FSignatures[SignatureIndex], SBUtils.bytesOfString(C.substring(0, Len)), true);
				break;
			};
		} else {
			// Deferred empty line; FBodyStarted stays false if no non-empty line ever arrives,
			// which verify checks.
			FSignatures[SignatureIndex].FEmptyLines++;
		};
		tempint_[0] = Tmp;
		SBMath.lDestroy(tempint_);
		Tmp = tempint_[0];
		result = 0;
		return result;
	};
	/**
	 * Runs the whole message through processHeader and processBodyLine, reading 1024 bytes at a
	 * time and cutting the text at each CRLF. The stream position is restored on every exit.
	 */
	public final int processMessage(TElStream Stream) {
		int result = 0;
		String Buffer = "";
		byte[] SB = new byte[0];
		String S = "";
		long OldPos = 0;
		int Read = 0;
		int P = 0;
		TElStringList Header = null;
		int Sig = 0;
		result = SBDomainKeys.SB_DK_VERIFIER_ERROR_FAILURE;
		FState = 0;
		OldPos = Stream.getPosition();
		Header = new TElStringList();
		try {
			Buffer = "";
			while (true) {
				byte[][] tempbytes_ = new byte[1][];
				system.fpc_initialize_array_dynarr(tempbytes_, 0);
				tempbytes_[0] = SB;
				SBUtils.setLength(tempbytes_, 1024);
				SB = tempbytes_[0];
				Read = Stream.read(SB, 0, SB != null ? SB.length : 0);
				tempbytes_[0] = SB;
				SBUtils.setLength(tempbytes_, Read);
				SB = tempbytes_[0];
				if (Read != 0) {
					Buffer = (Buffer + SBUtils.stringOfBytes(SB));
					for (;;) {
						// P is 1-based, so a value below 1 means no CRLF yet; more than 1024
						// characters without one is rejected as INVALID_HEADER, in the body as
						// well.
						P = SBStrUtils.stringIndexOf(Buffer, "\r\n");
						if (P < 1) {
							if (((Buffer == null) ? 0 : Buffer.length()) > 1024) {
								result = SBDomainKeys.SB_DK_VERIFIER_ERROR_INVALID_HEADER;
								return result;
							};
						} else {
							S = SBStrUtils.stringSubstring(Buffer, 1, P - 1);
							// Removes the line together with its two CRLF characters.
							Buffer = SBStrUtils.stringRemove(Buffer, 1, P + 1);
							if (FState != 0) {
								for (Sig = 0; Sig <= (((FSignatures != null) ? FSignatures.length : 0) - 1); Sig++) {
									result = processBodyLine(S, Sig);
									if (result != 0) return result;
								};
							} else {
								// The empty line that ends the header is added too; processHeader
								// then moves FState to 1, so the following lines are treated as
								// body lines.
								Header.add(S);
								if (SBStrUtils.stringIsEmpty(S)) {
									result = processHeader(Header);
									if (result != 0) return result;
								};
							};
						};
						if (P < 1) break;
					};
					continue;
				};
				// A read of 0 bytes short of the stream's end returns the current result, which is
				// FAILURE unless a line has already been processed. At the end, leftover text with
				// no final CRLF is fed to each signature as a last body line.
				if (Stream.getLength() != Stream.getPosition()) {
					return result;
				} else {
					if ((FState != 0) && !SBStrUtils.stringIsEmpty(Buffer)) {
						for (Sig = 0; Sig <= (((FSignatures != null) ? FSignatures.length : 0) - 1); Sig++) {
							result = processBodyLine(Buffer, Sig);
							if (result != 0) return result;
						};
					};
					result = 0;
					break;
				}
			}
		} finally {
			Stream.setPosition(OldPos);
		};
		return result;
	};
	/**
	 * Checks one signature against a DNS key record; an index past the count gives dkNoSignature.
	 * While the signature is not yet marked hashed, the DKIM-Signature field is hashed here, so
	 * all body lines must be processed before the first call.
	 */
	public final short verify(int SigIndex, TElDKDNSRecord DNSRec) {
		short result = 0;
		result = SBDomainKeys.dkNoSignature;
		if ((SigIndex + 1) <= ((FSignatures != null) ? FSignatures.length : 0)) {
			if (!FSignatures[SigIndex].getHashed()) {
				// simple canonicalization turns a body without a non-empty line into one CRLF
				// (RFC 6376, 3.4.3)
				if ((FSignatures[SigIndex].getBodyCanonicalization() == 0) && !FSignatures[SigIndex].FBodyStarted) hashEmptyLine(FSignatures[SigIndex], true);
				hashSignature(FHeaders, FSignatures[SigIndex]);
			};
			result = FSignatures[SigIndex].verify(DNSRec);
			if (result == SBDomainKeys.dkGood) {
				// A good cryptographic result is then narrowed further. With i= empty the identity
				// is "@" plus d=. Exact mode requires sameDomainOrSubdomain to hold for d= and
				// that identity, or the result is dkNotExact. The key's granularity must match the
				// identity, or the result is dkBadGranularity.
				String SigDomain = SBDomainKeys.extractParamValue(FSignatures[SigIndex].FSignatureField, "d");
				String SigIdentity = SBDomainKeys.extractParamValue(FSignatures[SigIndex].FSignatureField, "i");
				if (SBStrUtils.stringIsEmpty(SigIdentity)) SigIdentity = "@" + SigDomain;
				if (DNSRec.getExactMode()) {
					if (!SBDomainKeys.sameDomainOrSubdomain(SigDomain, SigIdentity, true)) result = SBDomainKeys.dkNotExact;
				};
				if (result == SBDomainKeys.dkGood) {
					if (!SBDomainKeys.matchMail(DNSRec.getKeyGranularity(), SigIdentity)) result = SBDomainKeys.dkBadGranularity;
				};
			};
		};
		return result;
	};
	/**
	 * Returns to state 0, frees and drops every signature, and clears the parsed header and the
	 * header copy so the verifier can take a new message; the constructor relies on it for its
	 * initial state.
	 */
	public final void reset() {
		int index = 0;
		FState = 0;
		FDomain = "";
		FUserIdentity = "";
		index = 0;
		while (((FSignatures != null) ? FSignatures.length : 0) > index) {
			Object[] tempobj_ = new Object[1];
			tempobj_[0] = FSignatures[index];
			SBUtils.freeAndNil(tempobj_);
			FSignatures[index] = (TElDKSignature)tempobj_[0];
			index++;
		};
		TElDKSignature[][] tempsig_ = new TElDKSignature[1][];
		system.fpc_initialize_array_dynarr(tempsig_, 0);
		tempsig_[0] = FSignatures;
		SBDomainKeys.setLength(tempsig_, 0);
		FSignatures = tempsig_[0];
		FParsedHeader.clear();
		FHeaders.clear();
	};
	/**
	 * Same as fReadSignature: null for an index at or past the count.
	 */
	public final TElDKSignature getSignature(int Index) {
		TElDKSignature result = null;
		result = fReadSignature(Index);
		return result;
	};
	public final int getSignaturesCount() {
		int result = 0;
		result = fGetSignaturesCount();
		return result;
	};
	/**
	 * Creates a verifier with no owner.
	 */
	public TElDomainKeysVerifier() {
		this(null);
	};
};
