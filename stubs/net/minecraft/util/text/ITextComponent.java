// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.util.text;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/** A chat text component: its own text followed by sibling components. */
public interface ITextComponent {

    /** The plain text of this component and all its siblings. */
    String func_150260_c();

    /** Parses chat components from their JSON form. */
    class Serializer {

        private static final Gson GSON = new Gson();

        /**
         * Parses strict JSON: a string, an object with "text" and an optional non-empty "extra"
         * array, or a non-empty array whose first element is the component and the rest its
         * siblings. Anything else throws a {@link JsonParseException}.
         */
        public static ITextComponent func_150699_a(String json) {
            JsonElement element;
            try {
                JsonReader reader = new JsonReader(new StringReader(json));
                reader.setStrictness(Strictness.LEGACY_STRICT);
                element = GSON.getAdapter(JsonElement.class).read(reader);
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw new JsonParseException("Trailing data after the component: " + json);
                }
            } catch (IOException e) {
                throw new JsonParseException("Malformed component JSON: " + json, e);
            }
            return parse(element);
        }

        private static ITextComponent parse(JsonElement element) {
            if (element != null && element.isJsonPrimitive()) {
                return new Text(element.getAsString());
            }
            if (element != null && element.isJsonObject()) {
                JsonObject obj = element.getAsJsonObject();
                if (!obj.has("text") || !obj.get("text").isJsonPrimitive()) {
                    throw new JsonParseException("Don't know how to turn " + element + " into a Component");
                }
                Text text = new Text(obj.get("text").getAsString());
                if (obj.has("extra")) {
                    JsonArray extra = obj.get("extra").isJsonArray() ? obj.getAsJsonArray("extra") : null;
                    if (extra == null || extra.size() == 0) {
                        throw new JsonParseException("Unexpected empty array of components");
                    }
                    for (JsonElement e : extra) {
                        text.siblings.add(parse(e));
                    }
                }
                return text;
            }
            if (element != null && element.isJsonArray() && element.getAsJsonArray().size() > 0) {
                JsonArray array = element.getAsJsonArray();
                Text first = (Text) parse(array.get(0));
                for (int i = 1; i < array.size(); i++) {
                    first.siblings.add(parse(array.get(i)));
                }
                return first;
            }
            throw new JsonParseException("Don't know how to turn " + element + " into a Component");
        }
    }

    /** The component kind the serializer builds. */
    final class Text implements ITextComponent {

        private final String text;
        private final List<ITextComponent> siblings = new ArrayList<>();

        public Text(String text) {
            this.text = text;
        }

        @Override
        public String func_150260_c() {
            StringBuilder sb = new StringBuilder(text);
            for (ITextComponent sibling : siblings) {
                sb.append(sibling.func_150260_c());
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return func_150260_c();
        }
    }
}
