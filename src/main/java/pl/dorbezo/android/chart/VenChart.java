/*
 * Draws an interactive chart inside an Android View and lets the user change it by touch.
 * onSizeChanged allocates an off-screen bitmap the size of the view. renderChart then fixes the
 * plot rectangle by removing padding, legend space, axis label space, fixed-span axis strips and
 * segment series strips, and draws the background, axes, clipped series, legend and guide lines
 * into that bitmap. onDraw copies the bitmap to the screen and adds selection or cursor overlays
 * on top. onTouchEvent hands each event to the single-touch, multi-touch or scroll handler chosen
 * by touchMode. These handlers share interactionMode and selection, change axis ranges through
 * pushRange, popRange and clampRange, and then call redraw or redrawFast, which render
 * synchronously and post invalidate through the handler.
 */
package pl.dorbezo.android.chart;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import pl.dorbezo.android.chart.axis.Axis;
import pl.dorbezo.android.chart.axis.HorizontalAxis;
import pl.dorbezo.android.chart.axis.VerticalAxis;
import pl.dorbezo.android.chart.series.DataPoint;
import pl.dorbezo.android.chart.series.DataSeries;
import pl.dorbezo.android.chart.series.SegmentSeries;
import pl.dorbezo.android.chart.series.SeriesListAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Callers edit the public series, line and axis lists directly, and nothing here watches them for
 * changes, so an edit only becomes visible after redraw or redrawFast is called.
 */
public class VenChart extends View {

    // ustawienia wykresu
    public ChartStyle style;
    /**
     * Off-screen buffer that renderChart paints into and onDraw copies to the screen. It stays
     * null until the view first gets a positive size, and while it is null renderChart and onDraw
     * both return without drawing.
     */
    private Bitmap bitmap;
    /**
     * Monitor held for the whole of renderChart, so two renders never write to chartRect or the
     * bitmap at the same time. Renders can start on the UI thread and also on the java.util.Timer
     * thread that runs LongClickTask.
     */
    private Object drawLock = new Object();
    /**
     * Controls only the Log output in the constructor and in onSizeChanged.
     */
    public boolean debug = false;
    /**
     * When true, renderChart, redraw and redrawFast log elapsed times in seconds, measured with
     * SystemClock.elapsedRealtime.
     */
    public boolean logTiming = false;

    // lista serii
    public ArrayList<DataSeries> series = new ArrayList<DataSeries>();

    // listy linii pomocniczych
    public ArrayList<ChartLine> horizontalLines = new ArrayList<ChartLine>();
    /**
     * Drawn after the series. Each line's axisIndex selects an entry in bottomAxes, and a line
     * whose value lies outside that axis's current min..max is skipped and logged.
     */
    public ArrayList<ChartLine> verticalLines = new ArrayList<ChartLine>();

    // osi wykresu
    public ArrayList<HorizontalAxis> bottomAxes = new ArrayList<HorizontalAxis>();
    /**
     * Entries may have position Left, Right or LeftRight, and renderChart reserves label width on
     * the matching side of the plot. A series' yAxisIndex indexes this list, and the left-axis
     * cursor readout uses only entry 0.
     */
    public ArrayList<VerticalAxis> leftAxes = new ArrayList<VerticalAxis>();

    // czy pokazywać dialog z listą serii po kliknięciu
    public boolean serieListEnabled = true;

    // tryb obsługi dotyku
    public TouchMode touchMode = TouchMode.SingleTouch;

    // obszar wykresu na którym jest wyświetlana zawartość
    private Rect chartRect = new Rect();

    // minimalny rozmiar ramki powiększania
    private int minZoomSize = 20;

    // zdarzenie dotyczące procesu odrysowywania wykresu
    private ChartUpdateListener updateListener = null;

    // czy zapisywać tę instancję w bundle?
    public boolean autoSave = true;

    // obsługa zdarzeń
    private ClickListener clickListener = null;
    /**
     * When set, a double tap calls this listener instead of the default resetZoom.
     */
    private DoubleClickListener doubleClickListener = null;
    /**
     * Called after a single-touch drag zooms in or undoes a zoom step, and after a scroll-mode
     * drag ends.
     */
    private ZoomChangeListener zoomChangeListener = null;
    /**
     * Called when the series list dialog closes, from the OK button handler and from the dismiss
     * listener.
     */
    private SerieChangeListener serieChangeListener = null;

    // czy rysować po cache?
    private boolean drawCached = false;

    /**
     * Receives raw view coordinates of a short tap in SingleTouch mode. When set, it replaces the
     * series list dialog.
     */
    public interface ClickListener {
        void onClick(VenChart chart, float x, float y);
    }

    /**
     * The coordinates are those of the second tap, when it lands within 500 ms of the first.
     */
    public interface DoubleClickListener {
        void onDoubleClick(VenChart chart, float x, float y);
    }

    /**
     * Passes no range, so the receiver reads the new ranges from the chart's axes.
     */
    public interface ZoomChangeListener {
        void onZoomChanged(VenChart chart);
    }

    /**
     * Has no arguments. The receiver reads each series' enabled flag from the chart.
     */
    public interface SerieChangeListener {
        void onSerieChanged();
    }

    /**
     * Rodzaj interakcji z wykresem.
     */
    public enum TouchMode {
        /**
         * Brak obsługi zdarzeń dotykowych.
         */
        Disable,

        /**
         * Pojedyncze zdarzenia MotionEvent. Zoom przez przeciągnięcie palcem.
         */
        SingleTouch,

        /**
         * Obsługa wielu jednoczesnych zdarzeń MotionEvent.
         */
        MultiTouch,

        /**
         * Przewijanie w poziomie.
         */
        Scroll
    }

    // obiekty pomocnicze
    private Timer longClickTimer = null;

    // zakres zaznaczonego obszaru
    private RectF selection = null;

    // czas ostatniego kliknięcia
    private long lastClickTime = 0;

    // obsługa wątków
    private Handler handler = new Handler();

    /**
     * Tryb interakcji z wykresem
     */
    enum InteractionMode {
        /**
         * Brak trybu
         */
        None,

        /**
         * Powiększanie zaznaczonego obszaru
         */
        Zoom,

        /**
         * Przesuwanie
         */
        Move,

        /**
         * Kliknięcie w etykietę serii.
         */
        LabelClick,


        /**
         * Kliknięcie długie
         */
        LongClick,

        /**
         * Kliknięcie w oś dolną
         */
        AxisBottomClick,

        /**
         * Kliknięcie w oś lewą
         */
        AxisLeftClick,
    }

    /**
     * Task Timera obsługi długiego kliknięcia
     */
    class LongClickTask extends TimerTask {
        /**
         * Metoda wykonywana przez Timer po upływie 1 sekundy; zdarzenie uznajemy
         * za długie kliknięcie.
         */
        @Override
        public void run() {
            // Runs on the Timer thread. Once the mode is LongClick, the following ACTION_UP in
            // onSingleTouch matches neither the Move nor the Zoom branch, so it neither zooms nor
            // opens the dialog, and onDraw draws no overlay for this mode.
            interactionMode = InteractionMode.LongClick;
            // Pops every axis back to its base range and re-renders. redraw posts invalidate
            // through the handler, so the refresh runs on the handler's thread and not on the
            // Timer thread.
            resetZoom();
        }
    }

    /**
     * Tryb interakcji.
     */
    private InteractionMode interactionMode = InteractionMode.None;

