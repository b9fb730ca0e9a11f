/*
 * Loads and saves a SAML metadata document. loadFromStream parses the stream into the owned DOM
 * document FDoc, picks the root class from the detected root type and lets that root read itself;
 * saveToStream serialises the current root through a temporary document. The security handler is
 * pushed onto the root before each load and each save. The root element is released by clear and
 * Destroy, while the handler is released only when the instance was built with OwnHandler set to
 * true.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;

public class TElSAMLMetadata extends TSBBaseObject
{
    /**
     * Owned parse target for loadFromStream; clear frees it and installs a fresh document rather
     * than reusing the old one.
     */
    TElXMLDOMDocument FDoc = new TElXMLDOMDocument();
    TElSAMLMetadataRootElement FRootElement = null;
    /**
     * True only after a loadFromStream that finished without throwing; reset by clear and by a
     * failed load.
     */
    boolean FLoaded;
    /**
     * Fixed at construction; decides whether Destroy also releases FHandler.
     */
    boolean FOwnHandler;
    TElSAMLSecurityHandler FHandler;
    public TElSAMLMetadata()
    {
        super();
        FOwnHandler = false;
    }

    public TElSAMLMetadata(boolean OwnHandler)
    {
        super();
        FOwnHandler = OwnHandler;
    }

    public void Destroy()
    {
        if (FRootElement != null)
        {
            Object[] rootRef = new Object[] { FRootElement };
            SBUtils.freeAndNil(rootRef);
            FRootElement = (TElSAMLMetadataRootElement) rootRef[0];
        }
        if (FOwnHandler && FHandler != null)
        {
            Object[] handlerRef = new Object[] { FHandler };
            SBUtils.freeAndNil(handlerRef);
            FHandler = (TElSAMLSecurityHandler) handlerRef[0];
        }
        Object[] docRef = new Object[] { FDoc };
        SBUtils.freeAndNil(docRef);
        FDoc = (TElXMLDOMDocument) docRef[0];
        super.Destroy();
    }

    public final void clear()
    {
        if (FRootElement != null)
        {
            Object[] rootRef = new Object[] { FRootElement };
            SBUtils.freeAndNil(rootRef);
            FRootElement = (TElSAMLMetadataRootElement) rootRef[0];
        }
        Object[] docRef = new Object[] { FDoc };
        SBUtils.freeAndNil(docRef);
        FDoc = (TElXMLDOMDocument) docRef[0];
        FDoc = new TElXMLDOMDocument();
        FLoaded = false;
    }

    public final void loadFromStream(TElStream Strm)
    {
        TSBSAMLMetaRootElementType ElemType = TSBSAMLMetaRootElementType.mretUnknown;
        try
        {
            FDoc.loadFromStream(Strm);
            // Only a single-entity or multiple-entities root is accepted; any other detected type,
            // including mretUnknown, is rejected before a root object is created.
            ElemType = TElSAMLMetadataRootElement.detectType(TElSAMLMetadataRootElement.class, FDoc.getDocumentElement());
            switch (ElemType)
            {
                case mretSingleEntity:
                    FRootElement = new TElSAMLEntityDescriptorElement();
                    break;
                case mretMultipleEntities:
                    FRootElement = new TElSAMLEntitiesDescriptorElement();
                    break;
                default:
                    throw new EElSAMLError(725009, "Invalid XML element.");
            }
            ((TElSAMLElement) FRootElement).setHandler(FHandler);
            ((TElSAMLElement) FRootElement).loadFromXML(FDoc.getDocumentElement());
            // Set only after loadFromXML returns, so FLoaded never reports a half-read root as
            // loaded.
            FLoaded = true;
        }
        catch (Throwable e)
        {
            // Any failure, whether in parsing, type detection or loadFromXML, clears FLoaded and
            // rethrows the same throwable.
            FLoaded = false;
            throw e;
        }
    }

    public final void saveToStream(TElStream Strm)
    {
        TElXMLDOMDocument Doc = null;
        // A separate document is built instead of FDoc, so saving leaves the loaded DOM untouched;
        // it is freed in finally even when serialisation throws.
        Doc = new TElXMLDOMDocument();
        try
        {
            ((TElSAMLElement) FRootElement).setHandler(FHandler);
            // Needs a root element, from either loadFromStream or setRootElement; the handler is
            // reapplied just before this, so a handler changed after loading is the one used.
            Doc.appendChild(((TElXMLCustomElement) FRootElement).saveToXML(Doc));
            Doc.saveToStream(Strm);
        }
        finally
        {
            Object[] docRef = new Object[] { Doc };
            SBUtils.freeAndNil(docRef);
            Doc = (TElXMLDOMDocument) docRef[0];
        }
    }

    public TElSAMLSecurityHandler getHandler()
    {
        TElSAMLSecurityHandler result = null;
        result = FHandler;
        return result;
    }

    public void setHandler(TElSAMLSecurityHandler value)
    {
        // Whether this handler is released later depends on the OwnHandler flag passed at
        // construction, not on this call.
        FHandler = value;
    }

    public boolean getLoaded()
    {
        boolean result = false;
        result = FLoaded;
        return result;
    }

    public TElSAMLMetadataRootElement getRootElement()
    {
        TElSAMLMetadataRootElement result = null;
        result = FRootElement;
        return result;
    }

    public void setRootElement(TElSAMLMetadataRootElement value)
    {
        // The assigned root is released by the next clear or Destroy; FLoaded is left unchanged.
        FRootElement = value;
    }
}
