package com.lanvebex.xcad;

import com.lanvebex.basicServicesClasses.TOSServiceImplementation;
import com.lanvebex.rest.service.lifecycle.MaturityResource;
import com.lanvebex.standard.parameterization.mgmt.StandardPageMgt;
import com.lanvebex.vplm.mapping.authoring.interfaces.IVPLMMappingAuthoring;
import com.lanvebex.vplm.xcad.authoring.utility.XCADAuthoringProvider;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.User;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * <h1>TransformCCDataManager.java</h1>Manager class to transform CC data.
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
public class TransformCCDataManager
{
		//
		// Class Variables
		//
	
		//Context
		Context mainCtx = null;
		
		//Command Line arguments
		Map<String, String> mMapArguments = null;
		
		//Verbose mode, if true, then it prints additionnal message
		boolean mVerboseMode = false;
		
		//Keep Collab Space, if true, then data stays in the same collab space
		boolean mKeepCS = false;
		
		/**
		 * Set by -mappingObjOnly: only mapping elements are created; collab space, protection and
		 * maturity are left as they are.
		 */
		boolean mMappingObjOnly = false;

		
		//Set of physical id of Ref CC to be treated
		Set<String> referencesPID =  new HashSet<String>();
		/**
		 * The following maps are keyed by physical id and filled only for input ids found by the
		 * query, so their key set can be smaller than referencesPID.
		 */
		Map<String, String> referencesPIDToUniqueAtt 	= new HashMap<String, String>();
		Map<String, String> referencesPIDToCEStamp 		= new HashMap<String, String>();
		Map<String, String> referencesPIDToState 	    = new HashMap<String, String>();
		Map<String, String> referencesPIDToRIPID 		= new HashMap<String, String>();
		Map<String, String> referencesPIDToShapePID 	= new HashMap<String, String>();
		
		/**
		 * Default select expression; -uniqueidattribute replaces it verbatim, so the option must
		 * be a full select such as attribute[...].
		 */
		String uniqueAttribute = "attribute[PLMEntity.V_Name]";
		 
		//Page Size for the Iterator
		protected final static short  PAGE_SIZE_FOR_ITER  = 6000;
	


		
		public TransformCCDataManager(Context context, HashMap<String, String> mapArguments){
			mMapArguments = mapArguments;
			mainCtx = context;
		}
		
