/*
 * Loads the game's text resources and tracks the chosen language. loadLanguageTables reads
 * all_fonts_charmap.utf8 into fontCharMap and builds langEntries from the comma-separated pairs in
 * langs.utf8. Both go through readUtfChars, called once to count characters and again to fill a
 * buffer. selectLanguage sets the game's fonts and fills strings from the entry's text file, while
 * loadSavedLanguage and saveLanguage keep the index as one byte in the currentLanguage2 record
 * store. Text captions need strings filled first, and releaseStrings clears the tables so
 * loadLanguageTables can run again.
 */
package com.ixtatec.fastfurious63d;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

final class LanguageText
{

	private GameCanvas game;
	public String errorText=null;
	int langCount;
	int langIndex;
	int[] fontCharMap;
	int fontCharCount;
	LanguageEntry[] langEntries;
	String[] strings;

	public LanguageText(GameCanvas argGame)
	{
		game = argGame;
		strings = null;

		langIndex = 0;
		fontCharCount = 0;
		fontCharMap = null;
		langCount = 0;
		langEntries = null;
	}

	final void loadLanguageTables() throws IOException
	{
		int num_symbols = -1;
		char[] charBuf = null;

		String sfile = "all_fonts_charmap.utf8";

		// A map already present triggers the assert; releaseStrings nulls it before a reload.
		if (fontCharMap != null)
		{
			GameCanvas.assertCheck(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 43, game);
		}

		// With no buffers and maxChars 0 nothing is written and only the count returns; the second
		// call then writes that many chars.
		num_symbols = readUtfChars(sfile, null, null, 0);
		if (num_symbols > 0)
		{
			fontCharMap = new int[num_symbols];

			fontCharCount = num_symbols;

			readUtfChars(sfile, fontCharMap, null, fontCharCount);

		}
		sfile = "langs.utf8";
		if (langEntries != null)
		{
			GameCanvas.assertCheck(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 386, game);
		}

		langCount = 0;
		// The extra slot holds a 0 that is never a comma, so the last field closes at i ==
		// num_symbols - 1 and the append stops just before it.
		num_symbols = readUtfChars(sfile, null, null, 0) + 1;
		charBuf = new char[num_symbols];
		charBuf[num_symbols - 1] = 0;

		readUtfChars(sfile, null, charBuf, num_symbols - 1);
		int i = 0;
		int start = 0;
		int fieldCount = 0;
		// every language takes two comma-separated fields
		for (i = 0; i < num_symbols; i++)
		{
			// Each comma and the final slot end one field, and halving gives languages:
			// "English,en,Deutsch,de" has 4 field ends and so 2 languages.
			if (charBuf[i] == ',' || i == num_symbols - 1)
			{
				langCount++;
			}
		}
		langCount >>= 1;

		GameCanvas.assertCheck(langCount > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 420, game);

		langEntries = new LanguageEntry[langCount];
		for (i = 0; i < langCount; i++)
		{
			langEntries[i] = null;
		}

		String displayName = null;
		String id = null;

		fieldCount = i = start = 0;
		int entryCount = 0;
		for (i = 0; i < num_symbols; i++)
		{
			if (charBuf[i] == ',' || i == num_symbols - 1)
			{

				fieldCount++;

				StringBuffer sb = new StringBuffer();
				System.out.println((new StringBuffer("String access ")).append(start).append(" to ").append(i - start).append(". ").append(charBuf.length).toString());

				sb.append(charBuf, start, i - start);

				// Odd fields are display names and even fields ids, so a pair is complete on each
				// even field.
				if (fieldCount % 2 == 1)
				{
					displayName = sb.toString();
				}
				else
				{
					id = sb.toString();
				}
				start = i + 1;

				if (fieldCount % 2 == 0)
				{

					String fileName = null;

					// trim drops spaces and the 0 slots left where a line break was skipped, so an
					// id of " de" gives text_DE.txt.
					fileName = (new StringBuffer("text_")).append(id.trim().toUpperCase()).append(".txt").toString();

					sfile = fileName;

					if (fileName != null)
					{
						langEntries[entryCount++] = new LanguageEntry(sfile, id, displayName);
					}
				}
			}
		}
		GameCanvas.assertCheck(entryCount <= langCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 500, game);

		// From here langCount counts built entries, which releaseStrings and the range check in
		// loadSavedLanguage rely on.
		langCount = entryCount;
	}

