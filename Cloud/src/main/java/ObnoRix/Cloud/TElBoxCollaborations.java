package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

//-----------------------------------------------------------------------------
/// <summary>
/// Specifies a collection of user collaborations.
/// </summary>
/// <remarks>
/// <para><c>TElBoxCollaboration</c> defines the privileged access to a folder.
/// Such access will be granted to the specified user or users of a given group,
/// depending on whether <c>Group</c> or <c>User</c> property has assigned value.</para>
/// </remarks>
//-----------------------------------------------------------------------------
public class TElBoxCollaborations extends TSBBaseObject {

    protected TElBoxFolder FOwner;
    /**
     * Null means not loaded yet: getCount, getItem and add fetch from the server first. An empty
     * but non-null list counts as loaded.
     */
    protected ArrayList FList;

    /**
     * Clears this collection. It then gets an empty list when Source has one, and no list when
     * Source has none; in that case the next read fetches from the server.
     */
    protected final void assign(TElBoxCollaborations Source) {
        this.clear();

        if (Source.FList != null) {


            if (this.FList == null) {
                this.FList = new ArrayList();
            }


        } else {


            Object[] local3 = new Object[]{this.FList};
            SBUtils.freeAndNil(local3);
            this.FList = (ArrayList) local3[0];
        }

    }

    /**
     * Frees every collaboration and empties the list, but keeps FList itself, so the collection
     * still counts as loaded with zero items. Each slot is nulled before its object is freed.
     */
    protected final void clear() {


        TElBoxCollaboration Obj = null;
        if ((this.FList != null) && (this.FList.getCount() != 0)) {
            for (int I = 0, stop = this.FList.getCount() - 1; I <= stop; I++) {
                Obj = (TElBoxCollaboration) this.FList.getItem(I);
                if (Obj != null) {
                    this.FList.setItem(I, null);
                    Object[] local1 = new Object[]{Obj};
                    SBUtils.freeAndNil(local1);
                    Obj = (TElBoxCollaboration) local1[0];
                }
            }

            ((java.util.ArrayList) this.FList).clear();


        }

    }

    /**
     *
     * The number of user collaborations in the collection.
     *
     */
    public final int getCount() {
        // Fetches the list on first use, so this can make a server call and throw its errors.
        int result = 0;


        if (this.FList == null) {
            this.refresh();
        }

        result = this.FList.getCount();

        return result;
    }

    /**
     *
     * The collaboration object by the index.
     *
     */
    public final TElBoxCollaboration getItem(int Index) {
        TElBoxCollaboration result = null;


        if (this.FList == null) {
            this.refresh();
        }

        result = (TElBoxCollaboration) this.FList.getItem(Index);

        return result;
    }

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
     * Takes out the first equal entry without freeing it. The argument is an object, so this
     * resolves to remove(Object), not the by-index remove(int).
     */
    protected final void remove(TElBoxCollaboration Collaboration) {

        if (FList != null) {
            ((java.util.ArrayList) FList).remove(Collaboration);
        }
    }

    /**
     *
     * Instantiates the class.
     *
     * @param AOwner Folder object that this class instance will be associated with.
     */
    public TElBoxCollaborations(TElBoxFolder AOwner) {
        super();

        this.FOwner = AOwner;

        this.FList = null;
    }

    public TElBoxCollaborations() {
        super();
    }

    /**
     *
     * Finalizes the class instance.
     *
     */
    @Override
    public void Destroy() {
        // clear frees the items before the list itself is freed. FOwner is only dropped, not
        // freed.
        this.clear();
        Object[] local1 = new Object[]{this.FList};
        SBUtils.freeAndNil(local1);
        this.FList = (ArrayList) local1[0];

        this.FOwner = null;

        super.Destroy();
    }

    /**
     *
     * Creates a collaboration for the specified user group.
     *
     * @param Group The group to which the collaboration will be granted.
     * @param Role The preferred access rights to the folder.
     * @param Notify Whether the receiver of the collaboration should immediately get a notification.
     * @return The newly created collaboration.
     */
    public final TElBoxCollaboration add(TElBoxGroupInfo Group, TSBBoxCollaborationRole Role, boolean Notify) {
        TElBoxCollaboration result = null;


        TElJsonObject Obj = null;

        // Loading first gives FList a value for the append below. The request built here looks
        // like {"item":{"type":"folder","id":folder ID},"accessible_by":{"type":"group","id":group
        // ID},"role":role string}.
        if (FList == null) {
            this.refresh();
        }

        TElJsonObject envelope = new TElJsonObject();
        try {
            Obj = new TElJsonObject();
            envelope.setValue("item", Obj);
            Obj.setStringValue("type", "folder");
            Obj.setStringValue("id", ((TElBoxDataStorageObject) FOwner).getID());

            Obj = new TElJsonObject();
            envelope.setValue("accessible_by", Obj);
            Obj.setStringValue("type", "group");
            Obj.setStringValue("id", Group.getID());

            envelope.setStringValue("role", SBBoxDataStorage.collaborationRoleToStr(Role));

            Obj = this.getStorage().collaborationCreate(envelope, Notify, SBStrUtils.EmptyString);
            result = new TElBoxCollaboration(FOwner);

            // On any failure, the new object and the response are freed and the error is rethrown,
            // so the list gains nothing and the caller gets no object. The envelope is freed in
            // finally on every path.
            try {
                result.load(Obj, false);

                Object[] local1 = new Object[]{Obj};
                SBUtils.freeAndNil(local1);
                Obj = (TElJsonObject) local1[0];

                FList.add(result);


            } catch (Throwable e) {
                Object[] local3 = new Object[]{result};
                SBUtils.freeAndNil(local3);
                result = (TElBoxCollaboration) local3[0];
                Object[] local2 = new Object[]{Obj};
                SBUtils.freeAndNil(local2);
                Obj = (TElJsonObject) local2[0];
                throw e;
            }
        } finally {
            Object[] local4 = new Object[]{envelope};
            SBUtils.freeAndNil(local4);
            envelope = (TElJsonObject) local4[0];

        }
        return result;
    }

