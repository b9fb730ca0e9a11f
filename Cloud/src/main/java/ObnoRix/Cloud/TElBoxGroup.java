/*
 * Represents a Box group with creation and modification times and a member list, bound to a
 * storage that carries out its rename, delete and refresh calls. Every call that goes through
 * getStorage raises an error once the storage reference is null, which delete causes.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;

import java.util.Date;

public class TElBoxGroup extends TElBoxGroupInfo {
    /**
     * Set by the storage-taking constructor and cleared by delete.
     */
    protected TElBoxDataStorage FStorage = null;
    protected Date FCreatedAt;
    protected Date FModifiedAt;
    protected TElBoxGroupMembers FMembers = null;

    /**
     * Members are emptied before the base state is reset.
     */
    protected void clear() {
        FMembers.clear();
        super.clear();
    }

    /**
     * Raises SB_CLOUD_ERROR_STORAGE_NOT_FOUND when the group has no storage, for example after
     * delete.
     */
    protected final TElBoxDataStorage getStorage() {
        TElBoxDataStorage result = null;
        if ( FStorage != null) {
            result =  FStorage;
            return result;
        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
        }
    }

    /**
     * Both dates are parsed with their current values passed as the fallback.
     */
    protected void load(TElJsonObject Data, boolean Update) {
        super.load(Data, Update);
        FCreatedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("created_at", ""), FCreatedAt);
        FModifiedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("modified_at", ""), FModifiedAt);
    }

    /**
     * Sends {"name": Value} to groupUpdate along with this group. The name is not assigned locally
     * here.
     */
    public final void setName(String Value) {
        TElJsonObject Envelope = null;
        Object[] envelopeHolder;
        Envelope = new TElJsonObject();
        try {
            Envelope.setStringValue("name", Value);
            ( getStorage()).groupUpdate(super.FID, Envelope, this);
        } finally {
            envelopeHolder = new Object[1];
            envelopeHolder[0] = Envelope;
            SBUtils.freeAndNil(envelopeHolder);
            Envelope = (TElJsonObject) envelopeHolder[0];
        }
    }

    /**
     * Both dates start at SBUtils.emptyDateTime() until load sets them.
     */
    public TElBoxGroup(TElBoxDataStorage AStorage) {
        FStorage = AStorage;
        FCreatedAt = SBUtils.emptyDateTime();
        FModifiedAt = SBUtils.emptyDateTime();
        FMembers = new TElBoxGroupMembers(this);
    }

    public void Destroy() {
        Object[] membersHolder = new Object[1];
        membersHolder[0] = FMembers;
        SBUtils.freeAndNil(membersHolder);
        FMembers = (TElBoxGroupMembers) membersHolder[0];
        super.Destroy();
    }

    /**
     * The server delete runs first, so if it throws the group stays in the storage's FGroups and
     * keeps its storage. Only afterwards is the group removed from that list and detached.
     */
    public final void delete() {
        ( getStorage()).groupDelete(super.FID);
        FStorage.FGroups.remove(this);
        FStorage = null;
    }

    public final void refresh() {
        ( getStorage()).groupGet(super.FID, "", this);
    }

    public Date getCreatedAt() {
        Date result = null;
        result = FCreatedAt;
        return result;
    }

    public TElBoxGroupMembers getMembers() {
        TElBoxGroupMembers result = null;
        result = FMembers;
        return result;
    }

    public Date getModifiedAt() {
        Date result = null;
        result = FModifiedAt;
        return result;
    }

    public String getName() {
        String result = "";
        result = super.getName();
        return result;
    }

    public TElBoxGroup() {
    }
}
