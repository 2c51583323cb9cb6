/*
 * Builds a JsonMapper; configure gives the readable form (indented) used for display.
 */
package json;

import com.google.gson.GsonBuilder;

public class JsonMapperBuilder {

    private final GsonBuilder builder = new GsonBuilder();

    public JsonMapperBuilder configure() {
        builder.setPrettyPrinting();
        return this;
    }

    public JsonMapper build() {
        return new JsonMapper(builder.create());
    }
}
