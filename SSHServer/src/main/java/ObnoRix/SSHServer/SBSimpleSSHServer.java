package ObnoRix.SSHServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElThread;

import org.freepascal.rtl.TObject;

public final class SBSimpleSSHServer {
  public static final String SUnsupportedFunction = "Unsupported";
  public static final String SSetKeyStoaregeError = "Can not change KeyStorage on active server";
  public static final String SFailedBindSocket = "Failed to bind server socket";

  // Asks every thread in the list to terminate, then waits until the list is empty.
  static final void terminateThreadList(ArrayList ThreadList, TElSharedResource Lock) {
    TObject Obj = null;
    int Count = 0;
    Lock.waitToRead();
    try {
      for (int last =  (ThreadList.getCount() - 1), index =  0; last >= index; index++) {
        Obj = (TObject) ThreadList.getItem(index);
        if  (Obj instanceof TElThread) {
          ((TElThread) Obj).terminate();
          // one not started yet (a forwarded connection whose channel the client never answered)
          // starts, to see the flag and end; else the wait below never ends
          ((TElThread) Obj).resume();
        }
      }
    } finally {
        Lock.done();
    }
    do {
      Lock.waitToRead();
      try {
        Count = ThreadList.getCount();
      } finally {
          Lock.done();
      }
      if  (Count > 0) {
        SBThreading.sleep(1);
      }
    } while (!(Count == 0));
  }
}
