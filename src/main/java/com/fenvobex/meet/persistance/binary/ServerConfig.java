/*
 * Holds key-value settings in memory for the whole process as the single enum constant INSTANCE,
 * backed by an Android Bundle. Setters store values under each key's enum name, and typed getters
 * read them back, falling back to false, 0 or null. Nothing here saves the values, so they last
 * only as long as the process.
 */
package com.fenvobex.meet.persistance.binary;

import android.os.Bundle;

public enum ServerConfig {
    INSTANCE;

    /**
     * One Bundle holds values of every type. A key written with one type and read with another
     * yields that getter's default.
     */
    private Bundle mKeyValuePairs;

    ServerConfig() {
        mKeyValuePairs = new Bundle();
    }

    /**
     * DROP_DATABASE is the only key. Its toString gives the constant's name, which serves as the
     * Bundle key.
     */
    public enum ServerConfigKey {
        DROP_DATABASE
    }

    /**
     * Stays true until any setter has stored a value.
     */
    public boolean isEmpty() {
        return mKeyValuePairs.isEmpty();
    }

    /**
     * The empty check gives the same result the Bundle would give for a missing key; it only skips
     * the lookup.
     */
    public boolean contains(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.containsKey(key.toString()) : false;
    }

    /**
     * An empty config and a missing key both yield false. Callers can only tell unset from false
     * by using contains.
     */
    public boolean getBoolean(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getBoolean(key.toString()) : false;
    }

    /**
     * Returns null both when the config is empty and when the key is missing.
     */
    public String getString(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getString(key.toString()) : null;
    }

    /**
     * Returns 0 for an empty config, a missing key or a value stored with another type.
     */
    public int getInt(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getInt(key.toString()) : 0;
    }

    public long getLong(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getLong(key.toString()) : 0;
    }

    public double getDouble(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getDouble(key.toString()) : 0;
    }

    public float getFloat(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getFloat(key.toString()) : 0;
    }

    /**
     * Every array getter returns null for an empty config, a missing entry or a value of another
     * type.
     */
    public boolean[] getBooleanArray(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getBooleanArray(key.toString()) : null;
    }

    public String[] getStringArray(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getStringArray(key.toString()) : null;
    }

    public int[] getIntArray(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getIntArray(key.toString()) : null;
    }

    public long[] getLongArray(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getLongArray(key.toString()) : null;
    }

    public double[] getDoubleArray(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getDoubleArray(key.toString()) : null;
    }

    public float[] getFloatArray(ServerConfigKey key) {
        return !isEmpty() ? mKeyValuePairs.getFloatArray(key.toString()) : null;
    }

    /**
     * Overwrites any earlier value stored for the key, whatever its type.
     */
    public void setBoolean(ServerConfigKey key, boolean value) {
        mKeyValuePairs.putBoolean(key.toString(), value);
    }

    /**
     * A null value is still stored as an entry, so contains then returns true while getString
     * gives null.
     */
    public void setString(ServerConfigKey key, String value) {
        mKeyValuePairs.putString(key.toString(), value);
    }

    public void setInt(ServerConfigKey key, int value) {
        mKeyValuePairs.putInt(key.toString(), value);
    }

    public void setLong(ServerConfigKey key, long value) {
        mKeyValuePairs.putLong(key.toString(), value);
    }

    public void setDouble(ServerConfigKey key, double value) {
        mKeyValuePairs.putDouble(key.toString(), value);
    }

    public void setFloat(ServerConfigKey key, float value) {
        mKeyValuePairs.putFloat(key.toString(), value);
    }

    public void setBooleanArray(ServerConfigKey key, boolean[] value) {
        mKeyValuePairs.putBooleanArray(key.toString(), value);
    }

    public void setStringArray(ServerConfigKey key, String[] value) {
        mKeyValuePairs.putStringArray(key.toString(), value);
    }

    public void setIntArray(ServerConfigKey key, int[] value) {
        mKeyValuePairs.putIntArray(key.toString(), value);
    }

    public void setLongArray(ServerConfigKey key, long[] value) {
        mKeyValuePairs.putLongArray(key.toString(), value);
    }

    public void setDoubleArray(ServerConfigKey key, double[] value) {
        mKeyValuePairs.putDoubleArray(key.toString(), value);
    }

    public void setFloatArray(ServerConfigKey key, float[] value) {
        mKeyValuePairs.putFloatArray(key.toString(), value);
    }
}
