package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;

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
		TElStream s = p.getStream("mimetype");
		byte[] b = new byte[(int) s.getLength()];
		s.setPosition(0);
		s.read(b, 0, b.length);
		assertEquals("application/vnd.oasis.opendocument.text", new String(b, StandardCharsets.US_ASCII));
	}
}
