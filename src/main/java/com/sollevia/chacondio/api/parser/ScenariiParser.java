package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Scenario;

import java.util.ArrayList;
import java.util.List;

public class ScenariiParser extends AbstractEasylinkParser<List<Scenario>> {

   /**
    * Only "scenes" is read; if it is missing, an empty list is returned.
    */
   @Override protected List<Scenario> parseData(SimpleJsonReader reader) throws Exception {
      List<Scenario> res = new ArrayList<>();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         // A second "scenes" member would add its scenarios to the same list.
         if (name.equals("scenes")) {
            reader.beginArray();
            while (reader.hasNext()) {
               res.add(parseScenario(reader));
            }
            reader.endArray();
         } else {
            // Other members are skipped whole, so unknown fields in the reply leave the reader on
            // the next name.
            reader.skipValue();
         }
      }
      reader.endObject();
      return res;
   }

   /**
    * "en" is an int where only 1 means the planning is enabled. A null name throws in setName.
    */
   private Scenario parseScenario(SimpleJsonReader reader) throws Exception {
      Scenario scenario = new Scenario();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "sid": scenario.setId(reader.nextInt()); break;
            case "en": scenario.setPlanningEnabled(reader.nextInt() == 1); break;
            case "name": scenario.setName(reader.nextString()); break;
            // Skipping unknown keys keeps the reader aligned on the next name, so new fields from
            // the hub do not break parsing.
            default: reader.skipValue();
         }
      }
      reader.endObject();
      return scenario;
   }

}
