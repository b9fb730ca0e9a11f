/*
 * Package-private pair of a request path and a string list of parameters.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

class TElDropboxBaseParams extends TSBBaseObject {
	protected String FPath;
	protected TElStringList FPars;

	public String getPath() {
		String result = "";
		result = FPath;
		return result;
	}

	public TElStringList getPars() {
		TElStringList result = null;
		result = FPars;
		return result;
	}

	/**
	 * The list is stored by reference, so getPars returns the caller's own object and changes to
	 * it show through.
	 */
	public TElDropboxBaseParams(String Path, TElStringList Pars) {
		super();
		FPath = Path;
		FPars = Pars;
	}

	public TElDropboxBaseParams() {
		super();
	}
}
