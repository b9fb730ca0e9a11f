/*
 * Holds one Box collaboration record that belongs to a folder and mirrors the JSON the storage
 * returns for it. load fills the fields from a JSON object, either replacing everything or
 * updating in place. accept, reject, setRole, delete and refresh do no local work of their own:
 * each builds a request and goes through the storage reached via the owning folder. At most one of
 * the group and the user holds an object after a load that sees a group or user grantee.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

//-----------------------------------------------------------------------------
/// <summary>
/// Specifies a collaboration object.
/// </summary>
/// <remarks>
/// <para><c>TElBoxCollaboration</c> defines the privileged access to a folder.
/// Such access will be granted to the specified user or users of a given group,
/// depending on whether <c>Group</c> or <c>User</c> property has assigned value.</para>
/// </remarks>
//-----------------------------------------------------------------------------
public class TElBoxCollaboration extends TSBBaseObject {

    /**
     * Owning folder and the only route to the storage; delete sets it to null, after which every
     * storage call throws.
     */
    protected TElBoxFolder FOwner;
    protected Date FAcknowledgedAt;
    protected Date FCreatedAt;
    protected TElBoxUserInfo FCreatedBy;
    protected Date FExpiresAt;
    protected String FID;
    protected Date FModifiedAt;
    protected TSBBoxCollaborationRole FRole;
    protected TSBBoxCollaborationStatus FStatus;
    protected TElBoxGroupInfo FGroup;
    protected TElBoxUserInfo FUser;

    /**
     * Puts the object back into its unloaded state and frees the nested info objects; FOwner is
     * kept. load calls it only when Update is false.
     */
    protected final void clear() {
        // The helper takes a one-element array, and whatever it leaves there is copied back into
        // the field.
        String[] local1 = new String[]{FID};
        SBUtils.releaseString(local1);
        FID = local1[0];

        // The ID is set to empty whatever the release left behind.
        FID = SBStrUtils.EmptyString;
        Object[] local2 = new Object[]{FCreatedBy};
        SBUtils.freeAndNil(local2);
        FCreatedBy = (TElBoxUserInfo) local2[0];
        Object[] local3 = new Object[]{FGroup};
        SBUtils.freeAndNil(local3);
        FGroup = (TElBoxGroupInfo) local3[0];
        Object[] local4 = new Object[]{FUser};
        SBUtils.freeAndNil(local4);
        FUser = (TElBoxUserInfo) local4[0];

        FAcknowledgedAt = SBUtils.emptyDateTime();
        FCreatedAt = SBUtils.emptyDateTime();
        FExpiresAt = SBUtils.emptyDateTime();
        FModifiedAt = SBUtils.emptyDateTime();
        FRole = TSBBoxCollaborationRole.bcrUnknown;
        FStatus = TSBBoxCollaborationStatus.bcsUnknown;
    }

    /**
     * Delegates to the owner viewed as a TElBoxDataStorageObject; with no owner, for example after
     * delete or the no-argument constructor, it throws EElBoxDataStorageError.
     */
    protected final TElBoxDataStorage getStorage() {


        TElBoxDataStorage result = null;
        if (FOwner != null) {
            result = ((TElBoxDataStorageObject) FOwner).getStorage();
            return result;
        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
        }
    }

    /**
     * With Update false, fields missing from Data end up empty because clear ran first; with
     * Update true, each field receives its current value as the fallback, so an absent key such as
     * role leaves the earlier value in place.
     */
    protected final void load(TElJsonObject Data, boolean Update) {
        String S = "";
        Object Obj = null;

        if (!Update) {
            clear();
        }

        // When Update is false, clear has already run, so a wrong type leaves the object empty
        // rather than unchanged.
        S = Data.getStringValue("type");
        if (!SBStrUtils.stringEquals(S, "collaboration")) {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object type: \"%s\"; expected: \"%s\"", S, "collaboration");
        }

        // Unlike the later keys, id is read without a default.
        FID = Data.getStringValue("id");
        // An existing creator object is reused and reloaded, so callers holding it see the new
        // values.
        Obj = (TElJsonObject) Data.getObjectIfExists("created_by");
        if (Obj != null) {
            if (FCreatedBy == null) {
                FCreatedBy = new TElBoxUserInfo();
            }
            FCreatedBy.load((TElJsonObject) Obj, Update);
        }

        // The current value is passed as the fallback for an empty or missing timestamp.
        FAcknowledgedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("acknowledged_at", SBStrUtils.EmptyString), FAcknowledgedAt);
        FCreatedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("created_at", SBStrUtils.EmptyString), FCreatedAt);
        FExpiresAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("expires_at", SBStrUtils.EmptyString), FExpiresAt);
        FModifiedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("modified_at", SBStrUtils.EmptyString), FModifiedAt);
        FRole = SBBoxDataStorage.strToCollaborationRoleDef(Data.getStringValue("role", SBStrUtils.EmptyString), FRole);
        FStatus = SBBoxDataStorage.strToCollaborationStatusDef(Data.getStringValue("status", SBStrUtils.EmptyString), FStatus);

        // A group grantee frees the user and loads the group; a user grantee does the reverse. Any
        // other type, or no accessible_by, leaves both untouched.
        Obj = (TElJsonObject) Data.getObjectIfExists("accessible_by");
        if (Obj != null) {
            S = ((TElJsonObject) Obj).getStringValue("type");
            if (SBStrUtils.stringEquals(S, "group")) {
                Object[] local1 = new Object[]{FUser};
                SBUtils.freeAndNil(local1);
                FUser = (TElBoxUserInfo) local1[0];
                if (FGroup == null) {
                    FGroup = new TElBoxGroupInfo();
                }
                FGroup.load((TElJsonObject) Obj, Update);
            } else if (SBStrUtils.stringEquals(S, "user")) {
                Object[] local2 = new Object[]{FGroup};
                SBUtils.freeAndNil(local2);
                FGroup = (TElBoxGroupInfo) local2[0];
                if (FUser == null) {
                    FUser = new TElBoxUserInfo();
                }
                FUser.load((TElJsonObject) Obj, Update);
            }
        }
    }

    /**
     * Sends a body carrying only the new role to collaborationUpdate together with this object.
     * The method never assigns FRole itself, so the local role changes only through what the
     * storage does with the passed object.
     */
    public final void setRole(TSBBoxCollaborationRole Value) {


        TElJsonObject envelope = new TElJsonObject();
        try {
            envelope.setStringValue("role", SBBoxDataStorage.collaborationRoleToStr(Value));

            this.getStorage().collaborationUpdate(this.FID, SBStrUtils.EmptyString, SBStrUtils.EmptyString, envelope, this);
        } finally {
            Object[] local1 = new Object[]{envelope};
            SBUtils.freeAndNil(local1);
            envelope = (TElJsonObject) local1[0];

        }

    }

    /**
     * Same request shape as setRole but with the status key; accept and reject are its callers.
     */
    protected final void setStatus(TSBBoxCollaborationStatus Value) {


        TElJsonObject envelope = new TElJsonObject();
        try {
            envelope.setStringValue("status", SBBoxDataStorage.collaborationStatusToStr(Value));

            this.getStorage().collaborationUpdate(this.FID, SBStrUtils.EmptyString, SBStrUtils.EmptyString, envelope, this);
        } finally {
            Object[] local1 = new Object[]{envelope};
            SBUtils.freeAndNil(local1);
            envelope = (TElJsonObject) local1[0];

        }

    }

    /**
     *
     * Creates an instance of the <c>TElBoxCollaboration</c> class.
     *
     */
    public TElBoxCollaboration(TElBoxFolder AOwner) {
        // FGroup and FUser keep the Java default null until load sees an accessible_by object.
        super();
        this.FOwner = AOwner;

        this.FAcknowledgedAt = SBUtils.emptyDateTime();
        this.FCreatedAt = SBUtils.emptyDateTime();
        this.FCreatedBy = null;
        this.FExpiresAt = SBUtils.emptyDateTime();
        this.FID = SBStrUtils.EmptyString;
        this.FModifiedAt = SBUtils.emptyDateTime();
        this.FRole = TSBBoxCollaborationRole.bcrUnknown;
        this.FStatus = TSBBoxCollaborationStatus.bcsUnknown;
    }

    /**
     * Leaves every field at its Java default, including a null owner and a null ID, so storage
     * calls throw until an owner exists.
     */
    public TElBoxCollaboration() {
        super();
    }

    /**
     *
     * Destroys an instance of the <c>TElBoxCollaboration</c> class.
     *
     */
    @Override
    public void Destroy() {


        // Frees the ID and the nested info objects before the base teardown; FOwner is left as it
        // is.
        String[] local1 = new String[]{FID};
        SBUtils.releaseString(local1);
        FID = local1[0];

        Object[] local2 = new Object[]{FCreatedBy};
        SBUtils.freeAndNil(local2);
        FCreatedBy = (TElBoxUserInfo) local2[0];
        Object[] local3 = new Object[]{FGroup};
        SBUtils.freeAndNil(local3);
        FGroup = (TElBoxGroupInfo) local3[0];
        Object[] local4 = new Object[]{FUser};
        SBUtils.freeAndNil(local4);
        FUser = (TElBoxUserInfo) local4[0];

        super.Destroy();
    }

    /**
     *
     * Accepts the collaboration.
     *
     */
    public final void accept() {

        // Sends an accepted status through setStatus.
        setStatus(TSBBoxCollaborationStatus.bcsAccepted);
    }

    /**
     *
     * Deletes the collaboration.
     *
     */
    public final void delete() {


        // The server delete runs first; if it throws, the owner's list and FOwner stay as they
        // were. This method does not free the object.
        this.getStorage().collaborationDelete(this.FID, SBStrUtils.EmptyString);

        // Drops this object from the folder's FCollaborations list, then detaches it so it can no
        // longer reach the storage.
        this.FOwner.FCollaborations.remove(this);
        this.FOwner = null;
    }

    /**
     *
     * Refreshes the collaboration.
     *
     */
    public final void refresh() {


        // Passes this object so the storage can reload it with the fetched data.
        this.getStorage().collaborationGet(this.FID, SBStrUtils.EmptyString, SBStrUtils.EmptyString, this);
    }

    /**
     *
     * Rejects the collaboration.
     *
     */
    public final void reject() {

        // Sends a rejected status through setStatus.
        setStatus(TSBBoxCollaborationStatus.bcsRejected);
    }

    /**
     *
     * Specifies the time when the collaboration became accepted or rejected.
     *
     */
    public Date getAcknowledgedAt() {
        // Holds the empty date value until a load supplies acknowledged_at.
        Date result;

        result = FAcknowledgedAt;

        return result;
    }

    /**
     *
     * Specifies when the collaboration was created.
     *
     */
    public Date getCreatedAt() {
        Date result;

        result = FCreatedAt;

        return result;
    }

    /**
     *
     * Specifies the user who created the collaboration.
     *
     */
    public TElBoxUserInfo getCreatedBy() {
        TElBoxUserInfo result = null;

        result = FCreatedBy;

        return result;
    }

    /**
     *
     * Specifies when the collaboration will expire.
     *
     */
    public Date getExpiresAt() {
        Date result;

        result = FExpiresAt;

        return result;
    }

    /**
     *
     * A group of users.
     *
     */
    public TElBoxGroupInfo getGroup() {
        // Null when the grantee is a user or no accessible_by object has been loaded.
        TElBoxGroupInfo result = null;

        result = FGroup;

        return result;
    }

    /**
     *
     * The unique identifier for this collaboration.
     *
     */
    public String getID() {
        // Empty before any load, or null after the no-argument constructor.
        String result = "";

        result = FID;

        return result;
    }

    /**
     *
     * The time at which the object was most recently modified.
     *
     */
    public Date getModifiedAt() {
        Date result;

        result = FModifiedAt;

        return result;
    }

    /**
     *
     * Defines the access rights for the collaboration.
     *
     */
    public TSBBoxCollaborationRole getRole() {
        TSBBoxCollaborationRole result;

        result = FRole;

        return result;
    }

    /**
     *
     * Specifies the current status of the collaboration.
     *
     */
    public TSBBoxCollaborationStatus getStatus() {
        TSBBoxCollaborationStatus result;

        result = FStatus;

        return result;
    }

    /**
     *
     * Stores the user whom the collaboration has been granted.
     *
     */
    public TElBoxUserInfo getUser() {
        // Null when the grantee is a group or no accessible_by object has been loaded.
        TElBoxUserInfo result = null;

        result = FUser;

        return result;
    }
}
