/*
 * Returns the value of the first key in the data object, or null if the object is empty or that
 * value is null.
 */
package com.sollevia.chacondio.api.parser;

public class OneItemConfigParser extends AbstractEasylinkParser<String> {

   @Override protected String parseData(SimpleJsonReader reader) throws Exception {
      String value = null;
      reader.beginObject();
      if (reader.hasNext()) {
         reader.nextName();
         value = reader.optString();
      }
      // skipAll drains the remaining entries so that endObject finds the closing brace.
      reader.skipAll();
      reader.endObject();
      return value;
   }

}
