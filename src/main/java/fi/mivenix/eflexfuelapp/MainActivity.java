/*
 * Runs the main screen: it lists paired Bluetooth devices, connects to one through
 * BluetoothService, and turns the device's replies into shared static readings such as ethanol
 * content, temperatures, injector bits, firmware and fault codes. BluetoothService reports back
 * through mHandler. In its MESSAGE_READ case, the first received byte decides once whether the
 * device uses length-prefixed byte frames (readByteCommand) or '#'-terminated text (readCommand).
 * Both parsers write the public static fields that Statistics reads, and in portrait, with
 * Statistics open, they also push values straight into its gauges. Menu buttons check that
 * Bluetooth is on and that the service is in state 3 before writing through the static sendMessage
 * and sendMessageByte helpers. showBtDevicesList runs after lifecycle steps and connection changes
 * to switch between the device list and the main menu.
 */
package fi.mivenix.eflexfuelapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Readings and the service live in static fields. Statistics and a recreated activity therefore
 * see the same values, and onStart reuses an existing btMessageService instead of building a
 * second one.
 */
public class MainActivity extends AppCompatActivity {
    TextView lightswitchText,faultCodeText,statisticsText,coldStartText,bluetoothSettingsText,bluetoothSettingsBottomText,helpText,loadingText;
    RelativeLayout mainMenu, mainMenuBottom, listBtDevicesWrapper, loadingScreen;

    /**
     * These fields are static but are reassigned from findViewById in each onCreate, so they point
     * at the newest activity's buttons.
     */
    static ImageButton menuButtonLightSwith_imageButton, menuButtonFaultcode_imageButton, menuButtonStatistics_imageButton, menuButtonBluetoothSettings_imageButton, menuButtonColdStart_imageButton,menuButtonBluetoothSettings_imageButtonBottom,menuButtonHelp_imageButton;

    /**
     * Values of msg.what that mHandler switches on. BluetoothService must post with these same
     * numbers. The arg1 states inside MESSAGE_STATE_CHANGE are a separate set: the handler treats
     * 0 as idle, 2 as connecting and 3 as connected.
     */
    public static final int CONNECTION_LOST = 6;
    public static final int CONNECTION_UNAVAILABLE = 5;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    /**
     * Bundle key that mHandler reads the connected device name from in the MESSAGE_DEVICE_NAME
     * case.
     */
    public static final String DEVICE_NAME = "device_name";

    /**
     * Intent extra key that carries the tapped address from BtDeviceClickListener to
     * connectDevice.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Request codes that onConnectingDevice switches on. A list tap passes
     * REQUEST_CONNECT_DEVICE_SECURE directly with RESULT_OK.
     */
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_ENABLE_BT = 3;

    /**
     * Number of fault names counted in the last text fault report. readCommand resets it before
     * counting, and the fault dialog's No button sets it back to 0.
     */
    public static int FOUND_FAULT_CODES = 0;
    /**
     * Overwritten with the address of whichever paired-device entry is tapped.
     */
    public static String MAC_ADDRESS = "MACMACMAC";
    /**
     * Last adaptation value cut from a text command by readCommand.
     */
    public static String adaptationMap = "0";

    /**
     * Filled from byte 3 of a type-100 frame or from the text form. A value of 98 or more starts
     * the warning sound once per rise.
     */
    public static double dcValue = 0;

    /**
     * Temperatures are kept as display strings that read "-" until the first reading arrives. Each
     * Fahrenheit twin comes from (int)(1.8 * C + 32), so 20 gives 68 and -5 gives 23. The cast
     * truncates toward zero, so 21 gives 69 rather than 70.
     */
    public static String celcius= "-";
    public static String fahrenheit= "-";

    public static String celciusFuel = "-";
    public static String fahrenheitFuel = "-";

    public static String celciusMin= "-";
    public static String fahrenheitMin= "-";
    public static String celciusMax= "-";
    public static String fahrenheitMax= "-";

    public static String ethanolContent = "-";
    /**
     * Only a byte-mode type-70 frame updates firmwareDouble, and only when parsing succeeds. The
     * text firmware branch changes just the string, so firmwareDouble stays 0 for text-mode
     * devices.
     */
    public static String firmware = "-";
    public static double firmwareDouble = 0;

    /**
     * SMD selects the byte protocol, and SMD_CHECKED locks the choice after the first received
     * chunk. Nothing here resets either flag, so the choice lasts for the life of the process.
     */
    public static boolean SMD = false;
    public static boolean SMD_CHECKED = false;

    /**
     * Names found in the last text fault report, rebuilt from empty each time a report longer than
     * five characters arrives.
     */
    static ArrayList<String> FAULT_CODES = new ArrayList<String>();

    /**
     * Injector flags taken from one status byte: injector1 is bit 0 and injector8 is bit 7.
     */
    static boolean injector1 = false;
    static boolean injector2 = false;
    static boolean injector3 = false;
    static boolean injector4 = false;
    static boolean injector5 = false;
    static boolean injector6 = false;
    static boolean injector7 = false;
    static boolean injector8 = false;

    static int injectorOpen = Color.rgb(0,155,200);
    static int injectorClose = Color.rgb(77,77,77);

