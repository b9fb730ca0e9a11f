package ObnoRix.MIME;

/**
 * The points of assembling a part at which its part handler (TElMessagePartHandler.onAssemble) is
 * called. Handlers switch on the ordinal: 0 before the part, 1 after it (the assembled part is then
 * in the destination), 4..6 around the address fields, 7..9 around the other header fields.
 */
public enum TElOnAssembleState
{
	astBefore,
	astAfter,
	astHeaderBefore,
	astHeaderAfter,
	astAddressFieldBefore,
	astAddressFieldItem,
	astAddressFieldAfter,
	astHeaderFieldsBefore,
	astHeaderFieldItem,
	astHeaderFieldsAfter,
	astBodyBefore,
	astBodyAfter,
	astBodyAfterFirstBoundary,
	astBodyPartBefore,
	astBodyPartAfter;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
