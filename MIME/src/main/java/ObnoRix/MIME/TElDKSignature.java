/*
 * Holds the parsed state of one message signature and checks it against a public key record. The
 * four hash objects are reset by hashClear and finished in internalVerify. internalVerify finishes
 * the main hash for the chosen digest and checks it with RSA against the signature bytes in FData.
 * It can then compare a base64 digest of the second hash with text the caller supplied, and
 * finally applies the expiry dates. clear resets all parsed state and hashClear only the hashing
 * state, so one instance can be reused. Big integers and out values pass through one-element
 * arrays that the called routine may replace, and each result is copied back to its field.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRSA;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElDKSignature extends TSBBaseObject
{
	/**
	 * Must be true for internalVerify to get past its first check; clear sets it false.
	 */
	protected boolean FAvailable;
	protected short FHCanonicalization;
	protected short FBCanonicalization;
	/**
	 * Main hashes: internalVerify finishes FHashSHA1 when FDigestAlgorithm is 0 and FHashSHA256
	 * when it is 1.
	 */
	protected TElHashFunction FHashSHA1;
	protected TElHashFunction FHashSHA256;
	/**
	 * Second pair, finished only for the base64 comparison with FSourceBodyHashLimitString.
	 */
	protected TElHashFunction FHashSHA1_L;
	protected TElHashFunction FHashSHA256_L;
	/**
	 * Signature bytes given to RSA validation; clear empties them.
	 */
	protected byte[] FData;
	protected short FDigestAlgorithm;
	protected String FDomain;
	protected String FAddress;
	protected String FHeaderFields;
	protected int FIndex;
	protected boolean FHashed;
	/**
	 * The body state of this signature alone: the empty lines not yet hashed (they count only
	 * once a non-empty line follows) and whether a non-empty line came at all.
	 */
	protected int FEmptyLines;
	protected boolean FBodyStarted;
	protected short FQueryType;
	protected String FSelector;
	protected short FSignatureAlgorithm;
	/**
	 * Base64 text that internalVerify compares with the encoded digest of the second hash; empty
	 * text turns that comparison off.
	 */
	protected String FSourceBodyHashLimitString;
	/**
	 * The text last accepted by setBodyHashLimit, or "0" after clear or after input holding a
	 * non-digit.
	 */
	protected String FBodyHashLimitString;
	protected TLInt FBodyHashLimit;
	protected TLInt FBodyHashDone;
	/**
	 * clear sets the time to now and the expiry to the empty date; an empty expiry skips all
	 * expiry checks in internalVerify.
	 */
	protected java.util.Date FSignatureTime;
	protected java.util.Date FSignatureExpired;
	protected TElMessageHeaderField FSignatureField;
	
	public final String getBodyHashLimit() 
	{
		String result = "";
		result = FBodyHashLimitString;
		
		return result;
	}
	
	/**
	 * Empty input leaves the limit, the done count and the text untouched. Any other input first
	 * zeroes both big integers and sets the text to "0", so "12a" ends as limit 0. All-digit text
	 * is parsed and stored as given: "007" gives limit 7 with text "007".
	 */
	public final void setBodyHashLimit(String Data) 
	{
		String St = "";
		TLInt Tmp1 = null, Tmp2 = null;
		int i = 0;
		
		if (!(SBStrUtils.stringIsEmpty(Data)))
		{
			
			i = 1;
			
			{
				// The big-integer routine takes a one-element array so it can replace the value;
				// the result is copied back into the field.
				TLInt[] Bufarray = new TLInt[1];;
				Bufarray[0] = FBodyHashDone;
				SBMath.lInit(Bufarray, "0");
				FBodyHashDone = Bufarray[0];
			}
			
			{
				TLInt[] Bufarray = new TLInt[1];;
				Bufarray[0] = FBodyHashLimit;
				SBMath.lInit(Bufarray, "0");
				FBodyHashLimit = Bufarray[0];
			}
			
			FBodyHashLimitString = "0";
			
			// The limit is taken only if it consists of decimal digits
			while ((((Data == null) ? 0 : Data.length()) >= i && (Data.charAt(i - 1) >= (char)48 && Data.charAt(i - 1) <= (char)57)))
			{
				i = i + 1;
			}
			// i passes the last character only when every character is a digit; otherwise the
			// method returns with limit 0.
			if (((Data == null) ? 0 : Data.length()) >= i)
			{
				return;
			}
			
			St = Data;
			
			{
				// Tmp1 and Tmp2 exist only while digits are parsed and are destroyed after the
				// loop.
				TLInt[] Bufarray = new TLInt[1];;
				SBMath.lCreate(Bufarray);
				Tmp1 = Bufarray[0];
			}
			
			{
				TLInt[] Bufarray = new TLInt[1];;
				SBMath.lCreate(Bufarray);
				Tmp2 = Bufarray[0];
			}
			
			// FBodyHashLimit = FBodyHashLimit * 10 + next digit
			while (((St == null) ? 0 : St.length()) != 0)
			{
				{
					TLInt[] Bufarray = new TLInt[1];;
					Bufarray[0] = Tmp1;
					SBMath.lInit(Bufarray, "A");
					Tmp1 = Bufarray[0];
				}
				
				{
					TLInt[] Bufarray = new TLInt[1];;
					Bufarray[0] = Tmp2;
					SBMath.lMult(FBodyHashLimit, Tmp1, Bufarray);
					Tmp2 = Bufarray[0];
				}
				
				{
					TLInt[] Bufarray = new TLInt[1];;
					Bufarray[0] = Tmp1;
					// Tmp1 is reused: first as the multiplier, then as the value of the leading
					// digit of St.
					SBMath.lInit(Bufarray, SBStrUtils.stringSubstring(St, 1, 1));
					Tmp1 = Bufarray[0];
				}
				
				{
					TLInt[] Bufarray = new TLInt[1];;
					Bufarray[0] = FBodyHashLimit;
					SBMath.lAdd(Tmp2, Tmp1, Bufarray);
					FBodyHashLimit = Bufarray[0];
				}
				// St drops its first character each pass, so for "123" the limit goes 1, 12, 123.
				St = SBStrUtils.stringSubstring(St, 2, ((St == null) ? 0 : St.length()));
			}
			
			{
				TLInt[] Bufarray = new TLInt[1];;
				Bufarray[0] = Tmp1;
				SBMath.lDestroy(Bufarray);
				Tmp1 = Bufarray[0];
			}
			
			{
				TLInt[] Bufarray = new TLInt[1];;
				Bufarray[0] = Tmp2;
				SBMath.lDestroy(Bufarray);
				Tmp2 = Bufarray[0];
			}
			
			// Stored only after a successful parse.
			FBodyHashLimitString = Data;
		}
	}
	
	public TElDKSignature()
	{
		super();
		{
			TLInt[] Bufarray = new TLInt[1];;
			SBMath.lCreate(Bufarray);
			FBodyHashDone = Bufarray[0];
		}
		
		{
			TLInt[] Bufarray = new TLInt[1];;
			SBMath.lCreate(Bufarray);
			FBodyHashLimit = Bufarray[0];
		}
		
		FSignatureField = null;
		// Each pair shares an algorithm id. All four must exist before clear, because its call to
		// hashClear resets them.
		FHashSHA1 = new TElHashFunction(28929, null);
		FHashSHA1_L = new TElHashFunction(28929, null);
		FHashSHA256 = new TElHashFunction(28932, null);
		FHashSHA256_L = new TElHashFunction(28932, null);
		clear();
	}

	@Override
	public void Destroy()
	{
		// clear runs first, while the hash objects still exist, since it resets them and frees the
		// signature field.
		clear();
		{
			TLInt[] Bufarray = new TLInt[1];;
			Bufarray[0] = FBodyHashDone;
			SBMath.lDestroy(Bufarray);
			FBodyHashDone = Bufarray[0];
		}
		
		{
			TLInt[] Bufarray = new TLInt[1];;
			Bufarray[0] = FBodyHashLimit;
			SBMath.lDestroy(Bufarray);
			FBodyHashLimit = Bufarray[0];
		}
		
		{
			Object[] Bufarray = new Object[1];;
			Bufarray[0] = FHashSHA1;
			SBUtils.freeAndNil(Bufarray);
			FHashSHA1 = (TElHashFunction)Bufarray[0];
		}
		
		{
			Object[] Bufarray = new Object[1];;
			Bufarray[0] = FHashSHA256;
			SBUtils.freeAndNil(Bufarray);
			FHashSHA256 = (TElHashFunction)Bufarray[0];
		}

		{
			Object[] Bufarray = new Object[1];;
			Bufarray[0] = FHashSHA1_L;
			SBUtils.freeAndNil(Bufarray);
			FHashSHA1_L = (TElHashFunction)Bufarray[0];
		}
		
		{
			Object[] Bufarray = new Object[1];;
			Bufarray[0] = FHashSHA256_L;
			SBUtils.freeAndNil(Bufarray);
			FHashSHA256_L = (TElHashFunction)Bufarray[0];
		}
		
		super.Destroy();
	}
	
	/**
	 * Resets parsed values to defaults. FBodyHashDone is zeroed through hashClear and
	 * FBodyHashLimit here.
	 */
	public final void clear() 
	{
		FAvailable = false;
		FHCanonicalization = 0;
		FBCanonicalization = 0;
		hashClear();
		
		{
			Object[] Bufarray = new Object[1];;
			Bufarray[0] = FSignatureField;
			SBUtils.freeAndNil(Bufarray);
			FSignatureField = (TElMessageHeaderField)Bufarray[0];
		}

		{
			byte[][] Bufarray = new byte[1][];;
			system.fpc_initialize_array_dynarr(Bufarray, 0);
			Bufarray[0] = FData;
			SBUtils.setLength(Bufarray, 0);
			FData = Bufarray[0];
		}
		
		FDigestAlgorithm = 0;
		FDomain = SBStrUtils.EmptyString;
		FHeaderFields = SBStrUtils.EmptyString;
		FIndex = -1;
		FQueryType = 0;
		FSelector = SBStrUtils.EmptyString;
		FSignatureAlgorithm = 0;
		FHashed = false;
		
		{
			TLInt[] Bufarray = new TLInt[1];;
			Bufarray[0] = FBodyHashLimit;
			SBMath.lInit(Bufarray, "0");
			FBodyHashLimit = Bufarray[0];
		}
		
		FBodyHashLimitString = "0";
		FSourceBodyHashLimitString = SBStrUtils.EmptyString;
		// Until changed, this makes the first expiry test in internalVerify compare the creation
		// moment with the expiry.
		FSignatureTime = SBUtils.dateTimeNow();
		FSignatureExpired = SBUtils.emptyDateTime();
	}
	
	/**
	 * Resets only hashing state: the four hashes, the pending empty lines, the body-started flag
	 * and the done count. Parsed fields and FHashed stay as they are.
	 */
	public final void hashClear() 
	{
		FHashSHA1.reset();
		FHashSHA256.reset();
		FHashSHA1_L.reset();
		FHashSHA256_L.reset();
		FEmptyLines = 0;
		FBodyStarted = false;
		
		{
			TLInt[] Bufarray = new TLInt[1];;
			Bufarray[0] = FBodyHashDone;
			SBMath.lInit(Bufarray, "0");
			FBodyHashDone = Bufarray[0];
		}
	}
	
	/**
	 * Runs the license key check, then internalVerify, which does not check the license itself.
	 */
	public final short verify(TElDKDNSRecord DNS) 
	{
		SBUtils.checkLicenseKey();
		return internalVerify(DNS);
	}
	
	/**
	 * Returns 5 when no signature is available, 4 for a revoked key and 3 when the key is not
	 * available. It returns 6 on a key type mismatch or an unknown digest or signature algorithm,
	 * 2 on a failed check, 8 when expired and 1 when valid. Tests run in that order, so the first
	 * failing one decides.
	 */
	protected final short internalVerify(TElDKDNSRecord DNS) 
	{
		byte[] Digest = new byte[0];
		byte[] Buffer = new byte[0];
		short result = 0;
		int SigSize = 0;
		
		if (!FAvailable)
		{
			result = 5;
		}
		else if (DNS.getPublicKey().getRevoked())
		{
			result = 4;
		}
		else if (!DNS.getPublicKey().getAvailable())
		{
			result = 3;
		}
		else if (DNS.getPublicKey().getKeyType() != FSignatureAlgorithm)
		{
			result = 6;
		}
		else
		{
			{
				// Any digest id other than 0 or 1 returns 6 before any signature check.
				switch (FDigestAlgorithm)
				{
					case 0:
						Digest = FHashSHA1.finish();
						break;
						
					case 1:
						Digest = FHashSHA256.finish();
						break;
						
					default:
						result = 6;
						return result;
				}
			}
			
			{
				switch (FSignatureAlgorithm)
				{
					case 0:
					{
						// Signature algorithm 0 casts the key to TElDKRSAPublicKey, whose modulus
						// and exponent check FData against the digest.
						if (!SBRSA.validateSignature(Digest,  ((TElDKRSAPublicKey)  (DNS.getPublicKey())).getModulus(), ((TElDKRSAPublicKey)  (DNS.getPublicKey())).getExponent(), FData))
						{
							result = 2;
						}
						else
						{
							result = 1;
						}
					}
					break;
						
					default:
						result = 6;
						return result;
				}
			}
			
			{
				byte[][] Bufarray = new byte[1][];;
				system.fpc_initialize_array_dynarr(Bufarray, 0);
				Bufarray[0] = Digest;
				SBUtils.releaseArray(Bufarray);
				Digest = Bufarray[0];
			}
			
			// Runs only after a valid signature and only with verifier text set. FDigestAlgorithm
			// is 0 or 1 here, since other values returned earlier.
			if ((result == 1) && (!SBStrUtils.stringIsEmpty(FSourceBodyHashLimitString)))
			{
				{
					switch (FDigestAlgorithm)
					{
						case 0:
							Digest = FHashSHA1_L.finish();
							break;
							
						case 1:
							Digest = FHashSHA256_L.finish();
							break;
					}
				}
				
				// Base64 runs twice. The first call, with an empty buffer, yields the needed size
				// in SigSize, which sizes the buffer for the second call. Only the second call's
				// result is checked.
				SigSize = 0;
				Buffer = SBUtils.emptyArray();
				
				{
					byte[][] Bufarray = new byte[1][];;
					system.fpc_initialize_array_dynarr(Bufarray, 0);
					Bufarray[0] = Buffer;
					int[] Bufarray1 = new int[1];;
					Bufarray1[0] = SigSize;
					SBEncoding.base64Encode(Digest, Bufarray, Bufarray1, false);
					Buffer = Bufarray[0];
					SigSize = Bufarray1[0];
				}
				
				{
					byte[][] Bufarray = new byte[1][];;
					system.fpc_initialize_array_dynarr(Bufarray, 0);
					Bufarray[0] = Buffer;
					SBUtils.setLength(Bufarray, SigSize);
					Buffer = Bufarray[0];
				}
				
				{
					byte[][] Bufarray = new byte[1][];;
					system.fpc_initialize_array_dynarr(Bufarray, 0);
					Bufarray[0] = Buffer;
					int[] Bufarray1 = new int[1];;
					Bufarray1[0] = SigSize;
					boolean _gen_result = SBEncoding.base64Encode(Digest, Bufarray, Bufarray1, false);
					Buffer = Bufarray[0];
					SigSize = Bufarray1[0];
					if (!(_gen_result))
					{
						result = 2;
						return result;
					}
				}
				
				{
					byte[][] Bufarray = new byte[1][];;
					system.fpc_initialize_array_dynarr(Bufarray, 0);
					Bufarray[0] = Buffer;
					// Trimmed to the length actually written before the text comparison.
					SBUtils.setLength(Bufarray, SigSize);
					Buffer = Bufarray[0];
				}
				
				{
					byte[][] Bufarray = new byte[1][];;
					system.fpc_initialize_array_dynarr(Bufarray, 0);
					Bufarray[0] = Digest;
					SBUtils.releaseArray(Bufarray);
					Digest = Bufarray[0];
				}

				// A mismatch turns a valid result into 2.
				if (!(SBStrUtils.stringEquals(FSourceBodyHashLimitString, SBUtils.stringOfBytes(Buffer))))
				{
					result = 2;
				}

				{
					byte[][] Bufarray = new byte[1][];;
					system.fpc_initialize_array_dynarr(Bufarray, 0);
					Bufarray[0] = Buffer;
					SBUtils.releaseArray(Bufarray);
					Buffer = Bufarray[0];
				}

			}
			
			// Applies only to a valid result with an expiry set. With an empty signature time, an
			// expiry of tomorrow keeps 1 and an expiry of yesterday gives 8.
			if (result == 1)
			{
				if (!(SBUtils.isEmptyDateTime(FSignatureExpired)))
				{
					// An empty signature time skips only this test; the current-time test below
					// still runs.
					if (!SBUtils.isEmptyDateTime(FSignatureTime))
					{
						if (SBUtils.dateTimeAfter(FSignatureTime, FSignatureExpired))
						{
							result = 8;
							return result;
						}
					}
					
					if (SBUtils.dateTimeAfter(SBUtils.dateTimeNow(), FSignatureExpired))
					{
						result = 8;
						return result;
					}
				}
			}
		}
		return result;
	}

	public boolean getAvailable()
	{
		boolean result = false;
		result = FAvailable;
		
		return result;
	}
	
	public short getHeaderCanonicalization()
	{
		short result = 0;
		result = FHCanonicalization;
		
		return result;
	}

	public short getBodyCanonicalization()
	{
		short result = 0;
		result = FBCanonicalization;
		
		return result;
	}

	public short getDigestAlgorithm()
	{
		short result = 0;
		result = FDigestAlgorithm;
		
		return result;
	}
	
	public String getDomain()
	{
		String result = "";
		result = FDomain;
		
		return result;
	}
	public void setDomain(String value)
	{
		FDomain = value;
	}
	public String getAddress()
	{
		String result = "";
		result = FAddress;
		
		return result;
	}
	
	public short getQueryType()
	{
		short result = 0;
		result = FQueryType;
		
		return result;
	}
	
	public String getSelector()
	{
		String result = "";
		result = FSelector;
		
		return result;
	}
	
	public short getSignatureAlgorithm()
	{
		short result = 0;
		result = FSignatureAlgorithm;
		
		return result;
	}
	
	public String getVerifierBodyHashLimit()
	{
		String result = "";
		result = FSourceBodyHashLimitString;
		
		return result;
	}
	/**
	 * Stored as given, unlike setBodyHashLimit, which checks its digits.
	 */
	public void setVerifierBodyHashLimit(String value)
	{
		FSourceBodyHashLimitString = value;
	}

	public java.util.Date getSignatureTime()
	{
		java.util.Date result = null;
		result = FSignatureTime;
		
		return result;
	}
	public void setSignatureTime(java.util.Date value)
	{
		FSignatureTime = value;
	}
	public java.util.Date getSignatureExpired()
	{
		java.util.Date result = null;
		result = FSignatureExpired;
		
		return result;
	}
	public void setSignatureExpired(java.util.Date value)
	{
		FSignatureExpired = value;
	}

	public boolean getHashed()
	{
		boolean result = false;
		result = FHashed;
		
		return result;
	}
	/**
	 * Only stored here; clear sets it false while hashClear leaves it.
	 */
	public void setHashed(boolean value)
	{
		FHashed = value;
	}

	/**
	 * Builds an instance through VirtualClassMethodPV, given the class c, the method name
	 * create__fpcvirtualclassmethod__ and a Class parameter type.
	 */
	public static TElDKSignature create(Class<? extends TElDKSignature> c)
	{
		VirtualClassMethodPV pv = new VirtualClassMethodPV();
		TElDKSignature result = null;
		pv = new VirtualClassMethodPV(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class});
		result = pv.invoke();
		
		return result;
	}
	
	/**
	 * This version ignores c and returns a plain TElDKSignature, already cleared by its
	 * constructor.
	 */
	public static TElDKSignature create__fpcvirtualclassmethod__(Class<? extends TElDKSignature> c)
	{
		TElDKSignature result = null;
		result = new TElDKSignature();
		
		return result;
	}

	/**
	 * Wraps a method reference so invoke can call it and cast the result to TElDKSignature.
	 */
	private static final class VirtualClassMethodPV extends FpcBaseProcVarType
	{
		public VirtualClassMethodPV()
		{
		}

		public VirtualClassMethodPV(TMethod meth)
		{
			super(meth);
		}

		public VirtualClassMethodPV(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public final TElDKSignature invoke()
		{
			TElDKSignature result = null;
			Object[] args = new Object[0];
			result = (TElDKSignature)invokeObjectFunc(args);
			return result;
		}
	}
	
}
