/*
 * Carries the settings for a Dropbox read: the path and extra parameters go to the base class, and
 * this class adds a revision and whether progress should be reported.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

class TElDropboxObjectReadParams extends TElDropboxBaseParams
{
    public TElDropboxObjectReadParams(String Path, String Rev, TElStringList Pars, boolean ReportOperationProgress) 
    {
    	super(Path, Pars);
    	FRev = Rev;
    	FReportOperationProgress = ReportOperationProgress;
    }

    public String getRev() {
        String result = "";
        result = FRev;
        return result;
    }

    public boolean getReportOperationProgress() {
        boolean result = false;
        result = FReportOperationProgress;
        return result;
    }

    /**
     * This constructor leaves the revision null and progress reporting off.
     */
    public TElDropboxObjectReadParams(String Path, TElStringList Pars)
    {
        super(Path, Pars);
    }

    public TElDropboxObjectReadParams() {}

    protected String FRev;
    protected boolean FReportOperationProgress;
}
