package com.g.paymeter;

/**
 *  A PayMeterAgent implements one API request.  These are the requests it
 *  supports; it doesn't do a generalized HTTP interface.
 */
public enum AgentAction
{
    /** Agent verifies that a specific content requested is authorized. */
    PMAgent_Authorize,

    /** Agent verifies that the credentials provided are valid. */
    PMAgent_Login
 }