		public void run() throws Exception
		{
			
			// Verbose Mode
			String verboseParam = mMapArguments.get("verbose");
			if(verboseParam!=null)
			{
				mVerboseMode = true;
				traceln("-> verbose mode is enabled !");
			}
			
			// Keep Collab Space
			String keepCSParam = mMapArguments.get("keepcollabspace");
			if(keepCSParam!=null)
			{
				mKeepCS = true;
				traceln("-> Keep Data in same collab space !");
			}
						
			String mappingOnlyParam = mMapArguments.get("mappingObjOnly");
			if(null != mappingOnlyParam)
			{
				mMappingObjOnly = true;
			}
			
			
			// 0) Get the references from input file
			String inputFileParam = mMapArguments.get("input");
			if(inputFileParam == null ||  inputFileParam.isEmpty())
			{
				traceln("-> No input file : ERROR ... ");
				throw new Exception("No Input file");
			}
			
			//1) Let's read the input file
			try 
			{ 
				// One physical id per line; lines are trimmed, blank lines skipped and duplicates
				// collapsed by the set.
				BufferedReader in = new BufferedReader(new FileReader(inputFileParam)); 
				String line = in.readLine(); 
				while (line != null) 
				{ 
					line = line.trim();
					if(!line.isEmpty())
						referencesPID.add(line); 
					line = in.readLine(); 
				} 
				in.close(); 
			} 
			catch (IOException e) 
			{ 
				e.printStackTrace(); 
				traceln("-> Bad input file : ERROR ... ");
				throw new Exception("Invalid Input file");
			} 
			
			
			// 0) Check the unique id attribute
			String uniqueAttrName = mMapArguments.get("uniqueidattribute");
			if(uniqueAttrName != null &&  !uniqueAttrName.isEmpty())
			{
				uniqueAttribute = uniqueAttrName;
			}
			
			
			//We look for unique attribute value on the CC objects, and store it to be inserted in Mappings
			traceln("-> 1) Query to get unique id attribute on references : ");
			
			try 
			{
				getReferences();
				
				// CE stamp map size counts the ids the query found; any difference means some
				// input ids matched no Inventor 3D part reference.
				if(referencesPID.size() != referencesPIDToCEStamp.size())
				{
					traceln("-> Following objects are not found in db : ");
					Iterator<String> it = referencesPID.iterator();
					while(it.hasNext())
					{
						String id = it.next();
						if(!referencesPIDToCEStamp.containsKey(id))
						{
							traceln("->    -" + id);
						}
					}
				}
				
				
				// With no reference found, the transform is skipped and no frame context is
				// opened.
				if(referencesPIDToCEStamp.size()!=0)
				{
					traceln("-> 2) Start transformation of references ");
					transform();
				}
				else
				{
					traceln("-> No part to treat, exiting ...");
				}
			}
			catch(Exception  e)
			{
				traceln("Not able to transform Part");
				throw e; 
			}			
		}
		
		
		/**
		 * To transform the references 
		 */
		private void transform() throws Exception
		{

			Context ctx = null;
			
			try 
			{
				//We create a context here to be able to rollback in case of issue
				ctx =  mainCtx.getFrameContext("TransformCCDataManager_Context_Trasnform_"+getCurrentProcessID());
				// Starts an update transaction on a separate frame context so the mapping creation
				// can be aborted as a whole on failure.
				ctx.start(true);

				/**
				 * 1) Let's create mapping representations
				 * one mapping per reference
				 */
				int cptStep = 1;
				traceln("-> 2." + cptStep +") Create mapping representation ");
				createMapping(ctx);
				
				if(mMappingObjOnly){
					traceln("skip CS and maturity changes because of -mappingObjOnly option" );
					// Returning here still runs the finally block, so the mappings are committed.
					return;
				}
				
				cptStep++;
				
				/**
				 * 3) Let's read the settings from Content Center
				 */
				Map<String, Object> settings = null;
				String sCurrentState = null;
				String sCollabSpace = null;
				// Reads the Content Center settings page; when it has no ccSource entry, the
				// target state stays null and no reference is promoted.
				Map settingsMap = StandardPageMgt.getPageInfoContent(ctx);
				if (settingsMap.containsKey(StandardPageMgt.ccSource))                                                                                                                                                                                                                        
				{
					settings = (Map<String, Object>) settingsMap.get(StandardPageMgt.ccSource);
					sCurrentState			= (String) settings.get(StandardPageMgt.state);
					sCollabSpace			= (String) settings.get(StandardPageMgt.collabSpace);
				}
				
				/**
				 * 3) Move to COllab space
				 */
				if(!mKeepCS)
				{
					// The step counter only advances when the move runs, so later step numbers
					// shift with -keepcollabspace.
					traceln("-> " + cptStep + ") Move to Collaborative Space coming from settings");
					move(ctx);
					cptStep ++ ;
				}
				
				
				/**
				 * 4) set the protection of the reference
				 */
				traceln("-> 2." + cptStep +") Set RepoPrivilege ");
				// Protection and promotion use mainCtx, not ctx, so they are outside the
				// transaction that is rolled back on error.
				setProtection_v2();
				cptStep ++ ;
				
				/**
				 * 5) And finally promote to the current State
				 */
				traceln("-> 2." + cptStep +") Promote to state coming from settings");
				promote_v2(sCurrentState);
				cptStep ++ ;				
				
			} 
			catch (Exception e) 
			{
				if(ctx != null)
				{
					//Let's rollback if it does not work
					try 
					{
						// Abort errors are ignored so the original failure is the one reported.
						ctx.abort();
					} 
					catch (Exception e1) 
					{
						//Nothing to do
					}
				}
				
				//We also write the error
				e.printStackTrace();
				//And we re-throw to the callers
				throw new Exception(": Transform failed." + e); 
			} 
			finally
			{
				if (ctx != null)
				{
					// After a successful abort no transaction is active, so this commit runs only
					// on the success path. The frame context is closed on every path.
					if(ctx.isTransactionActive())
					{
						try 
						{
							ctx.commit();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							throw new Exception(": Transform failed." + e); 							
						}
						finally
						{
							ctx.close();
						}
					}
					else
					{
						ctx.close();
					}
				}						
			}		
		}
		
		
		
