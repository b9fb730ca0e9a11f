/*
 * Carries the locale and revision of a metadata request. The constructors fill the fields, and the
 * getters return them unchanged.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

/**
 * Options for fetching one object's metadata: locale and an optional revision.
 */
class TElDropboxObjectAcquireParams extends TElDropboxBaseParams
{
    /**
     * Path and Pars go to the base class. Locale and Rev are stored without checks, so null or
     * empty values pass through.
     */
    public TElDropboxObjectAcquireParams(String Path, String Locale, String Rev, TElStringList Pars) 
    {
    	super(Path, Pars);
        FLocale = Locale;
        FRev = Rev;
    }

    public String getLocale() {
        String result = "";
        result = FLocale;
        return result;
    }

    public String getRev() {
        String result = "";
        result = FRev;
        return result;
    }

    /**
     * Locale and revision stay null.
     */
    public TElDropboxObjectAcquireParams(String Path, TElStringList Pars)
    {
        super(Path, Pars);
    }

    public TElDropboxObjectAcquireParams() {}

    protected String FLocale;
    protected String FRev;
}
