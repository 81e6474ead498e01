package com.briviza.services.portfolio.persistence;

import java.sql.SQLException;

/**
 * Interface defining a persistent object
 *  
 */
public interface Persistent {
	/**
	 * If shouldPostConstruct is true postConstruct() would be called immediately post construction.
	 */
	boolean shouldPostConstruct();
	
	/**
	 * The method postConstruct() would be called immediately post construction if shouldPostConstruct returned true.
	 */
	void postConstruct();
	
	/**
	 * persist the changes into DB.
	 */
	void persist() throws SQLException;
}
