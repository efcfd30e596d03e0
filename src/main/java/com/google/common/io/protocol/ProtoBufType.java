/*
 * Describes a message schema as a map from field number to a definition whose data is either a
 * nested ProtoBufType or a default value. ProtoBuf uses getChildType to type nested messages and
 * getDefaultValue for absent fields. resolveType finds a type by name through a registry looked up
 * by reflection and otherwise makes a new type that has only a name.
 */
package com.google.common.io.protocol;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ProtoBufType implements Serializable {

    private static final long serialVersionUID = 0x1L;

    private final Map<Integer, FieldDefinition> mFields = new HashMap<Integer, FieldDefinition>();

    private final String mName;

    public ProtoBufType(String name) {
        mName = name;
    }

    public ProtoBufType() {
        this(null);
    }

    /**
     * Defining the same field number again replaces the earlier definition. The method returns
     * this so that calls can be chained.
     */
    public ProtoBufType addElement(int type, int fieldNumber, Object data) {
        mFields.put(fieldNumber, new FieldDefinition(type, data));
        return this;
    }

    /**
     * The result comes from the stored data, not from the int given to addElement: 16 when the
     * field is undefined, 26 when its data is a ProtoBufType, and 0 otherwise.
     */
    public int getType(int fieldNumber) {
        FieldDefinition def = mFields.get(fieldNumber);
        if (def == null) {
            return 16;
        }
        return def.data instanceof ProtoBufType ? 26 : 0;
    }

    public Object getData(int fieldNumber) {
        FieldDefinition def = mFields.get(fieldNumber);
        return def != null ? def.data : null;
    }

    public ProtoBufType getChildType(int fieldNumber) {
        Object data = getData(fieldNumber);
        return data instanceof ProtoBufType ? (ProtoBufType) data : null;
    }

    /**
     * A nested type is never returned as a default.
     */
    public Object getDefaultValue(int fieldNumber) {
        FieldDefinition def = mFields.get(fieldNumber);
        return def != null && !(def.data instanceof ProtoBufType) ? def.data : null;
    }

    public String getName() {
        return mName;
    }

    /**
     * Any exception from the reflective lookup is swallowed, as is a result that is not a
     * ProtoBufType. The fallback is a fresh type with no fields, so a nested message parsed under
     * it has no defaults or child types.
     */
    public static ProtoBufType resolveType(String typeName) {
        if (typeName == null || typeName.length() == 0) {
            return null;
        }
        try {
            Class<?> registryClass = Class.forName("com.android.vending.model.ApiDefsMessageTypesRegistry");
            Method getProtoBufType = registryClass.getMethod("getProtoBufType", String.class);
            Object result = getProtoBufType.invoke(null, typeName);
            if (result instanceof ProtoBufType) {
                return (ProtoBufType) result;
            }
        } catch (Exception e) {
            // Ignore and fall back to a pure name-only type.
        }
        return new ProtoBufType(typeName);
    }

    @Override
    public String toString() {
        return mName != null ? mName : super.toString();
    }

    private static class FieldDefinition implements Serializable {

        private static final long serialVersionUID = 0x1L;

        final int type;

        final Object data;

        FieldDefinition(int type, Object data) {
            this.type = type;
            this.data = data;
        }
    }
}
