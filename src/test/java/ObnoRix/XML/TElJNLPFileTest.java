/*
 * Checks that a JNLP document can be read, edited and saved again. Codebase, security and applet
 * parameters are changed, the file is saved to a memory stream and reloaded, and the reloaded copy
 * is checked through its jnlp element.
 */
package ObnoRix.XML;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import ObnoRix.Base.TElMemoryStream;

import org.junit.jupiter.api.Test;

class TElJNLPFileTest
{
	static TElJNLPFile load(TElMemoryStream Stream)
	{
		TElJNLPFile File = new TElJNLPFile();
		// The stream is rewound first, because the Saved stream passed in here still sits at the
		// end of what was just written.
		Stream.setPosition(0);
		File.loadFromStream(Stream);
		return File;
	}

	static TElMemoryStream stream(String Text)
	{
		byte[] b = Text.getBytes(StandardCharsets.UTF_8);
		return new TElMemoryStream(b, 0, b.length);
	}

	@Test
	void readChangeAndSaveAJNLPFile()
	{
		TElJNLPFile File = load(stream("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<jnlp spec=\"1.0+\" codebase=\"http://a.example/\" href=\"app.jnlp\">\n"
				+ " <applet-desc name=\"App\" main-class=\"M\"><param name=\"Mode\" value=\"1\"/></applet-desc>\n</jnlp>\n"));
		assertEquals("http://a.example/", File.getJnlpCodebase());
		File.setJnlpCodebase("http://b.example/");
		File.setSecurity(TSBJNLPSecurityValue.jsvAllPermissions);
		File.setSecurity(TSBJNLPSecurityValue.jsvAllPermissions);
		File.setAppletDescParameter("mode", "2");
		// The & must be escaped on save and decoded on load to come back as k&v.
		File.setAppletDescParameter("Key", "k&v");
		TElMemoryStream Saved = new TElMemoryStream();
		File.saveToStream(Saved);

		TElJNLPFile Again = load(Saved);
		assertEquals("http://b.example/", Again.getJnlpCodebase());
		assertEquals("app.jnlp", Again.getJnlpHref());
		TElXMLDOMElement Jnlp = Again.getJnlpElement();
		assertEquals(1, Jnlp.selectNodes("security/all-permissions").getCount());
		assertEquals("2", ((TElXMLDOMElement) Jnlp.selectNodes("applet-desc/param[@name='Mode']").getNode(0)).getAttribute("value"));
		assertEquals("k&v", ((TElXMLDOMElement) Jnlp.selectNodes("applet-desc/param[@name='Key']").getNode(0)).getAttribute("value"));
		Again.setSecurity(TSBJNLPSecurityValue.jsvNone);
		// Jnlp was fetched before this call, so the security element is removed from that same
		// element tree.
		assertNull(Jnlp.findNode("security"));
	}

	@Test
	void aFileWithoutAJnlpElementIsRefused()
	{
		TElJNLPFile File = load(stream("<other/>"));
		// The load itself succeeds; only asking for a jnlp value raises, because there is no jnlp
		// root.
		assertThrows(EElJNLPError.class, () -> File.getJnlpHref());
	}
}
