/*
 * Turns the "data" object of an Easylink response into a list of cameras. Only its "cameras" array
 * is read, one Camera is built per array element, and every other key is skipped.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Camera;

import java.util.ArrayList;
import java.util.List;

public class CamerasParser extends AbstractEasylinkParser<List<Camera>> {
   
   @Override protected List<Camera> parseData(SimpleJsonReader reader) throws Exception {
      List<Camera> res = new ArrayList<>();
      // If the "cameras" key is absent, an empty list is returned rather than null.
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         if (name.equals("cameras")) {
            reader.beginArray();
            while (reader.hasNext()) {
               res.add(parseCamera(reader));
            }
            reader.endArray();
         } else {
            reader.skipValue();
         }
      }
      reader.endObject();
      return res;
   }

   private Camera parseCamera(SimpleJsonReader reader) throws Exception {
      Camera camera = new Camera();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            // The id uses nextString, so a JSON null here throws instead of falling back to a
            // default.
            case "id": camera.setId(reader.nextString()); break;
            // For a JSON null, optString() passes null to the model lookup, while the text fields
            // below fall back to an empty string.
            case "type": camera.setModel(Camera.Model.fromId(reader.optString())); break;
            case "user": camera.setUsername(reader.optString("")); break;
            case "pass": camera.setPassword(reader.optString("")); break;
            case "url": camera.setHost(reader.optString("")); break;
            case "port": camera.setPort(reader.optString("")); break;
            case "name": camera.setName(reader.optString("")); break;
            default: reader.skipValue();
         }
      }
      reader.endObject();
      return camera;
   }

}
