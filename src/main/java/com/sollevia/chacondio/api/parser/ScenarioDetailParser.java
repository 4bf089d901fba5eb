/*
 * Builds a ScenarioDetail from a data object that holds a "scene" object and an "actions" array.
 * Scene fields are read by parseScenario, while parseActions and parseAction collect the actions
 * into a separate list. That list is attached to the scenario only after the whole object has been
 * read, so the two keys may appear in either order.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.ScenarioDetail;

import java.util.ArrayList;
import java.util.List;

public class ScenarioDetailParser extends AbstractEasylinkParser<ScenarioDetail> {

   @Override protected ScenarioDetail parseData(SimpleJsonReader reader) throws Exception {
      // This stays null if no "scene" key appears; any parsed actions are then discarded and null
      // is returned.
      ScenarioDetail res = null;
      List<ScenarioDetail.Action> actions = new ArrayList<>();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         if (name.equals("scene")) {
            res = parseScenario(reader);
         } else if (name.equals("actions")) {
            parseActions(reader, actions);
         } else {
            reader.skipValue();
         }
      }
      reader.endObject();
      if (res != null) {
         res.addAllActions(actions);
      }
      return res;
   }

   private ScenarioDetail parseScenario(SimpleJsonReader reader) throws Exception {
      ScenarioDetail scenario = new ScenarioDetail();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "sid": scenario.setId(reader.nextInt()); break;
            // The flags en, tg and em arrive as integers, and only 1 counts as true, so both 0 and
            // 2 give false.
            case "en": scenario.setPlanningEnabled(reader.nextInt() == 1); break;
            case "name": scenario.setName(reader.nextString()); break;
            case "day": scenario.parseDays(reader.nextString()); break;
            case "hr": scenario.setHour(reader.nextInt()); break;
            case "mt": scenario.setMinute(reader.nextInt()); break;
            case "tg": scenario.setTimeEnabled(reader.nextInt() == 1); break;
            // The raw int for tp and the raw strings for day and dt are passed unchanged to the
            // model, which decodes them.
            case "tp": scenario.setWeather(ScenarioDetail.Weather.fromId(reader.nextInt())); break;
            case "em": scenario.setEmailNotification(reader.nextInt() == 1); break;
            case "dt": scenario.parseWeatherValues(reader.nextString()); break;
            default: reader.skipValue();
         }
      }
      reader.endObject();
      return scenario;
   }

   private void parseActions(SimpleJsonReader reader, List<ScenarioDetail.Action> actions) throws Exception {
      reader.beginArray();
      while (reader.hasNext()) {
         actions.add(parseAction(reader));
      }
      reader.endArray();
   }

   private ScenarioDetail.Action parseAction(SimpleJsonReader reader) throws Exception {
      ScenarioDetail.Action action = new ScenarioDetail.Action();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "devid": action.setDeviceId(reader.nextString()); break;
            // The opcode is narrowed to a byte before lookup, so values above 127 wrap around; for
            // example, 200 becomes -56.
            case "action": action.setCommand(Device.Command.fromOpCode((byte) reader.nextInt())); break;
            default: reader.skipValue(); break;
         }
      }
      reader.endObject();
      return action;
   }

}
