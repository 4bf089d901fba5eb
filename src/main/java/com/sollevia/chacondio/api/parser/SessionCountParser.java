/*
 * Returns the data object's "session_count" as an Integer, or 0 when that key is absent; other
 * keys are skipped.
 */
package com.sollevia.chacondio.api.parser;

public class SessionCountParser extends AbstractEasylinkParser<Integer> {

   @Override protected Integer parseData(SimpleJsonReader reader) throws Exception {
      int count = 0;
      reader.beginObject();
      while (reader.hasNext()) {
         if (reader.nextName().equals("session_count")) {
            count = reader.nextInt();
         } else {
            reader.skipValue();
         }
      }
      reader.endObject();
      return count;
   }

}
