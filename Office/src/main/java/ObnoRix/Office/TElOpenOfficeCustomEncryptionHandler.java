/*
 * Abstract base for encryption handlers of OpenOffice packages, built on the general Office
 * encryption handler. Subclasses read their settings from the package manifest in
 * loadFromManifest, then transform streams one manifest file entry at a time through decryptStream
 * and encryptStream. The static methods act as class methods by taking a Class argument c. The
 * query methods pass c unchanged to the same-named method of the parent. create calls the factory
 * method through a procedure-variable wrapper.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElOpenOfficeCustomEncryptionHandler extends TElOfficeCustomEncryptionHandler
{
    
/**
 * Wrapper around a method reference; its invoke passes an empty argument array and casts the
 * returned object to this handler type.
 */
private static final class VirtualCreateProc extends FpcBaseProcVarType
{ 
                 public VirtualCreateProc(Object inst, String methodName, Class[] argTypes){ super(inst, methodName, argTypes);  }
                 public VirtualCreateProc(TMethod meth) { super(meth); }
                 public VirtualCreateProc(){}


public final TElOpenOfficeCustomEncryptionHandler invoke()
{
	TElOpenOfficeCustomEncryptionHandler result = null;
	Object[] noParams = new Object[] {};
	Object[] args = noParams;
	result = (TElOpenOfficeCustomEncryptionHandler)invokeObjectFunc(args);
	return result;
}
}
/**
 * The package whose manifest was loaded; the document sets it before loadFromManifest.
 */
protected TElOpenOfficePackage FPackage;
protected abstract void loadFromManifest(TElOpenOfficeXMLManifest Manifest) ;
/**
 * Both stream hooks receive the manifest file entry being processed along with the input and
 * output streams.
 */
protected abstract void decryptStream(TElStream InStream, TElStream OutStream, TElOpenOfficeXMLManifestFileEntry Entry) ;
protected abstract void encryptStream(TElStream InStream, TElStream OutStream, TElOpenOfficeXMLManifestFileEntry Entry) ;
protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c,TSBOfficeVersion Version,TSBOfficeDocumentFormat DocumentFormat) 
{
		boolean result = false;
		result = TElOfficeCustomEncryptionHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
		return result;
	}
protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c,String SigType,TSBOfficeDocumentFormat DocumentFormat) 
{
		boolean result = false;
		result = TElOfficeCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
		return result;
	}
public static String getName__fpcvirtualclassmethod__(Class c) 
{
		String result = "";
		result = TElOfficeCustomEncryptionHandler.getName__fpcvirtualclassmethod__(c);
		return result;
	}

protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) 
{
		boolean result = false;
		// The plain form and the __fpcvirtualclassmethod__ form of each query both pass straight
		// to the parent, so this class adds no rules of its own for versions, signature types or
		// names.
		result = TElOfficeCustomEncryptionHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}


protected static boolean isSignatureTypeSupported(Class c,  String SigType, TSBOfficeDocumentFormat DocumentFormat) 
{
		boolean result = false;
		result = TElOfficeCustomEncryptionHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
		return result;
	}


public static String getName(Class c) 
{
		String result = "";
		result = TElOfficeCustomEncryptionHandler.getName(c);
		return result;
	}

public static TElOpenOfficeCustomEncryptionHandler create__fpcvirtualclassmethod__(Class c) 
{
		// The class is abstract, so this factory cannot construct one and returns null.
		TElOpenOfficeCustomEncryptionHandler result = null;
		return result;
	}

public static TElOpenOfficeCustomEncryptionHandler create(Class c) 
{
		// create fills an empty wrapper by deep-copying one bound to c and the factory method
		// name, then invokes it and returns what the factory produced.
		VirtualCreateProc proc = new VirtualCreateProc();
		TElOpenOfficeCustomEncryptionHandler result = null;
		(new  VirtualCreateProc(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class} )).fpcDeepCopy(proc);
		result = proc.invoke();
		return result;
	}
public TElOpenOfficeCustomEncryptionHandler(TSBBaseObject Owner)
{
 super(Owner) ;
}

public TElOpenOfficeCustomEncryptionHandler()
{
 super() ;
}

}
