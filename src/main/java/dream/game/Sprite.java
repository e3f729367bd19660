/*
 * A short-lived floating effect that ages as it draws: each draw adds one to age and shifts the
 * picture by it, upward for types 0 and 3 to 5, leftward for 1 and 2, relative to view origin vx,
 * vy.
 */
package dream.game;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	int type;
	private int posX;
	int posY;
	int age;
	/**
	 * 构造一个新的spr
	 * @param type Type of Sprite
	 */
	Sprite(int type, int posX, int posY)
	{
		this.posX = posX;
		this.posY = posY;
		this.type = type;
	}

	final void draw(Graphics g, int vx, int vy)
	{
		age++;
		switch(type)
		{
		case 0:
			// With a bottom-right anchor, the second image sits one first-image width further
			// right.
			g.drawImage(GameCanvas.images[72], (posX-vx), (posY-vy-age), Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(GameCanvas.images[73], (posX-vx)+
					(GameCanvas.images[72].getWidth()), 
					(posY-vy-age), Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 1:
			g.drawImage(null, (posX-vx-age), (posY-vy), 0);
			break;

		case 2:
			g.drawImage(null,
					(posX-vx-age), (posY-vy), 0);
			break;

		case 3:
			// Types 3 to 5 each drive their own shared ballSprites entry.
			GameCanvas.ballSprites[0].setCell(0);
			GameCanvas.ballSprites[0].setOffset(posX-vx, posY-vy-age);
			GameCanvas.ballSprites[0].render();
			GameCanvas.ballSprites[0].advanceStep();
			break;

		case 4:
			GameCanvas.ballSprites[1].setCell(1);
			GameCanvas.ballSprites[1].setOffset(posX-vx, posY-vy-age);
			GameCanvas.ballSprites[1].render();
			GameCanvas.ballSprites[1].advanceStep();
			break;
		case 5:
			GameCanvas.ballSprites[2].setCell(2);
			GameCanvas.ballSprites[2].setOffset(posX-vx, posY-vy-age);
			GameCanvas.ballSprites[2].render();
			GameCanvas.ballSprites[2].advanceStep();
			break;

		}


	}
}
