/*
 * Runs a pressure test that lasts while a finger is held on the rect view: pressing starts
 * barometer sampling, the readings are smoothed and their extremes tracked, and lifting the finger
 * judges the spread between the extremes in a result dialog. The touch listener's ACTION_DOWN
 * branch resets the shared fields and registers this activity as the sensor listener.
 * onSensorChanged then updates those fields and the live label. ACTION_UP unregisters the listener
 * and calls displayResults, which reads the same fields. ACTION_UP or ACTION_CANCEL therefore has
 * to follow an ACTION_DOWN, because only ACTION_DOWN assigns mSensorManager.
 */
package melvira.xperiawaterresistance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

public class WaterResistanceTestMain extends AppCompatActivity implements SensorEventListener{

    /**
     * Set true while the disclaimer dialog is built and cleared by either "go to test" button;
     * onCreate shows the disclaimer only when it is false.
     */
    private boolean fDisclaimerShown = false;

    private SensorManager mSensorManager;
    private Sensor mPressure;
    /**
     * The extremes of the filtered value during the current hold, reset to Integer.MAX_VALUE and
     * Integer.MIN_VALUE so that the first filtered reading replaces both.
     */
    private double minPressure;
    private double maxPressure;
    /**
     * A value of 0.0 serves as the "not seeded yet" marker, so the next reading after it is taken
     * as is rather than blended.
     */
    private double filteredPressure;
    /**
     * Counts sensor callbacks since ACTION_DOWN; the first callback of each hold is skipped.
     */
    private long sensorCount;
    /**
     * Holds this activity so the anonymous touch listener can pass it to registerListener and
     * unregisterListener; it is assigned in onCreate before any touch can arrive.
     */
    private SensorEventListener thisListener;
    private long testStartTime;

