/*
 * Returns the data object's "success" flag, or false when it is missing; a non-boolean value makes
 * nextBoolean throw.
 */
package com.sollevia.chacondio.api.parser;

public class SuccessParser extends AbstractEasylinkParser<Boolean> {

   @Override protected Boolean parseData(SimpleJsonReader reader) throws Exception {
      boolean res = false;
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         if (name.equals("success")) {
            res = reader.nextBoolean();
         } else {
            reader.skipValue();
         }
      }
      reader.endObject();
      return res;
   }

}
