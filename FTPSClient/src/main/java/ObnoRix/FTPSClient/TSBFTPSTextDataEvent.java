/*
 * Wraps a handler that receives the sender and one text line as raw bytes; invoke packs both into
 * an array and passes them to invokeObjectFunc.
 */
package ObnoRix.FTPSClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSTextDataEvent extends FpcBaseProcVarType
{
public TSBFTPSTextDataEvent(Object inst, String methodName, Class param0[]){
	super(inst, methodName, param0);
}

public TSBFTPSTextDataEvent(TMethod method){
	super(method);
}

public TSBFTPSTextDataEvent(){
}
public final void invoke(TObject Sender, byte[] TextLine){
	Object[] params;
	params = new Object[]{ Sender, TextLine };
	
	this.invokeObjectFunc(params);
}

public static interface Callback{
	void tsbftpsTextDataEventCallback(TObject Sender, byte[] TextLine);
}

public TSBFTPSTextDataEvent(Callback callback) {
	// The name and parameter types here are those of the Callback method, which selects it as the
	// target.
	super(callback, "tsbftpsTextDataEventCallback", new Class[]{
	TObject.class	,
	byte[].class	});
}

}
