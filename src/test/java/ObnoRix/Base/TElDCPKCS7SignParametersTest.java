/*
 * Saves PKCS#7 sign parameters holding one custom option into an RDN and loads them into a fresh
 * object. The option's OID and UTF-8 value must come back byte for byte.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TElDCPKCS7SignParametersTest
{
	@Test
	void savedAndLoadedParametersKeepTheirCustomOptions()
	{
		byte[] oid = {0x2b, 6, 1, 4, 1, 1};
		TElDCPKCS7SignParameters saved = new TElDCPKCS7SignParameters();
		saved.getCustomOptions().add(oid, SBStrUtils.strToUTF8("value"));
		TElRelativeDistinguishedName rdn = new TElRelativeDistinguishedName();
		saved.saveToRDN(rdn);

		TElDCPKCS7SignParameters loaded = new TElDCPKCS7SignParameters();
		loaded.loadFromRDN(rdn);
		// Exactly one option comes back, so loading adds nothing beyond what was saved.
		assertEquals(1, loaded.getCustomOptions().getCount());
		assertArrayEquals(oid, loaded.getCustomOptions().getOID(0));
		assertArrayEquals(SBStrUtils.strToUTF8("value"), loaded.getCustomOptions().getValue(0));
	}
}
