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
			
			players.addElement(player);
			player.start(false);
		}
		
		queued.removeAllElements();
		restartPending = false;
	}
	
	// Runs task 41 every second unless it runs already
	static void startTimer()
	{
		if(task == null)
		{
			task = new DelayedTask(41);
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
