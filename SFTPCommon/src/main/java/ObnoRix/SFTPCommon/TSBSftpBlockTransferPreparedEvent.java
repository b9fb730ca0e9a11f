/*
 * Wraps a handler told about a prepared block transfer: offset, size, direction, text mode, and
 * two TSBInteger values for block size and pipeline length. It is built from an object with a
 * method name, a TMethod, or a Callback, and invoke passes all seven arguments on in declaration
 * order.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpBlockTransferPreparedEvent extends FpcBaseProcVarType
{
  public interface Callback 
  {
	void tsbSftpBlockTransferPreparedEventCallback(TObject Sender, long Offset, long Size, TSBSftpTransferDirection Direction,
				   boolean TextMode, TSBInteger BlockSize, TSBInteger PipelineLength);
  }

  public void invoke(TObject Sender, long Offset, long Size, TSBSftpTransferDirection Direction, boolean TextMode, TSBInteger BlockSize, TSBInteger PipelineLength)
  {
    // Offset, Size and TextMode are boxed to Long and Boolean here, while the Callback constructor
    // lists them as the primitive types Long.TYPE and Boolean.TYPE.
    invokeObjectFunc(new Object[]{Sender, Offset, Size, Direction, TextMode, BlockSize, PipelineLength});
  }

  public TSBSftpBlockTransferPreparedEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpBlockTransferPreparedEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpBlockTransferPreparedEvent() 
  {
	super();
  }

  public TSBSftpBlockTransferPreparedEvent(Callback callback) 
  {
	super(callback, "tsbSftpBlockTransferPreparedEventCallback", new Class[]
      {
	    TObject.class, Long.TYPE, Long.TYPE, TSBSftpTransferDirection.class, Boolean.TYPE, TSBInteger.class, TSBInteger.class      
      }
    );
  }
}
