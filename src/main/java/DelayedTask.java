/*
 * Runs one of many small jobs for the browser canvas, chosen by the integer action fixed at
 * construction: key repeat, clock and bottom-bar refreshes, form submission, platform requests,
 * server slot tests, camera snapshots and their preview, media timeouts and backlight control.
 * Most cases read and write shared static state in RecordUtil, MediaManager and MediaPlayer and
 * fields of BrowserCanvas.instance2, so they depend on that state being set before the timer
 * fires. Some cases chain others: action 4 schedules an action 5 task, action 9 starts an action
 * 19 task on a thread and waits on RecordUtil.handshakeLock for its notify, action 15 runs action
 * 23 inline, and action 36 schedules action 13. Three static helpers load JpegDecoder's tables
 * from a delta-encoded stream, turn PNG or JPEG bytes into an Image, and copy a stream with
 * progress and cancellation.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Each instance serves one action; the fields below are inputs or outputs that only some actions
 * use.
 */
public final class DelayedTask extends TimerTask
{
	public static int counter;
	/**
	 * Chosen in the constructor; action 4 overwrites it with 5 before scheduling its follow-up
	 * task.
	 */
	private int action;
	/**
	 * Read from BrowserCanvas.instance2 when the task is built; almost every case dereferences it.
	 */
	private BrowserCanvas owner;
	/**
	 * Created only for action 20, which closes each element quietly.
	 */
	public Vector items;
	
	/**
	 * Set only for action 28, and only if the current page has a loaded page; action 28 clears it
	 * when animation ends.
	 */
	private PageLoader target;
	
	/**
	 * The slot-test loop sets this on a handshake task after its wait, so a late handshake neither
	 * writes the record nor notifies the lock. Action 7 exits the application only while it is
	 * true.
	 */
	public boolean abort;
	
	// The server slot to test
	private int slot;
	// The result of the handshake
	private int result;
	
	/**
	 * When set, action 37 resets its tapCount and clears it instead of handling a long press.
	 */
	public MediaScreen mediaScreen;
	
	/**
	 * Action 5 submits its formItem, and the title update after the switch counts its items.
	 */
	public Page form;
	
	/**
	 * Appended after the "size/max" count in the form title.
	 */
	public String titleSuffix;
	public static int taskCount;
	// The size and the received bytes of the download the progress bar shows while
	// RecordUtil.activeDownload is set (BrowserCanvas)
	public static int totalBytes;
	public static int receivedBytes;
	
	/**
	 * Action 34 ends playback once elapsed reaches this value plus RecordUtil.mediaTimeout.
	 */
	public long startTime;
	
	/**
	 * Action 11 reloads the page only if the view's current load is still this connection.
	 */
	public PageLoader pendingConnection;
	
	/**
	 * -1 means no deadline: action 18 then never releases sessions and action 29 cancels itself.
	 * Otherwise action 29 measures playback progress from it.
	 */
	public long deadline = -1;
	
	/**
	 * With index and position, the target of action 40's one-shot scrollTo.
	 */
	public RecordUtil view;
	public int index;
	public int position;
	/**
	 * Gates the player checks in actions 29 and 32.
	 */
	public boolean active;
	
	// Constructor for a timer event
	public DelayedTask(int action)
	{
		this.owner = BrowserCanvas.instance2;
		
		this.action = action;
		
		// Only action 20 needs the list of items to close.
		if(this.action == 20)
			this.items = new Vector(4);
		
		// Without a loaded page, target stays null and the first action 28 run cancels the task.
		if(this.action == 28 && this.owner.currentPage != null && this.owner.currentPage.page != null)
			this.target = this.owner.currentPage.page;
		
	}
	
