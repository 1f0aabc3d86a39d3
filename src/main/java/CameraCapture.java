import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera behind a file field: the constructor starts the viewfinder on the browser canvas,
 * DelayedTask 15 takes the snapshot and task 23 decodes it for the preview, setting
 * width and height. The capture player is static, as there is one camera: reset() closes it.
 */
public final class CameraCapture
{
	/**
	 * Static, so the reset in a new capture closes a player a previous capture left open.
	 */
	private static Player player;
	
	public VideoControl videoControl;
	
	// The snapshot as encoded by the camera; null until it is taken
	public byte[] snapshot;
	
	public int width;
	public int height;
	
	public CameraCapture(BrowserCanvas canvas, MenuItem field)
	{
		// A camera left open by an earlier capture is closed first
		reset();
		// The form field the snapshot is posted through (the canvas fills it on OK)
		canvas.currentPage.searchForm = field;
		
		// On failure videoControl stays null and task 15 fails when it takes the snapshot
		try
		{
			player = Manager.createPlayer("capture://video");
			// MMAPI gives a player's controls only once it is realized, so getControl must follow
			// this.
			player.realize();
			
			videoControl = (VideoControl)player.getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
			videoControl.setVisible(true);
			
			player.start();
		}
		catch(Exception ex)
			{ reset(); }
	}
	
	// Hides the viewfinder and stops the capture; the camera may already be closed
	public final void dispose()
	{
		try
		{
			// The player is only stopped here; reset() is what closes it and frees the camera.
			videoControl.setVisible(false);
			player.stop();
		}
		catch(Exception ex) { }
	}
	
	public static void reset()
	{
		if(player != null)
			player.close();
		
		// Cleared so a second reset does nothing.
		player = null;
	}
}
