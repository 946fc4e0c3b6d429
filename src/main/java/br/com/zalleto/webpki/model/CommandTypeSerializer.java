/*
 * Gson adapter that writes a CommandType as its command string, for example SIGN_PDF as "signPdf",
 * and reads that string back through CommandType.parse.
 */
package br.com.zalleto.webpki.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CommandTypeSerializer implements JsonSerializer<CommandType>, JsonDeserializer<CommandType> {

    @Override
    public JsonElement serialize(CommandType commandType, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(commandType.getCommandString());
    }

    @Override
    public CommandType deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // An unknown string yields a null command instead of a parse error; a JSON value that is
        // not a primitive makes getAsString throw.
        return CommandType.parse(json.getAsString());
    }
}