		/**
		 * To change the collab space of CC references
		 * we group by organization and owner then call the internal api
		 */
		private void move(Context ctx) throws Exception
		{
			BusinessObject bo = null;

			// Iterate over list of parameters (organization+owner) to move 
			
			/*
			 * Map keys:    organization
			 * 		values: Map of owners
			 * 				keys:   owner
			 * 				values: List of Objects
			 */
			Map<String, Map<String, List<String>>> mapOrgaOwnerAndListOfObjectsToMove = new HashMap();
			// Iterates every input id, including ids the query did not find; opening an unknown id
			// is expected to fail the transform.
			for(String refPID : referencesPID)
			{
				// Open object
			    bo = new BusinessObject(refPID);
			    bo.open(ctx);
			    
			    // Get organization owner
			    User userOrganisationOwner = bo.getOrganizationOwner(ctx);
			    
			    // Create new key when the organization owner hasn't been detected before
			    if (false == mapOrgaOwnerAndListOfObjectsToMove.containsKey(userOrganisationOwner.getName()))
			    {
			    	mapOrgaOwnerAndListOfObjectsToMove.put(userOrganisationOwner.getName(),new HashMap());			    	
			    }			
			    
			    // Get object owner
		    	User userOwner = bo.getOwner(ctx);
		    	
			    // Create new key when the object owner hasn't been detected before
		    	if (false == mapOrgaOwnerAndListOfObjectsToMove.get(userOrganisationOwner.getName()).containsKey(userOwner.getName()))
		    	{
		    		mapOrgaOwnerAndListOfObjectsToMove.get(userOrganisationOwner.getName()).put(userOwner.getName(),new ArrayList());
		    	}
		    		    		    	
		    	// Append object id to the respective list
		    	mapOrgaOwnerAndListOfObjectsToMove.get(userOrganisationOwner.getName()).get(userOwner.getName()).add(refPID);			    		    	
			}
			
			Map<String, JsonObject> mapAllMoveResults = new HashMap();
			
			// Let's iterate over parameters
			for (String organization : mapOrgaOwnerAndListOfObjectsToMove.keySet()) 
			{
				for (String owner : mapOrgaOwnerAndListOfObjectsToMove.get(organization).keySet()) 
				{				
					// Objects are moved in one call per organization and owner pair, keeping each
					// pair's current organization and owner and targeting "Common Space".
					Map<String, JsonObject> mapOwnerResult = TOSServiceImplementation.updateOwner_CAA(ctx, mapOrgaOwnerAndListOfObjectsToMove.get(organization).get(owner), owner, "Common Space", organization, null);
					mapAllMoveResults.putAll(mapOwnerResult);
				}
			}
			
			for (String objID : mapAllMoveResults.keySet())
			{
				
				JsonObject jobjMoveResult = mapAllMoveResults.get(objID);
				
				// A per-object result with status 500 or an "error" key fails the whole move on
				// the first such object.
				if (true == jobjMoveResult.containsKey("Status") && jobjMoveResult.getInt("Status") == 500)
				{
					throw new Exception("Could not move object :" + objID);
				}
				if (true == jobjMoveResult.containsKey("error"))
				{
					throw new Exception("Could not move object :" + objID);
				}
			}
		}
		
