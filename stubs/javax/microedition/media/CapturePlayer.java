// Stand-in for a phone camera's capture player ("capture://video"), which MicroEmulator does not
// have; Manager (the stand-in beside it) creates it. It shows no viewfinder: initDisplayMode and
// setVisible do nothing. getSnapshot returns a generated test picture (colour bars over a grey
// ramp) encoded as the image type asks, e.g. "encoding=png&width=320&height=240"; with no type,
// or no encoding, width or height in it, a 640 by 480 JPEG. An encoding that ImageIO cannot write
// is refused with MediaException, as a phone refuses one it does not have.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CapturePlayer extends BasicPlayer implements VideoControl {
    private static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF};

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return "video/raw";
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        // A null type throws NullPointerException here, where JSR-135 throws
        // IllegalArgumentException.
        return type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object container) {
        return null;
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String encoding = parameter(imageType, "encoding", "jpeg");
        // A width or height that is not a number throws NumberFormatException here, not
        // MediaException.
        int width = Integer.parseInt(parameter(imageType, "width", "640"));
        int height = Integer.parseInt(parameter(imageType, "height", "480"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, y < height * 2 / 3 ? BARS[x * BARS.length / width] : x * 255 / width * 0x010101);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, encoding, out)) {
                throw new MediaException("Unsupported encoding: " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    // The value of name in an image type such as "encoding=jpeg&width=160&height=120"
    private static String parameter(String imageType, String name, String otherwise) {
        int start = imageType == null ? -1 : ("&" + imageType).indexOf("&" + name + "=");
        if (start < 0) {
            return otherwise;
        }
        int end = imageType.indexOf('&', start);
        return imageType.substring(start + name.length() + 1, end < 0 ? imageType.length() : end);
    }
}
