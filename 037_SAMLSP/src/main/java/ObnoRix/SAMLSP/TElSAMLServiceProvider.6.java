package ObnoRix.SAMLSP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElSAMLArtifact;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLPOSTBinding;
import ObnoRix.SAMLCommon.TElSAMLRedirectBinding;
import ObnoRix.SAMLCommon.TElSAMLResponseElement;
import ObnoRix.SAMLCommon.TElSAMLSOAPBinding;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TElSAMLStatusResponseType;
import ObnoRix.SAMLCommon.TSBSAMLAccessLevel;
import ObnoRix.SAMLCommon.TSBSAMLBeforeBindingUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBindingXMLPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLDataType;
import ObnoRix.SAMLCommon.TSBSAMLPOSTBindingMode;
import ObnoRix.SAMLCommon.TSBSAMLResponderErrorEvent;
import ObnoRix.XML.TElXMLDOMDocument;

// SAML service provider: loads and checks SAML responses, detects the binding
// type of incoming messages, changes the session stage, and supplies resources
// and metadata.
public class TElSAMLServiceProvider extends TSBBaseObject {
	/* Protected declarations */
	protected TElHTTPServerRequestParams FCurrentRequest;
	protected TElHTTPServerResponseParams FCurrentResponse;
	protected TElMemoryStream FData;
	protected TElMemoryStream FResponse;
	protected TElSAMLSPSession FCurrentSession;
	protected TElX509Certificate FIDPSigningCertificate;
	protected TSBSAMLAccessLevel FAccessLevel;
	protected int FMaxIssueInstantTimeDiff;
	protected boolean FSupplyResource;
	protected String FRelayState;
	protected TSBString FErrorRedirectLocation;
	protected String FRequestedPath;
	protected TSBSAMLChangeSPSessionStageEvent FOnChangeSessionStage;
	protected TSBSAMLBindingXMLPreparedEvent FOnBindingXMLPreparedEvent;
	protected TSBSAMLBeforeBindingUseEvent FOnBeforeBindingUse;
	protected TSBSAMLResponderErrorEvent FOnResponderError;

