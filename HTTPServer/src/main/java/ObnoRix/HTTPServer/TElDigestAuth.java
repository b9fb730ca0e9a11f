/*
 * Parses a comma-separated list of digest parameters into fields and recomputes the expected
 * response hash from them. init splits the text on commas, then splits each piece on '=', trims
 * and unquotes the value, and stores it by case-insensitive parameter name; unknown names are
 * skipped. calcHash hashes username:realm:password and method:uri separately, then combines both
 * hashes with the nonce and, when a qop was given, with the nonce count, client nonce and qop.
 * init does not parse the request method or the password, so setRequestMethod and setPassword must
 * be called before calcHash for the result to cover them.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.system;

public class TElDigestAuth extends TSBBaseObject 
{
	protected String FUserName;
	/**
	 * Held as a TSBString rather than a String; getPassword and setPassword go through fpcDeepCopy
	 * instead of returning or storing the passed object itself.
	 */
	protected TSBString FPassword = new TSBString();
	/**
	 * Filled by init from the response parameter; calcHash neither reads nor changes it.
	 */
	protected String FResponse;
	protected String FNonce;
	protected String FOpaque;
	protected String FcNonce;
	/**
	 * Nonce count text as received; calcHash left-pads it with '0' characters to eight characters
	 * before hashing it.
	 */
	protected String FcNonceCount;
	protected String FRealm;
	/**
	 * Not set by init; only setRequestMethod fills it, and calcHash uses it as the first part of
	 * A2.
	 */
	protected String FRequestMethod;
	protected String FRequestURI;
	protected String FQop;


	@Override
	public void Destroy()
	{
		// Each string field is passed to releaseString in a one-element array so the helper can
		// replace the reference, and the array content is written back to the field; super.Destroy
		// runs only after every field has been handled.
		String[] userNameRef = new String[1];
		system.fpc_initialize_array_unicodestring(userNameRef, 0);
		userNameRef[0] = FUserName;
		SBUtils.releaseString(userNameRef);
		FUserName = userNameRef[0];
		String[] passwordRef = new String[1];
		system.fpc_initialize_array_unicodestring(passwordRef, 0);
		passwordRef[0] = FPassword.value;
		SBUtils.releaseString(passwordRef);
		FPassword.value = passwordRef[0];
		String[] responseRef = new String[1];
		system.fpc_initialize_array_unicodestring(responseRef, 0);
		responseRef[0] = FResponse;
		SBUtils.releaseString(responseRef);
		FResponse = responseRef[0];
		String[] nonceRef = new String[1];
		system.fpc_initialize_array_unicodestring(nonceRef, 0);
		nonceRef[0] = FNonce;
		SBUtils.releaseString(nonceRef);
		FNonce = nonceRef[0];
		String[] opaqueRef = new String[1];
		system.fpc_initialize_array_unicodestring(opaqueRef, 0);
		opaqueRef[0] = FOpaque;
		SBUtils.releaseString(opaqueRef);
		FOpaque = opaqueRef[0];
		String[] cNonceRef = new String[1];
		system.fpc_initialize_array_unicodestring(cNonceRef, 0);
		cNonceRef[0] = FcNonce;
		SBUtils.releaseString(cNonceRef);
		FcNonce = cNonceRef[0];
		String[] cNonceCountRef = new String[1];
		system.fpc_initialize_array_unicodestring(cNonceCountRef, 0);
		cNonceCountRef[0] = FcNonceCount;
		SBUtils.releaseString(cNonceCountRef);
		FcNonceCount = cNonceCountRef[0];
		String[] realmRef = new String[1];
		system.fpc_initialize_array_unicodestring(realmRef, 0);
		realmRef[0] = FRealm;
		SBUtils.releaseString(realmRef);
		FRealm = realmRef[0];
		String[] requestMethodRef = new String[1];
		system.fpc_initialize_array_unicodestring(requestMethodRef, 0);
		requestMethodRef[0] = FRequestMethod;
		SBUtils.releaseString(requestMethodRef);
		FRequestMethod = requestMethodRef[0];
		String[] requestUriRef = new String[1];
		system.fpc_initialize_array_unicodestring(requestUriRef, 0);
		requestUriRef[0] = FRequestURI;
		SBUtils.releaseString(requestUriRef);
		FRequestURI = requestUriRef[0];
		String[] qopRef = new String[1];
		system.fpc_initialize_array_unicodestring(qopRef, 0);
		qopRef[0] = FQop;
		SBUtils.releaseString(qopRef);
		FQop = qopRef[0];
		super.Destroy();
	}

	/**
	 * A parameter missing from the text leaves its field unchanged, so repeated calls merge onto
	 * earlier values. Positions are 1-based: for "a=1,b=2" (j = 7), the comma at i = 4 yields
	 * substring(1, 3) = "a=1" and start becomes 5; then i = 8 = j + 1 closes the last piece as
	 * substring(5, 3) = "b=2".
	 */
	public final void init(String UserParams)
	{
		String curStr = "";
		String curHeader = "";
		String curValue = "";
		int start  = 0;
		int i  = 0;
		start = 1;
		int j  = 0;
		// A null or empty UserParams gives j = 0, so the loop does not run and no field changes.
		j = (UserParams == null) ? 0 : UserParams.length();
		// walk the comma-separated list of name=value pairs
		for (i = 2; i <= j + 1; i++)
		{
			// i == j + 1 acts as a separator past the end, so the last pair needs no trailing
			// comma; that test comes first, so charAt is never called with index j.
			if ((i == j + 1) || (UserParams.charAt(i - 1) == (char)0x2C))
			{
				curStr  = SBStrUtils.stringSubstring(UserParams,
					start, i - start);
				String[] headerRef = new String[1];
				system.fpc_initialize_array_unicodestring(headerRef, 0);
				String[] valueRef = new String[1];
				system.fpc_initialize_array_unicodestring(valueRef, 0);
				SBStrUtils.stringSplitPV(curStr, headerRef, valueRef,
					(char)0x3D);
				curHeader = headerRef[0];
				curValue = valueRef[0];
				// The value is trimmed before the quote check so that spaces around the quotes do
				// not hide them.
				curValue = SBStrUtils.stringTrim(curValue);
				// strip surrounding double quotes
				if ((((curValue == null) ? 0 : curValue.length()) >= 3) && (curValue.charAt(0) == (char)0x22) && (
					curValue.charAt(((curValue == null) ? 0 : curValue.length()) - 1) == (char)0x22))
				{
					// Keeps characters 2 through length-1, so "\"abc\"" (length 5) becomes
					// substring(2, 3) = "abc"; the length >= 3 test leaves a bare pair of quotes
					// unchanged.
					curValue = SBStrUtils.stringSubstring(curValue,
						2, ((curValue == null) ? 0 : curValue.length()) - 2);
				}
				// Upper-casing and trimming make " nonce", "Nonce" and "NONCE" match alike; a
				// compare result of 0 means the names are equal.
				curHeader = SBStrUtils.stringTrim(
					SBStrUtils.stringToUpper(curHeader));
				if (system.fpc_unicodestr_compare_equal(curHeader, "USERNAME") == 0)
				{
					FUserName = curValue;
				}
				else
				if (system.fpc_unicodestr_compare_equal(curHeader, "RESPONSE") == 0)
				{
					FResponse = curValue;
				}
				else
				if (system.fpc_unicodestr_compare_equal(curHeader, "NONCE") == 0)
				{
					FNonce = curValue;
				}
				else
				if (system.fpc_unicodestr_compare_equal(curHeader, "OPAQUE") == 0)
				{
					FOpaque = curValue;
				}
				else
				if (system.fpc_unicodestr_compare_equal(curHeader, "CNONCE") == 0)
				{
					FcNonce = curValue;
				}
				else
				if (system.fpc_unicodestr_compare_equal(curHeader, "NC") == 0)
				{
					FcNonceCount = curValue;
				}
				else
				if (system.fpc_unicodestr_compare_equal(curHeader, "URI") == 0)
				{
					FRequestURI = curValue;
				}
				else
				if (system.fpc_unicodestr_compare_equal(curHeader, "QOP") == 0)
				{
					FQop = curValue;
				}
				else
				if (system.fpc_unicodestr_compare_equal(curHeader, "REALM") == 0)
				{
					FRealm = curValue;
				}
				// The next piece starts just after the comma; a value under an unknown name is
				// dropped.
				start = i + 1;
			}
		}
		String[] curStrRef = new String[1];
		system.fpc_initialize_array_unicodestring(curStrRef, 0);
		curStrRef[0] = curStr;
		SBUtils.releaseString(curStrRef);
		curStr = curStrRef[0];
	}

	/**
	 * Returns the lower-cased text form of H(A1 ":" nonce ":" [nc ":" cnonce ":" qop ":"] A2),
	 * where A1 and A2 are themselves lower-cased hashes of username:realm:password and method:uri.
	 * One hash object is reused for all three stages and reset before each, and the finally block
	 * frees it even when a step throws.
	 */
	public final String calcHash()
	{
		String result = "";
		String tmpStr  = "";
		String tmpStr1  = "";
		String tmpStr2  = "";
		String a1  = "";
		String a2  = "";
		byte[] h1  = new byte[0];
		TElHashFunction hashFunc  = null;
		hashFunc = new TElHashFunction(28930, null);
		try
		{
			// A1 = username:realm:password
			hashFunc.reset();
			TSBString combined  = new TSBString();
			String s  = "";
			String[] prefixRef = new String[1];
			system.fpc_initialize_array_unicodestring(prefixRef, 0);
			prefixRef[0] = s;
			String[] prefixParts = new String[4];
			system.fpc_initialize_array_unicodestring(prefixParts, 0);
			prefixParts[0] = getUserName();
			prefixParts[1] = ":";
			prefixParts[2] = FRealm;
			prefixParts[3] = ":";
			system.fpc_unicodestr_concat_multi(prefixRef, prefixParts);
			s = prefixRef[0];
			TSBString password  = new TSBString();
			getPassword().fpcDeepCopy(password);
			// The password is joined as a TSBString to "username:realm:" and only then turned into
			// a plain String for hashing.
			TSBString.plus(s, password).fpcDeepCopy(combined);
			tmpStr = TSBString.assign(combined);
			hashFunc.update(SBUtils.bytesOfString(tmpStr));
			h1 = hashFunc.finish();
			a1 = SBStrUtils.lowerCase( SBUtils.binaryToString(h1));
			// A2 = method:uri
			hashFunc.reset();
			// A2 overwrites tmpStr, which until now held the A1 input text.
			String[] a2Ref = new String[1];
			system.fpc_initialize_array_unicodestring(a2Ref, 0);
			a2Ref[0] = tmpStr;
			String[] a2Parts = new String[3];
			system.fpc_initialize_array_unicodestring(a2Parts, 0);
			a2Parts[0] = FRequestMethod;
			a2Parts[1] = ":";
			a2Parts[2] = FRequestURI;
			system.fpc_unicodestr_concat_multi(a2Ref, a2Parts);
			tmpStr = a2Ref[0];
			hashFunc.update(SBUtils.bytesOfString(tmpStr));
			a2 = SBStrUtils.lowerCase(
				SBUtils.binaryToString(hashFunc.finish()));
			hashFunc.reset();
			// tmpStr is reused as the ':' separator and fed between the parts through separate
			// update calls.
			tmpStr = ":";
			hashFunc.update(SBUtils.bytesOfString(a1));
			hashFunc.update(SBUtils.bytesOfString(tmpStr));
			hashFunc.update(SBUtils.bytesOfString(FNonce));
			hashFunc.update(SBUtils.bytesOfString(tmpStr));
			// Without a qop the final input is just A1:nonce:A2; with one, nc, cnonce and qop are
			// inserted between the nonce and A2.
			if (!SBStrUtils.stringIsEmpty(FQop))
			{
				tmpStr2 = FcNonceCount;
				// Pads on the left to eight characters, so "1" gets 8 - 1 = 7 zeros and becomes
				// "00000001".
				tmpStr1 =
					SBStrUtils.prefixString(tmpStr2, 8 - (
						(tmpStr2 == null) ? 0 : tmpStr2.length()), (char)0x30);
				hashFunc.update(SBUtils.bytesOfString(tmpStr1));
				hashFunc.update(SBUtils.bytesOfString(tmpStr));
				hashFunc.update(SBUtils.bytesOfString(FcNonce));
				hashFunc.update(SBUtils.bytesOfString(tmpStr));
				hashFunc.update(SBUtils.bytesOfString(FQop));
				hashFunc.update(SBUtils.bytesOfString(tmpStr));
			}
			hashFunc.update(SBUtils.bytesOfString(a2));
			result = SBStrUtils.lowerCase(
				SBUtils.binaryToString(hashFunc.finish()));
			String[] tmpStrRef = new String[1];
			system.fpc_initialize_array_unicodestring(tmpStrRef, 0);
			tmpStrRef[0] = tmpStr;
			SBUtils.releaseString(tmpStrRef);
			tmpStr = tmpStrRef[0];
			String[] tmpStr1Ref = new String[1];
			system.fpc_initialize_array_unicodestring(tmpStr1Ref, 0);
			tmpStr1Ref[0] = tmpStr1;
			SBUtils.releaseString(tmpStr1Ref);
			tmpStr1 = tmpStr1Ref[0];
			String[] tmpStr2Ref = new String[1];
			system.fpc_initialize_array_unicodestring(tmpStr2Ref, 0);
			tmpStr2Ref[0] = tmpStr2;
			SBUtils.releaseString(tmpStr2Ref);
			tmpStr2 = tmpStr2Ref[0];
			String[] a1Ref = new String[1];
			system.fpc_initialize_array_unicodestring(a1Ref, 0);
			a1Ref[0] = a1;
			SBUtils.releaseString(a1Ref);
			a1 = a1Ref[0];
			String[] a2ReleaseRef = new String[1];
			system.fpc_initialize_array_unicodestring(a2ReleaseRef, 0);
			a2ReleaseRef[0] = a2;
			SBUtils.releaseString(a2ReleaseRef);
			a2 = a2ReleaseRef[0];
		}
		finally
		{
			Object[] hashFuncRef = new Object[1];
			hashFuncRef[0] = hashFunc;
			SBUtils.freeAndNil(hashFuncRef);
			hashFunc = (TElHashFunction)hashFuncRef[0];
		}
		return result;
	}

	public String getNonce()
	{
		String result = "";
		result = FNonce;
		return result;
	}

	public void setNonce(String value)
	{
		FNonce = value;
	}

	/**
	 * Returns a new TSBString filled from FPassword through fpcDeepCopy, not the FPassword object
	 * itself.
	 */
	public TSBString getPassword()
	{
		TSBString result  = new TSBString();
		FPassword.fpcDeepCopy(result);
		return result;
	}

	/**
	 * value must not be null, since fpcDeepCopy is called on it.
	 */
	public void setPassword(TSBString value)
	{
		value.fpcDeepCopy(FPassword);
	}

	public String getRequestMethod()
	{
		String result = "";
		result = FRequestMethod;
		return result;
	}

	public void setRequestMethod(String value)
	{
		FRequestMethod = value;
	}

	public String getRequestURI()
	{
		String result = "";
		result = FRequestURI;
		return result;
	}

	public void setRequestURI(String value)
	{
		FRequestURI = value;
	}

	public String getResponse()
	{
		String result = "";
		result = FResponse;
		return result;
	}

	public void setResponse(String value)
	{
		FResponse = value;
	}

	/**
	 * calcHash reads the user name through this overridable getter rather than through FUserName
	 * directly.
	 */
	public String getUserName()
	{
		String result = "";
		result = FUserName;
		return result;
	}

	public void setUserName(String value)
	{
		FUserName = value;
	}
}
