/*
 * Wraps an Office Open XML package, either one handed in or a zip package built from a stream, and
 * keeps the list of signature handlers tied to its digital-signature origin part. Each open call
 * first closes any current package, wires the package's temporary-stream events back to this
 * object, sets FOpened and then scans the origin part's relationships to build one handler per
 * signature part found. addSignature and removeSignature edit that list together with the origin
 * part, its relationships and the signature parts. close frees the handlers this object owns and
 * the package, so open, then signing calls, then close is the intended order.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLPackage extends TObject 
{
    /**
     * Package being worked on; close frees it, including one passed to open(TElOfficePackage).
     */
    protected TElOfficePackage FPackage;
    /**
     * Part of the digital-signature origin content type, found on open or created by the first
     * addSignature; null when the package has none yet.
     */
    protected TElOfficePackagePart FOriginPart;
    /**
     * Every handler known to the document, in index order used by getSignatureHandlers and
     * removeSignature.
     */
    protected ArrayList FSignatureHandlers;
    /**
     * Subset of FSignatureHandlers that this object frees in close and removeSignature: handlers
     * built while loading, plus those added with OwnHandler true.
     */
    protected ArrayList FOwnSignatureHandlers;
    protected TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream;
    protected TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream;
    protected TSBOfficeDocumentFormat FDocumentFormat;
    /**
     * Set by open, cleared by close; close and Destroy do nothing to the package unless it is
     * true.
     */
    protected boolean FOpened;
    
    /**
     * Called at the end of every open, after FOpened is set, so a failure here leaves the document
     * marked opened and still closable.
     */
    protected void extractDocumentInfo()
    {
        this.extractSignatureInfo();
    }
    
    /**
     * The first loop walks all package-level relationships (the do-while starting from I = -1
     * visits 0..lastIndex, e.g. count 3 visits 0, 1, 2). An origin relationship with a non-empty
     * target sets FOriginPart, and a later matching relationship overwrites an earlier one.
     */
    protected final void extractSignatureInfo()
    {
        TElOfficeOpenXMLRelationship Rel = null;
        TElOfficePackagePart SigPart = null;
        TElOfficeOpenXMLCustomSignatureHandler SigHandler = null;
        int I = 0;
        /* Collect all digital signature relationships */
        int lastIndex = (this.FPackage.getRelationships().getCount() - 1);
        I = 0;
        if (lastIndex >= I)
        {
            I--;
            do
            {
                I++;
                if ("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin".equals(this.FPackage.getRelationships().getRelationship(I).getRelationshipType()))
                {
                    Rel = this.FPackage.getRelationships().getRelationship(I);
                    /* Target mode is always internal */
                    /* Get target part */
                    if ((Rel.getTarget() == null ? 0 : Rel.getTarget().length()) != 0)
                    {
                        // A target mode other than the first ordinal is rejected as a corrupted
                        // signature.
                        if (Rel.getTargetMode().fpcOrdinal() != 0)
                            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CORRUPTED_PACKAGE_SIGNATURE, "Package signature corrupted");
                        
                        // The target is resolved against the package root "/" because the
                        // relationship belongs to the package itself.
                        this.FOriginPart = this.FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
                        if (this.FOriginPart == null)
                            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_ORIGIN_PART_NOT_FOUND, "Digital Signature Origin part not found");
                        
                        // A target part with another content type is dropped rather than reported,
                        // leaving FOriginPart null unless a later relationship supplies one.
                        if (!("application/vnd.openxmlformats-package.digital-signature-origin".equals(this.FOriginPart.getContentType())))
                            this.FOriginPart = null;
                        
                    }
                    
                }
                
            }
            while (lastIndex > I);
        }
        if (this.FOriginPart != null)
        {
            // The second loop visits each relationship of the origin part and resolves its target
            // relative to the origin part's folder; relationships whose target part is missing are
            // skipped silently.
            int lastRelIndex = (this.FOriginPart.getRelationships().getCount() - 1);
            I = 0;
            if (lastRelIndex >= I)
            {
                I--;
                do
                {
                    I++;
                    SigPart = this.FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(this.FOriginPart.getURI()), SBOfficeXMLCore.convertPartIRIToURI(this.FOriginPart.getRelationships().getRelationship(I).getTarget())));
                    if (SigPart != null)
                    {
                        // The handler kind is chosen from the relationship type and the document
                        // format; with no match, an unsupported-signature handler still loads the
                        // part so the signature stays listed.
                        SigHandler = SBOffice.getOpenXMLSignatureHandler(SBOfficeXMLCore.convertPartIRIToURI(this.FOriginPart.getRelationships().getRelationship(I).getRelationshipType()), this.FDocumentFormat);
                        if (SigHandler == null)
                        {
                            SigHandler = new TElOfficeOpenXMLUnsupportedSignatureHandler(null);
                            SigHandler.loadFromPart(SigPart);
                        }
                        else
                        {
                            try 
                            {
                                SigHandler.loadFromPart(SigPart);
                                SigHandler.FOriginPart = this.FOriginPart;
                            }
                            catch (Exception e)
                            {
                                // The default exception handler decides whether the error is
                                // rethrown or absorbed; only in the absorbed case is the handler
                                // replaced.
                                if (SBUtils.defaultExceptionHandler(e))
                                    throw e;
                                
                                /* Replace the failed handler with one that keeps the error */
                                Object[] os = new Object[1];
                                os[0] = SigHandler;
                                SBUtils.freeAndNil(os);
                                SigHandler = (TElOfficeOpenXMLCustomSignatureHandler) os[0];
                                // The invalid-signature handler loads the same part and records
                                // the original error message, so one bad signature does not abort
                                // opening the whole document.
                                SigHandler = new TElOfficeOpenXMLInvalidSignatureHandler(null);
                                SigHandler.loadFromPart(SigPart);
                                ((TElOfficeOpenXMLInvalidSignatureHandler) SigHandler).FErrorMessage = e.getMessage();
                            }
                            
                        }
                        
                        // Each handler built here goes into both lists, making the document
                        // responsible for freeing it on close.
                        this.FSignatureHandlers.add(SigHandler);
                        this.FOwnSignatureHandlers.add(SigHandler);
                    }
                    
                }
                while (lastRelIndex > I);
            }
            
        }
        
    }
    
    /**
     * Forwards the package's request for a temporary stream to the user's event, if one is
     * assigned; Params is passed through so the user can supply the stream.
     */
    protected final void handleCreateTemporaryStream(TObject Sender, long ExpectedSize, TElOfficeCreateTemporaryStreamEventParams Params)
    {
        if (this.FOnCreateTemporaryStream.method.code != null)
            (this.FOnCreateTemporaryStream).invoke(Sender, ExpectedSize, Params);
        
    }
    
    /**
     * Forwards the package's notice that a temporary stream is finished with, only when a user
     * event is assigned.
     */
    protected final void handleCloseTemporaryStream(TObject Sender, TElStream Stream)
    {
        if (this.FOnCloseTemporaryStream.method.code != null)
            (this.FOnCloseTemporaryStream).invoke(Sender, Stream);
        
    }
    
    /**
     * Makes Handler the view's signature handler, or just detaches when Handler is null. All
     * checks run before any change, so a thrown error leaves both the old and new handler as they
     * were.
     */
    protected final void attachSignatureHandlerToSignatureView(TElOfficeOpenXMLCustomSignatureHandler Handler, TElOfficeOpenXMLSignatureView View)
    {
        if (View.getSignatureHandler() != Handler)
        {
            if (Handler != null)
            {
                // A calculated signature can no longer be moved, the handler must belong to this
                // document, and it may serve only one view.
                if (Handler.getIsCalculated())
                    throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_ATTACH, "Cannot attach (signature already calculated)");
                
                if (this.FSignatureHandlers.indexOf(Handler) < 0)
                    throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
                
                if (Handler.FSignatureView != null)
                    throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_ATTACH_SIGNATURE, "Cannot attach (signature already attached)");
                
            }
            
            if (View.getSignatureHandler() != null)
            {
                // The view's current handler is detached first, and it too must not be calculated
                // yet.
                if (View.getSignatureHandler().getIsCalculated())
                    throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_DETACH, "Cannot detach (signature already calculated)");
                
                View.getSignatureHandler().detachFromSignatureView(View);
                View.FSignatureHandler = null;
            }
            
            if (Handler != null)
            {
                Handler.attachToSignatureView(View);
                View.FSignatureHandler = Handler;
            }
            
        }
        
    }
    
    /**
     * Always false for this class.
     */
    public boolean getEncryptable()
    {
        boolean result = false;
        {
            result = false;
        }
        return result;
    }
    
    /**
     * True whenever the list holds at least one handler, which includes unsupported or invalid
     * ones and handlers added by addSignature but not yet signed.
     */
    public final boolean getIsSigned()
    {
        boolean result = false;
        if (this.getSignatureHandlerCount() <= 0)
            result = false;
        else 
            result = true;
        
        return result;
    }
    
    /**
     * Always true for this class.
     */
    public final boolean getSignable()
    {
        boolean result = false;
        {
            result = true;
        }
        return result;
    }
    
    public final int getSignatureHandlerCount()
    {
        int result = 0;
        result = this.FSignatureHandlers.getCount();
        return result;
    }
    
    /**
     * Throws for Index below 0 or at or past the count, e.g. Index 2 with two handlers.
     */
    protected final TElOfficeOpenXMLCustomSignatureHandler getSignatureHandler(int Index)
    {
        TElOfficeOpenXMLCustomSignatureHandler result = null;
        if (Index < 0 || (this.FSignatureHandlers).getCount() <= Index)
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
        
        result = (TElOfficeOpenXMLCustomSignatureHandler) this.FSignatureHandlers.getItem(Index);
        return result;
    }
    
    /**
     * Throws when no package is open instead of returning null.
     */
    public final TElOfficeOpenXMLCoreProperties getCoreProperties()
    {
        TElOfficeOpenXMLCoreProperties result = null;
        if (this.FPackage != null)
            result = this.FPackage.getCoreProperties();
        else 
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_OPENED, "Document is not opened");
        
        return result;
    }
    
    /**
     * Looks up the part the package root links to with the given relationship type; throws when no
     * package is open.
     */
    protected final TElOfficePackagePart getPackageRelatedPartByType(String RelType)
    {
        TElOfficePackagePart result = null;
        if (this.FPackage != null)
            result = this.FPackage.getPackageRelatedPartByType(RelType);
        else 
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_OPENED, "Document is not opened");
        
        return result;
    }
    
    public final TElOfficePackagePart getThumbnailPart()
    {
        TElOfficePackagePart result = null;
        result = this.getPackageRelatedPartByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
        return result;
    }
    
    /**
     * Both event holders are created here and later filled by copying, so the objects themselves
     * stay fixed for the document's lifetime.
     */
    public TElOfficeOpenXMLPackage()
    {
        super();
        this.FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
        this.FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
        this.FSignatureHandlers = new ArrayList();
        this.FOwnSignatureHandlers = new ArrayList();
        this.FDocumentFormat = TSBOfficeDocumentFormat.dfOpenXML;
        this.FOpened = false;
    }
    
    /**
     * Closes first so owned handlers and the package are freed while the lists still exist, then
     * frees the lists.
     */
    @Override
    public void Destroy()
    {
        if (this.FOpened)
            this.close();
        
        Object[] os = new Object[1];
        os[0] = this.FSignatureHandlers;
        SBUtils.freeAndNil(os);
        this.FSignatureHandlers = (ArrayList) os[0];
        Object[] os1 = new Object[1];
        os1[0] = this.FOwnSignatureHandlers;
        SBUtils.freeAndNil(os1);
        this.FOwnSignatureHandlers = (ArrayList) os1[0];
        super.Destroy();
    }
    
    /**
     * Closes any current document, so calling open twice is allowed. The package object passed in
     * becomes owned: close will free it.
     */
    public final void open(TElOfficePackage APackage)
    {
        this.close();
        this.FPackage = APackage;
        // Package events are routed to the handle methods, which read the current user events at
        // call time, so setters used after open still take effect.
        this.FPackage.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class[]{TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
        this.FPackage.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class[]{TObject.class, TElStream.class}));
        this.FOpened = true;
        this.extractDocumentInfo();
    }
    
    public final void open(TElStream Stream)
    {
        open(Stream, false);
    }
    
    public final void open(TElStream Stream, boolean OwnStream)
    {
        open(Stream, OwnStream, false);
    }
    
    /**
     * The package's events are wired before ZipPackage.open runs. OwnStream and ReadOnly are
     * passed through to the zip package unchanged.
     */
    public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
    {
        TElOfficeZipPackage ZipPackage = null;
        this.close();
        ZipPackage = new TElOfficeZipPackage();
        this.FPackage = ZipPackage;
        this.FPackage.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class[]{TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
        this.FPackage.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class[]{TObject.class, TElStream.class}));
        ZipPackage.open(Stream, OwnStream, ReadOnly);
        this.FOpened = true;
        this.extractDocumentInfo();
    }
    
    /**
     * Frees each owned handler and nils its slot before clearing both lists, so handlers not owned
     * survive but are no longer listed. Does nothing when no document is open.
     */
    public void close()
    {
        int I = 0;
        int lastIndex = 0;
        if (this.FOpened)
        {
            I = (this.FOwnSignatureHandlers.getCount() - 1);
            lastIndex = I;
            I = 0;
            if (lastIndex >= I)
            {
                I--;
                do 
                {
                    I++;
                    ((TElOfficeOpenXMLCustomSignatureHandler) this.FOwnSignatureHandlers.getItem(I)).Free();
                    this.FOwnSignatureHandlers.setItem(I, null);
                }
                while (!(lastIndex <= I));
            }
            
            this.FOwnSignatureHandlers.clear();
            this.FSignatureHandlers.clear();
            this.FOriginPart = null;
            Object[] os = new Object[1];
            os[0] = this.FPackage;
            SBUtils.freeAndNil(os);
            this.FPackage = (TElOfficePackage) os[0];
            this.FOpened = false;
        }
        
    }
    
    /**
     * Writes pending package changes; throws when no package is open.
     */
    public final void flush()
    {
        if (this.FPackage != null)
            this.FPackage.flush();
        else 
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_OPENED, "Document is not opened");
        
    }
    
    /**
     * Same as addSignature(Handler, false): the caller keeps ownership of the handler.
     */
    public final int addSignature(TElOfficeOpenXMLCustomSignatureHandler Handler)
    {
        int result = 0;
        result = addSignature(Handler, false);
        return result;
    }
    
    /**
     * Fails with a license error unless the license covers Office. On the first signature the code
     * picks a folder for the origin part by trying "/_xmlsignatures", then "/_xmlsignatures1",
     * "/_xmlsignatures2" and so on. It takes the first name where neither the folder part nor its
     * origin.sigs part exists, e.g. suffix 1 when "/_xmlsignatures/origin.sigs" is taken.
     */
    public final int addSignature(TElOfficeOpenXMLCustomSignatureHandler Handler, boolean OwnHandler)
    {
        String partName = "";
        int result = 0;
        int suffix = 0;
        SBUtils.checkLicenseKey();
        if (!(SBUtils.getLicense().contains(TSBLicenseType.ltOffice)))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBOffice.tickCounter();
        
        if (this.FOriginPart == null)
        {
            suffix = 0;
            partName = "/_xmlsignatures";
            while (true)
            {
                if (this.FPackage.getPart(partName) == null)
                    if (this.FPackage.getPart(partName + "/origin.sigs") == null)
                    {
                        this.FOriginPart = this.FPackage.createPart(partName + "/origin.sigs", "application/vnd.openxmlformats-package.digital-signature-origin");
                        // The new origin part is linked from the package root with a fresh
                        // relationship id and a root-relative target, matching how
                        // extractSignatureInfo finds it again.
                        this.FPackage.getRelationships().add(SBOfficeXMLCore.generateUniqueIdForRelationship(this.FPackage.getRelationships()), SBOfficeXMLCore.getRelativePartURI(this.FOriginPart.getURI(), "/"), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");
                        break;
                    }
                    
                suffix++;
                partName = "/_xmlsignatures" + SBStrUtils.intToStr(suffix);
            }

        }
        
        /* Attach a signature handler */
        Handler.reset();
        // The handler is reset and then bound to this package and origin part; the return value is
        // its index in FSignatureHandlers.
        Handler.FPackage = this.getPackage();
        Handler.FOriginPart = this.FOriginPart;
        result = this.FSignatureHandlers.add(Handler);
        if (OwnHandler)
            this.FOwnSignatureHandlers.add(Handler);
        
        return result;
    }
    
    /**
     * Index is checked by getSignatureHandlers before anything is changed. A handler with no
     * signature part yet is only unlisted, and freed if owned.
     */
    public final void removeSignature(int Index)
    {
        TElOfficeOpenXMLCustomSignatureHandler SigHandler = null;
        int I = 0;
        SBUtils.checkLicenseKey();
        if (!(SBUtils.getLicense().contains(TSBLicenseType.ltOffice)))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBOffice.tickCounter();
        
        SigHandler = this.getSignatureHandlers(Index);
        if (SigHandler.getSignaturePart() != null)
        {
            /* Remove signature relationship */
            if (this.FOriginPart != null)
            {
                // Walks the origin's relationships from last to first (count-1 down to 0) so
                // deleting one does not shift indexes still to be visited.
                I = (this.FOriginPart.getRelationships().getCount() - 1);
                if (I >= 0)
                {
                    I++;
                    do 
                    {
                        I--;
                        // A relationship matches when it is internal, of signature type, and its
                        // target equals the signature part URI either as an absolute URI or
                        // relative to the origin part's folder.
                        if (this.FOriginPart.getRelationships().getRelationship(I).getTargetMode().fpcOrdinal() == 0 && "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature".equals(this.FOriginPart.getRelationships().getRelationship(I).getRelationshipType()))
                            if (system.fpc_unicodestr_compare_equal(this.FOriginPart.getRelationships().getRelationship(I).getTarget(), SigHandler.getSignaturePart().getURI()) == 0 || system.fpc_unicodestr_compare_equal(this.FOriginPart.getRelationships().getRelationship(I).getTarget(), SBOfficeXMLCore.getRelativePartURI(SigHandler.getSignaturePart().getURI(), SBOfficeXMLCore.getPartURIPath(this.FOriginPart.getURI()))) == 0)
                                this.FOriginPart.getRelationships().delete(I);
                            
                    }
                    while (!(I <= 0));
                }
                
            }
            
            /* Remove signature part */
            this.FPackage.deletePart(SigHandler.getSignaturePart().getURI());
            // The signature part is deleted from the package and the handler reset, so it no
            // longer refers to a removed part.
            SigHandler.reset();
        }
        
        /* Remove handler from common list */
        this.FSignatureHandlers.removeAt(Index);
        // Only handlers found in the owned list are freed here; a caller-owned handler is just
        // removed from the document.
        I = this.FOwnSignatureHandlers.indexOf(SigHandler);
        if (I >= 0)
        {
            this.FOwnSignatureHandlers.removeAt(I);
            Object[] os = new Object[1];
            os[0] = SigHandler;
            SBUtils.freeAndNil(os);
            SigHandler = (TElOfficeOpenXMLCustomSignatureHandler) os[0];
        }
        
    }
    
    /**
     * Passes the asynchronous state straight to the handler, which finishes its own signature.
     */
    public final void completeAsyncSign(TElOfficeOpenXMLCustomSignatureHandler Handler, TElDCAsyncState State)
    {
        Handler.completeAsyncSign(State);
    }
    
    public final TElOfficeOpenXMLCustomSignatureHandler getSignatureHandlers(int Index)
    {
        TElOfficeOpenXMLCustomSignatureHandler result = null;
        result = this.getSignatureHandler(Index);
        return result;
    }
    
    public TElOfficePackage getPackage()
    {
        TElOfficePackage result = null;
        result = this.FPackage;
        return result;
    }
    
    /**
     * Returns a new copy of the event, so changing the result does not change this document.
     */
    public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream()
    {
        TSBOfficeCreateTemporaryStreamEvent result = new TSBOfficeCreateTemporaryStreamEvent();
        {
            this.FOnCreateTemporaryStream.fpcDeepCopy(result);
        }
        return result;
    }
    
    /**
     * Copies value into the existing event holder, which the package callbacks consult on each
     * call.
     */
    public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent value)
    {
        {
            value.fpcDeepCopy(this.FOnCreateTemporaryStream);
        }
    }
    
    /**
     * Returns a new copy of the event, so changing the result does not change this document.
     */
    public TSBOfficeCloseTemporaryStreamEvent getOnCloseTemporaryStream()
    {
        TSBOfficeCloseTemporaryStreamEvent result = new TSBOfficeCloseTemporaryStreamEvent();
        {
            this.FOnCloseTemporaryStream.fpcDeepCopy(result);
        }
        return result;
    }
    
    /**
     * Copies value into the existing event holder, so the change applies to a package already
     * opened.
     */
    public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent value)
    {
        {
            value.fpcDeepCopy(this.FOnCloseTemporaryStream);
        }
    }
    
}
