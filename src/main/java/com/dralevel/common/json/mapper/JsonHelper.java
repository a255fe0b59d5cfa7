/*
 * Holds one Jackson ObjectMapper with default settings, shared through a static field.
 */
package com.dralevel.common.json.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelper {

    public static final ObjectMapper MAPPER = new ObjectMapper();
}
