/*
 * Holds a resource's href, type, length and md5 in final fields, and orders resources by length so
 * that sorting puts the largest first.
 */
package com.briviza.services.portfolio.model.vo;

public class Resource implements Comparable<Resource> {
	public final String href;
	public final String type;
	public final int length;
	public final String md5;
	
	public Resource(String href, String type, int length, String md5) {
		this.href = href;
		this.type = type;
		this.length = length;
		this.md5 = md5;
	}

	/**
	 * For lengths 10 vs 5 it returns -1, for 5 vs 5 it returns 0, and for 5 vs 10 it returns 1. A
	 * null argument also yields 1.
	 */
	@Override
	public int compareTo(Resource another) {
		if (another != null && this.length >= another.length) {
			return (this.length > another.length) ? -1 : 0;
		}
		return 1;
	}
}
