/*
 * Models a SAML 2.0 assertion Subject: an optional identifier (BaseID, NameID or EncryptedID) and
 * a list of SubjectConfirmation children. loadFromXML clears earlier state and picks the
 * identifier by probing children in a fixed order. It then collects SubjectConfirmation nodes
 * through a prefixed query and loads each into a new confirmation object. saveToXML writes the
 * identifier first, then the confirmations in list order. The instance frees FID and the listed
 * confirmations in cleanup, and Destroy also frees the list itself, so the list is unusable after
 * Destroy.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

//SAML Classes
public class TElSAMLSubjectElement extends TElSAMLElement
{
	/**
	 * Set only by loadFromXML, true when an identifier child was found; setID and cleanup leave it
	 * unchanged.
	 */
	protected boolean FSequence;
	protected TElSAMLID FID;
	/**
	 * Items are cast to TElSAMLSubjectConfirmationElement wherever they are read, so only that
	 * type may be added.
	 */
	protected ArrayList FSubjectConfirmations = new ArrayList();

	private void cleanup()
	{
		Object[] os = new Object[] { FID };
		SBUtils.freeAndNil(os);
		FID = (TElSAMLID)os[0];
		// freeAndNil clears only the temporary array slot, so the list still holds the freed
		// references until the clear below.
		int tempVar = FSubjectConfirmations.getCount() - 1;
		for (int i = 0; i <= tempVar; i++)
		{
			TElSAMLSubjectConfirmationElement Elem = null;
			Elem = (TElSAMLSubjectConfirmationElement)(FSubjectConfirmations.getItem(i));
			Object[] os1 = new Object[] { Elem };
			SBUtils.freeAndNil(os1);
		}
		// Dropping the freed references brings the count to zero, so later reads return null
		// instead of a freed object.
		FSubjectConfirmations.clear();
	}

	protected final TElSAMLSubjectConfirmationElement getSubjectConfirmation(int Index)
	{
		TElSAMLSubjectConfirmationElement result = null;
		// An out-of-range index yields null rather than an exception; with two items, Index 2 or
		// -1 both return null.
		if ((Index < 0) || (FSubjectConfirmations.getCount() <= Index))
		{
			result = null;
		}
		else
		{
			result = (TElSAMLSubjectConfirmationElement)(FSubjectConfirmations.getItem(Index));
		}
		
		return result;
	}

	public final int getSubjectConfirmationCount()
	{
		int result = 0;
		result = FSubjectConfirmations.getCount();
		return result;
	}

	@Override
	public void Destroy()
	{
		// Items are freed before the list that holds them, because cleanup reads through the list.
		cleanup();
		Object[] os = new Object[] { FSubjectConfirmations };
		SBUtils.freeAndNil(os);
		FSubjectConfirmations = (ArrayList)os[0];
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
		TElSAMLSubjectConfirmationElement SubjConf = null;
		TElXMLNamespaceMap NSMap = null;
		TElXMLDOMElement Elem = null;
		TElXMLNodeSet Nodes = null;

		if (Element != null)
		{
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Subject") == 0)
			{
				// Resets both this element and the inherited state first, so a failure later in
				// this method leaves a partly filled object.
				clear();

				FXMLElement = Element;

				// The probe order is BaseID, then NameID, then EncryptedID; the first match wins,
				// and FID stays null when none matches.
				Elem = SBXMLSAMLCore.findChildElement(Element, "BaseID", "urn:oasis:names:tc:SAML:2.0:assertion");
				if (Elem == null)
				{
					Elem = SBXMLSAMLCore.findChildElement(Element, "NameID", "urn:oasis:names:tc:SAML:2.0:assertion");
					if (Elem == null)
					{
						Elem = SBXMLSAMLCore.findChildElement(Element, "EncryptedID", "urn:oasis:names:tc:SAML:2.0:assertion");
						if (Elem != null)
						{
							FID = new TElSAMLEncryptedIDElement();
							((TElSAMLElement)FID).loadFromXML(Elem);
						}
					}
					else
					{
						FID = new TElSAMLNameIDElement();
						((TElSAMLElement)FID).loadFromXML(Elem);
					}
				}
				else
				{
					FID = new TElSAMLBaseIDElement();
					((TElSAMLElement)FID).loadFromXML(Elem);
				}

				// Elem holds the last probe's result, so this is true exactly when one of the
				// three identifier kinds was loaded.
				FSequence = Elem != null;

				NSMap = new TElXMLNamespaceMap();
				try
				{
					// The "saml" prefix in the query below resolves only through this mapping.
					NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
					Nodes = Element.selectNodes("saml:SubjectConfirmation", NSMap);

					if (Nodes != null)
					{
						int tempVar = Nodes.getCount() - 1;
						for (int i = 0; i <= tempVar; i++)
						{
							SubjConf = new TElSAMLSubjectConfirmationElement();
							SubjConf.loadFromXML((TElXMLDOMElement)(Nodes.getNode(i)));
							FSubjectConfirmations.add(SubjConf);
						}
					}
				}
				finally
				{
					// Runs even when a confirmation fails to load, so the node set and map are
					// released on every path.
					Object[] os = new Object[] { Nodes };
					SBUtils.freeAndNil(os);
					Nodes = (TElXMLNodeSet)os[0];
					Object[] os1 = new Object[] { NSMap };
					SBUtils.freeAndNil(os1);
					NSMap = (TElXMLNamespaceMap)os1[0];
				}

				// Rejects a Subject with neither an identifier nor a confirmation; an empty
				// Subject throws 725009 after the clear, leaving this object empty.
				if (!FSequence && FSubjectConfirmations.getCount() == 0)
				{
					throw new ObnoRix.SAMLCommon.EElSAMLError(725009, "Invalid XML element.");
				}
			}
			else
			{
				throw new ObnoRix.SAMLCommon.EElSAMLError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new ObnoRix.SAMLCommon.EElSAMLError(725003, "No XML element available.");
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		TElSAMLSubjectConfirmationElement SubjConf = null;

		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "Subject");

		// A subject may consist of subject confirmations only
		if (FID != null)
		{
			Elem = ((TElSAMLElement)FID).saveToXML(Document, Formatter);
			result.appendChild(Elem);
		}

		int tempVar = FSubjectConfirmations.getCount() - 1;
		for (int i = 0; i <= tempVar; i++)
		{
			SubjConf = (TElSAMLSubjectConfirmationElement)(FSubjectConfirmations.getItem(i));
			Elem = SubjConf.saveToXML(Document, Formatter);
			result.appendChild(Elem);
		}

		return result;
	}

	/**
	 * Appends an empty confirmation and returns the index reported by the list's add, for use with
	 * getSubjectConfirmations.
	 */
	public final int addSubjectConfirmation()
	{
		int result = 0;
		TElSAMLSubjectConfirmationElement El = null;
		El = new TElSAMLSubjectConfirmationElement();
		result = FSubjectConfirmations.add(El);
		return result;
	}

	public final void removeSubjectConfirmation(int Index)
	{
		FSubjectConfirmations.removeAt(Index);
	}

	public boolean getSequence()
	{
		boolean result = false;
		result = FSequence;
		return result;
	}

	public TElSAMLID getID()
	{
		TElSAMLID result = null;
		result = FID;
		return result;
	}

	public void setID(TElSAMLID value)
	{
		FID = value;
	}

	/**
	 * Same null-on-out-of-range behaviour as getSubjectConfirmation.
	 */
	public final TElSAMLSubjectConfirmationElement getSubjectConfirmations(int Index)
	{
		TElSAMLSubjectConfirmationElement result = null;
		result = getSubjectConfirmation(Index);
		return result;
	}
}
