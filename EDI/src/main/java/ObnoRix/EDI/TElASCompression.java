/*
 * Base for a message compression step. Subclasses supply compress, decompress and the header
 * assemble and disassemble pair, while this class holds the enabled flag, the transfer encoding
 * and two optional callbacks. Errors and progress are reported through doError and
 * doProgressCancel, and each calls its handler only when one is assigned. A cancel answer from the
 * progress handler is kept in FCancelled until clear resets it. create builds an instance of a
 * chosen subclass by calling that class's create__fpcvirtualclassmethod__ through a proc-var.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.MIME.TElMessageHeader;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElASCompression extends TSBBaseObject
{
	protected TSBBaseObject FOwner;
	/**
	 * Holds the answer from the latest progress callback and is reset only by clear; assign does
	 * not copy it.
	 */
	protected boolean FCancelled;
	protected boolean FEnabled;
	protected TSBASDataTransferEncoding FEncoding;
	protected TSBASErrorNotifyEvent FOnError = new TSBASErrorNotifyEvent();
	protected TSBProgressEvent FOnProgress = new TSBProgressEvent();
	
	protected abstract void disassembleHeader(TElMessageHeader Header, short[] Parts);
	
	protected abstract void assembleHeader(TElMessageHeader Header, short Parts);
	
	protected abstract void compress(TElStream Src, TElStream Dest);
	
	protected abstract void decompress(TElStream Src, long Count, TElStream Dest);
	
	protected void validateSettings(TElStream Data)
	{
	}
	
	/**
	 * Passes the code, description, critical flag and modifier on unchanged; with no handler the
	 * report is silently dropped.
	 */
	protected void doError(int Code, String Description, boolean Critical, TSBASDispositionModifier Modifier)
	{
		if (FOnError.method.code != null)
			FOnError.invoke(this, Code, Description, Critical, Modifier);
	}
	
	/**
	 * The answer starts at false, so a missing handler, or one that leaves it alone, reports not
	 * cancelled. Each call overwrites FCancelled with the new answer: a handler that sets true at
	 * Current 40 of Total 100 makes FCancelled true, and a later call answering false turns it
	 * back to false.
	 */
	protected TSBBoolean doProgressCancel(long Total, long Current)
	{
		TSBBoolean result = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(result);
		if (FOnProgress.method.code != null)
			FOnProgress.invoke(this, Total, Current, result);
		FCancelled = TSBBoolean.assign(result);
		return result;
	}
	
	/**
	 * Set this property to True to enable message compression.
	 */
	protected boolean getEnabled()
	{
		boolean result = false;
		result = FEnabled;
		return result;
	}
	
	protected void setEnabled(boolean value)
	{
		FEnabled = value;
	}
	
	/**
	 * Content-Transfer-Encoding for compressed data.
	 */
	protected TSBASDataTransferEncoding getEncoding()
	{
		TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteBinary;
		result = FEncoding;
		return result;
	}
	
	protected void setEncoding(TSBASDataTransferEncoding value)
	{
		FEncoding = value;
	}
	
	/**
	 * New instances start disabled, with binary encoding.
	 */
	public TElASCompression(TSBBaseObject AOwner)
	{
		FOwner = AOwner;
		FEnabled = false;
		FEncoding = TSBASDataTransferEncoding.dteBinary;
	}
	
	/**
	 * Copies only the enabled flag and the encoding; the owner, the handlers and the cancel flag
	 * stay as they were.
	 */
	public void assign(TElASCompression Source)
	{
		FEnabled = Source.FEnabled;
		FEncoding = Source.FEncoding;
	}
	
	public void clear()
	{
		FCancelled = false;
	}
	
	public TElASCompression()
	{
	}
	
	/**
	 * Binds a proc-var to the static method create__fpcvirtualclassmethod__, looked up on class c
	 * with parameter types Class and TSBBaseObject. It then invokes that method with AOwner and
	 * casts the result, so which method runs depends on c rather than on this base type.
	 */
	public static TElASCompression create(Class<? extends TElASCompression> c, TSBBaseObject AOwner)
	{
		class CreateProcVar extends FpcBaseProcVarType {
			public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
			public CreateProcVar(TMethod meth) { super(meth); }
			public CreateProcVar() { super(); }
			public TElASCompression invoke(TSBBaseObject AOwner)
			{
				TElASCompression result = null;
				result = (TElASCompression) invokeObjectFunc(new Object[] { AOwner });
				return result;
			}
		}
		
		CreateProcVar procVar = new CreateProcVar();
		TElASCompression result = null;
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { java.lang.Class.class,TSBBaseObject.class }).fpcDeepCopy(procVar);
		result = procVar.invoke(AOwner);
		return result;
	}
	
	public static TElASCompression create__fpcvirtualclassmethod__(Class<? extends TElASCompression> c, TSBBaseObject AOwner)
	{
		TElASCompression result = null;
		return result;
	}
}
