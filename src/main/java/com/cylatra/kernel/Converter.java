/*
 * Generic single-method conversion from a request value to a result value.
 */
package com.cylatra.kernel;

public interface Converter<Request,Return> {

	Return convert(Request what);
}
