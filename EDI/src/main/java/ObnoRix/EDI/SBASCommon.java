/*
 * Shared lookup tables and helpers for the AS message code. Header-encoding and digest-name tables
 * plus bit-flag constants are all filled once in the static initializer, so they are ready before
 * any method here runs. digestAlgorithmToStr turns a digest enum into a name through the table by
 * ordinal, and tryStrToDigestAlgorithm parses such a name back. compareErrors orders
 * TElASMessageError objects by their modifier ordinal in a three-way comparator shape.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.MIME.TElHeaderEncoding;

public final class SBASCommon {
	
	/**
	 * Five entries at indexes 0 to 4; indexes 1 and 2 both hold he8bit.
	 */
	static TElHeaderEncoding[] Encodings = new TElHeaderEncoding[5];
	/**
	 * Each hs flag is a distinct power of two from 1 to 2048, so flags can be ORed into one short
	 * mask and tested with AND; for example hsSigned | hsData gives 48. They are public and not
	 * final, so other code can reassign them.
	 */
	public static short hsMessage;
	public static short hsEncryption;
	public static short hsEncrypted;
	public static short hsSignature;
	public static short hsSigned;
	public static short hsData;
	public static short hsReceipt;
	public static short hsText;
	public static short hsDisposition;
	public static short hsSignatureData;
	public static short hsCompression;
	public static short hsCompressed;
	/**
	 * Position in this array must follow the ordinal order of TSBASSignatureDigestAlgorithm, since
	 * digestAlgorithmToStr indexes it by ordinal alone.
	 */
	static String[] digestNames = new String[18];
	
	static final String digestAlgorithmToStr(TSBASSignatureDigestAlgorithm Algorithm) {
		String result = "";
		// There is no range check, so an ordinal of 18 or more throws
		// ArrayIndexOutOfBoundsException, and a null Algorithm throws NullPointerException.
		result = digestNames[Algorithm.fpcOrdinal()];
		return result;
	}
	
	/**
	 * Algorithm acts as an out parameter: the parsed value is written to Algorithm[0], and the
	 * boolean reports whether S matched any known name.
	 */
	static final boolean tryStrToDigestAlgorithm(String S, TSBASSignatureDigestAlgorithm[] Algorithm) {
		// Preset to SHA-1 so that on a failed match Algorithm[0] still holds a defined value; for
		// example "sha-3" returns false with Algorithm[0] left as sdaSHA1.
		Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA1;
		boolean result = false;
		result = true;
		// Each nesting level tests one name, and a match falls into that level's else branch to
		// store the algorithm. Only when all levels fail does the innermost branch clear result.
		// SHA-1 and SHA-2 accept both the hyphenated and the unhyphenated spelling, while SHA-3
		// and BLAKE2 are checked only in the forms listed here.
		if (!(SBStrUtils.stringEquals(S, "sha1", true)) && !(SBStrUtils.stringEquals(S, "sha-1", true))) {
			if (!(SBStrUtils.stringEquals(S, "md5", true))) {
				if (!(SBStrUtils.stringEquals(S, "sha-224", true)) && !(SBStrUtils.stringEquals(S, "sha224", true))) {
					if (!(SBStrUtils.stringEquals(S, "sha-256", true)) && !(SBStrUtils.stringEquals(S, "sha256", true))) {
						if (!(SBStrUtils.stringEquals(S, "sha-384", true)) && !(SBStrUtils.stringEquals(S, "sha384", true))) {
							if (!(SBStrUtils.stringEquals(S, "sha-512", true)) && !(SBStrUtils.stringEquals(S, "sha512", true))) {
								if (!(SBStrUtils.stringEquals(S, "sha3-224", true))) {
									if (!(SBStrUtils.stringEquals(S, "sha3-256", true))) {
										if (!(SBStrUtils.stringEquals(S, "sha3-384", true))) {
											if (!(SBStrUtils.stringEquals(S, "sha3-512", true))) {
												if (!(SBStrUtils.stringEquals(S, "blake2s-128", true))) {
													if (!(SBStrUtils.stringEquals(S, "blake2s-160", true))) {
														if (!(SBStrUtils.stringEquals(S, "blake2s-224", true))) {
															if (!(SBStrUtils.stringEquals(S, "blake2s-256", true))) {
																if (!(SBStrUtils.stringEquals(S, "blake2b-160", true))) {
																	if (!(SBStrUtils.stringEquals(S, "blake2b-256", true))) {
																		if (!(SBStrUtils.stringEquals(S, "blake2b-384", true))) {
																			if (!(SBStrUtils.stringEquals(S, "blake2b-512", true))) {
																				result = false;
																			}
																			else {
																				Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_512;
																			}
																		}
																		else {
																			Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_384;
																		}
																	}
																	else {
																		Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_256;
																	}
																}
																else {
																	Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_160;
																}
															}
															else {
																Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_256;
															}
														}
														else {
															Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_224;
														}
													}
													else {
														Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_160;
													}
												}
												else {
													Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_128;
												}
											}
											else {
												Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA3_512;
											}
										}
										else {
											Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA3_384;
										}
									}
									else {
										Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA3_256;
									}
								}
								else {
									Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA3_224;
								}
							}
							else {
								Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA512;
							}
						}
						else {
							Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA384;
						}
					}
					else {
						Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA256;
					}
				}
				else {
					Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA224;
				}
			}
			else {
				Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaMD5;
			}
		}
		else {
			Algorithm[0] = TSBASSignatureDigestAlgorithm.sdaSHA1;
		}
		return result;
	}
	
	/**
	 * Both items are cast to TElASMessageError, so any other type throws ClassCastException. The
	 * result is -1 when Item1's modifier ordinal is larger, 1 when it is smaller and 0 when they
	 * are equal. For example, ordinals 2 and 0 give -1, which puts higher ordinals first in an
	 * ascending sort.
	 */
	static final int compareErrors(Object Item1, Object Item2) {
		int result = 0;
		TElASMessageError Error1 = null;
		TElASMessageError Error2 = null;
		Error1 = (TElASMessageError) Item1;
		Error2 = (TElASMessageError) Item2;
		if ((Error2.getModifier().fpcOrdinal() >= Error1.getModifier().fpcOrdinal())) {
			if ((Error2.getModifier().fpcOrdinal() == Error1.getModifier().fpcOrdinal())) {
				result = 0;
			}
			else {
				result = 1;
			}
		}
		else {
			result = -1;
		}
		return result;
	}
	
	/**
	 * Every member of the class is static, so an instance carries no state of its own.
	 */
	public SBASCommon() {
		super();
	}
	
	static {
		// Runs once when the class is loaded, so every table and flag is set before first use.
		Encodings[0] = TElHeaderEncoding.heAutoDetect;
		Encodings[1] = TElHeaderEncoding.he8bit;
		Encodings[2] = TElHeaderEncoding.he8bit;
		Encodings[3] = TElHeaderEncoding.heBase64;
		Encodings[4] = TElHeaderEncoding.heQuotedPrintable;
		hsMessage = 1;
		hsEncryption = 2;
		hsEncrypted = 4;
		hsSignature = 8;
		hsSigned = 16;
		hsData = 32;
		hsReceipt = 64;
		hsText = 128;
		hsDisposition = 256;
		hsSignatureData = 512;
		hsCompression = 1024;
		hsCompressed = 2048;
		digestNames[0] = "sha1";
		digestNames[1] = "md5";
		digestNames[2] = "sha-224";
		digestNames[3] = "sha-256";
		digestNames[4] = "sha-384";
		digestNames[5] = "sha-512";
		digestNames[6] = "sha3-224";
		digestNames[7] = "sha3-256";
		digestNames[8] = "sha3-384";
		digestNames[9] = "sha3-512";
		digestNames[10] = "blake2s-128";
		digestNames[11] = "blake2s-160";
		digestNames[12] = "blake2s-224";
		digestNames[13] = "blake2s-256";
		digestNames[14] = "blake2b-160";
		digestNames[15] = "blake2b-256";
		digestNames[16] = "blake2b-384";
		digestNames[17] = "blake2b-512";
	}
}
