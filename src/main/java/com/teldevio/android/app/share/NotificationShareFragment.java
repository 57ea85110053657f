/*
 * Shows the list of notification recipients for the device reached through a bound DeviceService,
 * and lets the owner add, edit or remove them. loadList sends each change as a query fragment
 * appended to the server's notification request. It runs the request on a worker thread behind a
 * wait dialog and replaces the adapter's list with the items parsed from the returned XML. Add and
 * edit go through NotificationEditDialog, whose result comes back in onActivityResult under
 * request codes 1 and 2; removal goes through a confirmation dialog. Status and error messages can
 * come from the worker thread and are moved to the UI thread.
 */
package com.teldevio.android.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.dialogs.MessageDialog;
import pl.esterownik.android.ecoal.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NotificationShareFragment extends Fragment {

    /**
     * Adapter over an in-memory list; tapping a row opens the edit dialog, and a long press asks
     * whether to remove it.
     */
    class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

        private ArrayList<NotificationItem> items = new ArrayList<>();

        /**
         * Returns the live list rather than a copy; onSaveInstanceState parcels it directly.
         */
        public ArrayList<NotificationItem> getItems() {
            return items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public TextView nameText;
            public TextView detailText;
            public ImageView typeIcon;

            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                nameText = (TextView) itemView.findViewById(R.id.txt_shareitem_name);
                detailText = (TextView) itemView.findViewById(R.id.txt_shareitem_info);
                typeIcon = (ImageView) itemView.findViewById(R.id.iv_notification_type);
            }
        }

        @Override
        public NotificationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
            NotificationAdapter.ViewHolder vh = new NotificationAdapter.ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(NotificationAdapter.ViewHolder holder, int position) {
            // Only type "push" gets the SMS icon; any other type string, including unknown ones
            // from the server, shows the e-mail icon.
            final NotificationItem item = items.get(position);
            if (item.type.equals("push"))
                holder.typeIcon.setImageResource(R.drawable.ic_sms_black_36dp);
            else
                holder.typeIcon.setImageResource(R.drawable.ic_email_black_36dp);
            holder.nameText.setText(item.address);
            // Shows, for example, "mail / pl / Europe/Warsaw".
            holder.detailText.setText(item.type + " / " + item.lang + " / " + item.timezone);
            // The item is kept in the view tag, and the listeners are set again on every bind, so
            // they act on whatever item the recycled view currently shows.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    NotificationItem item = (NotificationItem) view.getTag();
                    editNotification(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    NotificationItem item = (NotificationItem) view.getTag();
                    confirmRemove(item);
                    return true;
                }
            });
        }

        /**
         * Replaces the list reference; callers must call notifyDataSetChanged afterwards, as
         * parseList and onCreateView do.
         */
        public void setItems(ArrayList<NotificationItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * One recipient entry as the server lists it. New entries default to mail and Europe/Warsaw,
     * and the add button fills in the language and address.
     */
    static class NotificationItem implements Parcelable {
        String type = "mail";
        String address = "";
        String lang = "";
        String timezone = "Europe/Warsaw";

        public NotificationItem() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(address);
            dest.writeString(lang);
            dest.writeString(timezone);
        }

        public NotificationItem(Parcel p) {
            type = p.readString();
            address = p.readString();
            lang = p.readString();
            timezone = p.readString();
        }

        public static final Parcelable.Creator<NotificationItem> CREATOR =
                new Parcelable.Creator<NotificationItem>() {
                    public NotificationItem createFromParcel(Parcel in) {
                        return new NotificationItem(in);
                    }

                    public NotificationItem[] newArray(int size) {
                        return new NotificationItem[size];
                    }
                };
    }

    private NotificationAdapter adapter;
    private TextView infoText;
    private RecyclerView recyclerView;
    private DeviceApi device;
    private String[] addressSuggestions = new String[0];

    /**
     * Once bound, stores the device and either shows the owner-only notice or, unless a saved list
     * was restored, loads the list; the add button is shown only to the owner.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder b) {
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder) b;
            device = binder.getService().getDevice();
            if (!device.hasOwnerAccess())
                showStatus(getString(R.string.access_only_to_the_owner));
            else if (isAutoload)
                loadList("");
            shareButton.setVisibility(device.hasOwnerAccess() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With device cleared, later loadList calls, for example from onResume, return at
            // once.
            device = null;
        }
    };

    /**
     * Request code 2 tells onActivityResult that the dialog result is an edit.
     */
    private void editNotification(NotificationItem item) {
        NotificationEditDialog dialog = NotificationEditDialog.newInstance(
                NotificationShareFragment.this, 2, getString(R.string.notifications), item, addressSuggestions);
        dialog.show(getParentFragmentManager(), "");
    }

    /**
     * An empty url just fetches the list; a non-empty one carries an add, edit or delete command,
     * and the response is parsed the same way. Nothing happens before the service has connected.
     */
    private void loadList(final String url) {
        if (device == null)
            return;
        if (device.hasOwnerAccess()) {
            AlertDialog.Builder pdialogbuilder = new AlertDialog.Builder(getActivity());
            pdialogbuilder.setTitle(R.string.app_name);
            pdialogbuilder.setMessage(getString(R.string.PleaseWait));
            pdialogbuilder.setCancelable(false);
            // The non-cancelable wait dialog blocks the screen until the worker thread dismisses
            // it, after success and failure alike.
            final AlertDialog pdialog = pdialogbuilder.create();
            pdialog.show();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The network call runs off the UI thread; parseList and the error paths
                        // hand their UI updates back to the main thread.
                        Document document = MyApp.getApiClient().getNotification(device.getDeviceId(), url);
                        parseList(document);
                    } catch (Exception ex) {
                        // An ApiException may carry only its code, which localize turns into text.
                        String message = ex instanceof ApiException ? ((ApiException) ex).localize(pdialog.getContext()) : ex.getMessage();
                        // A failure both shows an error dialog and leaves the message in the
                        // status line.
                        reportError(message);
                        showStatus(message);
                    }
                    pdialog.dismiss();

                }
            }).start();


        } else {
            showStatus(getString(R.string.access_only_to_the_owner));
        }
    }

    private void parseList(Document doc) {
        final ArrayList<NotificationItem> new_list = new ArrayList<>();
        NodeList nl = doc.getElementsByTagName("item");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            NotificationItem item = new NotificationItem();
            item.type = e.getAttribute("type");
            item.address = URLDecoder.decode(e.getAttribute("address"));
            item.lang = e.getAttribute("lang");
            item.timezone = e.getAttribute("timezone");
            new_list.add(item);
        }
        // This runs on the worker thread; if the fragment was detached in the meantime, the parsed
        // list is dropped.
        Activity activity = getActivity();
        if (activity == null)
            return;
        // An empty result shows a notice; otherwise the empty message hides the status line.
        if(new_list.size() == 0)
            showStatus(activity.getString(R.string.list_is_empty));
        else
            showStatus("");
        // The adapter's list is swapped on the UI thread because RecyclerView may be changed only
        // there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                adapter.setItems(new_list);
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Confirming sends a delete command that names the entry by all four fields, and only the
     * address is URL-encoded. For example, type mail, address "a b", lang pl and zone
     * Europe/Warsaw give "&a=del&at=mail&aa=a+b&al=pl&az=Europe/Warsaw".
     */
    private void confirmRemove(final NotificationItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.remove_notifications);
        builder.setMessage(item.address);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String url = "&a=del&at=" + item.type + "&aa=" + URLEncoder.encode(item.address) + "&al=" + item.lang + "&az=" + item.timezone;
                loadList(url);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Also called from the worker thread; off the main thread it re-posts itself, so the dialog is
     * always shown on the UI thread and the activity is checked again there.
     */
    private void reportError(final String msg) {
        // The screen may have been left while the list loaded.
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (Looper.myLooper() != Looper.getMainLooper())
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    reportError(msg);
                }
            });
        else
            MessageDialog.newInstance(getString(R.string.app_name), msg).show(getParentFragmentManager(), "");
    }

    /**
     * An empty message hides the status line and any other text shows it; like reportError, it
     * re-posts itself when called off the main thread.
     */
    private void showStatus(final String msg) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showStatus(msg);
                }
            });
        } else {
            infoText.setVisibility(msg.length()>0 ? View.VISIBLE : View.GONE);
            infoText.setText(msg);
        }
    }

    /**
     * Set to false after a saved list is restored in onCreateView, so connecting to the service
     * does not fetch it again.
     */
    private boolean isAutoload = true;

    @Override
    public void onResume() {
        super.onResume();
        loadList("");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView puts this list back when the fragment is recreated.
        outState.putParcelableArrayList("LIST", adapter.getItems());
    }

    /**
     * Each request code turns the dialog's extras into one command for loadList, whose response
     * becomes the new list. An edit names the old entry with at, aa, al and az and gives the new
     * values in nt, na, nl and nz; an add sends only the new values. Addresses are URL-encoded,
     * and the other values are appended as they are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String url = "&a=edit" +
                        "&at=" + data.getStringExtra("typein") +
                        "&aa=" + URLEncoder.encode(data.getStringExtra("addressin")) +
                        "&al=" + data.getStringExtra("langin") +
                        "&az=" + data.getStringExtra("tzin") +
                        "&nt=" + data.getStringExtra("type") +
                        "&na=" + URLEncoder.encode(data.getStringExtra("address")) +
                        "&nl=" + data.getStringExtra("lang") +
                        "&nz=" + data.getStringExtra("tz");
                loadList(url);
            } else if (requestCode == 1) {
                String url = "&a=add" +
                        "&nt=" + data.getStringExtra("type") +
                        "&na=" + URLEncoder.encode(data.getStringExtra("address")) +
                        "&nl=" + data.getStringExtra("lang") +
                        "&nz=" + data.getStringExtra("tz");
                loadList(url);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private FloatingActionButton shareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View v = inflater.inflate(R.layout.fragment_share, container, false);
        ((DeviceActivity) getActivity()).setupActionBar((androidx.appcompat.widget.Toolbar) v.findViewById(R.id.toolbar), getString(R.string.notifications));
        infoText = (TextView) v.findViewById(R.id.txt_share_info);
        infoText.setText("");
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_location_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new NotificationAdapter();
        recyclerView.setAdapter(adapter);
        shareButton = (FloatingActionButton) v.findViewById(R.id.btn_share_device);
        // Stays hidden until the service connects and confirms owner access.
        shareButton.setVisibility(View.GONE);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new entry starts with the app's API language and the account's login name as
                // its address. It uses request code 1, so onActivityResult treats the result as an
                // add.
                NotificationItem item = new NotificationItem();
                item.lang = getString(R.string.api_lang);
                item.address = device.getLoginName();
                NotificationEditDialog dialog = NotificationEditDialog.newInstance(
                        NotificationShareFragment.this, 1, getString(R.string.notifications), item, addressSuggestions);
                dialog.show(getParentFragmentManager(), "");
            }
        });

        // A restored list is shown at once and turns off the automatic load when the service
        // connects.
        if (savedInstanceState != null) {
            ArrayList<NotificationItem> list = savedInstanceState.getParcelableArrayList("LIST");
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
            isAutoload = false;
        }
        else
            isAutoload = true;
        // This binding is paired with the unbind in onDestroyView.
        Intent intent = new Intent(getActivity(), DeviceService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the service binding made in onCreateView.
        getActivity().unbindService(serviceConnection);
    }
}
