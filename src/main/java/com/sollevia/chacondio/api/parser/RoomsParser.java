/*
 * Reads a hub reply object and builds a Room for each element of its "rooms" array, in array
 * order. Every other key is skipped.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Room;

import java.util.ArrayList;
import java.util.List;

public class RoomsParser extends AbstractEasylinkParser<List<Room>> {

   /**
    * Only "rooms" is read; if it is missing, an empty list is returned.
    */
   @Override protected List<Room> parseData(SimpleJsonReader reader) throws Exception {
      List<Room> res = new ArrayList<>();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         // A repeated "rooms" key appends the second array after the first.
         if (name.equals("rooms")) {
            reader.beginArray();
            while (reader.hasNext()) {
               // parseRoom consumes the whole element, including its endObject, so hasNext then
               // looks at the next element.
               res.add(parseRoom(reader));
            }
            reader.endArray();
         } else {
            reader.skipValue();
         }
      }
      reader.endObject();
      return res;
   }

   private Room parseRoom(SimpleJsonReader reader) throws Exception {
      Room room = new Room();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            // A missing "rid" or "order" leaves that field at 0.
            case "rid": room.setId(reader.nextInt()); break;
            // setName turns the underscores sent by the hub back into spaces.
            case "name": room.setName(reader.nextString()); break;
            case "order": room.setOrder(reader.nextInt()); break;
            // Skipping unknown values keeps the reader on the next name.
            default: reader.skipValue();
         }
      }
      reader.endObject();
      return room;
   }

}