	/**
	 * Tests one server slot through conn against RecordUtil.serverUrls[slot] and returns 0 if
	 * opening fails, 3 once the request opened but the check did not pass, 1 on success, and 2 if
	 * the connection was cancelled. A failure after opening keeps result 3, because the catch only
	 * closes the connection.
	 */
	private int handshake(PageLoader conn, int slot)
	{
		int result = 0;
		
		try
		{
			// Test connection
			RecordUtil record;
			// After a successful record write further down, cursorVisible becomes true, so later
			// handshakes use the echo test instead of the suffix download.
			if(RecordUtil.cursorVisible)
				record = conn.open("0/server:test", 0, 0, false, RecordUtil.serverUrls[slot]);
			else
				record = conn.open("0/server:t0", 0, 0, false, RecordUtil.serverUrls[slot]);
			
			// Set as soon as open returns, so any later failure reports 3 rather than 0.
			result = 3;
			
			// The first 5 bytes of the response come before the payload and are discarded.
			RecordUtil.skipFully(record.input, 5L);
			
			if(RecordUtil.cursorVisible)
			{
				String rs = record.input.readUTF();
				
				if(rs.equals("server:test"))
					result = 1;
			}
			else
			{
				int length;
				// A zero length is treated as failure; the IOException lands in the catch and
				// leaves result at 3.
				if((length = record.input.readUnsignedShort()) == 0)
					throw new IOException();
				else
				{
					byte[] suffix = new byte[length];
					
					record.input.readFully(suffix);
					// If the test loop has already stopped waiting, the suffix is dropped
					// unwritten.
					if(!abort)
					{
						// A return of 1 from writeRecord counts as success: cursorVisible is
						// switched on and the settings are written.
						if(RecordUtil.writeRecord(-1, suffix, "r", true) == 1)
						{
							RecordUtil.cursorVisible = true;
							result = 1;
							RecordUtil.writeSettings(null, false);
						}
						else
						{
							// Stays 0 if the record store cannot be opened, so the message then
							// shows "(0).".
							int storageAvailable = 0;
							// Try to get storage left
							try
							{
								RecordStore store = RecordStore.openRecordStore("r", true);
								storageAvailable = store.getSizeAvailable();
								store.closeRecordStore();
							}
							catch(Exception ex) {}
							
							BrowserCanvas.instance2.showInfo(RecordUtil.joinParts(RecordUtil.getStringEntry(147), "(", String.valueOf(storageAvailable), ")."));
						}
					}
				}
			}
			
			// Cancellation overrides any earlier result, including success.
			if(conn.cancelled)
				result = 2;
			
			if(conn != null)
				conn.close();
		
		}
		catch(Exception ex)
		{
			if(conn != null)
				conn.close();
		}
		
		return result;
	}
	