	/**
	 * Reads the whole resource as one modified-UTF-8 string and walks it up to and including the
	 * first '\n', or to its end. Returns the number of chars walked, line-break chars included.
	 * Only positions below maxChars are written, and '\n' and '\r' positions never are: intBuf
	 * gets raw chars, charBuf the game.mapCharacter result.
	 */
	private int readUtfChars(String sfile, int[] intBuf, char[] charBuf, int maxChars) throws IOException
	{
		String text = null;
		DataInputStream dis = null;
		int bytesRead = 0;

		try
		{
			dis = new DataInputStream(game.getClass().getResourceAsStream((new StringBuffer("/")).append(sfile).toString()));
			int numBytes = dis.available();

			byte[] rawBytes = new byte[numBytes];
			byte[] paddedBytes = new byte[numBytes + 2];

			// prefix the raw bytes with a two-byte length so readUTF can decode them
			dis.readFully(rawBytes);
			// The prefix keeps only the low 16 bits of numBytes, so a resource must stay below
			// 65536 bytes for the length to match.
			paddedBytes[0] = (byte) (numBytes >> 8);
			paddedBytes[1] = (byte) numBytes;

			for (int j = 0; j < numBytes; j++)
			{
				paddedBytes[j + 2] = rawBytes[j];
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(paddedBytes);

			dis.close();
			dis = null;

			dis = new DataInputStream(bais);
			// If decoding fails, text stays empty and charAt(0) throws. That lands in the outer
			// catch with 0 read.
			text = "";
			try
			{
				text = dis.readUTF();
				System.out.println((new StringBuffer("\tUTF-8 LOADED: ")).append(text).toString());
			}
			catch (Exception e)
			{
			}

			int i = 0;
			boolean done = false;
			char c = 0;
			while (!done)
			{
				c = text.charAt(i);
				if (c != '\n' && c != '\r')
				{
					if (i < maxChars)
					{
						if (intBuf != null)
						{
							intBuf[i] = c;
						}

						if (charBuf != null)
						{
							charBuf[i] = (char) game.mapCharacter(c);
						}
					}
				}

				i++;

				if (c == '\n')
				{
					done = true;
				}
				else if (i >= text.length())
				{
					done = true;
				}
			}
			bytesRead = i;
		}
		catch (Exception ex2)
		{

			if (dis != null)
			{
				dis.close();
			}

			// bytesRead is set only after the walk completes, so any exception returns 0.
			GameCanvas.assertCheck(bytesRead > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 350, game);

			return bytesRead;
		}
		finally
		{
			if (dis != null)
			{
				dis.close();
			}
		}

		GameCanvas.assertCheck(bytesRead > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 350, game);

		return bytesRead;

	}

	/**
	 * page must be 0 to 4; only entry 0 depends on scoreService.enabled.
	 */
	public final int getHelpTextId(int page)
	{
		int[] textIds = {
			!game.scoreService.enabled ? 453 : 40, 41, 43, 44, 385
		};
		return textIds[page];
	}

	public final void drawCaption(int caption, int side)
	{
		// Captions 1 and 2 stay hidden while the popup queue is active.
		if (game.popupQueue != null && game.popupQueue.isActive() && (caption == 1 || caption == 2))
		{
			return;
		}

		// Default position is bottom-left with a 3 px margin, 14 px above the bottom. In landscapeMode
		// it is always the right side, and side 1 moves it to the top.
		int x = 3;
		int y = GameCanvas.screenHeight - 14;

		if (GameCanvas.landscapeMode)
		{
			// On a 240 px wide screen this gives 223, leaving 14 px for the caption and a 3 px
			// margin.
			x = GameCanvas.screenWidth - 3 - 14;
			if (side == 1)
			{
				y = 0;
			}
		}
		else if (side == 1)
		{
			x = GameCanvas.screenWidth - 3 - 14;
		}

		switch (caption)
		{

			case 0:
				game.drawSprite(340, x, y);
				return;

			case 1:
				game.drawSprite(344, x, y);
				return;

			case 2:
				game.drawSprite(348, x, y);
				return;

			case 7:
				game.drawSprite(188, x, y);
				return;

			default:
				// Other captions index strings, so selectLanguage must have filled it and caption
				// must be below 458.
				if (GameCanvas.landscapeMode)
				{
					game.bodyFont.drawString(strings[caption], 0, strings[caption].length(), x + 14, y, 2);
				}
				else
				{
					if (side == 0)
					{
						game.bodyFont.drawString(strings[caption], 0, strings[caption].length(), 3, GameCanvas.screenHeight - 14, 0);
					}
					else
					{
						game.bodyFont.drawString(strings[caption], 0, strings[caption].length(), GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 14, 2);
					}
					break;
				}
				break;
		}
	}

	public final void drawFooter()
	{
		// In landscapeMode only modes 1 and 6 draw a footer; elsewhere modes other than 1 and 6 get
		// sprite 416.
		if (GameCanvas.landscapeMode)
		{
			if (game.mode == 1 || game.mode == 6)
			{
				game.drawSprite(420, 0, GameCanvas.screenHeight - game.getSpriteHeight(420));
			}
		}
		else if (game.mode == 1 || game.mode == 6)
		{
			game.drawSprite(420, 0, GameCanvas.screenHeight - game.getSpriteHeight(420));
		}
		else
		{
			game.drawSprite(416, 0, GameCanvas.screenHeight - game.getSpriteHeight(416));
		}
	}

	private static void deleteLanguageStore(RecordStore store)
	{
		// A store left open by the failed step is closed first, or it cannot be deleted.
		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		try
		{
			RecordStore.deleteRecordStore("currentLanguage2");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns true only when a stored index within game.gameText.langCount was applied. Any
	 * failure deletes the store and falls back to index 0.
	 */
	public final boolean loadSavedLanguage()
	{
		RecordStore store = null;
		try
		{
			byte[] record = null;
			// Opening with false fails when no store exists; that lands in a catch and returns
			// false.
			store = RecordStore.openRecordStore("currentLanguage2", false);
			if (store.getNumRecords() == 1)
			{
				record = store.getRecord(1);
				// The byte is signed: a stored 200 reads as -56, fails the range check below and
				// leaves index 0.
				langIndex = record[0];

				store.closeRecordStore();

				if (langIndex > -1 && langIndex < game.gameText.langCount)
				{
					selectLanguage(langIndex);

					return true;
				}
				// An out-of-range index keeps the store and falls to the return false below; no
				// path returning false calls selectLanguage, so callers must still select a
				// language.
				langIndex = 0;
			}
			else
			{
				store.closeRecordStore();
				langIndex = 0;
				return false;
			}
		}
		catch (InvalidRecordIDException invalidrecordidexception)
		{
			deleteLanguageStore(store);
		}
		catch (Exception e)
		{
			deleteLanguageStore(store);
		}
		langIndex = 0;
		return false;
	}

	public final void saveLanguage()
	{
		RecordStore store = null;
		try
		{

			store = RecordStore.openRecordStore("currentLanguage2", true);

			byte[] record = new byte[1];

			record[0] = (byte) langIndex;

			// An existing single record keeps its other bytes and has only byte 0 replaced.
			if (store.getNumRecords() == 1)
			{
				record = store.getRecord(1);
				record[0] = (byte) langIndex;

				store.setRecord(1, record, 0, 1);
			}
			else
			{
				// Any other record count is rebuilt in a fresh store so the one new record gets ID
				// 1, the ID loadSavedLanguage reads.
				store.closeRecordStore();
				RecordStore.deleteRecordStore("currentLanguage2");
				store = RecordStore.openRecordStore("currentLanguage2", true);

				store.addRecord(record, 0, 1);
			}

			store.closeRecordStore();
		}
		catch (RecordStoreFullException e)
		{
			// A full store only raises game.recordStoreFull and, unlike other failures, does not
			// delete the store.
			game.recordStoreFull = true;
		}
		catch (Exception e)
		{
			deleteLanguageStore(store);
		}
	}

	public final void releaseStrings()
	{
		strings = null;
		System.gc();
		// Needs langEntries from loadLanguageTables, holding langCount non-null entries.
		for (int i = 0; i < langCount; i++)
		{
			LanguageEntry le = langEntries[i];

			le.data = null;
			langEntries[i] = null;
		}

		langEntries = null;

		// With fontCharMap and langEntries null, loadLanguageTables can run again without its
		// asserts firing.
		fontCharMap = null;
		fontCharCount = 0;
	}

	public final void selectLanguage(int langNo)
	{
		langIndex = langNo;
		game.languageIndex = langNo;

		// Language 0 uses fontLarge for titleFont and bodyFont for headingFont; all others
		// use bodyFont and smallFont.
		if (game.languageIndex == 0)
		{
			game.textFont = game.bodyFont;

			game.smallTextFont = game.smallFont;

			game.menuItemFont = game.bodyFont;

			game.titleFont = game.fontLarge;

			game.headingFont = game.bodyFont;
		}
		else
		{
			game.textFont = game.bodyFont;

			game.smallTextFont = game.smallFont;

			game.menuItemFont = game.bodyFont;

			game.titleFont = game.bodyFont;

			game.headingFont = game.smallFont;
		}

		// The 458-slot array is allocated once and refilled on each language switch.
		if (strings == null)
		{
			strings = new String[458];
		}

		try
		{
			int count = 0;
			// Any exception from here is swallowed, leaving strings with whatever it already held.
			count = game.loadStrings(strings, langEntries[langIndex].fileName, 458);

			if (count != 458)
			{
				GameCanvas.assertAt(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 657, game);
			}
		}
		catch (Exception exception)
		{
		}

	}
}
