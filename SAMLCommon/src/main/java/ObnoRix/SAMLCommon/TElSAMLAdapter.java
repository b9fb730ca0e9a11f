/*
 * Follows a client-side SAML web SSO exchange by watching HTTP traffic. handleReadyData appends
 * each body chunk to FSAMLBuf. handleDocumentEnd then reads that buffer according to the state
 * held in FSAMLSettings and, when it finds a SAML form or a credentials page, rewrites the client
 * params to reconnect to a new URL with a form-urlencoded body. FInSAMLPost records that such a
 * body was queued, and handlePerformExchange uses it to move each "Recv" state to its "Sent"
 * state. handleRedirection checks redirect URLs while the flow is at its start, and most state
 * changes go through doSAMLChangeState so the state event fires.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPSClientParams;

import org.freepascal.rtl.system;

public class TElSAMLAdapter extends TElCustomSAMLAdapter
{

	
	/**
	 * Created in the constructor and freed in Destroy; holds the WebSSOEnabled flag, the current
	 * state and the protocol name detected for the current exchange.
	 */
	protected TElSAMLClientSettings FSAMLSettings;
	
	/**
	 * Body bytes collected by handleReadyData and parsed by handleDocumentEnd; it only grows until
	 * reset replaces it with an empty array.
	 */
	protected byte[] FSAMLBuf;
	
	/**
	 * Set whenever handleDocumentEnd or handleIdentSent queues a form body; handlePerformExchange
	 * clears it on its next call, so each queued body advances the state at most once.
	 */
	protected boolean FInSAMLPost;
	
	/**
	 * Each event field is invoked only when its method.code is non-null; the setters write into
	 * these same instances instead of replacing them.
	 */
	protected TSBHTTPSAMLStateChanged FOnSAMLStateChanged = new TSBHTTPSAMLStateChanged();
	
	protected TSBSAMLPOSTBindingParseForm FOnSAMLParseForm = new TSBSAMLPOSTBindingParseForm();
	
	protected TSBHTTPSAMLCredentialsChallenge FOnSAMLCredentialsChallenge = new TSBHTTPSAMLCredentialsChallenge();
	
	// State shared by handleDocumentEnd and its helpers.
	private static final class SAMLDocumentEndVars
	{
		TElHTTPSClientParams Param;
		TElSAMLAdapter adapter;
	}
	
	/**
	 * The state is stored before the handler runs, so a handler that reads FSAMLSettings already
	 * sees the new state.
	 */
	protected final void doSAMLChangeState(short State) 
	{
		FSAMLSettings.setState(State);
		if (FOnSAMLStateChanged.method.code != null)
			FOnSAMLStateChanged.invoke(this, State);
	}
	
	public TElSAMLAdapter()
	{
		super();
		FSAMLSettings = new TElSAMLClientSettings();
		FSAMLBuf = SBUtils.emptyArray();
	}
	
	@Override
	public void Destroy()
	{
		// freeAndNil works through a one-element array, and the value it leaves there is written
		// back into the field.
		Object[] SettingsRef = {FSAMLSettings};
		SBUtils.freeAndNil(SettingsRef);
		FSAMLSettings = (TElSAMLClientSettings) SettingsRef[0];
		byte[][] BufRef = {FSAMLBuf};
		SBUtils.releaseArray(BufRef);
		FSAMLBuf = BufRef[0];
		super.Destroy();
	}
	
	/**
	 * Branches on the current state: at scsStart it looks for a SAML request form; after a request
	 * with a 200 status it handles a logout, a credentials page or a response; later it handles a
	 * response or returns to the start.
	 */
	public void handleDocumentEnd(TElHTTPSClientParams Param) 
	{
		SAMLDocumentEndVars vars  = new SAMLDocumentEndVars();
		vars.Param = Param;
		vars.adapter = this;
		
		TSBString Proto  = new TSBString();
		TSBString TargetURL  = new TSBString();
		TSBBoolean ValueExists  = new TSBBoolean();
		String TS  = "";
		String ParamName  = "";
		String ParamValue  = "";
		String EncVal  = "";
		byte[] Tmp  = new byte[0];
		byte[] Tmp1  = new byte[0];
		byte[] Tmp2  = new byte[0];
		TSBSAMLDataType SAMLDataType  = TSBSAMLDataType.sdtNone;
		TElSAMLPOSTBinding Binding  = null;
		TElMemoryStream MS  = null;
		TElStringList Fields  = null;
		int i  = 0;
		// With web SSO disabled the buffered bytes are ignored and the params are left unchanged.
		if (vars.adapter.FSAMLSettings.getWebSSOEnabled())
		{
			if (vars.adapter.FSAMLSettings.getState() == SBXMLSAMLCommon.scsStart)
			{
				// detect also fills Proto with the detected protocol name; only the type with
				// ordinal 1 is handled at this state.
				SAMLDataType = TElSAMLPOSTBinding.detect(TElSAMLPOSTBinding.class, vars.adapter.FSAMLBuf, Proto);
				if (SAMLDataType.fpcOrdinal() == 1)
				{
					// Stored so the later 200-status branch can compare it with "LogoutRequest".
					vars.adapter.FSAMLSettings.setProto(TSBString.assign(Proto));
					Binding = new TElSAMLPOSTBinding();
					try
					{
						Binding.setMode(TSBSAMLPOSTBindingMode.spmClient);
						Binding.setOnParseForm(vars.adapter.FOnSAMLParseForm);
						// The received page is loaded into the binding and then regenerated by
						// saveRequest, and the regenerated text becomes the body that is sent on.
						TS = SBUtils.stringOfBytes(vars.adapter.FSAMLBuf);
						Binding.loadRequest(TS);
						String[] TSRef = {TS};
						SBUtils.releaseString(TSRef);
						TS = TSRef[0];
						TS = Binding.saveRequest(null);
						Tmp = SBUtils.bytesOfString(TS);
						TSRef[0] = TS;
						SBUtils.releaseString(TSRef);
						TS = TSRef[0];
						// handlePerformExchange moves this state to scsSAMLRequestSent once the
						// queued body has gone out.
						vars.adapter.doSAMLChangeState(SBXMLSAMLCommon.scsSAMLRequestRecv);
						vars.Param.setDoReconnect(true);
						vars.Param.setIntoDataRedirection(true);
						vars.Param.setRelocationURL(Binding.getURL());
						vars.Param.setRequestMethod(2);
						// A content length of -1 is set together with the stream body built below.
						vars.Param.setContentLength(-1);
						vars.Param.setContentType("application/x-www-form-urlencoded");
						MS = new TElMemoryStream();
						MS.write(Tmp, 0, (Tmp != null) ? Tmp.length : 0);
						byte[][] TmpRef = {Tmp};
						SBUtils.releaseArray(TmpRef);
						Tmp = TmpRef[0];
						MS.setPosition(0);
						((java.util.ArrayList)vars.Param.getDataStreams()).clear();
						((java.util.ArrayList)vars.Param.getSentStreams()).clear();
						vars.Param.getDataStreams().add(new TElDataStream(new TElMemoryStream(), true));
						vars.Param.getDataStreams().add(new TElDataStream(MS, true));
						vars.adapter.FInSAMLPost = true;
					}
					finally
					{
						Object[] BindingRef = {Binding};
						SBUtils.freeAndNil(BindingRef);
						Binding = (TElSAMLPOSTBinding) BindingRef[0];
					}
				}
			}
			else
			{
				// Any non-200 status, or any state other than the two request states, falls
				// through to the response handling below.
				if ((vars.Param.getServerStatusCode() == 200) && ((vars.adapter.FSAMLSettings.getState() == SBXMLSAMLCommon.scsSAMLRequestRecv) || (vars.adapter.FSAMLSettings.getState() == SBXMLSAMLCommon.scsSAMLRequestSent)))
				{
					// A logout exchange returns straight to scsStart, with no further form
					// handling.
					if (SBStrUtils.stringEquals(vars.adapter.FSAMLSettings.getProto(), "LogoutRequest")) 
						vars.adapter.doSAMLChangeState(SBXMLSAMLCommon.scsStart);
					else
					{
						SAMLDataType = TElSAMLPOSTBinding.detect(TElSAMLPOSTBinding.class, vars.adapter.FSAMLBuf, Proto);
						// Any detected type except ordinal 2 is treated as a login page that needs
						// credentials; ordinal 2 is handled as a response.
						if (SAMLDataType.fpcOrdinal() != 2)
						{
							vars.adapter.doSAMLChangeState(SBXMLSAMLCommon.scsIdentRecv);
							// The check runs before Fields is allocated, so a missing handler
							// throws without creating the list.
							if (vars.adapter.FOnSAMLCredentialsChallenge.method.code == null)
								throw new EElSAMLError("OnSAMLCredentialsChallenge event handler is required");
							Fields = new TElStringList();
							try
							{
								// The handler receives the current URL and the raw page bytes, and
								// it must fill TargetURL and the list of fields to send.
								vars.adapter.FOnSAMLCredentialsChallenge.invoke(vars.adapter, vars.Param.getURL(), vars.adapter.FSAMLBuf, TargetURL, Fields);
								if (SBStrUtils.sbLength(TargetURL) == 0)
									throw new EElSAMLError("TargetURL parameter of OnSAMLCredentialsChallenge event handler should be set to IDP URL that accepts login credentials");
								Tmp = new byte[0];
								i = 0;
								// Builds the body one field at a time. For example, if two lines
								// split into name "user" with value "alice" and into name
								// "remember" with no value, the body becomes
								// "user=alice&remember", with names and values URL-encoded.
								for (int exprVal = Fields.getCount() - 1; i <= exprVal; i++)
								{
									String[] NameRef = {ParamName};
									String[] ValueRef = {ParamValue};
									splitParam(vars, Fields.getString(i), NameRef, ValueRef, ValueExists);
									ParamName = NameRef[0];
									ParamValue = ValueRef[0];
									if (!TSBBoolean.assign(ValueExists)) 
										EncVal = SBEncoding.urlEncode(ParamName);
									else
									{
									EncVal = "";
									EncVal = EncVal + SBEncoding.urlEncode(ParamName) + "=" + SBEncoding.urlEncode(ParamValue);
									}
									// Keeps the previous buffer so it can be released once the
									// concatenated copy exists.
									Tmp1 = Tmp;
									// Only entries after the first get a leading "&", so the body
									// has no leading separator.
									if (i != 0)
									{
										TS = "";
										TS = TS + "&" + EncVal;
										Tmp2 = SBUtils.bytesOfString(TS);
									}
									else
										Tmp2 = SBUtils.bytesOfString(EncVal);
									Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
									byte[][] Tmp1Ref = {Tmp1};
									SBUtils.releaseArray(Tmp1Ref);
									Tmp1 = Tmp1Ref[0];
									byte[][] Tmp2Ref = {Tmp2};
									SBUtils.releaseArray(Tmp2Ref);
									Tmp2 = Tmp2Ref[0];
								}
								// An empty Fields list leaves Tmp as a zero-length array, so the
								// body is empty.
								MS = new TElMemoryStream();
								MS.write(Tmp, 0, (Tmp != null) ? Tmp.length : 0);
								byte[][] TmpRef = {Tmp};
								SBUtils.releaseArray(TmpRef);
								Tmp = TmpRef[0];
								vars.Param.setDoReconnect(true);
								vars.Param.setIntoDataRedirection(true);
								vars.Param.setRelocationURL(TSBString.assign(TargetURL));
								vars.Param.setRequestMethod(2);
								vars.Param.setContentLength(-1);
								vars.Param.setContentType("application/x-www-form-urlencoded");
								MS.setPosition(0);
								((java.util.ArrayList)vars.Param.getSentStreams()).clear();
								((java.util.ArrayList)vars.Param.getDataStreams()).clear();
								vars.Param.getDataStreams().add(new TElDataStream(new TElMemoryStream(), true));
								vars.Param.getDataStreams().add(new TElDataStream(MS, true));
								vars.adapter.FInSAMLPost = true;
							}
							finally
							{
								Object[] FieldsRef = {Fields};
								SBUtils.freeAndNil(FieldsRef);
								Fields = (TElStringList) FieldsRef[0];
							}
						}
						else
						{
							// The state is set to scsIdentSent before the response is processed;
							// handleIdentSent then moves it on to scsResponseRecv.
							vars.adapter.doSAMLChangeState(SBXMLSAMLCommon.scsIdentSent);
							handleIdentSent(vars);
						}
					}
				}
				else
				{
					// A response arriving at scsIdentSent is processed only when it is detected as
					// ordinal 2.
					if (vars.adapter.FSAMLSettings.getState() == SBXMLSAMLCommon.scsIdentSent)
					{
						SAMLDataType = TElSAMLPOSTBinding.detect(TElSAMLPOSTBinding.class, vars.adapter.FSAMLBuf, Proto);
						if (SAMLDataType.fpcOrdinal() == 2)
							handleIdentSent(vars);
					}
					else
					{
						// This calls setState directly, so returning to scsStart here does not
						// fire the state-changed event.
						if (vars.adapter.FSAMLSettings.getState() == SBXMLSAMLCommon.scsResponseSent)
							vars.adapter.FSAMLSettings.setState(SBXMLSAMLCommon.scsStart);
					}
				}
			}
		}
	}

	/**
	 * Same steps as the request branch, but it uses loadResponse/saveResponse and sets
	 * scsResponseRecv, which handlePerformExchange later turns into scsResponseSent.
	 */
	private final static void handleIdentSent(SAMLDocumentEndVars parent)
	{
	String TS  = "";
	byte[] Tmp  = new byte[0];
	TElMemoryStream MS  = null;

	TElSAMLPOSTBinding Binding = new TElSAMLPOSTBinding();
	try
	{
		Binding.setMode(TSBSAMLPOSTBindingMode.spmClient);
		Binding.setOnParseForm(parent.adapter.FOnSAMLParseForm);
		TS = SBUtils.stringOfBytes(parent.adapter.FSAMLBuf);
		Binding.loadResponse(TS);
		String[] TSRef = {TS};
		SBUtils.releaseString(TSRef);
		TS = TSRef[0];
		TS = Binding.saveResponse(null);
		Tmp = SBUtils.bytesOfString(TS);
		TSRef[0] = TS;
		SBUtils.releaseString(TSRef);
		TS = TSRef[0];
		parent.adapter.doSAMLChangeState(SBXMLSAMLCommon.scsResponseRecv);
		parent.Param.setDoReconnect(true);
		parent.Param.setIntoDataRedirection(true);
		parent.Param.setRelocationURL(Binding.getURL());
		parent.Param.setRequestMethod(2);
		parent.Param.setContentLength(-1);
		parent.Param.setContentType("application/x-www-form-urlencoded");
		MS = new TElMemoryStream();
		MS.write(Tmp, 0, (Tmp != null) ? Tmp.length : 0);
		byte[][] TmpRef = {Tmp};
		SBUtils.releaseArray(TmpRef);
		Tmp = TmpRef[0];
		MS.setPosition(0);
		((java.util.ArrayList)parent.Param.getSentStreams()).clear();
		((java.util.ArrayList)parent.Param.getDataStreams()).clear();
		parent.Param.getDataStreams().add(new TElDataStream(new TElMemoryStream(), true));
		parent.Param.getDataStreams().add(new TElDataStream(MS, true));
		parent.adapter.FInSAMLPost = true;
	}
	finally
	{
		Object[] BindingRef = {Binding};
		SBUtils.freeAndNil(BindingRef);
		Binding = (TElSAMLPOSTBinding) BindingRef[0];
	}
	}

	/**
	 * Splits one field line with stringSplitPV; when the split fails, the whole line becomes the
	 * name and ValueExists is false.
	 */
	private final static void splitParam(SAMLDocumentEndVars parent, String Param, String[] ParamName, String[] ParamValue, TSBBoolean ValueExists)
	{
	String[] NameOut = new String[1];
	system.fpc_initialize_array_unicodestring(NameOut, 0);
	String[] ValueOut = new String[1];
	system.fpc_initialize_array_unicodestring(ValueOut, 0);
	boolean Split = SBStrUtils.stringSplitPV(Param, NameOut, ValueOut);
	ParamName[0] = NameOut[0];
	ParamValue[0] = ValueOut[0];
	// Writes the result into the caller's holder, because the caller reads ValueExists after this
	// returns.
	TSBBoolean.assign(Split).fpcDeepCopy(ValueExists);
	if (TSBBoolean.not(ValueExists))
	{
		ParamName[0] = Param;
	}
	}

	/**
	 * Drops all accumulated bytes; the state in FSAMLSettings is left unchanged.
	 */
	public void reset()
	{
		byte[][] BufRef = {FSAMLBuf};
		SBUtils.releaseArray(BufRef);
		FSAMLBuf = BufRef[0];
		FSAMLBuf = SBUtils.emptyArray();
	}

	/**
	 * Only the three "Recv" states are advanced; with any other state the flag is still cleared
	 * and nothing else changes.
	 */
	public void handlePerformExchange(TElHTTPSClientParams Param)
	{
		if (this.FInSAMLPost)
		{
			this.FInSAMLPost = false;
			if (this.FSAMLSettings.getState() == SBXMLSAMLCommon.scsSAMLRequestRecv)
			{
				this.doSAMLChangeState(SBXMLSAMLCommon.scsSAMLRequestSent);
			}
			else
			{
			if (this.FSAMLSettings.getState() == SBXMLSAMLCommon.scsIdentRecv)
			{
				this.doSAMLChangeState(SBXMLSAMLCommon.scsIdentSent);
			}
			else
			{
				if (this.FSAMLSettings.getState() == SBXMLSAMLCommon.scsResponseRecv)
				{
					this.doSAMLChangeState(SBXMLSAMLCommon.scsResponseSent);
				}
			}
			}
		}
	}

	/**
	 * Redirections are allowed whenever web SSO is on. At scsStart the new URL is checked, and
	 * Proto is stored even when no request is detected.
	 */
	public void handleRedirection(TElHTTPSClientParams Param)
	{
		TSBString Proto  = new TSBString();
		TSBSAMLDataType SAMLDataType  = TSBSAMLDataType.sdtNone;
		if (this.FSAMLSettings.getWebSSOEnabled())
		{
			Param.setAllowRedirection(true);
			if (this.FSAMLSettings.getState() == SBXMLSAMLCommon.scsStart)
			{
				SAMLDataType = TElSAMLRedirectBinding.detect(Param.getNewURL(), Proto);
				if (SAMLDataType.fpcOrdinal() == 1)
				{
					this.doSAMLChangeState(SBXMLSAMLCommon.scsSAMLRequestRecv);
				}
				this.FSAMLSettings.setProto(TSBString.assign(Proto));
			}
		}
	}

	/**
	 * Appends Buf after the existing bytes: with 10 bytes buffered and 5 new ones, the buffer
	 * grows to 15 and the new bytes fill positions 10 to 14. A null Buf adds nothing.
	 */
	public void handleReadyData(byte[] Buf)
	{
		int OldLen  = 0;
		if (this.FSAMLSettings.getWebSSOEnabled())
		{
			OldLen = (FSAMLBuf != null) ? FSAMLBuf.length : 0;
			FSAMLBuf = (byte[])
				system.fpc_setlength_dynarr_generic(FSAMLBuf,
					new byte[OldLen + (Buf != null ? Buf.length : 0)], false, true);
			SBUtils.sbMove(Buf, 0, FSAMLBuf, OldLen, Buf != null ? Buf.length : 0);
		}
	}

	public TElSAMLClientSettings getSAMLSettings()
	{
		TElSAMLClientSettings result  = null;
		result = FSAMLSettings;
		return result;
	}


	/**
	 * Returns a fresh holder filled from the field through fpcDeepCopy, not the field object
	 * itself.
	 */
	public TSBHTTPSAMLStateChanged getOnSAMLStateChanged()
	{
		TSBHTTPSAMLStateChanged result = new TSBHTTPSAMLStateChanged();
		FOnSAMLStateChanged.fpcDeepCopy(result);
		return result;
	}

	public void setOnSAMLStateChanged(TSBHTTPSAMLStateChanged Value)
	{
		Value.fpcDeepCopy(FOnSAMLStateChanged);
	}

	public TSBSAMLPOSTBindingParseForm getOnSAMLParseForm()
	{
		TSBSAMLPOSTBindingParseForm result = new TSBSAMLPOSTBindingParseForm();
		FOnSAMLParseForm.fpcDeepCopy(result);
		return result;
	}

	public void setOnSAMLParseForm(TSBSAMLPOSTBindingParseForm Value)
	{
		Value.fpcDeepCopy(FOnSAMLParseForm);
	}

	public TSBHTTPSAMLCredentialsChallenge getOnSAMLCredentialsChallenge()
	{
		TSBHTTPSAMLCredentialsChallenge result = new TSBHTTPSAMLCredentialsChallenge();
		FOnSAMLCredentialsChallenge.fpcDeepCopy(result);
		return result;
	}

	public void setOnSAMLCredentialsChallenge(TSBHTTPSAMLCredentialsChallenge Value)
	{
		Value.fpcDeepCopy(FOnSAMLCredentialsChallenge);
	}

}
