/*
 * Holds the display name, authentication flag, permission ID and picture URL of a Drive user, as
 * parsed from JSON by load. assign copies these four fields from another user, or resets them
 * through clear when given null. clone_2 builds a new user through assign.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElGoogleDriveUser extends TSBBaseObject {

    /**
     * Passing null resets all four fields instead of leaving them unchanged.
     */
    protected final void assign(TElGoogleDriveUser Source) {
        if (Source != null) {
            FDisplayName = Source.FDisplayName;
            FIsAuthenticated = Source.FIsAuthenticated;
            FPermissionID = Source.FPermissionID;
            FPictureURL = Source.FPictureURL;
        } else {
            this.clear();
        }
    }

    protected final void clear() {
        FDisplayName = "";
        FIsAuthenticated = false;
        FPermissionID = "";
        FPictureURL = "";
    }

    /**
     * When Update is false, the fields are cleared first. Each lookup uses the current value as
     * its default, so absent keys keep it. A non-empty kind other than "drive#user" throws.
     */
    protected final void load(TElJsonObject Data, boolean Update) {
        String S = "";
        TElJsonObject Obj = null;

        Obj = null;
        if (!Update) {
            this.clear();
        }

        S = Data.getStringValue("kind", "");
        if (!(SBStrUtils.stringIsEmpty(S)) && !(SBStrUtils.stringEquals(S, "drive#user"))) {
            throw (EElGoogleDriveDataStorageError) (new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object kind: \"%s\"; expected: \"%s\"", S, "drive#user"));
        }

        FDisplayName = Data.getStringValue("displayName", FDisplayName);
        FIsAuthenticated = Data.getBooleanValue("isAuthenticatedUser", FIsAuthenticated);
        FPermissionID = Data.getStringValue("permissionId", FPermissionID);
        // The picture URL sits one level down, under picture.url. Without a picture object, the
        // URL is left unchanged.
        Obj = Data.getObjectIfExists("picture");
        if (Obj != null) {
            FPictureURL = Obj.getStringValue("url", FPictureURL);
        }

    }

    protected String FDisplayName;

    protected boolean FIsAuthenticated;

    protected String FPermissionID;

    protected String FPictureURL;
/**
 * <p>Constructor Create.</p>
 */

    public TElGoogleDriveUser() {
        super();
        FDisplayName = "";
        FIsAuthenticated = false;
        FPermissionID = "";
        FPictureURL = "";
    }

    @Override
    public void Destroy() {
        // Releases the strings through SBUtils.releaseString before the base destruction runs.
        String[] displayName = new String[] {FDisplayName};
        SBUtils.releaseString(displayName);
        FDisplayName = displayName[0];
        String[] permissionId = new String[] {FPermissionID};
        SBUtils.releaseString(permissionId);
        FPermissionID = permissionId[0];
        String[] pictureUrl = new String[] {FPictureURL};
        SBUtils.releaseString(pictureUrl);
        FPictureURL = pictureUrl[0];
        super.Destroy();
    }

    /**
     * This is a plain copy. No storage or owner is involved, because users carry neither.
     */
    public final TElGoogleDriveUser clone_2() {
        TElGoogleDriveUser result = null;
        TElGoogleDriveUser Obj = null;

        Obj = null;
        Obj = new TElGoogleDriveUser();
        Obj.assign(this);
        result = Obj;
        return result;
    }

    public String getDisplayName() {
        String result = "";
        result = FDisplayName;
        return result;
    }

    public boolean getIsAuthenticated() {
        boolean result = false;
        result = FIsAuthenticated;
        return result;
    }

    public String getPermissionID() {
        String result = "";
        result = FPermissionID;
        return result;
    }

    public String getPictureURL() {
        String result = "";
        result = FPictureURL;
        return result;
    }

}
