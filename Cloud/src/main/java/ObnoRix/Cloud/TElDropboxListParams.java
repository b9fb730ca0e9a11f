/*
 * Holds the settings of one listing request. The full constructor copies each argument into a
 * field, and the getters return those fields with no checks or defaults.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

/**
 * Options for a Dropbox listing request, stored as given.
 */
class TElDropboxListParams extends TElDropboxBaseParams
{
    /**
     * Path and Pars go to the base class. The other six arguments are stored without checks, so
     * null strings or a negative FileLimit are kept as given.
     */
    public TElDropboxListParams(String Path, String Locale, int FileLimit, String Hash, boolean List, boolean IncludeDeleted, String Rev, TElStringList Pars) 
    {
    	super(Path, Pars);
        FLocale = Locale;
        FFileLimit = FileLimit;
        FHash = Hash;
        FList = List;
        FIncludeDeleted = IncludeDeleted;
        FRev = Rev;
    }

    public String getLocale() {
        String result = "";
        result = FLocale;
        return result;
    }

    public int getFileLimit() {
        int result = 0;
        result = FFileLimit;
        return result;
    }

    public String getHash() {
        String result = "";
        result = FHash;
        return result;
    }

    public boolean getList() {
        boolean result = false;
        result = FList;
        return result;
    }

    public boolean getIncludeDeleted() {
        boolean result = false;
        result = FIncludeDeleted;
        return result;
    }

    public String getRev() {
        String result = "";
        result = FRev;
        return result;
    }

    /**
     * Fields not set by this constructor stay at Java defaults: null strings, 0 limit, and false
     * flags.
     */
    public TElDropboxListParams(String Path, TElStringList Pars)
    {
        super(Path, Pars);
    }

    /**
     * Sets no field of its own, so every field keeps its Java default, as with the two-argument
     * constructor.
     */
    public TElDropboxListParams() {}

    protected String FLocale;
    protected int FFileLimit;
    protected String FHash;
    protected boolean FList;
    protected boolean FIncludeDeleted;
    protected String FRev;
}
