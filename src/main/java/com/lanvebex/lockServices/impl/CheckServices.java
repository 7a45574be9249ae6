package com.lanvebex.lockServices.impl;

import com.lanvebex.basicServicesClasses.UObjectWithSelect;
import com.lanvebex.lockServices.rest.v1.ENOLockServicesSelectionData;
import com.matrixone.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Static checks run before a reserve or unreserve. Each returns normally when the action may go
 * ahead and throws IPMLException otherwise, with an error code from the PLMServer_CollabErrors
 * catalog.
 */
public class CheckServices {
    public static final String _SITE_OWNERSHIP_FULL_EDIT_      = "0";
    public static final String _SITE_OWNERSHIP_NO_EDIT_      = "1";
    public static final String _SITE_OWNERSHIP_PARTIAL_EDIT_ = "2";
    private static final String SITE_OWNERSHIP = "RepoPrivilege";
    private static final String  LOCKED  = "locked";
    private static final String  LOCKER  = "locker";
    private static final String  PID     = "physicalid";

    private static final String _PLM_NotRetrievedComponent_ = "PLM_NotRetrievedComponent";
    private static final String _PLM_SECURITY_DENIED_ = "PLM_SecurityDenied";
    private static final String _PLM_MATURITY_DENIED_ = "PLM_MaturityDenied";
    private static final String _PLM_NOT_EDITABLE_BECAUSE_REPO_PRIV_ = "PLM_ChkEdit_NotEditableBecauseOfRepoPrivilege";
    private static final String _PLM_LOCKED_BY_CURRENT_USER_ = "PLM_LockedByCurrentUser";
    private static final String _PLM_LOCKED_BY_ANOTHER_USER_ = "PLM_LockedByAnotherUser";
    private static final String _PLM_UNLOCKING_LOCKED_BY_ANOTHER_USER_MULTI = "PLM_Unlocking_LockedByAnotherUser_MULTI";
    private static final String _PLM_NOT_LOCKED_OBJECT_ = "PLM_NotLockedObject";
    
    private static final String _PLMServerActionErrors_CATALOG_ = "PLMServer_CollabErrors";

    private static final String _PLM_RESERVE_DOCUMENT_OBJECT_ = "PLM_RESERVEDOCUMENTObject";
    private static final String _PLM_UNRESERVE_DOCUMENT_OBJECT_ = "PLM_UNRESERVEDOCUMENTObject";

    private static final String _PLM_RESERVE_3DSHAPE_OBJECT_ = "PLM_NotLockable3DShape";
    private static final String _PLM_UNRESERVE_3DSHAPE_OBJECT_ = "PLM_NotUnlockable3DShape";


	  private static final String PROJECT =  "project";

    /** 
     * Utility method to get the lock access right for an object.
     * @param context
     * @param busN
     * @throws MatrixException
     * @throws IPMLException 
     */
    public static void checkLockAccess(Context context, UObjectWithSelect busN) throws MatrixException, IPMLException
    {

      final boolean isDEC = busN.isDECObject(context);
      // An unset ODT_LOG_NAME becomes an empty string, so the contains test below needs no null
      // guard.
      String logName = Sys.getEnv("ODT_LOG_NAME");
      if (logName == null)
      {
        logName = "";
      }
        if(true == busN.isIRPC(context) || isDEC)
        {
            // Access mask for IRPC or DEC objects; an id starting with "cid:" switches it to 48.
            int iMask = 5;
            if (isCID(busN.getPhysicalId(context)))
            {
                iMask = 48;
            }
            // Access is granted only if checkAccess passes and ODT_LOG_NAME does not contain
            // "ENOReserve_Maturity_TST"; otherwise the denial path below runs. Relationships
            // always pass.
            if((busN.checkAccess(context, iMask) && !logName.contains("ENOReserve_Maturity_TST")) || busN.isRelationship())
                return;
            else
            {
                // The denial message depends on maturity: RELEASED or OBSOLETE gives
                // PLM_MaturityDenied, any other state gives PLM_SecurityDenied. cid objects read
                // the state through branch.current.
                String localCurrent = null;
                if (isCID(busN.getPhysicalId(context)))
                {
                    localCurrent = busN.getSelectData(context, "branch.current");
                }
                else
                {
                    localCurrent = busN.getSelectData(context, "current");
                }
                if(localCurrent.equals("RELEASED") || localCurrent.equals("OBSOLETE"))
                    throw new IPMLException(IPMLException.FAILED,IPMLException.FATAL,_PLM_MATURITY_DENIED_,_PLMServerActionErrors_CATALOG_);
                else
                    throw new IPMLException(IPMLException.FAILED,IPMLException.FATAL,_PLM_SECURITY_DENIED_,_PLMServerActionErrors_CATALOG_);
            }
        }
        else
        {
            if (isCID(busN.getPhysicalId(context)))
            {
                if (!busN.checkAccess(context, 48))
                    throw new IPMLException(IPMLException.FAILED,IPMLException.FATAL,_PLM_SECURITY_DENIED_,_PLMServerActionErrors_CATALOG_); // no right for this action.
            }
            else
            {
                // Objects that are neither IRPC nor DEC and have no cid id pass if mask 1 or mask
                // 36 is granted.
                checkModifyAccess(context, busN, (short) 36);
            }
        }
    }

