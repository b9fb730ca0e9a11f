/*
 * Parses a WebDAV If header into a list of resources, each holding the lock-token and ETag
 * conditions of one parenthesised list. process scans the text from left to right. A <URI> token
 * sets the resource URL for the lists that follow it, and each (...) list becomes a
 * TElWebDAVIfResource with one TElWebDAVIfState per <token> or [etag] entry. nextToken and nextPos
 * find closing delimiters using 1-based positions. The header owns its resources and frees them in
 * Destroy.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.DAVCommon.SBWebDAVCommon;

import org.freepascal.rtl.TObject;

public class TElWebDAVIfHeader extends TObject
{
	protected String FURL;
	protected ArrayList FList;

	static
	{
		fpc_init_typed_consts_helper();
	}
	
	protected final void add(TElWebDAVIfResource Resource)
	{
		FList.add(Resource);
	}
	
	public final TElWebDAVIfResource getResourceByIndex(int Idx)
	{
		TElWebDAVIfResource Result = null;
		Result = ( (TElWebDAVIfResource) FList.getItem(Idx) );
		return Result;
	}
	
	public final int getResourceCount()
	{
		int Result = 0;
		Result = FList.getCount();
		return Result;
	}
	
	public TElWebDAVIfHeader(String URL)
	{
		super();
		// Only the path part of the URL is kept; it becomes the resource for lists that have no
		// URI before them.
		FURL = SBWebDAVCommon.urlExtractPath(URL);
		FList = new ArrayList();
	}
	
	@Override
	public void Destroy()
	{
		int I = 0;
		TElWebDAVIfResource Res = null;
		
        int loopTo = FList.getCount() - 1;
		for (I = 0; I <= loopTo; I++)
		{
			Res = ( (TElWebDAVIfResource) FList.getItem(I) );
			Object[] tempRef_Res = new Object[] { Res };
            SBUtils.freeAndNil(tempRef_Res);
            Res = (TElWebDAVIfResource) tempRef_Res[0];
		}
		Object[] tempRef_FList = new Object[] { FList };
        SBUtils.freeAndNil(tempRef_FList);
        FList = (ArrayList) tempRef_FList[0];
		super.Destroy();
	}
	
	/**
	 * Returns the 1-based position of the first Ch at or after Offset, or -1 if there is none; for
	 * "<a>" searched from offset 1 for '>', the result is 3.
	 */
	public static final int nextPos(String S, int Offset, char Ch)
	{
		int Result = 0;
		int I = 0;
		Result = -1;
		int last = S == null ? 0 : S.length();
		for (I = Offset; I <= last; I++)
			if (S.charAt(I - 1) == Ch)
			{
				Result = I;
				break;
			}
		return Result;
	}
	
	public static final String nextToken(final String S, final int[] Offset, char Ch)
	{
		String Result = "";
		int I = 0;
		int J = 0;
		Result = "";
		// Starts one past Offset, which points at the opening delimiter, then skips spaces and
		// tabs.
		I = Offset[0] + 1;
		while (S != null && S.length() >= I && ((S.charAt(I - 1) == ' ') || (S.charAt(I - 1) == '\t')))
			I++;
		J = nextPos(S, I, Ch);
		// With no closing delimiter the result is empty and Offset is unchanged, which process
		// treats as malformed. Otherwise Offset moves onto the closing character.
		if (J >= 1)
		{
			Result = SBWebDAVCommon.substring(S, I, J - 1);
			Offset[0] = J;
		}
		return Result;
	}
	
	public final boolean process(String S)
	{
		String AListTok = "";
		String AStateTok = "";
		String AURITok = "";
		boolean Result = false;
		int I = 0;
		int J = 0;
		boolean Negate = false;
		TElWebDAVIfResource CurrRes = null;
		TSBWebDAVIfListType CurrListType = TSBWebDAVIfListType.ltTagged;
		
		CurrListType = TSBWebDAVIfListType.ltUnknown;
		AURITok = "";
		CurrRes = null;
		I = 1;
		// Null or empty input returns true with no resources.
		while (S != null && S.length() >= I)
		{
			switch (S.charAt(I - 1))
			{
			case '\t':
			case ' ':
				break;
				
			case '<':
				{
					int[] refI = new int[] { I };
					AURITok = nextToken(S, refI, '>');
					I = refI[0];
					if (CurrListType.fpcOrdinal() == 0)
						if ((AURITok == null ? 0 : AURITok.length()) == 0)
							return Result;
					CurrListType = TSBWebDAVIfListType.ltTagged;
					break;
				}
			case '(':
				{
					if (CurrListType.fpcOrdinal() == 2)
						CurrListType = TSBWebDAVIfListType.ltNoTagged;
					int[] refI2 = new int[] { I };
					AListTok = nextToken(S, refI2, ')');
					I = refI2[0];
					if ((AListTok == null ? 0 : AListTok.length()) == 0)
						return Result;
					// At most 256 lists are accepted; one more makes the parse fail.
					if (FList.getCount() >= 256)
						return Result;
					if ((AURITok == null ? 0 : AURITok.length()) != 0)
						CurrRes = new TElWebDAVIfResource(SBWebDAVCommon.urlExtractPath(AURITok));
					else
						CurrRes = new TElWebDAVIfResource(FURL);
					// The resource is stored before its entries are checked, so a failed parse can
					// leave partly filled resources in FList.
					FList.add(CurrRes);
					// The flag passed to each state is true for a plain entry and false right
					// after Not, and it resets to true after every entry.
					Negate = true;
					J = 1;
					while ((AListTok == null ? 0 : AListTok.length()) >= J)
					{
						switch (AListTok.charAt(J - 1))
						{
						case '\t':
						case ' ':
							break;
						case 'N':
							{
								// an N that does not start "Not", or a second "Not" in a row, is rejected
								if (!((AListTok.length() > J + 1) && (AListTok.charAt(J) == 'o') && (AListTok.charAt(J + 1) == 't')) || !Negate)
									return Result;
								Negate = false;
								// With J on the N, adding two here and one at the end of the loop
								// moves J past the t; for "Not <x>", J goes 1, 4, 5.
								J = J + 2;
								break;
							}
						case '<':
							{
								int[] refJ6 = new int[] { J };
								AStateTok = nextToken(AListTok, refJ6, '>');
								J = refJ6[0];
								if ((AStateTok == null ? 0 : AStateTok.length()) == 0)
									return Result;
								CurrRes.add(new TElWebDAVIfState(TSBWebDAVIfStateType.stLockToken, Negate, AStateTok));
								Negate = true;
								break;
							}
						case '[':
							{
								int[] refJ7 = new int[] { J };
								AStateTok = nextToken(AListTok, refJ7, ']');
								J = refJ7[0];
								if ((AStateTok == null ? 0 : AStateTok.length()) == 0)
									return Result;
								CurrRes.add(new TElWebDAVIfState(TSBWebDAVIfStateType.stEtag, Negate, AStateTok));
								Negate = true;
								break;
							}
						default:
							return Result;
						}
						J++;
					}
					break;
				}
			default:
				return Result;
			}
			I++;
		}
		AListTok = "";
		AStateTok = "";
		AURITok = "";
		Result = true;
		return Result;
	}
	
	public TElWebDAVIfHeader()
	{
	}
	
	public String getURL() 
	{
		String Result = "";
		Result = FURL;
		return Result;
	}
	
	public final int getCount()  
	{
		int Result = 0;
		Result = getResourceCount();
		return Result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
