import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Behind the key check: the commands of the menus and the key shortcuts, as the keys send them. */
@RunWith(Phone.class)
public class MenusTest {
    private BrowserCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.behindGate();
    }

    @Test
    public void forwardReturnsAfterBack() throws Exception {
        PageLoader index = Phone.open(Phone.site("index.html"));
        canvas.currentPage.focusItem(Phone.item(index, 'L'));
        canvas.handleKey(8, 0);
        Phone.showing(Phone.site("form.html"));
        canvas.handleCommand(RecordUtil.optionKey(82), null, null);
        Phone.showing(Phone.site("index.html"));
        canvas.handleCommand(RecordUtil.optionKey(45066), null, null);
        Phone.showing(Phone.site("form.html"));
    }
}
