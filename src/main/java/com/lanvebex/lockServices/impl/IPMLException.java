package com.lanvebex.lockServices.impl;

import java.util.List;

/**
 * Class to store IPML status
 *
 */
public class IPMLException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /*IPML - St_Req.Status - Status of Request*/
    public static final int SUCCEEDED = 0;
    public static final int FAILED = 1;
    
    /*IPML - St_Req.Severity - Severity*/
    public static final int NONE    =	0;
    public static final int WARNING =	1;
    public static final int LIMITED =	2;
    public static final int FATAL =	    3;
    
    /**
     * status is SUCCEEDED or FAILED, and severity ranges from NONE to FATAL. CheckServices only
     * raises FAILED with LIMITED or FATAL.
     */
    private final int status;
    private final int severity;
    private final String errorCode;
    private final String errorCatalog;
    private final List<String> requestParams;
    private final List<String> diagnosticParams;
    private final List<String> adviceParams;
    private final String diagnosticDebug;
    
    /**
     * Error creation
     * @param status  status of error
     * @param severity error severity
     * @param errorCode code of error
     * @param errorCatalog error catalog
     */
    public IPMLException(final int status, final int severity, final String errorCode,final String errorCatalog) {
        // The short form leaves all parameter lists and the debug text null, so callers of the
        // getters must handle null.
        super();
        this.status = status;
        this.severity = severity;
        this.errorCode = errorCode;
        this.errorCatalog = errorCatalog;
        this.requestParams = null;
        this.diagnosticParams = null;
        this.adviceParams = null;
        this.diagnosticDebug = null;
    }

    /**
     * Build an error
     * @param status  status of error
     * @param severity error severity
     * @param errorCode code of error
     * @param errorCatalog error catalog
     * @param requestParams params strings
     * @param diagnosticParams diagnostic string
     * @param adviceParams advice string
     * @param diagnosticDebug debug string
     */
    public IPMLException(final int status, final int severity, final String errorCode, final String errorCatalog, final List<String> requestParams, final List<String> diagnosticParams,
			final List<String> adviceParams, final String diagnosticDebug) {
		super();
		this.status = status;
        this.severity = severity;
        this.errorCode = errorCode;
        this.errorCatalog = errorCatalog;
		// The lists are kept as passed, so later changes made by the caller show through
		// getRequestParams and getDiagnosticParams. adviceParams and diagnosticDebug are stored
		// but have no getter.
		this.requestParams = requestParams;
		this.diagnosticParams = diagnosticParams;
		this.adviceParams = adviceParams;
		this.diagnosticDebug = diagnosticDebug;
	}
    
    /**
     * Get error code
     * @return error code
     */
    public String getErrorCode()
    {
        return errorCode;
    }
    
    /**
     * Get error catalog
     * @return error catalog
     */
    public String getErrorCatalog()
    {
        return errorCatalog;
    }

    /**
     * @return the requestParams
     */
    public List<String> getRequestParams() {
        return requestParams;
    }

    /**
     * @return the diagnosticParams
     */
    public List<String> getDiagnosticParams() {
        return diagnosticParams;
    }
}
