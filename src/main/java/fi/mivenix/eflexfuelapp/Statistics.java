/*
 * Shows a live dashboard built from values in MainActivity's static fields: a duty-cycle gauge
 * with a rolling 200-point line chart and peak, temperature and ethanol gauges, eight injector
 * indicators, and a text statistics page. Three buttons choose which of three panels is visible.
 * onCreate binds the views, builds the chart and sizes fonts from the display. onResume starts
 * self-reposting runnables on static Handlers that send requests through MainActivity and redraw
 * from its fields, and onPause cancels them all. Request pacing depends on MainActivity.SMD: byte
 * messages on 200 ms and 2500 ms cycles, or string messages, partly sent from background
 * AsyncTasks, on 200 ms, 5000 ms and 60000 ms cycles.
 */
package fi.mivenix.eflexfuelapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.anastr.speedviewlib.TubeSpeedometer;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Collections;

public class Statistics extends Activity {
    RelativeLayout screenChart;
    RelativeLayout screenTemperatureEthanol;
    RelativeLayout screenStatistics;
    /**
     * Static view references are reassigned by each onCreate, so they point at the views of the
     * most recently created instance; the static coldStartTimer reaches the icon only through such
     * fields.
     */
    static RelativeLayout injector1, injector2, injector3, injector4, injector5, injector6, injector7, injector8;

    ImageButton screenTemperatureEthanolButton;
    ImageButton screenChartButton;
    ImageButton screenStatisticsButton;

    TextView chartNumber100, chartNumber80, chartNumber60, chartNumber40, chartNumber20, chartPeak, chartPeakResult;
    static TextView ethanolContent, temperatureCurrent, temperatureMin, temperatureMax, temperatureFuel, ethanolContentResult;
    static TextView temperatureCurrentResult, temperatureMinResult, temperatureMaxResult, temperatureFuelResult;
    static TextView version, versionResult;
    TextView ethanolViewPercent, ethanolViewTitle, temperatureViewCelcius, temperatureViewTitle, dcMeterDcText, dcMeterPercentText;
    TextView injector1NumberText, injector2NumberText, injector3NumberText, injector4NumberText, injector5NumberText, injector6NumberText, injector7NumberText, injector8NumberText, injectorTitle, dcMeterText;
    static TextView ethanolMeterText, temperatureMeterText;
    static ImageView coldStart;
    static ImageView faultcodeNotice;
    public static Animation animationFadeIn, animationFadeOut;
    /**
     * Number of chart samples; slot i of dcValues holds a point whose x equals i, which
     * generateDCvalue relies on when shifting.
     */
    private final int DCVALUECOUNT = 200;
    /**
     * These Handlers are created with the no-argument constructor and shared by all instances, so
     * onPause clearing them cancels every pending runnable on them, whoever posted it.
     */
    static final Handler fastHandler = new Handler();
    static final Handler slowHandler = new Handler();
    static final Handler reallySlowHandler = new Handler();
    static final Handler coldStartHandler = new Handler();
    /**
     * Flipped between 0 and 1 on each slow tick in SMD mode, so consecutive ticks take alternate
     * branches.
     */
    public static int messageSwitch = 0;
    /**
     * Visibility of the cold-start icon as last set by the blink runnable; each blink tick inverts
     * it.
     */
    static boolean coldStartShow = true;
    /**
     * Keeps coldStartTimer from scheduling a second blink loop; onPause resets it so the next call
     * after a pause starts a fresh loop.
     */
    static boolean coldStartRunnableisOn = false;
    private LineGraphSeries<DataPoint> dcChartTable;
    static DataPoint[] dcValues;
    /**
     * Recent integer duty-cycle readings, used only for the peak label; generateDCvalue holds it
     * at 201 entries at most.
     */
    ArrayList<Integer> currentMaxDcList = new ArrayList<>();

    TubeSpeedometer dcMeter;
    static TubeSpeedometer ethanolMeter, temperatureMeter;
    static Thread coldStartRunnable;

