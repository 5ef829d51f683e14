package com.dorbefen.locationmanager.settings;

/** One setting of ConfigManager: its value type, key and default, and how it is applied. */
public class SettingDef {
    /**
     * Plain field holder; nothing here checks the fields against each other.
     */
    public int type;
    public String key;
    public Object defaultValue;
    public String methodName;
    public boolean skipJson;
    public Object minValue;
    public boolean keepIfSet;
}
