/*
 * Builds a NetworkDevices node with one NetworkDevice entry per interface that NetworkInterface
 * reports, holding its name, hardware address, chosen IP, and up and virtual flags. Before the
 * loop it reads the Wi-Fi and Bluetooth MAC addresses and strips their colons. They can then be
 * compared with the hex without separators that the loop builds from each interface's hardware
 * address. An interface that matches the Wi-Fi MAC gets its type, gateway, mask, DNS and link
 * speed from WifiManager through intIpToString. One that matches the Bluetooth MAC gets only a log
 * line, and a remaining connected mobile interface gets the mobile subtype name. Any exception
 * stops the enumeration and is recorded as an error, and complete() still runs.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * <p>
 * Descripci&oacute;n: Item de inventario que representa el nodo
 * NetworkDevices de dispositivos de red de un equipo.
 * </p>
 */
public class NetworkDevicesItem extends InventoryItemList {

	public static final String NETWORKDEVICES_TAG = "NetworkDevices";
	public static final String NETWORKDEVICE_TAG = "NetworkDevice";

	protected static final String NETWORKDEVICE_NAME_ATT = "name";
	protected static final String NETWORKDEVICE_MAC_ATT = "mac";
	protected static final String NETWORKDEVICE_ADDRESS_ATT = "addressIp";
	protected static final String NETWORKDEVICE_MASK_ATT = "addressMask";
	protected static final String NETWORKDEVICE_LOOPBACK_ATT = "loopback";
	protected static final String NETWORKDEVICE_GATEWAY_ATT = "gatewayIP";
	protected static final String NETWORKDEVICE_DNS1_ATT = "dns1";
	protected static final String NETWORKDEVICE_DNS2_ATT = "dns2";
	protected static final String NETWORKDEVICE_SPEED_ATT = "speed";
	protected static final String NETWORKDEVICE_STATUS_ATT = "status";
	protected static final String NETWORKDEVICE_VIRTUAL_ATT = "virtual";
	protected static final String NETWORKDEVICE_TYPE_ATT = "type";

	/**
	 * <p>
	 * Constructor de la NetworkDevices.
	 * </p>
	 * 
	 * @param context
	 *            contexto requerido para acceder a los recursos del sistema.
	 * @param errors
	 *            recoge los errores de la clase generadora del item de
	 *            {@link android.app.Activity}
	 * @param listener
	 *            recoge el {@link InventoryItemListener} que recibe las acciones
	 *            del item de {@link InventoryItem}
	 */
	public NetworkDevicesItem(Context context, InventoryErrors errors, InventoryItemListener listener) {
		super(context, NETWORKDEVICES_TAG, errors);
		this.setListener(listener);
	}

	@Override
	protected void fillItems() {

		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());


			// Stays null when WifiInfo gives no MAC, so the Wi-Fi branch below never matches.
			String wifiMacAddress = null;
			String bluetoothMacAddress = "";

			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			String m_wlan0 = wm.getConnectionInfo().getMacAddress();
			if (m_wlan0 != null)
				wifiMacAddress = m_wlan0.replace(":", "");

			try {
				// getDefaultAdapter returns null on devices without Bluetooth; the resulting
				// exception is swallowed and the address stays empty, which turns off the
				// Bluetooth branch.
				String m_bt = BluetoothAdapter.getDefaultAdapter().getAddress();
				if (m_bt != null)
					bluetoothMacAddress = m_bt.replace(":", "");
			} catch (Exception e) {

			}

