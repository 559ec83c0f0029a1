/*
 * Deserializes JSON with a plain Gson instance, then walks the JSON tree alongside the built
 * object to require every key named by a field's SerializedName unless that field is marked
 * Optional. checker dispatches on element kind and checkJsonObject verifies keys, then recurses
 * into each required field's value. A missing key throws RuntimeException.
 */
package ta.entities.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ta.annotations.Optional;

public class AnnotatedDeserializer<T> implements JsonDeserializer<T> {

	public void checkJsonObject(JsonObject jsonObject, Object pojo) {
		Field[] fields = pojo.getClass().getDeclaredFields();
		Set<String> actualKeys = jsonObject.keySet();

		// Only the class's own declared fields are examined, so inherited fields go unchecked; two
		// fields with the same serialized name make toMap throw IllegalStateException.
		Map<String, Field> requiredFields = Arrays.stream(fields)
				.filter(f -> f.getAnnotation(Optional.class) == null)
				.filter(f -> f.getAnnotation(SerializedName.class) != null)
				.collect(Collectors.toMap(f -> f.getAnnotation(SerializedName.class).value(), f -> f));

		// All keys at this level are checked before any recursion, so a missing key here is
		// reported before nested ones.
		for (Map.Entry<String, Field> requiredFieldEntry : requiredFields.entrySet()) {
			if (!actualKeys.contains(requiredFieldEntry.getKey())) {
				throw new RuntimeException("Field " + requiredFieldEntry.getKey() + " is missing");
			}
		}

		for (Map.Entry<String, Field> requiredFieldEntry : requiredFields.entrySet()) {
			Object child;
			try {
				requiredFieldEntry.getValue().setAccessible(true);
				child = requiredFieldEntry.getValue().get(pojo);
				requiredFieldEntry.getValue().setAccessible(false);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e.getMessage());
			}
			checker(jsonObject.get(requiredFieldEntry.getKey()), child);
		}
	}

	public void checker(JsonElement je, Object object) {
		if (je.isJsonNull() || je.isJsonPrimitive()) {
			return;
		} else if (je.isJsonArray()) {
			// JSON array items are paired with List elements by position.
			List<Object> pojos = (List<Object>) object;
			JsonArray objs = je.getAsJsonArray();
			for (int i = 0; i < objs.size(); i++) {
				checker(objs.get(i), pojos.get(i));
			}
		} else if (je.isJsonObject()) {
			checkJsonObject(je.getAsJsonObject(), object);
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public T deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		// A fresh Gson, which has no adapters registered, builds the object; checker then
		// validates it against the same tree.
		T pojo = (T) new Gson().fromJson(je, type);
		checker(je, pojo);
		return pojo;
	}

}
