/*
 * Base for a message encryption step, shaped like the compression base. Subclasses supply encrypt,
 * decrypt and the header assemble and disassemble pair, while this class stores the enabled flag,
 * the transfer encoding and seven optional callbacks. The encrypt side reports through
 * doEncrypting and doEncrypt, passing a TElASMessageEncryptor. The decrypt side reports through
 * doDecryptIDs, doDecrypting and doDecrypt, passing a TElASMessageDecryptor. Each do method calls
 * its handler only when one is assigned, and progress answers are kept in FCancelled until clear
 * resets it. create picks the concrete class at run time from its Class argument.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.MIME.TElMessageHeader;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElASEncryption extends TSBBaseObject
{
	protected TSBBaseObject FOwner;
	protected boolean FCancelled;
	protected boolean FEnabled;
	protected TSBASDataTransferEncoding FEncoding;
	/**
	 * This class only fires the two encrypt-side events; when each one fires depends on the code
	 * that calls doEncrypting and doEncrypt.
	 */
	protected TSBASMessageEncryptEvent FOnEncrypting = new TSBASMessageEncryptEvent();
	protected TSBASMessageEncryptEvent FOnEncrypt = new TSBASMessageEncryptEvent();
	/**
	 * The three decrypt-side events share one event type and receive the decryptor; they differ
	 * only in which do method fires them.
	 */
	protected TSBASMessageDecryptEvent FOnDecryptIDs = new TSBASMessageDecryptEvent();
	protected TSBASMessageDecryptEvent FOnDecrypting = new TSBASMessageDecryptEvent();
	protected TSBASMessageDecryptEvent FOnDecrypt = new TSBASMessageDecryptEvent();
	protected TSBASErrorNotifyEvent FOnError = new TSBASErrorNotifyEvent();
	protected TSBProgressEvent FOnProgress = new TSBProgressEvent();
	
	protected abstract void disassembleHeader(TElMessageHeader Header, short[] Parts);
	
	protected abstract void assembleHeader(TElMessageHeader Header, short Parts);
	
	protected abstract void encrypt(TElStream Src, TElStream Dest);
	
	protected abstract void decrypt(TElStream Src, long Count, TElStream Dest);
	
	protected void validateSettings(TElStream Data)
	{
	}
	
	protected void doEncrypting(TElASMessageEncryptor Encryptor)
	{
		if (FOnEncrypting.method.code != null)
			FOnEncrypting.invoke(this, Encryptor);
	}
	
	protected void doEncrypt(TElASMessageEncryptor Encryptor)
	{
		if (FOnEncrypt.method.code != null)
			FOnEncrypt.invoke(this, Encryptor);
	}
	
	protected void doDecryptIDs(TElASMessageDecryptor Decryptor)
	{
		if (FOnDecryptIDs.method.code != null)
			FOnDecryptIDs.invoke(this, Decryptor);
	}
	
	protected void doDecrypting(TElASMessageDecryptor Decryptor)
	{
		if (FOnDecrypting.method.code != null)
			FOnDecrypting.invoke(this, Decryptor);
	}
	
	protected void doDecrypt(TElASMessageDecryptor Decryptor)
	{
		if (FOnDecrypt.method.code != null)
			FOnDecrypt.invoke(this, Decryptor);
	}
	
	/**
	 * Passes the code, description, critical flag and modifier to the handler unchanged; with no
	 * handler the report is silently dropped.
	 */
	protected void doError(int Code, String Description, boolean Critical, TSBASDispositionModifier Modifier)
	{
		if (FOnError.method.code != null)
			FOnError.invoke(this, Code, Description, Critical, Modifier);
	}
	
	/**
	 * The answer starts at false, and the handler may set it to true. The value is then copied
	 * into FCancelled, so each call replaces the previous answer: a cancel from an earlier call is
	 * lost if a later call answers false.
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
	 * Specifies whether message should be encrypted.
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
	 * Content-Transfer-Encoding for encrypted data.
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
	public TElASEncryption(TSBBaseObject AOwner)
	{
		FOwner = AOwner;
		FEnabled = false;
		FEncoding = TSBASDataTransferEncoding.dteBinary;
	}
	
	/**
	 * Copies only the enabled flag and the encoding; the owner, all seven handlers and the cancel
	 * flag are left untouched.
	 */
	public void assign(TElASEncryption Source)
	{
		FEnabled = Source.FEnabled;
		FEncoding = Source.FEncoding;
	}
	
	/**
	 * Resets only the cancel flag; the enabled flag, the encoding and the handlers are kept.
	 */
	public void clear()
	{
		FCancelled = false;
	}
	
	public TElASEncryption()
	{
	}
	
	/**
	 * Binds a proc-var to the static create__fpcvirtualclassmethod__ found on class c, with
	 * parameter types Class and TSBBaseObject. It invokes that method with AOwner and casts what
	 * comes back to TElASEncryption.
	 */
	public static TElASEncryption create(Class<? extends TElASEncryption> c, TSBBaseObject AOwner)
	{
		class CreateProcVar extends FpcBaseProcVarType {
			public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
			public CreateProcVar(TMethod meth) { super(meth); }
			public CreateProcVar() { super(); }
			public TElASEncryption invoke(TSBBaseObject AOwner)
			{
				TElASEncryption result = null;
				result = (TElASEncryption) invokeObjectFunc(new Object[] { AOwner });
				return result;
			}
		}
		
		CreateProcVar procVar = new CreateProcVar();
		TElASEncryption result = null;
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { java.lang.Class.class,TSBBaseObject.class }).fpcDeepCopy(procVar);
		result = procVar.invoke(AOwner);
		return result;
	}
	
	public static TElASEncryption create__fpcvirtualclassmethod__(Class<? extends TElASEncryption> c, TSBBaseObject AOwner)
	{
		TElASEncryption result = null;
		return result;
	}
}
