/*
 * Decodes a byte stream as UTF-8, wraps it in a SimpleJsonReader and hands it to the subclass's
 * reader-based parse. The reader is closed afterwards, even when parsing throws.
 */
package com.sollevia.chacondio.api.parser;

import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class AbstractJsonPullParser<T> implements Parser<T> {

   @Override public T parse(InputStream is) throws Exception {
      SimpleJsonReader reader = new SimpleJsonReader(new InputStreamReader(is, "UTF-8"));
      try {
         return parse(reader);
      } finally {
         reader.close();
      }
   }

   protected abstract T parse(SimpleJsonReader reader) throws Exception;

}
