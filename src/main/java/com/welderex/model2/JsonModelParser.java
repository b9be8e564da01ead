/*
 * Generic wrapper that turns a JSON string into an instance of the given class through one Gson
 * instance, logging both the input and the result.
 */
package com.welderex.model2;

import com.welderex.utils.AppLog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Json handler, parses a JSON string into an instance of the model class.
 */
public class JsonModelParser<T> {
   private final Gson  gson;
    private final Class<T> modelClass;

    public JsonModelParser(Class<T> modelClass,
                           String... args) {
        this.modelClass = modelClass;
        gson = new Gson();
    }

    /**
     * Returns null on any failure. For null or empty input Gson yields null, model.toString() then
     * throws NullPointerException, and the generic catch still returns null.
     */
    public T parse(String json) {
           T model = null;
        try {
            AppLog.verbose("sdfdsfsd",json);
            model = gson.fromJson(json, modelClass);

            AppLog.error("MODEL_PARSER_32", model.toString());
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;
    }
}
