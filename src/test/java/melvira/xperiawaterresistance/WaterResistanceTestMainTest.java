/*
 * Robolectric tests that drive WaterResistanceTestMain through its dialogs and through finger
 * presses on the rect view, feeding fake pressure readings and checking the readout, the views and
 * the result dialog. Each test builds a fresh activity, then registers a simulated pressure sensor
 * with the shadow sensor manager. The helpers compose: press is touch down, read, a clock advance
 * and touch up, and click presses a dialog button and idles the main looper.
 */
package melvira.xperiawaterresistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WaterResistanceTestMainTest {

    private WaterResistanceTestMain activity;
    private ShadowSensorManager sensors;
    private Sensor pressure;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the disclaimer dialog is
        // already showing when each test begins.
        activity = Robolectric.buildActivity(WaterResistanceTestMain.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // The sensor is added after setup, so any pressure listener the tests check for must be
        // registered later, on a touch.
        sensors.addSensor(pressure);
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper runs work queued by the click before the next assertion.
     */
    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        // Both event times are zero, so timing comes only from the system clock that press
        // advances.
        activity.findViewById(R.id.rect).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void read(float... hPa) {
        for (float value : hPa) {
            // Each value becomes one single-value event, delivered in argument order to all
            // registered listeners.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {value}).build());
        }
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private void press(long ms, float... hPa) {
        touch(MotionEvent.ACTION_DOWN, 100, 400);
        read(hPa);
        // The clock moves between down and up, so the activity sees a hold of exactly ms;
        // resultRules shows 400 ms and 1000 ms giving different results.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        touch(MotionEvent.ACTION_UP, 100, 400);
    }

    @Test
    public void launcherStartsTheTestScreenUnderTheDisclaimer() {
        Context context = activity.getApplicationContext();
        assertEquals(WaterResistanceTestMain.class.getName(), context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
        assertEquals(View.VISIBLE, view(R.id.directions).getVisibility());
        assertEquals(View.GONE, view(R.id.pressure_value).getVisibility());
        assertEquals(activity.getString(R.string.alert_subject_disclaimer), shadowOf(dialog()).getTitle());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals("How it works", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Go to test", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void howItWorksOpensFromTheDisclaimerAndGoesToTheTest() {
        AlertDialog disclaimer = dialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(disclaimer.isShowing());
        assertEquals(activity.getString(R.string.alert_subject_how_it_works), shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertEquals(View.VISIBLE, view(R.id.directions).getVisibility());
    }

    @Test
    public void disclaimerGoToTestClosesIt() {
        AlertDialog disclaimer = dialog();
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(disclaimer.isShowing());
        assertEquals(disclaimer, dialog());
    }

    @Test
    public void pressShowsTheFilteredReadoutAtTheFinger() {
        TextView readout = view(R.id.pressure_value);
        touch(MotionEvent.ACTION_DOWN, 200, 600);
        assertTrue(sensors.hasListener(activity, pressure));
        assertEquals(View.INVISIBLE, view(R.id.directions).getVisibility());
        assertEquals(View.VISIBLE, readout.getVisibility());
        assertEquals(200 - readout.getMeasuredWidth() / 2, readout.getX(), 0);
        // The readout is centred horizontally on the finger and its bottom edge sits 100 px above
        // it; at y 600 its top is 600 minus its height minus 100.
        assertEquals(600 - readout.getMeasuredHeight() - 100, readout.getY(), 0);
        touch(MotionEvent.ACTION_MOVE, 260, 500);
        assertEquals(260 - readout.getMeasuredWidth() / 2, readout.getX(), 0);

        read(990f, 1000f, 1010f);
        // The expectations fit 0.9 × old + 0.1 × new: 1001 = 0.9 × 1000 + 0.1 × 1010, and then
        // 999.9 = 0.9 × 1001 + 0.1 × 990, which lowers the min while the max stays at 1001.
        assertEquals(" -- 1001.00 hPa -- \nmin: 1000.00 max: 1001.00", readout.getText().toString());
        read(990f);
        assertEquals(" -- 999.90 hPa -- \nmin: 999.90 max: 1001.00", readout.getText().toString());
    }

    @Test
    public void eachPressStartsAfresh() {
        press(1000, 990f, 1000f, 1010f);
        touch(MotionEvent.ACTION_DOWN, 100, 400);
        read(1020f, 1005f);
        // After an earlier press reached 1001, the new press shows min and max of 1005 only, so
        // neither the value nor the extremes carry over.
        assertEquals(" -- 1005.00 hPa -- \nmin: 1005.00 max: 1005.00", view(R.id.pressure_value).getText().toString());
    }

    @Test
    public void releaseShowsTheResult() {
        press(1000, 1000f, 1000f, 1010f);
        assertFalse(sensors.hasListener(activity));
        assertEquals(View.VISIBLE, view(R.id.directions).getVisibility());
        assertEquals(View.GONE, view(R.id.pressure_value).getVisibility());
        assertEquals(activity.getString(R.string.alert_subject_result), shadowOf(dialog()).getTitle());
        assertEquals(activity.getString(R.string.positive_test), shadowOf(dialog()).getMessage());
        assertEquals("Try again", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());

        AlertDialog result = dialog();
        // A down followed by a cancel must open no new dialog, unregister the sensor and restore
        // the views, as a release does.
        touch(MotionEvent.ACTION_DOWN, 100, 400);
        touch(MotionEvent.ACTION_CANCEL, 100, 400);
        assertEquals(result, dialog());
        assertFalse(sensors.hasListener(activity));
        assertEquals(View.VISIBLE, view(R.id.directions).getVisibility());
        assertEquals(View.GONE, view(R.id.pressure_value).getVisibility());
    }

    @Test
    public void resultRules() {
        press(1000, 1000f, 1000f, 1005f);
        assertEquals(activity.getString(R.string.negative_test), shadowOf(dialog()).getMessage());
        // The readings match the positive case in releaseShowsTheResult, so only the shorter 400
        // ms hold changes the outcome to the error result.
        press(400, 1000f, 1000f, 1010f);
        assertEquals(activity.getString(R.string.alert_subject_error), shadowOf(dialog()).getTitle());
        assertEquals(activity.getString(R.string.error_test), shadowOf(dialog()).getMessage());
    }
}
