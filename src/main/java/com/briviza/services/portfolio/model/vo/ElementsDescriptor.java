/*
 * Pairs a total item count with a list of content descriptors, both null until set.
 */
package com.briviza.services.portfolio.model.vo;

import java.util.List;

public class ElementsDescriptor extends EntityDescriptor {
	
	public Integer totalNumberOfItems = null;
	public List<ContentDescriptor> elements = null;
}
