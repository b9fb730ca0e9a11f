package ObnoRix.SSHCommon;

import static org.junit.jupiter.api.Assertions.*;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElTerminalInfoTest {
	int Changes;

	void changed(TObject Sender) {
		Changes++;
	}

	TSBTerminalChangeNotificationEvent listener() {
		return new TSBTerminalChangeNotificationEvent(this, "changed", new Class[] { TObject.class });
	}

	@Test
	void listenersHearOfChangesUntilRemoved() {
		TElTerminalInfo Info = new TElTerminalInfo();
		Info.addChangeNotification(listener());
		Info.setCols(132);
		assertEquals(1, Changes);
		Info.beginUpdate();
		Info.setRows(50);
		Info.setWidth(800);
		Info.endUpdate();
		assertEquals(2, Changes);
		// an event built anew for the same object and method removes the listener
		Info.removeChangeNotification(listener());
		Info.setHeight(600);
		assertEquals(2, Changes);
		assertEquals(132, Info.getCols());
		assertEquals(50, Info.getRows());
	}
}
