package ObnoRix.LDAP;

import java.io.ByteArrayOutputStream;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

/**
 * SearchRequest (0x63, RFC 4511, 4.5.1). The filter comes as a string (RFC 4515) and is written
 * as the Filter choice it stands for; a filter that can't be read raises EElLDAPSFilterError.
 */
public class TElLDAPSearchMessage extends TElLDAPMessage
{

	/**
	 * Writes baseObject, scope, derefAliases (never), sizeLimit and timeLimit (0, no limit),
	 * typesOnly, the filter and the attribute list. An empty Filter is (objectClass=*); empty
	 * Attrs asks for all user attributes.
	 */
	public TElLDAPSearchMessage(int MessageID, String BaseDN, TSBLDAPScope Scope, String Filter, String[] Attrs, boolean AttrsOnly)
	{
		super(MessageID, 99);
		TElASN1ConstrainedTag opTag;
		TElASN1ConstrainedTag CTag;
		TElASN1SimpleTag STag;
		FOpTag = (TElASN1ConstrainedTag) FRootTag.getField(FRootTag.addField(true));
		opTag = (TElASN1ConstrainedTag) FOpTag;
		opTag.setTagId((byte)(99));
		addSimple(opTag, 4, SBStrUtils.strToUTF8(BaseDN));
		// scope and derefAliases are ENUMERATED: asn1WriteInteger makes an INTEGER, so the tag is
		// set after it
		STag = addSimple(opTag, 2, null);
		SBASN1Tree.asn1WriteInteger(STag, Scope.fpcOrdinal());
		STag.setTagId((byte)(10));
		STag = addSimple(opTag, 2, null);
		SBASN1Tree.asn1WriteInteger(STag, 0);
		STag.setTagId((byte)(10));
		SBASN1Tree.asn1WriteInteger(addSimple(opTag, 2, null), 0);
		SBASN1Tree.asn1WriteInteger(addSimple(opTag, 2, null), 0);
		addSimple(opTag, 1, new byte[] {(byte)(AttrsOnly ? 255 : 0)});
		writeFilter(opTag, Filter);
		CTag = addConstrained(opTag, 48);
		for (int i = 0; i < (Attrs != null ? Attrs.length : 0); i++)
			addSimple(CTag, 4, SBStrUtils.strToUTF8(Attrs[i]));
	}

	static TElASN1SimpleTag addSimple(TElASN1ConstrainedTag Parent, int TagId, byte[] Content)
	{
		TElASN1SimpleTag STag = (TElASN1SimpleTag) Parent.getField(Parent.addField(false));
		STag.setTagId((byte) TagId);
		if (Content != null)
			STag.setContent(Content);
		return STag;
	}

	static TElASN1ConstrainedTag addConstrained(TElASN1ConstrainedTag Parent, int TagId)
	{
		TElASN1ConstrainedTag CTag = (TElASN1ConstrainedTag) Parent.getField(Parent.addField(true));
		CTag.setTagId((byte) TagId);
		return CTag;
	}

	static void filterError(String Filter)
	{
		throw new EElLDAPSFilterError(85, "Invalid search filter: " + Filter);
	}

	/**
	 * Adds the filter string Filter to Parent as a Filter. A filter without the outer parentheses
	 * is taken as if it had them.
	 */
	static void writeFilter(TElASN1ConstrainedTag Parent, String Filter)
	{
		String S = (Filter == null) ? "" : Filter.trim();
		if (S.length() == 0)
			S = "(objectClass=*)";
		if (S.charAt(0) != '(')
			S = "(" + S + ")";
		int[] Pos = new int[] {0};
		parseFilter(Parent, S, Pos);
		if (Pos[0] != S.length())
			filterError(Filter);
	}

	/**
	 * Reads the filter at Pos[0] of S ("(" filtercomp ")") into a field of Parent; Pos[0] gets
	 * the index after it.
	 */
	static void parseFilter(TElASN1ConstrainedTag Parent, String S, int[] Pos)
	{
		if ((Pos[0] + 1 >= S.length()) || (S.charAt(Pos[0]) != '('))
			filterError(S);
		Pos[0]++;
		char c = S.charAt(Pos[0]);
		if ((c == '&') || (c == '|') || (c == '!'))
		{
			// and [0], or [1]: SET OF Filter; not [2]: one Filter
			Pos[0]++;
			TElASN1ConstrainedTag CTag = addConstrained(Parent, (c == '&') ? 160 : ((c == '|') ? 161 : 162));
			while ((Pos[0] < S.length()) && (S.charAt(Pos[0]) == '('))
				parseFilter(CTag, S, Pos);
			if ((c == '!') && (CTag.getCount() != 1))
				filterError(S);
		}
		else
		{
			int End = S.indexOf(')', Pos[0]);
			if (End < 0)
				filterError(S);
			writeItem(Parent, S.substring(Pos[0], End), S);
			Pos[0] = End;
		}
		if ((Pos[0] >= S.length()) || (S.charAt(Pos[0]) != ')'))
			filterError(S);
		Pos[0]++;
	}

