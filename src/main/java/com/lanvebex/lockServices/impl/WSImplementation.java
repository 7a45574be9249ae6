/*
 * Serves lock and unlock requests for business objects and connections, both classic ones and ones
 * addressed by a "cid:" id. getObjectFromPid builds a UObjectWithSelect and seeds its cache with
 * prefetched lock attributes. The checkAuthorization methods run permission checks on it. reserve
 * and unreserve then choose and bind MQL commands. They pass those commands to runCmdOnUObject,
 * which runs them, writes the expected new reservation state into the same cache and renders the
 * requested selectables as JSON. The instance helpers return connection labels and related
 * connection ids for lists of ids.
 */
package com.lanvebex.lockServices.impl;

import com.lanvebex.basicServicesClasses.BusinessObjectWrapper;
import com.lanvebex.basicServicesClasses.GenericServiceConstants.MetaType;
import com.lanvebex.basicServicesClasses.GenericServiceImplementation;
import com.lanvebex.basicServicesClasses.RelationshipWrapper;
import com.lanvebex.basicServicesClasses.SubResponse;
import com.lanvebex.basicServicesClasses.UObjectWithSelect;
import com.lanvebex.lockServices.rest.v1.ENOLockServicesSelectionData;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.DecoratedOid;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This class provide implementation of the service lock - unlock call
 */
public class WSImplementation {
	
