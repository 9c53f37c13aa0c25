/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A configuration is a JSON object held as an ordered map; fromJSON and toJSON convert it with
 * Jackson, so what is read in is written back unchanged.
 */
package org.apache.manifoldcf.core.interfaces;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    private Map<String, Object> map = new LinkedHashMap<>();

    public void fromJSON(final String json) throws ManifoldCFException {
        try {
            LinkedHashMap<String, Object> parsed = MAPPER.readValue(json, MAP_TYPE);
            map = parsed != null ? parsed : new LinkedHashMap<>();
        } catch (IOException e) {
            throw new ManifoldCFException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    public String toJSON() throws ManifoldCFException {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (IOException e) {
            throw new ManifoldCFException("Could not write JSON: " + e.getMessage(), e);
        }
    }

    /**
     * The live map behind this configuration, for the stand-in's own code.
     */
    public Map<String, Object> map() {
        return map;
    }

    /**
     * A deep copy of a JSON-shaped value, so stored records never share lists or maps with callers.
     */
    @SuppressWarnings("unchecked")
    public static <T> T copy(final T value) {
        return value == null ? null : (T) MAPPER.convertValue(value, Object.class);
    }
}
