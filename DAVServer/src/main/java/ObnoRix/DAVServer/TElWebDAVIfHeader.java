/*
 * Parses a WebDAV If request header into TElWebDAVIfResource objects, one for each parenthesised
 * condition list, each holding that list's lock-token and etag states in order. process walks the
 * string by 1-based position and uses nextToken and nextPos to cut out the text between an opening
 * character and its closing one. Lists that follow a <URI> tag are bound to that URI's path; the
 * others use the path of the request URL passed to the constructor. The header owns the resources
 * and frees them in Destroy.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.DAVCommon.SBWebDAVCommon;

import org.freepascal.rtl.TObject;

public class TElWebDAVIfHeader extends TObject
{
    /**
     * Path part of the request URL, used for lists that have no tag before them.
     */
    protected String FURL;

    /**
     * Resources in the order their lists appear in the header; process stops adding at 256.
     */
    protected ArrayList FList;

    public final TElWebDAVIfResource getResourceByIndex(int Idx)
    {
        TElWebDAVIfResource result = null;
        result = (TElWebDAVIfResource) FList.getItem(Idx);
        return result;
    }

    public final int getResourceCount()
    {
        int result = 0;
        result = FList.getCount();
        return result;
    }

    protected final void add(TElWebDAVIfResource Resource)
    {
        FList.add(Resource);
    }

    public  TElWebDAVIfHeader(String URL)
    {
        super();
        FURL = SBWebDAVCommon.urlExtractPath(URL);
        FList = new ArrayList();
    }

    @Override
    public void Destroy()
    {
        TElWebDAVIfResource o= null;
        int i = 0;

        // Frees every resource first, then the list that held them.
        for (int stop = FList.getCount() - 1, i_ = 0; i_ <= stop; i_ += 1)
        {
            i = i_;
            o = (TElWebDAVIfResource) FList.getItem(i);
            Object[] os = new Object[] { o };
            SBUtils.freeAndNil(os);
            o = (TElWebDAVIfResource) os[0];
        }
        Object[] os = new Object[] { FList };
        SBUtils.freeAndNil(os);
        FList = (ArrayList) os[0];
        super.Destroy();
    }

    // Parses an If header: optional <resource> tags, each followed by (...) lists of lock tokens and [etags]
    public final boolean process(String S)
    {
        boolean result = false;
        TElWebDAVIfResource Resource= null;
        String StateTok = "";
        String URI = "";
        String ListTok = "";
        TSBWebDAVIfListType ListType = TSBWebDAVIfListType.values()[0];
        int pos = 0;
        int j = 0;
        boolean Condition = false;

        ListType = TSBWebDAVIfListType.ltUnknown;
        URI = "";
        Resource = null;
        // Positions are 1-based throughout, matching the convention of nextToken and nextPos.
        pos = 1;
        while (((S != null) ? S.length() : 0) >= pos)
        {
            switch (S.charAt(pos - 1))
            {
                case (char)9:
                case (char)32:
                {
                    break;
                }
                case '(':
                {
                    if (ListType.fpcOrdinal() == 2)
                    {
                        ListType = TSBWebDAVIfListType.ltNoTagged;
                    }
                    // nextToken moves the offset onto the closing ')', and the pos++ at the end of
                    // the loop then steps past it.
                    int[] listOffset = new int[] { pos };
                    ListTok = nextToken(S, listOffset, ')');
                    pos = listOffset[0];
                    // A null or empty list, such as an unclosed "(" or "()", rejects the whole
                    // header.
                    if ((ListTok != null) ? ListTok.length() == 0 : 0 == 0)
                        return result;
                    // Parsing stops with false once 256 lists are held.
                    if (FList.getCount() >= 256)
                        return result;
                    // A tagged URI stays in force for every following list until another tag
                    // replaces it.
                    if (((URI != null) ? URI.length() : 0) != 0)
                        Resource = new TElWebDAVIfResource(SBWebDAVCommon.urlExtractPath(URI));
                    else
                        Resource = new TElWebDAVIfResource(FURL);
                    FList.add(Resource);
                    // Condition starts true for each list and is cleared only by a Not just before
                    // a state.
                    Condition = true;
                    j = 1;
                    while (((ListTok != null) ? ListTok.length() : 0) >= j)
                    {
                        switch (ListTok.charAt(j - 1))
                        {
                            case (char)9:
                            case (char)32:
                            {
                                break;
                            }
                            case '[':
                            {
                                int[] stateOffset = new int[] { j };
                                StateTok = nextToken(ListTok, stateOffset, ']');
                                j = stateOffset[0];
                                if ((StateTok != null) ? StateTok.length() == 0 : 0 == 0)
                                    return result;
                                Resource.add(new TElWebDAVIfState(TSBWebDAVIfStateType.stEtag, Condition, StateTok));
                                Condition = true;
                                break;
                            }
                            case '<':
                            {
                                int[] stateOffset = new int[] { j };
                                StateTok = nextToken(ListTok, stateOffset, '>');
                                j = stateOffset[0];
                                if ((StateTok != null) ? StateTok.length() == 0 : 0 == 0)
                                    return result;
                                Resource.add(new TElWebDAVIfState(TSBWebDAVIfStateType.stLockToken, Condition, StateTok));
                                Condition = true;
                                break;
                            }
                            case 'N':
                            {
                                // Not requires its "ot" to follow inside the list, and it is
                                // refused when Condition is already false, so "Not Not" fails. For
                                // "Not <a>", j moves from the N to the t here and past the t
                                // below, so token a is stored with Condition false.
                                if (!((ListTok.length() > j + 1) && (ListTok.charAt(j) == 'o') && (ListTok.charAt(j + 1) == 't')) || !Condition)
                                    return result;
                                Condition = false;
                                j = j + 2;
                                break;
                            }
                            default:
                            {
                                // Any other character rejects the header; resources added before
                                // this point stay in FList.
                                return result;
                            }
                        }
                        j++;
                    }
                    break;
                }
                case '<':
                {
                    int[] uriOffset = new int[] { pos };
                    URI = nextToken(S, uriOffset, '>');
                    pos = uriOffset[0];
                    // An empty tag is refused only while ListType still has ordinal 0.
                    if ((ListType.fpcOrdinal() == 0) && ((URI != null) ? URI.length() == 0 : 0 == 0))
                        return result;
                    ListType = TSBWebDAVIfListType.ltTagged;
                    break;
                }
                default:
                {
                    return result;
                }
            }
            pos++;
        }
        ListTok = "";
        StateTok = "";
        URI = "";
        result = true;
        return result;
    }

    /**
     * Scans 1-based positions from Offset to the end and returns the first position holding Ch, or
     * -1 when none does, which includes a null or empty S.
     */
    public static final int nextPos(String S, int Offset, char Ch)
    {
        int result = 0;
        int i = 0;

        result = -1;
        for (int stop = (S != null) ? S.length() : 0, i_ = Offset; i_ <= stop; i_ += 1)
        {
            i = i_;
            if (S.charAt(i - 1) == Ch)
            {
                result = i;
                return result;
            }
        }
        return result;
    }

    // Skips blanks after Offset, returns the text up to the next Ch and moves Offset onto that Ch
    public static final String nextToken(String S, int[] Offset, char Ch)
    {
        String result = "";
        int L = 0;
        int R = 0;

        // When Ch is missing, the result stays empty and Offset is unchanged, which process treats
        // as a failure. Example: S "(<a>)" with Offset 1 on '(' and Ch ')' gives L 2 and R 5, so
        // Offset becomes 5.
        result = "";
        L = Offset[0] + 1;
        while ((((S != null) ? S.length() : 0) >= L) && ((S.charAt(L - 1) == ' ') || (S.charAt(L - 1) == '\t')))
        {
            L++;
        }
        R = nextPos(S,L, Ch);
        if (R >= 1)
        {
            result = SBWebDAVCommon.substring(S,L,R - 1);
            Offset[0] = R;
        }
        return result;
    }

    public String getURL()
    {
        String result = "";
        result = FURL;
        return result;
    }

    public final int getCount()
    {
        int result = 0;
        result = getResourceCount();
        return result;
    }

    public TElWebDAVIfHeader()
    {
    }
}
