// Stand-in of the platform: the objects a query found.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator
{
	private final Iterator<BusinessObjectWithSelect> found;

	QueryIterator(List<BusinessObjectWithSelect> found)
	{
		this.found = found.iterator();
	}

	public boolean hasNext()
	{
		return found.hasNext();
	}

	public BusinessObjectWithSelect next()
	{
		return found.next();
	}

	public void close()
	{
	}
}
