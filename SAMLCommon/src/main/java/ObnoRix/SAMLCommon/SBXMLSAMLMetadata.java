/*
 * Converts SAML metadata contact types and key-use values between their enums and attribute text.
 * Each enum-to-text method switches on the enum ordinal. Each text-to-enum method compares the
 * exact words and throws EElSAMLError 725009 for any other text.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;

public final class SBXMLSAMLMetadata {
	static final String SWrongEntityIDTypeValue = "md:entityIDType values are limited to 1024 characters length";

	/**
	 * Ordinals 0 to 4 map in order to technical, support, administrative, billing and other; any
	 * other ordinal leaves the empty string.
	 */
	public static final String contactTypeToStr(TSBSAMLContactType T) {
		String result = "";
		switch ( T.fpcOrdinal()) {
			case 0:
			{
				result = "technical";
				break;
			}
			case 1:
			{
				result = "support";
				break;
			}
			case 2:
			{
				result = "administrative";
				break;
			}
			case 3:
			{
				result = "billing";
				break;
			}
			case 4:
			{
				result = "other";
				break;
			}
		}
		return result;
	}

	public static final TSBSAMLContactType strToContactType(String S) {
		TSBSAMLContactType result = TSBSAMLContactType.sctTechnical;
		if (SBStrUtils.stringEquals(S, "technical")) {
			result = TSBSAMLContactType.sctTechnical;
		}
		else {
			if (SBStrUtils.stringEquals(S, "support")) {
				result = TSBSAMLContactType.sctSupport;
			}
			else {
				if (SBStrUtils.stringEquals(S, "administrative")) {
					result = TSBSAMLContactType.sctAdministrative;
				}
				else {
					if (SBStrUtils.stringEquals(S, "billing")) {
						result = TSBSAMLContactType.sctBilling;
					}
					else {
						if (SBStrUtils.stringEquals(S, "other")) {
							result = TSBSAMLContactType.sctOther;
						}
						else {
							throw new EElSAMLError(725009, "Invalid XML element.");
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only ordinals 1 and 2 have text; every other ordinal returns an empty string.
	 */
	public static final String keyUsageToStr(TSBSAMLKeyUse U) {
		String result = "";
		switch ( U.fpcOrdinal()) {
			case 1:
			{
				result = "encryption";
				break;
			}
			case 2:
			{
				result = "signing";
				break;
			}
		}
		return result;
	}

	/**
	 * No text maps back to skuNone; empty or unknown text throws instead of returning it.
	 */
	public static final TSBSAMLKeyUse strToKeyUsage(String S) {
		TSBSAMLKeyUse result = TSBSAMLKeyUse.skuNone;
		if (SBStrUtils.stringEquals(S, "encryption")) {
			result = TSBSAMLKeyUse.skuEncryption;
		}
		else {
			if (SBStrUtils.stringEquals(S, "signing")) {
				result = TSBSAMLKeyUse.skuSigning;
			}
			else {
				throw new EElSAMLError(725009, "Invalid XML element.");
			}
		}
		return result;
	}

}