		/**
		 * To set the protection of the reference
		 * we set the V_XCADGlobalMask of the reference to the CC default mask
		 * @throws MatrixException 
		 */
		private void setProtection_v2 () throws MatrixException{
			
			for(String refPID : referencesPID)
			{
				AttributeList resultAttr = new AttributeList(1);
				AttributeType typeAtt = new AttributeType("XCADGenericRefExtension.V_XCADGlobalMask");
				// Global mask value written to every reference; the interface must be present
				// first or the attribute cannot be set.
				resultAttr.add(new Attribute(typeAtt, "00000000000000000000000000000001"));
				
			    BusinessObject bo = new BusinessObject(refPID);							
			    
				// Ids with no matching object are skipped silently.
				if (bo.exists(this.mainCtx))
			    {
					BusinessInterface bInterface = new BusinessInterface("XCADGenericRefExtension",mainCtx.getVault());
					// the reference should have the new interface for the global mask to be taken into account !
					if ( !bo.getBusinessInterfaces( this.mainCtx ).contains(bInterface) ) 
					{
						bo.addBusinessInterface( this.mainCtx, bInterface );
					}
					bo.setAttributeValues(mainCtx, resultAttr);
			    }
			}
		}	

		/**
		 * Promote to the value of state
		 * References in IN_WORK are promoted to state,
		 * references in PRIVATE are first promoted to IN_WORK and then to state.
		 * 
		 * @throws Exception
		 */
		private void promote_v2(String state) throws Exception
		{
			Map<String, String> updateMaturity = new HashMap<String, String>();
			Map<String, String> updateMaturityToIW = new HashMap<String, String>();
			
			// Only references found by the query have a state. States other than the target,
			// IN_WORK and PRIVATE are left untouched here.
			for(String refPID : referencesPIDToState.keySet()){
				//If there is no state to reach, or current state equal to it, Nothing to do
				if(state == null || referencesPIDToState.get(refPID).equals(state)){
					continue;
				}
				
				//We promote to state if current state is IN_WORK
				if(referencesPIDToState.get(refPID).equals("IN_WORK")){
					// Example: target RELEASED, ref A in IN_WORK, ref B in PRIVATE gives
					// updateMaturityToIW = {B}, updateMaturity = {A, B}.
					updateMaturity.put(refPID, state);
					continue;
				}
				
				//From 'PRIVATE' we first promote to IN_WORK and then to state
				if(referencesPIDToState.get(refPID).equals("PRIVATE")){
					updateMaturityToIW.put(refPID, "IN_WORK");
					updateMaturity.put(refPID, state);
				}
			}
			
			//push the context for the maturity change
			ContextUtil.pushContext(mainCtx);
			
			try
			{
				//Let's promote if part is not in the correct state
				if(!updateMaturityToIW.isEmpty())
					changeCompMaturity(updateMaturityToIW);
				// Runs after the IN_WORK pass so PRIVATE references are already in IN_WORK when
				// promoted to the target state.
				if(!updateMaturity.isEmpty())
					changeCompMaturity(updateMaturity);
			}
			finally
			{
				//pop the context, also when a maturity change fails
				ContextUtil.popContext(mainCtx);
			}
		}		
		
		/**
		 * To create the mapping representation
		 * For each reference, we create a mapping element from its unique attribute, physical id and cestamp
		 * @throws Exception 
		 */
		private void createMapping(Context ctx) throws Exception
		{
			for (Map.Entry<String, String> entry : referencesPIDToUniqueAtt.entrySet()) {

				String refPID 	= entry.getKey();
				String uniqueAtt = entry.getValue();
				String cestamp = referencesPIDToCEStamp.get(refPID);
	
				// The unique attribute value serves as all three name arguments, and the physical
				// id as the remaining id arguments.
				XCADAuthoringProvider.getMappingAuthoring("v1").createMappingElement(ctx,IVPLMMappingAuthoring.Mapping_ContextName.TOOLBOX, uniqueAtt, uniqueAtt, uniqueAtt, refPID, refPID, cestamp, refPID);
			}
		}
		
		
		/**
		 * To print a message.
		 * @param message
		 */
		public void traceln(String message)
		{
			traceln(1, message);
		}
		
