package ObnoRix.Base;

/**
 * The parts' list of objects that the list itself holds (a Pascal object list): the indexed
 * accessors of ArrayList. The items go with the list once nothing else refers to them.
 */
public class TSBObjectList extends ArrayList
{
	public TSBObjectList()
	{
		super();
	}
}
