/*
 * Plain holder of one column's size limits, hint, slot and kind, with five-slot width and height
 * arrays.
 */
package com.ixtatec.fastfurious63d;

final class ColumnInfo
{

	public int minSize;
	public int maxSize;

	public int sizeHint;
	public int slot;
	public int kind;
	public int[] minWidths;
	public int[] maxWidths;
	public int[] widths;
	public int[] heights;

	ColumnInfo()
	{
		minWidths = new int[5];
		maxWidths = new int[5];
		widths = new int[5];
		heights = new int[5];
	}
}
