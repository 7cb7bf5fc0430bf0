package im.common.json;

public abstract interface JsonSerialize {
	void writeTo(JsonWriterGood writer);
}
