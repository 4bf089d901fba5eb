package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Response;

/**
 * Base class for a parser of the Easylink HTTP server data.
 * <p />
 * It will read the "error" code and "message" of the structure, and parse the data in the "data" field.
 * Intended to be subclassed by concrete parsers.
 * Subclass just needs to override the {@link #parseData(SimpleJsonReader)} method to parse the "data" field.
 */
public abstract class AbstractEasylinkParser<T> extends AbstractJsonPullParser<Response<T>> {

   /**
    * Fields may arrive in any order and unknown keys are skipped. A missing "error", "message" or
    * "data" leaves that field at its default value in the returned response.
    */
   @Override protected Response<T> parse(SimpleJsonReader reader) throws Exception {
      Response<T> res = new Response<>();
      reader.beginObject();
      while (reader.hasNext()) {
         String name = reader.nextName();
         switch (name) {
            case "error"  : res.error   = reader.nextInt(); break;
            case "message": res.message = reader.nextString(); break;
            // The subclass must consume exactly the value of "data", or the reader is left out of
            // step for the following keys.
            case "data": res.data = parseData(reader); break;
            default: reader.skipValue();
         }
      }
      reader.endObject();
      return res;
   }
   
   /**
    * Called with the reader positioned at the value of "data"; must read that whole value and
    * nothing more.
    */
   protected abstract T parseData(SimpleJsonReader reader) throws Exception;

}
