/*
 * Round-trips distinguished names between TElRelativeDistinguishedName and the slash-separated
 * string form of TElRDNConverter. It covers parsing an escaped comma, writing an attribute with an
 * unregistered OID as the dotted OID plus a hex-encoded value, and reading that back to an equal
 * name. It also keeps a value containing the separator whole.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TElRDNConverterTest
{
	@Test
	void dnStringToNameAndBackWithAnUnknownOidAsHex()
	{
		TElRDNConverter converter = new TElRDNConverter();
		TElRelativeDistinguishedName name = new TElRelativeDistinguishedName();
		converter.loadFromDNString(name, "/C=US/O=Org\\, Inc./CN=Bob", false);
		assertEquals(3, name.getCount());
		// Attributes keep the order of the string, so index 1 is the organization.
		assertArrayEquals(SBConstants.SB_CERT_OID_ORGANIZATION.Data, name.getOID(1));
		assertEquals("Org, Inc.", new String(name.getValue(1), StandardCharsets.ISO_8859_1));

		// The value is added with tag 12, so the converter can write the complete encoded value
		// for an OID it has no name for.
		name.add(SBStrUtils.strToOID("1.2.3.4"), "xyz".getBytes(StandardCharsets.US_ASCII), (byte) 12);
		String dn = converter.saveToDNString(name);
		// After '#' comes the hex of the whole encoded value: tag 12 as 0C, length 03, then the
		// three bytes of "xyz". The comparison ignores case because the hex case is not fixed.
		assertTrue(dn.equalsIgnoreCase("/C=US/O=Org\\, Inc./CN=Bob/1.2.3.4=#0C0378797A"), dn);

		TElRelativeDistinguishedName back = new TElRelativeDistinguishedName();
		converter.loadFromDNString(back, dn, false);
		assertEquals(4, back.getCount());
		assertEquals("1.2.3.4", SBStrUtils.oidToStr(back.getOID(3)));
		assertArrayEquals("xyz".getBytes(StandardCharsets.US_ASCII), back.getValue(3));
		assertTrue(SBRDN.compareRDN(name, back));
	}

	@Test
	void aValueHoldingTheSeparatorComesBackWhole()
	{
		TElRDNConverter converter = new TElRDNConverter();
		TElRelativeDistinguishedName name = new TElRelativeDistinguishedName();
		name.add(SBConstants.SB_CERT_OID_ORGANIZATION.Data, "AC/DC".getBytes(StandardCharsets.US_ASCII), (byte) 19);
		name.add(SBConstants.SB_CERT_OID_COMMON_NAME.Data, "Bob".getBytes(StandardCharsets.US_ASCII), (byte) 19);
		TElRelativeDistinguishedName back = new TElRelativeDistinguishedName();
		// On save, the slash in "AC/DC" must be escaped. Otherwise load would split it into three
		// attributes instead of two.
		converter.loadFromDNString(back, converter.saveToDNString(name), false);
		assertEquals(2, back.getCount());
		assertEquals("AC/DC", new String(back.getValue(0), StandardCharsets.ISO_8859_1));
		assertEquals("Bob", new String(back.getValue(1), StandardCharsets.ISO_8859_1));
	}
}
