/*
 * Converts objects to and from JSON through one shared ObjectMapper; checked Jackson errors are
 * rethrown as IllegalArgumentException with the cause kept.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonJsonUtil {
	// 小数按BigDecimal读回，金额不失精度
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

	public static String toJSON(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Builds a List type of elementType, so elements are bound to that class instead of to maps;
	 * e.g. elementType String with ["a"] gives a one-item list.
	 */
	public static <T> List<T> fromJSONList(String json, Class<?> elementType) {
		try {
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
