/*
 * Reads the "data" object of a date/time response into a DateTime. Each recognised field goes
 * through an opt* method, so a JSON null stores 0, null or false instead of throwing.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.DateTime;

public class DateTimeParser extends AbstractEasylinkParser<DateTime> {

   @Override protected DateTime parseData(SimpleJsonReader reader) throws Exception {
      reader.beginObject();
      DateTime res = new DateTime();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "timestamp": res.timestampInSeconds = reader.optLong(); break;
            case "timezone":  res.timeZone = reader.optString(); break;
            case "tzoffset":  res.timeZoneOffset = reader.optInt(); break;
            case "auitime":   res.autoUpdateTime = reader.optBoolean(); break;
            default: reader.skipValue(); break;
         }
      }
      reader.endObject();
      return res;
   }

}
