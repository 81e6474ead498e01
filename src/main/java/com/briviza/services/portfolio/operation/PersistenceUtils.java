/*
 * An empty injectable singleton with no state or methods of its own.
 */
package com.briviza.services.portfolio.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{
    @Inject public PersistenceUtils()
    {
    }
    
}
