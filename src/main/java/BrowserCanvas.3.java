import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener {

	private List bookmarkList;
	public CameraCapture menu;
	public RecordUtil currentPage;
	private RecordUtil dialogPage;
	private RecordUtil dialogScene;
	public RecordUtil overlay;
	public boolean fullRepaint;
	public static final CommandButton[] commands = new CommandButton[46];
	private Image arrowImage;
	public boolean alertShown;
	public static BrowserCanvas instance2;
	public RecordUtil[] views;
	public boolean animating;
	public boolean bookmarked;
	public boolean allowAction;
	public boolean dragStarted;
	public boolean dirty;
	private int retryCount;
	public static int rotation = 0;

	private void showItemList() {
		// The list is shown only when there are at least two views.
		if (this.views != null && this.views.length > 1) {
			this.bookmarkList = new List(RecordUtil.getStringEntry(169), Choice.MULTIPLE);
			for (int i = 0; i < this.views.length; ++i) {
				String itemLabel;
				itemLabel = RecordUtil.getStringEntry(107);
				PageLoader t;
				t = null;
				if (this.views[i] != null && (t = this.views[i].page) != null) {
					itemLabel = t.getLabel(true);
				}
				Image img;
				if (RecordUtil.isSpecialLink(t.getKind())) {
					img = RecordUtil.icons[19];
				} else {
					img = this.getIconFor((Object) this.views[i].page, true);
				}
				this.bookmarkList.append(itemLabel, img);
			}
			this.bookmarkList.addCommand(commands[31]);
			this.bookmarkList.addCommand(commands[32]);
			this.bookmarkList.addCommand(commands[38]);
			this.bookmarkList.setCommandListener(this);
			RecordUtil.setCurrentDisplay((Displayable) this.bookmarkList);
		}
	}

	private void commitSelection() {
		// The anchor name is used only while a call is pending and it is non-null.
		final boolean bui = this.currentPage.page.callPending && this.currentPage.page.anchorName != null;
		RecordUtil.linkUrl = (this.hasWidgetFlag() ? RecordUtil.joinParts(
						"file:///",
						RecordUtil.colorSet[this.currentPage.phase].getBaseUrl(), RecordUtil.linkUrl)
				: (bui ? this.currentPage.page.anchorName
						: RecordUtil.linkUrl));
		RecordUtil.setServerUrl(RecordUtil.getServerUrl(true));
		this.updateStatus();
	}

	// Moves to the slot matching the current scroll position.
	private void navigateByPosition() {
		// Scroll offsets may be negative; only the magnitude is compared.
		final int barpos = RecordUtil.absInt(this.currentPage.scrollOffset);
		if (this.currentPage.page != null
				&& this.currentPage.page.heights != null) {
			final int size = this.currentPage.page.pageCount;
			// This is checked before the height tests, so a match here always resets the slot.
			if (barpos == this.currentPage.page.pageIndex
					- this.currentPage.viewHeight) {
				this.currentPage.resetSlot();
				return;
			}
			// At or past the last page's height, advance instead of focusing an item.
			if (size > 0 && barpos >= this.currentPage.page.heights[size - 1]) {
				this.currentPage.nextSlot();
				return;
			}
			if (size > 0 && barpos >= 0) {
				this.currentPage.focusItem(size);
				return;
			}
			if (size <= 0 && barpos >= 0) {
				this.currentPage.nextSlot();
			}
		}
	}

	private void openSelectedItem() {
		if (this.currentPage.page != null
				&& !this.currentPage.page.getKind().equals(RecordUtil.buildOptionKey(17456))
				&& !this.currentPage.page.getKind().equals(RecordUtil.buildOptionKey(17457))
				&& !this.currentPage.page.getKind().equals(RecordUtil.buildOptionKey(17458))) {
			this.updateStatus();
			BrowserState.pendingUrl = "";
			BrowserState.pendingTitle = "";
			final String url = this.currentPage.page.forceDisplay ? RecordUtil.joinParts(
					"file:///",
					RecordUtil.colorSet[this.currentPage.phase].getBaseUrl(), RecordUtil.linkUrl)
					: RecordUtil.linkUrl;
			RecordUtil.linkUrl = url;
			this.showMessage(17457);
		}
	}

	// Turns the screen by 90 degrees, wrapping back to 0 at a full turn.
	private void rotateScreen() {
		int i = BrowserCanvas.rotation;
		i += 90;
		// From 270, adding 90 gives 360, which becomes 0. Other values only wrap if they land
		// exactly on 360.
		BrowserCanvas.rotation = ((i == 360) ? 0 : i);
		this.applyRotation();
		this.updateOffscreen();
		this.updateOffscreen();
	}

	private void restoreSavedState() {
		// Restore the palette from the snapshot first, because saveState below replaces
		// colorIndexes with a fresh copy.
		RecordUtil.palette = RecordUtil.colorIndexes;
		RecordUtil.updateItemSize((DataOutputStream) null);
		this.saveState(true);
		RecordUtil.refreshPanels();
		BrowserCanvas.instance2.releaseHold();
		BrowserCanvas.instance2.clearSelection();
		// The snapshot is dropped once it has been restored.
		RecordUtil.colorIndexes = null;
		this.showMessage(29508);
	}

	private void saveState(final boolean q) {
		this.currentPage.focusIndex = -1;
		this.loadImages(q);
		this.clearSelection();
		// A separate array, so later edits to palette do not change the snapshot.
		RecordUtil.colorIndexes = new int[RecordUtil.palette.length];
		System.arraycopy(RecordUtil.palette, 0, RecordUtil.colorIndexes, 0, RecordUtil.palette.length);
		this.showMessage(17235);
	}

	private void openItem(final PageLoader t, final boolean add, final boolean active) {
		// The index counter is reset only for added entries when auto-load is off.
		if (add && !BrowserState.autoLoad) {
			this.currentPage.indexCounter = 1;
		}
		if (active) {
			this.refreshTab(true, this.currentPage);
		}
		this.alertShown = true;
		this.currentPage.closed = true;
		this.currentPage.openPage(t.getKind(), false, false, null, RecordUtil.joinEntries(t.entries, null),
				null);
	}

}
