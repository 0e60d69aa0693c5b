package com.ibm.voice.server.synth.ttsregistry.windows;

/**
 * One value of a registry key, as the registry query prints it: name, type (REG_SZ...) and data.
 */
public class WindowsRegistryValue
{
    private final String name;
    private final String type;
    private final String value;

    public WindowsRegistryValue(String name, String type, String value)
    {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }
}
