/*
 * Lists chart schemas from two sources in one adapter: local rows read from the SQLite Schema
 * table for one device and remote entries fetched as XML through ApiClient. Both loaders only fill
 * their list, so callers must call notifyDataSetChanged afterwards. Local items always come first,
 * then remote ones, each group sorted by name. getView shows the name, white for local items and
 * grey for remote ones.
 */
package com.teldevio.android.app.chart;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.ApiClient;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

public class ChartSchemaAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Local items come from loadFromDatabase and carry the stored XML in data; remote items carry
     * an empty data string.
     */
    private ArrayList<SchemaItem> dbItems = new ArrayList<SchemaItem>();
    private ArrayList<SchemaItem> apiItems = new ArrayList<SchemaItem>();

    public ChartSchemaAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces dbItems with every schema row stored for the given device id.
     */
    public void loadFromDatabase(long devId) {

        SchemaDatabase db = new SchemaDatabase(devId, context);
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT id, name, data FROM Schema WHERE devid = " + db.getDevId() + " ORDER BY Name;", null);
        c.moveToFirst();
        dbItems.clear();

        if(c.moveToFirst()) {
            do {
                dbItems.add(new SchemaItem(true, c.getLong(0), c.getString(1), c.getString(2)));
            } while(c.moveToNext());

        }

        c.close();
        database.close();

        // Every item here is local, so this sort orders the items by name alone.
        Collections.sort(dbItems);
    }

    /**
     * Replaces apiItems with one entry for each "row" element of the response, taking its id and
     * label attributes.
     */
    public void loadFromApi(ApiClient api, int deviceId) throws ApiException {

        final String action = "getuserdatalist&id=" + deviceId + "&type=chart_schema";

        // The list is cleared before the fetch, so if fetchXml throws, no remote items are left.
        apiItems.clear();

        Element rootNode = api.fetchXml(ApiClient.apiUrl + action).getDocumentElement();
        NodeList nodeList = rootNode.getElementsByTagName("row");

        for(int i = 0; i < nodeList.getLength(); i++) {
            Element rowElement;
            rowElement = (Element)nodeList.item(i);

            // A row whose id attribute is not a whole number makes parseInt throw
            // NumberFormatException, which ends the loop.
            SchemaItem item = new SchemaItem(false,
                    Integer.parseInt(rowElement.getAttribute("id")),
                    rowElement.getAttribute("label"),
                    "");

            apiItems.add(item);
        }

        Collections.sort(apiItems);
    }

    public class SchemaItem implements Comparable<SchemaItem> {

        public boolean isLocal;
        public long schemaId;
        public String name;
        public String data;

        public SchemaItem(boolean isLocal, long schemaId, String name, String data) {
            this.isLocal = isLocal;
            this.schemaId = schemaId;
            this.name = name;
            this.data = data;
        }

        @Override
        public int compareTo(SchemaItem another) {
            // Local items sort before remote ones; within the same origin, names are compared by
            // String.compareTo, which is case-sensitive.
            if(isLocal != another.isLocal) {
                return isLocal ? -1 : 1;
            }

            return name.compareTo(another.name);


        }
    }


    @Override
    public int getCount() {
        return dbItems.size() + apiItems.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Positions index the local list first and then the remote list: with 2 local and 3
            // remote items, position 3 returns apiItems.get(1); a position past the end gives
            // null.
            if(position < dbItems.size()) {
                return dbItems.get(position);
            } else {
                return apiItems.get(position - dbItems.size());
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        // A recycled row view is reused as it is; only its text and colour are reset below.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.fragment_chart_menu_item, null);
        }

        SchemaItem item = (SchemaItem)getItem(position);

        if(item != null) {
            ((TextView)vi.findViewById(R.id.et_device_name)).setText(item.name);
            ((TextView)vi.findViewById(R.id.et_device_name)).setTextColor(item.isLocal ? Color.WHITE : 0xffaaaaaa);
        }

        return vi;
    }
}
