package com.sollevia.chacondio.api.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;

/**
 * Extends the GSON JsonReader class with simple methods for reading primitive types with optional values.
 */
public class SimpleJsonReader extends JsonReader {

   public SimpleJsonReader(Reader in) {
      super(in);
   }

   /**
    * Returns the next {@link Boolean}, assuming the false state if the next element is a {@code null}. This method
    * is intended for use when the JSON field is known to be a boolean or {@code null} value.
    *
    * @throws IOException if the next token in the stream is not a boolean nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public boolean optBoolean() throws IOException {
      return optBoolean(false);
   }

   /**
    * Returns the next {@link Boolean}, returning the default value if the next element is a {@code null}. This method
    * is intended for use when the JSON field is known to be a boolean or {@code null} value.

    * @throws IOException if the next token in the stream is not a boolean nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public boolean optBoolean(boolean defValue) throws IOException {
      // For null, skipValue consumes the token so the reader moves past it. Any other token type
      // throws from the next* call.
      if (peek() != JsonToken.NULL) return super.nextBoolean();
      else skipValue();
      return defValue;
   }

   /**
    * Returns the next {@link Double}, assuming 0 if the next element is a {@code null}. This method is intended for
    * use when the JSON field is known to be a double or {@code null} value.

    * @throws IOException if the next token in the stream is not a double nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public double optDouble() throws IOException {
      return optDouble(0);
   }

   /**
    * Returns the next {@link Double}, returning the default value if the next element is a {@code null}. This method
    * is intended for use when the JSON field is known to be a double or {@code null} value.

    * @throws IOException if the next token in the stream is not a double nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public double optDouble(double defValue) throws IOException {
      if (peek() != JsonToken.NULL) return super.nextDouble();
      else skipValue();
      return defValue;
   }

   /**
    * Returns the next {@link Integer}, assuming 0 if the next element is a {@code null}. This method is intended for
    * use when the JSON field is known to be an integer or {@code null} value.

    * @throws IOException if the next token in the stream is not a integer nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public int optInt() throws IOException {
      return optInt(0);
   }

   /**
    * Returns the next {@link Integer}, returning the default value if the next element is a {@code null}. This method
    * is intended for use when the JSON field is known to be an integer or {@code null} value.

    * @throws IOException if the next token in the stream is not an integer nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public int optInt(int defValue) throws IOException {
      if (peek() != JsonToken.NULL) return super.nextInt();
      else skipValue();
      return defValue;
   }

   /**
    * Returns the next {@link Long}, assuming 0 if the next element is a {@code null}. This method is intended for
    * use when the JSON field is known to be a long or {@code null} value.
    *
    * @throws IOException if the next token in the stream is not a long nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public long optLong() throws IOException {
      return optLong(0);
   }

   /**
    * Returns the next {@link Long}, returning the default value if the next element is a {@code null}. This method
    * is intended for use when the JSON field is known to be an integer or {@code null} value.

    * @throws IOException if the next token in the stream is not a long nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public long optLong(long defValue) throws IOException {
      if (peek() != JsonToken.NULL) return super.nextLong();
      else skipValue();
      return defValue;
   }

   /**
    * Returns the next {@link String}, assuming {@code null} if the next element is a {@code null}.
    * If NULL was found the position will move to the next token.
    *
    * @throws IOException if the next token in the stream is not a string nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public String optString() throws IOException {
      return optString(null);
   }

   /**
    * Returns the next {@link String}, returning the default value if the next element is a {@code null}. This method
    * is intended for use when the JSON field is known to be a String or {@code null} value.

    * @throws IOException if the next token in the stream is not a string nor a null; if this reader is closed;
    *     or if JSON is malformed.
    */
   public String optString(String defValue) throws IOException {
      if (peek() != JsonToken.NULL) return super.nextString();
      else skipValue();
      return defValue;
   }
   
   /**
    * Must be called inside an object. It consumes the remaining name/value pairs but not the
    * closing brace, so endObject is still needed.
    */
   public void skipAll() throws IOException {
      while (hasNext()) {
         nextName();
         skipValue();
      }
   }

}
