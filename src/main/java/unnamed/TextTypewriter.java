/*
 * Reveals wrapped text one character per advance call, line by line. The draw methods show every
 * finished line in full and the current line only up to charIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import dream.game.GameCanvas;
import dream.game.ImageUtil;

public final class TextTypewriter{
	private String[] lines;
	private int lineIndex;
	private int charIndex;
	public boolean finished = false;

	public TextTypewriter(String str, int lineWidth){
		lines = ImageUtil.wrapText(str, lineWidth, GameCanvas.graphics.getFont());
	}
	
	public final void advance(){
		if(finished) return;
		charIndex++;
		// An empty line clamps charIndex back to 0 and moves on in one call; for "abc", calls show
		// "a", "ab", then jump to the next line, which draws "abc" whole.
		if(charIndex>lines[lineIndex].length()) charIndex--;

		if(charIndex+1 > lines[lineIndex].length()){
			lineIndex++;
			charIndex=0;
		}

		if(lineIndex==lines.length) finished=true;
	}

	public final void drawTypedText(Graphics g, int x, int y,  int line,  int textColor, int outlineColor){
		try{
			// Finished lines are drawn even when the partial line is skipped by the off-screen
			// checks below.
			for(int i = 0; i < lineIndex; i++) ImageUtil.drawOutlinedString(g, lines[i], x, y + i*g.getFont().getHeight(), textColor, outlineColor, Graphics.BOTTOM | Graphics.HCENTER);
			
			if(finished) return;
			if(y > Config.height) return;
			if(y < 0) return;
			if (x > Config.width) return;
			
			ImageUtil.drawOutlinedString(g, lines[lineIndex].substring(0, charIndex), x, y + lineIndex*g.getFont().getHeight(), textColor, outlineColor, Graphics.BOTTOM | Graphics.HCENTER);
		}catch(Exception ex){
  			ex.printStackTrace();
  		}
	}
	
	public final void drawCaption(Graphics g, int x, int y,  int height, int scroll){
		try{
			g.setColor(0xffffff);
			for(int i = 0; i < lineIndex; i++)g.drawString(lines[i], x, y + i*g.getFont().getHeight(), 0);
			
			if(finished) return;
			if(y > Config.height) return;
			
			if(x > Config.width) return;
			g.drawString(lines[lineIndex].substring(0, charIndex), x, y + lineIndex*g.getFont().getHeight(), 0);
			
		}catch(Exception ex){
  			ex.printStackTrace();
  		}
	}
}