	/**
	 * Shared factory, created with no configuration, for every JSON object builder in this class.
	 */
	private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);

	
	/**
	 * Returns null when the prefetch yields no attributes, because the id was not found or the
	 * query failed, and also when any later step throws. Callers must therefore handle null.
	 */
	public static UObjectWithSelect getObjectFromPid(Context context, String pid, String url, String typeName) {
		UObjectWithSelect resultObject = null;			
		// An empty type name is resolved from the id, and the name is spliced into the url. Every
		// "//" in the url is replaced, so "a//b" with type "X" becomes "a/X/b".
		if(typeName.equals("")){
			typeName = GenericServiceImplementation.findTypeBusRelFromId(context, pid);
			url = url.replace("//", "/"+typeName+"/");
		}	
		
		MetaType metaType = MetaType.build(typeName, Status.NOT_FOUND);	
		metaType.getMQLType();
		boolean isCID = isCID(pid);
		 
		try {
			
			// The prefetched table also acts as an existence test: an empty table skips all
			// building below.
			Hashtable<String, StringList> lockAttributes = prefetchLockAttributes(context, pid, metaType.equals(MetaType.bus));
			if (lockAttributes.size() != 0) {

				String nativeType = null;
				StringList typeList = lockAttributes.get("type");
				if (null != typeList) {
					nativeType = typeList.get(0);
				}

				// Ids starting with "cid:" are wrapped directly. Other ids go through Domain
				// instances, decorated with the prefetched native type when one was read.
				if (isCID) {					
					if (metaType.equals(MetaType.bus)){
						BusinessObjectWrapper busObj = new BusinessObjectWrapper(context, pid); 
						resultObject = new UObjectWithSelect(pid,busObj);
					}else{
						RelationshipWrapper relObj = new RelationshipWrapper(pid);
						resultObject = new UObjectWithSelect(pid, relObj);
					}					
				} else if(metaType.equals(MetaType.bus)){
					DomainObject domainObject = null;
					if (null == nativeType) {
						domainObject = DomainObject.newInstance(context, pid);						
					}
					else {
						domainObject = DomainObject.newInstance(context, new DecoratedOid("type", nativeType, pid));
					}
					resultObject = new UObjectWithSelect(domainObject);
				} else {
					DomainRelationship domainRel = null;
					if (null == nativeType) {
						domainRel = DomainRelationship.newInstance(context, pid);						
					}
					else {
						domainRel = DomainRelationship.newInstance(context, new DecoratedOid("rel", nativeType, pid));
					}
					resultObject = new UObjectWithSelect(domainRel);
				}
				resultObject.setUrl(url);				
				// Caching is switched on before the prefetched values are loaded, so later selects
				// on this object can be served from them without another query.
				resultObject.useCaching(true);
				resultObject.setSelectDataInCache(context, lockAttributes);
				resultObject.getType(context);				
			}
					
		} catch (Exception e) {
			e.printStackTrace();
			resultObject = null;
		}	

		return resultObject;
	}	

	
	/*
	 * This method is use to prefetch attributes
	 * It's going to be used to give cache	
	 */
	private static Hashtable<String, StringList> prefetchLockAttributes(Context context, String oid,boolean isBus){
		
		// Picks one of four select lists, depending on whether the id is a business object and
		// whether it is a "cid:" id. Only the cid lists include content and branch reservation
		// selects, which reserve and unreserve read back through branch.uuid.
		Hashtable<String, StringList> lockAttributes = new Hashtable<String, StringList>();
		
		StringList selects = null;		
		
		boolean isCID =isCID(oid);		
		
		if (true == isBus && true == isCID){			
			selects = new StringList(		
				new String[] {
						"attribute[PLMEntity.V_Name]",
						"attribute[PLMInstance.PLM_ExternalID]",
						"name",
						"attribute[RepoPrivilege]",
						"reserved",
						"reservedby",
						"contentreserved",
						"contentreservedby",
						"branch.reserved",
						"branch.reservedby",
						"type",
						"attribute[Title]",
						"current",
						"locked",
						"project",
						"locker",
						"revision",
						"attribute[PLMEntity.V_usage]",
						"physicalid",
						"branch",
						"branch.current",
						"branch.project",
						"branch.uuid",
						"branch.current.access[contentreserve]",	
						"branch.current.access[contentunreserve]"						
					}
			);				
		}else if (true == isBus ){
			selects = new StringList(
			new String[] { 
					"attribute[PLMEntity.V_Name]",
					"attribute[PLMInstance.PLM_ExternalID]",
					"name",
					"attribute[RepoPrivilege]",
					"reserved",
					"reservedby",	
					"type",		
					"attribute[Title]",
					"current",
					"locked",
					"project",
					"locker",
					"revision",
					"attribute[PLMEntity.V_usage]",
					"physicalid",
					"attribute[XCADEmbeddedCmp.V_IsEmbeddedComponent]",
					"attribute[PLMCoreRepReference.V_isOnceInstantiable]"
				}
			);							
		}else if (true == isCID){			
			selects = new StringList(		
				new String[] {
						"attribute[PLMEntity.V_Name]",
						"attribute[PLMInstance.PLM_ExternalID]",
						"name",
						"attribute[RepoPrivilege]",
						"reserved",
						"reservedby",
						"contentreserved",
						"contentreservedby",
						"type",
						"physicalid",
						"attribute[Title]",
						"from.branch",
						"from.branch.uuid",	
						"branch.current.access[contentreserve]",	
						"branch.current.access[contentunreserve]"						
					}
			);				
		}else{			
			selects = new StringList(		
				new String[] {
						"attribute[PLMEntity.V_Name]",
						"attribute[PLMInstance.PLM_ExternalID]",
						"name",
						"attribute[RepoPrivilege]",
						"reserved",
						"reservedby",
						"type",
						"physicalid",
						"attribute[Title]",
						"attribute[PLMCoreRepReference.V_isOnceInstantiable]"
					}
			);					
		}
				
		BusinessObjectWithSelect uBusObj = null;
		try{
			if (true == isBus) {
								
				// The query holds a single id, so the first element is the only result. Each
				// select is stored as a one-value list, to match the cache format that
				// setSelectDataInCache receives.
				BusinessObjectWithSelectList uBusSelect = BusinessObject.getSelectBusinessObjectData(context, new StringList(oid), selects,false);
			    uBusObj = uBusSelect.elementAt(0);   
		    
				int size = selects.size();		
				
				for (int  i = 0 ; i < size; i++) {
							    	
					String select = selects.get(i);                   
			        String value = uBusObj.getSelectData(select);   
			        lockAttributes.put(select, new StringList(value));
				}
				
			}else {
													
				// Connections are read with a bound print command, and each returned key/value
				// pair is stored as a one-value list.
				for (Map.Entry<String, String> entry : MQLCommand.execWithBind(context, "print connection $1", new StringList(oid), selects).entrySet()) {								
					String key = entry.getKey();
					String value = entry.getValue();
					lockAttributes.put(key, new StringList(value));
			    } 				
			}		
			
			// For cid objects the cached physicalid is replaced with the cid string itself.
			// reserve and unreserve call isCID on this select, so the "cid:" prefix must survive
			// here for them to take the cid path.
			if (true == isCID && lockAttributes.containsKey("physicalid")){
				lockAttributes.put("physicalid", new StringList(oid));
			}

		} catch (Exception e) {
					// Any failure yields an empty table, which getObjectFromPid treats as object
					// not found.
					lockAttributes = new Hashtable<String, StringList>();			
		}
			
		return lockAttributes;
	}


	/**
	 * 3D shapes get the shape, document and site-ownership checks. Other objects get the retrieve,
	 * reserved-by-another-user and lock-access checks. An exception from any check propagates and
	 * skips the checks after it.
	 */
	public static void checkAuthorizationLock(Context context, UObjectWithSelect uObjectWithSelect, int pLockKind, boolean is3dShape, Hashtable<String, ENOLockServicesSelectionData> lockServiceSelectData, String pulledScope) throws MatrixException, IPMLException {
		if (is3dShape) {
			CheckServices.check3DShape(context, uObjectWithSelect, lockServiceSelectData, true);
		}		

		if (is3dShape) {
			CheckServices.checkDocument(context, uObjectWithSelect, true);
		}
		
		if(!is3dShape) {
			CheckServices.checkCanRetrieveObject(context, uObjectWithSelect);
		}
		
		if (is3dShape) {
			CheckServices.checkSiteOwnership(context, uObjectWithSelect);
		}
		boolean reserveRevision = false;
		// Lock kind 1 asks the reservation check to consider the revision; any other value leaves
		// it false.
		if(pLockKind == 1) {
			reserveRevision = true;
		}
		if (!is3dShape) {
			CheckServices.checkIsReservedByAnotherUser(context, uObjectWithSelect, reserveRevision, true , false, isReserveContent(context, uObjectWithSelect.getType(context), pulledScope));// Check If object is not reserved by Another User
		}
				
		if (!is3dShape) {
			CheckServices.checkLockAccess(context, uObjectWithSelect);// Check if User has Lock Access
		}		
	}


	/**
	 * Mirrors checkAuthorizationLock for unlocking. The shape and document checks get false, and
	 * the reservation check gets false as its fourth argument. The final check is unlock access
	 * rather than lock access.
	 */
	public static void checkAuthorizationUnLock(Context context, UObjectWithSelect uObjectWithSelect,
			int pLockKind, boolean is3dShape,
			Hashtable<String, ENOLockServicesSelectionData> lockServiceSelectData,
			String pulledScope) throws MatrixException, IPMLException {
		if (is3dShape) {
			CheckServices.check3DShape(context, uObjectWithSelect, lockServiceSelectData, false);
		}

		if (is3dShape) {
			CheckServices.checkDocument(context, uObjectWithSelect, false);
		}
		
		if(!is3dShape) {
			CheckServices.checkCanRetrieveObject(context, uObjectWithSelect);
		}
		
		if(is3dShape){
			CheckServices.checkSiteOwnership(context, uObjectWithSelect);
		}
		boolean reserveRevision = false;
		if(pLockKind == 1) {
			reserveRevision = true;
		}
		if (!is3dShape) {
			CheckServices.checkIsReservedByAnotherUser(context, uObjectWithSelect, reserveRevision, false, false, isReserveContent(context, uObjectWithSelect.getType(context), pulledScope));	
		}
		
		
		if (!is3dShape) {
			CheckServices.checkUnLockAccess(context, uObjectWithSelect);
		}
	}

	/**
	 * Decides between reserving the object's content (true) and reserving its branch (false). Null
	 * or any unrecognised scope means content. "branch" always means branch. "type" means branch
	 * only when the type is a kind of SystemModel. If that type test throws, the method falls back
	 * to content.
	 */
	private static boolean isReserveContent(Context context, String pObjectType, String pPulledScope) {
		boolean reserveContent = true;
		if (pPulledScope != null) {
			if (pPulledScope.equals("branch")) {
				reserveContent = false;
			} else if (pPulledScope.equals("type")) {
				try {
					if(UObjectWithSelect.isKindOf(context, pObjectType, "SystemModel")) {
						reserveContent = false;
					}
				}catch (Exception e)
	    		{
					e.printStackTrace();
					reserveContent = true;
	    		}
			}
		}
		return reserveContent;
	}

	/**
	 * Builds the reserve command and its positional arguments, then delegates execution and
	 * response building to runCmdOnUObject. The flags set here tell that method which cache keys
	 * to update.
	 */
	public static SubResponse reserve(Context context, String oid, UObjectWithSelect uObjectWithSelect, String user, String lockComment, List<String> fields, String pulledScope, HashMap<String, String> userNameHM) throws MatrixException {

		boolean lock = true;
		boolean objIsBranch = false;
		boolean is3dxObject = false;
		boolean useMqlComment = false;
		boolean isDec3dShape= false;
		List<String> argList = new ArrayList<String>();
		String reserver = null;
		StringBuilder lockBuff = new StringBuilder();
		
		String id = uObjectWithSelect.getSelectData(context,"physicalid");
		String urelType = uObjectWithSelect.getMQLType();
		
 		List<String> commandList = new ArrayList<String>();
 		boolean reserveContent = false;

		// For cid objects the user argument is not used and reserver stays null, so the cached
		// reserver becomes the session user.
		if (isCID(id)) {
			is3dxObject = true;
			reserveContent = isReserveContent(context, uObjectWithSelect.getTypeName(), pulledScope);
			if (reserveContent) {
				argList.add(id);
				lockBuff.append("reserve ");	
				lockBuff.append(urelType);
				lockBuff.append(" $1");
				if(lockComment != null) {
					argList.add(lockComment);
					lockBuff.append(" comment $2");
					useMqlComment = true;
				}			
			} else {
				// Branch scope binds $1 to the branch uuid rather than the object's physical id.
				objIsBranch = true;
				argList.add(uObjectWithSelect.getSelectData(context,"branch.uuid"));
				lockBuff.append("reserve ");		
				lockBuff.append("branch");
				lockBuff.append(" $1");
				if(lockComment != null) {
					argList.add(lockComment);
					lockBuff.append(" comment $2");
					useMqlComment = true;
				}			
			}
			commandList.add(lockBuff.toString());
		} else {
			// Classic objects use "mod <type> $1 reserve", with $1 bound to the physical id.
			argList.add(id);
			lockBuff.append("mod ");	
			lockBuff.append(urelType);
			lockBuff.append(" $1 reserve");
			
			// For a DEC business object a plain lock command is queued instead. Only $1 is bound,
			// and the user and comment are not added to it.
			if(uObjectWithSelect.isDECObject(context) && !uObjectWithSelect.isRelationship()) {
				isDec3dShape = true;
				commandList.add("lock "+ urelType + " $1");
			} else {
				if (user != null) {
					argList.add(user);
					reserver = user;
					lockBuff.append(" user $2");
				}
				if(lockComment != null) {
					useMqlComment = true;
					argList.add(lockComment);
					// Placeholder numbers follow the argument order. With user "u" and comment "c"
					// the command is "mod <type> $1 reserve user $2 comment $3" with args [id, u,
					// c]. With only comment "c" it is "... comment $2" with args [id, c].
					if (null == user) {
						lockBuff.append(" comment $2");
					}
					else {
						lockBuff.append(" comment $3");
					}
				}				
				commandList.add(lockBuff.toString());
			}
		}		
		
		return runCmdOnUObject(context, oid, uObjectWithSelect, commandList, argList, fields, reserveContent, userNameHM, lock, is3dxObject, objIsBranch, useMqlComment, lockComment, isDec3dShape, reserver);
	}

	/**
	 * Unreserves with exactly one bound argument, which is the physical id, or the branch uuid in
	 * branch scope. The comment is passed as empty and no reserver is given, so the response
	 * carries no lockerName.
	 */
	public static SubResponse unreserve(Context context, String oid, UObjectWithSelect uObjectWithSelect, List<String> fields, String pulledScope, HashMap<String, String> userNameHM) throws MatrixException {

		boolean lock = false;
		boolean objIsBranch = false;
		boolean is3dxObject = false;
		boolean useMqlComment = false;
		boolean isDec3dShape= false;
		
		
		String id = uObjectWithSelect.getSelectData(context,"physicalid");
		String uRelType = uObjectWithSelect.getMQLType();
		
 		List<String> commandList = new ArrayList<String>();
 		boolean reserveContent = false;

		if (isCID(id)) {		
			is3dxObject = true;
			reserveContent = isReserveContent(context, uObjectWithSelect.getTypeName(), pulledScope);
			if (!reserveContent) {
				// In branch scope the id and the MQL type are both swapped, giving "unreserve
				// branch $1" bound to the branch uuid.
				id = uObjectWithSelect.getSelectData(context,"branch.uuid");
				uRelType = "branch";
				objIsBranch = true;
			}	
			commandList.add("unreserve " + uRelType + " $1");
		} else {
			if(uObjectWithSelect.isDECObject(context) && !uObjectWithSelect.isRelationship()) {
				commandList.add("unlock "+ uRelType + " $1");
				isDec3dShape = true;
			} else {
				commandList.add("mod " + uRelType + " $1 unreserve");
			}
		}

		return runCmdOnUObject(context, oid, uObjectWithSelect, commandList, Collections.singletonList(id), fields, reserveContent, userNameHM, lock, is3dxObject, objIsBranch, useMqlComment, "", isDec3dShape, null);
	}
	

	/**
	 * This method goes through the pids list to get their instance name.<br>
	 * Instance name can be empty is no instance name is linked to the connection
	 * 
	 * @param context Matrix database context
	 * @param pids list of pids from which we want the instance name
	 * 
	 * @return a JSON array of physicalid / name pairs
	 * 
	 * @throws MatrixException if there is something wrong with pids or during process
	 */
	public static JsonArrayBuilder getInstanceNames(Context context, List<String> pids) throws MatrixException {
		
		// Produces one {physicalid, name} entry per input id, in input order. A failure for any id
		// propagates as a MatrixException and ends the whole call.
		JsonArrayBuilder instanceNamesPidsJS = Json.createArrayBuilder();
		
		int size = pids.size();
		
		for(int i=0;i<size;i++){
			String pid = pids.get(i);
			String instanceName = getInstanceName(context, pid); 
				
			JsonObjectBuilder pidNameJS = JSON_BUILDER_FACTORY.createObjectBuilder();
			pidNameJS.add("physicalid", pid);
			pidNameJS.add("name", instanceName);
		
			instanceNamesPidsJS.add(pidNameJS);
		}
		
		return instanceNamesPidsJS;
	}
	
	
	// Retrieves XCAD instances
	public static JsonArrayBuilder getXCADInstances(Context context, List<String> pids) throws MatrixException {
		// Ids with no related instances, or whose lookup throws, produce no entry. The exception
		// is printed and the loop moves on to the next id.
		JsonArrayBuilder instances =Json.createArrayBuilder();
		
		for(String pid:pids){
			try{
			StringList instanceIds=getXCADInstances_internal(context, pid);
			String sInstances="";
 			if(instanceIds!=null && instanceIds.size()>0){
 				for(int index=0;index<instanceIds.size();index++){
 					// Trimmed ids are joined with commas, so ["a", "b"] becomes "a,b".
 					sInstances+=instanceIds.get(index).trim();
 					if(index<instanceIds.size()-1){
 						sInstances+=",";
 					}
 				}
 			
 				JsonObjectBuilder instanceJS=JSON_BUILDER_FACTORY.createObjectBuilder();
 				instanceJS.add("physicalid",pid);
 				if(sInstances!=null && !sInstances.trim().isEmpty()){
 					instanceJS.add("rel",sInstances);
 				}
 				instances.add(instanceJS);
 			}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return instances;
	}
	
	/**
	 * Returns an empty list for ids that do not exist, and for objects whose CAD origin attribute
	 * is empty or equals "3DEXPERIENCE" (case-insensitive).
	 */
	public static StringList getXCADInstances_internal(Context context,String pid) throws MatrixException {
		StringList result=new StringList();
		
		BusinessObject bObj;
		

		bObj = new BusinessObject(pid);
		if (null == bObj || !bObj.exists(context) ) {
			return result;
		}

		String cadOrigin = bObj.select(context, "attribute[XCADExtension.V_CADOrigin]");
		boolean isOutOfcontext = cadOrigin!=null && !cadOrigin.isEmpty()&& !cadOrigin.equalsIgnoreCase("3DEXPERIENCE");
		
		if (isOutOfcontext) {
			short level = 1;
			StringList objectSelects = new StringList();
			StringList relSelects = new StringList();
			relSelects.add("physicalid");

			// Expands a single level with any relationship and type pattern, following only the
			// from side (getTo false, getFrom true), and selects just each relationship's
			// physicalid.
			RelationshipWithSelectList relList = bObj.expandSelect(context, "*", "*",objectSelects, relSelects,
					false, true, level).getRelationships();
			Iterator<RelationshipWithSelect> relationshipWithSelectListItr = relList.iterator();
			while(relationshipWithSelectListItr.hasNext() ) {
				RelationshipWithSelect rel = relationshipWithSelectListItr.next();											
									// Skip relationships with type starting with XCAD
				if (rel.getTypeName().startsWith("XCAD")) {
					continue;
				}
				String pid2 = rel.getSelectData("physicalid");
				// A relationship whose physicalid matches the queried id, ignoring case, is left
				// out so the object is not reported as its own instance.
				if (pid2.equalsIgnoreCase(pid)) {
					continue;
				}

				result.add(pid2);
			}
		}

		return result;
	}
	
	/**
	 * This method gets the instance name of a pid.<br>
	 * Instance name can be empty is no instance name is linked to the connection
	 * 
	 * @param context Matrix database context
	 * @param pid string pid from which we want the instance name
	 * 
	 * @return a string
	 * 
	 * @throws MatrixException if there is something wrong with pids or during process
	 */
	private static String getInstanceName(Context context, String pid) throws MatrixException {
		// "cid:" ids are wrapped as RelationshipWrapper and others as DomainRelationship. The
		// label of that wrapper is returned as the instance name.
		UObjectWithSelect uRelationshipWithSelect = null;
		
		DomainRelationship domainRel = null;
		RelationshipWrapper relationshipWrapper = null;
		
		if(!isCID(pid)) {
			domainRel = DomainRelationship.newInstance(context, pid);
			uRelationshipWithSelect = new UObjectWithSelect(domainRel);
		} else {
			relationshipWrapper = new RelationshipWrapper(pid);
			uRelationshipWithSelect = new UObjectWithSelect(relationshipWrapper);
		}

		
		return uRelationshipWithSelect.getLabel(context);
	}

	/**
	 * check if string is a cid or a pid
	 *
	 * @param id string to check
	 *
	 * @return a boolean
	 */
	public static boolean isCID(String id) {
		// A null id, or any id without the "cid:" prefix, counts as not a cid.
		if (null != id && id.startsWith("cid:") ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This method is for running commands on an UObjectWithSelect
	 * 
	 * @param context Matrix database context
	 * @param physicalId id written as url in the response
	 * 
	 * @return the sub response holding the updated selectables
	 * 
	 * @throws MatrixException if there is something wrong during process
	 */
	private static SubResponse runCmdOnUObject(Context context, String physicalId, UObjectWithSelect uObjectWithSelect,
			List<String> commandList, List<String> argList, List<String> fields, boolean reserveContent, HashMap<String, String> userNameHM,
			boolean lock, boolean is3dxObject, boolean objIsBranch, boolean useMqlComment, String lockComment, boolean isDec3dShape, String reserver) throws MatrixException {

		// A missing object short-circuits to NOT_FOUND before any command is run.
		if (! uObjectWithSelect.exists(context)) {
			return new SubResponse(Status.NOT_FOUND);
		}

		MQLCommand mqlCommand = new MQLCommand();

		// Every queued command is run with the same argument list. Errors are only read after the
		// loop, so a failing command does not stop the ones after it.
		for(String cmd : commandList) {
			mqlCommand.executeCommand(context, cmd, argList);
		}

		String error = mqlCommand.getError();
		// A non-empty error becomes an error sub-response built from the message. If building that
		// response itself throws, the result is INTERNAL_SERVER_ERROR.
		if (error != null && !error.isEmpty()) {
			try {
				return GenericServiceImplementation.generateErrorSubResponseFromStringErrors(context, error, "", "enoReserveStringResource");
			} catch (Exception e) {
				e.printStackTrace();
				return new SubResponse(Status.INTERNAL_SERVER_ERROR);
			}

		}

		JsonObjectBuilder subResponseAsJSBuilder = JSON_BUILDER_FACTORY.createObjectBuilder();

		StringList selectables = new StringList(fields.size());
		selectables.addAll(fields);

		// The cached reserver and locker is the user the reserve command names, else the session
		// user from the context.
		String userName = null != reserver ? reserver : context.getUser();
		// Writes the values the command should have produced into the object's cache before the
		// response is read. Locking sets the reserved flag to "TRUE", the reserver and, when a
		// comment was bound, the comment. Unlocking sets "FALSE" and empty strings. The key family
		// is chosen by the flags: branch.*, content*, locked/locker for DEC shapes, or plain
		// reserved*.
		Hashtable<String, StringList> updates = new Hashtable<String, StringList>();
		if (lock) {
			if (is3dxObject) {
				if (objIsBranch) {
					updates.put("branch.reserved", new StringList("TRUE"));
					updates.put("branch.reservedby", new StringList(userName));
					if(useMqlComment) {
						updates.put("branch.reservedcomment", new StringList(lockComment));
					}
				} else {
					updates.put("contentreserved", new StringList("TRUE"));
					updates.put("contentreservedby", new StringList(userName));						
					if(useMqlComment) {
						updates.put("contentreservedcomment", new StringList(lockComment));
					}	
				}
			} else {
				if (isDec3dShape) {
					updates.put("locked", new StringList("TRUE"));
					updates.put("locker", new StringList(userName));	
				} else {
					updates.put("reserved", new StringList("TRUE"));
					updates.put("reservedby", new StringList(userName));
					if(useMqlComment) {
						updates.put("reservedcomment", new StringList(lockComment));
					}	
				}
			}
		} else {
			if (is3dxObject) {
				if (objIsBranch) {
					updates.put("branch.reserved", new StringList("FALSE"));
					updates.put("branch.reservedby", new StringList(""));
					updates.put("branch.reservedcomment", new StringList(""));
				} else {
					updates.put("contentreserved", new StringList("FALSE"));
					updates.put("contentreservedby", new StringList(""));	
					updates.put("contentreservedcomment", new StringList(""));
				}
			} else {
				if (isDec3dShape) {
					updates.put("locked", new StringList("FALSE"));
					updates.put("locker", new StringList(""));		
				} else {
					updates.put("reserved", new StringList("FALSE"));
					updates.put("reservedby", new StringList(""));	
					updates.put("reservedcomment", new StringList(""));
				}
			}
		}
		uObjectWithSelect.setSelectDataInCache(context, updates);

		// The response values come from the requested fields, read after the cache update above.
		Hashtable<String, ?> map = uObjectWithSelect.getSelectData(context, selectables);
		String lockerName = "";
		// Display names are resolved only when locking with a non-blank user name. userNameHM,
		// which the caller passes in, serves as a lookup cache across calls, keyed by user name.
		if(true == lock && null != userName && !userName.trim().isEmpty()) {
			String name = userName;
			if (userNameHM.containsKey(name)) {
				lockerName = userNameHM.get(name);
			} else {
				String cmd = "temp query bus Person " + name + " * select attribute[First Name] attribute[Last Name];";
				try {
					String lockedName = "";

					String result = MqlUtil.mqlCommand(context, cmd);
					if(result!=null && result.length()>0) {
						// Tokens are read in groups of three. The first token of each group is
						// skipped. The first name is the second token from index 28 on, and the
						// last name is the third token from index 27 on. Each group overwrites
						// lockerName, so the last group wins. An empty result caches nothing.
						StringTokenizer itemList = new StringTokenizer(result, "\n");
						while (itemList.hasMoreTokens()) {
							itemList.nextToken();
							lockedName = itemList.nextToken();
							String fname=lockedName.substring(28,lockedName.length());
							lockedName = itemList.nextToken();
							String lname=lockedName.substring(27,lockedName.length());
							lockerName = fname+" "+lname;
						}
						userNameHM.put(name, lockerName);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the raw user name is cached, so later calls for that user skip
					// the query.
					userNameHM.put(name, name);
				}
			}
		}
		genericSetSelectableOnJSon(map, physicalId, subResponseAsJSBuilder, lockerName, uObjectWithSelect.getLabel(context));
		return new SubResponse(Status.OK, subResponseAsJSBuilder.build());
	}

	/**
	 * Always writes "url" first. Each selectable with one value becomes a string, one with several
	 * values becomes an array, and an empty or null value is left out. lockerName and title are
	 * added only when non-empty.
	 */
	private static void genericSetSelectableOnJSon(Hashtable<String, ?> listSelections, String id, JsonObjectBuilder subResponseAsJSBuilder, String lockerName, String name) {

		JsonObjectBuilder localBuilder = subResponseAsJSBuilder.add("url", id);

		for (Enumeration<String> keys = listSelections.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();

			if (null == key) {
				continue;
			}

			StringList slValues = (StringList)listSelections.get(key);
			if( null != slValues && !slValues.isEmpty() ) {
				int numberOfResults = slValues.size();
				if (numberOfResults == 1) {

					localBuilder.add(key, slValues.get(0));

				} else {

					JsonArrayBuilder slSelection = Json.createArrayBuilder();
					for(int i = 0; i < numberOfResults; i++) {
						slSelection.add(slValues.get(i));
					}
					localBuilder.add(key, slSelection);
				}
			}
		}		
		if(!lockerName.isEmpty()) {
			localBuilder = localBuilder.add("lockerName", lockerName);
		}
		
		if(null!=name && !name.isEmpty()){
			localBuilder.add("title", name);
		}		
	}	
	
}