    /**
     *
     * Creates a collaboration for the specified user.
     *
     * @param User The user to whom the collaboration will be granted.
     * @param Role The preferred access rights to the folder.
     * @param Notify Whether the receiver of the collaboration should immediately get a notification.
     * @return The newly created collaboration.
     */
    public final TElBoxCollaboration add(TElBoxUserInfo User, TSBBoxCollaborationRole Role, boolean Notify) {
        TElBoxCollaboration result = null;


        TElJsonObject Obj = null;

        // Same flow as the group overload, with "type":"user" and the user's ID.
        if (FList == null) {
            this.refresh();
        }

        TElJsonObject envelope = new TElJsonObject();
        try {
            Obj = new TElJsonObject();
            envelope.setValue("item", Obj);
            Obj.setStringValue("type", "folder");
            Obj.setStringValue("id", ((TElBoxDataStorageObject) FOwner).getID());

            Obj = new TElJsonObject();
            envelope.setValue("accessible_by", Obj);
            Obj.setStringValue("type", "user");
            Obj.setStringValue("id", User.getID());

            envelope.setStringValue("role", SBBoxDataStorage.collaborationRoleToStr(Role));

            Obj = this.getStorage().collaborationCreate(envelope, Notify, SBStrUtils.EmptyString);
            result = new TElBoxCollaboration(FOwner);

            try {
                result.load(Obj, false);

                Object[] local1 = new Object[]{Obj};
                SBUtils.freeAndNil(local1);
                Obj = (TElJsonObject) local1[0];

                FList.add(result);


            } catch (Throwable e) {
                Object[] local3 = new Object[]{result};
                SBUtils.freeAndNil(local3);
                result = (TElBoxCollaboration) local3[0];
                Object[] local2 = new Object[]{Obj};
                SBUtils.freeAndNil(local2);
                Obj = (TElJsonObject) local2[0];
                throw e;
            }
        } finally {
            Object[] local4 = new Object[]{envelope};
            SBUtils.freeAndNil(local4);
            envelope = (TElJsonObject) local4[0];

        }
        return result;
    }

    /**
     *
     * Creates a collaboration for the specified user.
     *
     * @param UserLogin The user to whom the collaboration will be granted.
     * @param Role The preferred access rights to the folder.
     * @param Notify Whether the receiver of the collaboration should immediately get a notification.
     * @return The newly created collaboration.
     */
    public final TElBoxCollaboration add(String UserLogin, TSBBoxCollaborationRole Role, boolean Notify) {
        TElBoxCollaboration result = null;


        TElJsonObject Obj = null;

        // Same flow, but the user is named by "login" instead of "id".
        if (FList == null) {
            this.refresh();
        }

        TElJsonObject envelope = new TElJsonObject();
        try {
            Obj = new TElJsonObject();
            envelope.setValue("item", Obj);
            Obj.setStringValue("type", "folder");
            Obj.setStringValue("id", ((TElBoxDataStorageObject) FOwner).getID());

            Obj = new TElJsonObject();
            envelope.setValue("accessible_by", Obj);
            Obj.setStringValue("type", "user");
            Obj.setStringValue("login", UserLogin);

            envelope.setStringValue("role", SBBoxDataStorage.collaborationRoleToStr(Role));

            Obj = this.getStorage().collaborationCreate(envelope, Notify, SBStrUtils.EmptyString);
            result = new TElBoxCollaboration(FOwner);

            try {
                result.load(Obj, false);

                Object[] local1 = new Object[]{Obj};
                SBUtils.freeAndNil(local1);
                Obj = (TElJsonObject) local1[0];

                FList.add(result);


            } catch (Throwable e) {
                Object[] local3 = new Object[]{result};
                SBUtils.freeAndNil(local3);
                result = (TElBoxCollaboration) local3[0];
                Object[] local2 = new Object[]{Obj};
                SBUtils.freeAndNil(local2);
                Obj = (TElJsonObject) local2[0];
                throw e;
            }
        } finally {
            Object[] local4 = new Object[]{envelope};
            SBUtils.freeAndNil(local4);
            envelope = (TElJsonObject) local4[0];

        }
        return result;
    }

