/*
 * Wraps a handler that receives the sender, a data-channel flag and an allow flag; invoke packs
 * the three into an array in declared order and passes them to invokeObjectFunc.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSRenegotiationRequestEvent extends FpcBaseProcVarType
{
public TSBFTPSRenegotiationRequestEvent(Object inst, String methodName, Class param0[]){
	super(inst, methodName, param0);
}

public TSBFTPSRenegotiationRequestEvent(TMethod method){
	super(method);
}

public TSBFTPSRenegotiationRequestEvent(){
}
public final void invoke(TObject Sender, boolean DataChannel, TSBBoolean Allow){
	Object[] params;
	// The primitive DataChannel is autoboxed to a Boolean when placed in the Object array.
	params = new Object[]{ Sender, DataChannel, Allow };
	
	this.invokeObjectFunc(params);
}

public static interface Callback{
	void tsbftpsRenegotiationRequestEventCallback(TObject Sender, boolean DataChannel, TSBBoolean Allow);
}

public TSBFTPSRenegotiationRequestEvent(Callback callback) {
	// boolean.class, not Boolean.class, is listed, which matches the primitive parameter of the
	// Callback method.
	super(callback, "tsbftpsRenegotiationRequestEventCallback", new Class[]{
	TObject.class	,
	boolean.class	,
	TSBBoolean.class	});
}

}
