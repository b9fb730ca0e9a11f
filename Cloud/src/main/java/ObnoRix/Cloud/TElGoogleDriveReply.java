/*
 * Holds one reply to a comment as parsed from Drive JSON, and lets callers change or remove it on
 * the server. load fills the fields from a reply object, including a nested author parsed by the
 * user type. setContent and delete send requests through the storage reached via the owning
 * comment. assign and clone_2 copy the fields, giving the copy its own author object and cloned
 * dates.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.ArrayList;
import java.util.Date;

public class TElGoogleDriveReply extends TSBBaseObject {

    /**
     * Without an owner comment, which is the case after delete or after the parameterless
     * constructor, every storage call throws.
     */
    protected final TElGoogleDriveDataStorage getStorage() {
        if (FOwner != null) {
            return FOwner.getStorage();
        } else {
            throw (EElGoogleDriveDataStorageError) (new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Google Drive data storage not found"));
        }
    }

    /**
     * When Update is false, the ID, texts, dates and author are reset first, so keys missing from
     * Data leave them empty. When Update is true, each lookup defaults to the current value, so
     * only keys present in Data overwrite it.
     */
    protected final void load(TElJsonObject Data, boolean Update) {
        String S = "";
        TElJsonObject Obj = null;

        Obj = null;
        if (!Update) {
            Object[] os = new Object[] {FAuthor};
            SBUtils.freeAndNil(os);
            FAuthor = (TElGoogleDriveUser) os[0];
            String[] content = new String[] {FContent};
            SBUtils.releaseString(content);
            FContent = content[0];
            String[] htmlContent = new String[] {FHtmlContent};
            SBUtils.releaseString(htmlContent);
            FHtmlContent = htmlContent[0];
            String[] id = new String[] {FID};
            SBUtils.releaseString(id);
            FID = id[0];
            FCreatedDate = SBUtils.emptyDateTime();
            FModifiedDate = SBUtils.emptyDateTime();
        }

        S = Data.getStringValue("kind", "");
        if (!(SBStrUtils.stringIsEmpty(S)) && !(SBStrUtils.stringEquals(S, "drive#commentReply"))) {
            throw (EElGoogleDriveDataStorageError) (new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object kind: \"%s\"; expected: \"%s\"", S, "drive#commentReply"));
        }

        FID = Data.getStringValue("replyId", FID);
        FContent = Data.getStringValue("content", FContent);
        FHtmlContent = Data.getStringValue("htmlContent", FHtmlContent);
        FDeleted = Data.getBooleanValue("deleted", FDeleted);
        S = Data.getStringValue("createdDate", "");
        if (!(SBStrUtils.stringIsEmpty(S))) {
            // Dates change only when a non-empty value is present. An empty or missing key keeps
            // the prior or reset value.
            FCreatedDate = SBGoogleDriveDataStorage.parseGoogleDriveDateTime(S);
        }

        S = Data.getStringValue("modifiedDate", "");
        if (!(SBStrUtils.stringIsEmpty(S))) {
            FModifiedDate = SBGoogleDriveDataStorage.parseGoogleDriveDateTime(S);
        }

        S = Data.getStringValue("verb", "");
        // Only "resolve" and "reopen" change FAction, and other verbs leave it as it was. Reset
        // mode does not clear FAction.
        if (SBStrUtils.stringEquals(S, "resolve", true)) {
            FAction = TSBGoogleDriveReplyAction.gdraResolve;
        } else if (SBStrUtils.stringEquals(S, "reopen", true)) {
            FAction = TSBGoogleDriveReplyAction.gdraReopen;
        }

        Obj = Data.getObjectIfExists("author");
        if (Obj != null) {
            // An existing author object is reused and reloaded rather than replaced.
            if (FAuthor == null) {
                FAuthor = new TElGoogleDriveUser();
            }

            FAuthor.load(Obj, false);
        }
    }

    protected TSBGoogleDriveReplyAction FAction;

    protected TElGoogleDriveUser FAuthor;

    protected String FContent;

    protected Date FCreatedDate;

    protected boolean FDeleted;

    protected String FHtmlContent;

    protected String FID;

    protected Date FModifiedDate;

    /**
     * A request is sent only when the text differs from FContent. This reply is handed to
     * replyUpdate, and FContent itself is not assigned here.
     */
    public final void setContent(String Value) {
        if (!(SBStrUtils.stringEquals(FContent, Value))) {
            getStorage().replyUpdate(FOwner.getOwner().getID(), FOwner.getID(), FID, Value, "", this);
        }
    }

    protected TElGoogleDriveComment FOwner;
