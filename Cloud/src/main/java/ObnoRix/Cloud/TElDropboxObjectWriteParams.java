/*
 * Holds the settings of one upload. The full constructor passes Path and Pars to the base class
 * and copies the other four arguments into fields, which the getters return as stored.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

/**
 * Options for an upload: locale, overwrite flag, parent revision and content type.
 */
class TElDropboxObjectWriteParams extends TElDropboxBaseParams
{
    /**
     * No argument is checked or defaulted, so a null ParentRev or ContentType stays null for
     * whatever reads these getters.
     */
    public TElDropboxObjectWriteParams(String Path, String Locale, boolean Overwrite, String ParentRev, String ContentType, TElStringList Pars) 
    {
    	super(Path, Pars);
        FLocale = Locale;
        FOverwrite = Overwrite;
        FParentRev = ParentRev;
        FContentType = ContentType;
    }

    public String getLocale() {
        String result = "";
        result = FLocale;
        return result;
    }

    public boolean getOverwrite() {
        boolean result = false;
        result = FOverwrite;
        return result;
    }

    public String getParentRev() {
        String result = "";
        result = FParentRev;
        return result;
    }

    public String getContentType() {
        String result = "";
        result = FContentType;
        return result;
    }

    /**
     * Strings stay null and overwrite stays false with this constructor.
     */
    public TElDropboxObjectWriteParams(String Path, TElStringList Pars)
    {
        super(Path, Pars);
    }

    /**
     * Sets no field of its own, so locale, parent revision and content type stay null and
     * overwrite stays false.
     */
    public TElDropboxObjectWriteParams() {}

    protected String FLocale;
    protected boolean FOverwrite;
    protected String FParentRev;
    protected String FContentType;
}
