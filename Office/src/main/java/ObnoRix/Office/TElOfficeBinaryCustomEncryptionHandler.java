/*
 * Defines what a handler for encrypting and decrypting binary Office documents must provide.
 * Concrete handlers decide, per document type, which streams and storages are protected. They
 * transform data block by block between two streams and read or write their own settings in the
 * encryption stream. The static name and support queries pass straight to the general handler.
 * create builds an instance of whichever handler class it is given by calling that class's own
 * static create__fpcvirtualclassmethod__.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElOfficeBinaryCustomEncryptionHandler extends TElOfficeCustomEncryptionHandler {
	/**
	 * Tells whether this handler can produce encrypted output for the given binary document type.
	 */
	protected abstract boolean canEncrypt(TSBOfficeBinaryDocumentType documentType);
	/**
	 * These three checks are asked once per named stream or storage and per document type, so one
	 * handler can protect different parts of different binary formats.
	 */
	protected abstract boolean isStreamEncrypted(String streamName, TSBOfficeBinaryDocumentType documentType);
	protected abstract boolean isStreamEncryptedInEncryptionStream(String streamName, TSBOfficeBinaryDocumentType documentType);
	protected abstract boolean isStorageEncryptedInEncryptionStream(String storageName, TSBOfficeBinaryDocumentType documentType);
	/**
	 * Resets per-block state for the block at blockIndex of the given document type; how keepData
	 * is honoured is left to the implementation.
	 */
	protected abstract void resetBlock(TSBOfficeBinaryDocumentType documentType, int blockIndex, boolean keepData);
	/**
	 * Moves one block of length blocksize from the first stream into the second; isEndOfData lets
	 * the implementation treat the last block differently from the ones before it.
	 */
	protected abstract void decryptBlock(TElStream encryptedStream, TElStream decryptedStream, long blocksize, boolean isEndOfData);
	protected abstract void encryptBlock(TElStream decryptedStream, TElStream encryptedStream, long blocksize, boolean isEndOfData);
	/**
	 * Reports which Office encryption version this handler corresponds to.
	 */
	protected abstract TSBOfficeVersion getEncryptionVersionInfo();
	
	/**
	 * loadFromStream and saveToStream read and write this handler's settings in the encryption
	 * stream for a given document type, so whatever one writes the other must accept.
	 */
	protected abstract void loadFromStream(TElStream encryptionStream, TSBOfficeBinaryDocumentType documentType);
	
	protected abstract void saveToStream(TElStream encryptionStream, TSBOfficeBinaryDocumentType documentType);
	
	/**
	 * Adds nothing of its own: the same handler class is passed up to
	 * TElOfficeCustomEncryptionHandler, so a subclass that wants a different answer must declare
	 * its own static method of this name.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class handlerClass, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeCustomEncryptionHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(handlerClass, Version, DocumentFormat);
		return result;
	}
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class handlerClass, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(handlerClass, SigType, DocumentFormat);
		return result;
	}
	public static String getName__fpcvirtualclassmethod__(Class handlerClass) {
	String result;
		result = TElOfficeCustomEncryptionHandler.getName__fpcvirtualclassmethod__(handlerClass);
		return result;
	}
	public TElOfficeBinaryCustomEncryptionHandler(TSBBaseObject Owner) {
		super(Owner);
	}
	public TElOfficeBinaryCustomEncryptionHandler() {
	}
	/**
	 * Same delegation as the __fpcvirtualclassmethod__ variants, but to the parent's plain entry
	 * points.
	 */
	protected static boolean isEncryptionVersionSupported(Class handlerClass, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeCustomEncryptionHandler.isEncryptionVersionSupported(handlerClass, Version, DocumentFormat);
		return result;
	}
	protected static boolean isSignatureTypeSupported(Class handlerClass, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeCustomEncryptionHandler.isSignatureTypeSupported(handlerClass, SigType, DocumentFormat);
		return result;
	}
	public static String getName(Class handlerClass) {
	String result;
		result = TElOfficeCustomEncryptionHandler.getName(handlerClass);
		return result;
	}
	public static TElOfficeBinaryCustomEncryptionHandler create__fpcvirtualclassmethod__(Class handlerClass) {
	TElOfficeBinaryCustomEncryptionHandler result;
		// Null, because an abstract class has no instance to return; create yields a real handler
		// only for a subclass that declares its own static method of this name with a Class
		// parameter.
		result = null;
		return result;
	}
	public static TElOfficeBinaryCustomEncryptionHandler create(Class handlerClass) {
		class CreateProcVar extends FpcBaseProcVarType {
			public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
				super(inst, methodName, argTypes);
			}
			public CreateProcVar(TMethod meth) {
				super(meth);
			}
			public CreateProcVar() {
			}
			public final TElOfficeBinaryCustomEncryptionHandler invoke() {
				TElOfficeBinaryCustomEncryptionHandler result;
				Object[] args = new Object[0];
				result = (TElOfficeBinaryCustomEncryptionHandler)invokeObjectFunc(args);
				return result;
			}
		} /* CreateProcVar */
		
		// The empty proc var receives a deep copy of the one bound to handlerClass and is then
		// invoked with no arguments. The result is cast to this type: a null passes through as
		// null, and any other class raises ClassCastException.
		CreateProcVar procVar = new CreateProcVar();
		TElOfficeBinaryCustomEncryptionHandler result;
		Class argTypes[] = new Class[1];
		argTypes[0] = Class.class;
		// virtual class constructor: resolved by name on the given class
		(new CreateProcVar(handlerClass, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
}
