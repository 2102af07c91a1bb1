/*
 * Runs the pause screen of a MIDP game and saves or loads game state. The caller invokes draw()
 * once per frame. It paints a tiled background cached in an off-screen image, then either the menu
 * or a save-progress screen, reads released keys through the Game, and returns the chosen action.
 * Choosing Save sets a flag, so the next draw() runs save(). save() serializes game state into
 * record 1 of the record store, and load() feeds that record back to the Game. storeName is set
 * only by reset().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PauseMenu {
	public Image tile;
	public int cursor;
	public Image buffer;
	public String storeName;
	public boolean saveRequested;
	public int saveFrames;
	public int saveResult;
	public long lastTick;
	public boolean backgroundDrawn;
	public Game game;
	
	
	/**
	 * Fakes a one-pixel black outline by drawing the text in black at the four diagonal offsets,
	 * then once in the given colour. When center is true, offsetx is ignored and the text is
	 * centred on the canvas width: 60 px of text on a 240 px canvas starts at 120 - 30 = 90.
	 * Otherwise ofx stays 0, so offsetx is the left edge.
	 */
	private final void drawText(Graphics g, String title, int offsetx, int offsety, int cr, int cg, int cb, boolean center, boolean bold) {
		int w;
		Font f = Font.getFont(Font.FACE_MONOSPACE, bold ? Font.STYLE_BOLD : 0, Font.SIZE_MEDIUM);
		g.setFont(f);
		w = f.stringWidth(title);
		
		int ofx = 0;
		if (center) {
			ofx = w / 2;
		}
		
		g.setColor(0,0,0);
		// Black outline first, then the text itself in the given colour
		if (center) {
			int cx = this.game.canvas.getWidth() / 2;
			g.drawString(title, cx - ofx - 1,  offsety - 1, Graphics.LEFT|Graphics.TOP);
			g.drawString(title, cx - ofx - 1,  offsety + 1, Graphics.LEFT|Graphics.TOP);
			g.drawString(title, cx - ofx + 1,  offsety - 1, Graphics.LEFT|Graphics.TOP);
			g.drawString(title, cx - ofx + 1,  offsety + 1, Graphics.LEFT|Graphics.TOP);
			g.setColor(cr, cg, cb);
			g.drawString(title, cx - ofx,  offsety, Graphics.LEFT|Graphics.TOP);
		} else {
			g.drawString(title, -ofx + offsetx - 1,  offsety - 1, Graphics.LEFT|Graphics.TOP);
			g.drawString(title, -ofx + offsetx - 1,  offsety + 1, Graphics.LEFT|Graphics.TOP);
			g.drawString(title, -ofx + offsetx + 1,  offsety - 1, Graphics.LEFT|Graphics.TOP);
			g.drawString(title, -ofx + offsetx + 1,  offsety + 1, Graphics.LEFT|Graphics.TOP);
			g.setColor(cr, cg, cb);
			g.drawString(title, -ofx + offsetx,  offsety, Graphics.LEFT|Graphics.TOP);
		}
		
		
	}
	
	public PauseMenu(Game game) {
		this.game = game;
		// The buffer is sized to the canvas and holds the tiled background, so the tiles are not
		// redrawn every frame.
		this.buffer = Image.createImage(game.canvas.getWidth(), game.canvas.getHeight());
		try {
			// If the tile image fails to load, the exception is swallowed and tile stays null.
			this.tile = Image.createImage("/g/o.png");
		} catch (Exception e) {
			
		}
	}
	
	final void reset(String storeName) {
		this.cursor = 0;
		this.saveRequested = false;
		this.storeName = storeName;
		this.backgroundDrawn = false;
		Graphics gc = buffer.getGraphics();
		gc.setColor(0, 0, 0);
	}
	
	final Graphics getBufferGraphics() {
		return buffer.getGraphics();
	}
	
	// Returns 0 when a save was requested, 1 to resume game, 2 to exit, -1 to remain in pause
	final int draw(Graphics gc) {
		// The save runs at the start of the draw after the one that chose Save, then the "Saving"
		// screen, or "Save failed" when save() fails, shows for seven ticks.
		if (saveRequested) {
			saveResult = save();
			saveRequested = false;
			saveFrames = 7;
			lastTick = System.currentTimeMillis();
		}
		
		{
			if (!backgroundDrawn) {
				Graphics buf = buffer.getGraphics();
				// Tiles 16 px images over a fixed 300x300 area, whatever the canvas size. This
				// runs only while backgroundDrawn is false, which reset(), Resume and Exit
				// restore.
				for (int y = 0;y < 300;y+=16) {
					for (int x = 0;x < 300;x+=16) {
						buf.drawImage(this.tile, x, y, 0);
					}
				}
				backgroundDrawn = true;
			}
			

			gc.drawImage(buffer, 0, 0, Graphics.LEFT|Graphics.TOP);		
		}
		
		if (saveFrames == 0) {
			drawText(gc, "PAUSED", 0, game.canvas.getHeight()/2 - 20, 0xFF, 0xFF, 0xFF, true, true);	
			drawText(gc, "Save", 0, game.canvas.getHeight()/2 - 5, 0xFF, 0xFF, 0xFF, true, cursor == 0);		
			drawText(gc, "Resume", 0, game.canvas.getHeight()/2 + 8, 0xFF, 0xFF, 0xFF, true, cursor == 1);		
			drawText(gc, "Exit", 0, game.canvas.getHeight()/2 + 21, 0xFF, 0xFF, 0xFF, true, cursor == 2);	
			
			// The arrow's y follows the item rows, which are 13 px apart: cursor 2 gives height/2
			// - 5 + 26 = height/2 + 21, the Exit row.
			drawText(gc, ">", game.canvas.getWidth()/2 - 50, game.canvas.getHeight()/2 - 5 + 13*cursor, 0xFF, 0xFF, 0xFF, false, false);		
			
			
			// Up: 1 or 50, down: 6 or 56, select: 8 or 53
			if (game.isReleased(1) || game.isReleased(50)) {
				// The cursor wraps, so Up on Save moves to Exit and Down on Exit returns to Save.
				cursor--;
				if (cursor < 0)
					cursor = 2;
				game.clearKeys();
			} else if (game.isReleased(6) || game.isReleased(56)) {
				cursor++;
				if (cursor > 2)
					cursor = 0;
				game.clearKeys();
			} else if (game.isReleased(8) || game.isReleased(53)) {
				// Process action item
				switch (cursor) {
				case 0:
					saveRequested = true;
					
					return 0; // Save game, done on the next draw call
				case 1:
					this.cursor = 0;
					backgroundDrawn = false;
					return 1; // Resume game
				case 2:
					this.cursor = 0;
					backgroundDrawn = false;
					return 2; // Leave game
				}
				game.clearKeys();
			}
		} else {
			// The number of dots grows as saveFrames counts down: 7 shows none and 1 shows six. At
			// 500 ms per step, the screen stays up for about 3.5 s before the menu returns.
			drawText(gc, saveResult == 0 ? "Saving" : "Save failed", 0, game.canvas.getHeight()/2 - 5, 0xFF, 0xFF, 0xFF, true, true);	
			String t = ".";
			int sx = game.canvas.getWidth()/2 - 20;
			for (int i = 0;i < 7 - saveFrames;i++) {
				drawText(gc, t, sx + i*7, game.canvas.getHeight()/2, 0xFF, 0xFF, 0xFF, false, true);			
			}
			
			// saveFrames drops by at most one per draw call, and only after more than 500 ms have
			// passed.
			if (System.currentTimeMillis() - lastTick > 500) {
				saveFrames--;
				lastTick = System.currentTimeMillis();
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns 0 when game.loadState read the record, and 2 when the store cannot be opened, read
	 * or closed, or when it holds no save.
	 */
	final int load() {
		int result = 0;
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException e) {
			return 2;
		}
		
		try {
			// A next record ID of 2 means exactly one record has been added, with ID 1, which is
			// the slot save() writes. Any other value is treated as having no save.
			if (store.getNextRecordID() == 2) {
				byte[] buf = store.getRecord(1);
				
	
				ByteArrayInputStream bis = new ByteArrayInputStream(buf);
				DataInputStream dis = new DataInputStream(bis);
				
				try {
					game.loadState(dis);
				} catch (Exception e) {
					e.printStackTrace();
					result = 2; // Error in loading
				}
			} else {
				result = 2;
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e2) {
			}
			return 2;
		}
		
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			return 2;
		}
		
		System.gc();
		
		return result;
	}
	
	/**
	 * Returns 0 on success and 2 on any failure; a failure after the store opened closes it first.
	 */
	final int save() {
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException e) {
			return 2;
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			// State is first written to memory, so the store is touched only once the complete
			// byte array exists.
			game.saveState(dos);
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e2) {
			}
			return 2; // Error in saving
		}
		
		byte[] buf = bos.toByteArray();
		try {
			// Overwrites record 1 when it exists. Otherwise addRecord is used, which on a new
			// store creates ID 1.
			if (store.getNextRecordID() == 2) {
				store.setRecord(1, buf, 0, buf.length);
			} else {
				store.addRecord(buf, 0, buf.length);
			}
		} catch (RecordStoreException e) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e2) {
			}
			return 2;
		}
		
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			return 2;
		}
		
		System.gc();
		
		return 0; // No problems
	}
}
