// Stand-in of the platform's program start: runs a batch program (JPO) on a database file.
// Usage: JPORunner <database file> <program name> [program arguments...]
import java.util.Arrays;

import matrix.db.Context;

public class JPORunner
{
	public static void main(String[] args) throws Exception
	{
		Context context = Context.open(args[0]);
		String[] programArgs = Arrays.copyOfRange(args, 2, args.length);
		Class<?> program = Class.forName(args[1] + "_mxJPO");
		Object jpo = program.getConstructor(Context.class, String[].class).newInstance(context, programArgs);
		int status = (Integer) program.getMethod("mxMain", Context.class, String[].class).invoke(jpo, context, programArgs);
		context.save(args[0]);
		System.exit(status);
	}
}
