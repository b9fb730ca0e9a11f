/*
 * Holds nine boolean permission flags for a Box storage object. load fills them from a JSON
 * object, and assign and clone_2 copy them between instances. load can either reset the flags or
 * keep the current values as defaults for keys the JSON lacks, so a partial update changes only
 * the keys it carries. The owner reference is set only at construction and is carried into clones,
 * but assign never copies it.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElJsonObject;

import org.freepascal.rtl.TObject;

public class TElBoxDataStorageObjectPermissions extends TObject {
    /**
     * Owning storage object, set only by the owner-taking constructor. clone_2 reuses it for the
     * copy and assign leaves it untouched.
     */
    protected TElBoxDataStorageObject FOwner = null;
    protected boolean FCanComment = false;
    protected boolean FCanDelete = false;
    protected boolean FCanDownload = false;
    protected boolean FCanInviteCollaborator = false;
    protected boolean FCanPreview = false;
    protected boolean FCanRename = false;
    protected boolean FCanSetShareAccess = false;
    protected boolean FCanShare = false;
    protected boolean FCanUpload = false;

    /**
     * Resets every flag to false. load calls it when not updating and assign calls it before
     * copying.
     */
    protected final void clear() {
        FCanComment = false;
        FCanDelete = false;
        FCanDownload = false;
        FCanInviteCollaborator = false;
        FCanPreview = false;
        FCanRename = false;
        FCanSetShareAccess = false;
        FCanShare = false;
        FCanUpload = false;
    }

    /**
     * Data is dereferenced without a null check. With Update false the flags are cleared first, so
     * a missing key reads as false. With Update true each current value is passed as the default,
     * so a JSON holding only "can_delete": true changes FCanDelete and leaves the other eight
     * flags as they were.
     */
    protected final void load(TElJsonObject Data, boolean Update) {
        if (!Update) {
            clear();
        }
        FCanComment = Data.getBooleanValue("can_comment", FCanComment);
        FCanDelete = Data.getBooleanValue("can_delete", FCanDelete);
        FCanDownload = Data.getBooleanValue("can_download", FCanDownload);
        FCanInviteCollaborator = Data.getBooleanValue("can_invite_collaborator", FCanInviteCollaborator);
        FCanPreview = Data.getBooleanValue("can_preview", FCanPreview);
        FCanRename = Data.getBooleanValue("can_rename", FCanRename);
        FCanSetShareAccess = Data.getBooleanValue("can_set_share_access", FCanSetShareAccess);
        FCanShare = Data.getBooleanValue("can_share", FCanShare);
        FCanUpload = Data.getBooleanValue("can_upload", FCanUpload);
    }

    public TElBoxDataStorageObjectPermissions(TElBoxDataStorageObject AOwner) {
        FOwner = AOwner;
        FCanComment = false;
        FCanDelete = false;
        FCanDownload = false;
        FCanInviteCollaborator = false;
        FCanPreview = false;
        FCanRename = false;
        FCanSetShareAccess = false;
        FCanShare = false;
        FCanUpload = false;
    }

    /**
     * Clearing first means a null Source leaves all flags false rather than unchanged. The owner
     * is not copied.
     */
    public final void assign(TElBoxDataStorageObjectPermissions Source) {
        clear();
        if (Source != null) {
            FCanComment = Source.FCanComment;
            FCanDelete = Source.FCanDelete;
            FCanDownload = Source.FCanDownload;
            FCanInviteCollaborator = Source.FCanInviteCollaborator;
            FCanPreview = Source.FCanPreview;
            FCanRename = Source.FCanRename;
            FCanSetShareAccess = Source.FCanSetShareAccess;
            FCanShare = Source.FCanShare;
            FCanUpload = Source.FCanUpload;
        }
    }

    /**
     * The copy shares this object's owner and then takes its flags through assign.
     */
    public final TElBoxDataStorageObjectPermissions clone_2() {
        TElBoxDataStorageObjectPermissions result = null;
        result = new TElBoxDataStorageObjectPermissions(FOwner);
        result.assign(this);
        return result;
    }

    public boolean getCanComment() {
        boolean result = false;
        result = FCanComment;
        return result;
    }

    public boolean getCanDelete() {
        boolean result = false;
        result = FCanDelete;
        return result;
    }

    public boolean getCanDownload() {
        boolean result = false;
        result = FCanDownload;
        return result;
    }

    public boolean getCanInviteCollaborator() {
        boolean result = false;
        result = FCanInviteCollaborator;
        return result;
    }

    public boolean getCanPreview() {
        boolean result = false;
        result = FCanPreview;
        return result;
    }

    public boolean getCanRename() {
        boolean result = false;
        result = FCanRename;
        return result;
    }

    public boolean getCanSetShareAccess() {
        boolean result = false;
        result = FCanSetShareAccess;
        return result;
    }

    public boolean getCanShare() {
        boolean result = false;
        result = FCanShare;
        return result;
    }

    public boolean getCanUpload() {
        boolean result = false;
        result = FCanUpload;
        return result;
    }

    /**
     * Leaves FOwner null and all flags false through the field initializers.
     */
    public TElBoxDataStorageObjectPermissions() {
    }
}
