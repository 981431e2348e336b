package com.peldavik.common.queryengine;

import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;

/**
 * One queryable property as defined in the QueryProperties table; all fields are final.
 */
public class PropertyDef {
    /** Specify the name of the property for the query engine */
    public final String name;
    /** Numeric level of the property. */
    public final int level;
    /** Type of the value of that property, or null where it has none. */
    public final PropertyType valueType;
    /** Field in the protocol buffer used for communication */
    public final MRCQUERYRUNNER$QueryProperty protoProperty;
    /** Specify a unit for the property for the query engine */
    public final PropertyUnit unit;
    
    /**
     * For properties without a unit; unit stays null.
     */
    public PropertyDef(String name, final int aLevel, PropertyType valueType, MRCQUERYRUNNER$QueryProperty protoProperty) {
        this.name = name;
        this.level = aLevel;
        this.valueType = valueType;
        this.protoProperty = protoProperty;
        this.unit = null;
    }
    
    /**
     * Note the unit comes before the proto value in this overload.
     */
    public PropertyDef(String name, final int aLevel, PropertyType valueType, PropertyUnit unit, MRCQUERYRUNNER$QueryProperty protoProperty) {
        this.name = name;
        this.level = aLevel;
        this.valueType = valueType;
        this.protoProperty = protoProperty;
        this.unit = unit;
    }
}
