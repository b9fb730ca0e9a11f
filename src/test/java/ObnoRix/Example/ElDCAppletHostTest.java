package ObnoRix.Example;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCOperationRequestMessage;
import com.obnorix.ElBase64;
import com.obnorix.dc.ElDCStandardServer;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The applet's host without its window (an applet can't be made headless). */
class ElDCAppletHostTest
{
	/** Job: the host answers the applet's parameters, and its Data is a request for the file's hash that the applet reads. */
	@Test
	void theAppletGetsARequestForTheFilesHash(@TempDir Path Dir) throws Exception
	{
		Path File = Dir.resolve("contract.txt");
		Files.writeString(File, "Contract text to sign.");
		ElDCAppletHost Host = new ElDCAppletHost(new String[] { File.toString(), "GoURL=http://127.0.0.1/done?a=b" });
		assertEquals("http://127.0.0.1/done?a=b", Host.getParameter("goURL"));

		byte[] Data = ElBase64.decodeString(Host.getParameter("Data"));
		assertNotNull(new ElDCStandardServer().beginProcess(new ByteArrayInputStream(Data)));
		TElDCAsyncState State = new TElDCAsyncState();
		State.loadFromBuffer(Data);
		TElDCOperationRequestMessage Request = (TElDCOperationRequestMessage) State.findMessageByType(TElDCOperationRequestMessage.class);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(File)), Request.getSource());
	}
}