	protected final TElSAMLStatusResponseType loadResponse(String RequestID, String Destination, int[] StatusCode) {
		TElSAMLStatusResponseType result;
		TSBInteger SC;
		byte[] Tmp;
		String Body;
		String Res;
		String ArtStr;
		byte[] ArtBytes;

		TElXMLDOMDocument Doc;
		TElMemoryStream MS;
		TElSAMLBinding Binding;

		boolean FreeResult;
		TElSAMLArtifact Artifact;

		long Diff;

		result = null;
		SC = new TSBInteger();

		Binding = null;
		FreeResult = true;
		StatusCode[0] = 0;
		// 32: artifact, 16: POST binding, 8: redirect binding
		short BindingType = detectResponseBindingType();

		if (BindingType == 32) {
			Binding = new TElSAMLRedirectBinding();
			try {
				Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
				if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null) {
					((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
				}

				ArtBytes = Binding.loadArtifact(FCurrentRequest.getURL());

				FRelayState = ((TElSAMLRedirectBinding) Binding).getRelayState();

			} finally {
				Object[] tempObj = new Object[] { Binding };
				SBUtils.freeAndNil(tempObj);
				Binding = (TElSAMLBinding) tempObj[0];
			}

			Artifact = new TElSAMLArtifact();
			try {
				Artifact.loadFromBuffer(ArtBytes);
				calculateIDPSourceID();
				if (!SBUtils.compareMem(Artifact.getSourceID(), getIDPSourceID())) {
					StatusCode[0] = 500;
					return result;
				}
			} finally {
				Object[] tempObj2 = new Object[] { Artifact };
				SBUtils.freeAndNil(tempObj2);
				Artifact = (TElSAMLArtifact) tempObj2[0];
			}

			ArtStr = SBUtils.stringOfBytes(ArtBytes);
			Res = resolveArtifact(ArtStr);

			String[] tempRef_ArtStr = new String[] { ArtStr };
			SBUtils.releaseString(tempRef_ArtStr);
			ArtStr = tempRef_ArtStr[0];

			byte[][] tempRef_ArtBytes = new byte[][] { ArtBytes };
			SBUtils.releaseArray(tempRef_ArtBytes);
			ArtBytes = tempRef_ArtBytes[0];

		} else if (BindingType == 16) {
			Binding = new TElSAMLPOSTBinding();
			try {
				Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
				((TElSAMLPOSTBinding) Binding).setMode(TSBSAMLPOSTBindingMode.spmServer);

				if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null) {
					((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
				}
				Body = SBXMLSAMLCore.streamToStr(FData);

				Res = Binding.loadResponse(Body);

				String[] tempRef_Body = new String[] { Body };
				SBUtils.releaseString(tempRef_Body);
				Body = tempRef_Body[0];

				FRelayState = ((TElSAMLPOSTBinding) Binding).getRelayState();
			} finally {
				Object[] tempObj3 = new Object[] { Binding };
				SBUtils.freeAndNil(tempObj3);
				Binding = (TElSAMLBinding) tempObj3[0];
			}

		} else if (BindingType == 8) {
			Binding = new TElSAMLRedirectBinding();
			try {
				if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null) {
					((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
				}
				Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);

				Res = Binding.loadResponse(FCurrentRequest.getURL());
				FRelayState = ((TElSAMLRedirectBinding) Binding).getRelayState();
			} finally {
				Object[] tempObj4 = new Object[] { Binding };
				SBUtils.freeAndNil(tempObj4);
				Binding = (TElSAMLBinding) tempObj4[0];
			}
		} else {
			StatusCode[0] = 400;
			return result;
		}
		Doc = new TElXMLDOMDocument();
		try {
			MS = new TElMemoryStream();
			try {
				Tmp = SBUtils.bytesOfString(Res);
				MS.write(Tmp, 0, Tmp != null ? Tmp.length : 0);
				MS.setPosition(0L);

				byte[][] tempRef_Tmp = new byte[][] { Tmp };
				SBUtils.releaseArray(tempRef_Tmp);
				Tmp = tempRef_Tmp[0];

				Doc.loadFromStream(MS);
			} finally {
				Object[] tempObj5 = new Object[] { MS };
				SBUtils.freeAndNil(tempObj5);
				MS = (TElMemoryStream) tempObj5[0];
			}
			result = TElSAMLResponseElement.getInstance(Doc);
			if (result != null) {
				try {
					result.setTag(Doc);

					result.setHandler(new TElSAMLSignatureHandler());
					((TElSAMLSignatureHandler) result.getHandler()).setCertificate(FIDPSigningCertificate);
					((TElSAMLSignatureHandler) (result.getHandler())).setValidateReferences(true);

					result.loadFromXML(Doc.getDocumentElement());

					if (!SBStrUtils.stringEquals(result.getVersion(), "2.0")) {
						StatusCode[0] = 400;
					} else {
						Diff = SBUtils
								.dateTimeToUnixTime(result.getIssueInstant())
								- SBUtils.dateTimeToUnixTime(SBXMLSAMLCore.currentDateTime());

						if (Math.abs(Diff) > FMaxIssueInstantTimeDiff) {
							StatusCode[0] = 400;
						} else if ((result.getInResponseTo() != null ? result.getInResponseTo().length() : 0) > 0
								&& !SBStrUtils.stringEquals(result.getInResponseTo(), RequestID)) {
							StatusCode[0] = 400;
						} else if ((result.getDestination() != null ? result.getDestination().length() : 0) > 0
								&& !SBStrUtils.stringEquals(result.getDestination(), Destination)) {
							StatusCode[0] = 400;
						} else {
							if (!SBStrUtils.stringEquals(result.getStatus().getStatusCode().getValue(),
									"urn:oasis:names:tc:SAML:2.0:status:Success")) {
								if (((TSBSAMLResponderErrorEvent) FOnResponderError).method.code != null) {
									TSBInteger.assign(400).fpcDeepCopy(SC);
									TSBString tempVar = new TSBString();
									TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(tempVar);
									tempVar.fpcDeepCopy(FErrorRedirectLocation);

									((TSBSAMLResponderErrorEvent) FOnResponderError).invoke(this,
											result.getStatus(), SC, FErrorRedirectLocation);
								}
								StatusCode[0] = TSBInteger.assign(SC);
							}

							FreeResult = false;
						}
					}
				} catch (Throwable temp_exception) {
					if (FreeResult) {
						Object[] tempObj6 = new Object[] { result };
						SBUtils.freeAndNil(tempObj6);
						result = (TElSAMLStatusResponseType) tempObj6[0];
					}
					throw temp_exception;
				}
				if (FreeResult) {
					Object[] tempObj7 = new Object[] { result };
					SBUtils.freeAndNil(tempObj7);
					result = (TElSAMLStatusResponseType) tempObj7[0];
				}
			} else {
				StatusCode[0] = 400;
			}
		} catch (Throwable temp_exception) {
			Object[] tempObj8 = new Object[] { Doc };
			SBUtils.freeAndNil(tempObj8);
			Doc = (TElXMLDOMDocument) tempObj8[0];
			throw temp_exception;
		}
		return result;
	}

	protected final short detectResponseBindingType() {
		short result;
		TSBString Proto;
		byte[] Body;

		result = 0;

		TSBSAMLDataType DataType;
		Proto = new TSBString();
		Body = new byte[0];

		DataType = TSBSAMLDataType.sdtNone;

		result = 1;

		DataType = TElSAMLRedirectBinding.detect(FCurrentRequest.getURL(), Proto);

		if (DataType.fpcOrdinal() == 2) {
			result = 8;

		} else if (DataType.fpcOrdinal() == 3) {
			result = 32;

		} else {
			Body = SBXMLSAMLCore.streamToArray(FData);
			try {
				FData.setPosition(0L);
				DataType = TElSAMLPOSTBinding.detect(TElSAMLPOSTBinding.class, Body, Proto);

				if (DataType.fpcOrdinal() == 2) {
					result = 16;

				} else if (result == 1) {
					throw new EElSAMLSPError("Wrong binding type");
				}
			} finally {
				byte[][] tempRef_Body = new byte[][] { Body };
				SBUtils.releaseArray(tempRef_Body);
				Body = tempRef_Body[0];
			}
		}
		return result;
	}

	protected final short detectRequestBindingType() {
		short result;
		TSBString Proto;
		String Str;
		byte[] Body;

		result = 0;

		TSBSAMLDataType DataType;
		Proto = new TSBString();
		Str = "";
		Body = new byte[0];

		result = 1;

		DataType = TElSAMLRedirectBinding.detect(FCurrentRequest.getURL(), Proto);

		if (DataType.fpcOrdinal() == 1) {
			result = 8;

		} else {
			Body = SBXMLSAMLCore.streamToArray(FData);
			try {
				FData.setPosition(0L);
				DataType = TElSAMLPOSTBinding.detect(TElSAMLPOSTBinding.class, Body, Proto);

				if (DataType.fpcOrdinal() == 1) {
					result = 16;

				} else {
					Str = SBUtils.stringOfBytes(Body);
					DataType = TElSAMLSOAPBinding.detect(Str, Proto);

					if (DataType.fpcOrdinal() == 1) {
						result = 2;
					}

					String[] tempRef_Str = new String[] { Str };
					SBUtils.releaseString(tempRef_Str);
					Str = tempRef_Str[0];
				}
			} finally {
				byte[][] tempRef_Body2 = new byte[][] { Body };
				SBUtils.releaseArray(tempRef_Body2);
				Body = tempRef_Body2[0];
			}
		}
		if (result != 1) {
			return result;
		}

		throw new EElSAMLSPError("Wrong binding type");
	}

	protected final void changeSessionStage(TSBSAMLSPStage Stage) {
		FCurrentSession.setStage(Stage);
		if (((TSBSAMLChangeSPSessionStageEvent) FOnChangeSessionStage).method.code != null) {
			((TSBSAMLChangeSPSessionStageEvent) FOnChangeSessionStage).invoke(this, FCurrentSession, Stage);
		}
	}

	protected final void supplyResource() {
		String URL;

		URL = "";

		if (FAccessLevel.fpcOrdinal() == 1) {
			URL = getRequestedResourceURL();
			try {
				if (!SBStrUtils.stringEquals(URL, FRequestedPath)) {
					setResponseStatus(403);
					return;
				}
			} finally {
				String[] tempRef_URL = new String[] { URL };
				SBUtils.releaseString(tempRef_URL);
				URL = tempRef_URL[0];
			}
		}
		FSupplyResource = true;
	}

	protected final void supplyMetadata() {
		saveMetadata(FResponse);
		((TElHTTPParams) FCurrentResponse).setContentType("application/xml");
		setResponseStatus(200);
	}

}
