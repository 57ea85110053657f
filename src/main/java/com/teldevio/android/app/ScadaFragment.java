/*
 * Fetches a device's screen schema as XML and draws it as a picture: a background colour and
 * image, plus one box or image per register, positioned from the schema. LoadSchemaTask runs once,
 * from onCreateView when there is no saved state, and fills canvasBitmap, registers and
 * backgroundBitmap. redraw repaints the whole canvas on a worker thread from the registers'
 * current values, then posts the bitmap to the TouchImageView. Update broadcasts, received only
 * while resumed, trigger redraw. A tap finds the first register whose bounds contain the point and
 * shows its value in a dialog. Images come from a server and are cached in the app cache
 * directory.
 */
package com.teldevio.android.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.ApiClient;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

public class ScadaFragment extends Fragment {
    /**
     * One drawable register from the schema. Colours are ARGB ints, and type is 0 for a text box
     * and 1 for an image chosen by value.
     */
    private static class ScadaRegister {
        public RectF bounds;
        public int backgroundColor = 0xFFFFFFFF;
        public int borderColor = 0xFF000000;
        public int fontColor = 0xFF000000;
        public int fontSize = 13;

        public int type = 0;
        /**
         * Maps a register's raw value to an image file name, filled from the val children of an
         * img register.
         */
        public Hashtable<String, String> imageMap = new Hashtable<>();

        /**
         * Raw value whose image is currently held in image. Starting empty makes the first redraw
         * load the image.
         */
        public String lastValue = "";
        public Bitmap image = null;

        private DeviceParam register;

        public ScadaRegister(DeviceApi device, int vid, String tid) {
            super();

            // A null result is logged but the object is still kept, so taps on it show a message
            // and redraw skips it.
            register = device.getRegister(vid, tid);

            if(register == null) {
                RemoteLogger.logTrace("Fragment_Scada", "Brak rejestru " + vid + "/" + tid);
            }
        }

        public DeviceParam getRegister() {
            return register;
        }
    }

    private ImageView busyIndicator;
    private TouchImageView scadaView;

    private int backgroundColor = 0xFFFFFFFF;
    private Bitmap backgroundBitmap;
    private Bitmap canvasBitmap;

    /**
     * Filled by the task's background thread, read by redraw's worker thread and by the tap
     * listener on the UI thread.
     */
    private ArrayList<ScadaRegister> registers = new ArrayList<>();
    /**
     * Multiplies schema coordinates, sizes and font sizes. At 1.0 they are used as given.
     */
    private float scale = 1.0f;
    /**
     * Created with the fragment, so onAttach can ask for its status through showLoading before it
     * is executed.
     */
    private ScadaFragment.LoadSchemaTask loadTask = new ScadaFragment.LoadSchemaTask();

    Paint borderPaint = new Paint();
    Paint textPaint = new Paint();

