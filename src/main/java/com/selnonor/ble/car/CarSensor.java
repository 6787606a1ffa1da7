/*
 * Lists the car sensors used by the controls and status map. Each constant carries a protocol name
 * string that may differ from the constant, such as AIR for AIR_CONDITIONER.
 */
package com.selnonor.ble.car;

/**
 * 传感器类型
 */
public enum CarSensor
{
    LOCK("LOCK"),
    LIGHT("LIGHT"),
    WINDOW("WINDOW"),
    TRUNK("TRUNK"),
    ENGINE("ENGINE"),
    AIR_CONDITIONER("AIR"),
    SUNROOF("SKYLIGHT"),
    CAR_SEARCHING("SEARCH"),
    CAR_KEY("CAR_KEY");

    private String name;

    CarSensor(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
