import com.lanvebex.xcad.TransformCCDataManager;

import java.util.HashMap;

import matrix.db.Context;

/**
 * <h1>emxXCADTransformContentCenterData_mxJPO.java</h1>Main java program to transform CC data.
 * 
 * <ul>
 *   <li>0) We get parts to be translated by reading the input file given on command line</li>
 *   <li>1) We get unique attribute (like V_Name for ex) by querying database above parts with the same physical id</li>
 *   <li>2) We start transform.</li>
  *<ul> 
*   <li>2.1) First create mapping representations</li>
*   <li>2.2) Change collab space </li>
*   <li>2.3) Change the protection to CC default one</li>
*   <li>2.4) Promote to state given in settings</li>
*</ul>
*</ul>
*
*
**/
public class emxXCADTransformContentCenterData_mxJPO 
{
	
		//Constructor
		public emxXCADTransformContentCenterData_mxJPO(Context context, String[] args) throws Exception 	
		{ 
			//EMPTY
		}
		
		//Main function
		public int mxMain(Context context, String[] args) throws Throwable 
		{
			// Exit status returned to the caller: 0 when the manager ran without error, 1 when any
			// Exception was caught. A Throwable that is not an Exception still propagates.
			int result = 0;

			try 
			{
					//
					// Check if transaction is active
					//
					if(context.isTransactionActive())
					{
							// The manager opens its own frame contexts and commits or aborts them
							// itself, so it must start from a context with no open transaction.
							throw new Exception("emxXCADTransformContentCenterData_mxJPO: TRANSACTION MUST NOT BE ALREADY STARTED!! ");
					}
				
					HashMap<String, String> mapArguments 	= parseArguments(args);
					// -h printed the help and ends the program here
					if(mapArguments == null)
						return result;
					
					//Let's build the manager and execute command
					TransformCCDataManager manager  = new TransformCCDataManager(context, mapArguments);
					manager.run();
			} 
			catch (Exception e) 
			{
				// Errors are printed here rather than rethrown, so callers see only the status
				// code.
				e.printStackTrace();
				result = 1;
			}
			return result;
		}
		
		/**
		 * Returns option name to value. Flags map to "true"; -input and -uniqueidattribute take
		 * the next token. A repeated option overwrites the earlier value.
		 */
		private static HashMap<String, String> parseArguments(String[] args) throws Exception
		{
			HashMap<String, String> ret = new HashMap<String, String>(6);
			
			int i=0;
			int len = args.length;
			String key = "";
			String value = "";
			// Set when a value-taking option has no usable value; the loop stops and the message
			// is thrown after it.
			String help = "";

			
			
			/**
			 * Parse Loop of the command line
			 */
			int iLenMinusOne = len -1;


			
			while(i < len)
			{
				String argum = args[i];
				if(i == iLenMinusOne)
				{
					// Strips a trailing carriage return left on the last token when the command
					// line comes from a file with CRLF endings; otherwise "-verbose\r" would be an
					// unknown option.
					argum = argum.replaceFirst("\r", ""); 
				}	
				
				if(argum.equalsIgnoreCase("-input"))
				{
					
					key = "input";
			    	if (++i<len) 
			    	{
			    		// A following token starting with '-' is treated as the next option, not
			    		// as a value. An empty string token would throw
			    		// StringIndexOutOfBoundsException here.
			    		if(args[i].charAt(0) != '-')
			    		{
			    			value = args[i];
			    		}
			    		else
			    		{
			    			help = "Must enter a valid value for the input.";
			    			break;
			    		}
			    	}
			    	else
					{
						help = "Must enter a valid value for the input.";
						break;
					}
				}
				else if(argum.equalsIgnoreCase("-uniqueidattribute"))
				{
					key = "uniqueidattribute";
			    	if (++i<len) 
			    	{
			    		if(args[i].charAt(0) != '-')
			    		{
			    			value = args[i];
			    		}
			    		else
			    		{
			    			help = "Must enter a valid value for the uniqueidattribute (V_Name for ex).";
			    			break;
			    		}
			    	}
			    	else
					{
						help = "Must enter a valid value for the uniqueidattribute (V_Name for ex).";
						break;
					}
				}
				else if(argum.equalsIgnoreCase("-keepcollabspace"))
				{
					key = "keepcollabspace";
					value = "true";
				}
				else if(argum.equalsIgnoreCase("-verbose"))
				{
					key = "verbose";
					value = "true";
				}
				else if(argum.equalsIgnoreCase("-h"))
				{
					printHelp();
					// Ends the parsing without a map, so anything after -h is never parsed and the
					// manager never runs.
					return null;
				}
				else if(argum.equalsIgnoreCase("-mappingObjOnly"))
				{
					key = "mappingObjOnly";
					value = "true";
				}
				else
				{
					// Any unrecognised token, including a stray value, aborts parsing with an
					// exception.
					throw new Exception("Unknown argument option: "+ args[i]);
				}

				// The value may itself be the last token (i was advanced above), so it needs the
				// same carriage return stripping.
				if(i == iLenMinusOne)
				{
					value = value.replaceFirst("\r", ""); 
				}

				//Store the parsed option in the Hashmap
				ret.put(key, value);
				i++;
			}
			
			//Sanity check
			if(!help.isEmpty())
				throw new Exception(help);
			else 
				return ret;
		}
		
		private static void printHelp() 
		{
			System.out.println("emxXCADTransformContentCenterData : Program to transform Content Center Data imported through XPDMXML");
			System.out.println("");
			System.out.println("Syntax : ");
			System.out.println("emxXCADTransformContentCenterData [-input <INPUT>] [-uniqueidattribute <UIDAttr>] [-keepcollabspace] [-h]");
			System.out.println("");
			System.out.println("Options : ");
			System.out.println("");
			System.out.println("-input : Path to the file listing the Part to treat. The file should contain one physical id per line.");
			System.out.println("-uniqueidattribute (optional) : The database attribute to read the unique identifier in Content Center. Default value is Title");
			System.out.println("-keepcollabspace (optional) : This option will deactivate the transfer of data to \"Common Space\"");
			System.out.println("-mappingObjOnly (optional) : This option ignores the CS and maturity changes on reference.");
		}	
}
