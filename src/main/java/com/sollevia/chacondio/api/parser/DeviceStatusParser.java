/*
 * Reads a device status "data" object into a DeviceStatus. The "devid" and "status" fields must be
 * strings, while temp, last_update and active accept JSON null and then store 0, 0 or false.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.DeviceStatus;

public class DeviceStatusParser extends AbstractEasylinkParser<DeviceStatus> {

   @Override protected DeviceStatus parseData(SimpleJsonReader reader) throws Exception {
      reader.beginObject();
      DeviceStatus res = new DeviceStatus();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "devid": res.setDeviceId(reader.nextString()); break;
            case "status": res.setStatus(reader.nextString()); break;
            case "temp": res.setDouble(reader.optDouble()); break;
            case "last_update": res.setLong(reader.optLong()); break;
            case "active": res.setBoolean(reader.optBoolean()); break;
            default: reader.skipValue(); break;
         }
      }
      reader.endObject();
      return res;
   }

}
