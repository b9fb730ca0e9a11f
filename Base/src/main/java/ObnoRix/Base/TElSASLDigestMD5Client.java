/*
 * Answers DIGEST-MD5 in two rounds: the first real challenge is parsed into directives and
 * answered with a response built from the MD5 of user, realm and password. The rspauth value the
 * server must return is stored, and the next challenge is only checked against it. parseDirectives
 * feeds step, and md5, hex and kd build every hash. The HTTP branch shares the parsing and the
 * user hash but completes after one answer.
 */
package ObnoRix.Base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;

/**
 * SASL DIGEST-MD5 (RFC 2831) with quality of protection "auth": an empty initial response, the
 * digest response to the server's challenge, and a check of the server's "rspauth" that completes
 * the exchange. RequestURI is the digest-uri ("smtp/mail.example.com"). With HTTPAuth the answer
 * is an HTTP Digest authorization (RFC 2617) for a GET of RequestURI instead, complete at once.
 */
public class TElSASLDigestMD5Client extends TElSASLClient
{
	protected boolean FHTTPAuth;
	protected String FRequestURI = "";
	/**
	 * Null until the digest response is sent; once set, the next challenge is taken as the
	 * server's final rspauth message.
	 */
	protected String FExpectedRspAuth;

	@Override
	public String getMechanismName()
	{
		return "DIGEST-MD5";
	}

	public void setHTTPAuth(boolean Value)
	{
		FHTTPAuth = Value;
	}

	public void setRequestURI(String Value)
	{
		FRequestURI = Value == null ? "" : Value;
	}

	@Override
	protected byte[] step(byte[] Challenge)
	{
		if ((FStep == 0) && (Challenge.length == 0))
			return new byte[0];
		HashMap<String, String> Dir = parseDirectives(new String(Challenge, StandardCharsets.UTF_8));
		if (FExpectedRspAuth != null)
		{
			if (!FExpectedRspAuth.equals(Dir.get("rspauth")))
				throw new EObnoRixError("DIGEST-MD5: the server's response authentication is wrong");
			FComplete = true;
			return new byte[0];
		}
		String Nonce = Dir.get("nonce");
		if (Nonce == null)
			throw new EObnoRixError("DIGEST-MD5: no nonce in the challenge");
		String Realm = Dir.containsKey("realm") ? Dir.get("realm") : "";
		// Example: qop="auth-int, auth" becomes ",auth-int,auth,", which contains ",auth,". A SASL
		// challenge without qop counts as auth; an HTTP one without qop gets the older response
		// without nc and cnonce.
		boolean Qop = !Dir.containsKey("qop") && !FHTTPAuth || (Dir.containsKey("qop") && (("," + Dir.get("qop").replace(" ", "") + ",").contains(",auth,")));
		if (!Qop && !FHTTPAuth)
			throw new EObnoRixError("DIGEST-MD5: the server offers no \"auth\" protection");
		boolean UTF8 = "utf-8".equalsIgnoreCase(Dir.get("charset"));
		// ISO-8859-1 unless the server announced utf-8; HTTP always uses UTF-8.
		Charset Cs = UTF8 || FHTTPAuth ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		byte[] Rnd = new byte[16];
		new SecureRandom().nextBytes(Rnd);
		// 16 random bytes give a 22-character cnonce. nc can stay fixed because one instance sends
		// a single digest response per nonce.
		String CNonce = Base64.getEncoder().withoutPadding().encodeToString(Rnd);
		String Nc = "00000001";
		String User = value("UserName");
		String AuthzId = value("AuthID").equals(User) ? "" : value("AuthID");
		byte[] UserHash = md5((User + ":" + Realm + ":" + value("Password")).getBytes(Cs));
		StringBuilder R = new StringBuilder();
		R.append("username=").append(quote(User)).append(",realm=").append(quote(Realm)).append(",nonce=").append(quote(Nonce));
		if (FHTTPAuth)
		{
			boolean Sess = "md5-sess".equalsIgnoreCase(Dir.get("algorithm"));
			// With md5-sess, HA1 hashes the hex user hash with nonce and cnonce; otherwise HA1 is
			// the hex user hash itself.
			String HA1 = Sess ? hex(md5((hex(UserHash) + ":" + Nonce + ":" + CNonce).getBytes(Cs))) : hex(UserHash);
			String HA2 = hex(md5(("GET:" + FRequestURI).getBytes(Cs)));
			String Resp = Qop ? kd(HA1, Nonce + ":" + Nc + ":" + CNonce + ":auth:" + HA2) : kd(HA1, Nonce + ":" + HA2);
			R.append(",uri=").append(quote(FRequestURI));
			if (Qop)
				R.append(",qop=auth,nc=").append(Nc).append(",cnonce=").append(quote(CNonce));
			R.append(",response=").append(quote(Resp));
			if (Dir.containsKey("opaque"))
				R.append(",opaque=").append(quote(Dir.get("opaque")));
			if (Dir.containsKey("algorithm"))
				R.append(",algorithm=").append(Dir.get("algorithm"));
			FComplete = true;
			return R.toString().getBytes(Cs);
		}
		// Unlike the HTTP branch, A1 starts with the raw 16-byte user hash, not its hex form, and
		// the authzid is appended only when one is sent.
		byte[] A1 = SBUtils.sbConcatArrays(UserHash, (":" + Nonce + ":" + CNonce + (AuthzId.isEmpty() ? "" : ":" + AuthzId)).getBytes(StandardCharsets.UTF_8));
		String HA1 = hex(md5(A1));
		String Tail = Nonce + ":" + Nc + ":" + CNonce + ":auth:";
		String Resp = kd(HA1, Tail + hex(md5(("AUTHENTICATE:" + FRequestURI).getBytes(StandardCharsets.UTF_8))));
		// The server proves itself with the same A1 but an A2 of ":" plus the digest-uri, without
		// AUTHENTICATE.
		FExpectedRspAuth = kd(HA1, Tail + hex(md5((":" + FRequestURI).getBytes(StandardCharsets.UTF_8))));
		R.append(",cnonce=").append(quote(CNonce)).append(",nc=").append(Nc).append(",qop=auth");
		// The response is written as bare hex, unquoted.
		R.append(",digest-uri=").append(quote(FRequestURI)).append(",response=").append(Resp);
		if (!AuthzId.isEmpty())
			R.append(",authzid=").append(quote(AuthzId));
		// charset is echoed only when the server offered utf-8.
		if (UTF8)
			R.append(",charset=utf-8");
		return R.toString().getBytes(Cs);
	}

