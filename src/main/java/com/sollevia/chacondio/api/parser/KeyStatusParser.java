/*
 * Reports whether the data object's "keypressed" flag is true. A missing flag yields false, and a
 * JSON null there makes nextBoolean throw.
 */
package com.sollevia.chacondio.api.parser;

public class KeyStatusParser extends AbstractEasylinkParser<Boolean> {

   @Override protected Boolean parseData(SimpleJsonReader reader) throws Exception {
      //TODO difference between no data and false
      boolean res = false;
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         if (name.equals("keypressed")) {
            res = reader.nextBoolean();
         } else {
            reader.skipValue();
         }
      }
      reader.endObject();
      return res;
   }

}
