package dream.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

/** Bodies of MenuTest that run in the game's class loader (see GameHarness.inGame). */
public class MenuInGame {
	public static void savesAndLoads() throws Exception {
		SaveManager save = new SaveManager();
		GameCanvas.level = 7;
		GameCanvas.shopCount = 1;
		SoundPlayer.setEnabled(false);
		assertTrue(save.save());
		GameCanvas.level = 1;
		GameCanvas.shopCount = 0;
		SoundPlayer.setEnabled(true);
		assertTrue(save.load());
		assertEquals(7, GameCanvas.level);
		assertEquals(1, GameCanvas.shopCount);
		assertFalse(SoundPlayer.enabled);
		GameCanvas.level = 8;
		save.save();
		RecordStore store = RecordStore.openRecordStore("XXXX", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		save.load();
		assertEquals(8, GameCanvas.level);
		// a missing record leaves the values as they were
		RecordStore.deleteRecordStore("XXXX");
		GameCanvas.level = 3;
		assertFalse(save.load());
		assertEquals(3, GameCanvas.level);
		// a store whose record 1 is gone cannot take the save, and says so
		store = RecordStore.openRecordStore("XXXX", true);
		store.addRecord(new byte[1], 0, 1);
		store.addRecord(new byte[1], 0, 1);
		store.deleteRecord(1);
		store.closeRecordStore();
		assertFalse(save.save());
		RecordStore.deleteRecordStore("XXXX");
		SoundPlayer.setEnabled(true);
	}
}
