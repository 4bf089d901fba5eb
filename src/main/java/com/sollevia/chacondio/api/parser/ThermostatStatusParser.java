/*
 * Collects a thermostat status from the data object into a builder. It reads "workmode" at the top
 * level and the nested "status" object's fields through parseStatus. The ThermostatStatus is built
 * only after all keys are read, so key order does not matter.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.ThermostatStatus;

public class ThermostatStatusParser extends AbstractEasylinkParser<ThermostatStatus> {

   @Override protected ThermostatStatus parseData(SimpleJsonReader reader) throws Exception {
      ThermostatStatus.ThermostatStatusBuilder builder = new ThermostatStatus.ThermostatStatusBuilder();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "workmode": builder.setWorkMode(ThermostatStatus.WorkMode.fromValue(reader.nextInt())); break;
            case "status": parseStatus(reader, builder); break;
            default: reader.skipValue(); break;
         }
      }
      reader.endObject();
      // build is called even when no recognised key was present.
      return builder.build();
   }

   private void parseStatus(SimpleJsonReader reader, ThermostatStatus.ThermostatStatusBuilder builder) throws Exception {
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "id": builder.setId(reader.nextInt()); break;
            case "mode": builder.setMode(ThermostatStatus.Mode.fromValue(reader.nextInt())); break;
            case "state": builder.setState(ThermostatStatus.State.fromValue(reader.nextInt())); break;
            // Temperatures are read as double and narrowed to float, so precision beyond float is
            // lost; for example, 21.3 is stored as the nearest float value.
            case "t_target": builder.setTargetTemperature((float)reader.nextDouble()); break;
            case "t_sensor": builder.setSensorTemperature((float)reader.nextDouble()); break;
            case "m_timeout": builder.setTimeout(reader.nextInt()); break;
            case "m_delay": builder.setDelay(reader.nextInt()); break;
            default: reader.skipValue(); break;
         }
      }
      reader.endObject();
   }

}
