import java.util.Vector;

/**
 * The media players of the open pages. While a player waits, DelayedTask 41 runs every second:
 * it starts the waiting players whose resumeTime has passed, as long as fewer than maxPlaying
 * play or load, and once restartTime has passed it calls restart() to start the queued players
 * again.
 */
public final class MediaManager
{
	// The player of the focused media item
	public static MediaPlayer current;
	
	public static Vector players = new Vector();
	
	// Players to be started again by restart()
	public static Vector queued = new Vector();
	
	public static int maxPlaying = 1;
	
	public static long restartTime;
	public static boolean restartPending;
	
	private static DelayedTask task;
	
	// An instance is a playback shown with its progress (RecordUtil.activePlayback): its player,
	// the mode (1 shows the time limit as progress), its state, an animation at frame (-1 when
	// none) of frameCount frames (DelayedTask 33), and the time DelayedTask 34 counts (-1 when
	// not counting) until the time limit, which sets timedOut.
	public MediaPlayer player;
	public int mode;
	public int state;
	public int frame = -1;
	public int frameCount;
	public long elapsed = -1;
	public boolean timedOut;
	
	public final boolean isRunning()
	{
		return player != null && player.isPlaying();
	}
	
	// The animation reached its last frame
	public final void finish()
	{
		frame = -1;
	}
	
	// Stops the animation and the time count
	public final void stop()
	{
		frame = -1;
		elapsed = -1;
	}
	
	public final void release()
	{
		player = null;
		
		// The shown playback is cleared only when it is this one.
		if(RecordUtil.activePlayback == this)
			RecordUtil.activePlayback = null;
	}
	
	public static int playingCount()
	{
		int count = 0;
		
		for(int i = 0; i < players.size(); ++i)
			if(((MediaPlayer)players.elementAt(i)).state == MediaPlayer.PLAYING)
				++count;
		
		return count;
	}
	
	public static int loadingCount()
	{
		int count = 0;
		
		for(int i = 0; i < players.size(); ++i)
			if(((MediaPlayer)players.elementAt(i)).state == MediaPlayer.LOADING)
				++count;
		
		return count;
	}
	
	// Puts the queued players back among the players and starts them. Task 41 stops its timer
	// right after this call unless another player waits, so they are not left waiting for it.
	public static void restart()
	{
		for(int i = 0; i < queued.size(); ++i)
		{
			MediaPlayer player = (MediaPlayer)queued.elementAt(i);
			
			// The players are started here directly, without waiting for task 41 or maxPlaying.
			players.addElement(player);
			player.start(false);
		}
		
		// Cleared after the loop, which reads the elements by index.
		queued.removeAllElements();
		restartPending = false;
	}
	
	// Stop: closes the players that load or play, so that one waiting for them (maxPlaying) plays
	public static void stopPlaying()
	{
		for(int i = 0; i < players.size(); ++i)
			if(((MediaPlayer)players.elementAt(i)).playTime != -1)
				((MediaPlayer)players.elementAt(i)).close();
	}
	
	// Runs task 41 every second unless it runs already
	static void startTimer()
	{
		// Only one task 41 runs; stopTimer clears task so the next call schedules a new one.
		if(task == null)
		{
			task = new DelayedTask(41);
			// First run at once, then every 1000 ms.
			BrowserCanvas.instance2.timer.schedule(task, 0L, 1000L);
		}
	}
	
	public static void stopTimer()
	{
		if(task != null)
			task.cancel();
		
		task = null;
	}
}
