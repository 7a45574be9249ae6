package com.lanvebex.lockServices.rest.v1;

import com.lanvebex.basicServicesClasses.SubResponse;
import com.lanvebex.basicServicesClasses.UObjectWithSelect;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lockServices.impl.IPMLException;
import com.lanvebex.lockServices.impl.WSImplementation;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

@Path("/op")
public class ENOLockServicesRest extends RestService
{
	private static final String			RESULT				= "result";
	private static final String			MESSAGE				= "message";
	private static final String			NLS_CATALOG			= "emxENOLifecycleServicesStringResource";

	private static final JsonBuilderFactory	JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);

	/**
	 * Action and permission check applied per object by the bulk pipeline. check throws when the
	 * object may not be processed. call performs the reserve or unreserve and reports the outcome
	 * as a SubResponse.
	 */
	private interface BulkCallable
	{
		public SubResponse call(matrix.db.Context context, String url, UObjectWithSelect oPid, String contentLockUnlock) throws Exception;
		public void check(matrix.db.Context context, UObjectWithSelect oPid, boolean bPropagate, Hashtable<String, ENOLockServicesSelectionData> clusterOfData, String contentLockUnlock) throws Exception;
	}

	private static final String service = "Lock";
	
	/**
	 * Shared by every reserve and unreserve call made through this instance.
	 */
	private HashMap<String,String> cachedUserNames = new HashMap<String,String>();

	/**
	 * Reserve V6 objects. The input is a JSON map of V6 urls:
	 * <ul>
	 * <ul>
	 * { urls: [ "model/bus/{pid}", ... ] }
	 * </ul>
	 * </ul>
	 * The reserve call will return a list of results.
	 * <ul>
	 * <ul>
	 * { results: [ {...}, {...}, ... ] }
	 * </ul>
	 * </ul>
	 * If there are errors on reserving some of the objects, the results will contain the error for those objects:
	 * <ul>
	 * <ul>
	 * { errors: [ { physicalid: "...", key: "...", message: "..." } ] }
	 * </ul>
	 * </ul>
	 */
	@POST
	@Produces({ "application/json", "application/ds-json" })
	@Path("/reserve")
	public Response bulkReserve(@Context HttpServletRequest request,
								@QueryParam("user") String user,
								@QueryParam("isMultiSel") int isMultiSel, 
								@QueryParam("comment") String comment,
								@QueryParam("select") List<String> selects) throws IOException, MatrixException
	{
		matrix.db.Context context = authenticate(request);
		try
		{
			// A locale that cannot be set is logged, and the request goes on.
			setContextLocaleFromRequest(context, request);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Web-origin call that updates data and runs its own transaction for each batch.
		return getBulkResponse(context, "Web", request.getInputStream(), DefineLockCallable(user, comment, selects,isMultiSel),true,true);
	}

	/**
	 * Unreserve V6 objects. The input is a JSON map of V6 urls:
	 * <ul>
	 * <ul>
	 * { urls: [ "model/bus/{pid}", ... ] }
	 * </ul>
	 * </ul>
	 * The output is a JSON map with a list of results:
	 * <ul>
	 * <ul>
	 * { results: [ {...}, {...}, ... ] }
	 * </ul>
	 * </ul>
	 * If there is an error unreserving an object, the error will be reported in a list of errors:
	 * <ul>
	 * <ul>
	 * { errors: [ { physicalid: "...", key: "...", message: "..." } ] }
	 * </ul>
	 * </ul>
	 */
	@POST
	@Produces
	({ "application/json", "application/ds-json" })
	@Path("/unreserve")
	public Response bulkUnreserve(@Context HttpServletRequest request,
								  @QueryParam("isMultiSel") int isMultiSel,
								  @QueryParam("select") List<String> selects) throws IOException, MatrixException
	{
		matrix.db.Context context = authenticate(request);
		try
		{
			setContextLocaleFromRequest(context, request);
		}
		catch(Exception ex) {}

		return getBulkResponse(context, "Web", request.getInputStream(), DefineUnLockCallable(selects),true,true);
	}

	/**
	 * Return the instance names for the physical ids
	 */
	@POST
	@Produces
	({ "application/json", "application/ds-json" })
	@Path("/getInstanceNames")
	public Response getInstanceNames(@Context HttpServletRequest request, String sPhysicalIds) throws IOException, MatrixException
	{
		matrix.db.Context context = authenticate(request);
		try
		{
			setContextLocaleFromRequest(context, request);
		}
		catch (Exception ex) {}
		
		// The body is expected as a bracketed comma list, so "[a,b]" gives ["a","b"]. It must be
		// at least two characters long.
		String sPhysicalIdsWithoutBrackets = sPhysicalIds.substring(1,sPhysicalIds.length() - 1);
		String[] pids = sPhysicalIdsWithoutBrackets.split(",");
		List<String> sPidsList = new ArrayList<>(Arrays.asList(pids));
		

		return Response.ok(WSImplementation.getInstanceNames(context, sPidsList).build().toString()).build();
	}

	/**
	 * Return the list of V5 instances for a list of physical ids
	 */
	@POST
	@Produces
	({ "application/json", "application/ds-json" })
	@Path("/getV5Instances")
	public Response getV5Instances(@Context HttpServletRequest request, String sPhysicalIds) throws IOException, MatrixException
	{
		matrix.db.Context context = authenticate(request);
		try
		{
			setContextLocaleFromRequest(context, request);
		}
		catch (Exception ex) {}

		// Here the body is a bare comma list, such as "a,b", with nothing stripped.
		String[] pids = sPhysicalIds.split(",");
		List<String> sPidsList = new ArrayList<>(Arrays.asList(pids));
		return Response.ok(WSImplementation.getXCADInstances(context, sPidsList).build().toString()).build();
	}

	/**
	 * Reserve web objects from within the cloud. The input is a list of physical ids. An additional parameter is given to indicate
	 * the physical id is actually the value for the api property of the Instance Object.
	 * <p>The return Response is a JSON object containing "results".
	 * @param context
	 * @param callOrigin
	 * @param pids - list of physical ids
	 * @param types - (list of types or null) regarding the physical ids; some or all of the types may be null
	 * @param user
	 * @param comment
	 * @param selects
	 * @param isContent - indicates if the physical id is the api property on the Instance Object, i.e. we are reserving/unreserving the content
	 * @return
	 * @throws MatrixException 
	 */
	public Response reserveInternal(matrix.db.Context context, String callOrigin, List<String> pids, List<String> types, String user, String comment, List<String> selects, boolean isContent ) throws MatrixException
	{
		// isContent selects "content", otherwise "branch". This overload always starts its own
		// transaction and does not resolve instances.
		String pidType = "branch";
		if(isContent)
			pidType = "content";
		
		return reserveInternal( context,  callOrigin,  pids,  types,  user,  comment, selects,  true, false, pidType);
	}
	
	/**
	 * Reserve web objects from within the cloud. The input is a list of physical ids. An additional parameter is given to indicate
	 * the physical id is actually the value for the api property of the Instance Object.
	 * <p>The return Response is a JSON object containing "results".
	 * @param context
	 * @param callOrigin
	 * @param pids - list of physical ids
	 * @param types - (list of types or null) regarding the physical ids; some or all of the types may be null
	 * @param user
	 * @param comment
	 * @param selects
	 * @param pidType - indicates if the physical id is the api property on the Instance Object (content), the Branch Object (branch),
	 * or the Type Object (top level), i.e. we are reserving/unreserving the content based on what the pidType is set to.
	 * @return
	 * @throws MatrixException 
	 */
	public Response reserveInternal(matrix.db.Context context, String callOrigin, List<String> pids, List<String> types, String user, String comment, List<String> selects, String pidType) throws MatrixException
	{
		// Always starts its own transaction and does not resolve instances.
		return reserveInternal( context,  callOrigin,  pids,  types,  user,  comment, selects,  true, false, pidType);
	}
	
	/**
	 * Reserve web objects from within the cloud. The input is a list of physical ids. An additional parameter is given to indicate
	 * the physical id is actually the value for the api property of the Instance Object.
	 * <p>The return Response is a JSON object containing "results".
	 * @param context
	 * @param callOrigin
	 * @param pids - list of physical ids
	 * @param types - (list of types or null) regarding the physical ids; some or all of the types may be null
	 * @param user
	 * @param comment
	 * @param selects
	 * @param doTransaction - defines whether a transaction is started and committed for this call or not
	 * @param resolveInstances - determines if we should attempt resolving instances or not
	 * @param isContent - indicates if the physical id is the api property on the Instance Object, i.e. we are reserving/unreserving the content
	 * @return
	 * @throws MatrixException 
	 */
	public Response reserveInternal(matrix.db.Context context, String callOrigin, List<String> pids, List<String> types, String user, String comment, List<String> selects, boolean doTransaction, boolean resolveInstances, boolean isContent) throws MatrixException
	{
		String pidType = "branch";
		if(isContent)
			pidType = "content";
		
		return reserveInternal(context, callOrigin, pids, types, user, comment, selects, doTransaction, resolveInstances, pidType);
	}
	
	/**
	 * Reserve web objects from within the cloud. The input is a list of physical ids. An additional parameter is given to indicate
	 * the physical id is actually the value for the api property of the Instance Object.
	 * <p>The return Response is a JSON object containing "results".
	 * @param context
	 * @param callOrigin
	 * @param pids - list of physical ids
	 * @param types - (list of types or null) regarding the physical ids; some or all of the types may be null
	 * @param user
	 * @param comment
	 * @param selects
	 * @param doTransaction - defines whether a transaction is started and committed for this call or not
	 * @param resolveInstances - determines if we should attempt resolving instances or not
	 * @param pidType - indicates if the physical id is the api property on the Instance Object (content), the Branch Object (branch),
	 * or the Type Object (top level), i.e. we are reserving/unreserving the content based on what the pidType is set to.
	 * @return
	 * @throws MatrixException 
	 */
	public Response reserveInternal(matrix.db.Context context, String callOrigin, List<String> pids, List<String> types, String user, String comment, List<String> selects, boolean doTransaction, boolean resolveInstances, String pidType) throws MatrixException
	{
		// setup map to keep track of bad pids later
		List<UObjectWithSelect> iOPids = new ArrayList<UObjectWithSelect>();
		List<String> iBadPidList = new ArrayList<String>();
		
		boolean bInstanceAndContentRetreived = false;
		
		// attempting to resolve any instances that might be in pids
		if(resolveInstances)
			bInstanceAndContentRetreived = getObjectsAndInstances(context, pids, types, iOPids, iBadPidList);
		
		if(bInstanceAndContentRetreived == false)
		{
			// getObjectsAndInstances may have added objects and bad ids before returning false.
			// They are dropped so each pid is resolved once below.
			if(resolveInstances)
				iOPids.clear();
			iBadPidList.clear();
			
			// for all pids that we didnt resolve content for try to get them directly from V6 here
			for(int i = 0; i < pids.size(); i++)
			{
				String sPid = pids.get(i);
				String type = "";
				// When types is non-empty, it is read at the same index as pids and must be at
				// least as long. An empty type gives the path "model//<pid>".
				if(null != types && types.size() > 0)
					type = types.get(i);
				
				String sPath  = "model/"+type+"/"+sPid;
				UObjectWithSelect oPid = WSImplementation.getObjectFromPid(context, sPid, sPath, type);
				if(null == oPid)
					iBadPidList.add(sPid);
				else
					iOPids.add(oPid);
			}
		}
		
		// Uses the lock callable with isMultiSel 0. The returned response still has to be streamed
		// for anything to happen.
		return getBulkResponseInternal(context, callOrigin, iOPids, DefineLockCallable(user, comment, selects, 0), true, doTransaction, iBadPidList, pidType);
	}

	
	/**
	 * Unreserve a list of physical ids. An additional parameter is given to indicate
	 * the physical id is actually the value for the api property of the Instance Object.
	 * <p>The return Response is a JSON object containing "results".
	 * @param context
	 * @param pids - the list of physical ids
	 * @param types
	 * @param selects
	 * @param pidType - indicates if the physical id is the api property on the Instance Object (content), the Branch Object (branch),
	 * or the Type Object (top level), i.e. we are unreserving the content based on what the pidType is set to.
	 * @return
	 * @throws MatrixException
	 */
	public Response unreserveInternal(matrix.db.Context context, String callOrigin, List<String> pids, List<String> types, List<String> selects, String pidType) throws MatrixException
	{
		// Always starts its own transaction and does not resolve instances.
		return unreserveInternal( context,  callOrigin,  pids,  types,  selects, true,  false, pidType);
	}
	
	/**
	 * Unreserve a list of physical ids. An additional parameter is given to indicate
	 * the physical id is actually the value for the api property of the Instance Object.
	 * <p>The return Response is a JSON object containing "results".
	 * @param context
	 * @param callOrigin
	 * @param pids
	 * @param types
	 * @param selects
	 * @param isContent - indicates if the physical id is the api property on the Instance Object, i.e. we are reserving/unreserving the content
	 * @return
	 * @throws MatrixException
	 */
	public Response unreserveInternal(matrix.db.Context context, String callOrigin, List<String> pids, List<String> types, List<String> selects, boolean isContent ) throws MatrixException
	{
		String pidType = "branch";
		if(isContent)
			pidType = "content";
		
		return unreserveInternal( context,  callOrigin,  pids,  types,  selects, true,  false, pidType);
	}
	
	/**
	 * Unreserve a list of physical ids. An additional parameter is given to indicate
	 * the physical id is actually the value for the api property of the Instance Object.
	 * <p>The return Response is a JSON object containing "results".
	 * @param context
	 * @param callOrigin
	 * @param pids
	 * @param types
	 * @param selects
	 * @param doTransaction
	 * @param resolveInstances
	 * @param isContent - indicates if the physical id is the api property on the Instance Object, i.e. we are reserving/unreserving the content
	 * @return
	 * @throws MatrixException 
	 */
	public Response unreserveInternal(matrix.db.Context context, String callOrigin, List<String>  pids, List<String>  types, List<String> selects,boolean doTransaction, boolean resolveInstances, boolean isContent ) throws MatrixException
	{
		String pidType = "branch";
		if(isContent)
			pidType = "content";
		
		return unreserveInternal(context, callOrigin, pids, types, selects, doTransaction, resolveInstances, pidType);
	}
	
	/**
	 * Unreserve a list of physical ids. An additional parameter is given to indicate
	 * the physical id is actually the value for the api property of the Instance Object.
	 * <p>The return Response is a JSON object containing "results".
	 * @param context
	 * @param callOrigin
	 * @param pids
	 * @param types
	 * @param selects
	 * @param doTransaction
	 * @param resolveInstances
	 * @param pidType - indicates if the physical id is the api property on the Instance Object (content), the Branch Object (branch),
	 * or the Type Object (top level), i.e. we are unreserving the content based on what the pidType is set to.
	 * @return
	 * @throws MatrixException
	 */
	public Response unreserveInternal(matrix.db.Context context, String callOrigin, List<String>  pids, List<String>  types, List<String> selects,boolean doTransaction, boolean resolveInstances, String pidType) throws MatrixException
	{
		// setup map to keep track of bad pids later
		List<UObjectWithSelect> iOPids = new ArrayList<UObjectWithSelect>();
		List<String> iBadPidList = new ArrayList<String>();
		
		boolean bInstanceAndContentRetreived = false;
		
		// attempting to resolve any instances that might be in pids
		if(resolveInstances) 
			bInstanceAndContentRetreived = getObjectsAndInstances(context, pids, types, iOPids, iBadPidList);
		
		if(bInstanceAndContentRetreived == false)
		{
			if(resolveInstances)
				iOPids.clear();
			iBadPidList.clear();
			
			// for all pids that we didnt resolve content for try to get them directly from V6 here
			for(int i = 0; i < pids.size(); i++)
			{
				String sPid = pids.get(i);
				String type = "";
				if(null != types && types.size() > 0)
					type = types.get(i);
				
				String sPath  = "model/"+type+"/"+sPid;
				UObjectWithSelect oPid = WSImplementation.getObjectFromPid(context, sPid, sPath, type);
				if(null == oPid)
					iBadPidList.add(sPid);
				else
					iOPids.add(oPid);
			}
		}
		
		// Nothing is unreserved until the returned response entity is written.
		return getBulkResponseInternal(context, callOrigin, iOPids, DefineUnLockCallable(selects), true, doTransaction, iBadPidList, pidType);
	}
	
	/**
	 * Try to get object (i.e. mapping physical id to a type) and it's instances; if an object has no instances
	 * the call fails, and the caller then clears the objects and resolves the list of physical ids without
	 * resolving the instances
	 * 
	 * @param context
	 * @param pids - physical ids
	 * @param types - types, if applicable, for the physical ids; some or all of the types could be null
	 * @param objects - all objects retreived, objects plus any related instances
	 * @param badPids - failed physical ids
	 * @return
	 */
	private boolean getObjectsAndInstances(matrix.db.Context context, List<String> pids, List<String> types, List<UObjectWithSelect> objects, List<String> badPids)
	{
		try
		{
			// Each returned element is read for "physicalid" and for an optional comma-separated
			// "rel" list of instance ids.
			JsonArray objectJaWithInstances = WSImplementation.getXCADInstances(context, pids).build();

			int iJaSize = objectJaWithInstances.size();
			ArrayList<String> instancesAndObjects = new ArrayList<>();
			for(int i=0;i<iJaSize;i++)
			{
				JsonObject content = objectJaWithInstances.getJsonObject(i);
				
				// get the object as a business object
				String pid = content.getString("physicalid");
				String sPath  = "model/bus/"+pid;
				UObjectWithSelect oPid = WSImplementation.getObjectFromPid(context, pid, sPath, "bus");
				if(null == oPid)
				{
					badPids.add(pid);
				}
				else
				{
					instancesAndObjects.add(pid);
					objects.add(oPid);
					
					if(content.containsKey("rel"))
					{
						String sInstPhysicalIdList = content.getString("rel");
						String[] sInstPhysicalIdArray = sInstPhysicalIdList.split(",");
						
						for(String sInstPhysicalId:sInstPhysicalIdArray)
						{
							if(null == sInstPhysicalId || sInstPhysicalId.trim().isEmpty())
								continue;
							
							// get the relationship based on the instance physical id
							sPath  = "model/rel/"+sInstPhysicalId;
							UObjectWithSelect oInstPhysicalId = WSImplementation.getObjectFromPid(context, sInstPhysicalId, sPath, "rel");
							if(null == oInstPhysicalId)
								badPids.add(sInstPhysicalId);
							else
							{
								objects.add(oInstPhysicalId);
								instancesAndObjects.add(sInstPhysicalId);
							}
						}
					}
					else // case where objects do not have instances on them, yet they are to be reserved or unreserved
					{
						// One object without instances makes the whole resolution return false at
						// once. The caller then clears objects and resolves every pid directly.
						return false;
					}
				}
			}
			
			int iPidSize = pids.size();
			
			for(int i=0;i<iPidSize;i++)
			{
				String sPid = pids.get(i);
				
				// if the object already exists in the returned list, it has already been added so no need to try again;
				// this is the case where a lock on instance is sent in and we find both the instance and its object
				if(false == instancesAndObjects.contains(sPid)) // check to see if it has already been added and thus resolved
				{
					if(badPids.contains(sPid)) // check to see if it is already in the failed list
						continue;
										
					String sPath = "model//"+sPid;
					String sTempPath = sPath;
					String type = "";
					// types is read by index and may be shorter than pids. Only "bus" and "rel"
					// are used; any other type falls back to the existence probe below.
					if(null != types && types.size() > i)
					{
						type = types.get(i);
						if("bus".equals(type) || "rel".equals(type)) // use the type if it is for a branch or a relationship
						{
							sPath = "model/"+type+"/"+sPid;
						}
					}
					
					// if we dont have a type, look it up:
					if(sTempPath.equals(sPath) == true)
					{
						// An id that is not an existing business object is assumed to be a
						// relationship.
						BusinessObject busObj = new BusinessObject(sPid);
						// if you can get busObj and if exists, then this is a branch
						if(null != busObj && busObj.exists(context))
						{
							sPath  = "model/bus/"+sPid;
							type = "bus";
						}
						else
						{
							sPath  = "model/rel/"+sPid;
							type = "rel";
						}
					}
					
					// try to get the object from V6
					UObjectWithSelect oPid = WSImplementation.getObjectFromPid(context, sPid, sPath, type);
					if(null == oPid)
					{
						badPids.add(sPid);
					}
					else // otherwise go ahead and add it to the list
					{
						objects.add(oPid);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure gives false, so the caller falls back to direct resolution.
			return false;
		}
		
		return true;
	}

    private BulkCallable DefineUnLockCallable(List<String> selects)
	{
		return new BulkCallable()
		{
			@Override
			public SubResponse call(matrix.db.Context context, String url, UObjectWithSelect oPid, String contentLockUnlock) throws MatrixException
			{
				return WSImplementation.unreserve(context, url, oPid, selects, contentLockUnlock, cachedUserNames);
			}
			
			@Override
			public void check(matrix.db.Context context, UObjectWithSelect oPid, boolean bPropagate, Hashtable<String, ENOLockServicesSelectionData> clusterOfData, String contentLockUnlock) throws Exception
			{
				// The unlock check always passes 0 as its third argument.
				WSImplementation.checkAuthorizationUnLock(context, oPid, 0, bPropagate, clusterOfData, contentLockUnlock);
			}
		};
	}
	
    private BulkCallable DefineLockCallable(String user, String comment, List<String> selects,int isMultiSel)
	{
		return new BulkCallable()
		{
			@Override
			public SubResponse call(matrix.db.Context context, String url, UObjectWithSelect oPid, String contentLockUnlock) throws MatrixException
			{
				return WSImplementation.reserve(context, url, oPid, user, comment, selects, contentLockUnlock, cachedUserNames);
			}
			
			@Override
			public void check(matrix.db.Context context, UObjectWithSelect oPid, boolean bPropagate, Hashtable<String, ENOLockServicesSelectionData> clusterOfData, String contentLockUnlock) throws Exception
			{
				// isMultiSel comes from the reserve request; internal callers pass 0.
				WSImplementation.checkAuthorizationLock(context, oPid, isMultiSel, bPropagate,clusterOfData, contentLockUnlock);
			}
		};
	}
	
	/**
	 * Maps each object to its physical id in pidToDataMap and iInputPids, in oPidList order.
	 * Objects whose id is empty or cannot be read go to badPidList, keyed by their last URL
	 * segment. Returns false if either output list is null or any object failed.
	 */
	public boolean getInputPhysicalIds(matrix.db.Context context, List<UObjectWithSelect> oPidList, Hashtable<String, ENOLockServicesSelectionData> pidToDataMap, List<String> iInputPids, HashMap<String, String> badPidList)
	{
		boolean noError = true;
		
		if(null != iInputPids && null != badPidList)
		{
			for(UObjectWithSelect oObject:oPidList)
			{
				try
				{
					String pid = oObject.getId(context);
					
 					if(null == pid || pid.isEmpty())
					{
						// try to find url and use that for failed pid
						String url = oObject.getUrl();
						// Without a url, the failure still makes the result false but leaves no
						// entry in badPidList, so it is never reported by id.
						if(null != url && false == url.isEmpty())
						{
							// For example, "model/bus/cid:k/p1" gives the key "cid:k/p1", and
							// "model/bus/p1" gives "p1".
							String[] parts = url.split("/");
							String part = parts[parts.length - 1];

							// if the preceding part is a CID, keep it as part of the failed id
							if(parts.length > 1)
							{
								String typeOrIdentifier = parts[parts.length - 2];
								if(typeOrIdentifier.startsWith("cid:"))
								{
									part = typeOrIdentifier + "/" + part;
								}
							}

							badPidList.put(part, EnoviaResourceBundle.getProperty(context, NLS_CATALOG, context.getLocale(), "lifecycle.error.notExist"));
						}

						noError = false;
					}
					else
					{
						iInputPids.add(pid);
						pidToDataMap.put(pid, new ENOLockServicesSelectionData(context, oObject, true));
					}
				}
				catch(Exception e)
				{
					// Unlike the empty-id case, the message stored here is the exception text
					// rather than the not-exist string.
					e.printStackTrace();
					String errorMsg = e.getLocalizedMessage();
					
					// try to find url and use that for failed pid
					String url = oObject.getUrl();
					if(null != url && false == url.isEmpty())
					{
						String[] parts = url.split("/");
						String part = parts[parts.length - 1];
						
						// if the preceding part is a CID, keep it as part of the failed id
						if(parts.length > 1)
						{
							String typeOrIdentifier = parts[parts.length - 2];
							if(typeOrIdentifier.startsWith("cid:"))
							{
								part = typeOrIdentifier + "/" + part;
							}
						}

						badPidList.put(part, errorMsg);
					}

					noError = false;
				}
			}
		}
		else
			return false;
		
		return noError;
	}
	
	/**
	 * Reads the request body as a stream. Only two keys are acted on: "urls", an array of strings,
	 * and "branchorcontent", a string that is returned to the caller. Each url resolves either to
	 * an object appended to oPidList or to its id added to iBadPidList.
	 */
	private String getInputObjects(matrix.db.Context context, InputStream is, List<UObjectWithSelect> oPidList, List<String> iBadPidList)
	{
		// default when no branchorcontent value is given
		String sContentOrBranch = "type";
		
		JsonParser parser = Json.createParser(is);
		JsonParser.Event event = parser.next();
		// The body must start with an object, and "urls" must hold an array of strings. Anything
		// else is rejected with 400.
		if (event.equals(JsonParser.Event.START_OBJECT) == false)
			throw new WebApplicationException(Status.BAD_REQUEST);

		while(parser.hasNext())
		{
			event = parser.next();
			if (event.equals(JsonParser.Event.KEY_NAME))
			{
				if (parser.getString().equals("urls"))
				{
					event = parser.next();
					if (event != JsonParser.Event.START_ARRAY)
						throw new WebApplicationException(Status.BAD_REQUEST);
					
					while ((event = parser.next()) != JsonParser.Event.END_ARRAY)
					{
						if (event.equals(JsonParser.Event.VALUE_STRING))
						{
							String url = parser.getString();
							
							// parse out the physical id
							// if the type part starts with "cid:" -> it is a const definition
							// otherwise, use it as expected
							String[] sUrlElements = url.split("/");
							int iSize = sUrlElements.length;
							// A url without a "/" has no type segment, so it is skipped without an
							// error entry.
							if(iSize < 2)
								continue;
							
							// The last segment is the id and the one before it is the type. For
							// example, "model/bus/p1" gives id "p1" and type "bus". The full url
							// is passed on as the path.
							String pid = sUrlElements[iSize - 1];
							String type = sUrlElements[iSize - 2];
							String sPath = url;
							
							// handle top level being a CID
							if(type.startsWith("cid:"))
							{
								// A "cid:" segment stays part of the id, and the type moves one
								// segment up. For example, "model/bus/cid:k/p1" gives id
								// "cid:k/p1" and type "bus". With only two segments, the type is
								// empty.
								pid = type + "/" + pid;
								if (iSize >= 3)
									type = sUrlElements[iSize - 3];
								else
									type = "";
							}
							
							UObjectWithSelect oPid = WSImplementation.getObjectFromPid(context, pid, sPath, type);
							if(null == oPid)
								iBadPidList.add(pid);
							else
								oPidList.add(oPid);
						}
						else
							throw new WebApplicationException(Status.BAD_REQUEST);
					}
				}
				else
				{
					if(parser.getString().contentEquals("branchorcontent"))
					{
						event = parser.next(); // value
						if (event.equals(JsonParser.Event.VALUE_STRING))
						{
							sContentOrBranch = parser.getString();
						}
						else
							throw new WebApplicationException(Status.BAD_REQUEST);
					}
				}
			}
			else if (event.equals(JsonParser.Event.END_OBJECT))
			{
				break;
			}
			
		}
		
		return sContentOrBranch;
	}
	
	/**
	 * For a part whose V_usage is "3DPart", finds one shape reached through a VPMRepInstance
	 * relationship and returns [shape, relationship]. Returns an empty list for other parts, and
	 * null when an object cannot be resolved or the query fails. Objects already in pidToDataMap
	 * are reused instead of being looked up again.
	 */
	private static ArrayList<UObjectWithSelect> get3DShapeFrom3DPart(matrix.db.Context context, UObjectWithSelect oPartPid, Hashtable<String, ENOLockServicesSelectionData> pidToDataMap)
	{
		ArrayList<UObjectWithSelect> partAndRelList = new ArrayList<UObjectWithSelect>();

		if(null == oPartPid)
			return new ArrayList<UObjectWithSelect>();

		if("3DPart".equals(oPartPid.getSelectData(context, "attribute[PLMEntity.V_usage]")))
		{
			String sParentPid = oPartPid.getPhysicalId(context);

		    String sV5Id_shape;
			String sV5Type_shape;
			String sV5Id_rel;

	        String sCommand = "print bus $1 select $2 $3 $4 dump $5";
	        try
	        {
	        	MQLCommand mql = new MQLCommand();
	            // Prints the target ids, target usages and relationship ids of the part's
	            // VPMRepInstance relationships, joined by "|".
	            mql.executeCommand(context, sCommand, new String [] {sParentPid, "from[VPMRepInstance].to.physicalid", "from[VPMRepInstance].to.attribute[PLMEntity.V_usage]", "from[VPMRepInstance].physicalid", "|"});
	            String result = mql.getResult();

	            if(result != null)
	            {
	                String[] id_type_rel = result.trim().split("\\|");

	                if(id_type_rel != null && id_type_rel.length > 0)
	                {
	                	int fullSize = id_type_rel.length;
	                	// With one relationship, the dump is "shape|usage|rel". The shape is kept
	                	// only when that usage is "3DPart".
	                	if(fullSize == 3)
	                	{
	                        sV5Id_shape = id_type_rel[0];
	                        sV5Type_shape = id_type_rel[1];
	                        sV5Id_rel = id_type_rel[2];

	                        if("3DPart".equals(sV5Type_shape))
	                        {
		                        String path = "model/bus/"+sV5Id_shape;

		                        // is sV5Id_shape already in the cluster?
		                		UObjectWithSelect oSubPid = null;
		                		if(pidToDataMap.containsKey(sV5Id_shape))
		            			{
		            				oSubPid = pidToDataMap.get(sV5Id_shape).getSelectObject();
		            			}
		                		else
		                		{
		                			oSubPid = WSImplementation.getObjectFromPid(context,sV5Id_shape,path,"bus");
		                			if(null == oSubPid)
		                				return null;
		                		}

		                    	oSubPid.set3DShapeFoundFromParent(sParentPid);

			                    path = "model/rel/"+sV5Id_rel;

		                		UObjectWithSelect oRelPid = null;
		                		if(pidToDataMap.containsKey(sV5Id_rel))
		            			{
		                			oRelPid = pidToDataMap.get(sV5Id_rel).getSelectObject();
		            			}
		                		else
		                		{
		                			oRelPid = WSImplementation.getObjectFromPid(context,sV5Id_rel,path,"rel");
		                			
		                			if(null == oRelPid)
		                				return null;
		                		}

		                		partAndRelList.add(oSubPid);
		                		partAndRelList.add(oRelPid);
	                        }
	                	}
	                	else if(fullSize > 3)
	                	{
	                		// The indexing assumes the dump lists all n target ids, then n usages,
	                		// then n relationship ids. For example, "s1|s2|u1|u2|r1|r2" gives n =
	                		// 2, and the relationship for s1 sits at index 0 + 2 * 2 = 4.
	                		int relCount = fullSize/3;
	                		for(int k=0;k<relCount;k++)
	                		{
	                	        sV5Id_shape = id_type_rel[k];

		                        if(pidToDataMap.containsKey(sV5Id_shape)) // if shape is already in cluster, nothing is returned
		                        {
		                        	partAndRelList = null;
		                        	continue;
		            			}

		                        String path = "model/bus/"+sV5Id_shape;

		                		UObjectWithSelect oSubPid = null;
		                		if(pidToDataMap.containsKey(sV5Id_shape))
		            			{
		            				oSubPid = pidToDataMap.get(sV5Id_shape).getSelectObject();
		            			}
		                		else
		                		{
		                			oSubPid = WSImplementation.getObjectFromPid(context,sV5Id_shape,path,"bus");
		                			
		                			if(null == oSubPid)
		                				return null;
		                		}

		                		// With several relationships, the usage is read from the shape
		                		// object itself, and only 3D shapes qualify.
		                		if(false == oSubPid.is3DShape(context))
		                			continue;

		                    	if("3DPart".equals(oSubPid.getSelectData(context, "attribute[PLMEntity.V_usage]")))
		                    	{
			                    	oSubPid.set3DShapeFoundFromParent(sParentPid);

			                    	sV5Id_shape = id_type_rel[k + relCount * 2];
			                        path = "model/rel/"+sV5Id_shape;

			                		UObjectWithSelect oRelPid = null;
			                		if(pidToDataMap.containsKey(sV5Id_shape))
			            			{
			                			oRelPid = pidToDataMap.get(sV5Id_shape).getSelectObject();
			            			}
			                		else
			                		{
			                			oRelPid = WSImplementation.getObjectFromPid(context,sV5Id_shape,path,"rel");
			                			
			                			if(null == oRelPid)
			                				return null;
			                		}

			                		partAndRelList.add(oSubPid);
			                		partAndRelList.add(oRelPid);

			                		// Only the first qualifying shape is taken.
			                		break;
		                    	}
	                		}
	                	}
	                }
	            }
	        }
	        catch(Exception e)
			{
	        	return null;
			}
		}

		return partAndRelList;
	}

	/**
	 * For each part not yet flagged as having a shape, adds its 3D shape and the linking
	 * relationship to the part's cluster set and to pidToDataMap. They are then locked together
	 * with the part.
	 */
	private static void add3DShapesFor3DParts(matrix.db.Context context, Hashtable<String, ENOLockServicesSelectionData> pidToDataMap, List<String> iBadPidList)
	{
		long curTime = System.currentTimeMillis();
		System.out.println("/n/n########EVENT PCS: Start of add3DShapresFor3DParts NEW NEW NEW: "+(System.currentTimeMillis()-curTime)+" ms/n/n");

		// New entries are gathered here and merged after the loop, because the map's key set is
		// being iterated and the Hashtable iterator is fail-fast.
		Hashtable<String, ENOLockServicesSelectionData> super_cluster = new Hashtable<>();

		for(String sParentPhysicalId:pidToDataMap.keySet())
		{
			ENOLockServicesSelectionData oNPidData = pidToDataMap.get(sParentPhysicalId);

			// One entry without a select object ends the whole pass, and shapes found so far are
			// not merged into the map.
			if(null == oNPidData || null == oNPidData.getSelectObject())
				return;

			UObjectWithSelect oNPid = oNPidData.getSelectObject();

			if(oNPidData.getIsPartWithShape() == false && false == oNPid.isRelationship())
			{
				ArrayList<UObjectWithSelect> partAndRelList = get3DShapeFrom3DPart(context, oNPid, pidToDataMap);
				if(null != partAndRelList && partAndRelList.size() == 2)
				{
					UObjectWithSelect oLPid = partAndRelList.get(0); // shape
					UObjectWithSelect oLRPid = partAndRelList.get(1); // relationship

					String sPhysicalIdLPid = oLPid.getPhysicalId(context);
					String sPhysicalIdLRPid = oLRPid.getPhysicalId(context);

					if(null != sPhysicalIdLPid && 0 < sPhysicalIdLPid.length())
					{
						UObjectWithSelect oLRPid1 = null;
						String sLRPhysicalId = null;

						try
						{
							if(null != sPhysicalIdLRPid && 0 < sPhysicalIdLRPid.length())
							{
								oLRPid1 = oLRPid;
								sLRPhysicalId = sPhysicalIdLRPid;
							}
							else
							{
								// When the relationship has no physical id, the first
								// VPMRepInstance relationship found by a one-level expansion of
								// the shape is used instead.
								if(oLPid.exists(context))
								{
								     DomainObject domobj = oLPid.getBus();
								     StringList selectBusStmts = new StringList();
								     StringList selectRelStmts = new StringList();
									 selectRelStmts.add("physicalid");
								     short nLevel = 1;

								     Iterator itr = domobj.expandSelect(context, "VPMRepInstance","*", selectBusStmts,
															    selectRelStmts, true, false, nLevel).getRelationships().iterator();
								     while(itr.hasNext())
								     {
								            RelationshipWithSelect relws = (RelationshipWithSelect)itr.next();
								            sLRPhysicalId = relws.getSelectData("physicalid");
									    	break;
								     }

								     if(null != sLRPhysicalId)
								     {
											String sPath1 = "model/rel/"+sLRPhysicalId;
									    	oLRPid1 = WSImplementation.getObjectFromPid(context,sLRPhysicalId,sPath1,"rel");
								     }

								}
							}
						}
						catch(MatrixException mxe)
						{
							mxe.printStackTrace();
						}

						// The shape id joins the parent's cluster even when no relationship was
						// found.
						oNPidData.getClusterSet().add(sPhysicalIdLPid);
						if(null != sLRPhysicalId)
							oNPidData.getClusterSet().add(sLRPhysicalId);

						oNPidData.setIsPartWithShape(true);

						super_cluster.put(sPhysicalIdLPid, new ENOLockServicesSelectionData(context, oLPid, false));
						if(null != oLRPid1)
							super_cluster.put(sLRPhysicalId, new ENOLockServicesSelectionData(context, oLRPid1, true));
					}
				}
			}
		}

	    for(String sParentPhysicalId:super_cluster.keySet())
	    {
	    	ENOLockServicesSelectionData oNPidData = super_cluster.get(sParentPhysicalId);

			// Each collected entry is re-created with false as its third argument and keyed by its
			// physical id.
			pidToDataMap.put(oNPidData.getSelectObject().getPhysicalId(context), new ENOLockServicesSelectionData(context, oNPidData.getSelectObject(), false));
	    }

	    System.out.println("/n/n########EVENT PCS: END of add3DShapresFor3DParts NEW NEW NEW: "+(System.currentTimeMillis()-curTime)+" ms/n/n");
	}

	private Response getBulkResponse(matrix.db.Context context, String callOrigin, InputStream in, BulkCallable callable,boolean bupdate,boolean doTransaction)
	{
		List<String> iBadPidList = new ArrayList<String>();
		List<UObjectWithSelect> oPidList = new ArrayList<UObjectWithSelect>();
		
		String pidType = getInputObjects(context,in,oPidList, iBadPidList);

		return getBulkResponseInternal(context, callOrigin, oPidList, callable,bupdate, doTransaction, iBadPidList, pidType);
	}
	
	/**
	 * Each error becomes its own element {"errors":[{physicalid,key,message}]} in the results
	 * array, next to the success bodies. reserveUnreserve reads errors back in this shape.
	 */
	private void addErrorToList(List<JsonObject> iErrorPidList, String pid, String msgKey, String msgVal)
	{
		JsonObjectBuilder innerBuilder = JSON_BUILDER_FACTORY.createObjectBuilder();
		JsonObjectBuilder outerBuilder = JSON_BUILDER_FACTORY.createObjectBuilder();
		
		innerBuilder.add("physicalid", pid);
		innerBuilder.add("key", msgKey);
		innerBuilder.add(MESSAGE, msgVal);
		
		outerBuilder.add("errors",Json.createArrayBuilder().add(innerBuilder));

		iErrorPidList.add(outerBuilder.build());
	}
	
	private static boolean isCID(String sPid)
	{
		if(null != sPid && true == sPid.startsWith("cid:"))
			return true;
		
		return false;
	}
	
	/**
	 * Runs a reserve or unreserve batch and returns a 200 response whose body is produced lazily.
	 * Every lookup, lifecycle call, authorization check and lock change happens inside write(), so
	 * nothing is done until the entity is streamed. Successes and failures for each object all go
	 * into the single "results" array.
	 */
	private Response getBulkResponseInternal(matrix.db.Context context, String callOrigin, List<UObjectWithSelect> oPidList, BulkCallable callable,boolean bupdate,boolean doTransaction, List<String> iBadPidList, String contentLockUnlock)
	{
		// anything other than branch or content is handled as type
		if(null == contentLockUnlock)
			contentLockUnlock = "type";
		else
		{
			if(contentLockUnlock.equals("branch") || contentLockUnlock.equals("content"))
			{
				;
			}
			else
				contentLockUnlock = "type";
		}

		// The anonymous StreamingOutput can only capture effectively final locals. contentLockUnlock
		// is reassigned above, so it is copied into a final variable here and copied back under its
		// original name inside write().
		final String pidType = contentLockUnlock;
		StreamingOutput oOutputStream = new StreamingOutput()
		{
			@Override
			public void write(OutputStream out) throws IOException, WebApplicationException
			{
				JsonGenerator jgen = Json.createGenerator(out);
				jgen.writeStartObject();
				jgen.writeStartArray("results");

				String contentLockUnlock = pidType;
				
				// setup map to keep track of bad pids later
				HashMap<String, String> badPidList = new HashMap<String, String>();
				List<String> iInputPids = new ArrayList<String>();
				List<JsonObject> iErrorPidList = new ArrayList<JsonObject>();
				String sNotExist = EnoviaResourceBundle.getProperty(context, NLS_CATALOG, context.getLocale(), "lifecycle.error.notExist");
				Hashtable<String, ENOLockServicesSelectionData> pidToDataMap = new Hashtable<String, ENOLockServicesSelectionData>();
				// Locking goes ahead only when every requested object yielded a physical id. If
				// even one failed, the else branch reports the failures plus the unresolved ids,
				// and nothing is reserved or unreserved.
				if(getInputPhysicalIds(context, oPidList, pidToDataMap, iInputPids, badPidList) && badPidList.isEmpty()) // i.e. no mappings failed or bad
				{
					boolean lifecycleServicesExecuted = false;
					CompletionObject completionObject = new CompletionObject();

					try
					{
						ArrayList<String> inputPidsLC = new ArrayList<>();
						ArrayList<String> inputPidsTypeChecking = new ArrayList<>();
						ArrayList<String> inputPidsNoTypeCheckingNecessary = new ArrayList<>();

						MapList types = new MapList();
						Map typeNames = new HashMap();

						for (String id : iInputPids)
						{
							ENOLockServicesSelectionData oPidData = pidToDataMap.get(id);
							if (oPidData == null)
								continue;

							if(oPidData.getSelectObject().isRelationship() == false)
							{
								inputPidsLC.add(id);

								// Ids starting with "cid:" still take part in the lock, but they
								// are not handed to the lifecycle extension for type checking.
								if (isCID(id))
								{
									inputPidsNoTypeCheckingNecessary.add(id);
								}
								else
								{
									inputPidsTypeChecking.add(id);
								}
							}

							// Relationships get a type entry too, though only non-relationship ids
							// are passed to the lifecycle extension.
							JSONObject typeObject = new JSONObject();
							typeObject.put("type", oPidData.getSelectObject().getSelectData(context, "type"));
							typeNames.put(id, typeObject);
						}

						// With nothing to type-check, the lifecycle extension is skipped and an
						// empty completion table is installed. lifecycleServicesExecuted then
						// stays false and no postprocessing runs.
						if(inputPidsTypeChecking.size() == 0)
						{
							completionObject.setCompletionTable(new Hashtable());
							completionObject.setOrigin(callOrigin);
						}
						else
						{
							LifecycleExtensionServices lifecycleExtensionServices = LifecycleExtensionServices.getInstance();
							Hashtable completionTable =
									lifecycleExtensionServices.packInitialCompletionTable(
																		inputPidsTypeChecking,
																		typeNames,
																		false,
																		completionObject);

							if(completionTable != null)
							{
								// Set completionObject's completionTable and origin
								completionObject.setCompletionTable(completionTable);
								completionObject.setOrigin(callOrigin);

								JSONObject returnedObject =
									lifecycleExtensionServices.callPreprocessing(
										context,
										service,
										false,
										completionObject);

								// From here on postprocessing is owed. It runs after the batches
								// only when this flag is set.
								lifecycleServicesExecuted = true;

								// Update completionTable to get the new objects that were added
								completionTable = completionObject.getCompletionTable();

								ArrayList validObjects = lifecycleExtensionServices.unpackValidCompletionTable(completionTable, completionObject);
								ArrayList addedObjects = lifecycleExtensionServices.unpackAddedObjectsCompletionTable(
																completionTable,
																completionObject);

								// Add these additional objects to the batch
								for (String id : (ArrayList<String>) addedObjects)
								{
									// Objects added by preprocessing are resolved without a type,
									// through the path "model//<id>". Each one brings its instance
									// relationships into the map, and one that cannot be resolved
									// is reported as not existing.
									String sPath  = "model//"+id;
									UObjectWithSelect oPid = WSImplementation.getObjectFromPid(context, id, sPath, "");
									if(null == oPid)
										iBadPidList.add(id);
									else
									{
										// get instance rel IDs as well
										StringList substringList = WSImplementation.getXCADInstances_internal(context, id);
										if(substringList.size() > 0)
										{
											ListIterator aSubValuesIter = substringList.listIterator();
											while (aSubValuesIter.hasNext())
											{
												String sInstPhysicalId = (String) aSubValuesIter.next();

												// get the relationship based on the instance physical id
												sPath  = "model/rel/"+sInstPhysicalId;
												UObjectWithSelect oInstPhysicalId = WSImplementation.getObjectFromPid(context, sInstPhysicalId, sPath, "rel");
												if(null == oInstPhysicalId)
													iBadPidList.add(sInstPhysicalId);
												else
													pidToDataMap.put(sInstPhysicalId, new ENOLockServicesSelectionData(context, oInstPhysicalId, true));
											}
										}
										
										pidToDataMap.put(id, new ENOLockServicesSelectionData(context, oPid, true));
									}
								}

								// once instantiable drawings also take their related instances
								for (String passPid : (ArrayList<String>) validObjects)
								{
									// skip any objects that are not in the map
									if (!pidToDataMap.containsKey(passPid))
										continue;

									// skip any objects that were marked for failure
									if (iBadPidList.contains(passPid))
										continue;

									// Once-instantiable drawings pull in their related objects one
									// level out, so those are handled in the same run. A related
									// id that cannot be resolved is left out without an error.
									UObjectWithSelect oPidSel = pidToDataMap.get(passPid).getSelectObject();
									String pidType = oPidSel.getSelectData(context, "type");

									boolean isDrawing = UObjectWithSelect.isKindOf(context, pidType, "Drawing");

									if (Boolean.parseBoolean(oPidSel.getSelectData(context, "attribute[PLMCoreRepReference.V_isOnceInstantiable]")) && isDrawing)
									{
										Iterator relItr = oPidSel.getRelatedObjects(context,
																					"*",
																					"*",
																					(StringList) null,
																					new StringList("physicalid"),
																					true,
																					false,
																					(short)1,
																					null,
																					null,
																					0).iterator();
										while (relItr.hasNext())
										{
											Hashtable relInfo = (Hashtable) relItr.next();
											String relId = (String) relInfo.get("physicalid");
											String sPath  = "model/rel/"+relId;
											UObjectWithSelect oPid = WSImplementation.getObjectFromPid(context, relId, sPath, "rel");
											if (oPid != null)
												pidToDataMap.put(relId, new ENOLockServicesSelectionData(context, oPid, true));
										}

										pidToDataMap.put(passPid, new ENOLockServicesSelectionData(context, oPidSel, true));
									}
								}

								// for each valid object in the table, try to get a copy of the cluster that was
								// determined by the trigger
								for (String passPid : (ArrayList<String>) validObjects)
								{
									if (pidToDataMap.containsKey(passPid))
									{
										ENOLockServicesSelectionData lockSelectionData = pidToDataMap.get(passPid);

										CompletionData completionData = lifecycleExtensionServices.getCompletionData(
																			passPid,
																			completionTable);

										ArrayList<String> objectSourceList = completionData.getObjectSource();
										if (objectSourceList != null)
										{
											for (String objectSourceId : objectSourceList)
											{
												if (pidToDataMap.containsKey(objectSourceId))
												{
													ENOLockServicesSelectionData objectSourceData = pidToDataMap.get(objectSourceId);

													// try to get a copy of the cluster that was determined by the trigger
													for (Iterator<String> iterator = lockSelectionData.getClusterSet().iterator(); iterator.hasNext(); )
													{
														String sLCPid0 = iterator.next();

														objectSourceData.getClusterSet().add(sLCPid0);
													}
													// The trigger named sources for this object. Its
													// cluster is moved into each source's cluster and
													// emptied, and that source then becomes the holder.
													// With sources A then B, everything ends up in B's
													// cluster. Only sources already present in the map
													// take part.
													lockSelectionData.getClusterSet().clear();

													lockSelectionData = objectSourceData;
												}
											}
										}
									}
								}

								// A "failure" result from preprocessing rejects the whole request.
								// Each non-relationship entry is reported with its display name
								// and the returned message, and the map is emptied so nothing is
								// locked.
								if((returnedObject.contains(RESULT)) && (returnedObject.get(RESULT).toString().contains("failure")))
								{
									for(String pid:pidToDataMap.keySet())
									{
										ENOLockServicesSelectionData oPidData = pidToDataMap.get(pid);
										if(null == oPidData	|| oPidData.getSelectObject().isRelationship())
											continue;

										String pids[] = new String[1];
										pids[0] = pid;

										StringList busSelects = new StringList();
										busSelects.add("attribute[PLMEntity.V_Name]");
										busSelects.add("name");

										BusinessObjectWithSelect oBoWithSelect = BusinessObject.getSelectBusinessObjectData(context, pids, busSelects).elementAt(0);

										String msgVal = oBoWithSelect.getSelectData("attribute[PLMEntity.V_Name]");

										if(null == msgVal || msgVal.isEmpty())
											msgVal = oBoWithSelect.getSelectData("name");

										addErrorToList(iErrorPidList, pid, "noKey", msgVal + "- " + returnedObject.get(MESSAGE).toString());
									}

									pidToDataMap.clear();  // we had a failure so clearing the map
								}

								else 	if((returnedObject.contains(RESULT)) && (returnedObject.get(RESULT).toString().contains("partial")))
								{
									// On a "partial" result, only entries the completion table
									// marks invalid for the command are dropped. Relationships
									// among them are removed without an error entry, and entries
									// absent from the table are kept.
									for(Iterator<String> iterator = pidToDataMap.keySet().iterator(); iterator.hasNext();)
									{
										String pid = iterator.next();

										ENOLockServicesSelectionData oPidData = pidToDataMap.get(pid);
										if(null == oPidData)
											return;

										CompletionData completionData = (CompletionData) completionTable.get(pid);
										if(completionData != null)
										{
											boolean validForCommand = completionData.getValidForCommand();
											if(validForCommand == false)
											{
												if(oPidData.getSelectObject().isRelationship() == false) // just don't add relationships to the output json
												{
													StringList busSelectList = new StringList();
													busSelectList.add("attribute[PLMEntity.V_Name]");
													busSelectList.add("name");

													String[] pidArray = new String[1];
													pidArray[0] = pid;

													BusinessObjectWithSelect oBoWithSelect1 = BusinessObject.getSelectBusinessObjectData(context, pidArray, busSelectList).elementAt(0);

													String msgVal = oBoWithSelect1.getSelectData("attribute[PLMEntity.V_Name]");

													if(null == msgVal || msgVal.isEmpty())
														msgVal = oBoWithSelect1.getSelectData("name");

													addErrorToList(iErrorPidList, pid, "noKey", msgVal + "- " + completionData.getValidForCommandMessage());
												}

												iterator.remove(); // remove from pidToDataMap as well
											}
										}
									}
								}
							}
						}
					}
					catch (Exception e){e.printStackTrace();}

					// check to see if any of the pids have been denied access, if so, remove them and move onto the next request
					for(Iterator<String> iterator = pidToDataMap.keySet().iterator(); iterator.hasNext();)
					{
						String pid = iterator.next();

						ENOLockServicesSelectionData oPidData = pidToDataMap.get(pid);
						if(null == oPidData)
							continue;

						UObjectWithSelect oPid = oPidData.getSelectObject();
						try
						{
							// First authorization pass, with propagation on, over the whole map.
							// Only an IPMLException removes the entry, with a catalog message; DEC
							// relationships are removed without one. Any other exception leaves
							// the entry in place for the lock pass.
							callable.check(context,oPid, true, pidToDataMap, contentLockUnlock); // will throw an exception if no access
						}
						catch (Exception e)
						{
							e.printStackTrace();
							if(e instanceof IPMLException)
							{
								boolean bDECObject = false;
								try
								{
									bDECObject = pidToDataMap.get(pid).getSelectObject().isDECObject(context);
								}
								catch(FrameworkException te)
								{
									te.printStackTrace();
								}
								
								if(false == bDECObject || (false == pidToDataMap.get(pid).getSelectObject().isRelationship() && true == bDECObject)) // for DEC, skip relationships
								{
									IPMLException ce = (IPMLException)e;
									String sCatalogName = ce.getErrorCatalog();
									String sErrorCode = ce.getErrorCode();
									List<String> diagParams = ce.getDiagnosticParams();
									if(null == diagParams)
										diagParams = new ArrayList<String>();

									String msgKey = sErrorCode + ".Diagnostic";
									String msgVal = "";
									try 
									{
										msgVal =  MessageUtil.getMessage(context, null,msgKey,diagParams.toArray(),null,context.getLocale(),sCatalogName);
									} 
									catch (Exception e1) 
									{
										e1.printStackTrace();
									}

									addErrorToList(iErrorPidList, pid, msgKey, msgVal);
								}

								iterator.remove();
							}
						}
					}

					// handle 3D Shapes
					add3DShapesFor3DParts(context, pidToDataMap, iBadPidList);

					// handle not exists after authorization has been completed
					int iSize = iBadPidList.size();
					// Ids that could not be resolved at all are reported only now, after the
					// authorization pass.
					for(int i=0;i<iSize;i++)
					{
						String sPid = iBadPidList.get(i);
						addErrorToList(iErrorPidList, sPid, "lifecycle.error.notExist", sNotExist);
					}
					
					// write failures and clear list
					if(false == iErrorPidList.isEmpty())
					{
						// Errors so far are written ahead of any success body.
						for (JsonObject err : iErrorPidList)
						{
							jgen.write(err);
						}
					}
					
					// Cleared so that the final flush carries only errors from the lock passes.
					iErrorPidList.clear();
					
					try
					{
						HashSet<String> iQueueUpList = new HashSet<String>();

						int count = 0;
						int iSize1 = pidToDataMap.size();

						// Clusters are committed in batches. A batch runs when 100 cluster heads
						// are queued, or when the last map entry is reached. Only entries with a
						// non-empty cluster set are queued, but count covers every entry, so the
						// final batch always runs, even when empty. For example, 250 heads give
						// batches of 100, 100 and 50.
						int iMinNumResDo = 100;

						LifecycleExtensionServices lifecycleExtensionServices = LifecycleExtensionServices.getInstance();
						Hashtable completionTable = completionObject.getCompletionTable();

						// A copy of the keys is walked, as failed clusters are removed from the map.
						// An entry removed that way is skipped, but the last one still ends the batch.
						for(String pid:new ArrayList<String>(pidToDataMap.keySet()))
						{
							count ++;

							ENOLockServicesSelectionData pidData =  pidToDataMap.get(pid);
							if(null == pidData && count < iSize1)
								continue;

							boolean atEndOfBatch = false;
							
							if(null != pidData && pidData.getClusterSet().isEmpty() == false)
							{
								iQueueUpList.add(pid);
							}

							if(iQueueUpList.size() >= iMinNumResDo || count >= iSize1)
							{
								atEndOfBatch = true;
							}

							// Each batch gets its own transaction when doTransaction is set. With
							// it unset, the caller's transaction state is used as is.
							if(atEndOfBatch)
							{
								if(doTransaction)
									context.start(bupdate); // start transaction

								HashSet<String> resListCopy1 = new HashSet<String>();
								HashSet<SubResponse> oResponseList1 = new HashSet<SubResponse>();

								for(String str:iQueueUpList)
								{
									ENOLockServicesSelectionData oPidData = pidToDataMap.get(str);
									if(null ==oPidData)
										continue;

									boolean bFailure = false;
									HashSet<SubResponse> oResponseList2 = new HashSet<SubResponse>();

									System.out.println("BEFORE LOOPING ON PIDS (1): getBulkResponseInternal: contentLockUnlock = " + contentLockUnlock);
									// Members of one cluster are processed together. Once a member
									// fails its re-check, the remaining members are removed from
									// the map and skipped. None of this cluster's successful
									// bodies are kept for output.
									for(Iterator<String> iterator1 = oPidData.getClusterSet().iterator(); iterator1.hasNext();)
									{
										String str1 = iterator1.next();
										
										ENOLockServicesSelectionData pidData1 =  pidToDataMap.get(str1);
										if(null == pidData1)
											continue;
																			
										if(bFailure)
										{
											pidToDataMap.remove(str1);
											continue;
										}

										UObjectWithSelect oPid = pidData1.getSelectObject();

										// Mark as processed
										try
										{
											String physicalId = oPid.getPhysicalId(context);

											// Flags the completion entry as processed by webcore
											// before the call. A failure to flag is only logged.
											if ((completionTable != null) && (completionTable.containsKey(physicalId)))
											{
												CompletionData completionData = (CompletionData) completionTable.get(physicalId);
												if (completionData != null)
													completionData.setProcessedByWebcore(true);
											}
										}
										catch (Exception e) {e.printStackTrace();}

										SubResponse sResponse = callable.call(context,oPid.getUrl(),oPid,contentLockUnlock);

										boolean bDECObject = false;
										try
										{
											bDECObject = oPid.isDECObject(context);
										}
										catch(FrameworkException te)
										{
											te.printStackTrace();
										}
										
										if(sResponse.getStatus().compareTo(Status.OK) == 0)
										{
											// resListCopy1 collects each cluster head that got at
											// least one OK response, and loses it again when the
											// cluster fails. Comparing its size to the queue below
											// decides whether the batch output is used as is.
											resListCopy1.add(str); 
											if(bDECObject == false || (pidData1.getSelectObject().isRelationship() == false && bDECObject == true )) // for DEC, skip relationships
												oResponseList2.add(sResponse);
										}
										else
										{
											boolean bLC = false;
											boolean bOther = false;

											if(bDECObject == false || (pidData1.getSelectObject().isRelationship() == false && bDECObject == true )) // for DEC, skip relationships
											{
												try
												{
													// A failed call is re-checked without propagation.
													// An IPMLException yields a catalog message, and any
													// exception removes the member and ends its cluster.
													callable.check(context,oPid,false,pidToDataMap,contentLockUnlock);
												}
												catch(Exception e)
												{
													e.printStackTrace();

													bFailure = true;
													pidToDataMap.remove(str1);
													if(e instanceof IPMLException)
													{
														bLC = true;
														IPMLException ce = (IPMLException)e;
														String sCatalogName = ce.getErrorCatalog();
														String sErrorCode = ce.getErrorCode();
														List<String> diagParams = ce.getDiagnosticParams();
														if(null == diagParams)
															diagParams = new ArrayList<String>();

														String msgKey = sErrorCode + ".Diagnostic";
														String msgVal = "";
														try 
														{
															msgVal =  MessageUtil.getMessage(context, null,msgKey,diagParams.toArray(),null,context.getLocale(),sCatalogName);
														} 
														catch (Exception e1) 
														{
															e1.printStackTrace();
														}

														addErrorToList(iErrorPidList, str1, msgKey, msgVal);
													}
													else
														bOther = true;
												}
											}
											
											// DEC relationships never produce an error entry.
											if(bDECObject == true && pidData1.getSelectObject().isRelationship() == true)
												continue;
											
											// The re-check already accounted for this failure,
											// either by reporting an IPMLException or by dropping
											// any other exception, so no generic error is added.
											if(bLC || bOther)
												continue;

											String pids[] = new String[1];
											pids[0] = str1;

											StringList busSelects = new StringList();
											busSelects.add("attribute[PLMEntity.V_Name]");
											busSelects.add("name");

											BusinessObjectWithSelect oBoWithSelect = BusinessObject.getSelectBusinessObjectData(context, pids, busSelects).elementAt(0);

											String msgVal = oBoWithSelect.getSelectData("attribute[PLMEntity.V_Name]");

											if(null == msgVal || msgVal.isEmpty())
												msgVal = oBoWithSelect.getSelectData("name");

											// A failing sub-response body must be a JsonObject.
											// Any other body throws, which ends processing through
											// the outer catch.
											JsonArray errorJa = ((JsonObject) sResponse.getBody()).getJsonArray("errors");

											if(null != errorJa)
											{
												// use the first error message, or the second one when there are two
												String sMsg = errorJa.getJsonObject(0).getString("originalMessage");
												if(2 == errorJa.size())
												{
													sMsg = errorJa.getJsonObject(1).getString("originalMessage");
												}

												addErrorToList(iErrorPidList, str1, "noKey", msgVal + "- " + sMsg);
											}
											else
												addErrorToList(iErrorPidList, str1, "noKey", msgVal);
										}
									}

									if(bFailure == false)
									{
										for(SubResponse subResponse:oResponseList2)
											oResponseList1.add(subResponse);
									}
									else
										resListCopy1.remove(str);
								}

								// The batch is committed when every queued cluster succeeded, and
								// rolled back otherwise.
								if(bupdate && doTransaction)
								{
									if(resListCopy1.size() == iQueueUpList.size())
										context.commit();
									else
										context.abort();
								}

								// Bodies are written as they are when every queued cluster
								// succeeded, or when the caller's transaction is used and nothing
								// was rolled back. Otherwise they are discarded, and the
								// successful clusters are run again below.
								if(resListCopy1.size() == iQueueUpList.size() || false == doTransaction) // all succeeded
								{
									for(SubResponse oSubResponse:oResponseList1)
										jgen.write(oSubResponse.getBody());
								}
								else
								{
									// redo the succeeded clusters in a new transaction
									if(doTransaction)
										context.start(bupdate);
									
									// Second pass, in a fresh transaction when doTransaction is
									// set. Each succeeded cluster is called again member by
									// member, and each OK body is written straight to the output.
									// Failures here are reported but do not stop the cluster.
									System.out.println("BEFORE LOOPING ON PIDS(2): getBulkResponseInternal: contentLockUnlock = " + contentLockUnlock);

									for(String str1:resListCopy1)
									{
										ENOLockServicesSelectionData oPidData1 = pidToDataMap.get(str1);
										if(null == oPidData1)
											continue;


										for(Iterator<String> iterator2 = oPidData1.getClusterSet().iterator(); iterator2.hasNext();)
										{
											String str2 = iterator2.next();

											ENOLockServicesSelectionData pidData2 =  pidToDataMap.get(str2);

											if(null == pidData2)
												continue;
											
											UObjectWithSelect oPid = pidData2.getSelectObject();
											SubResponse sResponse = callable.call(context,oPid.getUrl(),oPid,contentLockUnlock);

											boolean bDECObject = false;
											try
											{
												bDECObject = oPid.isDECObject(context);
											}
											catch(FrameworkException te)
											{
												te.printStackTrace();
											}
											
											if(bDECObject == true && pidData2.getSelectObject().isRelationship() == true) // for DEC, skip relationships
												continue;

											if(sResponse.getStatus().compareTo(Status.OK) == 0)
											{
												jgen.write(sResponse.getBody());
											}
											else
											{
												String pids[] = new String[1];
												pids[0] = str2;

												StringList busSelects = new StringList();
												busSelects.add("attribute[PLMEntity.V_Name]");
												busSelects.add("name");

												BusinessObjectWithSelect oBoWithSelect = BusinessObject.getSelectBusinessObjectData(context, pids, busSelects).elementAt(0);

												String msgVal = oBoWithSelect.getSelectData("attribute[PLMEntity.V_Name]");

												if(null == msgVal || msgVal.isEmpty())
													msgVal = oBoWithSelect.getSelectData("name");


												JsonArray errorJa = ((JsonObject) sResponse.getBody()).getJsonArray("errors");

												if(null != errorJa)
												{
													// use the first error message, or the second one when there are two
													String sMsg = errorJa.getJsonObject(0).getString("originalMessage");
													if(2 == errorJa.size())
													{
														sMsg = errorJa.getJsonObject(1).getString("originalMessage");
													}

													addErrorToList(iErrorPidList, str2, "noKey", msgVal + "- " + sMsg);
												}
												else
													addErrorToList(iErrorPidList, str2, "noKey", msgVal);

												continue;
											}
										}
									}

									if(bupdate && doTransaction)
										context.commit();
								}

								iQueueUpList.clear();
							}
						}

						// Postprocessing runs once, after all batches, and only if preprocessing
						// ran.
						if (lifecycleServicesExecuted && completionObject != null)
						{
							lifecycleExtensionServices.callPostprocessing(
																		context,
																		service,
																		false,
																		completionObject);
						}
					}
					catch (Exception e)
					{
						// Any exception in the lock passes ends them, and an active transaction is
						// aborted. The stream then still closes with whatever was generated. A
						// failing abort surfaces as a 500 with the original exception set as its
						// cause. Without a transaction of its own the exception surfaces as a 500,
						// so the caller learns that objects were left unprocessed.
						if (doTransaction)
						{
							try
							{
								if (context.isTransactionActive())
									context.abort();
							}
							catch (Exception te)
							{
								te.initCause(e);
								throw new WebApplicationException(te, Status.INTERNAL_SERVER_ERROR);
							}
						}
						else
							throw new WebApplicationException(e, Status.INTERNAL_SERVER_ERROR);
					}
					finally
					{
						// With doTransaction set, the context is shut down once processing is
						// done, so it cannot be reused after this response. With it unset, the
						// context is left as the caller had it.
						if(context != null && doTransaction)
						{
							try {
								context.shutdown();
							} catch (MatrixException e) {
								e.printStackTrace();
							}
						}
					}
				}
				else 
				{
					// Failure path: every mapping failure is reported under the id taken from its
					// URL, followed by the unresolved ids. No object is touched.
					Object[] pidArray = badPidList.keySet().toArray();
					int iSize = pidArray.length;

					for(int i=0;i<iSize;i++)
					{
						String pid = (String)pidArray[i];
						addErrorToList(iErrorPidList, pid, "lifecycle.error.notExist", badPidList.get(pid));
					}

					// handle not exists after authorization has been completed
					iSize = iBadPidList.size();
					for(int i=0;i<iSize;i++)
					{
						String sPid = iBadPidList.get(i);
						addErrorToList(iErrorPidList, sPid, "lifecycle.error.notExist", sNotExist);
					}
				}
				
				if(false == iErrorPidList.isEmpty())
				{
					for (JsonObject err : iErrorPidList)
					{
						jgen.write(err);
					}
				}
				
				// Closes the "results" array, then the root object.
				jgen.writeEnd();
				jgen.writeEnd();
				jgen.close();
			}
		};
		return Response.ok(oOutputStream).build();
	}
	
	@SuppressWarnings("unused")
    private void throwWebApplicationException(SubResponse sSubResponse)
	{
		// Any 4xx status is collapsed to 400, and other statuses are kept. The sub-response body
		// becomes the entity.
		int iStatus = sSubResponse.getStatus().getStatusCode();
		if ((iStatus >= 400) && (iStatus < 500))
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(sSubResponse.getBody().toString()).build());
		else
			throw new WebApplicationException(Response.status(sSubResponse.getStatus()).entity(sSubResponse.getBody().toString()).build());
	}
	
	/*
	 * Try to set the context locale from the request header.
	 */
	public static void setContextLocaleFromRequest(matrix.db.Context iContext, HttpServletRequest iRequest) throws Exception
	{
		// Only the first Accept-Language entry is used, read as a language tag. For example,
		// "de-DE,en;q=0.8" gives the locale de_DE. Without the header, the result is en_US.
		Locale tempLocale = Locale.forLanguageTag("en-US");
		String language = iRequest.getHeader("Accept-Language");
		if (null != language && !"".equals(language))
			tempLocale = Locale.forLanguageTag(language.split(",")[0].trim());
		iContext.setLocale(tempLocale);
	}
	
	/* For Lifecycle and Authoring use */

	/*
	 * Reserve or Unreserve a list of pids. If there are any errors, the map contains all failures identified by their physicalid
	 * If the keys are conststants, that is the const definition sent in directly to the map
	 */
	public Map<String, String> reserveUnreserve(matrix.db.Context iContext, boolean bReserve, List<String> iPidList) throws Exception
	{
		// Defaults: no types, user, comment or selects, origin "IEF", no transaction of its own,
		// instance resolution on, and content mode.
		StringList sLSelect = new StringList();
		List<String> sLType = null;
		String sUser = null;
		String sComment = null;
		String pidType = "content";
		
		return reserveUnreserve(iContext, bReserve, iPidList, sLType, sUser, sComment, sLSelect, "IEF", false, true, pidType);
	}
	
	public Map<String, String> reserveUnreserve(matrix.db.Context iContext, boolean bReserve, List<String> iPidList, boolean isContent) throws Exception
	{
		StringList sLSelect = new StringList();
		List<String> sLType = null;
		String sUser = null;
		String sComment = null;
		String pidType = "branch";
		if(isContent)
			pidType = "content";
		
		return reserveUnreserve(iContext, bReserve, iPidList, sLType, sUser, sComment, sLSelect, "IEF", false, true, pidType);
	}
	
	public Map<String, String> reserveUnreserve(matrix.db.Context iContext, boolean bReserve, List<String> iPidList, String pidType) throws Exception
	{
		StringList sLSelect = new StringList();
		List<String> sLType = null;
		String sUser = null;
		String sComment = null;
		
		return reserveUnreserve(iContext, bReserve, iPidList, sLType, sUser, sComment, sLSelect, "IEF", false, true, pidType);
	}
	
	public Map<String, String> reserveUnreserve(matrix.db.Context iContext, boolean bReserve, List<String> iPidList, List<String> sLType, String sUser,String sComment, List<String> sLSelect, String iSource, boolean doTransaction, boolean bResolveInstances) throws Exception
	{
		String pidType = "content";
		
		return reserveUnreserve(iContext, bReserve, iPidList, sLType, sUser, sComment, sLSelect, iSource, doTransaction, bResolveInstances, pidType);
	}
	
	public Map<String, String> reserveUnreserve(matrix.db.Context iContext, boolean bReserve, List<String> iPidList, List<String> sLType, String sUser,String sComment, List<String> sLSelect, String iSource, boolean doTransaction, boolean bResolveInstances, boolean isContent) throws Exception
	{
		String pidType = "branch";
		if(isContent)
			pidType = "content";
		
		return reserveUnreserve(iContext, bReserve, iPidList, sLType, sUser, sComment, sLSelect, iSource, doTransaction, bResolveInstances, pidType);
	}
	
	/*
	 * Reserve or Unreserve a list of pids. If there are any errors, the map contains all failures identified by their physicalid
	 * If the keys are conststants, that is the const definition sent in directly to the map
	 */
	public Map<String, String> reserveUnreserve(matrix.db.Context iContext, boolean bReserve, List<String> iPidList, List<String> sLType, String sUser,
												String sComment, List<String> sLSelect, String iSource, boolean doTransaction, boolean bResolveInstances,
												String pidType) throws Exception
	{
		// Runs the bulk operation in process and returns failures as a map from physicalid to
		// message. An empty map means no error entry was written.
		System.out.println("IN: reserveUnreserve:" + iPidList.size());
		if(null != pidType)
			System.out.println("IN: reserveUnreserve: contentLockUnlock = " + pidType);
		else
			System.out.println("IN: reserveUnreserve: contentLockUnlock = null");
		
		System.out.println("UPDATED: reserveUnreserve: contentLockUnlock = " + pidType);
		
		if(bReserve)
			System.out.println("IN: reserveUnreserve: reserve = true");
		else
			System.out.println("IN: reserveUnreserve: reserve = false");
		
		Response response = null;
		Map<String, String> errors = new HashMap<String, String>();
		
		if(bReserve)
			response = reserveInternal(iContext,iSource,iPidList,sLType,sUser,sComment, sLSelect,doTransaction,bResolveInstances,pidType);
		else
			response = unreserveInternal(iContext,iSource,iPidList,sLType,sLSelect,doTransaction,bResolveInstances,pidType);
		
		try 
		{
			// The entity is the lazy StreamingOutput. Writing it into memory here is what actually
			// performs the reserve or unreserve.
			StreamingOutput oOutputStream = (StreamingOutput) response.getEntity();
			ByteArrayOutputStream out= new ByteArrayOutputStream();
			oOutputStream.write(out);
			JSONObject results = new JSONObject(new String(out.toByteArray()));
			System.out.println(results);
			if(results.contains("results"))
			{
				JSONArray resultsArray = results.getJSONArray("results");
				if(null == resultsArray || resultsArray.length() <= 0)
					return errors;
					
				for(int i=0;i<resultsArray.length();i++)
				{
					JSONObject result = resultsArray.getJSONObject(i);
					System.out.println(result);
					if(result.contains("errors"))
					{
						JSONArray errorsArray = result.getJSONArray("errors");
						for(int j=0;j<errorsArray.length();j++)
						{
							JSONObject errorObj = errorsArray.getJSONObject(j);
							// A later error for the same physicalid replaces the earlier message.
							errors.put(errorObj.getString("physicalid"), errorObj.getString("message"));
							System.out.println("RESERVE: ERROR RETURN: physicalid = " + errorObj.getString("physicalid") + ", message = " + errorObj.getString("message"));
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Failures are logged and rethrown to the caller.
			throw e;
		}
		
		return errors;
	}
}
