/*
 * One config value with typed slots; Config fills only the slot that matches each setting.
 */
package com.zenlerel.encouragingbible.model;

public class ConfigParam {
    public String name;
    public int intValue;
    public long longValue;
    public String stringValue;
    public boolean boolValue;
    public String path;

    public ConfigParam() {

    }
}
