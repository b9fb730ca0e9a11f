/*
 * Keeps a lazily loaded list of the replies to one comment, fetched from the Google Drive storage
 * that is reached through the owning comment. The list starts as null. getCount, getItem and add
 * call refresh while it is null. refresh clears the list and then pulls pages through load until
 * no nextPageToken comes back. add posts a new reply to storage and appends the parsed result.
 * clear frees every reply and the list itself, which puts the object back in the unloaded state.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElGoogleDriveReplies extends TSBBaseObject {

    /**
     * Starts from an empty, unloaded state. If the source list is null, this list also stays null,
     * so it loads lazily on first access. Otherwise each reply is copied through clone_2, so the
     * two lists never share reply objects.
     */
    protected final void assign(TElGoogleDriveReplies Source) {
        int I = 0;

        this.clear();
        if (Source.FList != null) {
            FList = new ArrayList();

            // The decrement-then-increment loop visits indexes 0 to stop1 inclusive. For example,
            // three items give stop1 = 2 and I = 0, 1, 2. An empty list gives stop1 = -1, which
            // skips the loop.
            int stop1 = (Source.FList.getCount() - 1);
            I = 0;
            if (stop1 >= I) {
                I--;
                do {
                    I++;
                    FList.add(((TElGoogleDriveReply) (Source.FList.getItem(I))).clone_2());
                } while (!(I == stop1));
            }
        }
    }

    /**
     * Frees each reply, then the list, and leaves FList null. This is why the public accessors
     * refill it afterwards.
     */
    protected final void clear() {
        TElGoogleDriveReply Reply = null;
        int I = 0;

        if (FList != null) {
            int stop2 = (FList.getCount() - 1);
            I = 0;
            if (stop2 >= I) {
                I--;
                do {
                    I++;
                    Reply = (TElGoogleDriveReply) (FList.getItem(I));
                    // The slot is emptied before the reply is freed, so the list never holds a
                    // freed object.
                    FList.setItem(I, null);
                    Object[] os = new Object[] {Reply};
                    SBUtils.freeAndNil(os);
                    Reply = (TElGoogleDriveReply) os[0];
                } while (!(I == stop2));
            }
            Object[] os = new Object[] {FList};
            SBUtils.freeAndNil(os);
            FList = (ArrayList) os[0];
        }
    }

    /**
     * Storage is only reachable through the owner comment. Without an owner, every server call
     * made by this list throws.
     */
    protected final TElGoogleDriveDataStorage getStorage() {
        if (FOwner != null) {
            return FOwner.getStorage();
        } else {
            throw (EElGoogleDriveDataStorageError) (new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Google Drive data storage not found"));
        }
    }

    /**
     * Appends one page of a reply list to FList without clearing it, so refresh can call it once
     * per page. A missing or empty kind is accepted. Any other value must match
     * "drive#commentReplyList", compared with the case-insensitive flag.
     */
    protected final void load(TElJsonObject Data) {
        String S = "";
        int I = 0;
        TElJsonObject Obj = null;
        TElJsonArray Items = null;
        TElGoogleDriveReply Item = null;

        Item = null;
        S = Data.getStringValue("kind", "");
        if (!(SBStrUtils.stringIsEmpty(S)) && !(SBStrUtils.stringEquals(S, "drive#commentReplyList", true))) {
            throw (EElGoogleDriveDataStorageError) (new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object kind: \"%s\"; expected: \"%s\"", S, "drive#commentReplyList"));
        }

        if (FList == null) {
            FList = new ArrayList();
        }

        Items = Data.getArrayIfExists("items");
        if (Items != null && Items.getLength() != 0) {
            int stop3 = (Items.getLength() - 1);
            I = 0;
            if (stop3 >= I) {
                I--;
                do {
                    I++;
                    // Entries that are not JSON objects come back as null and are skipped.
                    Obj = Items.getObjectIfExists(I);
                    if (Obj != null) {
                        Item = new TElGoogleDriveReply(FOwner);
                        try {
                            // If parsing fails, only the failing reply is freed before the error
                            // is rethrown. Replies already appended from earlier entries stay in
                            // the list.
                            Item.load(Obj, false);
                            FList.add(Item);
                        } catch (Throwable e) {
                            SBUtils.freeAndNil(new Object[] {Item});
                            throw e;
                        }
                    }
                } while (!(I == stop3));
            }
        }
    }

    /**
     * Loading happens on first use, so the first call can make server requests.
     */
    public final int getCount() {
        int result = 0;
        if (FList == null) {
            refresh(false);
        }

        result = FList.getCount();
        return result;
    }

    public final TElGoogleDriveReply getItem(int Index) {
        TElGoogleDriveReply result = null;
        if (FList == null) {
            refresh(false);
        }

        // The index is passed to the list unchecked.
        result = (TElGoogleDriveReply) (FList.getItem(Index));
        return result;
    }

    /**
     * Null means the list has not been loaded yet.
     */
    protected ArrayList FList;

    /**
     * Supplies the comment ID and its owner's ID used in every storage call. It is null after the
     * parameterless constructor.
     */
    protected TElGoogleDriveComment FOwner;
