/*
 * Shows the accounts a device is shared with and lets its owner add, edit or remove their
 * privilege levels. onCreateView binds to DeviceService, and once the connection delivers the
 * device the list is loaded on a worker thread, unless it was restored from the saved-state
 * bundle. Every load or change sends one share request through the API client and passes the
 * returned XML document to showShares, which rebuilds the adapter list and posts a refresh to the
 * UI thread. Adding and editing go through ShareDialog, which reports back through
 * onActivityResult with request code 1 or 2. showInfo and showError move to the main looper when a
 * worker thread calls them.
 */
package com.teldevio.android.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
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

import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

/**
 * device is null until onServiceConnected sets it and again after the service disconnects; every
 * request method reads its device id.
 */
public class ZoneFragment extends Fragment {

    //-----------------------------------------------------------------------------------
    private TextView infoText;
    private RecyclerView recyclerView;
    private FloatingActionButton shareButton;
    private ShareAdapter adapter;

    /**
     * True until a list is shown, loaded or from a saved bundle; onServiceConnected reads it to
     * decide whether to fetch the list, and onSaveInstanceState saves no list while it holds.
     */
    private boolean needsLoad = true;
    private DeviceApi device;

    //-----------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_share, container, false);
        // The cast requires the host to be a DeviceActivity; any other host throws
        // ClassCastException here.
        DeviceActivity activity = (DeviceActivity)getActivity();

        // toolbar
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        activity.setupActionBar(toolbar, getString(R.string.devmenu_share));

        infoText = v.findViewById(R.id.txt_share_info);
        // Left blank until a load, a restore or the service callback writes a message.
        infoText.setText("");

        // Recycler view
        recyclerView = v.findViewById(R.id.rv_location_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager lineMgr = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lineMgr);

        adapter = new ShareAdapter();
        recyclerView.setAdapter(adapter);

        // FAB
        shareButton = v.findViewById(R.id.btn_share_device);
        shareButton.setOnClickListener(view -> { onAddClick(view); });

        // On recreation the list saved under "LIST" by onSaveInstanceState is shown directly and
        // the network load is skipped.
        if(savedInstanceState != null && savedInstanceState.containsKey("LIST")){
            ArrayList<ShareEntry> entries = savedInstanceState.getParcelableArrayList("LIST");
            adapter.setItems(entries);
            adapter.notifyDataSetChanged();
            needsLoad = false;
        }
        else needsLoad = true;