    /**
     * Filled by MESSAGE_DEVICE_NAME and used in the "connected" toast. BluetoothService must post
     * the name before the state-3 change for the toast to show it.
     */
    private String _connectedDeviceName = "";

    /**
     * Both adapters are the same system default adapter. _bluetoothAdapter is used for enabled
     * checks and getRemoteDevice, _connectBtAdapter for the paired list and cancelling discovery.
     */
    private BluetoothAdapter _bluetoothAdapter = null;
    /**
     * Created in setupConnectionService and cleared on each successful connection.
     */
    private ArrayAdapter<String> _conversationArrayAdapter;
    private BluetoothAdapter _connectBtAdapter;
    private ArrayAdapter<String> _connectPairedDevicesArrayAdapter;
    private ListView _listBtDevices;
    Set<BluetoothDevice> pairedDevices;

    /**
     * Shared by the static send helpers. It is null until onStart finds Bluetooth enabled.
     */
    static BluetoothService btMessageService = null;

    /**
     * Text-mode assembly. inputBuffer holds only the current chunk, while commandString keeps an
     * unfinished command across chunks until its '#' arrives.
     */
    private StringBuilder inputBuffer = new StringBuilder();
    String commandString = "";

    /**
     * Byte-mode frame assembly, kept across chunks. The frame's length byte sits at index 2.
     * lastIndex stays -1 until that byte is seen, so no index can match it early. The 20-byte
     * buffer grows when a frame needs more room.
     */
    byte[] inputByteBuffer = new byte[20];
    int readIndex = 0;
    int dataLength = 0;
    int lastIndex = -1;

    /**
     * Set by checkScreenSize. screenResolution is the shorter side scaled to a 480 dpi reference.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int screenResolution = 0;

    /**
     * Text sizes derived in checkScreenSize. fontMedium starts at 90 but is replaced before
     * checkFontSizes uses it.
     */
    static int fontStats = 0;
    static int fontLarge = 0;
    static int fontMedium =  90;
    static int fontSmall = 0;

    /**
     * Set and cleared by readCommand's light branches. The light button reads it to choose which
     * command pair to send.
     */
    boolean lightOn = false;

    /**
     * True until the first text fault report. That first report never opens a dialog, and the flag
     * is cleared even when the report is empty.
     */
    boolean faulcodesOnStart = true;
    /**
     * Set by the fault-code button so that the next fault report opens a dialog or shows the "no
     * fault codes" toast. Each outcome clears it again.
     */
    boolean pressedFaultCodeButton = false;
    /**
     * Keeps the Statistics button from resending its three commands. It is an instance field, so a
     * new activity instance sends them again.
     */
    public boolean adaptationMapSend = false;

    /**
     * Guards the warning sound. readByteCommand and readCommand set it on the first reading of 98
     * or more, and playSound clears it when finished.
     */
    boolean dcWarning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The screen is kept on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mainMenu = (RelativeLayout) findViewById(R.id.mainMenu);
        mainMenuBottom = (RelativeLayout) findViewById(R.id.mainMenuBottom);

        listBtDevicesWrapper =(RelativeLayout) findViewById(R.id.listBtDevicesWrapper);
        loadingScreen = (RelativeLayout)findViewById(R.id.loadingScreen);

        _listBtDevices = (ListView)findViewById(R.id.listBtDevices);

        menuButtonLightSwith_imageButton = (ImageButton) findViewById(R.id.lightswitch);
        menuButtonFaultcode_imageButton = (ImageButton) findViewById(R.id.faultcode);
        menuButtonStatistics_imageButton = (ImageButton) findViewById(R.id.statistics);
        menuButtonColdStart_imageButton = (ImageButton) findViewById(R.id.coldStartReset);
        menuButtonBluetoothSettings_imageButton = (ImageButton) findViewById(R.id.bluetoothSettings);
        menuButtonBluetoothSettings_imageButtonBottom = (ImageButton) findViewById(R.id.bluetoothSettingsBottom);
        menuButtonHelp_imageButton = (ImageButton) findViewById(R.id.help);

        lightswitchText = (TextView)findViewById(R.id.lightswitchText);
        faultCodeText = (TextView)findViewById(R.id.faultcodeText);
        statisticsText = (TextView)findViewById(R.id.statisticsText);
        bluetoothSettingsText = (TextView)findViewById(R.id.bluetoothText);
        bluetoothSettingsBottomText = (TextView)findViewById(R.id.bluetoothBottomText);
        coldStartText =(TextView) findViewById(R.id.coldstartText);
        loadingText = (TextView) findViewById(R.id.loadingText);
        helpText = (TextView) findViewById(R.id.helpText);