			for (NetworkInterface i:interfaces) {

				if(i != null){
					List<InterfaceAddress> addressCollection = i.getInterfaceAddresses();
					String address = "";
					// Keeps the first IPv4 address of this interface, else its first IPv6 address.
					// The result is "" when nothing matches.
					for (int k = 0; k < addressCollection.size(); k++) {
						// Upper-casing only changes IPv6 hex digits; IPv4 strings come out the
						// same.
						String found = addressCollection.get(k).getAddress().getHostAddress().toUpperCase(Locale.US);
						if (InetAddressUtils.isIPv4Address(found)) {
							address = found;
							break;
						}
						else if (InetAddressUtils.isIPv6Address(found) && address.isEmpty()) {
							address = found;
						}
					}

					String displayName = i.getDisplayName();

					String macAddress = "";

					byte[] mac;
					String concat = "";
					// Without a hardware address the mac attribute is the empty string.
					if (i != null && (mac = i.getHardwareAddress()) != null) {
						for (int j = 0; j < mac.length; j++) {
							// Each byte becomes two uppercase hex digits with no separator,
							// because both suffix choices are empty: bytes 0x02 and 0xAB give
							// "02AB". Formatter treats a negative byte as unsigned for %X.
							macAddress += String.format("%02X%s", mac[j],
									(j < mac.length - 1) ? "" : "");
						}
						concat = macAddress;

					}

					InventoryItem iNetworkDevice = new InventoryItem(mContext, NETWORKDEVICE_TAG, mErrorList);

					iNetworkDevice.addAttribute(NETWORKDEVICE_NAME_ATT, displayName);
					iNetworkDevice.addAttribute(NETWORKDEVICE_MAC_ATT, concat);
					iNetworkDevice.addAttribute(NETWORKDEVICE_ADDRESS_ATT,"" + address);
					// Status is the inverse of isUp: 0 for an interface that is up, 1 for one that
					// is down.
					iNetworkDevice.addAttribute(NETWORKDEVICE_STATUS_ATT,(i.isUp()) ? "0" : "1");
					iNetworkDevice.addAttribute(NETWORKDEVICE_VIRTUAL_ATT,(i.isVirtual()) ? "1" : "0");

					ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					// True only when a mobile NetworkInfo exists and is connected or connecting;
					// it gates the mobile branch for every interface.
					boolean isConnected = (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) ? false : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();

					// These stay empty unless a branch below fills them, and all of them are
					// written as attributes either way.
					String ip = "";
					String mask = "";
					String dns1 = "";
					String dns2 = "";
					String gateway = "";
					String type = "";
					String linkSpeed = "";
					// Branches are tried in the order Wi-Fi, Bluetooth, mobile, with the first two
					// matched by MAC; an interface that matches none keeps empty connection
					// fields.
					if (wifiMacAddress != null && wifiMacAddress.equalsIgnoreCase(concat)){

						Log.i("PROACTIVANET",this.getClass().getSimpleName(), "NETWORK WIFI " + i.getDisplayName());

						WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo connectionInfo = wifiManager.getConnectionInfo();

						type = getTypeDesc(ConnectivityManager.TYPE_WIFI);

						int iIP = connectionInfo.getIpAddress();


						ip = intIpToString(iIP);

						// DHCP details are read only when WifiInfo's address equals the IP chosen
						// for this interface. An IPv6 pick, or a Wi-Fi address of 0 (which gives
						// ""), leaves them empty while type stays WIFI.
						if (ip.equalsIgnoreCase(address) && address != null && !address.isEmpty()){

							DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

							dns1 = intIpToString(dhcpInfo.dns1);
							dns2 = intIpToString(dhcpInfo.dns2);
							gateway = intIpToString(dhcpInfo.gateway);
							mask = intIpToString(dhcpInfo.netmask);
							linkSpeed = "" + connectionInfo.getLinkSpeed();
							// Replaces the WIFI type set above with the mapped type of the Wi-Fi
							// NetworkInfo.
							type = getTypeDesc(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getType());
						}
					}
					else if (bluetoothMacAddress != null && !bluetoothMacAddress.isEmpty() && concat.equalsIgnoreCase(bluetoothMacAddress)){
						Log.i("PROACTIVANET",this.getClass().getSimpleName(), "NETWORK BLUETOOTH " + i.getDisplayName());
					}
					else if (isConnected && address.length() > 0 && !isLocalhostIP(address) && !i.isLoopback()){

						Log.i("PROACTIVANET",this.getClass().getSimpleName(), "NETWORK MOBILE " + i.getDisplayName());

						try{
							// getSubtypeName gives the radio technology name; a failure is logged
							// and type stays empty.
							type = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getSubtypeName();
						} catch (Exception e){
							Log.e("PROACTIVANET",this.getClass().getSimpleName(), e);
						}
					}

					iNetworkDevice.addAttribute(NETWORKDEVICE_GATEWAY_ATT,gateway);
					iNetworkDevice.addAttribute(NETWORKDEVICE_MASK_ATT,mask);
					iNetworkDevice.addAttribute(NETWORKDEVICE_DNS1_ATT,dns1);
					iNetworkDevice.addAttribute(NETWORKDEVICE_DNS2_ATT,dns2);
					iNetworkDevice.addAttribute(NETWORKDEVICE_SPEED_ATT,linkSpeed);
					iNetworkDevice.addAttribute(NETWORKDEVICE_TYPE_ATT,type);

					addInventoryItem(iNetworkDevice);
				}

			}

		} catch(Exception e){
			addError(e.getMessage());
			Log.e("PROACTIVANET",this.getClass().getSimpleName(),e);
		}
		// Reached after the loop finishes or after a caught error, so listeners are always told
		// the node is done.
		super.complete();
	}

	/**
	 * WifiInfo and DhcpInfo hold IPv4 addresses as little-endian ints. Example: 0x0A01A8C0 gives
	 * bytes 0A 01 A8 C0, reversed to 192.168.1.10; a /16 netmask 0x0000FFFF gives 255.255.0.0. An
	 * input of 0 yields an empty array, so getByAddress throws and the result is "".
	 */
	public String intIpToString(int ip){
		String ipString = "";

		try {

			byte[] bytes = (ip == 0) ? new byte[0] : ByteBuffer.allocate(4).putInt(ip).array();

			InetAddress address = InetAddress.getByAddress(reverse(bytes));

			ipString = address.getHostAddress();

			if (ipString != null){
				ipString = ipString.replace("/", "");
			}

		} catch (Exception e){
			Log.e("PROACTIVANET",this.getClass().getSimpleName(), e);
		}
		return ipString;
	}

	/**
	 * Swaps from both ends toward the middle in place, so the caller's array is modified and
	 * returned as the same object; arrays of length 0 or 1 come back unchanged.
	 */
	public byte[] reverse(byte[] input){

		byte[] output = input;

		int i = 0;
		int j = output.length-1;
		byte tmp;
		while (j > i){
			tmp = output[j];
			output[j] = output[i];
			output[i] = tmp;
			j--;
			i++;
		}

		return output;
	}

	public boolean isLocalhostIP(String address){

		if (!address.isEmpty()){
			if (address.equals("127.0.0.1") || address.equals("localhost"))
				return true;
		}

		return false;
	}

	/**
	 * Obtiene la ip v6
	 * @return la ip v6
	 */
	public String getIPv6(){
		// Returns the first non-loopback IPv6 address in enumeration order across all interfaces,
		// or "" when there is none or the enumeration throws.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) { 
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {}
		return "";
	}


	/**
	 * Maps ConnectivityManager network type constants to upper-case labels; any other value gives
	 * UNKNOWN.
	 */
	public String getTypeDesc(int networkType){

		String type = "";

		switch (networkType) {
		case ConnectivityManager.TYPE_BLUETOOTH:
			type = "BLUETOOTH";
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			type = "ETHERNET";
			break;
		case ConnectivityManager.TYPE_MOBILE:
			type = "MOBILE";
			break;
		case ConnectivityManager.TYPE_WIFI:
			type = "WIFI";
			break;
		case ConnectivityManager.TYPE_WIMAX:
			type = "WIMAX";
			break;
		default:
			type = "UNKNOWN";
			break;
		}

		return type;
	}

}