    /**
     * True only for a non-null id with the "cid:" prefix; a null id gives false rather than an
     * exception.
     */
    private static boolean isCID(String physicalIdTest)
    {
        if ((null == physicalIdTest) || !(physicalIdTest.startsWith("cid:")))
            return false;
        else
            return true;
    }


    /** 
     * Utility method to get the unlock access right for an object.
     * @param context
     * @param busN
     * @throws MatrixException
     * @throws IPMLException 
     */
    public static void checkUnLockAccess(Context context, UObjectWithSelect busN) throws MatrixException, IPMLException
    {
      boolean isDEC = busN.isDECObject(context);
        if(true == busN.isIRPC(context) || isDEC)
        {
            // Same branching as checkLockAccess, with masks 6 and 49. There is no maturity case:
            // every denial is PLM_SecurityDenied.
            int iMask =  6;
            if (isCID(busN.getPhysicalId(context)))
            {
                iMask = 49;
            }
            if(!busN.checkAccess(context, iMask) )
                throw new IPMLException(IPMLException.FAILED,IPMLException.FATAL,_PLM_SECURITY_DENIED_,_PLMServerActionErrors_CATALOG_); // no right for this action.
        }
        else
        {
            if (isCID(busN.getPhysicalId(context)))
            {
                if (!busN.checkAccess(context, 49))
                    throw new IPMLException(IPMLException.FAILED,IPMLException.FATAL,_PLM_SECURITY_DENIED_,_PLMServerActionErrors_CATALOG_); // no right for this action.
            }
            else
            {
                checkModifyAccess(context, busN, (short) 37);
            }
        }
    }

    /** 
     * Utility method to check the modify access right for an object.
     * @param context
     * @param busN
     * @param modifyAccess
     * @throws MatrixException
     * @throws IPMLException 
     */
    public static void checkModifyAccess(Context context, UObjectWithSelect busN, short modifyAccess) throws MatrixException, IPMLException
    {
        // Either mask 1 or the caller's mask is enough; the error is raised only when both checks
        // fail.
        if(!busN.checkAccess(context, 1) &&
           !busN.checkAccess(context, modifyAccess))
           throw new IPMLException(IPMLException.FAILED,IPMLException.FATAL,_PLM_SECURITY_DENIED_,_PLMServerActionErrors_CATALOG_); // no right for this action.
           
    }
    
    
    /**
     * Utility method to check if object can be retrieve.
     * 
     * @param busN
     * @throws MatrixException
     * @throws IPMLException 
     */
    public static void checkCanRetrieveObject(Context context, UObjectWithSelect busN) throws MatrixException, IPMLException
    {
        // A null object, a null id or an empty id all count as not retrieved.
        boolean isNoRetrieved = true;
        
        if(null != busN)
        {
            String physicalID = busN.getPhysicalId(context);
            if(null != physicalID && 0 < physicalID.length())
                isNoRetrieved = false;            
        }
   
        if(true == isNoRetrieved)
            throw new IPMLException(IPMLException.FAILED,IPMLException.FATAL,_PLM_NotRetrievedComponent_,_PLMServerActionErrors_CATALOG_); // no right for this action.
    }    


    /**
     * Check if object site ownership does not allow to modify it.
     * 
     * @param context
     * @param busN
     * @throws MatrixException
     * @throws IPMLException
     */
    public static void checkSiteOwnership(Context context, UObjectWithSelect busN) throws MatrixException, IPMLException
    {            
        // Only IRPC objects are checked, against RepoPrivilege with partial check-out on, so both
        // "1" and "2" block.
        if (true == busN.isIRPC(context))
            checkSiteOwnership(context, busN, SITE_OWNERSHIP, true) ;
    }
    
    /**
     * Method used to check if an object can be modify by the current user
     * 
     * @param context
     * @param busN the bus object to check
     * @param attribute the name of the attribute to checked
     * @param isPartialCheckOut
     * @throws IPMLException
     */
     
