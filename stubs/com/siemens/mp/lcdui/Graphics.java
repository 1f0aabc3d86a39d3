// Stand-in for Siemens' com.siemens.mp.lcdui.Graphics, which MicroEmulator does not serve.
// Only setLightOn/setLightOff, which RecordUtil's backlight code calls; they switch the same
// display backlight as com.siemens.mp.game.Light, whose state is kept in Light.on.
package com.siemens.mp.lcdui;

import com.siemens.mp.game.Light;

public class Graphics {
    public static void setLightOn() {
        Light.setLightOn();
    }

    public static void setLightOff() {
        Light.setLightOff();
    }
}
