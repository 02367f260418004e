/*
 * Converts objects to and from indented JSON bytes with a single configured Jackson ObjectMapper,
 * mapping fields directly rather than through accessors. Both fromBytes overloads end in the
 * offset-and-length form.
 */
package net.brinovan.stacks.core.io;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Serialiser implementation using JSON.
 * <p>
 * Jackson is used as a JSON processor.
 *
 */
public class JsonSerialiser implements Serialiser {

    private final ObjectMapper jsonMapper;

    public JsonSerialiser() {
        jsonMapper = new ObjectMapper();
        jsonMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // This call replaces the NON_NULL setting above; NON_EMPTY omits null values as well as
        // empty strings, collections and maps.
        jsonMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);
        jsonMapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
        // Fields of any visibility are read and written, while getters, is-getters, setters and
        // creators are ignored, so the JSON mirrors the declared fields.
        jsonMapper.setVisibilityChecker(jsonMapper.getSerializationConfig()
                .getDefaultVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
    }

    @Override
    public byte[] toBytes(Object obj) throws JsonGenerationException, JsonMappingException, IOException {
        return jsonMapper.writeValueAsBytes(obj);
    }

    @Override
    public <T> T fromBytes(byte[] data, Class<T> clazz) throws JsonGenerationException, JsonMappingException, IOException {
        return fromBytes(data, 0, data.length, clazz);
    }

    @Override
    public <T> T fromBytes(byte[] data, int offset, int length, Class<T> clazz) throws JsonParseException, JsonMappingException,
            IOException {
        // Reads only data[offset, offset+length); input that does not match clazz raises
        // JsonMappingException or JsonParseException.
        return jsonMapper.readValue(data, offset, length, clazz);
    }
}
