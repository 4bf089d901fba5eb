/*
 * Reads a device config "data" object: "devid" sets the device id, and any other key that
 * Command.fromValue recognises becomes the command, with its string value stored as the values.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.DeviceConfig;

public class DeviceConfigParser extends AbstractEasylinkParser<DeviceConfig> {

   @Override protected DeviceConfig parseData(SimpleJsonReader reader) throws Exception {
      reader.beginObject();
      DeviceConfig res = new DeviceConfig();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "devid": res.setDeviceId(reader.nextString()); break;
            default:
               DeviceConfig.Command cmd = DeviceConfig.Command.fromValue(name);
               if (cmd != null) {
                  // Each matching key overwrites the command and values, so if several command
                  // keys appear, the last one read wins.
                  res.setCommand(cmd);
                  res.setValues(reader.nextString());
               } else {
                  reader.skipValue();
               }
         }
      }
      reader.endObject();
      return res;
   }

}
