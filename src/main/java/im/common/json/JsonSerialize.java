/*
 * Lets a type write its own JSON when Json.encode meets it.
 */
package im.common.json;

public interface JsonSerialize {
	void writeTo(JsonWriterGood writer);
}
