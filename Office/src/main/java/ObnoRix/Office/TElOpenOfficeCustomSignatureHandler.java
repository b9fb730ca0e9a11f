/*
 * Base signature handler for OpenOffice packages that keeps the signature's XML element, the
 * document that owns it, the package and the signature's path inside that package. loadFromXML
 * attaches the handler to an element that already exists. reset and Destroy release that state,
 * freeing the XML document only when FOwnXMLDocument is set and otherwise just dropping the
 * reference. The static query methods take a Class argument and pass it to the parent signature
 * handler. create calls the factory method through a procedure-variable wrapper, and here the
 * factory builds a plain instance of this class.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOpenOfficeCustomSignatureHandler extends TElOfficeCustomSignatureHandler
{
    
private static final class VirtualCreateProc extends FpcBaseProcVarType
{ 
                 public VirtualCreateProc(Object inst, String methodName, Class[] argTypes){ super(inst, methodName, argTypes);  }
                 public VirtualCreateProc(TMethod meth) { super(meth); }
                 public VirtualCreateProc(){}


public final TElOpenOfficeCustomSignatureHandler invoke()
{
	TElOpenOfficeCustomSignatureHandler result = null;
	Object[] noParams = new Object[] {};
	Object[] args = noParams;
	result = (TElOpenOfficeCustomSignatureHandler)invokeObjectFunc(args);
	return result;
}
}
protected TElOpenOfficePackage FPackage;
protected String FSignaturePath;
protected TElXMLDOMElement FXMLElement;
protected TElXMLDOMDocument FXMLDocument;
/**
 * When true, this handler frees FXMLDocument on reset or Destroy; loadFromXML sets it to false
 * because the document then belongs to the element it was given.
 */
protected boolean FOwnXMLDocument;

protected void loadFromXML(TElXMLDOMElement AElement, TElOpenOfficePackage APackage, String ASignaturePath) 
{
		// reset runs while FOwnXMLDocument still holds its old value, so a document this handler
		// owned is freed before the flag is cleared.
		reset();
		FXMLElement = AElement;
		// With a null element the document stays null from reset, and no exception is raised.
		if (AElement != null) 
		{
			FXMLDocument = AElement.getOwnerDocument();
		}
		FPackage = APackage;
		FSignaturePath = ASignaturePath;
		FOwnXMLDocument = false;
		FCalculated = true;
	}

public void Destroy() 
{
		if (!FOwnXMLDocument) 
		{
			FXMLDocument = null;
		}
		else 
		{
			Object[] documentHolder = new Object[]{FXMLDocument};
			// freeAndNil takes a one-element array so that it can free the object and set the slot
			// to null, and the slot is then copied back to the field.
			SBUtils.freeAndNil(documentHolder) ;
			FXMLDocument = (TElXMLDOMDocument) documentHolder[0];
		}
		{String stringHolder[] = new String[1];
		system.fpc_initialize_array_unicodestring(stringHolder, 0);
		stringHolder[0] = 	FSignaturePath; SBUtils.releaseString(stringHolder);  FSignaturePath = stringHolder[0];}
		FPackage = null;
		FXMLElement = null;
		super.Destroy();
	}

public void reset() 
{
		super.reset();
		FPackage = null;
		// The path goes back to an empty string, not null, so getSignaturePath returns "" until
		// loadFromXML stores a new path.
		FSignaturePath = "";
		FXMLElement = null;
		// The ownership flag is read before it is set to false below; reversing these steps would
		// leave an owned document unfreed.
		if (!FOwnXMLDocument) 
		{
			FXMLDocument = null;
		}
		else 
		{
			Object[] documentHolder = new Object[]{FXMLDocument};
			SBUtils.freeAndNil(documentHolder) ;
			FXMLDocument = (TElXMLDOMDocument) documentHolder[0];
		}
		FOwnXMLDocument = false;
	}

public TElOpenOfficePackage getPackage() 
{
		TElOpenOfficePackage result = null;
		result = FPackage;
		return result;
	}

public TElXMLDOMElement getXMLElement() 
{
		TElXMLDOMElement result = null;
		result = FXMLElement;
		return result;
	}

public String getSignaturePath() 
{
		String result = "";
		result = FSignaturePath;
		return result;
	}

protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c,TSBOfficeVersion Version,TSBOfficeDocumentFormat DocumentFormat) 
{
		boolean result = false;
		result = TElOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
		return result;
	}
protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c,String SigType,TSBOfficeDocumentFormat DocumentFormat) 
{
		boolean result = false;
		result = TElOfficeCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
		return result;
	}
public static String getName__fpcvirtualclassmethod__(Class c) 
{
		String result = "";
		result = TElOfficeCustomSignatureHandler.getName__fpcvirtualclassmethod__(c);
		return result;
	}

protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) 
{
		boolean result = false;
		result = TElOfficeCustomSignatureHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}


protected static boolean isSignatureTypeSupported(Class c,  String SigType, TSBOfficeDocumentFormat DocumentFormat) 
{
		boolean result = false;
		result = TElOfficeCustomSignatureHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
		return result;
	}


public static String getName(Class c) 
{
		String result = "";
		result = TElOfficeCustomSignatureHandler.getName(c);
		return result;
	}

public static TElOpenOfficeCustomSignatureHandler create__fpcvirtualclassmethod__(Class c) 
{
		TElOpenOfficeCustomSignatureHandler result = null;
		// Ignores c and always constructs this exact class.
		result = new TElOpenOfficeCustomSignatureHandler();
		return result;
	}

public static TElOpenOfficeCustomSignatureHandler create(Class c) 
{
		VirtualCreateProc proc = new VirtualCreateProc();
		TElOpenOfficeCustomSignatureHandler result = null;
		(new  VirtualCreateProc(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class} )).fpcDeepCopy(proc);
		result = proc.invoke();
		return result;
	}
public TElOpenOfficeCustomSignatureHandler(TSBBaseObject Owner)
{
 super(Owner) ;
}

public TElOpenOfficeCustomSignatureHandler()
{
 super() ;
}

}
