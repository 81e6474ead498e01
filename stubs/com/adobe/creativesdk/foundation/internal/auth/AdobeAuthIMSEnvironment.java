/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.internal.auth;

/**
 * Identity service environments.
 */
public enum AdobeAuthIMSEnvironment
{
    AdobeAuthIMSEnvironmentStageUS
}