    /**
     * Repaints with current register values whenever the update action is broadcast.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            redraw();
        }
    };


    /**
     * Returns the bitmap for the image suffix, from the cache when present or otherwise
     * downloaded. It returns null when loading fails. The cache file is the suffix resolved under
     * the cache directory; for example, "pump/on.png" maps to cacheDir/pump/on.png.
     */
    private Bitmap loadImage(String urlBase, String imgUrlSuffix) {
        RemoteLogger.logTrace("Fragment_Scada", "Próba pobrania obrazka: " + urlBase + imgUrlSuffix);

        String domain = System.getProperty("scada.url", "https://cs1.example");
        Bitmap image = null;
        File cacheDir = getActivity().getCacheDir();
        File imageFile = new File(cacheDir + "/" + imgUrlSuffix);
        // A suffix that resolves outside the cache directory, for example one containing "..", is
        // neither read from nor written to the cache; it is only downloaded.
        boolean cacheable = isInsideDir(cacheDir, imageFile);

        if(cacheable && imageFile.exists()) {
            RemoteLogger.logTrace("Fragment_Scada", "Obrazek z cache: " + imageFile.getAbsolutePath());
            image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        } else {
            try {
                RemoteLogger.logTrace("Fragment_Scada", "IMG: " + domain + urlBase + imgUrlSuffix);
                URL url = new URL(domain + urlBase + imgUrlSuffix);
                InputStream is = (InputStream) url.getContent();
                image = BitmapFactory.decodeStream(is);

                // Data that did not decode is not cached, so a later call downloads it again.
                if(cacheable && image != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(imageFile);
                        // The download is cached as PNG whatever its source format. The quality
                        // value has no effect for PNG. A file that could not be written whole is
                        // deleted.
                        if(!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            imageFile.delete();
                        }
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        imageFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                RemoteLogger.logTrace("Fragment_Scada", "Brak pliku na serwerze: " + domain + urlBase + imgUrlSuffix + ". Błąd: " + e.getMessage());
            }
        }

        return image;
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The trailing separator stops a
     * sibling such as "cache2" from matching "cache". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches and parses the schema off the UI thread. Its context field doubles as the flag that
     * the view is still there to update.
     */
    private class LoadSchemaTask extends AsyncTask<Void, Void, Exception> {
        private Animation spinAnimation;
        private Context context;

        /**
         * Called from onAttach. The busy indicator is null on first attach, so only the animation
         * and context are set. The status check shows the spinner only while loading is really
         * running.
         */
        public void showLoading(Context context) {
            this.context = context;

            spinAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);

            if(busyIndicator != null) {
                if(getStatus() == Status.RUNNING) {
                    busyIndicator.setVisibility(View.VISIBLE);
                    busyIndicator.startAnimation(spinAnimation);
                } else {
                    busyIndicator.setVisibility(View.GONE);
                    busyIndicator.clearAnimation();
                }
            }
        }

        /**
         * Called from onDestroyView after onCreateView has set busyIndicator. Clearing context
         * makes a later onPostExecute skip all view work.
         */
        public void hideLoading() {
            busyIndicator.setVisibility(View.GONE);
            busyIndicator.clearAnimation();

            context = null;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                ApiClient apiClient = MyApp.getApiClient();
                Document doc = apiClient.fetchXml(ApiClient.apiUrl + "getschema&id=" + getDeviceApi().getDeviceId());
                Element screen = (Element) doc.getElementsByTagName("screen").item(0);

                RemoteLogger.logTrace("Fragment_Scada", "screen element: " + (screen == null));

                // A missing screen element makes these calls throw. The catch then leaves
                // canvasBitmap null, so redraw does nothing. ARGB_8888 uses four bytes per pixel;
                // for example, 800×480 takes 1,536,000 bytes.
                canvasBitmap = Bitmap.createBitmap((int)(Integer.parseInt(screen.getAttribute("width")) * scale), (int)(Integer.parseInt(screen.getAttribute("height")) * scale), Bitmap.Config.ARGB_8888);

                // If the background attribute cannot be parsed, the current colour, white at
                // first, is kept.
                backgroundColor = AppUtils.parseColor(screen.getAttribute("background"), backgroundColor);

                // Clearing first keeps a second parse from doubling the overlays.
                registers.clear();
                NodeList regs = doc.getElementsByTagName("reg");
                for(int i = 0; i < regs.getLength(); i++) {
                    Element reg = (Element) regs.item(i);
                    ScadaRegister uiReg = new ScadaRegister(getDeviceApi(), Integer.parseInt(reg.getAttribute("vid")), reg.getAttribute("tid"));
                    // Default box size when the width or height attribute is missing or empty.
                    int width = 73;
                    int height = 26;

                    if(reg.hasAttribute("width") && !reg.getAttribute("width").isEmpty()) {
                        width = Integer.parseInt(reg.getAttribute("width"));
                    }

                    if(reg.hasAttribute("height") && !reg.getAttribute("height").isEmpty()) {
                        height = Integer.parseInt(reg.getAttribute("height"));
                    }

                    // For example, left 100 and top 40 with the default size give RectF(100, 40,
                    // 173, 66) at scale 1.
                    uiReg.bounds = new RectF(Integer.parseInt(reg.getAttribute("left")) * scale + 0,
                            Integer.parseInt(reg.getAttribute("top")) * scale,
                            (Integer.parseInt(reg.getAttribute("left")) + width) * scale + 0,
                            (Integer.parseInt(reg.getAttribute("top")) + height) * scale);

                    if(reg.hasAttribute("background_color") && !reg.getAttribute("background_color").isEmpty()) {
                        uiReg.backgroundColor = AppUtils.parseColor(reg.getAttribute("background_color"), uiReg.backgroundColor);
                    }

                    if(reg.hasAttribute("border_color") && !reg.getAttribute("border_color").isEmpty()) {
                        uiReg.borderColor = AppUtils.parseColor(reg.getAttribute("border_color"), uiReg.borderColor);
                    }

                    if(reg.hasAttribute("font_color") && !reg.getAttribute("font_color").isEmpty()) {
                        uiReg.fontColor = AppUtils.parseColor(reg.getAttribute("font_color"), uiReg.fontColor);
                    }

                    if(reg.hasAttribute("font_size") && !reg.getAttribute("font_size").isEmpty()) {
                        uiReg.fontSize = (int) (Integer.parseInt(reg.getAttribute("font_size")) * scale);
                    } else {
                        // The default 13 is scaled too; the compound assignment truncates the
                        // float result back to int.
                        uiReg.fontSize *= scale;
                    }

                    // Only type="img" gives an image register. Any other or missing type draws a
                    // text box.
                    if(reg.hasAttribute("type") && reg.getAttribute("type").equals("img")) {
                        uiReg.type = 1;

                        NodeList vals = reg.getElementsByTagName("val");
                        for(int x = 0; x < vals.getLength(); x++) {
                            Element valNode = (Element) vals.item(x);

                            uiReg.imageMap.put(valNode.getAttribute("v"), valNode.getAttribute("src"));
                        }
                    } else {
                        uiReg.type = 0;
                    }

                    registers.add(uiReg);
                }

                // Loaded last, so any exception earlier in the parse leaves the previous
                // background in place.
                backgroundBitmap = loadImage("/screens/default/", screen.getAttribute("image"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always null. Exceptions are only printed, so onPostExecute cannot tell failure from
            // success.
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            // Null context means the view was destroyed after loading began, so busyIndicator must
            // not be touched.
            if(context == null) {
                return;
            }

            RemoteLogger.logTrace("Fragment_Scada", "onPostExecute()");

            redraw();

            busyIndicator.setVisibility(View.GONE);
            busyIndicator.clearAnimation();
        }

        @Override
        protected void onPreExecute() {
            RemoteLogger.logTrace("Fragment_Scada", "onPreExecute()");

            // spinAnimation comes from showLoading in onAttach, which runs before onCreateView
            // starts the task.
            busyIndicator.setVisibility(View.VISIBLE);
            busyIndicator.startAnimation(spinAnimation);
        }
    }

    private void showRegisterInfo(ScadaRegister scadaRegister) {
        DeviceParam reg = scadaRegister.register;

        if(reg == null) {
            // The message includes the ScadaRegister object's default toString, since it has no
            // better label without a register.
            Toast.makeText(getActivity(), "Brak rejestru: " + scadaRegister, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(reg.label);
        dialog.setMessage(reg.getDisplayValueWithUnit(true));
        dialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        dialog.create().show();
    }

    /**
     * Repaints every overlay onto the shared canvas on a new thread. It does nothing until the
     * schema task has created the canvas.
     */
    private void redraw() {
        if(canvasBitmap == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Canvas canvas = new Canvas(canvasBitmap);
                    // Filling with the background colour erases the previous frame before drawing
                    // again.
                    canvas.drawColor(backgroundColor);

                    if(backgroundBitmap != null) {
                        // Centred by integer division. A larger image gets negative offsets and is
                        // cropped equally; for example, a 1000-wide image on an 800-wide canvas is
                        // drawn at x = -100.
                        canvas.drawBitmap(backgroundBitmap, (canvasBitmap.getWidth() - backgroundBitmap.getWidth()) / 2, (canvasBitmap.getHeight() - backgroundBitmap.getHeight()) / 2, null);
                    }

                    for(ScadaRegister scadaRegister : registers) {
                        DeviceParam reg = scadaRegister.getRegister();

                        if(reg == null) {
                            RemoteLogger.logTrace("Fragment_Scada", "Rejestr jest nullem: ");
                            continue;
                        }

                        // The image is fetched only when the raw value changes, so repeated
                        // broadcasts with an unchanged value reuse the held bitmap.
                        if(scadaRegister.type == 1) {
                            if(!scadaRegister.lastValue.equals(scadaRegister.getRegister().getRawValue())) {
                                scadaRegister.image = loadImage("/modules/main_screen/parts/enums/", scadaRegister.imageMap.get(scadaRegister.getRegister().getRawValue()));
                                scadaRegister.lastValue = scadaRegister.getRegister().getRawValue();
                            }

                            if(scadaRegister.image != null) {
                                // Drawn at the top-left of bounds at its own size, so it is not
                                // clipped to the box.
                                canvas.drawBitmap(scadaRegister.image, scadaRegister.bounds.left, scadaRegister.bounds.top, null);
                            }
                        } else {
                            // The same paint fills with the background colour, then strokes the
                            // border, both with corner radius 3.
                            borderPaint.setStyle(Paint.Style.FILL);
                            borderPaint.setColor(scadaRegister.backgroundColor);

                            canvas.drawRoundRect(scadaRegister.bounds, 3, 3, borderPaint);
                            borderPaint.setStyle(Paint.Style.STROKE);
                            borderPaint.setColor(scadaRegister.borderColor);
                            canvas.drawRoundRect(scadaRegister.bounds, 3, 3, borderPaint);

                            String txt = (reg != null) ? reg.getDisplayValue() + " " + reg.unit : "";

                            textPaint.setTextSize(scadaRegister.fontSize);
                            textPaint.setColor(scadaRegister.fontColor);

                            // Centred in bounds: x is shifted by half the text width, and the
                            // baseline by the mean of ascent (negative) and descent. For example,
                            // ascent -12 and descent 3 put the baseline 4.5 below centre.
                            canvas.drawText(txt,
                                    scadaRegister.bounds.centerX() - textPaint.measureText(txt) / 2,
                                    scadaRegister.bounds.centerY() - (textPaint.ascent() + textPaint.descent()) / 2,
                                    textPaint);
                        }
                    }

                    RemoteLogger.logTrace("", "Refresh room_id");

                    // Only the UI thread may touch the view, so the finished bitmap is handed over
                    // here.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scadaView.setBackgroundColor(backgroundColor);
                            scadaView.setImageBitmap(canvasBitmap);
                            scadaView.invalidate();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so updates are drawn only while the fragment is
        // resumed.
        getActivity().unregisterReceiver(updateReceiver);
    }

    /**
     * Requires the hosting activity to be a DeviceActivity. It is called from the task's
     * background thread.
     */
    public DeviceApi getDeviceApi() {
        return ((DeviceActivity)getActivity()).getDeviceApi();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("pl.esterownik.android.ecoal.INTENT_UPDATE");
        ContextCompat.registerReceiver(getActivity(), updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Connects the task to the new context before any view exists; see showLoading.
        loadTask.showLoading(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Configured once. redraw overwrites colour and style for each register, and the stroke
        // width of 1 stays.
        borderPaint.setColor(Color.RED);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_scada, container, false);

        ((DeviceActivity)getActivity()).setupActionBar((Toolbar)result.findViewById(R.id.toolbar), "");

        busyIndicator = result.findViewById(R.id.img_ring_busy);
        scadaView = result.findViewById(R.id.img_Scada);
        // Tap coordinates are tested against bounds in schema order, and only the first matching
        // register is shown.
        scadaView.setOnImageClickListener(new TouchImageView.ImageTapListener() {
            @Override
            public void onImageTap(float x, float y) {
                for(ScadaRegister scadaRegister : registers) {
                    if(scadaRegister.bounds.contains(x, y)) {
                        showRegisterInfo(scadaRegister);
                        break;
                    }
                }
            }
        });

        // The schema is fetched only when there is no saved state.
        if(savedInstanceState == null) {
            loadTask.execute();
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hides the spinner and clears the task's context, so a task finishing later leaves the
        // destroyed view alone.
        loadTask.hideLoading();
    }
}
