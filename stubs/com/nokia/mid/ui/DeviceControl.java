// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which MicroEmulator does not serve.
// Only setLights, which RecordUtil's backlight code calls. There is no light to switch here:
// the level last set for light 0 (the display backlight) is kept in displayLight.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int displayLight;

    public static void setLights(int num, int level) {
        if (num == 0) {
            displayLight = level;
        }
    }
}
