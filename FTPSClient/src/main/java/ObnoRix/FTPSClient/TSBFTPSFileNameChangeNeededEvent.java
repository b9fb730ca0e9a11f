/*
 * Wraps a handler that receives the sender, a file name array and a force flag; invoke packs the
 * three into an array in declared order and passes them to invokeObjectFunc.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSFileNameChangeNeededEvent extends FpcBaseProcVarType
{
public TSBFTPSFileNameChangeNeededEvent(Object inst, String methodName, Class param0[]){
	super(inst, methodName, param0);
}

public TSBFTPSFileNameChangeNeededEvent(TMethod method){
	super(method);
}

public TSBFTPSFileNameChangeNeededEvent(){
}
/**
 * FileName is passed as an array, so a handler can store a new name in its slots and the caller
 * sees the change.
 */
public final void invoke(TObject Sender, String[] FileName, TSBBoolean Force){
	Object[] params;
	params = new Object[]{ Sender, FileName, Force };
	
	this.invokeObjectFunc(params);
}

public static interface Callback{
	void tsbftpsFileNameChangeNeededEventCallback(TObject Sender, String[] FileName, TSBBoolean Force);
}

public TSBFTPSFileNameChangeNeededEvent(Callback callback) {
	// The name and parameter types here are those of the Callback method.
	super(callback, "tsbftpsFileNameChangeNeededEventCallback", new Class[]{
	TObject.class	,
	String[].class	,
	TSBBoolean.class	});
}

}
