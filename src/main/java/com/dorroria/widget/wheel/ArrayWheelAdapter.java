/*
 * Supplies wheel item text from a list of Area entries: the count is the list size, each label is
 * the entry's trimmed node name, and the maximum length is whatever value the constructor stored,
 * -1 by default.
 */
package com.dorroria.widget.wheel;

import com.dorroria.entity.Area;

import java.util.List;

public class ArrayWheelAdapter implements WheelAdapter {
	// items
	private List<Area> items;
	// length
	private int length;

	// constants
	public static final int DEFAULT_LENGTH = -1;

	/**
	 * Constructor
	 * 
	 * @param items
	 *            the items
	 * @param length
	 *            the max length of item
	 */
	public ArrayWheelAdapter(List<Area> items, int length) {
		this.items = items;
		this.length = length;

	}

	/**
	 * Contructor
	 * 
	 * @param items
	 *            the items
	 */
	public ArrayWheelAdapter(List<Area> items) {
		this(items, DEFAULT_LENGTH);

	}

	@Override
	public String getItem(int index) {

		String result = null;
		if (getItemsCount() > 0) {
			// Labels longer than five characters are cut and marked, e.g. "abcdefgh" becomes
			// "abcde..."; the stored length plays no part here, and an empty list yields null
			// without reading the index.
			String tempStr = items.get(index).getNodeName().trim();
			if (tempStr.length()>5)
			{
				result = tempStr.substring(0, 5) + "...";
			}
			else{
			    result=tempStr;
			}
		}
		return result;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	public int getMaximumLength() {

		return length;
	}

}