        menuButtonLightSwith_imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action first checks that the adapter is enabled and then that the service
                // reports state 3. These checks fail with different toasts.
                if (_bluetoothAdapter.isEnabled()) {
                    // 3 = connected
                    if (btMessageService.getState() == 3) {

                        if(!SMD) {
                            // A firmware string whose first character is a digit above 6 blocks
                            // the action: "7.2" shows the unsupported toast, while the default "-"
                            // passes because it is not a digit.
                            if (Character.isDigit(firmware.charAt(0)) && Integer.parseInt(firmware.substring(0, 1)) > 6) {
                                showToast(MainActivity.this, getResources().getString(R.string.message_device_no_support));
                                return;
                            }

                            // The pair of commands sent depends on the light state that the device
                            // last reported.
                            if (lightOn) {
                                sendMessage("");
                                sendMessage("");
                            } else {
                                sendMessage("");
                                sendMessage("");
                            }
                        } else {
                            showToast(MainActivity.this, getResources().getString(R.string.message_device_no_support));
                        }
                    } else {
                        showToast(MainActivity.this, getResources().getString(R.string.message_not_connected));
                    }
                } else {
                    showToast(MainActivity.this, getResources().getString(R.string.message_no_bluetooth));
                }

            }
        });

        menuButtonFaultcode_imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_bluetoothAdapter.isEnabled()) {
                    if (btMessageService.getState() == 3) {
                        // The reply to this request lands in readByteCommand or readCommand, which
                        // read this flag to decide whether to show the result.
                        pressedFaultCodeButton = true;

                        // The request takes the byte or text form depending on which protocol the
                        // first reply selected.
                        if(SMD) {
                            sendMessageByte(new byte[]{});
                        } else {
                            sendMessage("");
                        }
                    } else {
                        showToast(MainActivity.this, getResources().getString(R.string.message_not_connected));
                    }
                } else {
                    showToast(MainActivity.this, getResources().getString(R.string.message_no_bluetooth));
                }
            }
        });

        menuButtonStatistics_imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_bluetoothAdapter.isEnabled()) {
                    if (btMessageService.getState() == 3) {
                        // The extra commands go out once per activity instance. Statistics opens
                        // on every press while connected.
                        if(!adaptationMapSend){
                            sendMessage("");
                            sendMessage("");
                            sendMessage("");
                            adaptationMapSend = true;
                        }
                        Intent myintent = new Intent(MainActivity.this, Statistics.class);
                        startActivity(myintent);
                    } else {
                        showToast(MainActivity.this, getString(R.string.message_not_connected));
                    }
                } else {
                    showToast(MainActivity.this, getResources().getString(R.string.message_no_bluetooth));
                }
            }
        });

        menuButtonColdStart_imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // firmwareDouble is 0 until a byte-mode firmware frame parses, so text-mode
                // devices always pass this check, and "7.0" or higher blocks the reset.
                if(firmwareDouble >= 7) {
                    showToast(MainActivity.this,  getResources().getString(R.string.message_coldstart_notpossible));
                } else {
                    if (_bluetoothAdapter.isEnabled()) {
                        if (btMessageService.getState() == 3) {
                            // The reset is only written after the user confirms. The toast after
                            // the write reports the write, not a device reply.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(getResources().getString(R.string.message_coldstart_title));
                            builder.setMessage(getResources().getString(R.string.message_coldstart));
                            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(SMD) {
                                        sendMessageByte(new byte[]{});
                                    } else {
                                        sendMessage("");
                                    }

                                    showToast(MainActivity.this, getResources().getString(R.string.message_coldstart_resetted));
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        } else {
                            showToast(MainActivity.this, getResources().getString(R.string.message_not_connected));
                        }
                    } else {
                        showToast(MainActivity.this, getResources().getString(R.string.message_no_bluetooth));
                    }
                }
            }
        });

        menuButtonBluetoothSettings_imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBluetoothSettings();
            }
        });

        menuButtonBluetoothSettings_imageButtonBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBluetoothSettings();
            }
        });

        // Both fields get the same default adapter. The adapters must be set before
        // checkPairedBtDevices and showBtDevicesList, which use them.
        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        _connectBtAdapter = BluetoothAdapter.getDefaultAdapter();
        _connectPairedDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        _listBtDevices.setOnItemClickListener (BtDeviceClickListener);

        // The list is filled once here and again in onRestart, so pairings made in system settings
        // appear after returning.
        checkPairedBtDevices();
        showBtDevicesList();

        // checkScreenSize has to run first because checkFontSizes reads the sizes it computes.
        checkScreenSize();
        checkFontSizes();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The static service survives activity recreation, so a new one is built only when none
        // exists and Bluetooth is on.
        if (_bluetoothAdapter.isEnabled()) {
            if (btMessageService == null) {
                setupConnectionService();
            }
        }
        showBtDevicesList();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Only an idle service (state 0) is started. A service that is already connecting or
        // connected is left as it is.
        if (btMessageService != null) {
            // 0 = idle, not yet started
            if (btMessageService.getState() == 0) {
                btMessageService.start();
            }
        }
        showBtDevicesList();
    }

    @Override
    public synchronized void onRestart() {
        super.onRestart();
        // Returning from system Bluetooth settings may have changed the bonded devices, so the
        // list is rebuilt before it is shown.
        checkPairedBtDevices();
        showBtDevicesList();
    }

    /**
     * Opens the system Bluetooth settings screen, where the user pairs devices or turns Bluetooth
     * on.
     */
    public void openBluetoothSettings(){
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    public void checkPairedBtDevices(){
        // The adapter is detached while it is cleared and refilled, then attached again so the
        // ListView redraws with the new entries.
        _listBtDevices.setAdapter(null);
        _connectPairedDevicesArrayAdapter.clear();

        pairedDevices = _connectBtAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Each entry is the name, a newline, then the address. BtDeviceClickListener
                // depends on the address being last.
                _connectPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
        _listBtDevices.setAdapter(_connectPairedDevicesArrayAdapter);
    }

    private AdapterView.OnItemClickListener BtDeviceClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Discovery is stopped before connecting so it does not compete with the connection
            // attempt.
            _connectBtAdapter.cancelDiscovery();

            String info = ((TextView) v).getText().toString();
            // The last 17 characters are the address in the standard colon form, e.g.
            // "00:11:22:33:44:55". This relies on the layout that checkPairedBtDevices writes.
            String address = info.substring(info.length() - 17);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

            MAC_ADDRESS = address;
            // Calls the result handler directly, with RESULT_OK and the secure request code,
            // instead of going through an activity result.
            onConnectingDevice(REQUEST_CONNECT_DEVICE_SECURE, Activity.RESULT_OK, intent);
        }
    };

    /**
     * Resolves the address from the intent extra to a BluetoothDevice and hands it to the service.
     * Progress then comes back as state changes to mHandler.
     */
    private void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras().getString(MainActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = _bluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        btMessageService.connect(device, secure);
    }

    private void setupConnectionService() {

        _conversationArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        // The service reports state, reads and errors through mHandler, so mHandler must exist
        // before any connect call.
        btMessageService = new BluetoothService(this, mHandler);

    }

    /**
     * REQUEST_ENABLE_BT either builds the service or closes the activity when the user declines.
     * REQUEST_CONNECT_DEVICE_SECURE connects only on RESULT_OK.
     */
    public void onConnectingDevice(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    setupConnectionService();
                } else {
                    Toast.makeText(this, R.string.message_no_bluetooth, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, true);
                }
        }
    }

    /**
     * Created on the UI thread, so BluetoothService messages are handled there and can touch views
     * directly.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case MESSAGE_STATE_CHANGE:
                    switch(msg.arg1) {
                        // connected
                        case 3:
                            // The device name shown comes from an earlier MESSAGE_DEVICE_NAME.
                            showToast(MainActivity.this, getString(R.string.message_connected, _connectedDeviceName));
                            _conversationArrayAdapter.clear();
                            // With the service now in state 3, this swaps the device list for the
                            // main menu and hides the loading screen.
                            showBtDevicesList();

                            // One byte command is written now and another 500 ms later on the UI
                            // thread, followed by three text commands. Only commands that match
                            // the device's protocol will be understood.
                            sendMessageByte(new byte[]{});

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessageByte(new byte[]{});
                                }
                            }, 500);

                            MainActivity.sendMessage("");
                            MainActivity.sendMessage("");
                            MainActivity.sendMessage("");

                            break;
                        // connecting
                        case 2:
                            // The loading screen stays up until the next showBtDevicesList call,
                            // which hides it.
                            showLoadingScreen(true);
                            break;
                        // idle
                        case 0:
                            // Statistics reads live values, so it is closed when the link drops
                            // back to idle.
                            if (Statistics.statisticsActivity != null) {
                                Statistics.statisticsActivity.finish();
                            }
                            showBtDevicesList();
                            break;
                    } break;

                case MESSAGE_WRITE:
                    break;

                case MESSAGE_READ:
                    byte[] b = (byte[]) msg.obj;

                    // Only the first chunk decides the protocol. A first byte of 33 switches to
                    // byte mode, 36 locks text mode, and any other value leaves the choice open
                    // for the next chunk.
                    if (b[0] == 36 && !SMD_CHECKED) {
                        SMD_CHECKED = true;
                    }

                    if (b[0] == 33 && !SMD_CHECKED) {
                        SMD = true;
                        SMD_CHECKED = true;
                    }

                    if(SMD)  {

                        // Each byte is stored at readIndex. The byte at index 2 gives the payload
                        // length n, and the frame ends at index 2 + n. For example, a length byte
                        // of 6 makes a 9-byte frame, indexes 0 to 8. A length of 30 gives
                        // lastIndex 32, so the buffer grows to 33.
                        for(int i = 0; i < b.length; i++) {
                            if (readIndex == 2) {
                                // Masking with 0xFF reads the length as 0 to 255, not as a
                                // negative signed byte.
                                dataLength = b[i] & 0xFF;
                                lastIndex = readIndex + dataLength;
                                if (lastIndex >= inputByteBuffer.length) {
                                    inputByteBuffer = Arrays.copyOf(inputByteBuffer, lastIndex + 1);
                                }
                            }

                            inputByteBuffer[readIndex] = b[i];

                            if(readIndex == lastIndex) {
                                readByteCommand(inputByteBuffer);
                                readIndex = 0;
                                lastIndex = -1;
                                // After a frame is dispatched, the state is reset and the loop
                                // skips the increment, so the next byte starts a new frame at
                                // index 0.
                                inputByteBuffer = new byte[20];
                                continue;
                            }
                            readIndex++;
                        }
                    } else {
                        // arg1 is the number of valid bytes in the chunk. Bytes past it are
                        // ignored.
                        String readMessage = new String(b, 0, msg.arg1);
                        inputBuffer.append(readMessage);
                        for(int i = 0;  i != inputBuffer.length(); i++){
                            char c = inputBuffer.charAt(i);
                            // Characters build up in commandString until a '#' completes a
                            // command. The whole string, including the '#', goes to readCommand,
                            // and any unfinished tail stays for the next chunk.
                            commandString += c;
                            if(commandString.charAt(commandString.length() - 1) == '#'){
                                readCommand(commandString);
                                commandString = "";
                            }
                        }
                        inputBuffer.setLength(0);
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // Stored for the connected toast.
                    _connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case CONNECTION_LOST:
                    // A lost link closes Statistics and returns to the device list, just as the
                    // idle state does.
                    if (Statistics.statisticsActivity != null) {
                        Statistics.statisticsActivity.finish();
                    }
                    showToast(MainActivity.this, getString(R.string.message_connection_lost));
                    showBtDevicesList();
                    break;

                case CONNECTION_UNAVAILABLE:
                    showToast(MainActivity.this, getString(R.string.message_connection_unvailable));
                    showBtDevicesList();
                    break;
            }
        }
    };

    /**
     * Text commands are written only while the service is in state 3, so calls made during
     * connecting are dropped rather than queued. Strings are encoded with the platform default
     * charset.
     */
    static void sendMessage(String message){
        if (btMessageService.getState() != 3) {
            return;
        }

        if(message.length() > 0){
            byte[] send = message.getBytes();
            btMessageService.write(send);
        }
    }

    /**
     * Same connection guard as sendMessage. The byte array is passed to the service without being
     * checked.
     */
    static void sendMessageByte(byte[] message){
        if (btMessageService.getState() != 3) {
            return;
        } btMessageService.write(message);
    }

    /**
     * The loading screen is always hidden first. The main menu shows only when Bluetooth is on and
     * the service is connected. In every other case the device list and bottom menu show instead.
     */
    public void showBtDevicesList(){
        showLoadingScreen(false);
        if(_bluetoothAdapter.isEnabled()) {
            if (btMessageService != null) {
                if(btMessageService.getState() == 3)  {
                    listBtDevicesWrapper.setVisibility(View.GONE);
                    mainMenuBottom.setVisibility(View.GONE);

                    mainMenu.setVisibility(View.VISIBLE);
                } else {
                    listBtDevicesWrapper.setVisibility(View.VISIBLE);
                    mainMenuBottom.setVisibility(View.VISIBLE);
                    mainMenu.setVisibility(View.GONE);
                }
            } else {
                listBtDevicesWrapper.setVisibility(View.VISIBLE);
                mainMenuBottom.setVisibility(View.VISIBLE);
                mainMenu.setVisibility(View.GONE);
            }
        } else {
            mainMenu.setVisibility(View.GONE);
            listBtDevicesWrapper.setVisibility(View.VISIBLE);
            mainMenuBottom.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Wraps the text in a centred AlignmentSpan so a multi-line toast lines up in the middle.
     */
    public static void showToast(Context context, String message) {
        Spannable centeredToast = new SpannableString(message);
        centeredToast.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, message.length() - 1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Toast.makeText(context,centeredToast, Toast.LENGTH_SHORT).show();
    }

    public void showLoadingScreen (boolean loadingOn) {
        if(loadingOn) {
            loadingScreen.setVisibility(View.VISIBLE);
        } else {
            loadingScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the low eight bits with the most significant bit first: index 0 is bit 7 and index 7
     * is bit 0. For example, 5 gives [0,0,0,0,0,1,0,1]. A negative byte such as -1 is
     * sign-extended, but only its low eight bits are read, so it gives all ones.
     */
    public static int[] convertTobinary(int number) {
        int[] binary = new int[8];
        for (int index = 7; index >= 0; index--) {
            binary[index] = number & 1;
            number = number >>> 1;
        }
        return binary;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is intercepted only while Bluetooth is enabled. Otherwise the default back handling
        // runs.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(_bluetoothAdapter.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setTitle(getResources().getString(R.string.quit));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes turns the adapter off before ending the process. No ends the process
                        // without touching the adapter. Both kill the process, which also clears
                        // the static readings and the service.
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            mBluetoothAdapter.disable();
                        }
                        dialog.dismiss();
                        finish();
                        Process.killProcess(Process.myPid());
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        Process.killProcess(Process.myPid());
                    }
                });
                builder.create().show();
                // Returning true consumes the back key so the activity stays open behind the
                // dialog.
                return true;
            }
        }
        return super.onKeyDown(keyCode , keyEvent);
    }

    public void checkScreenSize(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = size.x;
        screenHeight = size.y;

        double screenWH = 0;

        // The shorter side is used, so the sizes match in portrait and landscape.
        if(size.x > size.y) {
            screenWH = size.y;
        } else {
            screenWH = size.x;
        }
        // The pixel size is scaled to a 480 dpi reference. For example, 720 px at 320 dpi gives
        // 1080, and 1080 px at 480 dpi also gives 1080.
        screenResolution = (int)(screenWH * (480/(double)metrics.densityDpi));

        // Integer division at 1080 gives fontStats 14, fontLarge 54, fontMedium 18 and fontSmall
        // 12. Callers use them as sp sizes.
        fontStats = screenResolution / 75;
        fontLarge = screenResolution / 20;
        fontMedium = screenResolution / 60;
        fontSmall = screenResolution / 90;
    }

    public void checkFontSizes(){
        // Menu labels use the smallest size and the loading text uses the medium one. Both must
        // already be computed by checkScreenSize.
        lightswitchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSmall);
        faultCodeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSmall);
        statisticsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSmall);
        coldStartText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSmall);
        bluetoothSettingsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSmall);
        bluetoothSettingsBottomText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSmall);
        helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSmall);

        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontMedium);

    }

    public void readByteCommand(byte[] commandBytes){
        // Byte 1 of a frame gives its type: 100 is a live status frame, 70 firmware text, and 1
        // temperature limits. Other types are ignored.
        if (commandBytes[1] == 100) {
            // Values are read as signed bytes, so each field ranges from -128 to 127.
            dcValue = commandBytes[3];

            // The sound plays once when the value reaches 98. It starts again only after dcWarning
            // has been cleared by a lower reading or by the end of playback.
            if (dcValue >= 98) {
                if (dcWarning == false) {
                    dcWarning = true;
                    new playSound().execute();
                }
            } else {
                dcWarning = false;
            }

            celcius = String.valueOf(commandBytes[4]);
            fahrenheit = String.valueOf((int)(1.8 * Double.parseDouble(celcius) + 32));

            // Gauges are updated directly only in portrait with Statistics showing. Otherwise
            // Statistics has to read the static strings itself.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(Statistics.statisticsActivityOn) {
                    Statistics.temperatureMeter.speedTo(Float.parseFloat(celcius));
                    Statistics.temperatureMeterText.setText(celcius);
                }
            }

            ethanolContent = String.valueOf(commandBytes[5]);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(Statistics.statisticsActivityOn) {
                    Statistics.ethanolMeter.speedTo(Float.parseFloat(ethanolContent));
                    Statistics.ethanolMeterText.setText(ethanolContent);
                }
            }

            celciusFuel = String.valueOf(commandBytes[6]);
            fahrenheitFuel = String.valueOf((int)(1.8 * Double.parseDouble(celciusFuel) + 32));

            // Byte 7 holds one bit per injector. Index 7 (bit 0) sets injector1 and index 0 (bit
            // 7) sets injector8.
            int[] binaryValue = convertTobinary(commandBytes[7]);

            if(binaryValue[7] == 1) {
                injector1 = true;
            } else {
                injector1 = false;
            }

            if(binaryValue[6] == 1) {
                injector2 = true;
            }  else {
                injector2 = false;
            }

            if(binaryValue[5] == 1) {
                injector3 = true;
            }  else {
                injector3 = false;
            }

            if(binaryValue[4] == 1) {
                injector4 = true;
            }  else {
                injector4 = false;
            }

            if(binaryValue[3] == 1) {
                injector5 = true;
            }  else {
                injector5 = false;
            }

            if(binaryValue[2] == 1) {
                injector6 = true;
            }  else {
                injector6 = false;
            }

            if(binaryValue[1] == 1) {
                injector7 = true;
            }  else {
                injector7 = false;
            }

            if(binaryValue[0] == 1) {
                injector8 = true;
            }  else {
                injector8 = false;
            }

            if(pressedFaultCodeButton) {

                // Byte 8 carries fault bits. It is checked only when the user has asked for
                // faults, so status frames otherwise just refresh readings.
                int[] binaryValueFC = convertTobinary(commandBytes[8]);

                // No bit set means no faults, so a toast is shown and the request is finished.
                if(Arrays.equals(binaryValueFC,new int[]{0,0,0,0,0,0,0,0})) {
                    showToast(MainActivity.this, getResources().getString(R.string.message_no_faultcodes));
                    pressedFaultCodeButton = false;
                } else {
                    StringBuilder fcMessage = new StringBuilder();
                    // Indexes 2 to 7 (bits 5 down to 0) each add one localized line. Indexes 0 and
                    // 1 add nothing to the message.
                    if(binaryValueFC[2] == 1) {
                        fcMessage.append(getResources().getString(R.string.fc_name) + getResources().getString(R.string.fc_dc_high) + "\n");
                    }

                    if(binaryValueFC[3] == 1) {
                        fcMessage.append(getResources().getString(R.string.fc_name) + getResources().getString(R.string.fc_temp_high) + "\n");
                    }

                    if(binaryValueFC[4] == 1) {
                        fcMessage.append(getResources().getString(R.string.fc_name) + getResources().getString(R.string.fc_temp_low) + "\n");
                    }

                    if(binaryValueFC[5] == 1) {
                        fcMessage.append(getResources().getString(R.string.fc_name) + getResources().getString(R.string.fc_fuel_content) + "\n");
                    }

                    if(binaryValueFC[6] == 1) {
                        fcMessage.append(getResources().getString(R.string.fc_name) + getResources().getString(R.string.fc_ethanol_low) + "\n");
                    }

                    if(binaryValueFC[7] == 1) {
                        fcMessage.append(getResources().getString(R.string.fc_name) + getResources().getString(R.string.fc_ethanolsensor) + "\n");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle(getResources().getString(R.string.faultcode_title));

                    builder.setMessage(
                            fcMessage.toString().replaceAll(",","\n").replaceAll("\\[","").replaceAll("\\]","").replaceAll(", ","")
                    );

                    // Yes writes the reset command and shows a reset toast. Both buttons clear
                    // pressedFaultCodeButton, so later status frames stay silent.
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageByte(new byte[]{});
                            pressedFaultCodeButton = false;
                            showToast(MainActivity.this, getResources().getString(R.string.fc_resetted));
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pressedFaultCodeButton = false;
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        if (commandBytes[1] == 70) {
            // The firmware text is everything from index 3 to the end of the buffer, decoded with
            // the platform charset.
            firmware = new String(commandBytes).substring(3);
            try{
                // A parse failure keeps the previous firmwareDouble, so the cold-start check uses
                // the last good value.
                firmwareDouble = Double.parseDouble(firmware);
            } catch (Exception e) {

            }
        }

        if (commandBytes[1] == 1) {
            // A type-1 frame carries the minimum in byte 4 and the maximum in byte 5. Both are
            // converted the same way as the live temperature.
            celciusMin = String.valueOf(commandBytes[4]);
            fahrenheitMin = String.valueOf((int)(1.8 * Double.parseDouble(celciusMin) + 32));

            celciusMax= String.valueOf(commandBytes[5]);
            fahrenheitMax= String.valueOf((int)(1.8 * Double.parseDouble(celciusMax) + 32));
        }
    }

    public void readCommand(String serialData){
        if (serialData.indexOf("") != -1) {
            // Value branches take the text between the first four characters and the closing '#'.
            // For a 9-character command, that is characters 4 to 7.
            dcValue = Double.parseDouble(serialData.substring(4, serialData.length()-1));

            if (dcValue >= 98) {
                if (dcWarning == false) {
                    dcWarning = true;
                    // Same one-shot warning as in byte mode.
                    new playSound().execute();
                }
            } else {
                dcWarning = false;
            }

        } else if (serialData.indexOf("") != -1) {
            ethanolContent = serialData.substring(4, serialData.length() - 1);

            // The text protocol updates one gauge per command, with the same portrait and
            // Statistics-open condition as byte mode.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(Statistics.statisticsActivityOn) {
                    Statistics.ethanolMeter.speedTo(Float.parseFloat(ethanolContent));
                    Statistics.ethanolMeterText.setText(ethanolContent);
                }
            }
        } else if (serialData.indexOf("") != -1) {

            celcius = serialData.substring(4, serialData.length() - 1);
            fahrenheit = String.valueOf((int)(1.8 * Double.parseDouble(celcius) + 32));

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(Statistics.statisticsActivityOn) {
                    Statistics.temperatureMeter.speedTo(Float.parseFloat(celcius));
                    Statistics.temperatureMeterText.setText(celcius);
                }
            }
        } else if (serialData.indexOf("") != -1) {
            celciusMin = serialData.substring(4, serialData.length() - 1);
            fahrenheitMin = String.valueOf((int)(1.8 * Double.parseDouble(celciusMin) + 32));
        } else if (serialData.indexOf("") != -1) {
            celciusMax= serialData.substring(4, serialData.length() - 1);
            fahrenheitMax= String.valueOf((int)(1.8 * Double.parseDouble(celciusMax) + 32));
        } else if (serialData.indexOf("") != -1) {
            firmware = serialData.substring(4, serialData.length() - 1);
        } else if (serialData.indexOf("") != -1) {
            // The icon follows the state the device reports, not the button press, so lightOn only
            // changes when this reply arrives.
            lightOn = true;
            menuButtonLightSwith_imageButton.setImageResource(R.drawable.icon_light_on);
        } else if (serialData.indexOf("") != -1) {
            lightOn = false;
            menuButtonLightSwith_imageButton.setImageResource(R.drawable.icon_light_off);
        } else if(serialData.indexOf("") !=-1){
            // These branches call Statistics' static members directly, so the cold-start timer,
            // its handler and its view must already exist.
            Statistics.coldStartTimer();
        } else if(serialData.indexOf("")!=-1){
            Statistics.coldStartHandler.removeCallbacksAndMessages(null);
            Statistics.coldStart.setVisibility(View.INVISIBLE);
        } else if(serialData.indexOf("") != -1) {
            adaptationMap = serialData.substring(4, serialData.length() - 1);
        } else if(serialData.indexOf("") !=-1){
            // The text value is parsed as a decimal integer and split into bits with the same
            // injector mapping as byte mode.
            int[] binaryValue = convertTobinary(Integer.parseInt(serialData.substring(4, serialData.length() - 1)));
            if(binaryValue[7] == 1) {
                injector1 = true;
            } else {
                injector1 = false;
            }

            if(binaryValue[6] == 1) {
                injector2 = true;
            }  else {
                injector2 = false;
            }

            if(binaryValue[5] == 1) {
                injector3 = true;
            }  else {
                injector3 = false;
            }

            if(binaryValue[4] == 1) {
                injector4 = true;
            }  else {
                injector4 = false;
            }

            if(binaryValue[3] == 1) {
                injector5 = true;
            }  else {
                injector5 = false;
            }

            if(binaryValue[2] == 1) {
                injector6 = true;
            }  else {
                injector6 = false;
            }

            if(binaryValue[1] == 1) {
                injector7 = true;
            }  else {
                injector7 = false;
            }

            if(binaryValue[0] == 1) {
                injector8 = true;
            }  else {
                injector8 = false;
            }
        } else if(serialData.indexOf("") !=-1){
            // A command longer than five characters is treated as listing fault names, and a
            // shorter one as reporting none.
            if(serialData.length() > 5) {
                FOUND_FAULT_CODES = 0;
                FAULT_CODES.clear();

                // Names are found by substring search, so each of FLEX, TEMP and QUALITY is
                // counted at most once per report.
                String faultCodeString = serialData.replaceAll(",","\n").replaceAll("", "");

                if(faultCodeString.contains("FLEX")) {
                    FOUND_FAULT_CODES ++;
                    FAULT_CODES.add("FLEX ");
                    // Any found fault switches the menu icon to its warning form, and shows the
                    // Statistics notice when that screen exists.
                    menuButtonFaultcode_imageButton.setImageResource(R.drawable.icon_faultcodes_warning);
                    if(Statistics.statisticsActivity != null) {
                        Statistics.faultcodeNotice.setVisibility(View.VISIBLE);
                    }
                }
                if(faultCodeString.contains("TEMP")) {
                    FOUND_FAULT_CODES ++;
                    FAULT_CODES.add("TEMP ");
                    menuButtonFaultcode_imageButton.setImageResource(R.drawable.icon_faultcodes_warning);

                    if(Statistics.statisticsActivity != null) {
                        Statistics.faultcodeNotice.setVisibility(View.VISIBLE);
                    }
                }
                if(faultCodeString.contains("QUALITY")) {
                    FOUND_FAULT_CODES ++;
                    FAULT_CODES.add("QUALITY ");
                    menuButtonFaultcode_imageButton.setImageResource(R.drawable.icon_faultcodes_warning);

                    if(Statistics.statisticsActivity != null) {
                        Statistics.faultcodeNotice.setVisibility(View.VISIBLE);
                    }
                }

                // Once one report has arrived, the start-up suppression below no longer applies,
                // whether or not faults were found.
                if(FOUND_FAULT_CODES == 0) {
                    faulcodesOnStart = false;
                }

                // The first report with faults after start only updates the icon and counters.
                // Later reports open the dialog only when the user has asked for faults.
                if(FOUND_FAULT_CODES > 0 && faulcodesOnStart == true) {
                    faulcodesOnStart = false;
                } else if(pressedFaultCodeButton && FOUND_FAULT_CODES > 0 ) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle(getResources().getString(R.string.faultcode_title));

                    ArrayList<String> faultMessage = new ArrayList<>();

                    // The message is built as a list. ArrayList.toString adds brackets and ", "
                    // separators, and the replaceAll calls below strip them so the pieces join
                    // directly.
                    faultMessage.add(
                            getResources().getString(R.string.faultcode_found_1) + " " +
                                    FOUND_FAULT_CODES + " " +
                                    getResources().getString(R.string.faultcode_found_2)
                    );
                    faultMessage.add("\n\n");

                    if(faultCodeString.contains("FLEX")) {
                        faultMessage.add(getResources().getString(R.string.faultcode_flex_title));
                        faultMessage.add("\n");
                        faultMessage.add(getResources().getString(R.string.faultcode_flex));
                        faultMessage.add("\n\n");
                    }

                    if(faultCodeString.contains("TEMP")) {
                        faultMessage.add(getResources().getString(R.string.faultcode_temp_title));
                        faultMessage.add("\n");
                        faultMessage.add(getResources().getString(R.string.faultcode_temp));
                        faultMessage.add("\n\n");
                    }

                    if(faultCodeString.contains("QUALITY")) {
                        faultMessage.add(getResources().getString(R.string.faultcode_quality_title));
                        faultMessage.add("\n");
                        faultMessage.add(getResources().getString(R.string.faultcode_quality));
                        faultMessage.add("\n\n");
                    }

                    builder.setMessage(
                            faultMessage.toString().replaceAll("\\[","").replaceAll("\\]","").replaceAll(", ","")
                    );

                    // Yes writes two commands around closing the dialog. No only clears the count,
                    // so the icon stays in its warning form until an empty report arrives.
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessage("");
                            dialog.dismiss();
                            sendMessage("");
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FOUND_FAULT_CODES = 0;
                        }
                    });
                    builder.create().show();
                }
            } else {
                // An empty report clears the count and names and restores the normal icon.
                FOUND_FAULT_CODES = 0;
                FAULT_CODES.clear();
                menuButtonFaultcode_imageButton.setImageResource(R.drawable.icon_faultcodes);
            }

            // A user request that found nothing ends here with a toast. A request that found
            // faults leaves the flag set after the dialog closes.
            if(pressedFaultCodeButton &&  FOUND_FAULT_CODES == 0) {
                showToast(MainActivity.this, getResources().getString(R.string.message_no_faultcodes));
                pressedFaultCodeButton = false;
            }
        }
    }

    /**
     * Plays the warning clip off the UI thread. It checks dcWarning again so nothing plays if the
     * reading already dropped.
     */
    private class playSound extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            if (dcWarning == true) {
                final MediaPlayer player = MediaPlayer.create(MainActivity.this, R.raw.limit);
                try {
                    player.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The player is released after a fixed 3 seconds, which assumes the clip is
                    // shorter than that.
                    Thread.sleep(3000);
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread after playback. Clearing the flag lets a reading that is still
            // 98 or more start the sound again.
            dcWarning = false;
        }
    }
}
