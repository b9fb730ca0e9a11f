/*
 * Decodes and encodes a PDF string object whose raw token bytes live in the inherited FData field.
 * rStr turns a literal "(...)" or hexadecimal "<...>" token into a string and clears the inherited
 * ftypeerr flag only when the token is complete. wStr rebuilds FData from a string in the form
 * FEncoding selects. getStr and setStr wrap these two, and setData re-parses new bytes so ftypeerr
 * and FEncoding follow them.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPDFString extends TElPDFObject
{
	protected TPDFStringEncoding FEncoding;
	protected String FOrigStr;
	/**
	 * Decodes FData afresh on every call. It returns the empty string when the token is shorter
	 * than two bytes, starts with neither '(' nor a single '<', or ends early, and in all those
	 * cases ftypeerr stays true.
	 */
	protected final String rStr()
	{
		String result = "";
		// buf and bufLen are one-element arrays so SBPDFCore.addB can grow the buffer and advance
		// the count in place; normB later trims the buffer to bufLen[0] bytes.
		byte[][] buf = new byte[][] { new byte[0] };
		int pos = 0;
		int digits = 0;
		int code = 0;
		int parenDepth = 0;
		int[] bufLen = new int[] { 0 };
		result = SBStrUtils.EmptyString;
		// Failure is assumed until a closing delimiter is seen, so every early return leaves this
		// set.
		super.ftypeerr = true;
		if ((super.FData != null ? super.FData.length : 0) >= 2)
		{
			parenDepth = 0;
			pos = 1;
			bufLen[0] = 0;
			try
			{
				if (( (super.FData[0] & 255) & 255) == 40)
				{
					// literal string: ( ... )
					SBUtils.setLength(buf, 128);
					for(;;)
					{
						if ((super.FData != null ? super.FData.length : 0) <= pos)
						{
							break;
						}
						if (( (super.FData[pos] & 255) & 255) == 41)
						{
							// an unbalanced or the final ')' ends the string
							if ((parenDepth < 1) || ((super.FData != null ? super.FData.length : 0) == pos + 1))
							{
								break;
							}
							// Balanced inner parentheses are kept as content: "(a(b)c)" decodes to
							// "a(b)c", because the inner ')' only lowers the depth back to zero.
							parenDepth--;
							SBPDFCore.addB(buf, bufLen, (byte)(( (super.FData[pos] & 255) & 255)));
						}
						else if (( (super.FData[pos] & 255) & 255) == 40)
						{
							parenDepth++;
							SBPDFCore.addB(buf, bufLen, (byte)(( (super.FData[pos] & 255) & 255)));
						}
						else if (( (super.FData[pos] & 255) & 255) == 92)
						{
							// A backslash as the last byte leaves the token unterminated, so the
							// method returns empty with ftypeerr still true.
							pos++;
							if ((super.FData != null ? super.FData.length : 0) <= pos)
							{
								return result;
							}
							switch ((int) (( (super.FData[pos] & 255) & 255)))
							{
								case 10:
								case 13:
									// escaped line break: line continuation, nothing is added
									if (((super.FData != null ? super.FData.length : 0) > pos + 1) && (( (super.FData[pos] & 255) & 255) == 13) && (( (super.FData[pos + 1] & 255) & 255) == 10))
									{
										// A CR LF pair after the backslash is consumed as one
										// break; the outer pos++ then moves past the LF.
										pos++;
									}
									break;
								case 98:
									SBPDFCore.addB(buf, bufLen, (byte) 8);
									break;
								case 102:
									SBPDFCore.addB(buf, bufLen, (byte) 12);
									break;
								case 110:
									SBPDFCore.addB(buf, bufLen, (byte) 10);
									break;
								case 114:
									SBPDFCore.addB(buf, bufLen, (byte) 13);
									break;
								case 116:
									SBPDFCore.addB(buf, bufLen, (byte) 9);
									break;
								default:
									if (SBPDFCore.isoct((byte)(( (super.FData[pos] & 255) & 255))))
									{
										// octal escape of up to three digits
										digits = 3;
										code = 0;
										for(;;)
										{
											if (((super.FData != null ? super.FData.length : 0) > pos) && SBPDFCore.isoct((byte)(( (super.FData[pos] & 255) & 255))) && (digits > 0))
											{
												// Each digit shifts in three bits, so "\101" gives
												// 1, then 8, then 65, appending 'A'. At most three
												// digits are read, so "\1012" yields 'A' and then
												// '2'. "\777" gives 511, masked to 255.
												code = (code << 3) + ( (super.FData[pos] & 255) & 255) - 48;
												pos++;
												digits--;
											}
											else
											{
												break;
											}
										}
										SBPDFCore.addB(buf, bufLen, (byte)(code & 255));
										// The inner loop stops on the first byte past the escape;
										// stepping back lets the outer pos++ land on that byte
										// instead of skipping it.
										pos--;
									}
									else
									{
										// An unknown escape such as "\q" drops the backslash and
										// keeps the character.
										SBPDFCore.addB(buf, bufLen, (byte)(( (super.FData[pos] & 255) & 255)));
									}
									break;
							}
						}
						else if ((( (super.FData[pos] & 255) & 255) == 10) || (( (super.FData[pos] & 255) & 255) == 13))
						{
							// any line break is stored as LF
							SBPDFCore.addB(buf, bufLen, (byte) 10);
							// A CR LF pair yields a single LF rather than two.
							if (((super.FData != null ? super.FData.length : 0) > pos + 1) && (( (super.FData[pos] & 255) & 255) == 13) && (( (super.FData[pos + 1] & 255) & 255) == 10))
							{
								pos++;
							}
						}
						else
						{
							SBPDFCore.addB(buf, bufLen, (byte)(( (super.FData[pos] & 255) & 255)));
						}
						pos++;
					}
					// The loop exits either on the terminating ')' or at the end of data; only the
					// former is valid, so "(abc" returns empty.
					if (((super.FData != null ? super.FData.length : 0) <= pos) || (( (super.FData[pos] & 255) & 255) != 41))
					{
						return result;
					}
					super.ftypeerr = false;
					// Unlike the hex branch, this leaves FEncoding as it was.
					result = SBUtils.stringOfBytes(SBPDFCore.normB(buf, bufLen[0]));
				}
				else if ((( (super.FData[0] & 255) & 255) == 60) && (( (super.FData[1] & 255) & 255) != 60))
				{
					// hexadecimal string: < ... >
					SBUtils.setLength(buf, 128);
					// digits == 1: expecting the high nibble, 0: expecting the low nibble
					digits = 1;
					code = 0;
					for(;;)
					{
						if (((super.FData != null ? super.FData.length : 0) > pos) && SBPDFCore.ishex((byte)(( (super.FData[pos] & 255) & 255))))
						{
							if (digits != 1)
							{
								code = (code << 4) + SBStrUtils.strToInt("$" + Character.toString((char)(( (super.FData[pos] & 255) & 255))));
								SBPDFCore.addB(buf, bufLen, (byte)(code & 255));
								digits++;
							}
							else
							{
								code = SBStrUtils.strToInt("$" + Character.toString((char)(( (super.FData[pos] & 255) & 255))));
								digits--;
							}
						}
						else if (((super.FData != null ? super.FData.length : 0) > pos) && (( (super.FData[pos] & 255) & 255) == 62))
						{
							if (digits != 1)
							{
								// An odd digit count pads the last nibble with zero, so "<4>"
								// yields the single byte 0x40.
								code <<= 4;
								SBPDFCore.addB(buf, bufLen, (byte)(code & 255));
							}
							// Reaching '>' is this branch's only success path; marking the object
							// as hex-encoded makes wStr write it back the same way.
							FEncoding = TPDFStringEncoding.seHexadecimal;
							super.ftypeerr = false;
							break;
						}
						else if (((super.FData != null ? super.FData.length : 0) > pos) && SBPDFCore.cndSps(super.FData[pos]))
						{
							// whitespace between hex digits is skipped
						}
						else
						{
							// Any other byte rejects the whole string.
							return result;
						}
						// Running off the end without '>' falls into the rejecting branch, since
						// every test checks pos against the length first.
						pos++;
					}
					result = SBUtils.stringOfBytes(SBPDFCore.normB(buf, bufLen[0]));
				}
				else
				{
					return result;
				}
			}
			finally
			{
				// The scratch buffer is released on every exit, including the early returns inside
				// the try.
				SBUtils.releaseArray(buf);
			}
		}
		return result;
	}
	
	/**
	 * Replaces FData wholesale without consulting the old bytes. The form follows FEncoding, so
	 * setEncoding must come before setStr for a change to take effect.
	 */
	protected final void wStr(String value)
	{
		byte[][] buf = new byte[][] { new byte[0] };
		byte[] src = new byte[0];
		byte[] toAdd = new byte[0];
		int[] bufLen = new int[] { 0 };
		int pos = 0;
		src = SBUtils.bytesOfString(value);
		SBUtils.setLength(buf, 128);
		bufLen[0] = 0;
		try
		{
			switch (FEncoding.fpcOrdinal())
			{
				case 1/*seHexadecimal*/:
					SBPDFCore.addB(buf, bufLen, (byte) 60);
					for (pos = 0; pos <= ((src != null ? src.length : 0) - 1); pos++)
					{
						// Each byte becomes two hex characters, high nibble first, with no
						// whitespace added.
						SBPDFCore.addB(buf, bufLen, (byte)(SBConstants.HexChars[( (src[pos] & 255) & 255) >>> 4] & 255));
						SBPDFCore.addB(buf, bufLen, (byte)(SBConstants.HexChars[(short)(( (src[pos] & 255) & 255)) & 15] & 255));
					}
					SBPDFCore.addB(buf, bufLen, (byte) 62);
					break;
				default:
					// Every encoding other than the hexadecimal one is written as a literal.
					SBPDFCore.addB(buf, bufLen, (byte) 40);
					for (pos = 0; pos <= ((src != null ? src.length : 0) - 1); pos++)
					{
						toAdd = new byte[0];
						switch ((int) (( (src[pos] & 255) & 255)))
						{
							case 8:
								toAdd = SBUtils.bytesOfString("\\b");
								break;
							case 9:
								toAdd = SBUtils.bytesOfString("\\t");
								break;
							case 10:
								toAdd = SBUtils.bytesOfString("\\n");
								break;
							case 12:
								toAdd = SBUtils.bytesOfString("\\f");
								break;
							case 13:
								toAdd = SBUtils.bytesOfString("\\r");
								break;
							case 40:
								// Parentheses are always escaped, even when balanced, so the
								// output never relies on rStr's depth counting.
								toAdd = SBUtils.bytesOfString("\\(");
								break;
							case 41:
								toAdd = SBUtils.bytesOfString("\\)");
								break;
							case 92:
								toAdd = SBUtils.bytesOfString("\\\\");
								break;
							default:
								// encoding with ordinal 2 writes non-printable bytes as octal escapes
								if (FEncoding.fpcOrdinal() != 2)
								{
									SBPDFCore.addB(buf, bufLen, (byte)(( (src[pos] & 255) & 255)));
								}
								else if ((( (src[pos] & 255) & 255) < 32) || (( (src[pos] & 255) & 255) > 126))
								{
									SBPDFCore.addB(buf, bufLen, (byte) 92);
									// The backslash goes into buf here, and toAdd holds only the
									// octal digits from tooct, appended after the switch.
									toAdd = SBPDFCore.tooct((byte)(( (src[pos] & 255) & 255)));
								}
								else
								{
									SBPDFCore.addB(buf, bufLen, (byte)(( (src[pos] & 255) & 255)));
								}
								break;
						}
						if ((toAdd != null ? toAdd.length : 0) > 0)
						{
							SBPDFCore.addB(buf, bufLen, toAdd);
							SBUtils.releaseArray(new byte[][] { toAdd });
						}
					}
					SBPDFCore.addB(buf, bufLen, (byte) 41);
					break;
			}
			super.FData = SBPDFCore.normB(buf, bufLen[0]);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { src });
			SBUtils.releaseArray(buf);
		}
	}
	
	@Override
	public void setData(byte[] d)
	{
		// Parsing right after the base stores the bytes refreshes ftypeerr and, for hex tokens,
		// FEncoding; the decoded string is discarded.
		super.setData(d);
		rStr();
	}
	
	public TElPDFString(TElPDFFile Owner)
	{
		super(Owner);
		TElPDFString self = this;
		FEncoding = TPDFStringEncoding.seBinary;
		FOrigStr = "";
	}
	@Override
	public void Destroy()
	{
		// releaseString takes a one-element array so it can replace the reference, which is
		// written back before the base teardown.
		String[] origStrRef = new String[] { FOrigStr };
		SBUtils.releaseString(origStrRef);
		FOrigStr = origStrRef[0];
		super.Destroy();
	}
	
	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = null;
		// FEncoding is copied before setStr so the copy's wStr uses the same form;
		// setStr(getStr()) rebuilds the copy's FData from the decoded text.
		result = new TElPDFString(super.FFile);
		copyBaseProps(result);
		((TElPDFString)result).FEncoding = FEncoding;
		((TElPDFString)result).FOrigStr = FOrigStr;
		((TElPDFString)result).setStr(getStr());
		return result;
	}
	
	public final String getStr()
	{
		String result = "";
		result = rStr();
		return result;
	}
	
	public final void setStr(String value)
	{
		wStr(value);
	}
	
	/**
	 * FOrigStr is independent of FData: neither rStr nor wStr reads or updates it.
	 */
	public String getOrigStr()
	{
		String result = "";
		result = FOrigStr;
		return result;
	}
	
	public void setOrigStr(String value)
	{
		FOrigStr = value;
	}
	
	public TPDFStringEncoding getEncoding()
	{
		TPDFStringEncoding result = TPDFStringEncoding.seBinary;
		result = FEncoding;
		return result;
	}
	
	public void setEncoding(TPDFStringEncoding value)
	{
		FEncoding = value;
	}
	
	public TElPDFString()
	{
		TElPDFString self = this;
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
	static
	{
		fpc_init_typed_consts_helper();
	}
}