	/**
	 * Most cases return from inside the switch; only actions 25 and 30 break out to the form-title
	 * update after it.
	 */
	public final void run()
	{
		switch(this.action)
		{
			case 0:
				// The idle timer is left running during a slot test or while the page is busy, but
				// the bottom bar is redrawn either way.
				if (!RecordUtil.testingConnections && !this.owner.currentPage.isBusy()) {
					this.owner.stopIdleTimer();
				}
				this.owner.refreshBottomBar();
				return;

			case 1:
				this.owner.refreshView();
				return;
				
			case 2:
				
				long time = System.currentTimeMillis();
				
				if(this.owner.keyHeld)
				{
					// Check if current key handler is a canvas
					if(!(this.owner.display.getCurrent() instanceof Canvas))
					{
						// Stop the timer
						this.owner.keyHeld = false;
						
						return;
					}
					
					// Before the first repeat, waits until 500 ms (fast repeat) or
					// repaintDelayMillis have passed since lastRepeatTime; for example, with fast
					// repeat, lastRepeatTime 1000 and time 1400, 1000 >= 900 returns.
					if(this.owner.firstRepeatPending)
						if(this.owner.lastRepeatTime >= (time - ((this.owner.fastRepeat) ? 500L : RecordUtil.repaintDelayMillis)))
							return;
						
					this.owner.firstRepeatPending = false;
					
					if(!this.owner.painting)
					{
						// Repeats only when no paint is in progress and more than keyRepeatMillis
						// (fast) or 50 ms have passed since the last paint; the second argument is
						// how long the key has been held.
						if((time - this.owner.lastPaintTime) > (this.owner.fastRepeat ? RecordUtil.keyRepeatMillis : 50))
						{
							// Repeat the held key
							this.owner.fastRepeatFired = this.owner.fastRepeat;
							this.owner.handleKey(this.owner.pickedKey, (int)(time - this.owner.lastKeyTime));
						}
					}
					
					// Updated on every run while the key is held, even without a repeat, so the
					// 20-second idle stop below cannot start.
					this.owner.lastRepeatTime = time;
				}
				else
				{
					if(this.owner.lastRepeatTime < (time - 20000L))
					{
						// Stop scrolling after 20 seconds without a key event
						this.owner.fastRepeatFired = this.owner.fastRepeat = false;
						
						// Drops the canvas's reference before the task cancels itself.
						this.owner.keyRepeatTask = null;
						
						cancel();
					}
				}
				
				return;

			case 3:

				this.owner.updateClockText();

				// The clock text changes every run, but the bottom bar is redrawn only when busy
				// or keys are locked.
				if (this.owner.isBusy() || this.owner.keysLocked) {
					this.owner.refreshBottomBar();
				}

				return;
				
			case 4:
				
				// Shows the canvas first, then submits the form 50 ms later from a separate action
				// 5 task that carries the same form.
				this.owner.display.setCurrent(this.owner);
				
				this.action = 5;
				
				DelayedTask task = new DelayedTask(5);
				task.form = this.form;
				this.owner.timer.schedule(task, 50L);
				
				return;
				
			case 5:
				// Needs form and the current page's loaded page to be set.
				RecordUtil.submitForm(this.form.formItem, this.owner.currentPage.page);
				return;
				
			case 6:
				this.owner.showMessageText(RecordUtil.waitMessage);
				return;
				
			case 7:
				
				try
				{
					// With requests disabled, only an info message is shown.
					if(RecordUtil.requestsDisabled)
					{
						this.owner.showInfo(RecordUtil.getStringEntry(683));
						return;
					}
					
					boolean platformRequestResult = this.owner.browser.platformRequest(this.owner.currentPage.page.platformUrl);
					
					// Exit when the platform requires it or a JAD/JAR is being installed
					if((RecordUtil.exitOnRequest || platformRequestResult || this.owner.currentPage.page.platformUrl.indexOf(".jad") != -1 || this.owner.currentPage.page.platformUrl.indexOf(".jar") != -1) && this.abort)
					{
						// State is written before destroyApp and notifyDestroyed end the MIDlet.
						RecordUtil.persistState(true, false);
						
						this.owner.browser.destroyApp(true);
						
						this.owner.browser.notifyDestroyed();
					}
				}
				catch(SecurityException ex)
					{ this.owner.showInfo(RecordUtil.getStringEntry(39)); }
				catch(Throwable e)
					{ this.owner.showInfo(e.toString()); }
				
				return;
				
			case 9:
				
				// Fresh per-slot arrays sized to the URL list on every run, so all states start at
				// 0.
				RecordUtil.slotStates = new int[RecordUtil.serverUrls.length];
				RecordUtil.slotTesting = new boolean[RecordUtil.serverUrls.length];

				// If a test was already marked running, each slot whose bit is still set in
				// slotMask gets state 5; (mask | -mask) >>> 31 is 1 for any nonzero mask and 0 for
				// zero. For example, slotMask 5 and i = 2 give mask 4, so the state is 1 * 5 = 5.
				if (RecordUtil.testStatus == 1) {
					for (int i = 0; i < RecordUtil.slotStates.length; i++) {
						int mask = RecordUtil.slotMask & (1 << i);
						// Slots still flagged in the mask get state 5
						RecordUtil.slotStates[i] = (((mask | -mask) >>> 31) * 5);
					}
				}

				// 1 marks the test as running; it becomes 2 at the end, while a value of 3 stops
				// the loop after the current slot.
				RecordUtil.testStatus = 1;

				if(this.owner != null && this.owner.currentPage != null)
				{
					// While set, action 0 keeps the idle timer and action 18 does not release
					// sessions.
					RecordUtil.testingConnections = true;
					this.owner.currentPage.needsRepaint = true;

					this.owner.showMessageText(RecordUtil.optionKey(80));

					this.owner.startIdleTimer();

					for (int i = 0; i < RecordUtil.serverUrls.length; i++) {
						try {
							RecordUtil.serverSlot = i;

							// Set whether url slot uses same url as previous slot (if any)
							RecordUtil.sameUrlAsPrevious = (i > 0 && (RecordUtil.serverUrls[i]).equals(RecordUtil.serverUrls[i-1]));

							// Skip slots in state 5 and socket URLs when socket tests are turned off
							if (RecordUtil.slotStates[i] == 5 || (RecordUtil.serverUrls[i].startsWith("socket://") && RecordUtil.skipSocketTests)) {

								continue;
							}

							// Mark the slot as being tested
							RecordUtil.slotStates[i] = 4;
							RecordUtil.slotTesting[i] = true;
							// The bit is set before writeSettings and cleared after the handshake,
							// so a later run that finds testStatus still 1 marks slots with bits
							// left set as state 5 and skips them.
							RecordUtil.slotMask |= 1 << i;

							RecordUtil.writeSettings(null, false);

							this.owner.currentPage.needsRepaint = true;
							this.owner.currentPage.update();

							MultiplexStream.release();

							// The handshake runs on its own thread as action 19, while this thread
							// waits up to 40 seconds on handshakeLock for its notify.
							DelayedTask handShakeTask = new DelayedTask(19);
							handShakeTask.slot = i;

							RecordUtil.startThread(handShakeTask);

							// Wait for response or timeout
							RecordUtil.waitOn(RecordUtil.handshakeLock, 40000);

							// Set whether the wait was notified or timed out, so a late handshake
							// skips its record write and its notify.
							handShakeTask.abort = true;

							// Set result
							int result = handShakeTask.result;

							// Clear the slot's bit in the mask
							RecordUtil.slotMask &= (~(1 << i));

							// Check if url is using a socket
							if (RecordUtil.serverUrls[handShakeTask.slot].startsWith("socket://")) {

								RecordUtil.socketUsed = true;
							}

							// Mapping: result 0 or 2 gives state 2, 1 gives state 1, 3 gives state
							// 6.
							switch(result)
							{
								case 0:
								case 2:
									RecordUtil.slotStates[i] = 2;
								break;

								case 1:
									RecordUtil.slotStates[i] = 1;

									// Pushing i past the end stops the loop at the first slot that
									// passes.
									i = RecordUtil.serverUrls.length;
								break;

								case 3:
									RecordUtil.slotStates[i] = 6;
								break;
							}		

							if(RecordUtil.testStatus == 3)
								break;

						}
						catch(Throwable e) { }
					}

					this.owner.stopIdleTimer();

					// The test bookkeeping is reset whether the loop ended normally or through
					// status 3.
					RecordUtil.lastTestTime = 0L;
					RecordUtil.activeSlot = -1;
					RecordUtil.serverSlot = 0;

					MultiplexStream.release();

					RecordUtil.testingConnections = false;
					this.owner.currentPage.needsRepaint = true;

					if(RecordUtil.testStatus != 3)
					{
						// 2 marks the test complete, unless status 3 stopped the loop, in which
						// case a message is shown instead.
						RecordUtil.testStatus = 2;
						this.owner.currentPage.needsRepaint = true;
						this.owner.currentPage.update();
					}
					else
						this.owner.showMessageText(RecordUtil.optionKey(72));

					RecordUtil.writeSettings(null, false);

				}
				
				return;
				
			case 11:
				
				// Cancels first, so the task acts only once.
				cancel();
				
				// If a newer load has replaced the connection, the page is not reloaded.
				if (view != null && view.currentLoad == pendingConnection)
					this.owner.currentPage.reload();
				
				// Null connection object
				pendingConnection = null;
				
				return;

			case 12:
			
				this.owner.keyHintDue = true;
				this.owner.refreshKeys(true);
				return;
			
			case 13:
				
				// Stop highlight
				owner.tooltipActive = owner.pressed = false;
				
				owner.holdHighlight = false;
				owner.currentPage.dirty = true;
				owner.repaint();
			
				return;
				
			case 15:
				
				try {
						CameraCapture camera = this.owner.camera;
						// The cast assumes a Canvas is current; if not, the exception reaches the
						// outer catch, which disposes the camera, goes back a page and shows the
						// message.
						Canvas canvas = (Canvas)BrowserCanvas.instance2.display.getCurrent();
						
						canvas.repaint();
						try
						{
							// Tries the configured encoding first; if that throws,
							// getSnapshot(null) asks for the platform's default encoding.
							camera.snapshot = camera.videoControl.getSnapshot(BrowserCanvas.snapshotEncodings[RecordUtil.snapshotFormat]);
						}
						catch(Exception ex)
							{ camera.snapshot = camera.videoControl.getSnapshot(null); }									
						
						this.owner.camera.dispose();
					}
					catch(Exception ex)
					{
						this.owner.camera.dispose();
						this.owner.camera = null;
						this.owner.currentPage.goBack(false);

						String message = ex.getMessage();

						// Platform 3 adds one more string entry to the error text.
						if(RecordUtil.platform == 3)
							message = RecordUtil.joinParts(message, ". ", RecordUtil.getStringEntry(148));

						this.owner.showInfo(message);

						return;
					}
					finally
						{ CameraCapture.reset(); }
					
					this.owner.currentPage.update();
					// the preview
					new DelayedTask(23).run();
					
				return;
				
			case 16:

				if (!this.owner.currentPage.isBusy()) {
					// Shows message 3 only in hash or star mode and only if the page is not busy.
					if (this.owner.hashMode || this.owner.starMode) {
						this.owner.showMessage(3, null, null);
						this.owner.repaint();
					}
				}
				return;
				
			case 17:
				// Sets the current displayable again to itself.
				this.owner.display.setCurrent(this.owner.display.getCurrent());
				return;
			
			case 18:
				synchronized(RecordUtil.sessionLock)
				{
					// Stop if this is no longer the current session task
					if (RecordUtil.sessionTask != this)
						cancel();
					
					// Clear the sessions once the deadline has passed
					if(this.deadline < System.currentTimeMillis() && this.deadline != -1 &&
						!RecordUtil.testingConnections)
					{
						MultiplexStream.release();
						cancel();
					}
				}
				return;
				
			case 19:
				PageLoader loader = new PageLoader(this.owner.currentPage, null, null, null, null, false, 0);
				
				// The new loader is made the page's current load before the handshake uses it.
				this.owner.currentPage.currentLoad = loader;
				
				this.result = handshake(loader, this.slot);
				
				// Cleared before the notify, so the waiting loop sees the slot as no longer
				// testing.
				RecordUtil.slotTesting[this.slot] = false;
				
				synchronized(RecordUtil.handshakeLock)
				{
					// No notify after the test loop has given up on this slot.
					if(!this.abort)
						RecordUtil.handshakeLock.notify();
				}
				
				return;
				
			case 20:
				
				for(int i = 0; i < items.size(); ++i)
					RecordUtil.closeQuietly(items.elementAt(i));
				
				return;
				
			case 22:
				this.owner.barKeyFrozen = false;
				this.owner.refreshKeys(true);
				return;
				
			case 23:

				JpegDecoder jpegDecoder = new JpegDecoder();
				this.owner.startIdleTimer();

				int byteCount = this.owner.camera.snapshot.length;
				int offset = 0;
				int scale = 0;

				// The first pass, with true as its last argument, returns the size packed as width
				// << 16 | height, which the next lines split.
				int size = jpegDecoder.decode(this.owner.camera.snapshot, offset, byteCount, scale, true);

				this.owner.camera.width = size >> 16;
				this.owner.camera.height = size & 0xFFFF;

				// Find a scale that fits the screen width
				if(this.owner.camera.width > this.owner.getWidth())
					while(((this.owner.camera.width) >> scale) > this.owner.getWidth())
						++scale;

				jpegDecoder.decode(this.owner.camera.snapshot, offset, byteCount, scale, false);

				Image image = RecordUtil.createRgbImage(jpegDecoder.pixels, jpegDecoder.outputWidth, jpegDecoder.outputHeight, false);

				// The preview is stored as icon slot 2 for the page update to draw.
				RecordUtil.icons2[2] = image;

				this.owner.stopIdleTimer();
				this.owner.currentPage.update();
				return;
				
			case 24:
				RecordUtil.checkLicense();
				return;
				
			case 25:
				
				// Opens a test request against URL slot 2 and shows the test report; exceptions
				// are ignored, and the break leads to the title update after the switch.
				RecordUtil.sameUrlAsPrevious = true;
				
				try
				{
					PageLoader testConn = new PageLoader(this.owner.currentPage, null, null, null, null, false, 0);
					
					testConn.open("0/server:test", -1, 0, false, RecordUtil.serverUrls[2]);
					
					this.owner.showInfo(RecordUtil.testReport);
				}
				catch(Exception ex)	{}
			
				break;
				
			case 27:
				
				// When the light was not on and a Canvas is current, only the backlight is
				// switched off; otherwise the flag is cleared and the backlight switched on.
				if (!RecordUtil.lightWasOn && this.owner.display.getCurrent() instanceof Canvas) {
					RecordUtil.setBacklight(false);
					return;
				}
				
				RecordUtil.lightWasOn = false;
				RecordUtil.setBacklight(true);
				return;
				
			case 28:
				
				// Keep updating while the page is animating
				if (target != null && target.view != null && target.view.animating && !target.isFinished()) {
					target.view.update();
					return;
				}
				
				target = null;
				cancel();
				return;
				
			case 29:
				
				if(this.deadline == -1)
				{
					cancel();
					return;
				}
				
				if(this.owner.currentPage.mediaState == 2)
				{
					RecordUtil playerView = null;
					boolean hasPlayer = false;
					
					// The player comes from MediaManager.current when it is hidden, or else from
					// the active playback when its player is visible.
					if(active && MediaManager.current != null && !MediaManager.current.visible && this.deadline != -1)
					{
						playerView = MediaManager.current.page;
						hasPlayer = true;
					}
					else
						if(RecordUtil.activePlayback != null && RecordUtil.activePlayback.player != null && RecordUtil.activePlayback.player.visible && this.deadline != -1)
						{
							if(RecordUtil.activePlayback.mode == 1)
							{
								RecordUtil.activePlayback.player.total = 100;
								// Percentage of the timeout since the deadline: with mediaTimeout
								// 30000 and 4500 ms elapsed, 4500 / 300 = 15.
								RecordUtil.activePlayback.player.progress = ((System.currentTimeMillis() - this.deadline) / (RecordUtil.mediaTimeout / 100));
							}
						
							playerView = RecordUtil.activePlayback.player.page;
							hasPlayer = true;
						}
					
					if(hasPlayer && playerView != null && playerView == this.owner.currentPage)
					{
						// Pauses 30 ms after requesting the repaint, before the canvas may be made
						// current again.
						this.owner.repaint();
						try
							{ Thread.sleep(30); }
						catch(Exception ex) {}
						
						if(this.owner.currentPage.returnToCanvas)
							this.owner.display.setCurrent(this.owner);
					}
				}
				
				return;
				
			case 30:
				// Does nothing in the switch and goes on to the title update.
				break;
				
			case 32:
			{
				boolean counting = false;
				
				if (active && !MediaManager.players.isEmpty()) {
					
					for (int j = 0; j < MediaManager.players.size(); ++j) {
						
						MediaPlayer player;
						// Players with playTime -1 are skipped; a positive playTime gains 1000 on
						// each run.
						if ((player = (MediaPlayer)MediaManager.players.elementAt(j)) != null && player.playTime != -1) {
							
							if (player.playTime > 0)
								player.playTime += 1000;
							
							// Stop players that ran past the timeout
							if (player.playTime > player.startTime + RecordUtil.mediaTimeout) {
								// A player past the timeout but no longer playing is left as it is
								// and no longer counts.
								if (player.isPlaying()) {
									player.setError(RecordUtil.getStringEntry(410));
									player.close();
								}
							}
							else
								counting = true;
						}
					}
				}
				
				// Stop the timers once no player is counting
				if (!counting) {
					
					// If cancelling the tick task throws, the method returns, but the finally
					// block still clears tickTask.
					RecordUtil.cancelTimer(MediaPlayer.timer);
					MediaPlayer.timer = null;
					
					try {
						if (MediaPlayer.tickTask != null)
							MediaPlayer.tickTask.cancel();
					}
					catch (Exception ex) {
						return;
					}
					finally {
						MediaPlayer.tickTask = null;
					}
				}
				
				return;
			}
				
			case 33:
				
				if (RecordUtil.activePlayback != null && RecordUtil.activePlayback.isRunning() && RecordUtil.activePlayback.frame != -1) {
					
					// Advances one frame per run and finishes the playback on reaching frameCount.
					if (++RecordUtil.activePlayback.frame >= RecordUtil.activePlayback.frameCount) {
						RecordUtil.activePlayback.finish();
						return;
					}
				}
				else {
					// A playback that has stopped, or whose frame is already -1, gets frame -1 and
					// the task cancels itself.
					if (RecordUtil.activePlayback != null)
						RecordUtil.activePlayback.frame = -1;
					cancel();
				}
				
				return;
				
			case 34:
				
				if (RecordUtil.activePlayback == null) {
					cancel();
					return;
				}
				
				if (RecordUtil.activePlayback.elapsed != -1) {
					
					RecordUtil.activePlayback.elapsed += 1000;
					
					// Stop the playback once the timeout has passed
					if (RecordUtil.activePlayback.elapsed >= this.startTime + RecordUtil.mediaTimeout) {
						
						// Cleared first, so later runs skip this check.
						RecordUtil.activePlayback.elapsed = -1;
						
						try {
							if (RecordUtil.activePlayback != null) {
								RecordUtil.activePlayback.timedOut = true;
								RecordUtil.activePlayback.player.close();
								RecordUtil.activePlayback.stop();
								
								// Only a playback in state 21 is released after closing and
								// stopping.
								if (RecordUtil.activePlayback.state == 21)
									RecordUtil.activePlayback.release();
							}
						}
						catch (Exception ex) { }
						
						this.owner.showInfo(RecordUtil.getStringEntry(286));
						cancel();
						return;
					}
				}
				
				return;
				
			case 35:
			
				// Since && binds tighter than ||, saving is skipped when the left command is
				// commands[7] or when another displayable is current.
				if(owner.currentPage.page.leftCommand != null &&
				   owner.currentPage.page.leftCommand == BrowserCanvas.commands[7]
				   || owner.display != null &&
				      owner.display.getCurrent() != owner)
					return;
				
				RecordUtil.persistState(false, false);
				
				return;
				
			case 36:

				// Acts only if no end task is pending and the focused byte is 76; the task cancels
				// itself in every case.
				if(owner.tooltipEndTask == null && owner.currentPage.page.byteAt(owner.currentPage.focusOffset) == 76)
				{
					// Clear the hold state after 2.5 seconds
					owner.tooltipEndTask = new DelayedTask(13);
					owner.tooltipEndTask.index = owner.currentPage.focusOffset;
					
					owner.tooltipActive = true;			
					owner.timer.schedule(owner.tooltipEndTask, 2500L);
					
					owner.pressedItem = null;
					
					owner.currentPage.dirty = true;
					owner.repaint();
				}
				
				cancel();
				
				return;
				
			case 37:
				
				if(mediaScreen != null)
				{
					mediaScreen.tapCount = 0;
					mediaScreen = null;
				}
				else
				{
					// Without a loaded page, the task cancels itself without marking a tap.
					if (owner == null || owner.currentPage == null || owner.currentPage.page == null)
					{
						cancel();
						return;
					}
					
					if (owner.currentPage.page.getRequestUrl().equals(RecordUtil.optionKey(53265)))
					{
						cancel();
						return;
					}
				
					// A drag cancels the long-press handling.
					if(owner.dragged)
					{
						cancel();
						return;
					}
					
					// Mark as a tap event
					owner.longPressed = true;
					owner.hasSelection = true;

					// The message depends on the page URL, the display mode and the focused byte.
					if(owner.currentPage.page.getRequestUrl().equals(RecordUtil.optionKey(61446)))
						owner.showMessage(295);
					else
						if (owner.isForcedDisplay() || owner.isRemotePage()) {

							if (owner.currentPage.page.byteAt(owner.currentPage.focusOffset) == 76)
								owner.showMessage(294);
						}
						else
							if (owner.currentPage.page.byteAt(owner.currentPage.focusOffset) == 76)
								owner.showMessage(288);
							else
								if (owner.currentPage.page.byteAt(owner.currentPage.focusOffset) == 90)
									owner.showMessage(288);
								else
									if (owner.currentPage.page.isMedia && MediaManager.current != null) {
										if(MediaManager.current.trackIndex != -1)
											owner.showMessage(306);
									}
									else
										owner.showMessage(289);
				}
				// Every path that reaches here cancels the task, so it runs once.
				cancel();
					
				return;
				
			case 39:
				RecordUtil.setLights(RecordUtil.lightOn);
				return;
				
			case 40:
				
				// A one-shot scroll to the stored index and position.
				view.scrollTo(index, position);

				cancel();
				return;

			case 41:

				// Stays true while any player or a restart is still waiting, which keeps the timer
				// alive.
				boolean resume = false;

				if (!MediaManager.players.isEmpty()) {

					final long now = RecordUtil.localTimeMillis();

					// Start the waiting players whose time has come
					for (int j = 0; j < MediaManager.players.size(); ++j) {

						MediaPlayer player;
						if((player = (MediaPlayer)MediaManager.players.elementAt(j)) != null && player.isWaiting()) {

							boolean flag = false;

							// Starts a waiting player only after its resumeTime and only while
							// playing plus loading players are fewer than maxPlaying; for example,
							// with maxPlaying 2, one playing and one loading gives 2 < 2, so it
							// keeps waiting.
							if (now >= (player.resumeTime)
									&& ((MediaManager.playingCount() + MediaManager.loadingCount()) < (MediaManager.maxPlaying))) {

								 player.resumeTime = 0;

								 player.start(flag);
							}
							else {
								resume = true;
							}
						}
					}
				}

				if (MediaManager.restartTime > 0) {

					final long now = RecordUtil.localTimeMillis();
					if (now >= MediaManager.restartTime) {
						// Restarts only while players plus queued entries number at most 255;
						// otherwise the restart is retried on a later run.
						if (MediaManager.players.size() + MediaManager.queued.size() <= 255) {

							MediaManager.restartPending = true;
							MediaManager.restartTime = 0;
							MediaManager.restart();
						}
						else
							resume = true;
					}
					else
						resume = true;
				}

				// Stop the timer when nothing is left waiting
				if (!resume) {
					MediaManager.stopTimer();
				}

				return;

			case 99:

				// The flag is true only during the forced paint, because serviceRepaints completes
				// the paint before it is cleared.
				owner.hintShowing = true;

				owner.repaint();
				owner.serviceRepaints();

				owner.hintShowing = false;

				cancel();

				return;
				
			default:
				return;
		}
		
		// Show the item count of the form in its title
		try
		{
			// Since && binds tighter than ||, the title updates when the form is current or any
			// Alert is current, for example "3/10 suffix"; otherwise the task cancels itself.
			if(this.form != null && (this.owner.display.getCurrent() == this.form) ||
				this.owner.display.getCurrent() instanceof Alert)
				this.form.setTitle(RecordUtil.joinParts(String.valueOf(this.form.size()), "/",
					String.valueOf(this.form.getMaxSize()), " ", this.titleSuffix));
			else
				cancel();
		}
		catch(Exception ex) { }
	}
	
