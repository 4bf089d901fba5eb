/*
 * Reads a single thermostat from the data object's "thermal" entry, including its receivers and
 * schedule plans. parsePlanificationSlots walks the "plans" array and assigns each inner array a
 * day and a group index. parsePlanificationSlot then writes every entry whose day matches into the
 * slot the thermostat returns for that day and group.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Thermostat;

public class ThermostatParser extends AbstractEasylinkParser<Thermostat> {

   @Override protected Thermostat parseData(SimpleJsonReader reader) throws Exception {
      // Without a "thermal" key, an empty Thermostat is returned rather than null; if the key
      // repeats, the last one wins.
      Thermostat res = new Thermostat();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         if (name.equals("thermal")) {
            res = parseThermostat(reader);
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
            case "type": thermostat.setType(Thermostat.Type.fromValue(reader.nextInt())); break;
            case "sensor": thermostat.setSensor(reader.nextString()); break;
            case "delay": thermostat.setDelay(reader.nextInt()); break;
            case "adjust": thermostat.setAdjust(reader.nextDouble()); break;
            case "receivers":
               reader.beginArray();
               while (reader.hasNext()) {
                  thermostat.addReceiver(reader.nextString());
               }
               reader.endArray();
               break;
            case "plans":
               parsePlanificationSlots(reader, thermostat); break;
            default: reader.skipValue();
         }
      }
      reader.endObject();
      return thermostat;
   }

   private void parsePlanificationSlots(SimpleJsonReader reader, Thermostat thermostat) throws Exception {
      int day = 0;
      int group = 0;
      reader.beginArray();
      while (reader.hasNext()) {
         parsePlanificationSlot(reader, thermostat, day, group);
         // Inner arrays are grouped NB_PLANIFICATION_GROUP per day. With a count of 2, arrays 0
         // and 1 go to day 0 (groups 0 and 1), and array 2 starts day 1 at group 0.
         if (++group >= Thermostat.NB_PLANIFICATION_GROUP) {
            group = 0;
            day++;
         }
      }
      reader.endArray();
   }

   /**
    * Each inner array is expected to be a flat list of [day, time, value] triples. If an entry's
    * day differs from the expected day, its time and value are skipped.
    */
   private void parsePlanificationSlot(SimpleJsonReader reader, Thermostat thermostat, int day, int group) throws Exception {
      reader.beginArray();
      while (reader.hasNext()) {
         // The slot is looked up with the same day and group on every iteration, so each matching
         // triple writes to that same slot.
         Thermostat.PlanificationSlot slot = thermostat.getPlanificationSlot(day, group);
         // The inner array must hold complete triples; a leftover element at the end makes the
         // following read or skip fail at the array's end.
         int slotDay = reader.nextInt();
         if (slotDay == day) {
            slot.setTime(reader.nextString());
            slot.setValue(reader.nextInt());
         } else {
            // Two skips discard the time and value of a triple that belongs to another day,
            // keeping the reader aligned on the next triple's day.
            reader.skipValue();
            reader.skipValue();
         }
      }
      reader.endArray();
   }
   
}
