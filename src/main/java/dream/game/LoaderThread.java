/*
 * Runs GameCanvas.handleShopAction for its owning canvas on a separate thread.
 */
package dream.game;

final class LoaderThread extends Thread
{
	private final GameCanvas owner;
	
	LoaderThread(GameCanvas owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		GameCanvas.handleShopAction(owner);
	}
}
