/*
 * Extracts devices from the "devices" string of the data object. The string packs a header row and
 * data rows separated by "|", with comma-separated cells; one Device is built per row and the list
 * is returned sorted.
 */
package com.sollevia.chacondio.api.parser;

import android.text.TextUtils;

import com.sollevia.chacondio.api.model.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevicesParser extends AbstractEasylinkParser<List<Device>> {
   
   @Override protected List<Device> parseData(SimpleJsonReader reader) throws Exception {
      List<Device> devices = new ArrayList<>();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         // Only interested in "devices"
         if ("devices".equals(name)) {
            // For example, "xxxxid,name|1,a|2,b" splits into the header and two rows, and the
            // header yields the columns id and name.
            String[] ds = reader.nextString().split("\\|");
            // The first row is a header.
            if (ds.length > 1) {
               // Get the column names. Ignore first 4 characters.
               String[] columns = ds[0].substring(4, ds[0].length()).split(",");
               for (int i = 1; i < ds.length; i++) {
                  if (TextUtils.isEmpty(ds[i]))
                     continue; // Sometimes there appear empty rows
                  // Each row's cells are matched to the header columns by Device.fromString, and
                  // rows it rejects with null are dropped.
                  Device device = Device.fromString(columns, ds[i].split(","));
                  if (device != null) {
                     devices.add(device);
                  }
               }
            } 
         } else {
            reader.skipValue();
         }
      }
      reader.endObject();
      // The list is ordered by Device's natural ordering, whatever order the rows arrived in.
      Collections.sort(devices);
      return devices;
   }
   
}
