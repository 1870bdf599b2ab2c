package ralrevo.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import items.ServiceData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.ralrevo.bluetooth.BluetoothScanner21;
import net.ralrevo.bluetooth.BluetoothSensorDATALINKER;
import net.ralrevo.nmea.NmeaSensorSTM;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each data source as RalreVoService starts it from the preferences DialogNmea saves, its data
 * reaching ServiceData and the main screen (status text, tile values of RalreVo's copy).
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {

	private final AppHost host = new AppHost();
	private RalreVo app;

	/** NMEA chunks of a boat: three heading and wind samples, then depth and three fixes. */
	private static final String[] CHUNKS = {
			nmea("IIHDT,224.0,T") + "\r\n" + nmea("IIMWV,30.0,R,10.0,N,A") + "\r\n",
			nmea("IIHDT,225.0,T") + "\r\n" + nmea("IIMWV,31.0,R,11.0,N,A") + "\r\n",
			nmea("IIHDT,226.0,T") + "\r\n" + nmea("IIMWV,32.0,R,12.0,N,A") + "\r\n",
			nmea("SDDPT,6.5,0.0") + "\r\n" + nmea("GPRMC,120000.00,A,5421.0000,N,01010.8000,E,4.0,225.0,160626,,") + "\r\n"
					+ nmea("GPRMC,120001.00,A,5420.9988,N,01010.7980,E,4.0,225.0,160626,,") + "\r\n"
					+ nmea("GPRMC,120002.00,A,5420.9976,N,01010.7960,E,4.0,225.0,160626,,") + "\r\n" };
	private static final String SHOWN = "54.350 10.180|AWS 12.0|HDG 226|DPT 6.5";

	@After
	public void tearDown() {
		host.stop();
	}

	static String nmea(String body) {
		int crc = 0;
		for (char c : body.toCharArray()) crc ^= c;
		return String.format("$%s*%02X", body, crc);
	}

	/** What DialogNmea saves for a source with every channel on; averaging off (DialogAverage 0 s). */
	private SharedPreferences.Editor choose(int protocol, String server, int port) {
		return host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("nmea_protocol", protocol)
				.putString("nmea_tcp_server", server).putInt("nmea_tcp_port", port).putInt("nmea_position", 1)
				.putInt("nmea_ground", 1).putInt("nmea_boat", 1).putInt("nmea_wind", 1).putInt("gpsinterval", 0)
				.putInt("compassinterval", 0).putInt("laginterval", 0).putInt("windinterval", 0);
	}

	/** The status text and values of RalreVo's copy of the data, as its screens show them. */
	private String shown() {
		ServiceData data = app.getServiceData();
		return String.format(Locale.US, "%s|%.3f %.3f|AWS %s|HDG %s|DPT %s",
				((TextView) app.findViewById(R.id.text_status)).getText(), data.latitude, data.longitude,
				data.getGadgetNumber(Settings.ID_AWS), data.getGadgetNumber(Settings.ID_HDG), data.getGadgetNumber(Settings.ID_DPT));
	}

	/** Runs the main looper until the screen shows the text (sources feed the service from their threads). */
	private void awaitShown(String expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!shown().equals(expected) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			host.idle();
		}
		assertEquals(expected, shown());
	}

	@Test
	public void phoneGps() throws Exception {
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		app = host.launch();
		Bundle extras = new Bundle();
		extras.putInt("satellites", 7);
		// the first fix comes without extras
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(54.35 - i * 0.00002);
			fix.setLongitude(10.18);
			fix.setAccuracy(5);
			fix.setTime(1781611200000L + i * 1000);
			if (i > 0) fix.setExtras(extras);
			shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(fix);
		}
		awaitShown("7|54.350 10.180|AWS 0.0|HDG 0|DPT 0.0");
	}

	@Test
	public void simulator() throws Exception {
		choose(0, "", 0).commit();
		app = host.launch();
		try {
			app.onSimulatorStart();
			// the simulator stamps its fixes with the wall clock: run it at its own pace
			for (int i = 0; i < 40; i++) {
				host.run(50);
				Thread.sleep(50);
			}
			awaitShown("SIMULATOR|54.350 10.180|AWS 16.8|HDG 225|DPT 8.4");
		} finally {
			app.onSimulatorStop();
			host.idle();
		}
	}

	@Test
	public void nmeaOverTcp() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			app = host.launch();
			// saved while the app runs: back on the main screen it asks the service to reload (message 3)
			choose(Settings.Sensors.TCP.ordinal(), "127.0.0.1", server.getLocalPort()).commit();
			app.reloadSettings();
			host.idle();
			try (Socket client = server.accept()) {
				OutputStream out = client.getOutputStream();
				for (String chunk : CHUNKS) {
					out.write(chunk.getBytes());
					out.flush();
					Thread.sleep(10);
				}
				awaitShown("NMEA|" + SHOWN);
			}
		}
	}

	@Test
	public void nmeaOverUdp() throws Exception {
		int port;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = probe.getLocalPort();
		}
		choose(Settings.Sensors.UDP.ordinal(), "127.0.0.1", port).commit();
		app = host.launch();
		awaitShown("NMEA|0.000 0.000|AWS 0.0|HDG 0|DPT 0.0");
		try (DatagramSocket sender = new DatagramSocket()) {
			// each datagram carries several CRLF lines
			for (String chunk : CHUNKS) {
				sender.send(new DatagramPacket(chunk.getBytes(), chunk.length(), InetAddress.getByName("127.0.0.1"), port));
				Thread.sleep(10);
			}
		}
		awaitShown("NMEA|" + SHOWN);
	}

	@Test
	public void signalK() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				conn.send("{\"name\":\"signalk-server\",\"version\":\"1.0\",\"self\":\"vessels.self\"}");
				for (int i = 0; i < 3; i++) {
					conn.send("{\"updates\":[{\"timestamp\":\"2026-06-16T12:00:0" + i + "Z\",\"values\":["
							+ "{\"path\":\"environment.wind.speedApparent\",\"value\":" + (5.2 + i * 0.5) + "},"
							+ "{\"path\":\"environment.wind.angleApparent\",\"value\":0.52},"
							+ "{\"path\":\"navigation.position\",\"value\":{\"latitude\":54.35,\"longitude\":10.18}}]}]}");
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onMessage(WebSocket conn, String message) {
			}

			public void onError(WebSocket conn, Exception ex) {
			}
		};
		server.start();
		try {
			choose(Settings.Sensors.SGK.ordinal(), "127.0.0.1", port).commit();
			app = host.launch();
			// the sensor connects on its first status check, 5 s after it starts
			host.run(5000);
			awaitShown("SignalK |54.350 10.180|AWS 12.1|HDG 0|DPT 0.0");
		} finally {
			// Java-WebSocket 1.3.0's stop can deadlock with a connection the client is closing
			// (it closes each connection under the list's lock): stop it aside, for 5 s at most
			Thread stopping = new Thread(() -> {
				try {
					server.stop();
				} catch (Exception e) {
				}
			});
			stopping.setDaemon(true);
			stopping.start();
			stopping.join(5000);
		}
	}

	@Test
	public void usbSerial() throws Exception {
		// a CDC-ACM device: its data interface has a bulk IN endpoint of 64 bytes
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
		configuration.setInterfaces(new Parcelable[] {data});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a7, 2, 0, 0, "u-blox", "GPS", "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "1";
					}
				});
		choose(Settings.Sensors.USB.ordinal(), "", 0).putInt("nmea_usb_baudrate", 4800).commit();
		app = host.launch();
		host.run(1000);
		awaitShown("NMEA USB not found|0.000 0.000|AWS 0.0|HDG 0|DPT 0.0");

		shadowOf(host.app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		host.run(1000);
		awaitShown("NMEA connecting|0.000 0.000|AWS 0.0|HDG 0|DPT 0.0");
		// the system answers the permission request with the app's broadcast
		host.app.sendBroadcast(new Intent("ralrevo.net.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		awaitShown("NMEA|0.000 0.000|AWS 0.0|HDG 0|DPT 0.0");
		// The shadow connection takes every bulk transfer as outgoing and has no way to hand data
		// in: the reading loop shows as its 64-byte read buffers arriving there.
		InputStream transfers = null;
		for (long end = System.currentTimeMillis() + 5000; transfers == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			UsbDeviceConnection connection = ReflectionHelpers.getField(host.service().nmeaSensor, "usbConnection");
			if (connection != null) transfers = shadowOf(connection).getOutgoingDataStream();
		}
		byte[] buffer = new byte[64];
		assertEquals(64, transfers.read(buffer));
		assertArrayEquals(new byte[64], buffer);
		transfers.close();
	}

	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** A BLE device the phone finds when a scan starts. */
	private BluetoothDevice bleDevice(String address) {
		shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothScanner21.getInstance(host.app).mBluetoothAdapter;
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("Sensor");
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
		return device;
	}

	/** A GATT service whose characteristics notify. */
	private static BluetoothGattService service(String uuid, String... characteristics) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String characteristic : characteristics) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(characteristic),
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(c);
		}
		return service;
	}

	/** The device accepts the GATT connection the app opened and offers its services. */
	private BluetoothGatt connect(BluetoothDevice device, BluetoothGattService... services) {
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		for (BluetoothGattService service : services) shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(device.getAddress());
		return gatt;
	}

	/** A notification as the Bluetooth stack delivers it to the app's GATT callback. */
	private void notify(BluetoothGatt gatt, String uuid, int... bytes) throws InterruptedException {
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
		for (BluetoothGattService service : gatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
			if (characteristic != null) {
				characteristic.setValue(value);
				shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
			}
		}
		Thread.sleep(2);
	}

	@Test
	public void bleDataLinker() throws Exception {
		BluetoothDevice device = bleDevice("00:11:22:33:44:55");
		choose(Settings.Sensors.BLE.ordinal(), "", 0).putString("nmea_bt_address", "00:11:22:33:44:55").commit();
		app = host.launch();
		String linker = "6E40000%s-B5A3-F393-E0A9-E50E24DCCA9E";
		BluetoothGatt gatt = connect(device, service(String.format(linker, 1), String.format(linker, 5), String.format(linker, 7),
				String.format(linker, 8), String.format(linker, "A")), service("0000180a-0000-1000-8000-00805f9b34fb"));
		host.idle();
		awaitShown("Sensor connected|0.000 0.000|AWS 0.0|HDG 0|DPT 0.0");
		// depth 6.5 m (the service keeps it and sends it with the next data), then true heading
		notify(gatt, String.format(linker, "A"), 65, 0, 0, 0, 0, 0);
		for (int i = 0; i < 3; i++) {
			notify(gatt, String.format(linker, 5), 224 + i, 0, 1);
			// apparent wind 30 degrees, 5.00 m/s and up
			notify(gatt, String.format(linker, 7), 30 + i, 0, 0, 500 + 50 * i & 0xff, 500 + 50 * i >> 8);
		}
		// battery 12.5 V
		notify(gatt, String.format(linker, 8), 125, 0);
		awaitShown("Sensor 12.5V|0.000 0.000|AWS 11.7|HDG 226|DPT 6.5");
	}

	/** A configuration set before connecting is written when the device holds another one. */
	@Test
	public void bleDataLinkerConfiguration() {
		BluetoothSensorDATALINKER sensor = new BluetoothSensorDATALINKER(host.app);
		sensor.setConfiguration(9600, 11);
		BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(bleDevice("00:11:22:33:44:77"));
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
		BluetoothGattCharacteristic configuration = new BluetoothGattCharacteristic(UUID.fromString("6E400100-B5A3-F393-E0A9-E50E24DCCA9E"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		service("0000180a-0000-1000-8000-00805f9b34fb").addCharacteristic(configuration);
		configuration.setValue(new byte[] {0, 0, 0x25, (byte) 0x80, 11}); // 9600 baud, 11 V, as written
		sensor.parseCharacteristic(gatt, configuration, 0);
		assertNull(shadowOf(gatt).getLatestWrittenBytes());
		configuration.setValue(new byte[] {0, 0, 0x12, (byte) 0xc0, 8}); // 4800 baud, 8 V
		sensor.parseCharacteristic(gatt, configuration, 0);
		assertArrayEquals(new byte[] {0, 0, 0x25, (byte) 0x80, 11}, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void bleCalypso() throws Exception {
		BluetoothDevice device = bleDevice("00:11:22:33:44:66");
		choose(Settings.Sensors.CAL.ordinal(), "", 0).putString("nmea_bt_address", "00:11:22:33:44:66").commit();
		app = host.launch();
		BluetoothGatt gatt = connect(device, service("0000180d-0000-1000-8000-00805f9b34fb", "00002a39-0000-1000-8000-00805f9b34fb"));
		// wind 5.00 m/s and up at 30 degrees and up
		for (int i = 0; i < 3; i++) {
			notify(gatt, "00002a39-0000-1000-8000-00805f9b34fb", 500 + 50 * i & 0xff, 500 + 50 * i >> 8, 30 + i, 0);
		}
		awaitShown("Waiting for GPS | Sensor connected|0.000 0.000|AWS 11.7|HDG 0|DPT 0.0");
	}

	@Test
	public void sailTimer() throws Exception {
		choose(Settings.Sensors.STM.ordinal(), "", 0).commit();
		app = host.launch();
		awaitShown("Waiting for GPS | SailTimer|0.000 0.000|AWS 0.0|HDG 0|DPT 0.0");
		host.app.sendBroadcast(broadcast().putExtra(NmeaSensorSTM.AWS_DATA, "q83vEjRWeJA=")); // does not decrypt: the sensor restarts
		// the SailTimer app's broadcasts: apparent wind angle and speed (kn), then an MWV sentence
		for (int i = 0; i < 3; i++) {
			host.idle();
			Thread.sleep(5);
			host.app.sendBroadcast(broadcast().putExtra(NmeaSensorSTM.AWD_DATA, encrypted("40")).putExtra(NmeaSensorSTM.AWS_DATA, encrypted("11.5")));
		}
		awaitShown("Waiting for GPS | SailTimer|0.000 0.000|AWS 11.5|HDG 0|DPT 0.0");
		assertEquals("40", app.getServiceData().getGadgetNumber(Settings.ID_AWA));
		// a broadcast over a second later: its own speed is shown
		Thread.sleep(1100);
		host.app.sendBroadcast(broadcast().putExtra(NmeaSensorSTM.AWD_DATA, encrypted("40")).putExtra(NmeaSensorSTM.AWS_DATA, encrypted("14.0")));
		awaitShown("Waiting for GPS | SailTimer|0.000 0.000|AWS 14.0|HDG 0|DPT 0.0");
		host.app.sendBroadcast(broadcast().putExtra(NmeaSensorSTM.MWV_DATA, encrypted(nmea("WIMWV,320.0,R,9.0,N,A"))));
		awaitShown("Waiting for GPS | SailTimer|0.000 0.000|AWS 9.0|HDG 0|DPT 0.0");
		assertEquals("-40", app.getServiceData().getGadgetNumber(Settings.ID_AWA));
		assertEquals(1, shadowOf(host.app).getReceiversForIntent(broadcast()).size());
	}

	private static Intent broadcast() {
		return new Intent(NmeaSensorSTM.ACTION_DATA_AVAILABLE);
	}

	/** A value as the SailTimer app sends it: DES with the first 8 bytes of the sensor's key, then Base64. */
	private static String encrypted(String value) throws Exception {
		Cipher des = Cipher.getInstance("DES");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_DES_KEY_PLACEHOLDER".getBytes("UTF8"), 0, 8, "DES"));
		return java.util.Base64.getEncoder().encodeToString(des.doFinal(value.getBytes("UTF8")));
	}
}
