/*
 * Builds one Jackson ObjectMapper on first request and hands that same instance to every later
 * caller of getObjectMapper. The static synchronized accessors create the factory and the mapper
 * lazily under the class lock. createObjectMapper passes a fresh mapper through setupObjectMapper,
 * which fixes how JSON is read and written: Kotlin support, lenient parsing, no nulls in output,
 * snake_case names, a wrapped deserializer for SpotManRowNavDoc and text output for script
 * strings. All callers share the configured mapper, so changing its settings after creation
 * affects every one of them.
 */
package com.prirero.android.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import com.prirero.android.models.SpotManRowNavDoc;
import com.prirero.android.models.SpotManRowNavDocDeserializer;

public class ObjectMapperFactory {
	
	/**
	 * Set once by getInstance and kept for the rest of the process; only its createObjectMapper is
	 * used.
	 */
	protected static ObjectMapperFactory mInstance = null;

	/**
	 * The shared mapper; it stays null until the first getObjectMapper call, which stores it here.
	 */
	protected static ObjectMapper mMapper = null;

	private ObjectMapperFactory() {
		// Exists only to defeat instantiation.
	}

	public static synchronized ObjectMapperFactory getInstance() {
		if (mInstance == null) {
			mInstance = new ObjectMapperFactory();
		}
		return mInstance;
	}

	/**
	 * Both null checks run under the class lock, so concurrent first calls create one mapper, not
	 * two.
	 */
	public static synchronized ObjectMapper getObjectMapper() {
		if (mInstance == null) {
			mInstance = ObjectMapperFactory.getInstance();
		}
		if (mMapper == null) {
			mMapper = mInstance.createObjectMapper();
		}
		return mMapper;
	}

	private synchronized ObjectMapper createObjectMapper() {
		// Assigns the field as well as returning the mapper; getObjectMapper then stores the same
		// instance again.
		mMapper = new ObjectMapper();
		return setupObjectMapper(mMapper);
	}

	/**
	 * Protected so a subclass can extend the setup; it changes the mapper it was given and returns
	 * that same mapper.
	 */
	protected ObjectMapper setupObjectMapper(ObjectMapper theMapper) {
        theMapper.registerModule(new KotlinModule());

        // Dates are written as text rather than epoch numbers, and input fields with no matching
        // property are skipped instead of failing the read.
        theMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        theMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Accepts relaxed input such as {name: 'x'} with comments, not only strict JSON.
        theMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        theMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        theMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        theMapper.getSerializationConfig().withPropertyInclusion(JsonInclude.Value.empty().withValueInclusion(JsonInclude.Include.NON_NULL));

        // Properties whose value is null are left out of the written JSON.
        theMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        theMapper.setPropertyNamingStrategy(new PrireRoJsonNamingStrategy());

        //Setup visibility
        VisibilityChecker visibilityChecker = theMapper.getSerializationConfig().getDefaultVisibilityChecker();
        visibilityChecker.withVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        visibilityChecker.withFieldVisibility(JsonAutoDetect.Visibility.ANY);
        theMapper.setVisibilityChecker(visibilityChecker);

        SimpleModule customPrireRoModule = new SimpleModule();
        // Runs once per bean type while Jackson builds deserializers; only SpotManRowNavDoc is
        // wrapped, and the default deserializer is handed to the wrapper so it can delegate to it.
        customPrireRoModule.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
                                                          JsonDeserializer<?> deserializer) {
                Class beanClass = beanDesc.getBeanClass();

                if (beanClass == SpotManRowNavDoc.class) {
                    return new SpotManRowNavDocDeserializer(deserializer);
                }
                return deserializer;
            }
        });
        // A script's joined string (Rhino's ConsString, e.g. a + ' (moved)') is written as its text,
        // not as the fields of its parts.
        customPrireRoModule.addSerializer(org.mozilla.javascript.ConsString.class, ToStringSerializer.instance);
        theMapper.registerModule(customPrireRoModule);

		return theMapper;
	}

	/**
	 * Turns Java property names into lower-case snake_case, e.g. spotName becomes spot_name.
	 */
	private static class PrireRoJsonNamingStrategy extends PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy {

		private static final long serialVersionUID = -1588956539856794316L;

		@Override
		public String translate(String input) {
			// The parent drops a leading underscore, so it is put back here: _spotName gives
			// _spot_name. The name must be non-empty, since charAt(0) throws on an empty one.
			String output = super.translate(input);
			// if first char was _, preserve it
			if (input.charAt(0) == '_')
				output = "_" + output;
			return output;
		}
	}

}
