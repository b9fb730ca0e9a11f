package ObnoRix.SSHCommon;

import static org.junit.jupiter.api.Assertions.*;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElCustomSSHTunnelTest {
	int LastError;

	void error(TObject Sender, int Error, TObject Data) {
		LastError = Error;
	}

	@Test
	void tunnelsJoinAListAndReportOpeningWithoutAnSSHClass() {
		TElSSHTunnelList List = new TElSSHTunnelList();
		TElShellSSHTunnel Shell = new TElShellSSHTunnel();
		TElCommandSSHTunnel Command = new TElCommandSSHTunnel();
		Command.setCommand("ls -l");
		Shell.setTunnelList(List);
		Command.setTunnelList(List);
		Command.setTunnelList(List);
		assertEquals(2, List.getCount());
		assertSame(Command, List.findTunnel("Command", ""));
		assertSame(Shell, List.findTunnel("shell", ""));
		assertEquals("ls -l", Command.getCommands().getString(0));
		Command.setOnError(new TTunnelErrorEvent(this, "error", new Class[] { TObject.class, int.class, TObject.class }));
		Command.open(null);
		assertEquals(SBSSHConstants.SSH_TUNNEL_ERROR_NOT_BOUND_TO_SSH_CLASS, LastError);
		Command.setTunnelList(null);
		assertNull(List.findTunnel("command", ""));
	}
}
