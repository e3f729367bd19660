/*
 * Persists the sound setting, GameCanvas.shopCount and GameCanvas.level as one record: save writes
 * a boolean then two ints, and load must read them back in that same order. Each call opens the
 * store itself and closes it before returning.
 */
package dream.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager
{
	private RecordStore recordStore;

	private void openStore()
	{
		try
		{
			// The true argument creates the store when it is missing, so the first load finds no
			// record 1, throws inside load and returns false.
			recordStore = RecordStore.openRecordStore("XXXX"+"", true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final boolean load()
	{
		openStore();

		// load saved settings.
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(
					recordStore.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			SoundPlayer.setEnabled( dis.readBoolean());

			GameCanvas.shopCount=dis.readInt();
			GameCanvas.level=dis.readInt();

			bais.close();
			dis.close();
			dis = null;
			recordStore.closeRecordStore();
			System.gc();
		}
		catch (Exception e)
		{

			// On a missing record or a read error, values read so far stay applied and the store
			// is closed.
			try { recordStore.closeRecordStore(); } catch (Exception e2) { }
			return false;

		}
		return true;
	}

	public final boolean save()

	{
		openStore();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{ 

			dos.writeBoolean(SoundPlayer.enabled);   
			dos.writeInt(GameCanvas.shopCount);
			dos.writeInt(GameCanvas.level);
			byte[] data = baos.toByteArray();

			try
			{
				// In a new store the first added record gets ID 1, the one load reads; later saves
				// overwrite that same record.
				if (recordStore.getNumRecords() == 0)
				{
					recordStore.addRecord(data, 0, data.length);
				}
				else
				{
					recordStore.setRecord(1, data, 0, data.length);
				}
			}
			catch (Exception e)
			{
				// Not saved: the store is closed and the caller is told.
				recordStore.closeRecordStore();
				return false;
			}
			baos.close();
			baos = null;
			dos.close();
			dos = null;
			recordStore.closeRecordStore();
			System.gc();
		}
		catch (Exception e)
		{
			return false;
		}
		return true; 
	}
}