		/**
		 * To print a message.
		 * @param message
		 */
		public void trace(String message)
		{
			trace(1, message);
		}
		
		/**
		 * To print messages for info or debug if the verbose mode is true.
		 * @param message
		 */
		public void traceln(int category, String message)
		{
			// Category 1 or below always prints; higher categories print only in verbose mode.
			if(mVerboseMode || category <= 1)
			{
				System.out.println(message);
			}
		}
		
		/**
		 * To print messages for info or debug if the verbose mode is true.
		 * @param message
		 */
		public void trace(int category, String message)
		{
			if(mVerboseMode || category <= 1)
			{
				System.out.print(message);
			}
		}
		
		/**
		 * To get the properties of the references listed in the input file
		 * @throws Exception
		 */
		private void getReferences() throws Exception
		{
			traceln("->  -> Running VPM Reference request  !");
			Context ctx 			= null;
			QueryIterator iterator 	= null;
			Query query 		 	= null;
			BusinessObjectWithSelect bows = null;
			
			try
			{
				//Frame context dedicated to this request
				ctx =  mainCtx.getFrameContext("TransformCCDataManager_Context_Ref_"+getCurrentProcessID());
				// Read-only transaction; the finally block aborts it because nothing is written.
				ctx.start(false);			
				
				StringList busSelects = new StringList();
				busSelects.add("physicalid");
				busSelects.add(uniqueAttribute);
				busSelects.add("cestamp");
				busSelects.add("from[VPMRepInstance].physicalid");
				busSelects.add("from[VPMRepInstance].to[3DShape].physicalid");
				busSelects.add("current");

				query		 = new Query();
				query.setBusinessObjectType("VPMReference");
				// Scans every Inventor 3D part reference in the vplm vault in pages of
				// PAGE_SIZE_FOR_ITER, then filters by the input ids in memory.
				query.setWhereExpression("(attribute[XCADExtension.V_CADOrigin] == 'INVENTOR') and (attribute[PLMEntity.V_usage] == '3DPart')");
				query.setVaultPattern("vplm");
		
				//Looking for all Inventor 3D part references
				iterator = query.getIterator(ctx, busSelects, PAGE_SIZE_FOR_ITER);			    
				//only the references listed in the input file are kept

				while(iterator.hasNext()) 
				{
					bows 		    			    		= (BusinessObjectWithSelect)iterator.next();
					String physicalid 					    = bows.getSelectData("physicalid");
					
					if (!referencesPID.contains(physicalid)) 
					{
						continue;
					}

					String uniqueAtt 						= bows.getSelectData(uniqueAttribute);
					String ceStamp 							= bows.getSelectData("cestamp");
					String state 						    = bows.getSelectData("current");
					// With several rep instances these selects return only the value getSelectData
					// yields for a multi-valued select.
					String ripPID 							= bows.getSelectData("from[VPMRepInstance].physicalid");
					String shapePID 						= bows.getSelectData("from[VPMRepInstance].to[3DShape].physicalid");

					referencesPIDToUniqueAtt.put(physicalid, uniqueAtt);
					referencesPIDToCEStamp.put(physicalid, ceStamp);
					referencesPIDToRIPID.put(physicalid, ripPID);
					referencesPIDToShapePID.put(physicalid, shapePID);
					referencesPIDToState.put(physicalid, state);
				}
				traceln("->  -> VPM Reference request done !");
			}
			catch (Exception e)
			{
				if(ctx != null)
				{
					//Let's rollback if it does not work
					try 
					{
						ctx.abort();
					} 
					catch (Exception e1) 
					{
						//Nothing to do
					}
				}
				
				//We also write the error
				e.printStackTrace();
				//And we re-throw to the callers
				throw new Exception(": Execution failed." + e); 
			}
			finally
			{
				if (iterator != null)
				{
					iterator.close();
					iterator = null;
				}
				if(ctx != null){
					try {
						ctx.abort();
						ctx.shutdown();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		}
		
		
		private String getCurrentProcessID()
		{
			String jvmName = ManagementFactory.getRuntimeMXBean().getName();
			String[] jvmNameArray = jvmName.split("@");
			// RuntimeMXBean names are usually "pid@host", so the part before '@' is taken as the
			// process id to keep frame context names distinct.
			return jvmNameArray[0];
		}
		
		/**
		 * @param map: Key=physical Id of reference, value=toState. This map is used first, then generic one.
		 * @throws Exception
		 */
		private void changeCompMaturity(Map<String, String> map) throws Exception
		{
			// If map is not empty, apply the given maturity changes first
			if (!map.isEmpty())
			{
				JsonObjectBuilder refObjectBuilder = Json.createObjectBuilder();
				JsonArrayBuilder dataArrayBuilder = Json.createArrayBuilder();

				for (Map.Entry<String, String> entry : map.entrySet()) {

					JsonObjectBuilder refStatusObjectBuilder = Json.createObjectBuilder();
					refStatusObjectBuilder.add("physicalid", entry.getKey());
					refStatusObjectBuilder.add("tostate", entry.getValue());
					dataArrayBuilder.add(refStatusObjectBuilder);
				}
				refObjectBuilder.add("data", dataArrayBuilder);

				String inputJsonString = refObjectBuilder.build().toString();
				traceln("Input json object to maturityChange_internal API: " + inputJsonString);

				// maturity change on the given objects
				JSONObject responseJson = new MaturityResource().maturityChange_internal(mainCtx, inputJsonString);

				if (null != responseJson) {

					traceln("Output json object from maturityChange_internal API: " + responseJson.toString());

					String sStatus = responseJson.getString("status");
					JSONArray reports = responseJson.getJSONArray("report");

					int reportsSize = 0;
					if (null != reports) {

						reportsSize = reports.length();
					}

					// Any status other than "success", or a non-empty report array, is treated as
					// failure. A null response is accepted without a check.
					if ((null == sStatus || (null != sStatus && !sStatus.equals("success")))
							|| !(0 == reportsSize))
					{
						traceln("-> Issue with maturity change !");
						throw new Exception("-> Issue with maturity change !");
					}
				}
			}

				// promote all references to RELEASED
			JsonObjectBuilder refObjectBuilder = Json.createObjectBuilder();
			// After the given map is applied, every input id is also sent to RELEASED, on each
			// call of this method.
			JsonArrayBuilder dataArrayBuilder = Json.createArrayBuilder();

			for(String refPhysicalID : referencesPID)
			{

				JsonObjectBuilder refStatusObjectBuilder = Json.createObjectBuilder();
				refStatusObjectBuilder.add("physicalid", refPhysicalID);
				refStatusObjectBuilder.add("tostate", "RELEASED");
				dataArrayBuilder.add(refStatusObjectBuilder);
			}
			refObjectBuilder.add("data", dataArrayBuilder);

			String inputJsonString = refObjectBuilder.build().toString();
			traceln("Input json object to maturityChange_internal API: " + inputJsonString );

			// maturity change on all references
			JSONObject responseJson = new MaturityResource().maturityChange_internal(mainCtx, inputJsonString);

			if (null != responseJson) 
			{
				traceln("Output json object from maturityChange_internal API: " + responseJson.toString());

				String sStatus = responseJson.getString("status");
				JSONArray reports = responseJson.getJSONArray("report");

				int reportsSize = 0;
				if (null != reports) 
				{
					reportsSize = reports.length();
				}

				if ((null == sStatus || (null != sStatus && !sStatus.equals("success")))
						|| !(0 == reportsSize)) {
					throw new Exception("-> Issue with maturity change !");
				}
			}
		}
}