    /**
     * Tworzy obiekt wykresu
     *
     * @param context - kontekst aplikacji
     */
    public VenChart(Context context, AttributeSet attrs) {
        // The handler field is already built at this point by its initializer, bound to the Looper
        // of the constructing thread. That thread is where redraw later posts invalidate.
        super(context, attrs);

        // Builds the style and one default bottom axis and one default left axis, so the chart has
        // axes to render before any caller sets them up.
        initChart(context);

        // czyta wartości z layoutu
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.tuner);
        // If the layout does not set the attribute, the default of true stays in place.
        autoSave = a.getBoolean(R.styleable.tuner_autoSave, autoSave);
        // The TypedArray must be recycled once its values have been read.
        a.recycle();

        if (debug)
            Log.d("VenChart", "Auto save instance: " + autoSave);
    }

    /**
     * Inicjuje atrybuty wykresu i domyślne wartości.
     */
    private void initChart(Context context) {
        // ustawienia atrybutów wykresu
        style = ChartStyle.fromContext(context);

        // na dole 1 oś czasu
        bottomAxes.add(new HorizontalAxis(this, true, "", Axis.Position.Bottom));

        // po lewej 1 oś skali
        leftAxes.add(new VerticalAxis(this, false, "", Axis.Position.Left));
    }

    /**
     * Rozmieszcza etykiety w legendzie.
     *
     * @return dolna krawędź legendy w pikselach
     */
    private int layoutLegend(int marginLeft, int yStart, int xMax) {
        // Uses the same legendTextSize as drawLegend, so the measured box widths match the drawn
        // labels.
        Paint textPaint = new Paint();
        textPaint.setTextSize(style.legendTextSize);

        Rect rc = new Rect();
        // Measures a sample string with a tall accented capital and a descender, so the row height
        // covers both high and low glyphs whatever the labels contain.
        textPaint.getTextBounds("ŹWj", 0, 3, rc);
        int textHeight = rc.height();

        // Horizontal padding is added on each side of a label and also used as the gap between
        // boxes. Vertical padding is added to the row height and again to the gap between rows.
        final float TEXT_PADDING_X = 6.0f;
        final float TEXT_PADDING_Y = 6.0f;

        int x = marginLeft;
        int y = yStart;
        // Example: textHeight 20 gives h = 26, and rows start h + 6 = 32 px apart, so a second row
        // begins at yStart + 32.
        int h = textHeight + (int) TEXT_PADDING_Y;
        // Only interactive series get new bounds. Non-interactive series keep whatever bounds they
        // already had, and drawLegend skips them.
        for (int i = 0; i < series.size(); i++) {
            if (!series.get(i).interactive)
                continue;

            // Starts a new row when the box, meaning label width plus 12 px, would pass xMax.
            if (x + textPaint.measureText(series.get(i).getLabel()) + 2 * TEXT_PADDING_X > xMax) {
                // przejdź do następnej linii
                x = marginLeft;
                y += h + TEXT_PADDING_Y;
            }

            // These bounds are what drawLegend paints and what the touch handlers hit-test to
            // toggle a series.
            series.get(i).bounds =
                    new RectF(x, y, x + textPaint.measureText(series.get(i).getLabel()) + 2
                            * TEXT_PADDING_X, y + h);

            // Moves to the next box by its width plus a 6 px gap. Example: a 50 px label gives a
            // 62 px box, so the next box starts 68 px further right.
            x += textPaint.measureText(series.get(i).getLabel()) + 2 * TEXT_PADDING_X
                    + TEXT_PADDING_X;
        }

        // Returns the bottom edge of the last row. With no interactive series this is still yStart
        // + h, one empty row.
        return y + h;
    }

    /**
     * Rysuje zdefiniowane linie poziome na wykresie.
     */
    private void drawHorizontalLines(Canvas canvas) {
        // One Paint serves every line; its colour and stroke width are set again for each line
        // inside the loop.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(style.horizontalLineTextSize);

        // axisIndex must be a valid index into leftAxes; the range check and the pixel position
        // both use that axis.
        for (int i = 0; i < horizontalLines.size(); i++) {
            paint.setColor(horizontalLines.get(i).color);
            paint.setStrokeWidth(horizontalLines.get(i).width);

            // rysuje tylko jeśli mieści się w zakresie osi
            if (horizontalLines.get(i).value < leftAxes.get(horizontalLines.get(i).axisIndex).getMin() || horizontalLines.get(i).value > leftAxes.get(horizontalLines.get(i).axisIndex).getMax())
                continue;

            // The line spans the full plot width at the pixel that the indexed left axis maps the
            // value to. Skipping out-of-range values keeps lines from being drawn outside the plot
            // when zoomed in.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(
                    chartRect.left,
                    leftAxes.get(horizontalLines.get(i).axisIndex).valueToPixel(horizontalLines.get(i).value),
                    chartRect.right,
                    leftAxes.get(horizontalLines.get(i).axisIndex).valueToPixel(horizontalLines.get(i).value),
                    paint);

            // The label sits 3 px above the line. It is either 5 px in from the left edge or ends
            // at the plot's right edge, chosen by labelLeft.
            if (horizontalLines.get(i).showLabel) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(
                        horizontalLines.get(i).label,
                        horizontalLines.get(i).labelLeft ?
                                chartRect.left + 5 :
                                chartRect.right - (int) paint.measureText(horizontalLines.get(i).label),
                        leftAxes.get(horizontalLines.get(i).axisIndex).valueToPixel(horizontalLines.get(i).value) - 3,
                        paint);
            }
        }
    }

    /**
     * Rysuje legendę z nazwami serii.
     */
    private void drawLegend(Canvas canvas) {
        // With no series there is nothing to draw, and the loop would do nothing anyway.
        if (series.size() == 0)
            return;

        // rysuje nazwy serii
        Paint paint = new Paint();

        // czcionka
        if (style.legendTypeface != null)
            paint.setTypeface(style.legendTypeface);

        // Must match the text size used in layoutLegend, otherwise labels would not fit their
        // measured boxes.
        paint.setTextSize(style.legendTextSize);

        // Uses the bounds set by layoutLegend earlier in the same render. Both are reached only
        // when style.legendVisible is true.
        for (DataSeries serie : series) {
            if (!serie.interactive)
                continue;

            paint.setStrokeWidth(1);
            paint.setColor(style.legendColor);
            paint.setAntiAlias(false);

            // tło etykiety serii
            paint.setStyle(Paint.Style.FILL);
            // The box is filled and then outlined with the same legendColor, with antialiasing
            // off.
            canvas.drawRect(serie.bounds, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(style.legendColor);
            canvas.drawRect(serie.bounds, paint);

            // tekst
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // Fixed near-black colour for the first text pass, which an enabled series draws
            // behind its coloured label.
            paint.setColor(0xff141414);

            // Centres the label horizontally inside its box.
            float xt = serie.bounds.left + (serie.bounds.width() - paint.measureText(serie.getLabel())) / 2.0f;

            // An enabled series draws its label twice: first dark at 3 px above the descent, then
            // in the series colour 1 px lower. A disabled series draws only the second pass, in a
            // faded colour.
            if (serie.enabled) {
                canvas.drawText(serie.getLabel(), xt, serie.bounds.bottom - paint.descent() - 3, paint);
                paint.setColor(serie.getColor());
            } else {
                // Keeps the RGB bits and ANDs the alpha byte with 0x20, so an opaque series colour
                // becomes mostly transparent and the disabled label looks faint.
                paint.setColor(serie.getColor() & 0x20FFFFFF);
            }

            // Second text pass, in the series colour, or in the faded colour when the series is
            // disabled.
            canvas.drawText(serie.getLabel(), xt, serie.bounds.bottom - paint.descent() - 2, paint);
        }
    }

    /**
     * Rysuje linie pionowe.
     */
    private void drawVerticalLines(Canvas canvas) {
        // One Paint serves every line, as in drawHorizontalLines; colour and width are set per
        // line.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(style.verticalLineTextSize);

        // axisIndex must be a valid index into bottomAxes.
        for (int i = 0; i < verticalLines.size(); i++) {
            paint.setColor(verticalLines.get(i).color);
            paint.setStrokeWidth(verticalLines.get(i).width);

            // rysuje tylko jeśli mieści się w zakresie osi
            if (verticalLines.get(i).value < bottomAxes.get(verticalLines.get(i).axisIndex).getMin() || verticalLines.get(i).value > bottomAxes.get(verticalLines.get(i).axisIndex).getMax()) {

                // Out-of-range lines are logged with the value and the current axis limits before
                // being skipped.
                Log.d("Chart", "Linia poza zakresem. Wartość: " + verticalLines.get(i).value + ", Min: " + bottomAxes.get(verticalLines.get(i).axisIndex).getMin() + ", Max: " + bottomAxes.get(verticalLines.get(i).axisIndex).getMax());
                continue;
            }
            // The line spans the plot from top to bottom at the x pixel of its value on the
            // indexed bottom axis.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(
                    bottomAxes.get(verticalLines.get(i).axisIndex).valueToPixel(verticalLines.get(i).value),
                    chartRect.top,
                    bottomAxes.get(verticalLines.get(i).axisIndex).valueToPixel(verticalLines.get(i).value),
                    chartRect.bottom,
                    paint);

            // The label anchor is 6 px left of the line and 10 px above the plot bottom.
            if (verticalLines.get(i).showLabel) {
                paint.setStyle(Paint.Style.FILL);
                PointF pt = new PointF(bottomAxes.get(verticalLines.get(i).axisIndex).valueToPixel(verticalLines.get(i).value) - 6,
                        chartRect.bottom - 10);
                // save and restore confine the rotation to this label, so later drawing is not
                // rotated.
                canvas.save();
                // Rotating by -90 degrees around the anchor makes the text run upward alongside
                // the line.
                canvas.rotate(-90, pt.x, pt.y);
                canvas.drawText(verticalLines.get(i).label, pt.x, pt.y, paint);
                canvas.restore();
            }
        }
    }

    /**
     * Obsługa wielu palców: przesuwanie jednym palcem i powiększanie dwoma.
     */
    private boolean onMultiTouch(MotionEvent e) {
        // zwraca true jeśli zdarzenie zostało obsłużone
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            // With one finger down, a legend hit toggles that series, and a tap within 500 ms of
            // the previous one counts as a double click. Otherwise a Move pan starts from the
            // finger position.
            case MotionEvent.ACTION_DOWN:
            // ACTION_POINTER_DOWN reports a pointer count that includes the new finger, so a
            // second finger arriving gives a count of 2 and switches to pinch zoom.
            case MotionEvent.ACTION_POINTER_DOWN: // drugi, trzeci i kolejny palec naciśnął panel
                // sprawdza czy naciśnięto na etykiety serii
                if (e.getPointerCount() == 1) {
                    // przegląda wszystkie serie
                    for (DataSeries serie : series) {
                        // Null entries in the series list are skipped.
                        if (serie != null) {
                            // jeśli punkt jest w obszarze
                            if (serie.bounds != null && serie.bounds.contains(e.getX(), e.getY())) {
                                // Toggling the series and returning true ends handling of this
                                // press, so it does not also count toward a double click or start
                                // a pan.
                                Log.d("Chart", "Click serie: " + serie.name);

                                // włącza lub wyłącza serię
                                serie.enabled = !serie.enabled;

                                // Clears any mode left from a previous gesture.
                                interactionMode = InteractionMode.None;

                                // odrysowuje wykres
                                redraw();
                                // A full redraw is done here because the set of visible series
                                // changed.
                                return true;
                            }
                        }
                    }

                    // Uses wall-clock milliseconds. Example: taps at t and t+300 make a double
                    // click, while a tap at t+600 just becomes the new first tap.
                    if (Calendar.getInstance().getTimeInMillis() - lastClickTime < 500) {
                        // potwierdzono podwójne kliknięcie
                        interactionMode = InteractionMode.None;
                        onChartDoubleClick(e.getX(), e.getY());
                        return true;
                    } else {
                        // zapisuje czas ostatniego kliknięcia
                        lastClickTime = Calendar.getInstance().getTimeInMillis();
                    }

                    // przesuwanie
                    interactionMode = InteractionMode.Move;

                    // pozycja docelowa
                    selection = new RectF(e.getX(), e.getY(), e.getX(), e.getY());

                    // selection.left and selection.top hold the last finger position. Each move
                    // event shifts the axes by the distance from this point and then updates it.
                    return true;
                } else if (e.getPointerCount() == 2) {
                    // With two fingers, selection holds the two finger positions as its corners,
                    // unsorted. Its width and height are therefore the finger spread and may be
                    // negative.
                    interactionMode = InteractionMode.Zoom;

                    // pozycja docelowa
                    selection = new RectF(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                    return true;
                }

                // Other pointer counts fall through to the default View handling.
                break;

            // Pans every axis so the value under the finger follows it.
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() == 1 && selection != null && interactionMode == InteractionMode.Move) {
                    // przegląda osie dolne
                    for (HorizontalAxis axis : bottomAxes) {
                        // Example: range 0..100, previous finger value x0 = 40 and current x1 = 50
                        // gives a new range of -10..90, moving the content right with the finger.
                        double x0 = axis.pixelToValue(selection.left);
                        double x1 = axis.pixelToValue(e.getX());

                        // wersja bez limitów
                        double min = axis.getMin();
                        double max = axis.getMax();

                        // No limits are applied here, unlike scroll mode, so panning can go beyond
                        // the data.
                        double x0v = min + (x0 - x1);
                        double x1v = max + (x0 - x1);

                        // Applies the shifted range to the axis through pushRange.
                        axis.pushRange(x0v, x1v);
                    }

                    // przegląda osie lewe
                    for (VerticalAxis axis : leftAxes) {
                        // Same shift on each vertical axis using y. The axis does the
                        // pixel-to-value conversion, so it also handles the downward screen y.
                        double y0 = axis.pixelToValue(selection.top);
                        double y1 = axis.pixelToValue(e.getY());

                        // wersja bez limitów
                        double min = axis.getMin();
                        double max = axis.getMax();

                        double y0v = min + (y0 - y1);
                        double y1v = max + (y0 - y1);

                        axis.pushRange(y0v, y1v);
                    }

                    // pozycja docelowa
                    selection.left = e.getX();
                    selection.top = e.getY();

                    // szybkie odrysowanie po przesunięciu
                    redrawFast();

                    return true;
                } else if (e.getPointerCount() == 2 && selection != null && interactionMode == InteractionMode.Zoom) {
                    // zwraca różnicę odległości między punktami
                    float dx = Math.abs(e.getX(0) - e.getX(1)) - Math.abs(selection.width());
                    float dy = Math.abs(e.getY(0) - e.getY(1)) - Math.abs(selection.height());

                    // procent zmiany
                    float zx = 1 + dx / 100;
                    float zy = 1 + dy / 100;
                    Log.d("Chart", "Scale X: " + zx + ", Y: " + zy);
                    // A factor of exactly 0, a 100 px pinch in one event, would divide by zero, so
                    // that step is skipped.
                    if (zx != 0 && zy != 0) {
                        for (HorizontalAxis axis : bottomAxes) {
                            // The value under the midpoint of the previous finger pair stays
                            // fixed. Example: range 0..100, px 50 and zx 2 give 25..75.
                            double px = axis.pixelToValue(selection.centerX());
                            double min = px - (px - axis.getMin()) / zx;
                            double max = px + (axis.getMax() - px) / zx;
                            // The scaled range is applied through clampRange.
                            axis.clampRange(min, max);
                        }

                        // Same scaling for vertical axes, around the midpoint's y value.
                        for (VerticalAxis axis : leftAxes) {
                            double py = axis.pixelToValue(selection.centerY());
                            double min = py - (py - axis.getMin()) / zy;
                            double max = py + (axis.getMax() - py) / zy;
                            axis.clampRange(min, max);
                        }

                        // Fast render during the pinch.
                        redrawFast();
                    }

                    // Stores the current finger pair, so the next event measures only the new
                    // change in spread.
                    selection = new RectF(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                    return true;
                }
                break;

            // Any finger lifting ends the gesture: the selection is dropped, and if a mode was
            // active a full-quality redraw replaces the fast renders.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // anulowanie
                selection = null;
                if (interactionMode != InteractionMode.None) {
                    interactionMode = InteractionMode.None;

                    redraw();
                }

                // Always consumes up events.
                return true;

            default:
                break;
        }

        // Events not handled above go to the default View handling.
        return super.onTouchEvent(e);
    }

    /**
     * Wyświetla dialog z listą serii i możliwością włączenia i wyłączenia ich wyświetlania.
     */
    private void showSerieListDialog(float x, float y) {
        // Reached from a short tap in single-touch mode. A click listener takes precedence, and
        // the dialog appears only when there is none and serieListEnabled is true.
        if (clickListener != null)
            clickListener.onClick(this, x, y);
        else if (serieListEnabled)
        {
            // The dialog is created from the view's context.
            final Dialog dialog = new Dialog(getContext());
            // The layout must contain the views buttonOk and seriesList that are looked up below.
            dialog.setContentView(R.layout.series_list_dialog);

            // dodaje obsługę kliknięcia przycisku OK
            dialog.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calling dismiss also fires the dismiss listener registered below, which
                    // redraws and notifies as well.
                    dialog.dismiss();
                    redraw();

                    // powiadamia o zmianie serii
                    if (serieChangeListener != null)
                        serieChangeListener.onSerieChanged();
                }
            });

            // Closing by an outside touch or the back button still goes through the dismiss
            // listener, so any series toggled in the list are rendered.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle("Lista serii:");
            dialog.setCancelable(true);

            // Redraws and notifies the series listener whenever the dialog closes, however it was
            // closed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // odrysowuje cały wykres
                    redraw();

                    // powiadamia o zmianie serii
                    if (serieChangeListener != null)
                        serieChangeListener.onSerieChanged();
                }
            });

            // listview z seriami
            BaseAdapter adapter = new SeriesListAdapter(this);
            // The list inside the dialog shows the chart's series through SeriesListAdapter, which
            // is given the chart itself.
            ListView seriesList = (ListView) dialog.findViewById(R.id.seriesList);

            seriesList.setAdapter(adapter);
            // Tells the list to read the adapter's data before the dialog appears.
            adapter.notifyDataSetChanged();

            // show returns at once; the redraw happens later, when the dialog is dismissed.
            dialog.show();
        }
    }

    /**
     * Obsługa podwójnego kliknięcia.
     */
    private void onChartDoubleClick(float x, float y) {
        // A registered listener replaces the default action of resetting every axis's zoom.
        if (doubleClickListener != null)
            doubleClickListener.onDoubleClick(this, x, y);
        else
            resetZoom(); // reset zoom
    }

    /**
     * Przewija wykres w poziomie przez przeciągnięcie.
     */
    private boolean onScrollTouch(MotionEvent e) {
        // zwraca true jeśli zdarzenie zostało obsłużone
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            // A single finger starts a horizontal drag. Vertical axes are never changed in this
            // mode.
            case MotionEvent.ACTION_DOWN:
            // A second finger arriving reports a pointer count of 2, so it falls through to the
            // default handling.
            case MotionEvent.ACTION_POINTER_DOWN: // drugi, trzeci i kolejny palec naciśnął panel
                // pojedynczy palec
                if (e.getPointerCount() == 1) {
                    // blokuje przewijanie strony
                    getParent().requestDisallowInterceptTouchEvent(true);

                    // przesuwanie
                    interactionMode = InteractionMode.Move;

                    // pozycja docelowa
                    selection = new RectF(e.getX(), e.getY(), e.getX(), e.getY());

                    // requestDisallowInterceptTouchEvent(true) above stops a scrolling parent from
                    // taking over the horizontal drag.
                    return true;
                }
                break;

            // Shifts each bottom axis by the value distance the finger moved, keeping the span
            // fixed.
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() == 1 && selection != null && interactionMode == InteractionMode.Move) {
                    // przegląda osie dolne
                    for (HorizontalAxis axis : bottomAxes) {
                        double x0 = axis.pixelToValue(selection.left);
                        double x1 = axis.pixelToValue(e.getX());

                        // The span is saved so a clamped range keeps the same width, and hitting a
                        // view limit never changes the zoom.
                        double dx = axis.getMax() - axis.getMin();
                        double min = axis.getMin();
                        double max = axis.getMax();

                        double x0v = min + (x0 - x1);
                        double x1v = max + (x0 - x1);

                        // ogranicza przesunięcie do zakresu widoku
                        if (x0v < axis.getViewMin()) {
                            x0v = axis.getViewMin();
                            x1v = x0v + dx;
                        }
                        if (x1v > axis.getViewMax()) {
                            x1v = axis.getViewMax();
                            x0v = x1v - dx;
                        }

                        // A range containing NaN is not applied.
                        if (!Double.isNaN(x0v) && !Double.isNaN(x1v))
                            axis.pushRange(x0v, x1v);
                    }

                    // pozycja docelowa
                    selection.left = e.getX();
                    selection.top = e.getY();

                    // szybkie odrysowanie po przesunięciu
                    redrawFast();

                    return true;
                }
                break;

            // Ends the drag. The zoom listener is told once per drag, and a full redraw always
            // follows.
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends the same way as a lifted finger.
            case MotionEvent.ACTION_CANCEL:
            // Any finger lifting also ends the drag.
            case MotionEvent.ACTION_POINTER_UP:
                // wszystkie palce zwolnione
                if (e.getPointerCount() == 0) {
                    // Lets the parent intercept touch events again.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                // anulowanie
                selection = null;
                if (interactionMode != InteractionMode.None) {
                    interactionMode = InteractionMode.None;

                    // zmienione przewinięcie
                    if (zoomChangeListener != null)
                        zoomChangeListener.onZoomChanged(this);
                }

                // odrysowywanie
                redraw();

                // Always consumes the end of the gesture.
                return true;

            default:
                break;
        }

        return super.onTouchEvent(e);
    }

    /**
     * Obsługa zdarzeń ekranu dotykowego w trybie 1 palca i rysowania prostokąta zoom.
     */
    private boolean onSingleTouch(MotionEvent e) {
        // Raw coordinates are used for the hit tests; before they start a zoom rectangle they are
        // clamped to the plot.
        float x = e.getX();
        float y = e.getY();

        // On a press, hit tests run in order: legend boxes, then the area below the plot, then the
        // area left of it, then the plot itself.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // przegląda wszystkie serie
            for (DataSeries serie : series) {
                // Null series entries are skipped.
                if (serie != null) {
                    // jeśli punkt jest w obszarze
                    if (serie.bounds != null && serie.bounds.contains(x, y)) {
                        // The press toggles this series' visibility and ends here.
                        Log.d("Chart", "Click serie: " + serie.name);

                        // włącza lub wyłącza serię
                        serie.enabled = !serie.enabled;

                        // odrysowuje wykres
                        redraw();

                        // In LabelClick mode the following move and up events do nothing
                        // zoom-related, because selection stays null.
                        interactionMode = InteractionMode.LabelClick;
                        // Returning here means a legend tap neither starts the long-click timer
                        // nor counts toward a double click.
                        return true;
                    }
                }
            }

            // This test comes before the left-of-plot test, so the bottom-left corner counts as
            // the bottom axis. It starts a vertical cursor that reads the time axis.
            if ((y > chartRect.bottom)) {
                // odpytywanie osi czasu
                Log.d("Chart", "Axes click");

                // The cursor uses a zero-size selection; move events update only the x edges.
                selection = new RectF();
                selection.left = x;
                selection.top = y;
                selection.right = x;
                selection.bottom = y;
                // This mode makes onDraw draw the vertical cursor and the series value callouts.
                interactionMode = InteractionMode.AxisBottomClick;

                // invalidate only repaints from the cached bitmap plus the overlay; there is no
                // re-render.
                invalidate();
                return true;
            } else if (x < chartRect.left) {
                // odpytywanie osi wartości
                Log.d("Chart", "Axes left click");

                // Left-axis cursor: move events update only the y edges, so a horizontal line with
                // a value readout follows the finger.
                selection = new RectF();
                selection.left = x;
                selection.top = y;
                selection.right = x;
                selection.bottom = y;
                // This mode makes onDraw draw the horizontal cursor and its value.
                interactionMode = InteractionMode.AxisLeftClick;
                // invalidate only repaints from the cached bitmap plus the overlay; there is no
                // re-render.
                invalidate();
                return true;
            }

            // ogranicza x do rozmiarów wykresu
            if (x < chartRect.left)
                x = chartRect.left;
            // Clamping the start corner keeps the zoom rectangle inside the plot even when the
            // press lands on its edge.
            if (x > chartRect.right)
                x = chartRect.right;

            // ogranicza y do rozmiarów wykresu
            if (y < chartRect.top)
                y = chartRect.top;
            // Clamps y to the bottom of the plot.
            if (y > chartRect.bottom)
                y = chartRect.bottom;

            // nowe zaznaczenie
            selection = new RectF();
            // The rectangle starts as a point at the clamped press position.
            selection.left = x;
            selection.top = y;
            selection.right = x;
            selection.bottom = y;

            // sprawdza czy użytkownik wywołał gest długiego kliknięcia
            longClickTimer = new Timer();
            // LongClickTask switches to LongClick mode and resets the zoom.
            longClickTimer.schedule(new LongClickTask(), 1000);

            // sprawdza czy nastąpiło podwójne kliknięcie
            if (Calendar.getInstance().getTimeInMillis() - lastClickTime < 500) {
                // potwierdzono podwójne kliknięcie
                interactionMode = InteractionMode.None;
                // The double click uses the raw, unclamped coordinates.
                onChartDoubleClick(e.getX(), e.getY());
                return true;
            } else {
                // zapisuje czas ostatniego kliknięcia
                lastClickTime = Calendar.getInstance().getTimeInMillis();
            }

            // powiększanie
            interactionMode = InteractionMode.Zoom;
            // Always consumes the press.
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves only the x of the vertical cursor, clamped to the plot's left and right edges.
            if (interactionMode == InteractionMode.AxisBottomClick) {
                // ogranicza do obszaru wykresu
                if (x < chartRect.left) x = chartRect.left;
                // Clamps x to the plot's right edge.
                if (x > chartRect.right) x = chartRect.right;

                // Both x edges move together, so the cursor stays a vertical line.
                selection.left = x;
                selection.right = x;

                // Repaints the overlay over the cached bitmap.
                invalidate();
                return true;
            } else if (interactionMode == InteractionMode.AxisLeftClick) {
                // ogranicza do obszaru wykresu
                if (y < chartRect.top) y = chartRect.top;
                // Clamps y to the plot's bottom edge.
                if (y > chartRect.bottom) y = chartRect.bottom;

                // Both y edges move together, so the cursor stays a horizontal line.
                selection.top = y;
                selection.bottom = y;

                // Repaints the overlay over the cached bitmap.
                invalidate();
                return true;
            } else if (selection != null) {
                // ogranicza x do rozmiarów wykresu
                if (x < chartRect.left)
                    x = chartRect.left;
                // Clamps the dragged corner to the plot's right edge.
                if (x > chartRect.right)
                    x = chartRect.right;

                // ogranicza y do rozmiarów wykresu
                if (y < chartRect.top)
                    y = chartRect.top;
                // Clamps the dragged corner to the plot's bottom edge.
                if (y > chartRect.bottom)
                    y = chartRect.bottom;

                // zakres zoomu
                selection.right = x;
                selection.bottom = y;

                // Moving more than minZoomSize in either direction cancels the long click.
                // Example: a 15 px drag keeps the timer running, while a 25 px drag cancels it.
                if (longClickTimer != null) {
                    // jeśli palec zmienił swoją pozycję
                    float d = Math.max(Math.abs(selection.width()), Math.abs(selection.height()));
                    if (d > minZoomSize)
                        longClickTimer.cancel();
                }

                // rodzaj interakcji z zaznaczeniem obszaru na wykresie
                switch (interactionMode) {
                    // Zoom and Move repaint so onDraw can draw the rectangle; other modes leave
                    // the event to the default View handling.
                    case Zoom:
                    case Move:
                        // wymuszenie rysowania paska zoom
                        invalidate();
                        return true;


                    // Other modes leave the event to the default View handling.
                    default:
                        break;
                }
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // Lifting the finger always stops a pending long click.
            if (longClickTimer != null)
                longClickTimer.cancel();

            // przesunięcie
            if (interactionMode == InteractionMode.Move && selection != null) {
                // bez wykonania czynności
            } else if (interactionMode == InteractionMode.Zoom && selection != null &&
                    Math.abs(selection.right - selection.left) > minZoomSize &&
                    Math.abs(selection.top - selection.bottom) > minZoomSize) {
                // sprawdza kierunek zaznaczenia
                if (selection.right < selection.left) {
                    // od prawej do lewej -> anuluj zoom
                    for (HorizontalAxis axis : bottomAxes)
                        axis.popRange(false);

                    // Undoes one zoom step on each vertical axis as well.
                    for (VerticalAxis axis : leftAxes)
                        axis.popRange(false);
                } else // od lewej do prawej
                {
                    // Sorts top and bottom so that an upward drag gives the same zoom as a
                    // downward one.
                    if (selection.top > selection.bottom) {
                        float t = selection.top;
                        selection.top = selection.bottom;
                        selection.bottom = t;
                    }

                    // przegląda osie dolne
                    for (HorizontalAxis axis : bottomAxes) {
                        // Each bottom axis takes the values under the rectangle's left and right
                        // edges as its new range.
                        double x0 = axis.pixelToValue(selection.left);
                        double x1 = axis.pixelToValue(selection.right);
                        axis.pushRange(x0, x1);
                    }

                    // przegląda osie lewe
                    for (VerticalAxis axis : leftAxes) {
                        // Screen y grows downward, so the bottom edge gives the lower value.
                        // Example: top 100 and bottom 300 make the value at pixel 300 the new min
                        // and the value at pixel 100 the new max.
                        double y0 = axis.pixelToValue(selection.bottom);
                        double y1 = axis.pixelToValue(selection.top);
                        axis.pushRange(y0, y1);
                    }
                }

                // Called after zooming in and after undoing a step.
                if (zoomChangeListener != null)
                    zoomChangeListener.onZoomChanged(this);

                // Full render with the new ranges.
                redraw();
            } else if (interactionMode == InteractionMode.Zoom && selection != null)
                showSerieListDialog(e.getX(), e.getY());

            // Clearing both fields removes every overlay branch in onDraw, so the invalidate below
            // shows only the cached chart.
            interactionMode = null;
            selection = null;

            // Repaints from the cached bitmap without an overlay.
            invalidate();
            // Always consumes the up event.
            return true;
        }

        // Other actions, such as pointer or cancel events, go to the default View handling.
        return super.onTouchEvent(e);
    }

    /**
     * Rysuje wykres na bitmapie.
     *
     * @param b Bitmapa z wykresem
     * @param simpleDraw czy rysować w trybie szybkim
     */
    public void renderChart(Bitmap b, boolean simpleDraw) {
        // Any exception is caught and logged. The bitmap then keeps what was drawn up to that
        // point, and onUpdateFinish is not posted.
        try {
            // blokuje jednoczesne rysowanie
            synchronized (drawLock) {
                // Start time for the optional timing logs.
                long startTime = SystemClock.elapsedRealtime();

                if (logTiming)
                    Log.d("VenChart", "Początek odrysowywania wykresu.");

                // jeśli wykres jest schowany
                if (getVisibility() != View.VISIBLE)
                    return;

                // brak bitmapy
                if (b == null)
                    return;

                // Erasing first means nothing from the previous frame survives, even when a later
                // step returns early.
                b.eraseColor(style.backgroundColor);
                // Every later drawing step writes into the bitmap through this canvas.
                Canvas canvas = new Canvas(b);

                // obszar wykresu
                chartRect = new Rect(
                        (int) (style.padding + 1 + style.marginLeft),
                        style.padding + 1,
                        b.getWidth() - 1 - style.padding - style.marginRight,
                        b.getHeight() - 1 - style.padding);

                // bez osi nie ma czego rysować
                if (bottomAxes.size() == 0 || leftAxes.size() == 0)
                    return;

                // powiadamia o rozpoczęciu rysowania serii
                if (updateListener != null) {
                    // Posting through the handler runs the listener on the handler's thread, even
                    // when the render was started from the Timer thread. The early returns above
                    // all happen before this call, so skipped renders post no start event.
                    handler.post(new Runnable() {
                        public void run() {
                            updateListener.onUpdateStart();
                        }
                    });
                }


                // zakres serii we wszystkich osiach czasu
                for (HorizontalAxis axis : bottomAxes)
                    axis.computeAutoRange();

                // zakres serii we wszystkich osiach skali
                for (VerticalAxis axis : leftAxes)
                    axis.computeAutoRange();

                // przygotowanie przestrzeni na legendę z etykietami serii
                // jeśli legenda jest ukryta nie ma potrzeby tego wykonywać
                if (style.legendVisible) {
                    // The legend width runs between the label space of Left axes and that of Right
                    // axes, so it does not overlap them.
                    int xa = chartRect.left + 0;
                    int xb = chartRect.right; // do ostatniej skali
                    for (VerticalAxis axis : leftAxes) {
                        if (axis.position == Axis.Position.Left)
                            xa += axis.measureSize(chartRect.height());
                        if (axis.position == Axis.Position.Right)
                            xb -= axis.measureSize(chartRect.height());
                    }

                    // układa etykiety wykresów w legendzie
                    // ten proces zwraca wymaganą wysokość
                    if (style.legendOverlay)
                        layoutLegend(xa, chartRect.top,
                                // maksymalna szerokość legendy
                                xb);
                    else
                        // legenda nad wykresem przesuwa jego górną krawędź
                        chartRect.top += 6 + layoutLegend(xa, chartRect.top,
                                                          // maksymalna szerokość legendy
                                                          xb);
                }

                // przygotowanie przestrzeni na etykiety osi
                for (HorizontalAxis axis : bottomAxes) {
                    // etykiety osi czasu
                    chartRect.bottom -= axis.measureSize(chartRect.width());

                    // wyznacza obszar dla osi czasu
                    axis.axisRect = new Rect(chartRect);
                }

                // Bottom axes have already taken their height, so vertical axes are measured
                // against the remaining height. Each axisRect is a copy of the plot rectangle
                // right after that axis took its space.
                for (VerticalAxis axis : leftAxes) {
                    // Left axes take their label width from the left side of the plot.
                    if (axis.position == Axis.Position.Left) {
                        // etykiety osi skali
                        chartRect.left += axis.measureSize(chartRect.height());

                        // wyznacza obszar dla osi skali
                        axis.axisRect = new Rect(chartRect);
                    } else if (axis.position == Axis.Position.Right) {
                        // etykiety osi skali
                        chartRect.right -= axis.measureSize(chartRect.height());

                        // wyznacza obszar dla osi skali
                        axis.axisRect = new Rect(chartRect);
                    } else if (axis.position == Axis.Position.LeftRight) {
                        // etykiety osi skali
                        chartRect.left += axis.measureSize(chartRect.height());
                        // A LeftRight axis takes label width on both sides; measureSize is called
                        // once for each side.
                        chartRect.right -= axis.measureSize(chartRect.height());

                        // wyznacza obszar dla osi skali
                        axis.axisRect = new Rect(chartRect);
                    }
                }

                // Paint for the plot background; it is reset before the border is drawn.
                Paint paint = new Paint();

                // kształt tła wykresu
                paint.setStyle(Paint.Style.FILL);
                // Any style type not listed uses the plain Paint default colour, black.
                switch (style.type) {
                    // Gradient from chartColor at the top of the plot to chartColorEnd at the
                    // bottom.
                    case LinearVetical:
                        // MIRROR tiling reverses the gradient beyond the plot's height.
                        paint.setShader(new LinearGradient(
                                chartRect.left, chartRect.top, chartRect.left, chartRect.bottom, style.chartColor,
                                style.chartColorEnd,
                                Shader.TileMode.MIRROR));
                        break;

                    // Radial gradient from the plot centre with a radius equal to the plot width.
                    case Circle:
                        // CLAMP tiling keeps the end colour beyond that radius.
                        paint.setShader(
                                new RadialGradient(
                                        chartRect.centerX(), chartRect.centerY(), chartRect.width(), style.chartColor,
                                        style.chartColorEnd,
                                        Shader.TileMode.CLAMP));
                        break;

                    // Plain fill in chartColor, with no gradient.
                    case None:
                        paint.setColor(style.chartColor);
                        break;

                    default:
                        break;
                }
                // Fills the plot rectangle after all axis and legend space has been taken.
                canvas.drawRect(chartRect, paint);

                // obwiednia wykresu
                paint.reset();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(style.borderWidth);
                paint.setColor(style.borderColor);
                // The border is drawn only when style.showBorder is set.
                if (style.showBorder)
                    canvas.drawRect(chartRect, paint);

                // rezerwuje miejsce na osie i serie o stałej wysokości
                int bottomInner = chartRect.bottom;
                for (VerticalAxis axis : leftAxes) {
                    // Each vertical axis with a fixed span cuts a strip off the bottom, and its
                    // offsetY is the new bottom. Example: bottom 500 with spans 0 and 40 gives
                    // offsets 500 and 460, leaving the plot bottom at 460.
                    axis.offsetY = (chartRect.bottom -= axis.fixedSpan);
                }

                // Only enabled segment series stack a strip below the plot. Example: bottom 460
                // and thickness 12 give yOffset 448.
                for (DataSeries serie : series)
                    if (serie.enabled && serie instanceof SegmentSeries) {
                        ((SegmentSeries) serie).yOffset = (chartRect.bottom -= ((SegmentSeries) serie).thickness);
                    }

                // rysuje osie
                for (HorizontalAxis axis : bottomAxes) {
                    // Horizontal axes get the full height down to bottomInner, so they also cover
                    // the fixed strips.
                    axis.draw(canvas, new Rect(chartRect.left, chartRect.top, chartRect.right, bottomInner));
                }

                // Vertical axes get the rectangle that has lost the fixed strips.
                for (VerticalAxis axis : leftAxes) {
                    axis.draw(canvas, chartRect);
                }

                // Logs the time spent on layout, background and axes.
                if (logTiming)
                    Log.d("VenChart",
                          "Czas przygotowania wykresu: " + (SystemClock.elapsedRealtime() - startTime) / 1000.0f
                            + " sek.");

                // rysuje wszystkie serie
                if (series.size() > 0) {
                    // Series are drawn in list order, so later series paint over earlier ones.
                    for (DataSeries serie : series) {
                        // The chart is attached on every render, before any draw call.
                        serie.setChart(this); // do położenia markerów

                        // Disabled series and series with fewer than two points are not drawn.
                        if (serie.enabled && serie.getPointCount() > 1) {
                            startTime = SystemClock.elapsedRealtime();

                            // rysuje z uwzględnieniem obszaru przewijania
                            canvas.save();

                            // A regular series on a non-fixed axis is clipped to the reduced plot.
                            // Segment series and series on fixed axes clip down to bottomInner so
                            // they can paint into the strips. The 1 px inset keeps the border
                            // visible.
                            if (!(serie instanceof SegmentSeries) &&
                                // jeśli oś nie jest stała
                                leftAxes.get(serie.yAxisIndex).fixedSpan <= 0)
                                // przycina pod wysokość całego wykresu
                                canvas.clipRect(
                                        chartRect.left + 1,
                                        chartRect.top + 1,
                                        chartRect.right - 1,
                                        chartRect.bottom - 1);
                            else
                                canvas.clipRect(
                                        chartRect.left + 1, chartRect.top + 1, chartRect.right - 1,
                                        bottomInner - 1);
                            // simpleDraw is true when the render comes from redrawFast.
                            serie.draw(canvas, simpleDraw);
                            // Removes the clip so later drawing is not clipped.
                            canvas.restore();

                            // Logs the drawing time for each series.
                            if (logTiming)
                                Log.d("VenChart",
                                      "Czas rysowania serii (S: " + simpleDraw + "): " + serie.name + ": "
                                        + (SystemClock.elapsedRealtime() - startTime) / 1000.0f + " sek.");
                        }
                    }
                }

                // teraz rysuje legendę na samym wierzchu ponad serią
                if (style.legendVisible)
                    drawLegend(canvas);

                // linie poziome
                drawHorizontalLines(canvas);

                // linie pionowe
                drawVerticalLines(canvas);

                // powiadamia o zakończeniu rysowania serii
                if (updateListener != null) {
                    // Posted only after the legend and guide lines are drawn. It pairs with
                    // onUpdateStart unless an exception interrupts the render.
                    handler.post(new Runnable() {
                        public void run() {
                            updateListener.onUpdateFinish();
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // The error is printed and logged; the render stops without rethrowing.
            ex.printStackTrace();
            Log.e("VenChart", "Błąd podczas rysowania wykresu !");
        }
    }

    /**
     * Obszar wykresu na którym widoczne są wartości.
     */
    public Rect getChartRect() {
        // Returns the field itself. renderChart replaces it with a new Rect on every render, so a
        // reference held by a caller keeps the values of the render current when it was fetched.
        return this.chartRect;
    }

    /**
     * True if hasRange is true on any bottom or left axis. It decides whether resetZoom does
     * anything.
     */
    public boolean isAnyAxisZoomed() {
        boolean isZoomed = false;

        for (HorizontalAxis axis : bottomAxes)
            isZoomed |= axis.hasRange();

        for (VerticalAxis axis : leftAxes)
            isZoomed |= axis.hasRange();

        return isZoomed;
    }

    /**
     * Ponownie rysuje cały wykres i odświeża widok
     */
    public void redraw() {
        // Renders synchronously on the calling thread, then posts invalidate through the handler,
        // so it can be called from the Timer thread too.
        long startTime = SystemClock.elapsedRealtime();

        // bez przyspieszenia
        renderChart(bitmap, false);

        if (logTiming) {
            Log.d("VenChart",
                  "Czas rysowania wykresu [tryb normalny]: "
                          + (SystemClock.elapsedRealtime() - startTime) / 1000.0f + " sek )");
        }

        // prosi o odświeżenie wykresu
        handler.post(new Runnable() {
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Ponownie rysuje cały wykres w trybie przyspieszonym i odświeża widok.
     */
    public void redrawFast() {
        // Passes simpleDraw = true to every series. It is used for the frequent renders while a
        // pan or pinch is in progress.
        long startTime = SystemClock.elapsedRealtime();

        // rysowanie w trybie szybkim
        renderChart(bitmap, true);

        if (logTiming) {
            Log.d("VenChart",
                  "Czas rysowania wykresu [tryb szybki]: "
                          + (SystemClock.elapsedRealtime() - startTime) / 1000.0f + " sek )");
        }

        // prosi o odświeżenie wykresu
        handler.post(new Runnable() {
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Pędzel do rysowania nakładek na wykresie.
     */
    private Paint overlayPaint = new Paint();

    /**
     * Rysuje bitmapę wykresu i nakładki zaznaczenia.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Overlays are drawn here on top of the cached bitmap, so touch feedback needs only
        // invalidate and no re-render.
        super.onDraw(canvas);

        // w trybie edycji layoutu nic nie rysuje
        if (isInEditMode())
            return;

        // jeśli nie ma Bitmapy
        if (bitmap == null)
            return;

        // najpierw rysuje wykres w cache jako bitmapa
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Selection and cursor overlays exist only in SingleTouch mode.
        if (touchMode != TouchMode.SingleTouch)
            return;

        if (!drawCached || interactionMode != InteractionMode.Move)
            canvas.drawBitmap(bitmap, 0, 0, null);

        // wybrano obszar do przesunięcia
        if (interactionMode == InteractionMode.Move && selection != null) {
            // bez wykonania czynności
        } else if (interactionMode == InteractionMode.Zoom && selection != null &&
                Math.abs(selection.width()) > minZoomSize &&
                Math.abs(selection.height()) > minZoomSize) {
            // The fill tint depends on the drag direction: dragging right to left undoes a zoom,
            // dragging left to right zooms in.
            overlayPaint.setTextSize(12);
            overlayPaint.setStrokeWidth(1f);

            // ustawia schemat kolorowania
            overlayPaint.setStyle(Paint.Style.FILL);
            // Right-to-left drags, which undo a zoom, get a different tint from left-to-right
            // zooms.
            if (selection.right < selection.left)
                overlayPaint.setColor(0x40FF0000);
            else
                overlayPaint.setColor(0x4000FF00);

            // rysuje obszar zoom
            canvas.drawRect(selection, overlayPaint);

            // 2 poziome i 2 pionowe proste
            overlayPaint.setStyle(Paint.Style.STROKE);
            // Setting the alpha byte to FF makes the guide lines an opaque version of the fill
            // colour.
            overlayPaint.setColor(overlayPaint.getColor() | 0xFF000000);

            // Guide lines run across the whole plot through each edge of the rectangle, so the
            // user can see the new range on both axes.
            canvas.drawLine(chartRect.left, selection.top, chartRect.right, selection.top, overlayPaint);
            canvas.drawLine(chartRect.left, selection.bottom, chartRect.right, selection.bottom,
                            overlayPaint);
            canvas.drawLine(selection.left, chartRect.top, selection.left, chartRect.bottom,
                            overlayPaint);
            canvas.drawLine(selection.right, chartRect.top, selection.right, chartRect.bottom,
                            overlayPaint);

            // ponownie wypełnia obszar zaznaczenia
            if (selection.right < selection.left)
                overlayPaint.setColor(0x30FF0000);
            else
                overlayPaint.setColor(0x3000FF00);

            // A second, lighter fill is drawn over the rectangle after the guide lines.
            overlayPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(selection, overlayPaint);
        } else if (interactionMode == InteractionMode.AxisLeftClick && selection != null) {
            // odczytuje wartości na osiach
            NumberFormat numberFormat = new DecimalFormat("0.000");
            // Reads only leftAxes entry 0 and formats it with three decimals. Example: 12.3456 is
            // shown as "12.346".
            String y = "" + numberFormat.format((leftAxes.get(0).pixelToValue(selection.top)));

            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setTextSize(getResources().getDimension(R.dimen.axis_text_size));
            overlayPaint.setStrokeWidth(2f);
            overlayPaint.setColor(Color.YELLOW);

            // In this mode top equals bottom, so the line is horizontal.
            canvas.drawLine(chartRect.left, selection.top, chartRect.right, selection.bottom,
                            overlayPaint);

            overlayPaint.setStyle(Paint.Style.FILL);

            overlayPaint.setColor(Color.WHITE);

            // The value is right-aligned 6 px in from the plot's right edge and 20 px above the
            // cursor.
            canvas.drawText(y, chartRect.right - overlayPaint.measureText(y) - 6, selection.top - 20, overlayPaint);
        } else if (interactionMode == InteractionMode.AxisBottomClick && selection != null) {
            // odczytuje wartości na osiach
            NumberFormat numberFormat = new DecimalFormat("0.000");

            // The label is the first bottom axis's value at the cursor, formatted by its
            // formatDate.
            String x = bottomAxes.get(0).formatDate(bottomAxes.get(0).pixelToValue(selection.left));

            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setTextSize(getResources().getDimension(R.dimen.axis_text_size));
            overlayPaint.setStrokeWidth(2f);
            overlayPaint.setColor(Color.YELLOW);

            // In this mode left equals right, so the line is vertical.
            canvas.drawLine(selection.left, chartRect.top, selection.right, chartRect.bottom,
                            overlayPaint);

            overlayPaint.setStyle(Paint.Style.FILL);

            overlayPaint.setColor(style.cursorTextColor);

            // The label is drawn 10 px right of the cursor and 20 px below the plot top.
            canvas.drawText(x, selection.left + 10, chartRect.top + 20, overlayPaint);

            overlayPaint.setStrokeWidth(1f);

            // odczytuje wartości serii
            for (DataSeries serie : series) {
                // Series that onDraw does not draw get no callout.
                if (!serie.enabled || serie.getPointCount() <= 1)
                    continue;

                // szuka punktu o X zbliżonym do zaznaczenia
                DataPoint point =
                        serie.findNearestPoint(bottomAxes.get(serie.xAxisIndex).pixelToValue(selection.left));
                if (point != null) {
                    // rysuje markery
                    final PointF pt =
                            new PointF(bottomAxes.get(serie.xAxisIndex).valueToPixel(point.xValue),
                                       leftAxes.get(serie.yAxisIndex).valueToPixel(point.yValue));

                    // The callout text starts 20 px right of and 20 px above the marker.
                    final PointF ta = new PointF(pt.x + 20, pt.y - 20);

                    Rect boundsO = new Rect();
                    String sy = "" + numberFormat.format(point.yValue);

                    // obwódka
                    float[] hsv = new float[3];
                    Color.colorToHSV(serie.getColor(), hsv);
                    // Cutting the HSV value to 30% gives a dark shade of the series colour for the
                    // marker, leader line and text background. Example: V 0.8 becomes 0.24.
                    hsv[2] *= 0.3f;

                    overlayPaint.setColor(Color.HSVToColor(hsv));
                    // The text bounds are measured at the origin, grown by 5 px on each side, then
                    // moved to the callout position so the box surrounds the text.
                    overlayPaint.getTextBounds(sy, 0, sy.length(), boundsO);
                    boundsO.inset(-5, -5);
                    boundsO.offset((int) ta.x, (int) ta.y);

                    canvas.drawCircle(pt.x, pt.y, 5, overlayPaint);
                    canvas.drawLine(pt.x, pt.y, ta.x, ta.y, overlayPaint);
                    canvas.drawRoundRect(new RectF(boundsO), 5, 5, overlayPaint);

                    // The value text is drawn in the series colour on top of the dark box.
                    overlayPaint.setColor(serie.getColor());
                    canvas.drawText(sy, ta.x, ta.y, overlayPaint);
                }
            }
        }
    }

    /**
     * Zmieniono wielkość kontrolki wykresu.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero or negative sizes are ignored, and the previous bitmap is kept.
        super.onSizeChanged(w, h, oldw, oldh);

        // bezpieczeństwo do wykrywania wartości
        if (h <= 0 || w <= 0)
            return;

        // Drops the old bitmap and calls System.gc before allocating a full-size ARGB_8888 bitmap,
        // which takes 4 bytes per pixel. Example: 1080 x 600 needs about 2.6 MB.
        bitmap = null;
        System.gc();

        // potrzebna pamięć do nowej bitmapy w tle
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // renderowanie wykresu
        if (debug)
            Log.d("VenChart", "onSizeChanged: WxH: " + w + " x " + h);

        // The chart is rendered again for the new size.
        renderChart(bitmap, false);
    }

    /**
     * Obsługa zdarzeń ekranu dotykowego.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // w zależności od trybu
        switch (touchMode) {
            // Disable leaves every event to the default View handling.
            case Disable:
                return super.onTouchEvent(e);

            case MultiTouch:
                return onMultiTouch(e);

            case SingleTouch:
                return onSingleTouch(e);

            case Scroll:
                return onScrollTouch(e);

            default:
                return super.onTouchEvent(e);
        }
    }

    /**
     * Resetuje zoom na osiach czasu i wartości.
     */
    public void resetZoom() {
        // Does nothing when no axis is zoomed. Otherwise every axis calls popRange(true) and the
        // chart is redrawn once.
        if (isAnyAxisZoomed()) {
            for (HorizontalAxis axis : bottomAxes)
                axis.popRange(true);

            for (VerticalAxis axis : leftAxes)
                axis.popRange(true);

            redraw();
        }
    }

    /**
     * Przypisuje funkcję obsługi kliknięcia.
     */
    public void setOnChartClickListener(ClickListener listener) {
        // Passing null brings back the default series list dialog on a tap.
        clickListener = listener;
    }

    /**
     * Przypisuje funkcję obsługi podwójnego kliknięcia.
     */
    public void setOnChartDoubleClickListener(DoubleClickListener listener) {
        // Passing null brings back the default zoom reset on a double tap.
        doubleClickListener = listener;
    }

    /**
     * Przypisuje funkcję obsługi zmiany powiększenia wykresu.
     */
    public void setOnChartZoomChangeListener(ZoomChangeListener listener) {
        // Passing null stops the zoom notifications.
        zoomChangeListener = listener;
    }

    /**
     * Przypisuje funkcję obsługi zmiany widoczności serii.
     */
    public void setOnSerieChangeListener(SerieChangeListener listener) {
        // Passing null stops the notifications sent when the series dialog closes.
        serieChangeListener = listener;
    }

    /**
     * Przypisuje obsługę zdarzeń rozpoczęcia i zakończenia rysowania wykresu.
     */
    public void setOnUpdateEvents(ChartUpdateListener listener) {
        // Both callbacks are posted through the view's handler at the start and end of each render
        // that gets past the early returns.
        updateListener = listener;
    }
}
