/*
 * Pulls the "rfbuf" string out of the data object and converts it with RFBuffer.fromRawBuffer;
 * every other key is skipped.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.RFBuffer;

public class RFBufferParser extends AbstractEasylinkParser<RFBuffer> {

   @Override protected RFBuffer parseData(SimpleJsonReader reader) throws Exception {
      String rawBuffer = null;
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         if ("rfbuf".equals(name)) {
            rawBuffer = reader.optString();
         } else {
            reader.skipValue();
         }
      }
      reader.endObject();
      // rawBuffer is still null when "rfbuf" is absent or JSON null, and that null is passed on
      // unchanged.
      return RFBuffer.fromRawBuffer(rawBuffer);
   }

}
