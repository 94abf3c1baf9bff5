// Stand-in for io.victoralbertos.jolyglot.JacksonSpeaker (Jolyglot), which is not served here:
// the JSON (de)serializer the ReactiveCache stand-in writes its entries with, through Jackson.
package io.victoralbertos.jolyglot;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public class JacksonSpeaker {

    private final ObjectMapper mapper;

    public JacksonSpeaker(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public JacksonSpeaker() {
        this(new ObjectMapper());
    }

    public void toJson(Object value, File file) throws IOException {
        mapper.writeValue(file, value);
    }

    public <T> T fromJson(File file, Class<T> type) throws IOException {
        return mapper.readValue(file, type);
    }

    public <T> T convert(Object value, Class<T> type) {
        return mapper.convertValue(value, type);
    }
}