    public static void checkSiteOwnership(Context context, UObjectWithSelect busN, String attribute, boolean isPartialCheckOut)
    throws IPMLException
    {
       // A null object or attribute name means there is nothing to check.
       if( null == busN || null == attribute)
        return;
        
        String result = busN.getSelectData(context, "attribute[" + attribute + "]");
        
        // "1" always blocks and "2" blocks only for a partial check-out. "0", null or any other
        // value passes.
        if(null != result && ( _SITE_OWNERSHIP_NO_EDIT_.equals(result) 
                                || (isPartialCheckOut && _SITE_OWNERSHIP_PARTIAL_EDIT_.equals(result))))
        {
            throw new IPMLException (IPMLException.FAILED, IPMLException.FATAL, _PLM_NOT_EDITABLE_BECAUSE_REPO_PRIV_,
                                 _PLMServerActionErrors_CATALOG_);
        }
    }


    /**
     * Method which launch if an object is currently not reserved by another user
     * @param context
     * @param busN
     * @param isContentCheckOut
     * @throws IPMLException
     * @throws MatrixException
     */
    public static void checkIsReservedByAnotherUser(Context context, UObjectWithSelect busN, boolean isReserved, boolean isMultiuserCheckout, boolean isContentCheckOut, boolean contentFromApplication) 
        throws IPMLException,MatrixException
    {
        // So need to put correct field to select depending of checkout mode
        String physicalidBusN = busN.getPhysicalId(context);
        String sLockableAttr = LOCKED; // get the appropriate "locked" attribute  of the BUS object
        String sLockerAttr = LOCKER;  // get the appropriate "locker" attribute of the BUS object
      
        // cid ids use contentreserved/contentreservedby when the content comes from the
        // application, otherwise branch.reserved/branch.reservedby. Non-cid objects that are not
        // DEC use reserved/reservedby, and DEC objects keep locked/locker. isContentCheckOut is
        // passed on unchanged.
        if(null != physicalidBusN && physicalidBusN.startsWith("cid:"))
        {
            if(contentFromApplication)
            {
                sLockableAttr = "contentreserved";
                sLockerAttr = "contentreservedby";
            }
            else
            {
                sLockableAttr = "branch.reserved";
                sLockerAttr = "branch.reservedby";
            }
        }
        else if ( ! busN.isDECObject(context))
        {
            sLockableAttr = "reserved";
            sLockerAttr = "reservedby";
        }
      
        checkIsReservedByAnotherUser(context, busN, sLockableAttr, sLockerAttr, isReserved, isMultiuserCheckout, isContentCheckOut);
    }// eof


    /**
     * Method which launch if an object is currently not reserved by another user
     * @param context
     * @param busN
     * @param lockableAttribute
     * @param lockerAttribute
     * @param isMultiuserCheckout
     * @throws IPMLException
     */
    public static void checkIsReservedByAnotherUser(Context context, UObjectWithSelect busN, String lockableAttribute, String lockerAttribute,
                                                    boolean isReserved, boolean isMultiuserCheckout, boolean isContentCheckOut) 
    throws IPMLException
    {
        if ( null == busN || null == lockableAttribute)
            return;
        
    
        String result = busN.getSelectData(context, lockableAttribute);
    
        // Boolean.valueOf is true only for "true", ignoring case, so any other value counts as not
        // reserved and passes.
        if ( null == result || Boolean.valueOf(result) == false)
            return;
    
        // A null locker expression, or a role containing VPLMProjectLeader, skips the owner check,
        // so such a user is never blocked by another user's reservation.
        if(null == lockerAttribute || context.getRole().contains("VPLMProjectLeader"))
            return;
        // Locking an object twice by the same user must not give an error,
        // so taking the value of locker attribute and check whether the locker is same user or not
        String lockerValue = busN.getSelectData(context , lockerAttribute );
        String label = busN.getLabel(context);
        ArrayList alReqParams = new ArrayList();
        alReqParams.add(label);
        // The locker is compared with the current user ignoring case, so reserving an object twice
        // raises no error. The message parameters are the label and then the locker name.
        if(false ==  lockerValue.equalsIgnoreCase(context.getUser())) 
        {
            alReqParams.add(lockerValue);
            // A request that is not a reserve, or a multi-user checkout, gets
            // PLM_LockedByAnotherUser; only a reserve outside multi-user checkout gets the
            // unlocking message. All three use LIMITED severity.
            if (false == isReserved )
            {
                    throw new IPMLException (IPMLException.FAILED, IPMLException.LIMITED, _PLM_LOCKED_BY_ANOTHER_USER_,
                                             _PLMServerActionErrors_CATALOG_, null, alReqParams, null, null);
        	 }
        	 else if(isMultiuserCheckout)
        	 {
        		 throw new IPMLException (IPMLException.FAILED, IPMLException.LIMITED, _PLM_LOCKED_BY_ANOTHER_USER_,
                                          _PLMServerActionErrors_CATALOG_, null, alReqParams, null, null);
        	 }
             else
             {
            		throw new IPMLException (IPMLException.FAILED, IPMLException.LIMITED, _PLM_UNLOCKING_LOCKED_BY_ANOTHER_USER_MULTI,
                                                 _PLMServerActionErrors_CATALOG_, null, alReqParams, null, null);
             }
    	 }
    }// eof


