/*
 * A screen command that doubles as a button in the bar along the bottom of the rotated screen,
 * sized from its bold label for hit-testing.
 */
import javax.microedition.lcdui.Command;

public final class CommandButton extends Command {
    public int width;
    public boolean pressed;

    public CommandButton(String label) {
      this(label, Command.SCREEN, 1);
   }

    public CommandButton(String label, int type) {
      this(label, type, 1);
   }

    public CommandButton(String label, int type, int priority) {
      super(label, type, priority);
      // Button width is the bold label width plus 4 pixels of padding.
      this.width = RecordUtil.stringWidth(RecordUtil.boldFont, label, true) + 4;
   }

    public final boolean containsPoint(int x, int y) {
      int barTop = BrowserCanvas.getRotatedHeight() - BrowserCanvas.instance2.barHeight;
      int left = 0;
      // With no current page, or for command 17, no point ever hits.
      if (BrowserCanvas.instance2.currentPage != null && this != BrowserCanvas.commands[17]) {
         int buttonWidth = this.width;
         if (BrowserCanvas.instance2.isBusy()) {
            // While busy, widen to a quarter of the screen, e.g. 240 wide gives at least 60.
            buttonWidth = RecordUtil.maxInt(BrowserCanvas.getRotatedWidth() >> 2, buttonWidth);
         }

         // The right command sits flush right; others start at x = 0.
         if (this == BrowserCanvas.instance2.rightCommand) {
            left = BrowserCanvas.getRotatedWidth() - buttonWidth;
         }

         if (x > left && x < left + buttonWidth && y > barTop && y < barTop + BrowserCanvas.instance2.barHeight) {
            return true;
         }
      }

      return false;
   }
}