	/**
	 * Fills JpegDecoder's five static tables from resource stream 1 the first time it is called; a
	 * non-null rangeTable makes later calls return at once.
	 */
	public static void loadTables()
	{
		DataInputStream in = null;
		
		if(JpegDecoder.rangeTable != null)
			return;
		
		try
		{
			in = RecordUtil.openStream(1);
			
			// The tables are read in this order and size: 768, 256, 256, 64 and 64 entries.
			JpegDecoder.rangeTable = new short[768];
			JpegDecoder.crTable = new short[256];
			JpegDecoder.cbTable = new short[256];
			JpegDecoder.zigzagOrder = new int[64];
			JpegDecoder.idctBasis = new int[64];
			
			// Each table is stored as deltas
			short value = 0;
			
			for(int i = 0; i < 768; ++i)
				JpegDecoder.rangeTable[i] = (value += in.readShort());
			
			value = 0;
			
			for(int i = 0; i < 256; ++i)
				JpegDecoder.crTable[i] = (value += in.readShort());
			
			value = 0;
			
			for(int i = 0; i < 256; ++i)
				JpegDecoder.cbTable[i] = (value += in.readShort());
			
			value = 0;
			
			for(int i = 0; i < 64; ++i)
				JpegDecoder.zigzagOrder[i] = (value += in.readShort());		
			
			value = 0;
			
			for(int i = 0; i < 64; ++i)
				JpegDecoder.idctBasis[i] = (value += in.readShort());	
		}
		catch(Exception ex)	{ }
		finally
			{ RecordUtil.closeQuietly(in); }
	}
	