    /**
     * Returning true for every event keeps the whole gesture on this view, so ACTION_MOVE and
     * ACTION_UP arrive here after ACTION_DOWN.
     */
    View.OnTouchListener touch = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // event is how you access the MotionEvent object
            // using setOnTouchListener disables the onClick list for the view
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // The fields are reset before the listener is registered, so the first
                    // callback already sees a clean state.
                    filteredPressure = 0.0;
                    testStartTime = System.currentTimeMillis();
                    minPressure = Integer.MAX_VALUE;
                    maxPressure = Integer.MIN_VALUE;
                    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    mSensorManager.registerListener(thisListener, mPressure, SensorManager.SENSOR_DELAY_UI);
                    sensorCount = 0;
                    findViewById(R.id.directions).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.pressure_value)).setGravity(Gravity.CENTER);
                    // The label is positioned before it becomes visible, so it appears at the
                    // finger rather than at its old spot.
                    setXY(event.getX(), event.getY());
                    findViewById(R.id.pressure_value).setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves the label to follow the finger while it is held.
                    setXY(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Relies on ACTION_DOWN having set mSensorManager earlier in the same gesture.
                    // A cancelled gesture (the app leaving the screen) ends the test with no result.
                    mSensorManager.unregisterListener(thisListener);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        displayResults();
                    }
                    findViewById(R.id.directions).setVisibility(View.VISIBLE);
                    findViewById(R.id.pressure_value).setVisibility(View.GONE);
                    break;
            }

            return true;
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_resistance_test_main);

        findViewById(R.id.rect).setOnTouchListener(touch);

        // The touch listener cannot use "this" to reach the activity, so it reads this field
        // instead.
        thisListener = this;

        if(!fDisclaimerShown) {
            showDisclaimer();
        }

    }

    private void showHowItWorks (){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

// set title
        alertDialogBuilder.setTitle(getResources().getText(R.string.alert_subject_how_it_works).toString());

// set dialog message

        alertDialogBuilder.setMessage(getResources().getText(R.string.alert_how_it_works).toString());

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.alert_goto_test).toString(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                fDisclaimerShown = false;
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    } // END showHowItWorks

    private void showDisclaimer (){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

// set title
        alertDialogBuilder.setTitle(getResources().getText(R.string.alert_subject_disclaimer).toString());
        fDisclaimerShown = true;

// set dialog message

        alertDialogBuilder.setMessage(getResources().getText(R.string.alert_disclaimer).toString());

        alertDialogBuilder.setCancelable(false);
        // The dialog closes when this button is pressed, and the how-it-works dialog opens in its
        // place, with its own button to go to the test.
        alertDialogBuilder.setNegativeButton(getResources().getText(R.string.alert_show_how_it_words).toString(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                showHowItWorks();
            }
        });

        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.alert_goto_test).toString(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                fDisclaimerShown = false;
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    } // END showDisclaimer

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do something here if sensor accuracy changes.
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // The pressure sensor returns a single value.
        // Many sensors return 3 values, one for each axis.
        sensorCount ++;

        if(sensorCount != 1) {  // first reading for this sensor in this test is ignored
            // Seeds the filter with the first counted reading.
            if(filteredPressure == 0.0) {
                filteredPressure = event.values[0];
            }
            else {
                // Exponential smoothing that moves 10% of the gap per reading: with filtered
                // 1000.0 and a reading of 1010.0, 1000.0 - 0.1 * (1000.0 - 1010.0) gives 1001.0.
                filteredPressure -= 0.1 * (filteredPressure - event.values[0]);
            }

            if (filteredPressure < minPressure) {
                minPressure = filteredPressure;
            }

            if (filteredPressure > maxPressure) {
                maxPressure = filteredPressure;
            }

            // "#.00" always shows two decimals, so 1001.0 becomes "1001.00".
            String curDisPressure = new DecimalFormat("#.00").format(filteredPressure);
            String minDisPressure = new DecimalFormat("#.00").format(minPressure);
            String maxDisPressure = new DecimalFormat("#.00").format(maxPressure);

            ((TextView) findViewById(R.id.pressure_value)).setText(" -- " + curDisPressure + " hPa -- " + '\n' + "min: " + minDisPressure + " max: " + maxDisPressure);
        }
    }

    private void displayResults (){
        // a test shorter than 500 ms is reported as an error
        long testEndTime = System.currentTimeMillis();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getText(R.string.alert_subject_result).toString());

        String resultMessage;

        // Duration is checked before pressure, so a 300 ms hold reports an error whatever the
        // readings were.
        if ((testEndTime - testStartTime) < 500) {
            resultMessage = getResources().getText(R.string.error_test).toString();
            alertDialogBuilder.setTitle(getResources().getText(R.string.alert_subject_error).toString());
        }
        else {


            // The spread must strictly exceed 0.6 hPa: min 1000.10 and max 1000.80 give 0.70, a
            // positive result, while a spread of exactly 0.6 is negative. If no reading was
            // counted, max - min stays about -4.29e9, so the result is negative.
            if ((maxPressure - minPressure) > 0.6) {
                resultMessage = getResources().getText(R.string.positive_test).toString();
            } else {
                resultMessage = getResources().getText(R.string.negative_test).toString();
            }
        }
// set dialog message
        alertDialogBuilder.setMessage(resultMessage);
        // A null listener means the button only dismisses the dialog; the next touch starts a new
        // test.
        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.alert_try_again).toString(), null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    } // END displayResults

    /**
     * Uses the label's measured size from the last layout to centre it horizontally on the point
     * and place its bottom edge 100 px above it.
     */
    private void setXY (float x, float y){

        TextView display = findViewById(R.id.pressure_value);
        // For example, a width of 200 with x at 500 puts the left edge at 400.
        display.setX(x - (display.getMeasuredWidth()/2));
        // For example, a height of 80 with y at 900 puts the top at 720, so the bottom edge sits
        // at 800.
        display.setY(y - display.getMeasuredHeight() - 100);

    }

}
