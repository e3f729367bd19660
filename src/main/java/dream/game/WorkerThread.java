/*
 * A thread whose run passes its owning canvas to GameCanvas.handleShopAction.
 */
package dream.game;

final class WorkerThread extends Thread
{
	private final GameCanvas owner;

	WorkerThread(GameCanvas owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		GameCanvas.handleShopAction(this.owner);
	}
}
