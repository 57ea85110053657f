/*
 * Hosts a tab strip and a ViewPager that show device parameters grouped into tabs parsed from the
 * device's XML parameter configuration. The tabs are built once, from paramsConfig or from the
 * copy saved in the instance state, into the static params list, which the pager adapter and each
 * ParamListFragment page read by index. After that, an update broadcast received while the
 * fragment is resumed, or onResume itself, only re-evaluates item visibility and asks the adapter
 * to refresh its pages. Listeners in both directions keep the selected tab and the current page in
 * step.
 */
package com.teldevio.android.app.dialogs2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.helpers.CustomTabLayout;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

public class ParamConfigFragment extends Fragment
{
	/**
	 * Static and shared with ParamListFragment, which reads its own page by index; it is replaced
	 * wholesale on each parse, so it survives fragment recreation and outlives this fragment.
	 */
	protected static ArrayList<ParamTab> params = new ArrayList<ParamTab>();
	private CustomTabLayout tabLayout;
	private ViewPager viewPager;
	private ParamPagerAdapter pagerAdapter;

	/**
	 * Casts the host to DeviceActivity; the result may be null before the device API is available,
	 * which refreshTabs checks.
	 */
	private DeviceApi getDevice()
	{
		return ((DeviceActivity) getActivity()).getDeviceApi();
	}

