/*
 * Gives every stored model an id through getId; clone copies through Object.clone and turns the
 * exception it cannot throw into an AssertionError.
 */
package com.bi.giantlm.content.model;

/**
 * Base of the stored models; clone() is shallow, which is enough since Media is immutable.
 */
public abstract class Model implements Cloneable {
	public abstract String getId();
	
	@Override
	public Model clone() {
		try {
			return (Model) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
