package ObnoRix.MIME;

/**
 * The points of parsing a part at which its part handler (TElMessagePartHandler.onParse) is called.
 * They follow the assemble states (TElOnAssembleState) place by place; pstDecode (ordinal 15, which
 * handlers test by number) asks the handler to decode the part. The parser names only pstBefore,
 * pstBodyBefore, pstBodyAfter, pstAfter and pstDecode; the others hold their places.
 */
public enum TElOnParseState
{
	pstBefore,
	pstAfter,
	pstHeaderBefore,
	pstHeaderAfter,
	pstAddressFieldBefore,
	pstAddressFieldItem,
	pstAddressFieldAfter,
	pstHeaderFieldsBefore,
	pstHeaderFieldItem,
	pstHeaderFieldsAfter,
	pstBodyBefore,
	pstBodyAfter,
	pstBodyAfterFirstBoundary,
	pstBodyPartBefore,
	pstBodyPartAfter,
	pstDecode;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
