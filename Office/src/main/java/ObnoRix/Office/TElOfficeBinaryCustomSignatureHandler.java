/*
 * Tracks where a signature lives in a binary Office document: the compound-file storage, the
 * stream entry holding the signature, and a store for intermediate certificates. Both load methods
 * clear state with reset, record the given entry, take the storage from that entry and mark the
 * handler as calculated. reset drops the storage and the entry but leaves the intermediate
 * certificate store, which only Destroy clears. Name and support queries go to
 * TElOfficeCustomSignatureHandler. create instantiates the handler class passed to it through that
 * class's static create__fpcvirtualclassmethod__.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElOfficeBinaryCustomSignatureHandler extends TElOfficeCustomSignatureHandler {
	/**
	 * Set only by the load methods, always to the storage that owns FSignatureStreamEntry, so the
	 * two stay consistent until reset clears both.
	 */
	protected TElCompoundFileStorage FStorage;
	protected TElCompoundFileStreamEntry FSignatureStreamEntry;
	/**
	 * Not touched by reset, so a handler reused after reset keeps the same store; only Destroy
	 * drops it.
	 */
	protected TElCustomCertStorage FIntermediateCertificatesStorage;
	
	protected TElOfficeCertificateInfo createCertificateInfo() {
	TElOfficeCertificateInfo result;
		// Returns null here, so certificate information objects have to come from an override.
		result = null;
		return result;
	}
	
	protected void loadFromCertificateInfo(TElOfficeCertificateInfo CertInfo, TElCompoundFileStreamEntry StreamEntry) {
		// reset must come first, because it nulls the very fields assigned just below. Only the
		// stream entry is used; CertInfo is not read here.
		reset();
		FSignatureStreamEntry = StreamEntry;
		// The cast requires StreamEntry to be a TElCompoundFileCustomEntry, otherwise it raises
		// ClassCastException; a null entry raises NullPointerException on this line.
		FStorage = ((TElCompoundFileCustomEntry)StreamEntry).getStorage();
		// Sets the parent's calculated flag, so after loading the handler reports its state as
		// already calculated.
		super.FCalculated = true;
	}
	
	protected void loadFromStream(TElStream Stream, TElCompoundFileStreamEntry StreamEntry) {
		// Same sequence as loadFromCertificateInfo: the Stream argument is not read, and only the
		// entry and its storage are kept.
		reset();
		FSignatureStreamEntry = StreamEntry;
		FStorage = ((TElCompoundFileCustomEntry)StreamEntry).getStorage();
		super.FCalculated = true;
	}
	public void Destroy() {
		// Drops all three references before the parent's Destroy runs, without calling any cleanup
		// on the referenced objects.
		FStorage = null;
		FSignatureStreamEntry = null;
		FIntermediateCertificatesStorage = null;
		super.Destroy();
	}
	public void reset() {
		// Parent state is reset first, then the two location fields;
		// FIntermediateCertificatesStorage is left in place.
		super.reset();
		FStorage = null;
		FSignatureStreamEntry = null;
	}
	public TElCompoundFileStorage getStorage() {
	TElCompoundFileStorage result;
		result = FStorage;
		return result;
	}
	public TElCompoundFileStreamEntry getSignatureStreamEntry() {
	TElCompoundFileStreamEntry result;
		result = FSignatureStreamEntry;
		return result;
	}
	
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class handlerClass, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(handlerClass, Version, DocumentFormat);
		return result;
	}
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class handlerClass, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(handlerClass, SigType, DocumentFormat);
		return result;
	}
	public static String getName__fpcvirtualclassmethod__(Class handlerClass) {
	String result;
		result = TElOfficeCustomSignatureHandler.getName__fpcvirtualclassmethod__(handlerClass);
		return result;
	}
	public TElOfficeBinaryCustomSignatureHandler(TSBBaseObject Owner) {
		super(Owner);
	}
	public TElOfficeBinaryCustomSignatureHandler() {
	}
	protected static boolean isEncryptionVersionSupported(Class handlerClass, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeCustomSignatureHandler.isEncryptionVersionSupported(handlerClass, Version, DocumentFormat);
		return result;
	}
	protected static boolean isSignatureTypeSupported(Class handlerClass, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeCustomSignatureHandler.isSignatureTypeSupported(handlerClass, SigType, DocumentFormat);
		return result;
	}
	public static String getName(Class handlerClass) {
	String result;
		result = TElOfficeCustomSignatureHandler.getName(handlerClass);
		return result;
	}
	public static TElOfficeBinaryCustomSignatureHandler create__fpcvirtualclassmethod__(Class handlerClass) {
	TElOfficeBinaryCustomSignatureHandler result;
		// Uses the parameterless constructor, so the instance has no owner; handlerClass is not
		// consulted.
		result = new TElOfficeBinaryCustomSignatureHandler();
		return result;
	}
	public static TElOfficeBinaryCustomSignatureHandler create(Class handlerClass) {
		class CreateProcVar extends FpcBaseProcVarType {
			public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
				super(inst, methodName, argTypes);
			}
			public CreateProcVar(TMethod meth) {
				super(meth);
			}
			public CreateProcVar() {
			}
			public final TElOfficeBinaryCustomSignatureHandler invoke() {
				TElOfficeBinaryCustomSignatureHandler result;
				Object[] args = new Object[0];
				result = (TElOfficeBinaryCustomSignatureHandler)invokeObjectFunc(args);
				return result;
			}
		} /* CreateProcVar */
		
		// Resolves create__fpcvirtualclassmethod__ with a Class parameter on handlerClass, copies
		// it into procVar and invokes it. A returned object that is not a
		// TElOfficeBinaryCustomSignatureHandler raises ClassCastException.
		CreateProcVar procVar = new CreateProcVar();
		TElOfficeBinaryCustomSignatureHandler result;
		Class argTypes[] = new Class[1];
		argTypes[0] = Class.class;
		// virtual class constructor: resolved by name on the given class
		(new CreateProcVar(handlerClass, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
}
