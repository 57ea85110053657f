/*
 * Edits a ChartSchema received under the Intent extra "ChartSchema", or from saved state after
 * recreation, and on OK returns it in the result Intent under the same key. DeviceService is bound
 * in onResume and unbound in onPause. When the connection comes up, its DeviceApi is stored and
 * INTENT_SERVICE_CONNECTED is broadcast so listeners can call getDevice. The chart name is
 * edited through a rename dialog, which opens at once for a fresh schema with an empty name.
 */
package com.teldevio.android.app.chart;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;

import pl.esterownik.android.ecoal.R;

public class ChartSchemaActivity extends AppCompatActivity {

    ViewPager viewPager;
    SchemaPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private DeviceApi device;
    /**
     * Kept so onPause can dismiss a rename dialog still on screen.
     */
    private AlertDialog dialog;
    protected ChartSchema schema = new ChartSchema();
    /**
     * device stays null until this callback runs; the broadcast marks the point from which
     * getDevice returns a DeviceApi.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder) iBinder;
            device = binder.getService().getDevice();
            sendBroadcast(new Intent("com.teldevio.android.app.chart.INTENT_SERVICE_CONNECTED"));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * OK stores the trimmed text and substitutes the no_name string when it is empty, so this
     * dialog never leaves the name blank; Cancel is offered only when the schema already has a
     * name.
     */
    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.chartSchemaName));
        final EditText input = new EditText(this);
        input.setText(schema.chartName);
        input.setSingleLine();
        input.setLines(1);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                schema.chartName = input.getText().toString().trim();
                if (schema.chartName.isEmpty()) {
                    schema.chartName = getString(R.string.no_name);
                }
                setTitle(schema.chartName);
            }
        });
        if (!schema.chartName.isEmpty()) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }
        dialog = builder.create();
        dialog.show();
    }

    public DeviceApi getDevice() {
        return device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_schema);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new SchemaPagerAdapter(getSupportFragmentManager());

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // One tab per page: the values, then the axes.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab newTab = tabLayout.newTab();
            newTab.setText(pagerAdapter.getPageTitle(i));
            newTab.setTag(i);
            tabLayout.addTab(newTab);
        }

        // Saved state wins over the launch Intent, so edits survive recreation; a fresh launch
        // needs a ChartSchema extra, and an unnamed one opens the rename dialog immediately.
        if (savedInstanceState != null) {
            schema = savedInstanceState.getParcelable("ChartSchema");
        } else {
            schema = getIntent().getParcelableExtra("ChartSchema");
            if (schema.chartName.isEmpty()) {
                showRenameDialog();
            }
        }

        this.setTitle(schema.chartName);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart_schema, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // Home finishes without setting a result, so the caller gets RESULT_CANCELED and the edits
        // are dropped; OK returns the schema under the ChartSchema key.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_schema_ok) {
            for (Fragment page : getSupportFragmentManager().getFragments()) {
                if (page instanceof ChartAxesFragment) {
                    ((ChartAxesFragment) page).saveAxes();
                }
            }
            Intent result = new Intent();
            result.putExtra("ChartSchema", (Parcelable) schema);
            setResult(RESULT_OK, result);
            finish();
            return true;
        } else if (id == R.id.action_schema_rename) {
            showRenameDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }

        // Paired with bindService in onResume, so the binding lasts only while the activity is
        // resumed.
        unbindService(connection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, DeviceService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back after recreation.
        outState.putParcelable("ChartSchema", schema);
    }

    /**
     * Position 0 is the source list and position 1 the axes; any other position yields a null
     * title and fragment.
     */
    public class SchemaPagerAdapter extends FragmentPagerAdapter {

        public SchemaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.chartSchemaTabSource);
                case 1:
                    return getString(R.string.chartSchemaTabAxes);
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ChartListFragment();
                case 1:
                    return new ChartAxesFragment();
            }
            return null;
        }

    }

}