        // request to access to the service
        Intent intent = new Intent(getActivity(), DeviceService.class);
        // Binding is asynchronous, so device and the share button's visibility are only settled in
        // onServiceConnected; BIND_AUTO_CREATE starts the service if it is not running.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        return v;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the binding made in onCreateView, passing the same serviceConnection instance
        // so the framework can match it.
        getActivity().unbindService(serviceConnection);
    }

    //-----------------------------------------------------------------------------------
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the device
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder)service;
            // The cast to LocalBinder works only because the service runs in the same process and
            // returns its own binder class.
            device = binder.getService().getDevice();

            shareButton.setVisibility(
                    device.hasOwnerAccess() ? View.VISIBLE : View.GONE
            );

            // Non-owners get only an explanatory message; owners fetch the list only when it was
            // not restored from saved state.
            if(!device.hasOwnerAccess()){
                showInfo(getString(R.string.access_only_to_the_owner));
            }
            else if(needsLoad){
                startLoading();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            device = null;
        }
    };

    //-----------------------------------------------------------------------------------
    private void onItemClick(View v){
        // The tag is the ShareEntry stored on the row in onBindViewHolder.
        ShareEntry item = (ShareEntry)v.getTag();
        openEditDialog(item);
    }

    private boolean onItemLongClick(View v){
        ShareEntry item = (ShareEntry)v.getTag();
        confirmDelete(item);
        // Returning true consumes the long press, so the row's normal click does not fire as well.
        return true;
    }

    //-----------------------------------------------------------------------------------
    private void openEditDialog(ShareEntry item){
        // Request code 2 marks an edit in onActivityResult; because the email is non-empty, the
        // dialog locks the login field.
        ShareDialog dialog = ShareDialog.newInstance(
                this, 2,
                getString(R.string.edit_privileges),
                item.email,
                item.privileges
        );

        dialog.show(getParentFragmentManager(), "");
    }

    private void openAddDialog(){
        // Request code 1 marks an add; the empty login leaves the field editable, and privilege 1
        // preselects the first radio button.
        ShareDialog dialog = ShareDialog.newInstance(
                this, 1,
                getString(R.string.add_privileges),
                "",
                1
        );

        dialog.show(getParentFragmentManager(), "");
    }

    //-----------------------------------------------------------------------------------
    private void deleteShare(final ShareEntry item, DialogInterface dialog, int which){

        // The confirmation dialog is closed before the non-cancelable progress dialog replaces it.
        dialog.dismiss();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.PleaseWait));
        builder.setCancelable(false);
        final AlertDialog progress = builder.create();
        progress.show();

        // The request runs off the main thread; the progress dialog is dismissed on both the
        // success path and the catch path.
        final Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // make request
                    String request = "login=" + URLEncoder.encode(item.email) +
                            "&priv=" + 0;

                    Document reply = MyApp.getApiClient().getShare(
                            device.getDeviceId(),
                            request
                    );

                    showShares(reply);
                    progress.dismiss();
                }
                catch (Exception e){
                    progress.dismiss();
                    showError(e.getMessage());
                }
            }
        });

        loader.start();
    }

    private void sendPrivilegeAdd(String email, int privilege){
        try {
            // make request
            String request = "login=" + URLEncoder.encode(email) +
                    "&priv=" + privilege;

            Document reply = MyApp.getApiClient().getShare(
                    device.getDeviceId(),
                    request
            );

            showShares(reply);
        }
        catch (ApiException e){
            // Localizing needs a Context, so the message is dropped when the fragment is no longer
            // attached.
            if(getActivity() != null) showError(e.localize(getActivity()));
        }
        catch (Exception e){
            showError(e.getMessage());
        }
    }

    private void sendPrivilegeEdit(String email, int privilege){
        try {
            // make request
            String request = "login=" + URLEncoder.encode(email) +
                    "&priv=" + privilege;

            Document reply = MyApp.getApiClient().getShare(
                    device.getDeviceId(),
                    request
            );

            showShares(reply);
        }
        catch (ApiException e){
            if(getActivity() != null) showError(e.localize(getActivity()));
        }
        catch (Exception e){
            showError(e.getMessage());
        }
    }

    //-----------------------------------------------------------------------------------
    class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> {

        /**
         * Indexed directly by a share's privileges value, so every value from the server must fall
         * within this resource array.
         */
        private String[] privilegeNames;
        private ArrayList<ShareEntry> items;

        public ShareAdapter(){
            this.items = new ArrayList<>();
            // getResources needs an attached fragment; the adapter is created in onCreateView,
            // where this holds.
            this.privilegeNames = getResources().getStringArray(R.array.privileges_list);
        }

        public void setItems(ArrayList<ShareEntry> items){
            // Stores the given list itself rather than a copy; callers must notify the adapter
            // afterwards.
            this.items = items;
        }

        public ArrayList<ShareEntry> getItems(){
            return this.items;
        }

        @Override
        public int getItemCount(){
            return items.size();
        }

        @Override
        public void onBindViewHolder(final ShareViewHolder holder, int i){
            ShareEntry item = items.get(i);

            // A share with privileges 2, for example, shows privilegeNames[2] formatted into the
            // privileges_name string.
            String info = getString(R.string.privileges_name, privilegeNames[item.privileges]);

            holder.nameText.setText(item.email);
            holder.infoText.setText(info);
            holder.rootView.setTag(item);

            // Listeners are set again on every bind; the handlers read the row's tag, so a
            // recycled row always acts on its current entry.
            holder.rootView.setOnClickListener(view -> onItemClick(view));
            holder.rootView.setOnLongClickListener(view -> onItemLongClick(view));
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.share_item, viewGroup, false);

            return new ShareViewHolder(view);
        }

        public class ShareViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView nameText, infoText;

            public ShareViewHolder(View view) {
                super(view);
                rootView = view;
                nameText = view.findViewById(R.id.txt_shareitem_name);
                infoText = view.findViewById(R.id.txt_shareitem_info);
                ImageView image = view.findViewById(R.id.iv_shareitem_image);
            }
        }
    }

    //-----------------------------------------------------------------------------------
    private void onAddClick(View view){
        openAddDialog();
    }

    //-----------------------------------------------------------------------------------
    private void loadShares(){

        // Runs on the thread from startLoading; an empty request body asks only for the current
        // share list.
        try {
            // make request
            Document shares = MyApp.getApiClient().
                    getShare(device.getDeviceId(), "");

            showShares(shares);
        }
        catch (ApiException e){
            // The error goes both to a dialog and to the info text, so the list area does not keep
            // showing the wait message.
            if(getActivity() != null) {
                showError(e.localize(getActivity()));
                showInfo(e.localize(getActivity()));
            }
        }
        catch (Exception e){
            e.printStackTrace();
            showError(e.getMessage());
            showInfo(e.getMessage());
        }
    }

    //-----------------------------------------------------------------------------------
    private void refreshAdapter(){
        // Must run on the main thread; showShares posts it with runOnUiThread.
        adapter.notifyDataSetChanged();
    }

    //-----------------------------------------------------------------------------------
    private void startLoading(){

        // Stays visible until showShares or an error replaces it.
        showInfo(getString(R.string.PleaseWait));

        // async loader
        final Thread loader = new Thread(() -> loadShares());
        loader.start();
    }

    //-----------------------------------------------------------------------------------
    private void showShares(Document reply){
        // show results
        if (reply.getDocumentElement().getAttribute("status").equals("ok")){

            NodeList shareNodes = reply.getElementsByTagName("share");

            // A fresh list is built on every reply, so the previous entries are replaced, not
            // merged.
            ArrayList<ShareEntry> tempList = new ArrayList<>();

            for(int i=0; i<shareNodes.getLength(); i++){
                Element share = (Element)shareNodes.item(i);

                ShareEntry entry = new ShareEntry();
                entry.email = share.getAttribute("mail");
                // A missing or non-numeric attribute makes parseInt throw; the callers' catch
                // blocks turn that into an error dialog.
                entry.privileges = Integer.parseInt(share.getAttribute("privileges"));

                tempList.add(entry);
            }

            // The list is swapped and refreshed on the UI thread.
            if(getActivity() != null) getActivity().runOnUiThread(() -> { adapter.setItems(tempList); needsLoad = false; refreshAdapter(); });

            // Zero shares shows the empty-list message; otherwise an empty string hides the info
            // text.
            if(tempList.size() == 0){
                showInfo(getString(R.string.list_is_empty));
            }
            else {
                showInfo("");
            }
        }
        else{
            showInfo(
                    reply.getElementsByTagName("message").item(0).
                            getTextContent()
            );
        }

        // The refresh is posted on both branches and skipped only when the fragment has no
        // activity.
        if(getActivity() != null) getActivity().runOnUiThread(() -> refreshAdapter());
    }
    //-----------------------------------------------------------------------------------
    private void confirmDelete(final ShareEntry item){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.remove_privileges);
        builder.setMessage(item.email);

        // Confirming hands the entry to deleteShare; cancelling only closes the dialog.
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> deleteShare(item, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);

        // The adapter's current list is stored under the same "LIST" key that onCreateView reads
        // back, once there is one.
        if(!needsLoad) bundle.putParcelableArrayList("LIST", adapter.getItems());
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {

        // ShareDialog calls this directly from its OK button on the main thread, so the request is
        // moved to a new thread; a missing PRIV extra reads as 0.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 2){ // edit
                final String login = data.getStringExtra("LOGIN");
                final int privilege = data.getIntExtra("PRIV", 0);
                new Thread(() -> sendPrivilegeEdit(login, privilege)).start();
            }
            else if(requestCode == 1){ // add
                final String login = data.getStringExtra("LOGIN");
                final int privilege = data.getIntExtra("PRIV", 0);
                new Thread(() -> sendPrivilegeAdd(login, privilege)).start();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //-----------------------------------------------------------------------------------
    private void showError(final String msg){

        // From a worker thread the message is posted to showErrorOnUi, which re-enters this method
        // on the main thread and takes the dialog branch.
        if(Looper.myLooper() != Looper.getMainLooper()){
            if(getActivity() != null) getActivity().runOnUiThread(() -> showErrorOnUi(msg));
        }
        else MessageDialog.newInstance(
                getString(R.string.app_name),
                msg
        ).show(getParentFragmentManager(), "");
    }

    /**
     * Runs on the main thread, so the call goes straight to the dialog branch without posting
     * again.
     */
    private void showErrorOnUi(final String msg){
        showError(msg);
    }

    //-----------------------------------------------------------------------------------
    private void showInfo(final String msg){
        if(Looper.myLooper() != Looper.getMainLooper()){
            if(getActivity() != null) getActivity().runOnUiThread(() -> showInfoOnUi(msg));
        }
        else {
            // An empty message hides the view; any text shows it.
            infoText.setVisibility(msg.length() > 0 ? View.VISIBLE : View.GONE);
            infoText.setText(msg);
        }
    }

    private void showInfoOnUi(final String msg){
        showInfo(msg);
    }

    //-----------------------------------------------------------------------------------
    static class ShareEntry implements Parcelable {
        /**
         * Defaults for entries created in showShares before their attributes are read.
         */
        String email = "";
        int privileges = 0;

        protected ShareEntry() {
        }

        /**
         * Parcelable requires this creator to rebuild entries from the "LIST" array in a saved
         * bundle.
         */
        public static final Creator<ShareEntry> CREATOR = new Creator<ShareEntry>() {
            @Override
            public ShareEntry createFromParcel(Parcel in) {
                return new ShareEntry(in);
            }

            @Override
            public ShareEntry[] newArray(int size) {
                return new ShareEntry[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written as email then privileges; ShareEntry(Parcel) must read them in
            // the same order.
            dest.writeString(this.email);
            dest.writeInt(this.privileges);
        }

        protected ShareEntry(Parcel in) {
            this.email = in.readString();
            this.privileges = in.readInt();
        }
    }
}
