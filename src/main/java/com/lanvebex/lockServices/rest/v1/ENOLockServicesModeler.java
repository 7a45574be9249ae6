package com.lanvebex.lockServices.rest.v1;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Entry point for REST services
 */
@ApplicationPath("/resources/v1/collabServices/reservation")
public class ENOLockServicesModeler extends ModelerBase {
   /**
     * Gets the RESTful reservation services.
     * @return <code>Class<?></code> array of Services
     */
    @Override
	public Class<?>[] getServices() {
    	// Only ENOLockServicesRest is published under this path; other resource classes must be
    	// listed here.
    	return new Class[] { ENOLockServicesRest.class };
	}
}