	// Decodes a PNG or JPEG image from a byte array
	public static Image decodeImage(byte[] data, int offset, int length)
	{
		// Returns null if decoding fails or throws.
		Image img = null;
		
		// Copies the slice so the decoder sees data starting at offset 0.
		if(RecordUtil.copyImageData && offset != 0)
		{
			byte[] copy = new byte[length];
			
			System.arraycopy(data, offset, copy, 0, length);
			
			data = copy;
			offset = 0;
		}
		
		try
		{
			// PNG
			if(RecordUtil.nativeDecoding || data[offset] == (byte)0x89)
				img = RecordUtil.createImage(data, offset, length);
			else // JPEG
			{
				JpegDecoder decoder = new JpegDecoder();
				
				int scale = 0;
				
				// An Image is built only if decode returns 0 and both dimensions are positive.
				if(decoder.decode(data, offset, length, scale, false) == 0 && decoder.width > 0 && decoder.height > 0)
					img = RecordUtil.createRgbImage(decoder.pixels,
										 decoder.outputWidth,
										 decoder.outputHeight,
										 false);
			}
		}
		catch(Exception ex) { }
		
		return img;
	}
	
	/**
	 * Copies up to length bytes from the input stream to the output stream.
	 *
	 * @return the number of bytes read
	 */
	public static int copyStream(InputStream in, OutputStream out, int length, PageLoader loader) {
		// The count of bytes read, which is also returned on failure or cancellation; it is 0 when
		// length is not positive.
		int readSize = 0;

		if (length > 0) {
			// The buffer is at most 10 KB, or length bytes if that is smaller.
			int bufferSize = RecordUtil.minInt(length, 1024 * 10);
			int count;
			int remaining = length;

			try {

				if (loader != null) {

					loader.totalLength = length;
					loader.receivedLength = 0;
				}

				byte buffer[] = new byte[bufferSize];

				// The loop stops on cancellation: the connection's flag when a connection is
				// given, otherwise PathUtil.cancelled.
				while (remaining > 0 && ((loader != null && !loader.cancelled) || (loader == null && !PathUtil.cancelled))) {

					// Each read asks for at most the remaining count, so no more than length bytes
					// are copied; -1 ends early.
					if ((count = in.read(buffer, 0, remaining >= buffer.length ? buffer.length: remaining)) < 0)
						break;
					readSize += count;

					if (loader != null) {

						loader.receivedLength = readSize;

						// Fires only when the running total lands exactly on a multiple of 1024:
						// every read with full 10240-byte reads, but only every 128th read with
						// 1000-byte reads.
						if ((readSize % 1024) == 0) {

							BrowserCanvas.instance2.refreshBottomBar();
							RecordUtil.sleepBriefly();
						}

						// With a loader, the flush comes before this read's write, so it pushes
						// out the previous chunk.
						out.flush();
					}

					out.write(buffer, 0, count);
					remaining -= count;
				}

			}
			catch (Throwable t) {

				// When memory runs out, a message is shown and action 1 is applied to the loader's
				// view; other errors show their text.
				if (t instanceof OutOfMemoryError) {

					BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(62));
					if (loader != null)
						BrowserCanvas.instance2.handleAction(1, loader.view);
				}
				else
					BrowserCanvas.instance2.showInfo(t.toString());
			}
		}

		// Return read size
		return readSize;
	}
}