	// Receives library update event and refreshes tabs
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The receiver is registered in onResume and unregistered in onPause, so it only fires
			// while the fragment is resumed.
			pagerAdapter.notifyDataSetChanged();
			RemoteLogger.logTrace("Parameters", "Parameters update " + intent.getAction() + ".... bero = null: " + (getDevice() == null) + ", init: " + initialized);
			refreshTabs();
		}
	};

	/**
	 * Each "item" element becomes a tab; each nested "panel" adds a Header row, then one row per
	 * "reg" and one RoomInZone row per "advconfig" whose type is "roomsinzone". Any exception is
	 * printed and the tabs parsed so far are returned, so malformed input yields a partial or
	 * empty list instead of a crash.
	 */
	private ArrayList<ParamTab> parseParamXml(String data)
	{
		RemoteLogger.logTrace("Parameters", "XML: " + data);
		ArrayList<ParamTab> result = new ArrayList<>();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// Rejecting DOCTYPE declarations stops entity expansion; a parser that lacks this
				// feature throws, and that is ignored so parsing still proceeds.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Exception ignored)
			{
				// Feature not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(data.getBytes("utf-8"));
			Document doc = db.parse(is);
			NodeList panelNodes = doc.getElementsByTagName("item");
			for (int panelIndex = 0; panelIndex < panelNodes.getLength(); panelIndex++)
			{
				Element paramTabEl = (Element) panelNodes.item(panelIndex);

				// The attribute suffix comes from a string resource, so a suffix of "en" reads
				// "name.en"; a missing attribute gives an empty tab name.
				ParamTab panel = new ParamTab(paramTabEl.getAttribute("name." + getString(R.string.api_lang)), paramTabEl.getAttribute("ident"));
				result.add(panel);

				// For each panel, parse items:
				NodeList panelItemNodes = paramTabEl.getElementsByTagName("panel");
				for (int itemIndex = 0; itemIndex < panelItemNodes.getLength(); itemIndex++)
				{
					Element item = (Element) panelItemNodes.item(itemIndex);

					// Header rows carry the panel's localized name and ident with a device id of
					// -1.
					ParamTab.ParamItem header = new ParamTab.ParamItem(-1, item.getAttribute("name." + getString(R.string.api_lang)), ParamTab.ParamType.Header, item.getAttribute("ident"));

					panel.addItem(header);

					// getElementsByTagName searches all descendants, so "reg" elements nested
					// deeper inside the panel are included too.
					NodeList regs = item.getElementsByTagName("reg");
					for (int r = 0; r < regs.getLength(); r++)
					{
						panel.addItemFromXml((Element) regs.item(r));
					}

					NodeList advconfig = item.getElementsByTagName("advconfig");
					for (int v = 0; v < advconfig.getLength(); v++)
					{
						Element cfg = (Element) advconfig.item(v);
						if (cfg.getAttribute("type").equals("roomsinzone"))
						{
							// A non-numeric value throws NumberFormatException, which the outer
							// catch handles, ending the parse with a partial result.
							int count = Integer.parseInt(cfg.getAttribute("value"));
							ParamTab.ParamItem it = new ParamTab.ParamItem(0, count, ParamTab.ParamType.RoomInZone);
							panel.addItem(it);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * False until the tabs are built; refreshTabs uses it to choose between a full rebuild and a
	 * visibility refresh.
	 */
	private boolean initialized = false;

	/**
	 * Does nothing until the device API and its config exist. The first call that finds them
	 * parses the XML and rebuilds the tabs; later calls only refresh visibility, so a paramsConfig
	 * that changes after initialization is not reparsed.
	 */
	private void refreshTabs()
	{
		RemoteLogger.logTrace("Parameters", "Refresh. init: " + initialized);
		if (getDevice() != null && getDevice().paramsConfig != null)
		{
			if (initialized)
			{
				for (ParamTab p : params)
				{
					p.refreshItems(getDevice());
				}
				pagerAdapter.notifyDataSetChanged();
			}
			else
			{
				initialized = true;
				params = parseParamXml(getDevice().paramsConfig);
				// Clearing the tabs and notifying the adapter before adding new tabs keeps the tab
				// count and the page count from params in agreement.
				tabLayout.removeAllTabs();
				pagerAdapter.notifyDataSetChanged();
				for (int i = 0; i < params.size(); i++)
				{
					RemoteLogger.logTrace("Parameters", "New tab: " + params.get(i).getName());
					CustomTabLayout.Tab tab = tabLayout.newTab();
					tab.setText(params.get(i).getName());
					// The tag records the tab's index in params.
					tab.setTag(i);
					tabLayout.addTab(tab);
				}
				for (ParamTab p : params)
				{
					// Visibility is refreshed right after parsing so the first display already
					// reflects the device state.
					p.refreshItems(getDevice());
				}
				pagerAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(getActivity() != null)
		{
			// Pairs with the registration in onResume so the receiver never leaks past a pause.
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		// Only this action triggers a refresh; RECEIVER_NOT_EXPORTED limits delivery to broadcasts
		// from this app.
		filter.addAction("pl.esterownik.android.ecoal.INTENT_UPDATE");
		if(getActivity() != null)
		{
			ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		// Refreshing here also catches updates that arrived while the fragment was paused and
		// unregistered.
		refreshTabs();
		RemoteLogger.logTrace("Parameters", "Parameters onResume: " + initialized);
	}

	@Override
	public void onSaveInstanceState(Bundle instance)
	{
		super.onSaveInstanceState(instance);
		if (getDevice() != null && getDevice().paramsConfig != null)
		{
			// Saves the raw XML so onCreateView can rebuild the tabs at once without waiting for
			// the device.
			instance.putString("ParamCfg", getDevice().paramsConfig);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_param_config, container, false);

		((DeviceActivity) getActivity()).setupActionBar((Toolbar) view.findViewById(R.id.toolbar), getString(R.string.devmenu_settings));

		tabLayout = (CustomTabLayout) view.findViewById(R.id.tabLayoutConfig);
		pagerAdapter = new ParamPagerAdapter(getChildFragmentManager());
		viewPager = (ViewPager) view.findViewById(R.id.myViewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position)
			{
				// Swiping selects the matching tab; the guard skips pages whose tabs do not exist
				// yet.
				if (tabLayout.getTabCount() > position)
					tabLayout.getTabAt(position).select();
			}

            @Override public void onPageScrollStateChanged(int state) {}
        });
		viewPager.setAdapter(pagerAdapter);

		tabLayout.setTabMode(CustomTabLayout.MODE_SCROLLABLE);
		tabLayout.setTabGravity(CustomTabLayout.GRAVITY_FILL);
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				// Together with the page listener above, this keeps the pager and the tab strip on
				// the same index.
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override public void onTabUnselected(TabLayout.Tab tab) {}
			@Override public void onTabReselected(TabLayout.Tab tab) {}
		});

		tabLayout.invalidate();
		pagerAdapter.notifyDataSetChanged();

		if (savedInstanceState != null && savedInstanceState.containsKey("ParamCfg"))
		{
			// A restored config rebuilds the tabs immediately and sets initialized, so the next
			// refreshTabs only refreshes visibility.
			params = parseParamXml(savedInstanceState.getString("ParamCfg"));
			tabLayout.removeAllTabs();
			pagerAdapter.notifyDataSetChanged();
			for (int i = 0; i < params.size(); i++)
			{
				CustomTabLayout.Tab tab = tabLayout.newTab();
				tab.setText(params.get(i).getName());
				tab.setTag(i);
				tabLayout.addTab(tab);
			}
			pagerAdapter.notifyDataSetChanged();
			initialized = true;
			RemoteLogger.logTrace("Parameters", "Parametry z instancji");
		}
		else
		{
			// Without a saved config the tabs are built by the first refreshTabs that finds a
			// loaded device.
			initialized = false;
		}
		RemoteLogger.logTrace("Parameters", "onCreate init: " + initialized);

		return view;
	}

	/**
	 * One page per tab in params; each page is a new ParamListFragment told its index.
	 */
	public class ParamPagerAdapter extends FragmentStatePagerAdapter
	{
		public ParamPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return params.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			((ParamListFragment) object).refreshList();
			// notifyDataSetChanged calls this for every live page, so it doubles as a hook to
			// refresh each page's list; the default POSITION_UNCHANGED keeps pages rather than
			// recreating them.
			return super.getItemPosition(object);
		}

		@Override
		public Fragment getItem(int page)
		{
			RemoteLogger.logTrace("", "get wifi_item position: " + page);
			ParamListFragment fragment = new ParamListFragment();
			// The index is passed by setter; ParamListFragment saves it in its own state so it
			// survives recreation.
			fragment.setPage(page);
			return fragment;
		}
	}
}