/**
 * <p>Constructor Create.</p>
 */

    public TElGoogleDriveReply(TElGoogleDriveComment AOwner) {
        // Starts with no action, no author, empty strings and empty dates.
        super();
        FOwner = AOwner;
        FAction = TSBGoogleDriveReplyAction.gdraNoAction;
        FAuthor = null;
        FContent = "";
        FCreatedDate = SBUtils.emptyDateTime();
        FDeleted = false;
        FHtmlContent = "";
        FID = "";
        FModifiedDate = SBUtils.emptyDateTime();
    }

    /**
     * Leaves every field at its Java default, including a null FOwner, so getStorage throws until
     * an owner is set.
     */
    public TElGoogleDriveReply() {
    }

    @Override
    public void Destroy() {
        String[] content = new String[] {FContent};
        SBUtils.releaseString(content);
        FContent = content[0];
        String[] htmlContent = new String[] {FHtmlContent};
        SBUtils.releaseString(htmlContent);
        FHtmlContent = htmlContent[0];
        String[] id = new String[] {FID};
        SBUtils.releaseString(id);
        FID = id[0];
        Object[] os = new Object[] {FAuthor};
        SBUtils.freeAndNil(os);
        FAuthor = (TElGoogleDriveUser) os[0];
        FOwner = null;
        super.Destroy();
    }

    /**
     * Does nothing for a null source. The author is copied into this object's own user instance,
     * or freed when the source has none. Dates are cloned rather than shared.
     */
    public final void assign(TElGoogleDriveReply Source) {
        if (Source != null) {
            if (Source.FAuthor != null) {
                if (FAuthor == null) {
                    FAuthor = new TElGoogleDriveUser();
                }

                FAuthor.assign(Source.FAuthor);
            } else {
                Object[] os = new Object[] {FAuthor};
                SBUtils.freeAndNil(os);
                FAuthor = (TElGoogleDriveUser) os[0];
            }

            FAction = Source.FAction;
            FContent = Source.FContent;
            FCreatedDate = SBUtils.dateTimeClone(Source.FCreatedDate);
            FDeleted = Source.FDeleted;
            FHtmlContent = Source.FHtmlContent;
            FID = Source.FID;
            FModifiedDate = SBUtils.dateTimeClone(Source.FModifiedDate);
        }

    }

    /**
     * The copy keeps the same owner comment.
     */
    public final TElGoogleDriveReply clone_2() {
        TElGoogleDriveReply result = null;
        TElGoogleDriveReply Obj = null;

        Obj = null;
        Obj = new TElGoogleDriveReply(FOwner);
        Obj.assign(this);
        result = Obj;
        return result;
    }
/**
 * <p>Removes the reply from the cloud storage.</p>
 */

    public final void delete() {
        // The server delete runs first. After that the reply is taken out of its owner's list and
        // detached from the owner, so later server calls on it throw.
        getStorage().replyDelete(FOwner.getOwner().getID(), FOwner.getID(), FID);
        ((ArrayList) (FOwner.FReplies.FList)).remove(this);
        FOwner = null;
    }

    /**
     * This is null when no author has been loaded or assigned.
     */
    public TElGoogleDriveUser getAuthor() {
        TElGoogleDriveUser result = null;
        result = FAuthor;
        return result;
    }

    public String getContent() {
        String result = "";
        result = FContent;
        return result;
    }

    public Date getCreatedDate() {
        Date result = null;
        result = FCreatedDate;
        return result;
    }

    public boolean getDeleted() {
        boolean result = false;
        result = FDeleted;
        return result;
    }

    public String getHtmlContent() {
        String result = "";
        result = FHtmlContent;
        return result;
    }

    public String getID() {
        String result = "";
        result = FID;
        return result;
    }

    public Date getModifiedDate() {
        Date result = null;
        result = FModifiedDate;
        return result;
    }

    /**
     * This is null after delete.
     */
    public TElGoogleDriveComment getOwner() {
        TElGoogleDriveComment result = null;
        result = FOwner;
        return result;
    }

}
