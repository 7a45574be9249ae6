/*
 * Holds one selected object with a part-with-shape flag and a cluster set of identifiers; when
 * asked, the constructor seeds the set with the object's id, or its physical id if that lookup
 * fails or yields null.
 */
package com.lanvebex.lockServices.rest.v1;

import com.lanvebex.basicServicesClasses.UObjectWithSelect;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.StringList;

public final class ENOLockServicesSelectionData {

/************************************************************************/
/** Data **/
/************************************************************************/
  private UObjectWithSelect m_selectObject;
  private boolean m_isPartWithShape;
  /**
   * getClusterSet hands out this same list, so changes callers make to it show here.
   */
  private StringList m_clusterSet;


public ENOLockServicesSelectionData( Context context, UObjectWithSelect object, boolean addToClusterSet )
{
  m_selectObject = object;
  m_isPartWithShape = false;
  m_clusterSet = new StringList();

  if( addToClusterSet )
  {
    // retrieve the identifier, falling back to the physical id
    String id = null;
    try
    {
      id = m_selectObject.getId(context);
    }
    catch( FrameworkException e)
    {
      // The exception is printed and dropped, leaving id null so the physical id is tried next.
      e.printStackTrace();
    }

    if (id == null)
    {
       id = m_selectObject.getPhysicalId(context);
    }

    // With both lookups null the set stays empty rather than holding a null.
    if( id != null )
    {
      // insert identifier into cluster set
      m_clusterSet.add( id );
    } // if
  } // if..
} // ENOLockServicesSelectionData

public UObjectWithSelect getSelectObject()
{
  return m_selectObject;

} // getSelectObject


/**
 * The cluster set is not updated and keeps the previous object's identifier.
 */
public void setSelectObject( UObjectWithSelect val )
{
  m_selectObject = val;

} // setSelectObject

public boolean getIsPartWithShape()
{
  return m_isPartWithShape;

} // getIsPartWithShape


public void setIsPartWithShape( boolean val )
{
  m_isPartWithShape = val;

} // setIsPartWithShape


public StringList getClusterSet()
{
  return m_clusterSet;

} // getClusterSet


} // ENOLockServicesSelectionData
