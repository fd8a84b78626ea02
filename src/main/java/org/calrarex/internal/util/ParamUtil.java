package org.calrarex.internal.util;

import java.util.Map;
import java.util.Properties;

/**
 * This class provides a means to get parameters from a map or property list.
 */
public abstract class ParamUtil
{
    /**
     * Get a boolean parameter from a Map<String, String>.
     * 
     * @param map  is the map in which to look for the key.
     * @param key  is the parameter key to look up.
     * @param def  is the default value to return if parameter not present.
     * @return the parameter as a boolean, or the default if the map is null, or if the key was
     *         not present.
     */
    static public boolean getBoolParam(Map<String, String> map, String key, boolean def)
    {
        // Any exception falls back to the default, so a failed lookup never reaches the caller.
        try
        {
            if(map == null)
                return def;
            String val = map.get(key);
            if(val == null)
                return def;
            // Only "true", in any case, gives true. Any other present value, such as "yes", gives
            // false, not the default.
            return Boolean.valueOf(val);
        }
        catch (Exception x)
        {
            return def;
        }
    }

    /**
     * Get a boolean parameter from a Properties object.
     * 
     * @param props  is the Properties object in which to look for the key.
     * @param key  is the parameter key to look up.
     * @param def  is the default value to return if parameter not present.
     * @return the parameter as a boolean, or the default if the key was not present.
     */
    static public boolean getBoolParam(Properties props, String key, boolean def)
    {
        try
        {
            // Properties.get reads only this table and ignores any defaults list. A non-String
            // value throws ClassCastException here, which returns the default; a null props or key
            // does the same.
            String val = (String)props.get(key);
            if(val == null)
                return def;
            return Boolean.valueOf(val);
        }
        catch (Exception x)
        {
            return def;
        }
    }

    /**
     * Get a integer parameter from a Map<String, String>.
     * 
     * @param map  is the map in which to look for the key.
     * @param key  is the parameter key to look up.
     * @param def  is the default value to return if parameter not present.
     * @return the parameter as a int, or the default if the value is not valid for a int
     *         conversion, or if the key was not present.
     */
    static public int getIntParam(Map<String, String> map, String key, int def)
    {
        try
        {
            // A null map throws here and is caught, so it also returns the default.
            String val = map.get(key);
            if(val == null) return def;
            // Only plain decimal text in int range parses; " 5", "0x10" or "3000000000" all return
            // the default.
            return Integer.parseInt(val);
        }
        catch (Exception x)
        {
            return def;
        }
    }

    /**
     * Get a integer parameter from a Properties object.
     * 
     * @param props  is the Properties object in which to look for the key.
     * @param key  is the parameter key to look up.
     * @param def  is the default value to return if parameter not present.
     * @return the parameter as a int, or the default if the value is not valid for a int
     *         conversion, or if the key was not present.
     */
    static public int getIntParam(Properties props, String key, int def)
    {
        try
        {
            String val = (String)props.get(key);
            if(val == null) return def;
            return Integer.parseInt(val);
        }
        catch (Exception x)
        {
            return def;
        }
    }

    /**
     * Get a long parameter from a Map<String, String>.
     * 
     * @param map  is the map in which to look for the key.
     * @param key  is the parameter key to look up.
     * @param def  is the default value to return if parameter not present.
     * @return the parameter as a long, or the default if the value is not valid for a long
     *         conversion, or if the key was not present.
     */
    static public long getLongParam(Map<String, String> map, String key, long def)
    {
        try
        {
            String val = map.get(key);
            if(val == null) return def;
            // Same rules as getIntParam, but with the long range.
            return Long.parseLong(val);
        }
        catch (Exception x)
        {
            return def;
        }
    }

    /**
     * Get a long parameter from a Properties object.
     * 
     * @param props  is the Properties object in which to look for the key.
     * @param key  is the parameter key to look up.
     * @param def  is the default value to return if parameter not present.
     * @return the parameter as a long, or the default if the value is not valid for a long
     *         conversion, or if the key was not present.
     */
    static public long getLongParam(Properties props, String key, long def)
    {
        try
        {
            String val = (String)props.get(key);
            if(val == null) return def;
            return Long.parseLong(val);
        }
        catch (Exception x)
        {
            return def;
        }
    }

    /**
     * Get a String parameter from a Map<String, String>.
     * 
     * @param params  is the map in which to look for the key.
     * @param key  is the parameter key to look up.
     * @param def  is the default value to return if parameter not present.
     * @return the parameter as a String, or the default if the key was not present.
     */
    static public String getStringParam(Map<String, String> params, String key, String def)
    {
        // This is not guarded like the numeric getters: a null map throws to the caller. An empty
        // string is returned as is, not replaced by the default.
        String val = params.get(key);
        if(val == null) return def; 
        return val;
    }

    /**
     * Get a String parameter from a Properties object.
     * 
     * @param params  is the Properties object in which to look for the key.
     * @param key  is the parameter key to look up.
     * @param def  is the default value to return if parameter not present.
     * @return the parameter as a String, or the default if the key was not present.
     */
    static public String getStringParam(Properties params, String key, String def)
    {
        // A non-String value throws ClassCastException to the caller here.
        String val = (String)params.get(key);
        if(val == null) return def; 
        return val;
    }
}
