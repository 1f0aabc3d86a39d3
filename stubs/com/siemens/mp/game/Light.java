// Stand-in for Siemens' com.siemens.mp.game.Light, which MicroEmulator does not serve.
// Only setLightOn/setLightOff, which RecordUtil's backlight code calls. There is no light to
// switch here: the state last set for the display backlight is kept in on, and each switch is
// written to the log (System.out).
package com.siemens.mp.game;

public class Light {
    public static boolean on;

    public static void setLightOn() {
        on = true;
        System.out.println("Light: on");
    }

    public static void setLightOff() {
        on = false;
        System.out.println("Light: off");
    }
}
