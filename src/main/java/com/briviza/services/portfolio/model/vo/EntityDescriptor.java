package com.briviza.services.portfolio.model.vo;

import java.util.Date;
import java.util.Map;

/**
 * Base of all descriptors. isShell starts null like the other objects, while isSideloaded is
 * primitive and starts false.
 */
public abstract class EntityDescriptor {
	// if the entity is a shell
	public Boolean isShell;
	// self link of the entity
	public String selfHref = null;
	// id of the entity
	public String entityId = null;
	// name of the entity
	public String name = null;
	// version of the entity
	public String version = null;
	// publication date of the entity
	public Date published = null;
	// creation date of the entity
	public Date created = null;
	// modification date of the entity
	public Date modified = null;
	// publication id linked to this entity
	public String publicationId = null;
	// remote link from where this entity was downloaded
	public String url = null;
	// structured links from the descriptor
	public Map<String, LinkDescriptor> links = null;
	// edge auth token associated for this entity
	public String edgeAuthToken = null;
	//start timestamp associated to the token (long)
	public Long edgeAuthTokenTimestamp = null;
	// expiration timestamp of the token (long)
	public Long edgeAuthTokenExpiration = null;
	// duration of the token (long)
	public Long edgeAuthTokenDuration = null;
	// scope of the token
	public String edgeAuthTokenScope = null;
	public boolean isSideloaded = false;
}
