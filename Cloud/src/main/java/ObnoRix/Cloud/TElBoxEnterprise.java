/*
 * Reads an enterprise's id and name from a JSON object after checking that its "type" field is
 * "enterprise", and exposes both through getters. Destroy releases both strings before the base
 * teardown.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElBoxEnterprise extends TSBBaseObject {
    protected String FID = "";
    protected String FName = "";

    /**
     * A null Data leaves both fields unchanged. Any other "type", including a missing one that
     * reads as "", raises EElBoxDataStorageError with SB_CLOUD_ERROR_INVALID_OBJECT_KIND before
     * either field is touched.
     */
    protected final void load(TElJsonObject Data) {
        String S = "";
        if (Data != null) {
            String[] strHolder;
            String[] strAlias;

            S = Data.getStringValue("type", "");
            if (!(SBStrUtils.stringEquals(S, "enterprise"))) {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object type: \"%s\"; expected: \"%s\"", S, "enterprise");
            }
            // S passes through a one-element array because releaseString takes its string by
            // reference. S is not read afterwards.
            strHolder = new String[1];
            system.fpc_initialize_array_unicodestring(strHolder, 0);
            strAlias = strHolder;
            strAlias[0] = S;
            SBUtils.releaseString(strAlias);
            S = strAlias[0];
            // "id" uses the single-argument overload, while "name" falls back to "" when absent.
            FID = Data.getStringValue("id");
            FName = Data.getStringValue("name", "");
        }
    }

    /**
     * Each field goes through a one-element holder so that releaseString can change it by
     * reference, and the result is written back to the field.
     */
    public void Destroy() {
        String[] idHolder = new String[1];
        system.fpc_initialize_array_unicodestring(idHolder, 0);
        String[] idAlias = idHolder;
        idAlias[0] = FID;
        SBUtils.releaseString(idAlias);
        FID = idAlias[0];

        String[] nameHolder = new String[1];
        system.fpc_initialize_array_unicodestring(nameHolder, 0);
        String[] nameAlias = nameHolder;
        nameAlias[0] = FName;
        SBUtils.releaseString(nameAlias);
        FName = nameAlias[0];

        super.Destroy();
    }

    public String getID() {
        String result = "";
        result = FID;
        return result;
    }

    public String getName() {
        String result = "";
        result = FName;
        return result;
    }
}
