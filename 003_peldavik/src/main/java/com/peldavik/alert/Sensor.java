package com.peldavik.alert;

import java.util.List;

/**
 * Template for sensors whose instances are parameterized with a list of String arguments.
 */
public interface Sensor {

    String getIdentifier();

    String getDescription();

    String getSuggestedAction();

    String getMessage();

    /**
     * The implementations shown return a new instance on every call, each bound to its own
     * parameter list.
     */
    SensorInstance createInstance(List<String> parameters);

    void evaluate(SensorInstance instance);

}
