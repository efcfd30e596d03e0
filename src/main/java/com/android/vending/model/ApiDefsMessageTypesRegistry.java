/*
 * Builds, on first lookup, a two-way map between names and protobuf type definitions by reading
 * the public static final fields of ApiDefsMessageTypes through reflection. Each field is
 * registered under its field name. The message types embedded in it are then walked recursively
 * and registered under their toString() names. Both lookup methods run the one-time synchronized
 * setup first, and they return null for anything never registered.
 */
package com.android.vending.model;

import com.android.vending.util.Log;
import com.google.common.io.protocol.ProtoBufType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of known protobuf type definitions in ApiDefsMessageTypes.
 */
public class ApiDefsMessageTypesRegistry {

    private static Map<String, ProtoBufType> sNameToProtoRegistry;
    private static Map<ProtoBufType, String> sProtoToNameRegistry;

    public ApiDefsMessageTypesRegistry() {
    }

    public static ProtoBufType getProtoBufType(String name) {
        initializeIfNecessary();
        ProtoBufType type = sNameToProtoRegistry.get(name);
        return type;
    }

    public static String getProtoBufName(ProtoBufType type) {
        initializeIfNecessary();
        String name = sProtoToNameRegistry.get(type);
        return name;
    }

    private static synchronized void initializeIfNecessary() {
        if (sNameToProtoRegistry != null) {
            return;
        }
        // These maps are assigned before the loop fills them, and a non-null sNameToProtoRegistry
        // is what stops later calls from scanning again.
        sNameToProtoRegistry = new HashMap<String, ProtoBufType>();
        sProtoToNameRegistry = new HashMap<ProtoBufType, String>();
        Field[] fields = ApiDefsMessageTypes.class.getDeclaredFields();
        for (Field field : fields) {
            int modifiers = field.getModifiers();
            // Only public static final fields are read, so field.get(null) below needs no
            // instance.
            if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers) ||
                    !Modifier.isFinal(modifiers)) {
                continue;
            }
            // An exception here is logged and only this field is skipped; if the embedded walk
            // fails, the top-level type stays registered.
            try {
                ProtoBufType type = (ProtoBufType) field.get(null);
                String name = field.getName();
                registerProtoBufType(type, name);
                insertEmbeddedTypes(type);
            } catch (IllegalArgumentException e) {
                Log.e("Error accessing the object for field.", e);
            } catch (IllegalAccessException e) {
                Log.e("Error accessing the object for field.", e);
            } catch (NoSuchFieldException e) {
                Log.e("Error inserting embedded types.", e);
            } catch (SecurityException e) {
                Log.e("Error inserting embedded types.", e);
            }

        }
    }

    /**
     * Keeps the first pairing seen and drops the pair if either the name or the type is already
     * known, so the two maps stay exact inverses.
     */
    private static void registerProtoBufType(ProtoBufType type, String name) {
        ProtoBufType existingType = sNameToProtoRegistry.get(name);
        if (existingType != null) {
            // Assume the existing type is the same.
            return;
        }
        if (sProtoToNameRegistry.containsKey(type)) {
            // Assume the existing name is the same.
            return;
        }
        sNameToProtoRegistry.put(name, type);
        sProtoToNameRegistry.put(type, name);
    }

    private static void insertEmbeddedTypes(ProtoBufType type)
        throws IllegalAccessException, NoSuchFieldException, SecurityException,
        IllegalArgumentException {
        // Probes field numbers upward from 1 and stops at the first end marker.
        int fieldNumber = 1;
        while (true) {
            int fieldType = type.getType(fieldNumber);
            // 16 marks the end of the defined fields
            if (fieldType == 16) {
                break;
            }
            // 26 is an embedded message type
            if (type.getType(fieldNumber) == 26) {
                // Embedded type
                ProtoBufType embeddedType = (ProtoBufType) type.getData(fieldNumber);
                // Embedded types have no field name, so toString() supplies their registry name.
                String name = embeddedType.toString();
                registerProtoBufType(embeddedType, name);
                // Recursion reaches types nested at any depth, and a type already registered is
                // still walked again.
                insertEmbeddedTypes(embeddedType);
            }
            fieldNumber++;
        }
    }
}
