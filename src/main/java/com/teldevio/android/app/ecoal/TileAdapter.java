/*
 * Shows a dashboard of device tiles in a RecyclerView. Each tile is tied to one entry of a fixed
 * catalogue of parameter keys and is drawn as text, gauge, chart or bar (types 0 to 3), or as a
 * panel of relay outputs (type 4). The tile list is stored in SharedPreferences as a count plus a
 * type and a key per index, and the first run seeds a default set. setController caches the
 * DeviceApi, copies parameter labels into the catalogue and refreshes each tile, so values appear
 * only after it runs. A long press opens a menu to configure, reorder or delete a tile, and each
 * change notifies the adapter and saves. Taps go to the home fragment, except taps on manual-only
 * tiles while the mode value reads 1.
 */
package com.teldevio.android.app.ecoal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.dialogs2.ChoiceDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import pl.esterownik.android.ecoal.R;
import pl.dorbezo.android.chart.ChartStyle;
import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.chart.axis.Axis;
import pl.dorbezo.android.chart.series.LineSeries;
import pl.dorbezo.android.controls.VenBarGraphMaterialDesignView;

public class TileAdapter
	extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	implements View.OnLongClickListener
{
	private Context context;
	private SharedPreferences prefs;
	/**
	 * List order is both display order and storage order: the tile at index i is saved under the
	 * keys suffixed with i.
	 */
	private ArrayList<TileItem> tiles = new ArrayList<TileItem>();
	/**
	 * Set by the first setController call, so labels are copied from the device only once per
	 * adapter.
	 */
	private boolean defaultsLoaded = false;
	/**
	 * Static, but reassigned by every constructor; TypeOption indexes it by tile type number.
	 */
	private static String[] tileTypeNames;
	private TileType[] tileTypes;
	/**
	 * Stays null until setController runs; several paths check it before reading device values.
	 */
	private DeviceApi controller;
	private EcoalHomeFragment listener;

	public TileAdapter(Context context, EcoalHomeFragment listener)
	{
		this.listener = listener;
		// No stable ids are used, so moves and removals are reported by position through the
		// notify calls.
		setHasStableIds(false);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;

		tileTypeNames = context.getResources().getStringArray(R.array.TileType);

		// The catalogue the source spinner offers. Entries built with three arguments keep a range
		// of 0 to 100, allow types 0, 1 and 2, and are not manual-only. Entries allowing only type
		// 0 can be shown only as text, and "OUTS" only as the relay panel.
		tileTypes = new TileType[]
			{
				new TileType("OUTS", null, 0, 0, true, new int[] { 4 }),

				new TileType("tryb_auto_state", null, "tryb_auto", 0, 0, false, new int[] { 0 }),
				new TileType("zima_lato_state", null, "zima_lato", 0, 0, false, new int[] { 0 }),

				new TileType("out_pod", null, "out_pod", 0, 0, true, new int[] { 0 }),
				new TileType("out_dm", null, "out_dm", 0, 0, true, new int[] { 0 }),
				new TileType("out_pomp1", null, "out_pomp1", 0, 0, true, new int[] { 0 }),
				new TileType("out_pomp2", null, "out_pomp2", 0, 0, true, new int[] { 0 }),
				new TileType("out_cwu", null, "out_cwu", 0, 0, true, new int[] { 0 }),
				new TileType("out_miesz", null, "out_miesz", 0, 0, true, new int[] { 0 }),
				new TileType("out_zaw4d", null, "out_zaw4d", 0, 0, true, new int[] { 0 }),

				new TileType("cwu_state", null, "cwu_state", 0, 0, false, new int[] { 0 }),
				new TileType("pod_run_time_str", null, 0, 0, false, new int[] { 0 }),
				new TileType("act_dm_speed", null, 0, 100, false, new int[] { 0, 1, 2, 3 }),


				new TileType("tkot_value", "kot_tact", "kot_tzad"),
				new TileType("tcwu_value", "cwu_tact", "cwu_tzad"),
				new TileType("fuel_level", "next_fuel_time", "add_fuel", 0, 100, false, new int[] { 0, 1, 2, 3 }),
				new TileType("tpow_value", null, 0, 100, false, new int[] { 0, 1, 2, 3 }),
				new TileType("tpod_value", null, 0, 200, false, new int[] { 0, 1, 2, 3 }),
				new TileType("ob1_pok_tact", "ob1_pok_tzad", "ob1_prog"),
				new TileType("ob2_pok_tact", "ob2_pok_tzad", "ob2_prog"),
				new TileType("tsp_value", null, 0, 600, false, new int[] { 0, 1, 2 }),
				new TileType("tzew_act", null, -50, 50, false, new int[] { 0, 1, 2 }),
				new TileType("ob1_zaw4d_pos", null, 0, 100, false, new int[] { 0, 1, 2 }),
				new TileType("t1_value", "ob1_zaw4d_tzad", "ob1_tzad")
			};

		// Entry 0 gets a resource label; setController replaces it only if the device reports a
		// parameter under that key.
		tileTypes[0].label = context.getString(R.string.ecoal_relays);

		// Runs before any controller exists, so loaded tiles hold no values until setController
		// refreshes them.
		loadTiles();
	}

	/**
	 * Builds a tile and copies the catalogue fields for the given key. It neither notifies nor
	 * saves; the caller does both once the batch is done.
	 */
	private void addTile(int type, String sourceTileID)
	{
		TileItem t = new TileItem();
		t.type = type;
		t.applyTileType(sourceTileID);

		tiles.add(t);
	}

	/**
	 * No catalogue key equals an empty string, so applyTileType changes nothing and the key fields
	 * stay null. The tile goes in at position 0, which is why item 0 is the one reported.
	 */
	public void addEmptyTile()
	{
		TileItem t = new TileItem(0, "");
		t.title = "<empty>";

		if (controller != null)
			t.refresh(controller);

		tiles.add(0, t);
		notifyItemInserted(0);
		saveTiles();
	}

	/**
	 * The TILES_DEFAULT flag reads true when it has never been written, so the first run seeds the
	 * defaults and clears the flag. Later runs append TILES_COUNT tiles rebuilt from the saved
	 * type and key. They are not refreshed here.
	 */
	public void loadTiles()
	{
		if (prefs.getBoolean("TILES_DEFAULT", true))
		{
			loadDefaultTiles();
			prefs.edit().putBoolean("TILES_DEFAULT", false).apply();
		}
		else
		{
			int count = prefs.getInt("TILES_COUNT", 0);
			for (int i = 0; i < count; ++i)
			{
				TileItem tile = new TileItem();
				tile.type = prefs.getInt("TILE_TYPE" + i, 0);
				tile.applyTileType(prefs.getString("TILE_SRC_TID" + i, ""));
				tiles.add(tile);
			}
		}
	}

	/**
	 * Replaces the list with eight preset tiles and saves them, so TILES_COUNT becomes 8.
	 */
	public void loadDefaultTiles()
	{
		tiles.clear();

		addTile(0, "tryb_auto_state");
		addTile(4, "OUTS");
		addTile(0, "tkot_value");
		addTile(0, "tcwu_value");
		addTile(1, "tzew_act");
		addTile(2, "tsp_value");
		addTile(3, "fuel_level");
		addTile(3, "act_dm_speed");

		// When a controller is already known, this refreshes the new tiles. Labels are not copied
		// again because defaultsLoaded is already true.
		if (controller != null)
			setController(controller);

		notifyDataSetChanged();
		saveTiles();
	}

	public void clearTiles()
	{
		// The size is taken before clearing because the removal notice needs the old range.
		int count = tiles.size();
		tiles.clear();
		notifyItemRangeRemoved(0, count);
		saveTiles();
	}

	/**
	 * Only indexes below the new count are written. Entries left from a longer list stay in the
	 * preferences, but loadTiles reads only TILES_COUNT of them. For example, after shrinking from
	 * 8 tiles to 7, TILE_TYPE7 remains stored but is ignored.
	 */
	public void saveTiles()
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("TILES_COUNT", tiles.size());
		for (int i = 0; i < tiles.size(); ++i)
		{
			editor.putInt("TILE_TYPE" + i, tiles.get(i).type);
			editor.putString("TILE_SRC_TID" + i, tiles.get(i).key);
		}

		editor.apply();
	}

	public void setController(DeviceApi controller)
	{
		// take the source labels from the device once
		if (!defaultsLoaded)
		{
			defaultsLoaded = true;
			// Copying device labels makes the source spinner show them, because TileType.toString
			// prefers label over key.
			for (TileType type : tileTypes)
			{
				DeviceParam p = controller.getDevice(0).findValue(type.key);
				if (p != null)
					type.label = p.label;
			}
		}

		this.controller = controller;

		// Each call appends one chart point per tile, so repeated calls build each tile's history.
		// It does not notify the RecyclerView; the caller must.
		for (TileItem t : tiles)
			t.refresh(controller);
	}

	@Override
	public int getItemCount()
	{
		return tiles.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		return tiles.get(position).type;
	}

	@Override
	public boolean onLongClick(View v)
	{
		// The tile comes from the view tag set during binding; the relay text views set it
		// themselves before delegating here.
		final TileItem tile = (TileItem) v.getTag();
		ArrayAdapter<TileMenuItem> items = new ArrayAdapter<>(context, R.layout.dialog_enum_item_text);
		// Action numbers are 0, 2, 3 and 4 and are matched in the switch below; no item uses 1.
		items.add(new TileMenuItem(0, context.getString(R.string.txt_config)));
		items.add(new TileMenuItem(2, context.getString(R.string.move_up)));
		items.add(new TileMenuItem(3, context.getString(R.string.move_down)));
		items.add(new TileMenuItem(4, context.getString(R.string.delete)));

		final AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(tile.title);
		ad.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				TileMenuItem m = items.getItem(which);

				switch (m.action)
				{
					case 0:
						showConfigDialog(tile);
						break;
					case 2:
						moveUp(tile);
						break;
					case 3:
						moveDown(tile);
						break;
					case 4:
						// The index is read before removal so the notice names the position the
						// tile held.
						int idx = tiles.indexOf(tile);
						tiles.remove(tile);
						notifyItemRemoved(idx);
						saveTiles();
						break;
				}
			}
		});
		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		ad.create().show();

		return true;
	}

	/**
	 * toString returns the label so the ArrayAdapter shows it as the row text.
	 */
	class TileMenuItem
	{
		public int action;
		public String label;

		public TileMenuItem(int action, String label)
		{
			this.action = action;
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	/**
	 * The last tile stays put. For example, with 3 tiles, the tile at index 1 swaps with index 2
	 * and the move is reported as 1 to 2.
	 */
	private void moveDown(TileItem tile)
	{
		int idx = tiles.indexOf(tile);
		if (idx < tiles.size() - 1)
		{
			Collections.swap(tiles, idx, idx + 1);
			notifyItemMoved(idx, idx + 1);
			saveTiles();
		}
	}

	private void moveUp(TileItem tile)
	{
		int idx = tiles.indexOf(tile);
		// The first tile stays put. A tile not in the list gives -1, which also fails this check.
		if (idx > 0)
		{
			Collections.swap(tiles, idx, idx - 1);
			notifyItemMoved(idx, idx - 1);
			saveTiles();
		}
	}

	/**
	 * Two linked spinners: the chosen source decides which tile types the type spinner offers, and
	 * OK applies both to the tile.
	 */
	private void showConfigDialog(final TileItem tile)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.ecoal_tile_config, null, false);

		ad.setView(layout);
		ad.setTitle(R.string.txt_config);

		final int idx = tiles.indexOf(tile);
		final Spinner ms_typeTile = (Spinner) layout.findViewById(R.id.ms_tileconfig_TypKafelka);
		final Spinner ms_source = (Spinner) layout.findViewById(R.id.ms_tileconfig_Zrodlo);

		ms_typeTile.setSelection(tile.type);
		int srcIndex = 0;
		// Finds the catalogue index of the tile's current key. A tile whose key matches no entry
		// starts on entry 0.
		for (int i = 0; i < tileTypes.length; ++i)
		{
			if (tileTypes[i].key.equals(tile.key))
				srcIndex = i;
		}
		ms_source.setAdapter(new ArrayAdapter<TileType>(context, R.layout.spinner_item, tileTypes));
		// Selecting the source fires the listener below, which fills the type spinner for that
		// source.
		ms_source.setSelection(srcIndex);

		// offer only the tile types allowed for the selected source
		ms_source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				TileType t = (TileType)ms_source.getSelectedItem();
				// Example: source "tsp_value" allows {0,1,2}; for a tile of type 2 the options are
				// the names at 0, 1 and 2, and tsel becomes 2. If the current type is not allowed,
				// tsel stays 0, the first allowed type.
				TypeOption[] sources = new TypeOption[t.allowedTypes.length];
				int tsel = 0;
				for (int i = 0; i < t.allowedTypes.length; ++i)
				{
					sources[i] = new TypeOption(t.allowedTypes[i]);
					if (tile.type == t.allowedTypes[i])
						tsel = i;
				}

				ArrayAdapter<TypeOption> adapter = new ArrayAdapter<TypeOption>(context, R.layout.spinner_item, sources);
				ms_typeTile.setAdapter(adapter);
				ms_typeTile.setSelection(tsel);
				// A source with a single allowed type, such as "OUTS" with only 4, locks the type
				// spinner.
				ms_typeTile.setEnabled(sources.length > 1 ? true : false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The type is set before applyTileType, which copies only key, range and manual
				// fields and leaves the type alone.
				tile.type = ((TypeOption) ms_typeTile.getSelectedItem()).typeIndex;
				tile.applyTileType(((TileType) ms_source.getSelectedItem()).key);

				if (controller != null)
					tile.refresh(controller);

				dialog.dismiss();
				// A full refresh is used because the view type may have changed, which needs a
				// different holder.
				notifyDataSetChanged();
				saveTiles();
			}
		});

		ad.create().show();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		final TileItem tile = tiles.get(position);

		// type 4 is the relay outputs tile, all others use the common tile layout
		if (holder.getItemViewType() != 4)
		{
			final TileViewHolder h = (TileViewHolder) holder;

			// The tag lets the shared long-click handler and the click handler find this tile.
			h.itemView.setTag(tile);
			h.itemView.setOnLongClickListener(this);
			h.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final TileItem t = (TileItem) v.getTag();

					// until the device's values are in, the mode is not known either
					if (t.manualOnly
						&& (controller == null || controller.getDevice(0).findValue("tryb_auto_state").getRawInt(-1) == 1))
					{
						Toast.makeText(context, R.string.switch_possible_only_in_manual_mode, Toast.LENGTH_SHORT).show();
						return;
					}

					listener.handleTileEvent(t);
				}
			});

			// Only one of the four visuals is shown for types 0 to 3. All of them are filled below
			// whatever the type.
			h.valueText.setVisibility(tile.type == 0 ? View.VISIBLE : View.GONE);
			h.gauge.setVisibility(tile.type == 1 ? View.VISIBLE : View.GONE);
			h.barGraph.setVisibility(tile.type == 3 ? View.VISIBLE : View.GONE);
			h.chart.setVisibility(tile.type == 2 ? View.VISIBLE : View.GONE);

			// Null means refresh found no actual-value parameter. The initial empty string shows
			// an empty line until the first refresh.
			h.smallValueText.setVisibility(tile.smallValueText != null ? View.VISIBLE : View.GONE);
			h.smallValueText.setText(tile.smallValueText);

			h.nameText.setText(tile.title);
			h.valueText.setText(tile.valueText);

			h.gauge.setRange(tile.minValue, tile.maxValue);
			h.gauge.setValue(tile.value);
			h.gauge.setUnit(tile.unit);
			h.gauge.invalidate();

			h.barGraph.setValue(tile.value);
			h.barGraph.invalidate();

			if (tile.type == 2)
			{
				// The axis spans from 10 minutes and 1 second before now to 1 second after,
				// matching the 10-minute window kept by refresh. For example, with now at T ms,
				// min is T-601000 and max is T+1000.
				long now = new Date().getTime();
				h.chart.series.clear();
				h.chart.series.add(tile.chart);

				h.chart.bottomAxes.get(0).manualMax = now + 1000;
				h.chart.bottomAxes.get(0).manualMin = now - 1000 * 60 * 10 - 1000;

				h.chart.redraw();
			}
		}
		else
		{
			// Each of the seven text views shows one output. The first six are active when the raw
			// value is "1"; out_zaw4d is active for any raw value other than "0". Without a
			// controller the views are left as they were.
			InOutViewHolder h = (InOutViewHolder)holder;
			if (controller != null)
			{
				Device d = controller.getDevice(0);

				bindRelayTile(tile, h.valueTexts[0], d.findValue("out_pod"), d.findValue("out_pod").getRawValue().equals("1"));
				bindRelayTile(tile, h.valueTexts[1], d.findValue("out_dm"), d.findValue("out_dm").getRawValue().equals("1"));
				bindRelayTile(tile, h.valueTexts[2], d.findValue("out_pomp1"), d.findValue("out_pomp1").getRawValue().equals("1"));
				bindRelayTile(tile, h.valueTexts[3], d.findValue("out_pomp2"), d.findValue("out_pomp2").getRawValue().equals("1"));
				bindRelayTile(tile, h.valueTexts[4], d.findValue("out_cwu"), d.findValue("out_cwu").getRawValue().equals("1"));
				bindRelayTile(tile, h.valueTexts[5], d.findValue("out_miesz"), d.findValue("out_miesz").getRawValue().equals("1"));
				bindRelayTile(tile, h.valueTexts[6], d.findValue("out_zaw4d"), !d.findValue("out_zaw4d").getRawValue().equals("0"));
			}

			// The tag lets a long press on the panel background open the same tile menu.
			h.itemView.setTag(tile);
			h.itemView.setOnLongClickListener(this);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
	{
		if (type != 4)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ecoal_tile, parent, false);
			return new TileViewHolder(context, view);
		}
		else
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ecoal_tile_inout, parent, false);
			return new InOutViewHolder(context, view);
		}
	}

	/**
	 * Text view i is filled from the i-th output bound in onBindViewHolder, so the id order and
	 * that order must match.
	 */
	public class InOutViewHolder
		extends RecyclerView.ViewHolder
	{
		public View itemView;
		public TextView[] valueTexts;

		public InOutViewHolder(Context context, View view)
		{
			super(view);
			itemView = view;

			valueTexts = new TextView[]
				{
					(TextView) view.findViewById(R.id.ecoal_tile_txt0),
					(TextView) view.findViewById(R.id.ecoal_tile_txt1),
					(TextView) view.findViewById(R.id.ecoal_tile_txt2),
					(TextView) view.findViewById(R.id.ecoal_tile_txt3),
					(TextView) view.findViewById(R.id.ecoal_tile_txt4),
					(TextView) view.findViewById(R.id.ecoal_tile_txt5),
					(TextView) view.findViewById(R.id.ecoal_tile_txt6)
				};
		}
	}

	private void bindRelayTile(final TileItem t, final TextView textView, final DeviceParam param, boolean isActive)
	{
		// Green background when active, red otherwise.
		setupRelayView(t, textView, param, isActive, R.drawable.ecoal_state_green, R.drawable.ecoal_state_red);
	}

	/**
	 * A tap opens a ChoiceDialog for the parameter in the fragment's child fragment manager,
	 * unless the mode reads 1. A long press tags the text view with the panel tile and reuses the
	 * adapter menu, so long presses on the text views still reach it.
	 */
	private void setupRelayView(final TileItem t, final TextView textView, final DeviceParam param, boolean isActive, int activeBg, int inactiveBg)
	{
		textView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (controller.getDevice(0).findValue("tryb_auto_state").getRawInt(-1) == 1)
				{
					Toast.makeText(context, R.string.switch_possible_only_in_manual_mode, Toast.LENGTH_SHORT).show();
					return;
				}

				ChoiceDialog dialog = ChoiceDialog.newInstance(param);
				dialog.show(listener.getChildFragmentManager(), "");
			}
		});
		textView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				v.setTag(t);
				return TileAdapter.this.onLongClick(v);
			}
		});

		// The label and the display value sit on two lines.
		textView.setText(param.label + "\n" + param.getDisplayValue());
		if (isActive)
			textView.setBackgroundResource(activeBg);
		else
			textView.setBackgroundResource(inactiveBg);
	}

	/**
	 * The chart is set up once per holder: touch off, border and axis text hidden, right-side
	 * value labels, and a manual time axis whose limits are set at each bind.
	 */
	public class TileViewHolder extends RecyclerView.ViewHolder
	{
		public TextView valueText, nameText, smallValueText;
		public Gauge gauge;
		public VenChart chart;
		public VenBarGraphMaterialDesignView barGraph;
		public View itemView;

		public TileViewHolder(Context context, View view)
		{
			super(view);
			itemView = view;

			valueText = view.findViewById(R.id.tile_ParamValue);
			smallValueText = view.findViewById(R.id.tile_ParamSmallValue);
			nameText = view.findViewById(R.id.tile_ParamName);
			gauge = view.findViewById(R.id.tile_Gauge);
			chart = view.findViewById(R.id.tile_Chart);
			barGraph = view.findViewById(R.id.tile_Bar);

			chart.touchMode = VenChart.TouchMode.Disable;
			chart.style = ChartStyle.fromContext(context);

			chart.style.showBorder = false;
			chart.style.borderWidth = 0;
			chart.style.borderColor = Color.GRAY;
			chart.style.textColor = Color.TRANSPARENT;
			chart.style.padding = 0;

			chart.bottomAxes.get(0).dateFormat = "HH:mm:ss";
			chart.bottomAxes.get(0).setMarginPercent(2);
			chart.bottomAxes.get(0).maxMode = Axis.Mode.Manual;
			chart.bottomAxes.get(0).minMode = Axis.Mode.Manual;
			chart.leftAxes.get(0).setMarginPercent(10);
			chart.leftAxes.get(0).labelPadding = 5;
			chart.leftAxes.get(0).position = Axis.Position.Right;

			chart.series.clear();
		}
	}

	/**
	 * Holds the catalogue keys for one tile and its latest values. The chart series lives here
	 * rather than in the view, so history survives rebinding and recycling.
	 */
	public class TileItem
	{
		public String key = null, actualKey = null, targetKey = null;
		public int type = 0;
		public LineSeries chart;
		public String valueText = "";
		public String smallValueText = "";
		public String title, unit = "";
		public float value;
		public float minValue = 0, maxValue = 100;
		public boolean manualOnly = false;

		public TileItem()
		{
			// The series is created here because refresh appends to it on every call.
			chart = new LineSeries();
			chart.yAxisIndex = 0;
			chart.strokeWidth = 3;
			chart.name = "Info";
			chart.setColor(0xFF880000);
			chart.maxGap = 2 * 60 * 1000;
			chart.setSmoothing(0);

			chart.filled = false;
			chart.fillBaseline = 0;

			chart.shadowEnabled = false;
			chart.shadowColor = Integer.MIN_VALUE;
		}

		/**
		 * Applies the type and catalogue fields first; the chart styling that follows matches the
		 * no-argument constructor.
		 */
		public TileItem(int type, String srcTileID)
		{
			chart = new LineSeries();
			this.type = type;
			applyTileType(srcTileID);

			chart.yAxisIndex = 0;
			chart.strokeWidth = 3;
			chart.name = "Info";
			chart.setColor(0xFF880000);
			chart.maxGap = 2 * 60 * 1000;
			chart.setSmoothing(0);

			chart.filled = false;
			chart.fillBaseline = 0;

			chart.shadowEnabled = false;
			chart.shadowColor = Integer.MIN_VALUE;
		}

		/**
		 * Scans the whole catalogue. An id that matches no entry leaves every field as it was,
		 * including a key set earlier. The title and type are not touched.
		 */
		public void applyTileType(String srcTileID)
		{
			for (TileType t : tileTypes)
			{
				if (t.key != null && t.key.equals(srcTileID))
				{
					this.key = t.key;
					this.actualKey = t.actualKey;
					this.targetKey = t.targetKey;
					this.minValue = t.minValue;
					this.maxValue = t.maxValue;
					this.manualOnly = t.requiresManual;
				}
			}
		}

		public void refresh(DeviceApi controller)
		{
			// Reads from device 0 only. When the parameter is missing, the text becomes "---" and
			// the title keeps its previous value.
			DeviceParam p = controller.getDevice(0).findValue(key);

			if (p != null)
			{
				title = p.label;
				unit = p.unit;
				valueText = p.getDisplayValueWithUnit(true);
				value = p.getRawFloat(0);

				// keep the last 10 minutes of values for the chart
				long time = new Date().getTime();
				chart.addValue(new Date().getTime(), p.getRawFloat(0));
				chart.removeBefore(time - 10 * 60 * 1000);
			}
			else
			{
				valueText = "---";
			}

			// The small line under the value comes from actualKey; when no such parameter is found
			// it is null, which hides it.
			DeviceParam actualParam = controller.getDevice(0).findValue(actualKey);
			if (actualParam != null)
				smallValueText = actualParam.getDisplayValueWithUnit(true);
			else
				smallValueText = null;
		}
	}

	/**
	 * Shown in the type spinner by name. Catalogue entries use type numbers up to 4, so the
	 * TileType string array is indexed up to 4.
	 */
	public class TypeOption
	{
		public int typeIndex;

		public TypeOption(int typeIndex)
		{
			this.typeIndex = typeIndex;
		}

		@Override
		public String toString()
		{
			return tileTypeNames[typeIndex];
		}
	}

	/**
	 * One catalogue entry: the key of the parameter shown, an optional actual-value key, a display
	 * range, the tile types allowed, and whether the tile works only in manual mode.
	 */
	public class TileType
	{
		public String key, actualKey, targetKey;
		public String label = null;
		public float minValue = 0, maxValue = 100;
		public int[] allowedTypes = new int[] { 0, 1, 2 };
		public boolean requiresManual = false;

		/**
		 * Keeps the defaults: a range of 0 to 100, types {0,1,2}, and not manual-only.
		 */
		public TileType(String key, String actualKey, String targetKey)
		{
			this.key = key;
			this.actualKey = actualKey;
			this.targetKey = targetKey;
		}

		public TileType(String key, String actualKey, float minValue, float maxValue, boolean requiresManualMode, int[] allowedTypes)
		{
			this.key = key;
			this.actualKey = actualKey;
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.allowedTypes = allowedTypes;
			this.requiresManual = requiresManualMode;
		}

		public TileType(String key, String actualKey, String targetKey, float minValue, float maxValue, boolean requiresManualMode, int[] allowedTypes)
		{
			this.key = key;
			this.actualKey = actualKey;
			this.targetKey = targetKey;
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.allowedTypes = allowedTypes;
			this.requiresManual = requiresManualMode;
		}

		@Override
		public String toString()
		{
			// The spinner shows the device label once setController has copied it, and the raw key
			// before that.
			return label != null ? label : key;
		}
	}
}
