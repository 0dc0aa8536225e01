/*
 * Collects a device inventory by creating a fixed set of item collectors that report back through
 * completed(), then turns what they gathered into XML once enough of them have reported.
 * getInventory either reuses the saved working file or starts a new collection. When the key items
 * are done, generateXMLInventory serializes every item into one document, stores plain copies,
 * encodes the text with CryptoManager and wraps it in a Data element under a rebuilt root. That
 * wrapped XML is saved as the working file and handed to the listener. Context and listener are
 * static, so every instance and the static reset path share them.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.rendara.proactivanet.androidagent.crypto.CryptoManager;
import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.inventory.InventoryListener;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Inventory implements InventoryItemListener
{
    /**
     * Name of the encoded working file in the app's private files directory, which
     * validInventoryExists, readFromFile and deleteInventory all use; writePublicFile's copy with
     * the same name goes to the cache directory instead.
     */
    private final static String FILENAME = "Inventory.xml";
    public final static String XML_NAMESPACE ="";
    private final static String DATA_TAG = "Data";

    public final static String CHAR_ENCODED = "iso-8859-1";
    /**
     * Multiplied by 3600 to get seconds, so with 0 the bound is 0 and a saved file counts as valid
     * only when its modification time lies ahead of the current clock, which makes the elapsed
     * seconds negative.
     */
    private final static int INVENTARY_EXPIRATION_HOURS = 0;  // si 0, siempre se generará un nuevo inventario.

    /**
     * Static, so the most recently constructed instance's listener and context are the ones every
     * instance and resetInventory use.
     */
    protected static InventoryListener mListener = null;
    protected static Context mContext = null;
    protected InventoryErrors inventoryErrors;
    protected boolean mLog;

    protected MultimediaItem mMultimediaItem;
	protected PackagesItem mPackagesItem;
	protected BIOSItem mBiosItem;
	protected PanetItem mPanetItem;
	protected ErrorsItem mErrorsItem;
	protected ExtraItem mExtraItem;
    protected MemoryItem mMemoryItem;
    protected OSItem mOSItem;
    protected DrivesItem mDrivesItem;
    protected SIMItem mSIMItem;
    protected NetworkDevicesItem mNetworkDevicesItem;
    protected AccountsItem mAccountsItem;
    protected SensorsItem mSensorsItem;
    protected BluetoothItem mBluetoothItem;
    protected WIFIItem mWifiItem;
    protected DataUsageItem mDataUsageItem;
    protected SecurityItem mSecurityItem;
    protected LogItem mLogItem;
    protected ProcessorItem mProcessorItem;
    protected LocationItem mLocationItem;
    protected BatteryItem mBatteryItem;
    protected PoliciesItem mPoliciesItem;
    protected ProfilesItem mProfilesItem;
    protected NewPermissionsRequiredItem mNewPermissionsRequiredItem;
    protected ConfigurationItem mConfigurationItem;

    /**
     * Counts completed() notifications over this instance's life and is never reset, so on a
     * repeated getInventory call the threshold in completed() has already been passed.
     */
    private int numCompleted = 0;
    protected String mToken;
	protected String mExtra;
	protected String mClientID;

	
	/**
	 * Only stores the arguments for init; nothing is collected until getInventory runs. The locale
	 * change is process-wide and fixes the decimal point used by String.format in LocationItem, so
	 * 40.4168 prints as 40.416800 rather than 40,416800.
	 */
	public Inventory(Context context, InventoryListener listener, String extra, String clientID, String token, boolean log)
	{
		mContext = context;
		mListener = listener;
		mLog=log;
		mListener = listener;
		mExtra = extra;
		mClientID = clientID;
		mToken = token;

		// Establecer por defecto el locale a inglés de USA
		Locale.setDefault (new Locale ("en", "US"));
	}

	/**
	 * Either answers at once from the saved encoded file, or starts a fresh collection whose
	 * result reaches the listener later through completed().
	 */
	public void getInventory()
	{
		if (validInventoryExists())
		{
			// readFromFile returns an empty string when the read permission is missing or the file
			// cannot be read, and that empty string is still passed on as the inventory.
			String inventory = readFromFile();
			mListener.inventoryCompleted(inventory);
		}
		else
		{
			// Asociar instante de generación de inventario
			Config.getInstance().setLastInventoryGenerationDate(System.currentTimeMillis());

			init(mExtra, mClientID, mToken);
		}
	}

	/**
	 * Static so it can run without an instance, but it relies on the context left by an earlier
	 * constructor.
	 */
	public static void resetInventory()
	{
		deleteInventory();
	}

	/**
	 * Creates the collectors one after another, passing this object as each one's listener, and
	 * asks each to fill itself right away. A notification that arrives while a later field is
	 * still unassigned sees null in completed().
	 */
	protected void init(String extra, String clientID, String token)
	{
		// A new error collector is shared by every item created below, so each run starts with no
		// recorded errors.
		inventoryErrors = new InventoryErrors();
		mPackagesItem = new PackagesItem(mContext, inventoryErrors, this);
		mPackagesItem.fillItems();
		mBatteryItem = new BatteryItem(mContext, inventoryErrors, this);
		mBatteryItem.fillItem();
		mConfigurationItem = new ConfigurationItem(mContext, inventoryErrors, this);
		mConfigurationItem.fillItem();
		mBiosItem = new BIOSItem(mContext, inventoryErrors, this);
		mBiosItem.fillItems();
		mMultimediaItem = new MultimediaItem(mContext, inventoryErrors, this);
		mMultimediaItem.fillItems();
		mMemoryItem = new MemoryItem(mContext, inventoryErrors, this);
		mMemoryItem.fillItem();
		mOSItem = new OSItem(mContext, inventoryErrors, this);
		mOSItem.fillItem();
		mExtraItem = new ExtraItem(mContext, inventoryErrors, extra, this);
		mExtraItem.fillItem();
		mDrivesItem = new DrivesItem(mContext, inventoryErrors, this);
		mDrivesItem.fillItems();
		mNetworkDevicesItem = new NetworkDevicesItem(mContext, inventoryErrors, this);
		mNetworkDevicesItem.fillItems();
		mAccountsItem = new AccountsItem(mContext, inventoryErrors, this);
		mAccountsItem.fillItems();
		mSensorsItem = new SensorsItem(mContext, inventoryErrors, this);
		mSensorsItem.fillItems();
		mSIMItem = new SIMItem(mContext, inventoryErrors, this);
		mSIMItem.fillItems();
		mBluetoothItem = new BluetoothItem(mContext, inventoryErrors, this);
		mBluetoothItem.fillItem();
		mWifiItem = new WIFIItem(mContext, inventoryErrors, this);
		mWifiItem.fillItems();
		mDataUsageItem = new DataUsageItem(mContext, inventoryErrors, this);
		mDataUsageItem.fillItems();
		mSecurityItem = new SecurityItem(mContext,inventoryErrors, this);
		mSecurityItem.fillItem();
		mLogItem = new LogItem(mContext,inventoryErrors, this);
		mLogItem.fillItem();
		mProcessorItem = new ProcessorItem(mContext,inventoryErrors, this);
		mProcessorItem.fillItem();
		mLocationItem = new LocationItem(mContext, inventoryErrors, this);
		mLocationItem.fillItem();
        mPoliciesItem = new PoliciesItem(mContext, inventoryErrors, this);
        mPoliciesItem.fillItems();
        mProfilesItem = new ProfilesItem(mContext, inventoryErrors, this);
        mProfilesItem.fillItems();
		mNewPermissionsRequiredItem = new NewPermissionsRequiredItem(mContext,inventoryErrors, this);
		mNewPermissionsRequiredItem.fillItem();
		mErrorsItem = new ErrorsItem(mContext,inventoryErrors, this);
		mErrorsItem.fillItems();
		// Built last, so inventoryErrors.size() counts the errors recorded by the time every
		// earlier fill call has returned. This item becomes the root of both XML documents.
		mPanetItem = new PanetItem(mContext,inventoryErrors, clientID,token, inventoryErrors.size(),this);
		mPanetItem.fillItem();
	}

    /**
     * encondedChar serves both as the declared XML encoding and to turn the transformer's bytes
     * back into a String, so the two always match. Any exception discards everything and yields an
     * empty string.
     */
    protected String generateXMLInventory(String encondedChar, String xmlNamespace, boolean includeLog)
	{
		String inventoryString = "";
		
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// root elements
			Document doc = docBuilder.newDocument();
			// root node
			Element root = serializeNode(doc, xmlNamespace, mPanetItem);
			// The root element carries PanetItem's attributes and content, and the other items
			// become its children in the fixed order below, which is their order in the output.
			doc.appendChild(root);
			// panet nodes
			root.appendChild(serializeNode(doc, xmlNamespace, mErrorsItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mBiosItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mExtraItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mMultimediaItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mMemoryItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mProcessorItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mOSItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mDrivesItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mPackagesItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mDataUsageItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mBluetoothItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mNetworkDevicesItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mSensorsItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mSIMItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mBatteryItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mWifiItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mSecurityItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mLocationItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mPoliciesItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mProfilesItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mAccountsItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mConfigurationItem));
			root.appendChild(serializeNode(doc, xmlNamespace, mNewPermissionsRequiredItem));

			// inventoryCompleted passes mLog here, the same flag that makes completed() wait for
			// the log item.
			if (includeLog == true)
				root.appendChild(serializeNode(doc, xmlNamespace, mLogItem));

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, encondedChar);
			// Indenting puts line breaks and spaces between elements; readFromFile later drops the
			// line breaks but keeps the spaces.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			ByteArrayOutputStream inventoryByteArrayOutStream = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(doc), new StreamResult(inventoryByteArrayOutStream));				
			inventoryString = inventoryByteArrayOutStream.toString(encondedChar);

			// Guardar el inventario en claro en el almacenamiento privado de la app (si hay permiso)
			writePublicFile(inventoryString, "Inventory.xml");
			// Unlike the cache copy just above, which needs the write permission, this private
			// plain copy is always attempted; each call overwrites any earlier file of the same
			// name.
			writeToFile(inventoryString, "inventory_plain.xml");

			// codificar el inventario
			CryptoManager crypto = new CryptoManager();
			// From here on inventoryString holds only encoded text, so the plain XML never reaches
			// the listener.
			inventoryString = crypto.encode(inventoryString);

			// volcar inventario en el fichero interno de trabajo
			doc = docBuilder.newDocument();
			// serializeNode builds a fresh element from PanetItem, so its attributes and content
			// appear again, unencoded, beside the Data element.
			root = serializeNode(doc, xmlNamespace, mPanetItem);

			Element Data = doc.createElementNS(xmlNamespace, DATA_TAG);
			// The transformer escapes markup characters in text content when it writes, so the
			// encoded string does not need to be XML-safe.
			Data.setTextContent(inventoryString);
			root.appendChild(Data);

			doc.appendChild(root);

			inventoryByteArrayOutStream = new ByteArrayOutputStream();

			// Reusing the transformer gives the envelope the same encoding declaration and
			// indentation as the plain document.
			transformer.transform(new DOMSource(doc), new StreamResult(inventoryByteArrayOutStream));
			inventoryString = inventoryByteArrayOutStream.toString(encondedChar);
			// Only this envelope is written to FILENAME, the file whose age validInventoryExists
			// checks and whose text readFromFile returns.
			writeToFile(inventoryString);
		}
		catch (Exception pce)
		{
			Log.e("PROACTIVANET", getClass().getSimpleName(), pce);
			// Nada en claro ni a medio generar llega al listener
			inventoryString = "";
		}

		return inventoryString;
	}
		
	/**
	 * Turns one item into an element: attributes in index order, then, for a list, one child per
	 * entry built by recursion, otherwise the item's content as a CDATA section or as escaped
	 * text. A list's own content is not written.
	 */
	private Element serializeNode(Document doc, String xmlNamespace,InventoryItem item)
	{
		Element elem = doc.createElementNS(xmlNamespace, item.getTag());
		for (int i = 0; i<item.countAtts(); i++)
		{
			elem.setAttributeNS(xmlNamespace, item.getAttributeName(i), item.getAttributeValue(i));
		}
		
		if (item instanceof InventoryItemList)
		{
			InventoryItemList list = (InventoryItemList) item;
			for (int i = 0; i<list.count(); i++)
			{
				Element child = serializeNode(doc,xmlNamespace,list.getItem(i));
				elem.appendChild(child);
			}
		}
		else if (item.isCDATAContent())
		{
			String text = item.getmContent();

			CDATASection cdata = doc.createCDATASection(text);
			elem.appendChild(cdata);
			Log.d("PROACTIVANET", getClass().getSimpleName(), "CDATA Añadido (" + text.length() + " caracteres)");
		}
		else
		{
			elem.setTextContent(item.getmContent());
		}
		
		return elem;
	}
	
	/**
	 * Called by items as they finish. Nothing is checked until the 24th notification (init creates
	 * 25 items). After that, the inventory is built once the battery, root, accounts and packages
	 * items all report complete, and when mLog is set the log item must also be complete.
	 */
	@Override
	public boolean completed()
	{
		try
		{
			numCompleted++;

			if (numCompleted > 23)
			{
				if (mBatteryItem != null && mBatteryItem.isComplete() &&
                    mPanetItem != null && mPanetItem.isComplete() &&
                    mAccountsItem != null && mAccountsItem.isComplete() &&
                    mPackagesItem != null && mPackagesItem.isComplete())
				{
					if (mLog)
					{
						if (mLogItem != null && mLogItem.isComplete())
						{
							inventoryCompleted();
						}
					}
					else
					{
						inventoryCompleted();
					}
					// True is returned once the four required items are complete, even if the log
					// item is still pending and nothing was generated.
					return true;
				}
			}
		}
		catch (Exception E) {};
		// Reached when the threshold or the completeness test fails, and also when the check
		// threw, because the exception is swallowed.
		return false;
	}
	
	/**
	 * Even an empty string from a failed build is passed to the listener.
	 */
	protected void inventoryCompleted()
	{
		String inventory  = generateXMLInventory(CHAR_ENCODED, XML_NAMESPACE, mLog);
		mListener.inventoryCompleted(inventory);
	}
	
	/**
	 * Judges only the encoded working file by age; any exception counts as no valid file. Example:
	 * a file written 10 s ago gives elapsedSeconds 10, which is not below 0 * 3600 = 0, so it is
	 * stale.
	 */
	private boolean validInventoryExists()
	{
		boolean validInventory = false;
		try
		{
			String filePath = mContext.getFilesDir().getAbsolutePath();
			File inventoryText = new File(filePath, FILENAME);

			if (inventoryText.exists())
			{
				Date lastModDate = new Date(inventoryText.lastModified());

				long currentMillis = System.currentTimeMillis();
				long diff = currentMillis - lastModDate.getTime();
				// Integer division truncates, so 1999 ms counts as 1 s.
				long elapsedSeconds = diff / (1000);

				if (elapsedSeconds < INVENTARY_EXPIRATION_HOURS*60*60)
					validInventory = true;
			}
		}
		catch(Exception e)
		{
			Log.e("PROACTIVANET", getClass().getSimpleName(),e);
		}

		return validInventory;
	}

	/**
	 * Deletes only the encoded working file and leaves the plain copies. If no instance was ever
	 * constructed, the null context access is caught and false is returned.
	 */
	private static boolean deleteInventory()
	{
		try
		{
			String filePath = mContext.getFilesDir().getAbsolutePath();
			File inventoryText = new File(filePath, FILENAME);
			return inventoryText.delete();
		}
		catch (Exception e)
		{
			Log.e("PROACTIVANET", "Inventory", e);
			return false;
		}
	}

	private void writeToFile(String data)
	{
		writeToFile(data, FILENAME);
	}
	
	private void writeToFile(String data, String filename)
	{
		// MODE_PRIVATE replaces any existing file. Characters that ISO-8859-1 cannot hold are
		// swapped for a replacement by the writer's encoder rather than raising an error.
		try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(filename, Context.MODE_PRIVATE), CHAR_ENCODED))
		{
			outputStreamWriter.write(data);
		}
		catch (IOException e)
		{
			// The failure is only logged, so callers cannot tell that the write did not happen.
			Log.e("PROACTIVANET", getClass().getSimpleName(), e);
		}
	}
	
	/**
	 * Writes to the app cache directory, and only when WRITE_EXTERNAL_STORAGE is granted; without
	 * it nothing is written and nothing is logged.
	 */
	private void writePublicFile(String data, String filename)
	{
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			String filePath = mContext.getCacheDir().getAbsolutePath();
			Log.v("PROACTIVANET", getClass().getSimpleName(), "Public Inventory Path " + filePath);
			File textFile = new File(filePath + File.separator + filename);
			try (OutputStream out = new FileOutputStream(textFile))
			{
				out.write(data.getBytes(CHAR_ENCODED));

				out.flush();
			}
			catch (Exception e)
			{
				Log.e("PROACTIVANET", getClass().getSimpleName(), e);
			}
		}
	}

	/**
	 * Returns the encoded working file as one string, or an empty string when
	 * READ_EXTERNAL_STORAGE is not granted or any I/O step fails.
	 */
	private String readFromFile()
	{
		String result = "";

		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			try
			{
				InputStream inputStream = mContext.openFileInput(FILENAME);

				if (inputStream != null)
				{
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream, CHAR_ENCODED);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					String receiveString = "";
					StringBuilder stringBuilder = new StringBuilder();

					// readLine strips line endings, so an indented file such as "<a>\n  <b/>"
					// comes back as "<a>  <b/>".
					while ((receiveString = bufferedReader.readLine()) != null)
					{
						stringBuilder.append(receiveString); // No se añade el salto de línea
					}

					inputStream.close();
					result = stringBuilder.toString();
				}
			}
			catch (FileNotFoundException e)
			{
				Log.e("PROACTIVANET", getClass().getSimpleName(), e);
			}
			catch (IOException e)
			{
				Log.e("PROACTIVANET", getClass().getSimpleName(), e);
			}
		}
		return result;
	}
}
