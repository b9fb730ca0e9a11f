package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ObnoRix.Base.TElMemoryStream;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The parts of an OpenDocument package as the package keeps them before it is written out.
 */
class TElOpenOfficePackageTest
{
	@Test
	void aShorterMimeTypeReplacesTheStoredOne()
	{
		TElOpenOfficePackage p = new TElOpenOfficePackage();
		p.createNew(new TElMemoryStream(), false);
		p.setMimeType("application/vnd.oasis.opendocument.spreadsheet");
		p.setMimeType("application/vnd.oasis.opendocument.text");
		byte[] b = TElOpenOfficeEncryptionHandlerTest.bytes(p.getStream("mimetype"));
		assertEquals("application/vnd.oasis.opendocument.text", new String(b, StandardCharsets.US_ASCII));
	}
}
