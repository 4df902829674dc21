// Stand-in of the platform: a list of strings.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String>
{
}
