/*
 * Drives MainActivity and Statistics under Robolectric with shadowed Bluetooth. Paired devices are
 * placed on the default adapter, and a socket created beforehand for a device is the one that the
 * app's connection uses. Tests feed bytes into that socket's input feeder and wait for the reader
 * thread and the main looper. They then check the activities' static fields, toasts, dialogs, view
 * visibility and the bytes the app wrote to the output sink. The activities keep their state in
 * static fields, so that state is reset before every test.
 */
package fi.mivenix.eflexfuelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private MainActivity activity;

    /**
     * Without this reset, values from one test leak into the next; for example, SMD set by a
     * binary frame would break the SMD_CHECKED && !SMD check of a later text-device test.
     */
    @Before
    public void resetStaticState() {
        MainActivity.btMessageService = null;
        MainActivity.SMD = false;
        MainActivity.SMD_CHECKED = false;
        MainActivity.firmware = "-";
        MainActivity.firmwareDouble = 0;
        MainActivity.dcValue = 0;
        Statistics.statisticsActivity = null;
        Statistics.statisticsActivityOn = false;
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void start(boolean bluetoothOn, BluetoothDevice... bonded) {
        // Adapter state and bonded devices must be set before the activity is created, because the
        // list is checked right after setupActivity.
        shadowOf(adapter).setEnabled(bluetoothOn);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(bonded)));
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms (about 5 s), idling the main looper each round so that
        // messages posted by the reader thread get handled; if the condition never holds, the
        // final assertTrue fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // Gives the reader thread time to hand on what it was fed, then runs what it handed on.
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tapRow(int position) {
        ListView list = activity.findViewById(R.id.listBtDevices);
        shadowOf(list).performItemClick(position);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    // A connected device: what the test writes to the returned socket's feeder reaches the app.
    private BluetoothSocket connect() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "Flex");
        // The socket is created before the row is tapped, so the test holds the same socket the
        // service connects with.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL);
        start(true, device);
        tapRow(0);
        waitFor(() -> shown(R.id.mainMenu));
        return socket;
    }

    // A connected device that has sent a first binary-protocol data frame.
    private BluetoothSocket connectBinaryDevice() throws Exception {
        BluetoothSocket socket = connect();
        // All status bytes are zero here; waiting for SMD makes sure the device counts as binary
        // before the caller goes on.
        feed(socket, frame(100, 0, 20, 5, 10, 0, 0));
        waitFor(() -> MainActivity.SMD);
        return socket;
    }

    /**
     * Layout: '!' start byte, type byte, data-length byte, then the data bytes, each cut to its
     * low 8 bits; for example, frame(70, '6') gives {'!', 70, 1, '6'}, and -10 is stored as 0xF6.
     */
    private static byte[] frame(int type, int... data) {
        byte[] frame = new byte[data.length + 3];
        frame[0] = '!';
        frame[1] = (byte) type;
        frame[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            frame[i + 3] = (byte) data[i];
        }
        return frame;
    }

    // Writes the parts at once, so that the reader thread reads them together.
    private static void feed(BluetoothSocket socket, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bytes.writeBytes(part);
        }
        // A single write followed by a flush hands all the parts over as one block.
        shadowOf(socket).getInputStreamFeeder().write(bytes.toByteArray());
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /**
     * Drains what the app has written so far, so each call returns only the bytes written since
     * the previous call.
     */
    private static String written(BluetoothSocket socket) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets work posted by the button's handler run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsPairedDevices() {
        start(true, device("00:11:22:33:44:55", "Flex"), device("66:77:88:99:AA:BB", "Other"));

        ListView list = activity.findViewById(R.id.listBtDevices);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        // Compared as sets because the bonded devices are handed over in a HashSet with no fixed
        // order; each row is the name, a newline, then the address.
        assertEquals(new HashSet<>(List.of("Flex\n00:11:22:33:44:55", "Other\n66:77:88:99:AA:BB")), new HashSet<>(rows));
        assertTrue(shown(R.id.listBtDevicesWrapper) && shown(R.id.mainMenuBottom));
        assertEquals(View.GONE, activity.findViewById(R.id.mainMenu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
        // Sizes are given in sp, so the expected pixel size is the sp value times scaledDensity.
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(MainActivity.fontSmall * sp, activity.helpText.getTextSize(), 0.01);
        assertEquals(MainActivity.fontMedium * sp, activity.loadingText.getTextSize(), 0.01);
        assertTrue(MainActivity.fontSmall > 0);
    }

    @Test
    public void startWithBluetoothOffStillShowsListAndBottomMenu() {
        start(false);
        assertTrue(shown(R.id.listBtDevicesWrapper) && shown(R.id.mainMenuBottom));
        assertEquals(View.GONE, activity.findViewById(R.id.mainMenu).getVisibility());
    }

    @Test
    public void settingsButtonsOpenBluetoothSettings() {
        start(false);
        click(R.id.bluetoothSettingsBottom);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.bluetoothSettings);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tappingARowConnectsToThatDevice() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "Flex");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL);
        // Holds socket.connect() on the worker, so the test can see state 2 and the loading screen
        // before letting the connection finish.
        shadowOf(socket).blockConnect();
        start(true, device);

        tapRow(0);
        waitFor(() -> shown(R.id.loadingScreen));
        assertEquals(2, MainActivity.btMessageService.getState());

        shadowOf(socket).unblockConnect();
        waitFor(() -> shown(R.id.mainMenu));
        assertEquals(3, MainActivity.btMessageService.getState());
        assertEquals(activity.getString(R.string.message_connected, "Flex"), ShadowToast.getTextOfLatestToast());
        assertTrue(!shown(R.id.listBtDevicesWrapper) && !shown(R.id.mainMenuBottom) && !shown(R.id.loadingScreen));
    }

    @Test
    public void failedConnectShowsUnavailableAndTheList() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "Flex");
        // Closing this socket beforehand is what makes the app's connect attempt fail, which leads
        // to the unavailable message.
        device.createRfcommSocketToServiceRecord(SERIAL).close();
        start(true, device);

        tapRow(0);
        waitFor(() -> text(R.string.message_connection_unvailable).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(R.id.listBtDevicesWrapper) && !shown(R.id.mainMenu) && !shown(R.id.loadingScreen));
    }

    @Test
    public void binaryDataFrameSetsTheValues() throws Exception {
        BluetoothSocket socket = connect();
        // Data bytes in order: duty cycle 42, temperature 85, ethanol 70, fuel temperature 30,
        // injector bits 0b10000101 (bits 0, 2 and 7 set, so injectors 1, 3 and 8 are open and
        // injector 2 is closed), then a zero status byte.
        feed(socket, frame(100, 42, 85, 70, 30, 0b10000101, 0));
        waitFor(() -> MainActivity.dcValue == 42);

        assertTrue(MainActivity.SMD);
        assertEquals("85", MainActivity.celcius);
        // 85 °C gives 85 × 9 / 5 + 32 = 185 °F.
        assertEquals("185", MainActivity.fahrenheit);
        assertEquals("70", MainActivity.ethanolContent);
        assertEquals("30", MainActivity.celciusFuel);
        assertTrue(MainActivity.injector1 && !MainActivity.injector2 && MainActivity.injector3 && MainActivity.injector8);

        // a frame split over two reads, the second read also starting the firmware frame, whose end comes with the
        // min / max temperature frame
        byte[] split = frame(100, 17, 20, 5, 10, 0, 0);
        byte[] firmware = frame(70, '6', '.', '5');
        // Only the header and the first data byte (17) arrive, so the frame is incomplete and
        // dcValue must still be 42 after settling.
        feed(socket, Arrays.copyOf(split, 4));
        settle();
        assertEquals(42, MainActivity.dcValue, 0);
        // The rest of the split frame and the first two firmware bytes ('!' and the type) arrive
        // in one read: the split frame completes with 17 while the firmware frame waits for its
        // length and data.
        feed(socket, Arrays.copyOfRange(split, 4, split.length), Arrays.copyOf(firmware, 2));
        waitFor(() -> MainActivity.dcValue == 17);
        assertEquals("20", MainActivity.celcius);
        // The firmware's length and "6.5" plus a type-1 frame with 0, -10 and 95 arrive in one
        // read, so both frames must be parsed from one chunk. The -10 sent as 0xF6 must read back
        // signed, and -10 °C gives -10 × 9 / 5 + 32 = 14 °F.
        feed(socket, Arrays.copyOfRange(firmware, 2, firmware.length), frame(1, 0, -10, 95));
        waitFor(() -> "95".equals(MainActivity.celciusMax));
        assertEquals(6.5, MainActivity.firmwareDouble, 0);
        assertEquals("-10", MainActivity.celciusMin);
        assertEquals("14", MainActivity.fahrenheitMin);

        // a frame longer than 17 data bytes
        feed(socket, frame(70, "6.5 build 2026-12-18".chars().toArray()), frame(100, 33, 20, 5, 10, 0, 0));
        waitFor(() -> MainActivity.dcValue == 33);
        assertEquals("6.5 build 2026-12-18", MainActivity.firmware);
    }

    @Test
    public void textFramesEndInHashAndReadAsTheDcValue() throws Exception {
        BluetoothSocket socket = connect();
        // A text frame without its closing '#' is not parsed yet, so dcValue must stay 0.
        feed(socket, "$DC:3".getBytes());
        settle();
        assertEquals(0, MainActivity.dcValue, 0);
        feed(socket, "7#".getBytes());
        waitFor(() -> MainActivity.dcValue == 37);
        // A text frame marks the protocol as checked but not binary.
        assertTrue(MainActivity.SMD_CHECKED && !MainActivity.SMD);
    }

    @Test
    public void highDutyCyclePlaysTheLimitSoundOnce() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records each data source handed to a MediaPlayer, giving it a 500 ms duration and no
        // preparation delay, so plays can be counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        BluetoothSocket socket = connect();
        // 98 triggers the sound; 99 right after must not play it again, which the count staying at
        // 1 after settle() confirms.
        feed(socket, frame(100, 98, 20, 5, 10, 0, 0));
        waitFor(() -> played.size() == 1);
        feed(socket, frame(100, 99, 20, 5, 10, 0, 0));
        waitFor(() -> MainActivity.dcValue == 99);
        settle();
        assertEquals(1, played.size());
        assertEquals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.limit),
                played.get(0));
    }

    @Test
    public void statisticsScreenPollsAndShowsTheData() throws Exception {
        BluetoothSocket socket = connectBinaryDevice();
        click(R.id.statistics);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Statistics.class.getName(), intent.getComponent().getClassName());

        // Robolectric records the intent instead of launching it, so the screen is built from that
        // intent here.
        ActivityController<Statistics> controller = Robolectric.buildActivity(Statistics.class, intent).setup();
        Statistics statistics = controller.get();
        // 300 ms of looper time lets the screen send its requests, which must add up to exactly
        // these bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("?F?d", written(socket));

        // Injector bits 0b101 open injectors 1 and 3, which the colours of injectors 3 (open) and
        // 2 (closed) check below.
        feed(socket, frame(100, 64, 80, 85, 30, 0b00000101, 0));
        waitFor(() -> MainActivity.dcValue == 64);
        // Gives the screen's timed updates 200 ms of looper time to show the new values; the
        // newest chart reading is expected at index 199.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("64", statistics.dcMeterText.getText().toString());
        assertEquals("64 %", statistics.chartPeakResult.getText().toString());
        assertEquals(64, Statistics.dcValues[199].getY(), 0);
        assertEquals("80", Statistics.temperatureMeterText.getText().toString());
        assertEquals("85", Statistics.ethanolMeterText.getText().toString());
        assertEquals("85 %", Statistics.ethanolContentResult.getText().toString());
        assertEquals(MainActivity.injectorOpen, ((android.graphics.drawable.ColorDrawable) Statistics.injector3.getBackground()).getColor());
        assertEquals(MainActivity.injectorClose, ((android.graphics.drawable.ColorDrawable) Statistics.injector2.getBackground()).getColor());

        statistics.screenChartButton.performClick();
        assertTrue(statistics.screenChart.getVisibility() == View.VISIBLE && statistics.screenTemperatureEthanol.getVisibility() == View.GONE);
        statistics.screenStatisticsButton.performClick();
        assertTrue(statistics.screenStatistics.getVisibility() == View.VISIBLE && statistics.screenChart.getVisibility() == View.GONE);
        statistics.screenTemperatureEthanolButton.performClick();
        assertTrue(statistics.screenTemperatureEthanol.getVisibility() == View.VISIBLE && statistics.screenStatistics.getVisibility() == View.GONE);

        controller.pause();
        // Empties what was written before the pause, so the empty result after 3 s shows that
        // polling stopped.
        written(socket);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", written(socket));
    }

    @Test
    public void faultCodesAreListedAndReset() throws Exception {
        BluetoothSocket socket = connectBinaryDevice();

        click(R.id.faultcode);
        // With bits 0 and 5 set in the last data byte, the dialog must name the high duty cycle
        // and ethanol sensor faults and must not name high temperature.
        feed(socket, frame(100, 0, 20, 5, 10, 0, 0b00100001));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.contains(text(R.string.fc_dc_high)) && message.contains(text(R.string.fc_ethanolsensor)));
        assertTrue(!message.contains(text(R.string.fc_temp_high)));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.fc_resetted), ShadowToast.getTextOfLatestToast());

        click(R.id.faultcode);
        // An all-zero fault byte gives no dialog, only the no-fault-codes toast.
        feed(socket, frame(100, 0, 20, 5, 10, 0, 0));
        waitFor(() -> text(R.string.message_no_faultcodes).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void coldStartResetDependsOnTheFirmware() throws Exception {
        BluetoothSocket socket = connect();
        // Firmware "6" gives firmwareDouble 6, which allows the reset through a confirmation
        // dialog; "7.1" below gets the not-possible toast instead.
        feed(socket, frame(70, '6'));
        waitFor(() -> MainActivity.firmwareDouble == 6);
        click(R.id.coldStartReset);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.message_coldstart_resetted), ShadowToast.getTextOfLatestToast());

        feed(socket, frame(70, '7', '.', '1'));
        waitFor(() -> MainActivity.firmwareDouble == 7.1);
        click(R.id.coldStartReset);
        assertEquals(text(R.string.message_coldstart_notpossible), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lightSwitchIsNotSupportedByBinaryDevices() throws Exception {
        connectBinaryDevice();
        // SMD was set by connectBinaryDevice, so this device gets the no-support toast.
        click(R.id.lightswitch);
        assertEquals(text(R.string.message_device_no_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lightSwitchSendsTheToggleBeforeATextDeviceGaveItsFirmware() throws Exception {
        BluetoothSocket socket = connect();
        feed(socket, "$DC:37#".getBytes());
        waitFor(() -> MainActivity.dcValue == 37);
        ShadowToast.reset();
        // A text device with no firmware yet: the absence of any toast is what shows the toggle
        // was accepted.
        click(R.id.lightswitch);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceButtonsNeedBluetoothAndAConnection() {
        int[] buttons = {R.id.lightswitch, R.id.faultcode, R.id.statistics, R.id.coldStartReset};
        // Each device button is checked twice: with Bluetooth off it gives the no-Bluetooth toast;
        // with Bluetooth on but no connection it gives the not-connected toast.
        start(false);
        for (int button : buttons) {
            ShadowToast.reset();
            click(button);
            assertEquals(text(R.string.message_no_bluetooth), ShadowToast.getTextOfLatestToast());
        }
        start(true);
        for (int button : buttons) {
            ShadowToast.reset();
            click(button);
            assertEquals(text(R.string.message_not_connected), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void lostConnectionClosesStatisticsAndShowsTheList() throws Exception {
        BluetoothSocket socket = connect();
        Statistics statistics = Robolectric.setupActivity(Statistics.class);
        // Closing the feeder ends the app's input stream, which the service reports as a lost
        // connection; the open Statistics screen must finish as a result.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> text(R.string.message_connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(statistics.isFinishing());
        assertTrue(shown(R.id.listBtDevicesWrapper) && shown(R.id.mainMenuBottom) && !shown(R.id.mainMenu));
    }

    @Test
    public void lostConnectionBeforeStatisticsWasOpened() throws Exception {
        BluetoothSocket socket = connect();
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> text(R.string.message_connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(R.id.listBtDevicesWrapper));
    }

    @Test
    public void backKeyAsksToQuitAndTurnsBluetoothOff() {
        start(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.quit), shadowOf(dialog).getTitle().toString());
        // Confirming must turn the adapter off, finish the activity and kill the app's own
        // process, which ShadowProcess records.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(!adapter.isEnabled() && activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
