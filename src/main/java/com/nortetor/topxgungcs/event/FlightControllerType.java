package com.nortetor.topxgungcs.event;

/**
 * The flight controller types the app knows. The name is shown, kept in TXGCache and used as the
 * firmware server's path; the order matches the product picture levels 1 to 4.
 */
public enum FlightControllerType {
    T1("T1"), T1_S("T1-S"), T1_Pro("T1-Pro"), T1_A("T1-A");

    private final String name;

    FlightControllerType(String name) {
        this.name = name;
    }

    /**
     * The display string, e.g. "T1-S", while name() gives the constant "T1_S".
     */
    public String getName() {
        return name;
    }
}
