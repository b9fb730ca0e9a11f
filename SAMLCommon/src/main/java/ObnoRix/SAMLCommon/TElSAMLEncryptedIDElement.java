/*
 * Represents an EncryptedID by handing the encrypted wrapper to a TElSAMLEncryptedElement named
 * EncryptedID and, once decrypted, the inner identifier to a TElSAMLID created from the decrypted
 * element's local name. loadFromXML and decrypt fill FID from the wrapper's plaintext. saveToXML
 * writes FID back through the wrapper, which encrypts it when an encryption handler is available.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * Encrypted SAML identifier; holds the decrypted ID once it is available.
 */
public class TElSAMLEncryptedIDElement extends TElSAMLID
{

	protected TElSAMLID FID;

	protected TElSAMLEncryptedElement FEncryptedElement;

	/**
	 * Frees both the wrapper and the decoded identifier, so this instance owns them and callers
	 * should not keep them after clear or Destroy.
	 */
	private void cleanup()
	{
		{
			Object [] Ref = new Object [1];
			Ref[0] = FEncryptedElement;
			SBUtils.freeAndNil(Ref);
			FEncryptedElement = (TElSAMLEncryptedElement)Ref[0];
		}
		{
			Object [] Ref = new Object [1];
			Ref[0] = FID;
			SBUtils.freeAndNil(Ref);
			FID = (TElSAMLID)Ref[0];
		}
	}

	public TElSAMLEncryptedIDElement()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		cleanup();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		cleanup();
		super.clear();
	}

	@Override
	public boolean compareTo(TElSAMLID Other)
	{
		boolean result = false;
		TElSAMLEncryptedIDElement O = null;
		result = false;
		if (Other == null || !(Other instanceof TElSAMLEncryptedIDElement))
		{
			return result;
		}
		O = (TElSAMLEncryptedIDElement)Other;
		// Two encrypted IDs are equal only when both wrappers are decrypted and the decoded
		// identifiers compare equal; if either side is still encrypted the result is false.
		if ( ! getEncryptedElement().getDecrypted() || ! O.getEncryptedElement().getDecrypted() || FID == null || !FID.compareTo(O.FID))
		{
			return result;
		}
		result = true;
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		FXMLElement = Element;
		FEncryptedElement = new TElSAMLEncryptedElement();
		// This element's FHandler is not passed to the new wrapper here, whereas decrypt does pass
		// it before decrypting.
		FEncryptedElement.setElementName("EncryptedID");
		FEncryptedElement.loadFromXML(Element);
		if (FEncryptedElement.getDecrypted())
		{
			// createByName picks the identifier class from the decrypted element's local name;
			// when it yields null, FID stays null and the ID is left undecoded.
			FID = TElSAMLID.createByName(TElSAMLID.class, ((TElXMLDOMNode)FEncryptedElement.getXMLElement()).getLocalName());
			if (FID != null)
			{
				FID.loadFromXML(FEncryptedElement.getXMLElement());
			}
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement El = null;
		result = null;
		if (FID != null)
		{
			// Marking the wrapper decrypted makes its saveToXML pass the fresh plaintext through
			// the handler's protect.
			FEncryptedElement.setXMLElement(FID.saveToXML(Document, Formatter));
			FEncryptedElement.setDecrypted(true);
		}
		El = FEncryptedElement.saveToXML(Document, Formatter);
		result = El;
		if (FID != null)
		{
			// The plaintext built from FID is a per-call temporary and is released once the
			// wrapper exists, unless the wrapper holds it unencrypted.
			El = FEncryptedElement.getXMLElement();
			FEncryptedElement.setXMLElement(null);
			// Example: with an encryption handler the plaintext is only fed to protect and stays
			// parentless, so it is freed; without one it was appended to the wrapper, gains a
			// parent and is kept.
			if (El != null && ((TElXMLDOMNode)El).getParentNode() == null)
			{
				Object [] Ref = new Object [1];
				Ref[0] = El;
				SBUtils.freeAndNil(Ref);
				El = (TElXMLDOMElement)Ref[0];
			}
		}
		return result;
	}

	public final void encrypt()
	{
	}

	public final void decrypt()
	{
		if (FEncryptedElement != null)
		{
			// The handler is copied in first because the wrapper decrypts only through its own
			// FHandler.
			FEncryptedElement.setHandler(FHandler);
			FEncryptedElement.decrypt();
			if (FEncryptedElement.getDecrypted())
			{
				FID = TElSAMLID.createByName(TElSAMLID.class, ((TElXMLDOMNode)FEncryptedElement.getXMLElement()).getLocalName());
				if (FID != null)
				{
					FID.loadFromXML(FEncryptedElement.getXMLElement());
				}
			}
		}
		else
		{
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
	}

	public TElSAMLEncryptedElement getEncryptedElement()
	{
		return FEncryptedElement;
	}

	public void setEncryptedElement(TElSAMLEncryptedElement Value)
	{
		FEncryptedElement = Value;
	}

	public TElSAMLID getID()
	{
		return FID;
	}

	public void setID(TElSAMLID Value)
	{
		FID = Value;
	}

	static
	{
	}

}
