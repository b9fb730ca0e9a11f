package ObnoRix.DAVServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPServer.SBHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject {
	protected TElHTTPSServer FHTTPSServer;
	protected TElHTTPServerRequestParams FCurrentRequest;
	protected TElHTTPServerResponseParams FCurrentResponse;
	protected TElMemoryStream FResponse;
	protected String FRespXML;
	protected TElWebDAVPrincipal FPrincipal;
	protected boolean FRedirectToAddressBook;
	protected boolean FRedirectToCalendar;
	
protected final void sendResponse() {
	boolean DoClose;
	byte[] Tmp;
	TElStringList SL;
	Tmp = new byte[0];
	DoClose = false;
	SL = null;
	// GET requests (ordinal 0) are answered elsewhere
	if (FCurrentRequest.getMethod().fpcOrdinal() == 0) {
		return;
	}
	if (((((!FRedirectToAddressBook)) && (!FRedirectToCalendar)))) {
		if ((((FRespXML == null) ? 0 : FRespXML.length()) > 0)) {
			Tmp = SBUtils.bytesOfString(FRespXML);
			FResponse.write(Tmp, 0,(((Tmp == null) ? 0 : Tmp.length)));
			{ byte[][] tmpHolder = new byte[1][]; system.fpc_initialize_array_dynarr(tmpHolder,0); tmpHolder[0] = Tmp; SBUtils.releaseArray(tmpHolder); Tmp = tmpHolder[0]; };
			// Cleared so a later call does not append the same XML again.
			FRespXML = "";
		}
		/// response data is in FResponse stream
		FResponse.setPosition(0);
		// Rewound so sendResponseData streams from the start, and the length covers everything
		// already written to FResponse.
		FCurrentResponse.setContentLength(FResponse.getLength());
	}
	else {
		SL = new TElStringList();
		try {
			// If both redirect flags are set, the address book home set wins.
			if ((!FRedirectToAddressBook)) {
				if (FRedirectToCalendar) {
					getACLOptions().getPrincipalBackend().getPrincipalCalendarHomeSet(FPrincipal.getURL(), SL);
				}
			}
			else {
				getACLOptions().getPrincipalBackend().getPrincipalAddressBookHomeSet(FPrincipal.getURL(), SL);
			}
			// No home set for the principal gives 404, otherwise 303 to the first entry.
			if (SL.getCount() <= 0) {
				FCurrentResponse.setStatusCode(404);
				FCurrentResponse.setReasonPhrase(SBHTTPSServer.getDefaultReasonPhrase(404));
			}
			else {
				FCurrentResponse.setStatusCode(303);
				FCurrentResponse.setReasonPhrase(SBHTTPSServer.getDefaultReasonPhrase(303));
				FCurrentResponse.setLocation(SL.getString(0));
			}
			// A zero length makes the body send below be skipped.
			FCurrentResponse.setContentLength(0);
		}
		finally {
			{ Object[] slHolder = new Object[1]; slHolder[0] = SL; SBUtils.freeAndNil(slHolder); SL = (TElStringList)slHolder[0]; };
		}
	}
	{ boolean[] closeHolder = new boolean[1]; closeHolder[0] = DoClose; setResponseHeaders(closeHolder); DoClose = (boolean)closeHolder[0]; };
	// Headers go out only after the status, location and length are final.
	sendResponseHeaders(FCurrentRequest, FCurrentResponse);
	if (FCurrentResponse.getContentLength() > 0) {
		FHTTPSServer.sendResponseData(FResponse);
	}
	FHTTPSServer.responseComplete();
	// The connection is closed only after responseComplete, when setResponseHeaders asked for it.
	if (DoClose) {
		FHTTPSServer.close(false);
	}
}

protected final void processRequest() {
	String CustomMethod;
	boolean CardDAVURL;
	boolean CalDAVURL;
	CustomMethod = "";
	CardDAVURL = false;
	CalDAVURL = false;
	boolean[] cardHolder = new boolean[]{ CardDAVURL };
	boolean[] calHolder = new boolean[]{ CalDAVURL };
	boolean wellKnown = isWellKnownURL(this, cardHolder, calHolder);
	CardDAVURL = cardHolder[0];
	CalDAVURL = calHolder[0];
	if (wellKnown && FUseWellKnownURIs && getACLOptions().getUseACL()) {
		// well-known URLs are redirected to the principal's home set
		if (getCardDAVOptions().getUseCardDAV() && CardDAVURL) {
			FRedirectToAddressBook = true;
		}
		else
			if (getCalDAVOptions().getUseCalDAV() && CalDAVURL) {
				FRedirectToCalendar = true;
			}
		// Any well-known URL skips method dispatch, even when neither redirect flag gets set here.
		return;
	}
	// dispatch by the ordinal of the request method
	int method = FCurrentRequest.getMethod().fpcOrdinal();
	// Ordinals 5, 7 and above 8 fall through to processUnknownReq.
	if (method == 0) {
		processGetReq();
	}
	else
		if (method == 1) {
			processPutReq();
		}
		else
			if (method == 2) {
				processHeadReq();
			}
			else
				if (method == 3) {
					processOptionsReq();
				}
				else
					if (method == 4) {
						processDeleteReq();
					}
					else
						if (method == 6) {
							processPutReq();
						}
						else
							if (method == 8) {
								// The custom method is upper-cased first, so matching ignores
								// case.
								CustomMethod = SBStrUtils.stringToUpperInvariant(FCurrentRequest.getCustomMethod());
								switch (CustomMethod) {
									case "LOCK" : 
										// LOCK with a request body creates a new lock, and an
										// empty body is treated as a refresh of an existing lock.
										if (FData.getLength() > 0) {
											processLockReq();
										}
										else
											processRefreshLockReq();
										break;
									case "MKCOL" : 
										processMkColReq();
										break;
									case "MOVE" : 
										processCopyReq(true);
										break;
									case "COPY" : 
										processCopyReq(false);
										break;
									case "UNLOCK" : 
										processUnlockReq();
										break;
									case "PROPFIND" : 
										processPropfindReq();
										break;
									case "PROPPATCH" : 
										processProppatchReq();
										break;
									case "ACL" : 
										processACLReq();
										break;
									case "REPORT" : 
										processReportReq();
										break;
									default : 
										processUnknownReq();
										break;
								}
							}
							else {
								processUnknownReq();
							}
}

public static final boolean isWellKnownURL(TElWebDAVServer server, boolean[] CardDAVURL, boolean[] CalDAVURL) {
	// Both flags are overwritten on every call, and the URL must match exactly, so a trailing
	// slash does not count.
	boolean result = false;
	{ boolean matches = false; matches = SBStrUtils.stringEquals(server.FCurrentRequest.getURL(), "/.well-known/carddav"); CardDAVURL[0] = (boolean)matches; };
	{ boolean matches = false; matches = SBStrUtils.stringEquals(server.FCurrentRequest.getURL(), "/.well-known/caldav"); CalDAVURL[0] = (boolean)matches; };
	if (((CardDAVURL[0]) || CalDAVURL[0])) {
		result = true;
	}
	else {
		result = false;
	}
	return result;
}

}
