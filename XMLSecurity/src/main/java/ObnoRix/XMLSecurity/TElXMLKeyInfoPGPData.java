/*
 * Holds the PGP form of a signature's key information: a key ID and a list of raw key packets,
 * read from and written to a PGPData element in the XML-DSig namespace. loadFromXML clears both
 * and refills them from the element's children. saveToXML emits a PGPKeyID child when the include
 * parameter is 0, followed by one PGPKeyPacket child per stored packet, each as Base64 text.
 * update derives the 8-byte key ID from the assigned public key, or from the public key of the
 * assigned secret key, so it must run after setPublicKey or setSecretKey for saveToXML to write
 * that ID. Destroy frees the keys only when resources are owned.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.PGP.TElPGPCustomPublicKey;
import ObnoRix.PGP.TElPGPCustomSecretKey;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TElPGPSecretSubkey;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLKeyInfoPGPData extends TElXMLKeyInfoAsymmetricData
{
  /**
   * Selects what saveToXML writes; only the value 0 is tested, and it adds the PGPKeyID element.
   */
  protected short FIncludeDataParam;
  protected boolean FIncludeKeyValue;
  protected TElPGPCustomPublicKey FPublicKey;
  protected TElPGPCustomSecretKey FSecretKey;
  protected String FPassphrase;
  /**
   * Empty after construction and at the start of each load; filled by a PGPKeyID child or by
   * update, which sets it to 8 bytes.
   */
  protected byte[] FKeyID;
  /**
   * Decoded key packets in document order; cleared on each load and freed in Destroy.
   */
  protected TElByteArrayList FKeyPackets;

  /**
   * State is reset before the element is checked, so a null or rejected element still leaves the
   * key ID empty and the packet list cleared.
   */
  protected void loadFromXML(TElXMLDOMNode element)
  {
    byte[] buf = new byte[0];
    TElXMLDOMNode node = null;

    byte[][] keyIDRef = new byte[][] { FKeyID };
    SBUtils.setLength(keyIDRef, 0);
    FKeyID = keyIDRef[0];
    FKeyPackets.clear();
    if (element != null)
    {
      // The element must be a DOM element with local name PGPData and must carry either the
      // XML-DSig namespace or the ds prefix; having just one of the two is enough.
      if ((!((element instanceof TElXMLDOMElement)) || 
        (system.fpc_unicodestr_compare_equal(element.getLocalName(), "PGPData") != 0) || 
        ((system.fpc_unicodestr_compare_equal(element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && 
        (system.fpc_unicodestr_compare_equal(element.getPrefix(), "ds") != 0)))) {
        throw new EElXMLError(725009, "Invalid XML element.");
      }
      try 
      {
        node = element.getFirstChild();
        while (node != null)
        {
          // Only element nodes (type 1) in the XML-DSig namespace or with the ds prefix are read;
          // text, comments, foreign elements and children with other local names are skipped.
          if ((node.getNodeType() == 1) && 
            ((system.fpc_unicodestr_compare_equal(node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) || 
            (system.fpc_unicodestr_compare_equal(node.getPrefix(), "ds") == 0))) {
            if (system.fpc_unicodestr_compare_equal(node.getLocalName(), "PGPKeyID") != 0)
            {
              if (system.fpc_unicodestr_compare_equal(node.getLocalName(), "PGPKeyPacket") == 0)
              {
                // Each PGPKeyPacket child appends one decoded packet, so repeated children give
                // several entries.
                buf = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)node));
                FKeyPackets.add(buf);
              }
            }
            else
            {
              // If several PGPKeyID children occur, the last one wins, because each assignment
              // replaces the previous ID.
              FKeyID = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)node));
            }
          }
          node = node.getNextSibling();
        }
      }
      finally
      {
        // Runs even when decoding throws, releasing the local buffer reference.
        byte[][] bufRef = new byte[][] { buf };
        SBUtils.releaseArray(bufRef);
        buf = bufRef[0];
      }
    }
    else {
      throw new EElXMLError(725003, "No XML element available.");
    }
  }

  /**
   * Returns a new PGPData element that is not yet attached; the caller inserts it. A null document
   * throws.
   */
  protected TElXMLDOMNode saveToXML(TElXMLDOMDocument doc, TElXMLCustomFormatter formatter)
  {
    TElXMLDOMNode result = null;
    String text = "";
    TElXMLDOMElement child = null;

    if (doc != null)
    {
      result = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PGPData");
      try {
        // The key ID is written whenever the parameter is 0, whether or not FKeyID has been filled
        // by load or update.
        if (getIncludeDataParam() == 0)
        {
          child = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PGPKeyID");
          text = SBXMLUtils.convertToBase64String(FKeyID);
          // Without a formatter, the text and child are appended directly; with one, the formatter
          // appends the child and its text to result instead.
          if (formatter == null)
          {
            SBXMLUtils.addTextToXMLElement(text, child);
            result.appendChild(child);
          }
          else
          {
            formatter.appendElementWithText((TElXMLDOMElement)result, child, text, (short)1);
          }
        }
        // Packets are written in list order after the key ID, so loading and then saving keeps
        // their order.
        for (int i = 0; i < FKeyPackets.getCount(); i++)
        {
          child = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PGPKeyPacket");
          text = SBXMLUtils.convertToBase64String(getKeyPacket(i));
          if (formatter == null)
          {
            SBXMLUtils.addTextToXMLElement(text, child);
            result.appendChild(child);
          }
          else
          {
            formatter.appendElementWithText((TElXMLDOMElement)result, child, text, (short)1);
          }
        }
      }
      finally
      {
        // Runs even if encoding or appending throws, releasing the last Base64 text.
        String[] textRef = new String[] { text };
        SBUtils.releaseString(textRef);
        text = textRef[0];
      }
    }
    else {
      throw new EElXMLError(725002, "No XML document available.");
    }
    return result;
  }

  public final int getKeyPacketCount()
  {
    int result = 0;
    result = FKeyPackets.getCount();
    return result;
  }

  /**
   * Valid indices run from 0 to getKeyPacketCount()-1; for example, with 2 packets, index 2
   * throws.
   */
  public final byte[] getKeyPacket(int Index)
  {
    byte[] result = new byte[0];
    if ((Index < 0) || (getKeyPacketCount() <= Index)) {
      throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
    }
    result = FKeyPackets.getItem(Index);
    return result;
  }

  /**
   * Starts with include parameter 0, no keys, an empty passphrase, an empty key ID and an empty
   * packet list.
   */
  public TElXMLKeyInfoPGPData(boolean OwnResources)
  {
    super(OwnResources);
    FIncludeDataParam = 0;
    FIncludeKeyValue = true;
    FKeyPackets = new TElByteArrayList();
    FPublicKey = null;
    FSecretKey = null;
    FPassphrase = SBStrUtils.EmptyString;
    byte[][] keyIDRef = new byte[][] { FKeyID };
    SBUtils.setLength(keyIDRef, 0);
    FKeyID = keyIDRef[0];
  }

  public TElXMLKeyInfoPGPData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
  {
    super(AOwnResources, Manager, Prov);
    FIncludeDataParam = 0;
    FIncludeKeyValue = true;
    FKeyPackets = new TElByteArrayList();
    FPublicKey = null;
    FSecretKey = null;
    FPassphrase = SBStrUtils.EmptyString;
    byte[][] keyIDRef = new byte[][] { FKeyID };
    SBUtils.setLength(keyIDRef, 0);
    FKeyID = keyIDRef[0];
  }

  /**
   * With OwnResources false, the keys are only unreferenced, not freed; otherwise both are freed.
   * The packet list, key ID and passphrase are released in either case, before the base class is
   * destroyed.
   */
  public void Destroy()
  {
    if (!getOwnResources())
    {
      FPublicKey = null;
      FSecretKey = null;
    }
    else
    {
      Object[] publicKeyRef = new Object[] { FPublicKey };
      SBUtils.freeAndNil(publicKeyRef);
      FPublicKey = (TElPGPCustomPublicKey)publicKeyRef[0];
      Object[] secretKeyRef = new Object[] { FSecretKey };
      SBUtils.freeAndNil(secretKeyRef);
      FSecretKey = (TElPGPCustomSecretKey)secretKeyRef[0];
    }
    Object[] keyPacketsRef = new Object[] { FKeyPackets };
    SBUtils.freeAndNil(keyPacketsRef);
    FKeyPackets = (TElByteArrayList)keyPacketsRef[0];
    byte[][] keyIDRef = new byte[][] { FKeyID };
    SBUtils.releaseArray(keyIDRef);
    FKeyID = keyIDRef[0];
    String[] passphraseRef = new String[] { FPassphrase };
    SBUtils.releaseString(passphraseRef, true);
    FPassphrase = passphraseRef[0];
    super.Destroy();
  }

  /**
   * Uses the public key if one is set. Otherwise it uses the public key of a TElPGPSecretKey or
   * TElPGPSecretSubkey; any other secret key type, or no key at all, leaves FKeyID unchanged.
   */
  public final void update()
  {
    byte[] keyid = new byte[8];
    TElPGPCustomPublicKey PubKey = null;
    if (FPublicKey == null)
    {
      if (FSecretKey == null) {
        PubKey = null;
      } else if ((FSecretKey instanceof TElPGPSecretKey)) {
        PubKey = ((TElPGPSecretKey)(Object)FSecretKey).getPublicKey();
      } else if ((FSecretKey instanceof TElPGPSecretSubkey)) {
        PubKey = ((TElPGPSecretSubkey)(Object)FSecretKey).getPublicKey();
      } else {
        PubKey = null;
      }
    }
    else
    {
      PubKey = FPublicKey;
    }

    if (PubKey != null)
    {
      // The key's ID is copied into an 8-byte buffer, then FKeyID is resized to 8 bytes and filled
      // from it, replacing any ID loaded from XML.
      system.fpc_copy_shallow_array(PubKey.keyID(), keyid, -1, -1);
      byte[][] keyIDRef = new byte[][] { FKeyID };
      SBUtils.setLength(keyIDRef, 8);
      FKeyID = keyIDRef[0];
      SBUtils.sbMove(keyid, 0, FKeyID, 0, FKeyID.length);
    }
  }

  public short getIncludeDataParam()
  {
    return FIncludeDataParam;
  }

  public void setIncludeDataParam(short Value)
  {
    FIncludeDataParam = Value;
  }

  public boolean getIncludeKeyValue()
  {
    return FIncludeKeyValue;
  }

  public void setIncludeKeyValue(boolean Value)
  {
    FIncludeKeyValue = Value;
  }

  public TElPGPCustomPublicKey getPublicKey()
  {
    return FPublicKey;
  }

  public void setPublicKey(TElPGPCustomPublicKey Value)
  {
    FPublicKey = Value;
  }

  public TElPGPCustomSecretKey getSecretKey()
  {
    return FSecretKey;
  }

  public void setSecretKey(TElPGPCustomSecretKey Value)
  {
    FSecretKey = Value;
  }

  public String getPassphrase()
  {
    return FPassphrase;
  }

  public void setPassphrase(String Value)
  {
    FPassphrase = Value;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getKeyID()
  {
    return FKeyID;
  }

  /**
   * Leaves every field at its Java default, including a null FKeyPackets, so loading, saving and
   * counting packets need one of the other constructors.
   */
  public TElXMLKeyInfoPGPData()
  {
  }

  /**
   * Wraps a method found by name so that create can call it with a boolean argument and cast the
   * result.
   */
  private static final class CreateProcVarType483 extends FpcBaseProcVarType {
    public CreateProcVarType483(Object instance, String methodName, Class[] argTypes) {
      super(instance, methodName, argTypes);
    }
    public CreateProcVarType483(TMethod m) {
      super(m);
    }
    public CreateProcVarType483() {
    }

    public final TElXMLKeyInfoPGPData invoke(boolean OwnResources)  {
      TElXMLKeyInfoPGPData result = null;
      result = (TElXMLKeyInfoPGPData)invokeObjectFunc(new Object[] { OwnResources });
      return result;
    }
  }

  /**
   * Target of create's by-name lookup; it ignores cls and builds a TElXMLKeyInfoPGPData with the
   * given ownership flag.
   */
  public static TElXMLKeyInfoPGPData create__fpcvirtualclassmethod__(Class cls, boolean OwnResources)
  {
    TElXMLKeyInfoPGPData result = null;
    result = new TElXMLKeyInfoPGPData(OwnResources);
    return result;
  }

  // Dispatches to the virtual class constructor of the given class, looked up by name
  public static TElXMLKeyInfoPGPData create(Class cls, boolean OwnResources)
  {
    CreateProcVarType483 pv = new CreateProcVarType483();
    TElXMLKeyInfoPGPData result = null;
    // The lookup is bound to cls, then deep-copied into pv, which performs the call.
    new CreateProcVarType483(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class, Boolean.TYPE }).fpcDeepCopy(pv);
    result = pv.invoke(OwnResources);
    return result;
  }

  /**
   * Same wrapper as above, for the constructor that also takes a crypto provider manager and
   * provider.
   */
  private static final class CreateProcVarType493 extends FpcBaseProcVarType {
    public CreateProcVarType493(Object instance, String methodName, Class[] argTypes) {
      super(instance, methodName, argTypes);
    }
    public CreateProcVarType493(TMethod m) {
      super(m);
    }
    public CreateProcVarType493() {
    }

    public final TElXMLKeyInfoPGPData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)  {
      TElXMLKeyInfoPGPData result = null;
      result = (TElXMLKeyInfoPGPData)invokeObjectFunc(new Object[] { AOwnResources, Manager, Prov });
      return result;
    }
  }

  /**
   * Target of the four-argument create's lookup; it ignores cls and passes the ownership flag,
   * manager and provider to the matching constructor.
   */
  public static TElXMLKeyInfoPGPData create__fpcvirtualclassmethod__(Class cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
  {
    TElXMLKeyInfoPGPData result = null;
    result = new TElXMLKeyInfoPGPData(AOwnResources, Manager, Prov);
    return result;
  }

  // Dispatches to the virtual class constructor of the given class, looked up by name
  public static TElXMLKeyInfoPGPData create(Class cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
  {
    CreateProcVarType493 pv = new CreateProcVarType493();
    TElXMLKeyInfoPGPData result = null;
    // The argument type list must match this method's signature exactly, or the by-name lookup
    // finds no method.
    new CreateProcVarType493(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class, Boolean.TYPE, TElCustomCryptoProviderManager.class, TElCustomCryptoProvider.class }).fpcDeepCopy(pv);
    result = pv.invoke(AOwnResources, Manager, Prov);
    return result;
  }
}