	/**
	 * The name=value and name="quoted value" directives of a challenge, names in lower case; of
	 * repeated directives the first is kept.
	 */
	protected static HashMap<String, String> parseDirectives(String S)
	{
		HashMap<String, String> Result = new HashMap<String, String>();
		int I = 0;
		int N = S.length();
		while (I < N)
		{
			// Commas and blanks between directives are skipped; when no '=' follows, the rest of
			// the text is ignored.
			while ((I < N) && ((S.charAt(I) == ',') || Character.isWhitespace(S.charAt(I))))
				I++;
			int Eq = S.indexOf('=', I);
			if (Eq < 0)
				break;
			String Name = S.substring(I, Eq).trim().toLowerCase();
			I = Eq + 1;
			StringBuilder V = new StringBuilder();
			if ((I < N) && (S.charAt(I) == '"'))
			{
				for (I++; (I < N) && (S.charAt(I) != '"'); I++)
				{
					// A backslash keeps the next character literally, so realm="a\"b" yields a"b.
					if ((S.charAt(I) == '\\') && (I + 1 < N))
						I++;
					V.append(S.charAt(I));
				}
				I++;
			}
			else
				for (; (I < N) && (S.charAt(I) != ','); I++)
					V.append(S.charAt(I));
			// The value is trimmed, and a repeated name does not replace the first value.
			Result.putIfAbsent(Name, V.toString().trim());
		}
		return Result;
	}

	protected static String quote(String S)
	{
		return "\"" + S.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	protected static byte[] md5(byte[] Data)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(Data);
		}
		catch (GeneralSecurityException E)
		{
			throw new EObnoRixError("DIGEST-MD5: " + E.getMessage());
		}
	}

	protected static String hex(byte[] Data)
	{
		return HexFormat.of().formatHex(Data);
	}

	/**
	 * The hex MD5 of Key, a colon and S, encoded as UTF-8.
	 */
	protected static String kd(String Key, String S)
	{
		return hex(md5((Key + ":" + S).getBytes(StandardCharsets.UTF_8)));
	}
}
