/*
 * Holds one SAML element that may be in encrypted or plaintext form, together with the name of the
 * wrapper element it is read from and written to. FDecrypted tells which form FXMLElement
 * currently holds. encrypt, decrypt, loadFromXML and saveToXML switch between the forms only when
 * FHandler is a TElSAMLEncryptionHandler, through its protect and unprotect methods. Without such
 * a handler the content is kept and written back exactly as loaded.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLEncryptedElement extends TElSAMLElement
{

	/**
	 * True when FXMLElement holds plaintext and false when it holds the encrypted form; a new or
	 * cleared instance starts at true.
	 */
	protected boolean FDecrypted;

	/**
	 * Local name compared against the incoming element on load and given to the wrapper on save;
	 * TElSAMLEncryptedIDElement sets it to EncryptedID.
	 */
	protected String FElementName;

	private void cleanup()
	{
		FDecrypted = true;
	}

	public TElSAMLEncryptedElement()
	{
		super();
		FDecrypted = true;
	}

	@Override
	public void Destroy()
	{
		cleanup();
		{
			String [] Ref = new String [1];
			Ref[0] = FElementName;
			SBUtils.releaseString(Ref);
			FElementName = Ref[0];
		}
		super.Destroy();
	}

	@Override
	public void clear()
	{
		cleanup();
		super.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElSAMLEncryptionHandler EncHandler = null;
		TElXMLDOMElement Decrypted = null;
		if (Element == null)
		{
			throw new EElSAMLError(725003, "No XML element available.");
		}
		// Rejects any element whose local name differs from FElementName, before any state is
		// cleared.
		if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), FElementName) != 0)
		{
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		clear();
		if (FHandler != null && (FHandler instanceof TElSAMLEncryptionHandler))
		{
			EncHandler = (TElSAMLEncryptionHandler)FHandler;
			TElXMLDOMElement[] Ptr = new TElXMLDOMElement[1];
			{
				// unprotect swaps the decrypted node into Element's place in its parent, so
				// Element must have a parent and the caller's tree changes; the new node comes
				// back through Ptr.
				boolean Unprotected = EncHandler.unprotect(((TElXMLDOMNode)Element).getOwnerDocument(), Element, Ptr);
				Decrypted = Ptr[0];
				if ( ! Unprotected)
				{
					throw new EElSAMLError(SBStrUtils.format("Decryption error %d", new Object [] {EncHandler.getDecryptionResult()}));
				}
				this.FXMLElement = Decrypted;
				FDecrypted = true;
			}
		}
		else
		{
			// With no encryption handler the element is kept as given and marked encrypted, so a
			// later decrypt call can still open it once a handler is set.
			FXMLElement = Element;
			FDecrypted = false;
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElSAMLEncryptionHandler EncHandler = null;
		TElXMLDOMElement Tmp = null;
		if (FXMLElement == null)
		{
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		// The wrapper is always created in the SAML 2.0 assertion namespace. Its content is
		// encrypted afresh on each save while the held form is plaintext; otherwise the held
		// element is appended unchanged.
		Tmp = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", FElementName);
		result = Tmp;
		if (FDecrypted && FHandler != null && (FHandler instanceof TElSAMLEncryptionHandler))
		{
			EncHandler = (TElSAMLEncryptionHandler)FHandler;
			((TElXMLDOMNode)Tmp).appendChild(EncHandler.protect(Document, FXMLElement));
		}
		else
		{
			((TElXMLDOMNode)Tmp).appendChild(FXMLElement);
		}
		return result;
	}

	public final void encrypt()
	{
		TElSAMLEncryptionHandler EncHandler = null;
		TElXMLDOMElement Enc = null;
		// Does nothing when the content is already encrypted or no encryption handler is set, so
		// repeated calls are harmless.
		if ( ! FDecrypted || FHandler == null || !(FHandler instanceof TElSAMLEncryptionHandler))
		{
			return;
		}
		EncHandler = (TElSAMLEncryptionHandler)FHandler;
		Enc = EncHandler.protect(((TElXMLDOMNode)FXMLElement).getOwnerDocument(), FXMLElement);
		if (Enc == null)
		{
			throw new EElSAMLError("Encryption error");
		}
		FXMLElement = Enc;
		FDecrypted = false;
	}

	public final void decrypt()
	{
		TElSAMLEncryptionHandler EncHandler = null;
		TElXMLDOMElement Decrypted = null;
		// Mirror of encrypt: returns at once when the content is already plaintext or no
		// encryption handler is set.
		if (FDecrypted || FHandler == null || !(FHandler instanceof TElSAMLEncryptionHandler))
		{
			return;
		}
		EncHandler = (TElSAMLEncryptionHandler)FHandler;
		TElXMLDOMElement[] Ptr = new TElXMLDOMElement[1];
		{
			boolean Unprotected = EncHandler.unprotect(((TElXMLDOMNode)FXMLElement).getOwnerDocument(), FXMLElement, Ptr);
			Decrypted = Ptr[0];
			if ( ! Unprotected)
			{
				throw new EElSAMLError(SBStrUtils.format("Decryption error %d", new Object [] {EncHandler.getDecryptionResult()}));
			}
			this.FXMLElement = Decrypted;
			FDecrypted = true;
		}
	}

	public String getElementName()
	{
		return FElementName;
	}

	public void setElementName(String Value)
	{
		FElementName = Value;
	}

	public boolean getDecrypted()
	{
		return FDecrypted;
	}

	/**
	 * Only changes the flag; the content of FXMLElement is not converted, so saveToXML will treat
	 * it as the form this flag names.
	 */
	public void setDecrypted(boolean Value)
	{
		FDecrypted = Value;
	}

	static
	{
	}

}
