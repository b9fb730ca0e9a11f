/*
 * Carries the settings for a Dropbox copy: the source path and extra parameters go to the base
 * class, and this class adds the destination path, a copy reference and a locale.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

class TElDropboxObjectCopyParams extends TElDropboxBaseParams
{
    public TElDropboxObjectCopyParams(String SourcePath, String DestPath, String Locale, String CopyRef, TElStringList Pars) 
    {
    	super(SourcePath, Pars);
        FDestPath = DestPath;
        FCopyRef = CopyRef;
        FLocale = Locale;
    }

    public String getDestPath() {
        String result = "";
        result = FDestPath;
        return result;
    }

    public String getCopyRef() {
        String result = "";
        result = FCopyRef;
        return result;
    }

    public String getLocale() {
        String result = "";
        result = FLocale;
        return result;
    }

    /**
     * This constructor leaves the destination, copy reference and locale null.
     */
    public TElDropboxObjectCopyParams(String Path, TElStringList Pars)
    {
        super(Path, Pars);
    }

    public TElDropboxObjectCopyParams() {}

    protected String FDestPath;
    protected String FCopyRef;
    protected String FLocale;
}
