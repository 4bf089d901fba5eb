/*
 * Contract for turning a response body stream into a typed result.
 */
package com.sollevia.chacondio.api.parser;

import java.io.InputStream;

public interface Parser<T> {

   public T parse(InputStream is) throws Exception;

}
