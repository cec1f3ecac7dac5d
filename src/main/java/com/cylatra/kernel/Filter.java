/*
 * Generic predicate: accept decides whether an object of the given type passes.
 */
package com.cylatra.kernel;

public interface Filter<Type>{

	boolean accept(Type object);
}
