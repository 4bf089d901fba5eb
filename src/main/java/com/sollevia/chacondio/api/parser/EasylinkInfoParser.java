/*
 * Reads the Easylink information "data" object into EasylinkInfo. Four text fields are stored
 * directly, and the nested "limits" object goes to parseLimits, which fills the maximum counts on
 * the same instance.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.EasylinkInfo;

public class EasylinkInfoParser extends AbstractEasylinkParser<EasylinkInfo> {

   @Override protected EasylinkInfo parseData(SimpleJsonReader reader) throws Exception {
      EasylinkInfo res = new EasylinkInfo();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "lang"        : res.locale       = reader.optString(); break;
            case "version"     : res.version      = reader.optString(); break;
            case "builddate"   : res.buildDate    = reader.optString(); break;
            case "productmodel": res.productModel = reader.optString(); break;
            // parseLimits consumes the whole nested object up to its closing brace, so the outer
            // loop resumes cleanly at the next key.
            case "limits": parseLimits(reader, res); break;
            default: reader.skipValue(); break;
         }
      }
      reader.endObject();
      return res;
   }

   private void parseLimits(SimpleJsonReader reader, EasylinkInfo info) throws Exception {
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            // A missing or null limit leaves 0 in place; note that the JSON key MAX_SCENES fills
            // the maxScenarios field.
            case "MAX_ROOMS"    : info.maxRooms = reader.optInt(); break;
            case "MAX_DEVICES"  : info.maxDevices = reader.optInt(); break;
            case "MAX_SCENES"   : info.maxScenarios = reader.optInt(); break;
            case "MAX_CAMERAS"  : info.maxCameras = reader.optInt(); break;
            default: reader.skipValue();
         }
      }
      reader.endObject();
   }

}
