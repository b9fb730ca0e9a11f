/*
 * Wraps a handler that gets a sender and a TElSftpSpaceAvailableReply, built from an object with a
 * method name, a TMethod, or a Callback; invoke packs both arguments into an Object array for
 * invokeObjectFunc.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpAvailableSpaceEvent extends FpcBaseProcVarType 
{
  public interface Callback 
  {
    void tsbSftpAvailableSpaceEventCallback(TObject Sender, TElSftpSpaceAvailableReply AvailSpace);
  }

  public void invoke(TObject Sender, TElSftpSpaceAvailableReply AvailSpace) 
  {
    invokeObjectFunc(new Object[]{Sender, AvailSpace});
  }

  public TSBSftpAvailableSpaceEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpAvailableSpaceEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpAvailableSpaceEvent() 
  {
	super();
  }

  public TSBSftpAvailableSpaceEvent(Callback callback) 
  {
	// The method name and class list must stay in step with the Callback method's signature.
	super(callback, "tsbSftpAvailableSpaceEventCallback", new Class[]{TObject.class, TElSftpSpaceAvailableReply.class});
  }
}
