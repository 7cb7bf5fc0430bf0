/*
 * Converts objects to and from JSON with one shared Gson instance that adds two rules. DateTime
 * travels as a string through DateTime.fromJson and toStringJson. Anything implementing
 * JsonSerialize is written by its own writeTo. Other types fall to Gson's default handling.
 */
package im.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;
import im.common.time.DateTime;

import java.io.IOException;

import javax.annotation.Nullable;

import org.junit.Test;

public class Json {
	public static class Tests extends TestBase {
		static class Holder {
			@Nullable DateTime when;
			@Nullable JsonSerialize item;
		}

		@Test
		public void testNulls() {
			// Gson leaves out null fields unless serializeNulls is set, so a Holder with both
			// fields null encodes as an empty object.
			assertEquals("{}", encode(new Holder()));
			assertTrue(decode("{\"when\":null}", Holder.class).when == null);
		}
	}

	static private class DateTimeAdaptor extends TypeAdapter<DateTime> {
		@Override
		@Nullable
		public DateTime read(@Nullable JsonReader in) throws IOException {
			// A JSON null has to be consumed with nextNull before returning, or the reader would
			// stay on that token; any other token is read as a string and parsed by
			// DateTime.fromJson.
			if (Ensure.notNull(in).peek() == JsonToken.NULL) { in.nextNull(); return null; }
			return DateTime.fromJson(Ensure.notNull(Ensure.notNull(in).nextString()));
		}
		
		@Override
		public void write(JsonWriter out, @Nullable DateTime value) throws IOException {
			if (value == null) out.nullValue();
			else out.value(value.toStringJson());
		}
	}
	
	static private class DiscoveryBasedSerialization implements TypeAdapterFactory {
		@Override
		@Nullable
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<? super T> rawType = type.getRawType();
			// Matching is by assignability, so every implementor of JsonSerialize gets this
			// serializer; returning null tells Gson to try its next factory.
			if (JsonSerialize.class.isAssignableFrom(rawType)) return new DiscoveryBasedSerializer<T>(gson);
			return null;
		}
	}
	
	static private class DiscoveryBasedSerializer<T> extends TypeAdapter<T> {
		private final TypeAdapter<Object> _general;
		
		public DiscoveryBasedSerializer(Gson gson) {
			_general = Ensure.notNull(gson.getAdapter(Object.class));
		}
		
		@Override
		public T read(@Nullable JsonReader in) throws IOException {
			throw ProgramError.notImplementedYet();
		}
		
		@Override
		public void write(JsonWriter out, @Nullable T value) throws IOException {
			if (value == null) { out.nullValue(); return; }
			// Writing is handed wholly to the value, which must emit exactly one JSON value
			// through the wrapper for the surrounding document to stay valid.
			JsonWriterGood writer = JsonWriterGood.wrapping(out, _general);
			((JsonSerialize) value).writeTo(writer);
		}
	}
	
	static final private Gson _gson = Ensure.notNull(new GsonBuilder()
			.registerTypeAdapterFactory(new DiscoveryBasedSerialization())
			.registerTypeAdapter(DateTime.class, new DateTimeAdaptor())
			.create());

	public static <T> T decode(String jsonString, Class<T> theType) {
		return Ensure.notNull(_gson.fromJson(jsonString, theType));
	}
	
	public static String encode(Object value) {
		return Ensure.notNull(_gson.toJson(value));
	}
}
