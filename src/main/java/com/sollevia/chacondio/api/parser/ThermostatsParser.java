/*
 * Reads the data object's "thermals" array into a list of Thermostat objects, one per element.
 * Each element supplies an id, name, type, sensor and receivers, and other keys at both levels are
 * skipped. An absent array yields an empty list.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Thermostat;

import java.util.ArrayList;
import java.util.List;

public class ThermostatsParser extends AbstractEasylinkParser<List<Thermostat>> {

   @Override protected List<Thermostat> parseData(SimpleJsonReader reader) throws Exception {
      List<Thermostat> res = new ArrayList<>();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         if (name.equals("thermals")) {
            reader.beginArray();
            while (reader.hasNext()) {
               res.add(parseThermostat(reader));
            }
            reader.endArray();
         } else {
            reader.skipValue();
         }
      }
      reader.endObject();
      return res;
   }

   private Thermostat parseThermostat(SimpleJsonReader reader) throws Exception {
      Thermostat thermostat = new Thermostat();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "id": thermostat.setId(reader.nextInt()); break;
            case "name": thermostat.setName(reader.nextString()); break;
            // Unlike ThermostatParser, this parser skips the delay, adjust and plans keys, so
            // those stay at the Thermostat defaults.
            case "type": thermostat.setType(Thermostat.Type.fromValue(reader.nextInt())); break;
            case "sensor": thermostat.setSensor(reader.nextString()); break;
            // Receivers must be a JSON array of strings, and each entry is appended in the order
            // given.
            case "receivers":
               reader.beginArray();
               while (reader.hasNext()) {
                  thermostat.addReceiver(reader.nextString());
               }
               reader.endArray();
               break;
            default: reader.skipValue();
         }
      }
      reader.endObject();
      return thermostat;
   }
   
}
