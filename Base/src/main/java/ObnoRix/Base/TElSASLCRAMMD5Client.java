package ObnoRix.Base;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SASL CRAM-MD5 (RFC 2195): an empty initial response, then the user name and the hex HMAC-MD5
 * of the server's challenge keyed with the password.
 */
public class TElSASLCRAMMD5Client extends TElSASLClient
{
	@Override
	public String getMechanismName()
	{
		return "CRAM-MD5";
	}

	@Override
	protected byte[] step(byte[] Challenge)
	{
		if ((FStep == 0) && (Challenge.length == 0))
			return new byte[0];
		byte[] Digest;
		try
		{
			Mac HMAC = Mac.getInstance("HmacMD5");
			byte[] Key = SBStrUtils.strToUTF8(value("Password"));
			// an empty key and a single zero byte pad to the same HMAC key
			HMAC.init(new SecretKeySpec(Key.length == 0 ? new byte[1] : Key, "HmacMD5"));
			Digest = HMAC.doFinal(Challenge);
		}
		catch (GeneralSecurityException E)
		{
			throw new EObnoRixError("CRAM-MD5: " + E.getMessage());
		}
		FComplete = true;
		return SBStrUtils.strToUTF8(value("UserName") + " " + java.util.HexFormat.of().formatHex(Digest));
	}
}
