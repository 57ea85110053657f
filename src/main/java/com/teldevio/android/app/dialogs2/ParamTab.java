/*
 * Holds one tab's parameter rows in the order they were parsed from the configuration XML, each
 * with a visibility flag. Rows are added through addItem or addItemFromXml. getVisibleItem and
 * countVisibleItems count only rows whose flag is set, so list positions index the visible rows.
 * refreshItems asks every row to re-evaluate its visibility against the device API.
 */
package com.teldevio.android.app.dialogs2;

import java.util.ArrayList;

import org.w3c.dom.Element;

import com.teldevio.android.app.api.DeviceApi;

public class ParamTab
{
	/**
	 * Special view types carry negative numbers and plain kinds carry 0; for ai, di and out the
	 * number is how many channels the choice dialog lists.
	 */
	public enum ParamType
	{
		RoomMask(-4), BoostCFG(-3), TRVDump(-2), RoomInZone(-1),

		auto(0), none(0), Header(0),
		
		valuefloat(0),
		valueenum(0),
		valuestring(0),

		ai(9),
		di(6),
		out(13);

		private int value;

		// enum constructors must be private
		private ParamType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	private String name = "";
	private ArrayList<ParamItem> items = new ArrayList<ParamItem>();

	public ParamTab(String name, String identifier)
	{
		this.name = name;
	}

	public void addItem(ParamItem item)
	{
		items.add(item);
	}

	public void addItemFromXml(Element el)
	{
		addItem(new ParamItem(el));
	}

	public String getName()
	{
		return name;
	}

	public ParamItem getVisibleItem(int position)
	{
		// Counts visible rows only: with rows [visible, hidden, visible], position 1 returns the
		// third row; an out-of-range position returns null.
		int index = 0;
		for (ParamItem item : items)
		{
			if (item.visible)
			{
				if (index == position)
				{
					return item;
				}
				index++;
			}
		}
		return null;
	}

	public void refreshItems(DeviceApi device)
	{
		for (ParamItem item : items)
		{
			item.refreshVisibility(device);
		}
	}

	public int countVisibleItems()
	{
		int count = 0;
		for (ParamItem item : items)
		{
			count += item.visible ? 1 : 0;
		}
		return count;
	}

	public static class ParamItem
	{
		class VisibilityCondition
		{
			public boolean isVisible(DeviceApi device)
			{
				throw null;
			}
		}

		/**
		 * Starts visible; only a set condition can change it in refreshVisibility.
		 */
		public boolean visible = true;
		public ParamType type = ParamType.none;
		public int valueId;
		public String identifier;
		public int roomCount;
		private VisibilityCondition condition = null;

		public ParamItem(Element paramEl)
		{
			// Built from a "reg" element; a non-numeric vid throws NumberFormatException.
			valueId = Integer.parseInt(paramEl.getAttribute("vid"));
			identifier = paramEl.getAttribute("tid");
			// readonly="true" is checked first, so a read-only "boostcfg" row still becomes none;
			// any other type becomes auto.
			if (paramEl.hasAttribute("readonly") && paramEl.getAttribute("readonly").equals("true"))
			{
				type = ParamType.none;
			}
			else if (paramEl.hasAttribute("type") && paramEl.getAttribute("type").equals("boostcfg"))
			{
				type = ParamType.BoostCFG;
			}
			else if (paramEl.hasAttribute("type") && paramEl.getAttribute("type").equals("roommask"))
			{
				type = ParamType.RoomMask;
			}
			else
			{
				type = ParamType.auto;
			}
		}

		public void refreshVisibility(DeviceApi device)
		{
			// Without a condition the current visibility is kept.
			if (condition != null)
			{
				visible = condition.isVisible(device);
			}
		}

		public ParamItem(int valueId, String identifier, ParamType type, String refreshOn)
		{
			// Used for Header rows, which carry the panel's name as the identifier.
			this.valueId = valueId;
			this.identifier = identifier;
			this.type = type;
		}

		public ParamItem(int valueId, int roomCount, ParamType type)
		{
			// Used for RoomInZone rows, which carry a room count instead of an identifier.
			this.valueId = valueId;
			this.roomCount = roomCount;
			this.type = type;
		}
	}
}