    /**
     * Method to check if 3DShape availability for reserve or unreserve 
     * @param context
     * @param busN
     * @param isReserve
     * @throws MatrixException
     * @throws IPMLException
     */
    public static void check3DShape(Context context, UObjectWithSelect busN, Hashtable<String, ENOLockServicesSelectionData> hashTable, boolean isReserve) throws MatrixException, IPMLException
    {
        // Returns without error unless busN is a 3DShape that is not a relationship and whose
        // PLMEntity.V_usage is "3DPart".
        if(null == busN)
        {
        return;
        }
        
        if(true == busN.isRelationship())
        {
        return;
        }

        if(!busN.is3DShape(context))
        {
        return;
        }

        if(!(busN.getSelectData(context, "attribute[PLMEntity.V_usage]")).equals("3DPart"))
        {
        return;
        }
  
        String shapeParentPID = "";

        // The parent part comes from inScope3DPartParent when that is not blank. Otherwise it
        // comes from the object reached through VPMRepInstance with the direction flag false. If
        // there is no related object, there is nothing to check.
        String parentPartParentPID = busN.inScope3DPartParent();

        if(null != parentPartParentPID && !parentPartParentPID.trim().isEmpty())
        {
            shapeParentPID = parentPartParentPID;
        }
        else
        {
            Map mapResults = busN.getBus().getRelatedObject(
                    context,//context
                    "VPMRepInstance", //relationship pattern
                    false, //to direction
                    new StringList("physicalid"),//object select
                    new StringList() //relationship select
                    );
            if(mapResults == null || mapResults.isEmpty())
            {
                return;
            }
            shapeParentPID = (String)mapResults.get("physicalid");
        }
        
        // hashTable is keyed by physical id. When the parent part is in the selection, the shape's
        // id is added to the parent's cluster set and removed from its own, and the parent is
        // flagged as having a shape. The shape's own id must also be a key. A MatrixException is
        // then always thrown on this path.
        if((hashTable.containsKey(shapeParentPID)))
        {
             // check Shape
             String busNPID = busN.getPhysicalId(context);

             if(null != busNPID && 0 < busNPID.length())
             {
                 hashTable.get(shapeParentPID).setIsPartWithShape(true);

                 hashTable.get(shapeParentPID).getClusterSet().add(busNPID);
                 hashTable.get(busNPID).getClusterSet().remove(busNPID);
             }

             throw new MatrixException();
        }
        else
        {
            // We have an object with no part in the file
            // Set the NLS for the lock and unlock

            String label = busN.getLabel(context);
            // The parent part is not in the selection, so the shape cannot be reserved or
            // unreserved alone. The code follows isReserve, and the message carries the shape's
            // label.
            ArrayList alReqParams = new ArrayList();
            alReqParams.add(label);

            if(isReserve)
            {
                throw new IPMLException (IPMLException.FAILED, IPMLException.FATAL, _PLM_RESERVE_3DSHAPE_OBJECT_,
                                         _PLMServerActionErrors_CATALOG_, null, alReqParams, null, null);
            }
            else
            {
                throw new IPMLException (IPMLException.FAILED, IPMLException.FATAL, _PLM_UNRESERVE_3DSHAPE_OBJECT_,
                                         _PLMServerActionErrors_CATALOG_, null, alReqParams, null, null);
            }
        }
    }    


    /**
     * Every Document throws, with the code chosen by isReserved, so documents never pass this
     * check; null objects and non-documents pass.
     */
    public static void checkDocument(Context context, UObjectWithSelect busN, boolean isReserved) throws MatrixException, IPMLException
    {
        if((null == busN) || (true != busN.isDocument(context)))
            return;

        // The user cannot lock or unlock objects of type Document
        // depending on isReserved
        if(isReserved)
        {
                        throw new IPMLException (IPMLException.FAILED, IPMLException.FATAL, _PLM_RESERVE_DOCUMENT_OBJECT_,
                                         _PLMServerActionErrors_CATALOG_);
        }
        else
        {

                        throw new IPMLException (IPMLException.FAILED, IPMLException.FATAL, _PLM_UNRESERVE_DOCUMENT_OBJECT_,
                                         _PLMServerActionErrors_CATALOG_);
        }

    }  
    


}// eof
