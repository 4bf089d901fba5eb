/*
 * Discards the "data" value whatever its shape and always returns null.
 */
package com.sollevia.chacondio.api.parser;

public class NoDataParser extends AbstractEasylinkParser<Void> {

   @Override protected Void parseData(SimpleJsonReader reader) throws Exception {
      reader.skipValue();
      return null;
   }

}