/**
 * <p>Constructor Create.</p>
 */

    public TElGoogleDriveReplies(TElGoogleDriveComment AOwner) {
        super();
        FOwner = AOwner;
    }

    public TElGoogleDriveReplies() {
    }

    @Override
    public void Destroy() {
        this.clear();
        FOwner = null;
        super.Destroy();
    }
/**
 * <p>Adds a comment reply to the comment.</p>
 * @param Content Text to post.
 * @param Action Comment action.
 * @return The index of the newly added entry.
 */

    public final int add(String Content, TSBGoogleDriveReplyAction Action) {
        // The list is loaded before posting, so FList exists when the new reply is appended.
        int result = 0;
        TElJsonObject Data = null;
        TElGoogleDriveReply Reply = null;
        String Verb = "";

        result = -1;
        Data = null;
        Reply = null;
        if (FList == null) {
            refresh(false);
        }

        // Only resolve and reopen send a verb. Any other action sends an empty verb.
        switch (Action) {
            case gdraResolve:
                Verb = "resolve";
                break;
            case gdraReopen:
                Verb = "reopen";
                break;
            default:
                Verb = "";
        }
        Data = getStorage().replyInsert(FOwner.getOwner().getID(), FOwner.getID(), Content, Verb, "");
        try {
            Reply = new TElGoogleDriveReply(FOwner);
            try {
                Reply.load(Data, false);
            } catch (Throwable e) {
                SBUtils.freeAndNil(new Object[] {Reply});
                throw e;
            }
            // The reply is appended only after it has parsed fully. The response JSON is freed in
            // every case.
            result = FList.add(Reply);
        } finally {
            Object[] os = new Object[] {Data};
            SBUtils.freeAndNil(os);
            Data = (TElJsonObject) os[0];
        }
        return result;
    }
/**
 * <p>Refreshes comment replies' list from Google Drive storage.</p>
 * @param IncludeDeleted Includes the deleted replies to the list.
 */

    public final void refresh(boolean IncludeDeleted) {
        String PageToken = "";
        TElJsonObject Response = null;

        // Clearing first means the pages fetched below replace, rather than extend, the current
        // list. For example, if the first response has a nextPageToken and the second has none,
        // the loop runs twice and load appends both pages.
        this.clear();
        PageToken = "";
        do {
            Response = getStorage().replyList(FOwner.getOwner().getID(), FOwner.getID(), IncludeDeleted, 0, PageToken, "kind,nextPageToken,items");
            try {
                this.load(Response);
                PageToken = Response.getStringValue("nextPageToken", "");
            } finally {
                Object[] os = new Object[] {Response};
                SBUtils.freeAndNil(os);
                Response = (TElJsonObject) os[0];
            }
        } while (!(SBStrUtils.stringIsEmpty(PageToken)));
    }

}
