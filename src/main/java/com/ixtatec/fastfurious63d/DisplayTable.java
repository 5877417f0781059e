/*
 * Holds one row of TextItem cells in a growable array and draws it centred on a given width, using
 * the shared ItemList metrics for column widths. reserve must come before the first addCell, since
 * cells starts null and addCell grows the array only when it is one slot from full. clear drops
 * the array, so reserve is needed again after it. A copy shares game and metrics with its source
 * but builds new TextItems from each source cell's type, text and imageId.
 */
package com.ixtatec.fastfurious63d;

final class DisplayTable
{

	private GameCanvas game;
	ItemList metrics;
	private int capacity;
	private int cellCount;
	private int growStep;
	private TextItem[] cells;
	private boolean cellsInit;

	public DisplayTable(GameCanvas argGame)
	{
		cellsInit = false;
		growStep = 1;
		metrics = null;
		cellCount = 0;
		capacity = 0;
		cells = null;

		game = argGame;
	}

	public DisplayTable(DisplayTable src)
	{
		cellsInit = false;
		growStep = 1;
		metrics = null;
		cellCount = 0;
		capacity = 0;
		cells = null;

		game = src.game;
		metrics = src.metrics;
		growStep = src.growStep;

		if (!cellsInit)
		{
			cells = null;
			cellCount = 0;
			capacity = 0;
		}
		if (src.cellsInit)
		{
			reserve(src.capacity);

			for (int i = 0; i < src.cellCount; i++)
			{
				TextItem item = src.cells[i];

				// Each cell is rebuilt as a new TextItem, so the copy holds none of src's cell
				// objects.
				addCell(item.type, item.text, item.imageId);
			}
		}
	}

	public final void reserve(int amount)
	{
		grow(amount);
		cellsInit = true;
	}

	public final void clear()
	{
		for (int i = 0; i < cellCount; i++)
		{
			cells[i] = null;
		}
		cells = null;
		cellCount = 0;
		capacity = 0;
		cellsInit = false;
	}

	public final void addCell(int item_type, String item_text, int item_sprite)
	{
		// Growing at capacity - 1 keeps a spare slot: after reserve(1) the first add grows the
		// array to 2 and the second to 3.
		if (cellCount == capacity - 1)
		{
			grow(growStep);
		}
		cellCount++;

		TextItem item = new TextItem(game);

		item.type = (short) item_type;

		if (item_text != null)
		{
			item.text = item_text;
		}
		else
		{
			item.text = null;
		}
		item.imageId = item_sprite;
		cells[cellCount - 1] = item;
	}

	private void grow(int amount)
	{
		// Allocates capacity + amount slots and copies only the first cellCount references,
		// leaving the rest null.
		int s = capacity + amount;

		TextItem[] temp = new TextItem[s];
		for (int i = 0; i < s; i++)
		{
			if (i < cellCount)
			{
				temp[i] = cells[i];
			}
			else
			{
				temp[i] = null;
			}
		}
		cells = temp;
		capacity = s;
	}

	public final int getCellCount()
	{
		return cellCount;
	}

	private int cellWidth(int i)
	{
		int a = cells[i].measure();
		int b = cells[i].measure();

		return a > b ? a : b;
	}

	/**
	 * metrics.columnWidths needs at least columnCount slots. Columns with a cell take that cell's
	 * width. Any further column takes the sum of all widths divided by the column count: cells of
	 * 30 and 50 over 4 columns give 20. Widths only ever grow.
	 */
	public final void layoutWidths()
	{
		GameCanvas.assertCheck(metrics != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\displaytable.hpp", 564, game);

		int i = 0;
		int limit = metrics.columnCount;

		for (i = 0; i < limit; i++)
		{

			int new_width = 0;

			if (i < cellCount)
			{
				new_width = cellWidth(i);
			}
			else
			{

				int w = 0;
				for (int j = 0; j < cellCount; j++)
				{
					w += cellWidth(j);
				}
				new_width = w / limit;
			}
			metrics.columnWidths[i] = (new_width > metrics.columnWidths[i]) ? new_width : metrics.columnWidths[i];
		}
	}

	/**
	 * Height comes from the item type: 1 smallFont, 2 bodyFont, 3 the item's sprite, otherwise
	 * 0.
	 */
	public final int maxCellHeight(boolean allowHighlight)
	{
		TextItem item = null;
		int max_height = 0;

		int h;

		for (int i = 0; i < cellCount; i++)
		{
			item = cells[i];

			switch (item.type)
			{
				case 1:
					h = item.owner.smallFont.getHeight();
					break;

				case 2:
					h = item.owner.bodyFont.getHeight();
					break;

				case 3:
					h = item.owner.getSpriteHeight(item.imageId);
					break;

				default:
					h = 0;
					break;
			}

			max_height = h > max_height ? h : max_height;
		}

		// An empty row gives 0, and allowHighlight does not change the result.
		return max_height;
	}

	/**
	 * Fills the highlight first, then places up to three cells around the horizontal centre.
	 * Returns y plus the row height when 1 to 3 cells are drawn, else y, though the highlight is
	 * still filled.
	 */
	public final int drawRow(int x, int y, int width, boolean draw_highlight)
	{
		int highlight_pad = 0;
		int height = maxCellHeight(draw_highlight);

		if (draw_highlight)
		{
			// When game.itemListCount is 1 the highlight reaches 70 px further left.
			highlight_pad = game.itemListCount == 1 ? 70 : 0;

			game.fillRect(x - highlight_pad, y, width + highlight_pad, height, 16351756);
		}

		GameCanvas.assertCheck(metrics != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\displaytable.hpp", 633, game);

		// Sits one pixel above the row's midpoint: y 10 with height 15 gives 16.
		int centerY = y + (height >> 1) - 1;

		if (cellCount == 3)
		{
			// The middle cell's measured width straddles the centre: x 0, width 200 and a 40 px
			// middle cell put cells 0 and 1 at x 80 and cell 2 at 120.
			int middleWidth = cells[1].measure();
			int centerX = x + (width >> 1);

			cells[0].draw(centerX - (middleWidth >> 1), centerY, 6);
			cells[1].draw(centerX - (middleWidth >> 1), centerY, 4);
			cells[2].draw(centerX + (middleWidth >> 1), centerY, 4);

			return y + height;
		}

		if (cellCount == 2)
		{
			int centerX = x + (width >> 1);
			// Two cells sit 1 px either side of the centre.
			cells[0].draw(centerX - 1, centerY, 6);
			cells[1].draw(centerX + 1, centerY, 4);

			return y + height;
		}

		if (cellCount == 1)
		{
			cells[0].draw(x + (width >> 1), centerY, 5);

			return y + height;
		}

		return y;
	}
}