    /**
     *
     * Searches the collection for a collaboration with the given ID.
     *
     * @return The index of the collaboration with the specified ID if found; otherwise, -1.
     */
    public final int indexOf(String ID) {
        // A linear search by ID that skips null slots and never fetches. It returns -1 when the
        // list is not loaded or nothing matches.
        int result = 0;


        TElBoxCollaboration Item = null;
        result = -1;
        if ((this.FList != null) && (this.FList.getCount() != 0)) {
            for (int I = 0, stop = this.FList.getCount() - 1; I <= stop; I++) {
                Item = (TElBoxCollaboration) this.FList.getItem(I);
                if ((Item != null) && (SBStrUtils.stringEquals(Item.getID(), ID))) {
                    result = I;
                    break;
                }
            }

        }

        return result;
    }

    /**
     *
     * Searches the collection for the given collaboration.
     *
     * @return The index of the collaboration if found; otherwise, -1.
     */
    public final int indexOf(TElBoxCollaboration Collaboration) {
        // Returns -1 when the list is not loaded; otherwise the index of the first equal entry.
        int result = 0;

        if (FList != null) {
            result = ((java.util.ArrayList) FList).indexOf(Collaboration);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     *
     * Refreshes the list of collaborations.
     *
     */
    public final void refresh() {
        String S = "";


        TElJsonObject Obj = null;

        TElJsonArray Entries = null;

        ArrayList NewList = null;

        int I = 0;

        int J = 0;

        TElBoxCollaboration Collaboration = null;

        // Data is owned here and freed in finally. A response without an "entries" array fails
        // with 129069.
        TElJsonObject Data = this.getStorage().collaborationList(((TElBoxDataStorageObject) FOwner).getID(), SBStrUtils.EmptyString);
        try {
            Entries = Data.getArrayIfExists("entries");
            if (Entries == null) {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
            }

            // Rebuild when nothing is loaded yet or the server listed entries. A loaded list with
            // an empty response is only cleared, and stays non-null so later calls don't fetch
            // again.
            if ((this.FList == null) || (Entries.getLength() != 0)) {
                NewList = new ArrayList();
                ((java.util.ArrayList) NewList).ensureCapacity(Entries.getLength());
                int stop;
                for (I = 0, stop = Entries.getLength() - 1; I <= stop; I++) {
                    // Entries that are not objects, not of type "collaboration" or have no id are
                    // skipped.
                    Obj = (TElJsonObject) Entries.getObjectIfExists(I);
                    if (Obj != null) {
                        S = Obj.getStringValue("type", SBStrUtils.EmptyString);
                        if (SBStrUtils.stringEquals(S, "collaboration")) {
                            S = Obj.getStringValue("id", SBStrUtils.EmptyString);
                            if (!SBStrUtils.stringIsEmpty(S)) {
                                if (FList != null) {
                                    // If the response repeats an id, only the first entry gets the
                                    // existing object and the later ones get new objects.
                                    J = this.indexOf(S);
                                    if ((J >= 0) && ((java.util.ArrayList) NewList).contains(this.FList.getItem(J))) {
                                        J = -1;
                                    }
                                } else {
                                    J = -1;
                                }

                                // A known id keeps its object: it is moved into NewList and
                                // updated in place, so references callers hold stay valid. It
                                // is taken out of the old list after the loop, so clear below does
                                // not free it and an error leaves the old list whole.
                                if (J >= 0) {
                                    Collaboration = (TElBoxCollaboration) this.FList.getItem(J);
                                    try {
                                        Collaboration.load(Obj, true);
                                    } catch (Exception e) {
                                        // The load error is rethrown when defaultExceptionHandler
                                        // says so; otherwise this entry is skipped and freed with
                                        // the old list below.
                                        if (SBUtils.defaultExceptionHandler(e)) {
                                            throw e;
                                        } else {


                                            continue;
                                        }
                                    }
                                } else {
                                    Collaboration = new TElBoxCollaboration(FOwner);
                                    try {
                                        Collaboration.load(Obj, false);
                                    } catch (Exception e) {
                                        if (SBUtils.defaultExceptionHandler(e)) {
                                            throw e;
                                        } else {


                                            Object[] local2 = new Object[]{Collaboration};
                                            SBUtils.freeAndNil(local2);
                                            Collaboration = (TElBoxCollaboration) local2[0];
                                            continue;
                                        }
                                    }
                                }
                                NewList.add(Collaboration);
                            }
                        }
                    }
                }

                // Objects moved into NewList are taken out of the old list; whatever is still in
                // it is freed by clear before NewList takes over.
                for (I = 0, stop = NewList.getCount() - 1; I <= stop; I++) {
                    this.remove((TElBoxCollaboration) NewList.getItem(I));
                }
                this.clear();
                Object[] local3 = new Object[]{this.FList};
                SBUtils.freeAndNil(local3);
                this.FList = (ArrayList) local3[0];
                this.FList = NewList;


            } else {


                this.clear();


            }
        } finally {
            Object[] local4 = new Object[]{Data};
            SBUtils.freeAndNil(local4);
            Data = (TElJsonObject) local4[0];

        }
    }
}
