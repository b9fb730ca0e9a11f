/*
 * Splits a mail string such as "Name <local@domain>" into a display alias and an address, and
 * keeps them together with a free-form comments string. The parse starts at the '@' position that
 * SBMIME.findChar returns. It reads forwards from there for the domain, then backwards for the
 * local part, and that backward scan also finds the '<' that ends the alias. setAddress and the
 * two-argument constructor run the parse and copy its outputs into fAlias and fAddress.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElMailAddress extends TSBBaseObject
{
	protected final boolean parseMail(String InStr, String[] AAlias, String[] AAddress)  
	{
		boolean result = false;
		int AtPos = 0;
		int I = 0;
		int Last = 0;
		boolean Quote = false;
		boolean Bracket = false;
		StringBuilder SB = null;
		
		AAlias[0] = SBStrUtils.EmptyString; AAddress[0] = SBStrUtils.EmptyString;
		result = false;
		if ((InStr != null?InStr.length():0) == 0)  
			{
				return result;
			}
		AtPos = SBMIME.findChar(InStr,(char)(64));
		if (AtPos < 1)  
			{
				return result;
			}
		// Seeding with "@" keeps the '@' in the stored address, ahead of the domain.
		SB = new StringBuilder("@");
		try
		{
			{
				I = AtPos + 1;
				Bracket = false;
				Last = InStr != null?InStr.length():0;
				// Domain part: copied forwards up to a space or '>' outside of a parenthesized comment
				for (; Last >= I; I++)  
					{
						char C = InStr.charAt(I - 1);
						// Characters below 32 skip these checks and are kept unless inside a
						// comment; inside a parenthesized comment a space or '>' is skipped
						// instead of ending the scan, so "jd@(c)x.org" gives "@x.org".
						if (C >= 32)  
							{
								if (C == 32)  
									{
										if (!Bracket)  
											{
												break;
											}
										continue;
									}
								else
								{
									if (C == 40)  
										{
											Bracket = true;
											continue;
										}
									else
									{
										if (C == 41)  
											{
												Bracket = false;
												continue;
											}
										else
										{
											if (C == 62)  
												{
													if (!Bracket)  
														{
															break;
														}
													continue;
												}
										}
									}
								}
							}
						if (!Bracket)  
							{
								SB.append(InStr.charAt(I - 1));
							}
					}
				AAddress[0] = SB.toString();
			}
		}
		finally
		{
			Object[] __tempVar__ = new Object[1];
			__tempVar__[0] = SB;
			SBUtils.freeAndNil(__tempVar__);
			SB = (StringBuilder)__tempVar__[0];
		}
		
		SB = new StringBuilder();
		try
		{
			{
				I = AtPos - 1;
				Quote = false;
				Bracket = false;
				// Local part: scanned backwards, each kept character is inserted at the front
				for (; I >= 1; I--)  
					{
						char C = InStr.charAt(I - 1);
						if (C >= 32)  
							{
								// Outside quotes a space is dropped; inside a quoted local part it
								// is kept.
								if (C == 32)  
									{
										if (!Quote)  
											{
												continue;
											}
										String[] t = new String[]{ AAddress[0] };
										system.Insert((String)" ", t, 1);
										AAddress[0] = t[0];
										continue;
									}
								else
								{
									// A quote toggles quoted mode and is kept, but inside a
									// comment it is skipped and the mode stays as it was.
									if (C == 34)  
										{
											if (!Bracket)  
												{
													if (!Quote)  
														{
															Quote = true;
														}
													else
													{
														Quote = false;
													}
													String[] t = new String[]{ AAddress[0] };
													system.Insert((String)"\"", t, 1);
													AAddress[0] = t[0];
												}
											continue;
										}
									else
									{
										// Scanning backwards, ')' opens a comment and '(' closes
										// it; inside quotes both are kept as ordinary characters.
										if (C == 40)  
											{
												if (!Quote)  
													{
														Bracket = false;
														continue;
													}
												String[] t = new String[]{ AAddress[0] };
												system.Insert((String)"(", t, 1);
												AAddress[0] = t[0];
												continue;
											}
										else
										{
											if (C == 41)  
												{
													if (!Quote)  
														{
															Bracket = true;
															continue;
														}
													String[] t = new String[]{ AAddress[0] };
													system.Insert((String)")", t, 1);
													AAddress[0] = t[0];
													continue;
												}
											else
											{
												if (C == 60)  
													{
														if (!(Quote || Bracket))  
															{
																break;
															}
														if (!Quote)  
															{
																continue;
															}
														String[] t = new String[]{ AAddress[0] };
														system.Insert((String)"<", t, 1);
														AAddress[0] = t[0];
														continue;
													}
											}
										}
									}
								}
							}
						if (!Bracket)  
							{
								String t = system.fpc_uchar_to_unicodestr(InStr.charAt(I - 1));
								String[] t_1 = new String[]{ AAddress[0] };
								system.Insert(t, t_1, 1);
								AAddress[0] = t_1[0];
							}
					}
				// The local characters were already inserted in front of "@domain" in AAddress[0],
				// so the builder only copies the finished string.
				SB.append(AAddress[0]);
				AAddress[0] = SB.toString();
			}
		}
		finally
		{
			Object[] __tempVar__ = new Object[1];
			__tempVar__[0] = SB;
			SBUtils.freeAndNil(__tempVar__);
			SB = (StringBuilder)__tempVar__[0];
		}
		
		if (I >= 1)  
			{
				AAlias[0] = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(InStr,1,I - 1));
				if ((AAlias[0] != null?AAlias[0].length():0) > 0)  
					{
						// A quoted alias goes to SBMIME.extractQuotedStr with '"' as both
						// delimiters, plus the backslash escape arguments.
						if (AAlias[0].charAt(0) == 34)  
							{
								AAlias[0] = SBMIME.extractQuotedStr(AAlias[0],(char)(34),(char)(34),"\\\"","\\\"",(char)(92),"\\\\");
							}
					}
			}
		result = true;
		return result;
	}
	
	protected String fAlias = "";
	
	protected String fAddress;
	
	protected String FComments;
	
	/**
	 * The parse result is not checked, so a failed parse leaves both fields empty.
	 */
	public final void setAddress(String AAddress)  
	{
		String[] t = new String[]{ fAlias };
		String[] t_1 = new String[]{ fAddress };
		parseMail(AAddress,t,t_1);
		fAlias = t[0];
		fAddress = t_1[0];
	}
	
	public TElMailAddress()  
	{
		super();
		FComments = fAddress = "";
	}
	
	/**
	 * A non-empty AAlias replaces the parsed alias, and an empty AAlias keeps a non-empty parsed
	 * one; when both are empty, AAlias itself is stored.
	 */
	public TElMailAddress(String AAlias, String AAddress)  
	{
		this();
		setAddress(AAddress);
		if (SBStrUtils.stringIsEmpty(fAlias) || !SBStrUtils.stringIsEmpty(AAlias))  
			{
				fAlias = AAlias;
			}
	}
	
	/**
	*  Clears the address and the alias.
	*/
	public final void clear()  
	{
		// FComments is left as it is.
		fAddress = SBStrUtils.EmptyString;
		fAlias = SBStrUtils.EmptyString;
	}
	
	public final TElMailAddress clone_2()  
	{
		TElMailAddress result = null;
		result = new TElMailAddress();
		result.fAddress = fAddress;
		result.fAlias = fAlias;
		result.FComments = FComments;
		return result;
	}
	
	/**
	*  Checks whether Address is assigned.
	*/
	public final boolean isAddress()  
	{
		boolean result = false;
		result = ((fAddress != null?fAddress.length():0) <= 0)?false:true;
		return result;
	}
	
	/**
	*  Checks whether Alias is assigned.
	*/
	public final boolean isAlias()  
	{
		boolean result = false;
		result = ((fAlias != null?fAlias.length():0) <= 0)?false:true;
		return result;
	}
	
	public String getAlias()  
	{
		String result = "";
		result = fAlias;
		return result;
	}
	
	public void setAlias(String Value)  
	{
		fAlias = Value;
	}
	
	public String getAddress()  
	{
		String result = "";
		result = fAddress;
		return result;
	}
	
	public String getComments()  
	{
		String result = "";
		result = FComments;
		return result;
	}
	
	public void setComments(String Value)  
	{
		FComments = Value;
	}
	
}
