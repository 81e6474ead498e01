package com.briviza.services.portfolio.entitlement;

/**
 * Response returned when registering a device.
 */
public class RegisterDeviceResponse 
{
    /**
     * Device id returned by the server.
     */
    public String deviceId = null;
    
    /**
     * Device ticket returned by the server.
     */
    public String deviceTicket = null;
}