    public static boolean statisticsActivityOn;
    public static Activity statisticsActivity;
    /**
     * Counts sendMessages runs that sent the extra fourth message; as an instance field it starts
     * again at 0 whenever a new activity instance is created, for example after
     * onConfigurationChanged.
     */
    int sendMessagesCount = 0;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        // Publishes this instance and its shown state through public static fields before any view
        // work.
        Statistics.statisticsActivity = this;
        Statistics.statisticsActivityOn = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_statistics);
        injector1NumberText = (TextView) findViewById(R.id.injector1Number);
        injector2NumberText = (TextView) findViewById(R.id.injector2Number);
        injector3NumberText = (TextView) findViewById(R.id.injector3Number);
        injector4NumberText = (TextView) findViewById(R.id.injector4Number);
        injector5NumberText = (TextView) findViewById(R.id.injector5Number);
        injector6NumberText = (TextView) findViewById(R.id.injector6Number);
        injector7NumberText = (TextView) findViewById(R.id.injector7Number);
        injector8NumberText = (TextView) findViewById(R.id.injector8Number);

        Statistics.animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        Statistics.animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);

        injectorTitle = (TextView) findViewById(R.id.injectorTitle);

        injector1 = (RelativeLayout) findViewById(R.id.injector1);
        injector2 = (RelativeLayout) findViewById(R.id.injector2);
        injector3 = (RelativeLayout) findViewById(R.id.injector3);
        injector4 = (RelativeLayout) findViewById(R.id.injector4);
        injector5 = (RelativeLayout) findViewById(R.id.injector5);
        injector6 = (RelativeLayout) findViewById(R.id.injector6);
        injector7 = (RelativeLayout) findViewById(R.id.injector7);
        injector8 = (RelativeLayout) findViewById(R.id.injector8);

        screenTemperatureEthanol = (RelativeLayout) findViewById(R.id.screenTemperatureEthanol);
        screenChart = (RelativeLayout) findViewById(R.id.screenChart);
        screenStatistics = (RelativeLayout) findViewById(R.id.screenStatistics);

        coldStart = (ImageView) findViewById(R.id.coldStart);

        screenTemperatureEthanolButton = (ImageButton) findViewById(R.id.screenTemperatureEthanolButton);
        screenChartButton = (ImageButton) findViewById(R.id.screenChartButton);
        screenStatisticsButton = (ImageButton) findViewById(R.id.screenStatisticsButton);

        faultcodeNotice = (ImageView) findViewById(R.id.faultcodeNotice);

        dcMeter = (TubeSpeedometer) findViewById(R.id.speedView);
        dcMeterText = (TextView) findViewById(R.id.speedViewText);
        dcMeterDcText = (TextView) findViewById(R.id.speedViewDcText);
        dcMeterPercentText = (TextView) findViewById(R.id.speedViewPercent);

        temperatureMeter = (TubeSpeedometer) findViewById(R.id.temperatureView);
        temperatureMeterText = (TextView) findViewById(R.id.temperatureViewText);
        temperatureViewCelcius = (TextView) findViewById(R.id.temperatureViewCelcius);
        temperatureViewTitle = (TextView) findViewById(R.id.temperatureViewTitle);

        ethanolMeter = (TubeSpeedometer) findViewById(R.id.ethanolView);
        ethanolMeterText = (TextView) findViewById(R.id.ethanolViewText);
        ethanolViewPercent = (TextView) findViewById(R.id.ethanolViewPercent);
        ethanolViewTitle = (TextView) findViewById(R.id.ethanolViewTitle);

        chartNumber100 = (TextView) findViewById(R.id.chartNumber100);
        chartNumber80 = (TextView) findViewById(R.id.chartNumber80);
        chartNumber60 = (TextView) findViewById(R.id.chartNumber60);
        chartNumber40 = (TextView) findViewById(R.id.chartNumber40);
        chartNumber20 = (TextView) findViewById(R.id.chartNumber20);
        chartPeak = (TextView) findViewById(R.id.chartPeak);
        ethanolContent = (TextView) findViewById(R.id.ethanolContent);

        temperatureCurrent = (TextView) findViewById(R.id.temperatureCurrent);
        temperatureMin = (TextView) findViewById(R.id.temperatureMin);
        temperatureMax = (TextView) findViewById(R.id.temperatureMax);
        temperatureFuel = (TextView) findViewById(R.id.temperatureFuel);
        version = (TextView) findViewById(R.id.version);

        chartPeakResult = (TextView) findViewById(R.id.chartPeakResult);
        ethanolContentResult = (TextView) findViewById(R.id.ethanolContentResult);
        temperatureCurrentResult = (TextView) findViewById(R.id.temperatureCurrentResult);
        temperatureMinResult = (TextView) findViewById(R.id.temperatureMinResult);
        temperatureMaxResult= (TextView) findViewById(R.id.temperatureMaxResult);
        temperatureFuelResult = (TextView) findViewById(R.id.temperatureFuelResult);
        versionResult = (TextView) findViewById(R.id.versionResult);

        // Seeds all 200 slots with (i, 0), so the chart starts as a flat zero line and each slot's
        // x equals its index.
        Statistics.dcValues = new DataPoint[DCVALUECOUNT];

        for (int i = 0; i < DCVALUECOUNT; i++) {
            Statistics.dcValues[i] = new DataPoint(i, 0);
        }

        GraphView graph = (GraphView) findViewById(R.id.graph);
        // The series is built over the same static array that the fast tick shifts and then passes
        // back with resetData.
        dcChartTable = new LineGraphSeries<>(dcValues);

        // Fixed viewport: x from 0 to 251 and y from 0 to 100, so neither axis rescales to the
        // data.
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(251);

        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinY(0);
        graph.getViewport().setMaxY(100);

        graph.getViewport().setBackgroundColor(Color.rgb(0, 0, 0));
        graph.getViewport().setBorderColor(Color.rgb(255, 255, 255));

        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graph.getGridLabelRenderer().setVerticalLabelsColor(Color.rgb(255, 255, 255));
        graph.getGridLabelRenderer().setPadding(0);
        graph.getGridLabelRenderer().reloadStyles();

        dcChartTable.setThickness(5);
        dcChartTable.setAnimated(true);
        dcChartTable.setColor(Color.rgb(0, 155, 200));

        graph.addSeries(dcChartTable);

        // Each button shows its own panel and sets the other two to GONE, so exactly one of the
        // three is visible after any click.
        screenTemperatureEthanolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenChart.setVisibility(View.GONE);
                screenStatistics.setVisibility(View.GONE);
                screenTemperatureEthanol.setVisibility(View.VISIBLE);
            }
        });

        screenChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenTemperatureEthanol.setVisibility(View.GONE);
                screenStatistics.setVisibility(View.GONE);
                screenChart.setVisibility(View.VISIBLE);
            }
        });

        screenStatisticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenChart.setVisibility(View.GONE);
                screenTemperatureEthanol.setVisibility(View.GONE);
                screenStatistics.setVisibility(View.VISIBLE);
            }
        });

        // checkScreenSize must run first: it computes the MainActivity font sizes that
        // checkFontSizes applies.
        checkScreenSize();
        checkFontSizes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause cleared the flag; it is restored here because a resume need not follow a fresh
        // onCreate.
        statisticsActivityOn = true;

        // A first request goes out at once in the mode-specific form: two string messages, or one
        // byte message in SMD mode.
        if (!MainActivity.SMD) {
            MainActivity.sendMessage("");
            MainActivity.sendMessage("");
        } else {
            MainActivity.sendMessageByte(new byte[]{'?', 'F'});
        }

        // The Thread subclasses here are used only as Runnables and are never started, so run
        // executes on the Handler's thread each time it is posted. This fast tick runs every 200
        // ms after an initial 234 ms: it requests data, moves the duty-cycle gauge, shifts the
        // chart one sample, updates the peak and injector colours, then reposts itself.
        Thread fastRunnable = new Thread() {
            @Override
            public void run() {

                if (MainActivity.SMD) {
                    MainActivity.sendMessageByte(new byte[]{'?', 'd'});
                    updateStatistics();
                } else {
                    MainActivity.sendMessage("");
                    MainActivity.sendMessage("");
                }

                // The double reading is truncated toward zero for the gauge and its label, e.g.
                // 47.9 becomes 47; the chart keeps the unrounded value.
                int dcMeterInteger = (int) MainActivity.dcValue;

                // The 200 ms needle animation matches the tick period, so each move takes about as
                // long as the gap to the next reading.
                dcMeter.speedTo(dcMeterInteger, 200);
                dcMeterText.setText(String.valueOf(dcMeterInteger));

                generateDCvalue();

                // The list cannot be empty here because generateDCvalue has just appended a
                // reading, so Collections.max does not throw; the peak covers the last 201
                // readings, about 40 seconds at 200 ms.
                String peak = Collections.max(currentMaxDcList).toString();
                chartPeakResult.setText(peak + " %");

                dcChartTable.resetData(dcValues);
                updateInjectors();
                // Reposting from inside run keeps the loop going until onPause removes the
                // callbacks.
                fastHandler.postDelayed(this, 200);
            }
        };
        // The initial delays of 234, 567 and 1234 ms stagger the first runs of the three loops so
        // they do not all start on the same tick.
        fastHandler.postDelayed(fastRunnable, 234);

        // Slow tick: refreshes the statistics text and sends requests. In SMD mode it runs every
        // 2500 ms, alternating branches with messageSwitch; otherwise every 5000 ms, handing the
        // sends to a sendMessages task so its 78 ms sleeps run in the background instead of inside
        // the tick.
        Thread slowRunnable = new Thread() {
            @Override
            public void run() {
                if (MainActivity.SMD) {
                    if (Statistics.messageSwitch == 0) {
                        MainActivity.sendMessageByte(new byte[]{});
                        Statistics.messageSwitch = 1;
                    } else {
                        MainActivity.sendMessageByte(new byte[]{});
                        Statistics.messageSwitch = 0;
                    }
                    updateStatistics();
                    slowHandler.postDelayed(this, 2500);
                } else {
                    updateStatistics();
                    new sendMessages().execute();
                    slowHandler.postDelayed(this, 5000);
                }
            }
        };
        slowHandler.postDelayed(slowRunnable, 567);

        // Only outside SMD mode, a third loop refreshes the statistics every 60000 ms and runs a
        // sendMessagesSlow task.
        if (!MainActivity.SMD) {
            Thread veryslowRunnable = new Thread() {
                @Override
                public void run() {
                    updateStatistics();
                    new sendMessagesSlow().execute();
                    reallySlowHandler.postDelayed(this, 60000);
                }
            };
            reallySlowHandler.postDelayed(veryslowRunnable, 1234);
        }
    }

    @Override
    public void onPause() {
        // The flag is cleared, then pending runnables on all four handlers are removed, which ends
        // the self-reposting loops; resetting coldStartRunnableisOn lets coldStartTimer start the
        // blink again later.
        statisticsActivityOn = false;
        fastHandler.removeCallbacksAndMessages(null);
        slowHandler.removeCallbacksAndMessages(null);
        reallySlowHandler.removeCallbacksAndMessages(null);
        coldStartHandler.removeCallbacksAndMessages(null);
        coldStartRunnableisOn = false;
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Restarts the activity with its original intent and finishes this one, so onCreate runs
        // again and screen size, fonts and chart are rebuilt for the new configuration.
        startActivity(getIntent());
        finish();
    }

    /**
     * Shifts every chart sample one slot left, dropping slot 0, then writes the newest reading
     * into slot 199. Because slot i holds x = i, each copied point gets x = i - 1 to match its new
     * slot: a point at (199, v) becomes (198, v). Slots are filled with new DataPoint objects
     * rather than altered ones.
     */
    private void generateDCvalue() {
        for (int i = 1; i < DCVALUECOUNT; i++) {
            dcValues[i - 1] = new DataPoint(dcValues[i].getX() - 1, dcValues[i].getY());
        }

        // While the list holds 200 or fewer entries a reading is only appended, so it grows to
        // 201; from then on the oldest entry is removed for each one added, keeping 201 readings.
        if (currentMaxDcList.size() > DCVALUECOUNT) {
            currentMaxDcList.remove(0);
            currentMaxDcList.add((int)MainActivity.dcValue);
        } else {
            currentMaxDcList.add((int)MainActivity.dcValue);
        }

        // The newest point uses the full double reading, not the truncated int stored for the
        // peak.
        Statistics.dcValues[DCVALUECOUNT - 1] = new DataPoint(DCVALUECOUNT - 1, MainActivity.dcValue);
    }

    /**
     * Copies each MainActivity value that has been set into its result label; a null field leaves
     * the label's previous text, so the page keeps the last known value. Each temperature label
     * joins the Celsius and Fahrenheit fields, checking only the Celsius one.
     */
    public void updateStatistics() {
        if (MainActivity.ethanolContent != null) {
            ethanolContentResult.setText(MainActivity.ethanolContent + " %");
        }

        if (MainActivity.celcius != null) {
            temperatureCurrentResult.setText(MainActivity.celcius + "" + MainActivity.fahrenheit + "");
        }

        if (MainActivity.celciusMin != null) {
            temperatureMinResult.setText(MainActivity.celciusMin + "" + MainActivity.fahrenheitMin + "");
        }

        if (MainActivity.celciusMax != null) {
            temperatureMaxResult.setText(MainActivity.celciusMax + "" + MainActivity.fahrenheitMax + "");
        }

        if (MainActivity.celciusFuel != null) {
            temperatureFuelResult.setText(MainActivity.celciusFuel + "" + MainActivity.fahrenheitFuel + "");
        }

        if (MainActivity.firmware != null) {
            versionResult.setText(MainActivity.firmware);
        }
    }

    /**
     * Colours each of the eight injector panels with MainActivity.injectorOpen when its flag is
     * true and injectorClose otherwise; called on every fast tick, so panels follow the flags
     * within about 200 ms.
     */
    public void updateInjectors() {
        if (MainActivity.injector1) {
            injector1.setBackgroundColor(MainActivity.injectorOpen);
        } else {
            injector1.setBackgroundColor(MainActivity.injectorClose);
        }
        if (MainActivity.injector2) {
            injector2.setBackgroundColor(MainActivity.injectorOpen);
        } else {
            injector2.setBackgroundColor(MainActivity.injectorClose);
        }
        if (MainActivity.injector3) {
            injector3.setBackgroundColor(MainActivity.injectorOpen);
        } else {
            injector3.setBackgroundColor(MainActivity.injectorClose);
        }
        if (MainActivity.injector4) {
            injector4.setBackgroundColor(MainActivity.injectorOpen);
        } else {
            injector4.setBackgroundColor(MainActivity.injectorClose);
        }
        if (MainActivity.injector5) {
            injector5.setBackgroundColor(MainActivity.injectorOpen);
        } else {
            injector5.setBackgroundColor(MainActivity.injectorClose);
        }
        if (MainActivity.injector6) {
            injector6.setBackgroundColor(MainActivity.injectorOpen);
        } else {
            injector6.setBackgroundColor(MainActivity.injectorClose);
        }
        if (MainActivity.injector7) {
            injector7.setBackgroundColor(MainActivity.injectorOpen);
        } else {
            injector7.setBackgroundColor(MainActivity.injectorClose);
        }
        if (MainActivity.injector8) {
            injector8.setBackgroundColor(MainActivity.injectorOpen);
        } else {
            injector8.setBackgroundColor(MainActivity.injectorClose);
        }
    }

    /**
     * Blinks the cold-start icon: each run fades it out and hides it if shown, otherwise fades it
     * in and shows it, then reposts after 1000 ms, so one on-off cycle takes 2 seconds. The flag
     * turns repeated calls into no-ops until onPause stops the loop and clears it. It uses the
     * static icon and animations, so onCreate must have run first.
     */
    public static void coldStartTimer() {

        if(!coldStartRunnableisOn) {
            coldStartRunnable = new Thread() {
                @Override
                public void run() {

                    if (coldStartShow) {
                        coldStart.startAnimation(Statistics.animationFadeOut);
                        coldStart.setVisibility(View.INVISIBLE);
                        coldStartShow = false;
                    } else {
                        coldStart.startAnimation(Statistics.animationFadeIn);
                        coldStart.setVisibility(View.VISIBLE);
                        coldStartShow = true;
                    }
                    coldStartHandler.postDelayed(this, 1000);
                }
            };
            // The first toggle comes after 1000 ms; the flag is set right after posting so later
            // calls see the loop as running.
            coldStartHandler.postDelayed(coldStartRunnable, 1000);
            coldStartRunnableisOn = true;
        }
    }

    /**
     * Scales the smaller display side in pixels to a 480 dpi reference and derives four font sizes
     * by integer division, storing all of them in MainActivity. Example: a 1080 px side at 480 dpi
     * gives 1080, so fontStats 14, fontLarge 54, fontMedium 18, fontSmall 12; a 720 px side at 320
     * dpi also gives 1080 and the same fonts.
     */
    public void checkScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize reports the size in the current orientation, so width and height swap on
        // rotation; using the smaller side keeps fonts the same either way.
        display.getSize(size);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int x = size.x;
        int y = size.y;
        MainActivity.screenWidth = x;
        MainActivity.screenHeight = y;
        int smallestSize = x;
        if (x > y) {
            smallestSize = y;
        }
        // The 480.0 literal keeps the division in floating point; the cast then truncates the
        // scaled size.
        MainActivity.screenResolution = (int) (smallestSize * (480.0 / metrics.densityDpi));
        MainActivity.fontStats = (MainActivity.screenResolution / 75);
        MainActivity.fontLarge = (MainActivity.screenResolution / 20);
        MainActivity.fontMedium = (MainActivity.screenResolution / 60);
        MainActivity.fontSmall = (MainActivity.screenResolution / 90);
    }

    /**
     * Sizes are applied in sp, so the system font-scale setting multiplies them further; gauge
     * readouts use the large or medium size, their captions the small size, and every
     * statistics-page label fontStats.
     */
    public void checkFontSizes() {
        injector1NumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        injector2NumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        injector3NumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        injector4NumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        injector5NumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        injector6NumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        injector7NumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        injector8NumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        injectorTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        dcMeterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontLarge);
        dcMeterDcText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontMedium);
        dcMeterPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        temperatureMeterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontMedium);
        temperatureViewCelcius.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        temperatureViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        ethanolMeterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontMedium);
        ethanolViewPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        ethanolViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);

        chartNumber100.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        chartNumber80.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        chartNumber60.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        chartNumber40.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        chartNumber20.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSmall);
        chartPeak.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        ethanolContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        temperatureCurrent.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        temperatureMin.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        temperatureMax.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        temperatureFuel.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        chartPeakResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        ethanolContentResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        temperatureCurrentResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        temperatureMinResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        temperatureMaxResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        temperatureFuelResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
        versionResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontStats);
    }

    /**
     * Background task that sends two messages 78 ms apart; any exception, including an interrupted
     * sleep, ends the sequence silently and the task still returns null.
     */
    public class sendMessagesSlow extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                MainActivity.sendMessage("");
                Thread.sleep(78);
                MainActivity.sendMessage("");
                Thread.sleep(78);
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Sends three messages 78 ms apart, plus a fourth only while sendMessagesCount is below 60,
     * that is on this instance's first 60 runs, about 5 minutes at the 5000 ms slow tick. As with
     * sendMessagesSlow, any exception ends the sequence silently.
     */
    public class sendMessages extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                MainActivity.sendMessage("");
                Thread.sleep(78);
                MainActivity.sendMessage("");
                Thread.sleep(78);
                MainActivity.sendMessage("");
                Thread.sleep(78);
                if (sendMessagesCount < 60) {
                    MainActivity.sendMessage("");
                    Thread.sleep(78);
                    sendMessagesCount++;
                }
            } catch (Exception e) {
            }
            return null;
        }
    }
}
