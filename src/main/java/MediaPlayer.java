import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A media item of a page, played through javax.microedition.media. It waits in
 * MediaManager.players until DelayedTask 41 starts it; while it loads and plays, DelayedTask 32
 * (tickTask, run every second by timer) counts playTime up from startTime and closes it with an
 * error once RecordUtil.mediaTimeout has passed.
 */
public final class MediaPlayer implements Runnable, PlayerListener
{
	public static Timer timer;
	public static TimerTask tickTask;
	
	static final int WAITING = 0;
	static final int LOADING = 1;
	static final int PLAYING = 2;
	static final int CLOSED = 3;
	
	int state;
	
	// The page of the item, the tab that shows it, whether the item is on screen, and its track (-1 for none)
	public PageLoader loader;
	public RecordUtil page;
	public boolean visible;
	public int trackIndex = -1;
	
	// Progress shown for the item, out of total
	public int total;
	public long progress;
	
	// -1 when not counting, 0 while loading
	public long playTime = -1;
	public long startTime;
	
	// The time (RecordUtil.currentTime) before which task 41 does not start the player
	public long resumeTime;
	
	public String error;
	public String address;
	
	private byte[] data;
	private String type;
	private boolean loop;
	private Player player;
	
	public MediaPlayer(PageLoader loader, byte[] data, String type)
	{
		this.loader = loader;
		this.page = loader.view;
		this.data = data;
		this.type = type;
		
		// The index is the player's position in players when it was added.
		trackIndex = MediaManager.players.size();
		MediaManager.players.addElement(this);
		// Each new player makes sure task 41 runs to start it.
		MediaManager.startTimer();
	}
	
	public final boolean isWaiting()
	{
		return state == WAITING;
	}
	
	public final boolean isPlaying()
	{
		return state == PLAYING;
	}
	
	public final void setError(String message)
	{
		error = message;
		BrowserCanvas.instance2.showInfo(message);
	}
	
	// Loads and starts the player in its own thread; a loop plays the item until it is closed
	public final void start(boolean loop)
	{
		this.loop = loop;
		state = LOADING;
		error = null;
		// 0 marks loading for tick task 32 and for MediaManager.stopPlaying.
		playTime = 0;
		
		// One timer and tick task for all players, created on the first start and not cancelled
		// here.
		if(timer == null)
		{
			DelayedTask task = new DelayedTask(32);
			
			task.active = true;
			tickTask = task;
			timer = new Timer();
			timer.schedule(task, 1000L, 1000L);
		}
		
		// The player is created and started on its own thread, so start returns at once.
		new Thread(this).start();
	}
	
	public final void run()
	{
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			
			if(player == null)
				throw new MediaException(type);
			
			player.addPlayerListener(this);
			// -1 repeats until closed; END_OF_MEDIA then does not close the item.
			player.setLoopCount(loop ? -1 : 1);
			player.realize();
			player.prefetch();
			player.start();
		}
		catch(Exception ex)
		{
			setError(ex.toString());
			close();
		}
	}
	
	public final void playerUpdate(Player p, String event, Object eventData)
	{
		if(event.equals(PlayerListener.STARTED))
		{
			// Closed while it loaded
			if(state == CLOSED)
				p.close();
			else
			{
				state = PLAYING;
				// From here the tick task counts playing time from startTime.
				playTime = startTime = System.currentTimeMillis();
			}
		}
		else if(event.equals(PlayerListener.ERROR))
		{
			setError(String.valueOf(eventData));
			close();
		}
		else if(event.equals(PlayerListener.END_OF_MEDIA) && !loop)
			close();
	}
	
	public final void close()
	{
		// CLOSED is set before the player is closed, so a STARTED event arriving later closes it.
		state = CLOSED;
		playTime = -1;
		
		if(player != null)
			player.close();
		
		// The focused item's page gets its own right soft key back; one that waits for this item keeps Stop
		if(this == MediaManager.current && loader.rightCommand == BrowserCanvas.commands[42])
		{
			loader.rightCommand = null;
			BrowserCanvas.instance2.updateCommands();
			BrowserCanvas.instance2.repaint();
		}
		
		// The open player screen shows the new state, as after its own Stop
		if(BrowserCanvas.instance2.display.getCurrent() instanceof MediaScreen)
			RecordUtil.setCurrentDisplay(new MediaScreen());
	}
}