	/**
	 * Writes a simple, present, substring or extensible item (the text between the parentheses).
	 */
	static void writeItem(TElASN1ConstrainedTag Parent, String Item, String S)
	{
		int Eq = Item.indexOf('=');
		if (Eq <= 0)
			filterError(S);
		char Op = Item.charAt(Eq - 1);
		String Value = Item.substring(Eq + 1);
		String Attr;
		TElASN1ConstrainedTag CTag;
		if ((Op == '~') || (Op == '>') || (Op == '<'))
		{
			// approxMatch [8], greaterOrEqual [5], lessOrEqual [6]
			Attr = checkAttr(Item.substring(0, Eq - 1), S);
			CTag = addConstrained(Parent, (Op == '~') ? 168 : ((Op == '>') ? 165 : 166));
			addSimple(CTag, 4, SBStrUtils.strToUTF8(Attr));
			addSimple(CTag, 4, unescape(Value, S));
		}
		else if (Op == ':')
			writeExtensible(Parent, Item.substring(0, Eq - 1), unescape(Value, S), S);
		else
		{
			Attr = checkAttr(Item.substring(0, Eq), S);
			if (Value.equals("*"))
				// present [7]
				addSimple(Parent, 135, SBStrUtils.strToUTF8(Attr));
			else if (Value.indexOf('*') >= 0)
			{
				// substrings [4]: type and SEQUENCE of initial [0], any [1], final [2]
				String[] Parts = Value.split("\\*", -1);
				CTag = addConstrained(Parent, 164);
				addSimple(CTag, 4, SBStrUtils.strToUTF8(Attr));
				CTag = addConstrained(CTag, 48);
				for (int i = 0; i < Parts.length; i++)
				{
					if (Parts[i].length() > 0)
						addSimple(CTag, (i == 0) ? 128 : ((i == Parts.length - 1) ? 130 : 129), unescape(Parts[i], S));
				}
				if (CTag.getCount() == 0)
					filterError(S);
			}
			else
			{
				// equalityMatch [3]
				CTag = addConstrained(Parent, 163);
				addSimple(CTag, 4, SBStrUtils.strToUTF8(Attr));
				addSimple(CTag, 4, unescape(Value, S));
			}
		}
	}

	/**
	 * extensibleMatch [9]: AttrPart is attr [":dn"] [":" matchingrule] or [":dn"] ":"
	 * matchingrule, the text before ":=".
	 */
	static void writeExtensible(TElASN1ConstrainedTag Parent, String AttrPart, byte[] Value, String S)
	{
		String[] Tokens = AttrPart.split(":", -1);
		String Attr = Tokens[0];
		String Rule = "";
		boolean DN = false;
		for (int i = 1; i < Tokens.length; i++)
		{
			if ((i == 1) && Tokens[i].equalsIgnoreCase("dn"))
				DN = true;
			else if ((Rule.length() == 0) && (i == Tokens.length - 1))
				Rule = checkAttr(Tokens[i], S);
			else
				filterError(S);
		}
		if (Attr.length() > 0)
			checkAttr(Attr, S);
		else if (Rule.length() == 0)
			filterError(S);
		TElASN1ConstrainedTag CTag = addConstrained(Parent, 169);
		if (Rule.length() > 0)
			addSimple(CTag, 129, SBStrUtils.strToUTF8(Rule));
		if (Attr.length() > 0)
			addSimple(CTag, 130, SBStrUtils.strToUTF8(Attr));
		addSimple(CTag, 131, Value);
		if (DN)
			addSimple(CTag, 132, new byte[] {(byte) 255});
	}

	/**
	 * An attribute description (descr or numeric OID, with options after ';') as it stands.
	 */
	static String checkAttr(String Attr, String S)
	{
		if (Attr.length() == 0)
			filterError(S);
		for (int i = 0; i < Attr.length(); i++)
		{
			char c = Attr.charAt(i);
			if (!(((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
				|| (c == '-') || (c == '.') || (c == ';')))
				filterError(S);
		}
		return Attr;
	}

	/**
	 * The octets of an assertion value: its characters in UTF-8, "\" and two hex digits as the
	 * octet they stand for. A NUL, parenthesis or asterisk that is not escaped is an error.
	 */
	static byte[] unescape(String Value, String S)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		int Start = 0;
		for (int i = 0; i <= Value.length(); i++)
		{
			char c = (i < Value.length()) ? Value.charAt(i) : '\\';
			if ((c == 0) || (c == '(') || (c == ')') || (c == '*'))
				filterError(S);
			if (c != '\\')
				continue;
			byte[] Run = SBStrUtils.strToUTF8(Value.substring(Start, i));
			Out.write(Run, 0, Run.length);
			if (i == Value.length())
				break;
			int Hi = (i + 2 < Value.length()) ? Character.digit(Value.charAt(i + 1), 16) : -1;
			int Lo = (Hi >= 0) ? Character.digit(Value.charAt(i + 2), 16) : -1;
			if (Lo < 0)
				filterError(S);
			Out.write((Hi << 4) | Lo);
			i = i + 2;
			Start = i + 1;
		}
		return Out.toByteArray();
	}

}
