/*
 * Static helpers for a payment-device manager that reads and edits XML profile documents.
 * getDocumentFromString parses the profile, and getProfileSetting turns a characteristic's parm
 * and parm-query children into a ProfileSettings. The setters and renamers then write results back
 * into that same DOM by setting value or desc attributes and renaming elements to parm-error or
 * characteristic-error, and getStringFromDocument serializes it again. Each DOM method edits the
 * Document passed in and returns it, so calls can be chained. Other helpers check firmware file
 * names, split version, date and time strings, read a serialized object from app storage and
 * sample the battery level.
 */
package com.symbol.paymentmgr;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps no state of its own; every method but getMacAddressArray is static.
 */
public class XMLParser {

	private static final String TAG = XMLParser.class.getCanonicalName();

	//Creates the Document object using DocumentBuilderFactory instance
	public static Document getDocumentFromString(String xml) throws ParserConfigurationException,
			SAXException, DOMException { 
		
		Document doc = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Turns off external general and parameter entities, so entity references are not
			// fetched from outside the string.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features and resolves no external entities
		}
	    DocumentBuilder db = dbf.newDocumentBuilder();

	    InputSource is = new InputSource();
	    is.setCharacterStream(new StringReader(xml));
	    
	    // An IOException is printed and null is returned, while a SAXException from malformed XML
	    // propagates to the caller.
	    try {
	    		doc = db.parse(is);
		} catch (IOException e) {
			e.printStackTrace();
		}  
	    
		return doc;
	}
	
	/**
	 * Walks the given child nodes in order, and only parm and parm-query elements that carry a
	 * name attribute change the result; other nodes are skipped.
	 */
	public static ProfileSettings getProfileSetting(NodeList cNodes)
	{
		String featureName = null;
		String featureAttrib = null;
		int dateTimeNode = 0;
		int invalidNode = 0;
		ProfileSettings profileSetting = new ProfileSettings();
		
		for (int j = 0; j < cNodes.getLength(); j++) {
			featureName = cNodes.item(j).getNodeName();

			// Any parm-query sets this flag, even one whose name matches no branch below.
			if (featureName.equalsIgnoreCase("parm-query"))
				profileSetting.isRequestQuery = true; 
			if (featureName.equalsIgnoreCase("parm") || featureName.equalsIgnoreCase("parm-query")) {
				
				Node nameAttrib = cNodes.item(j).getAttributes().getNamedItem("name"); 
				Node valueAttrib = cNodes.item(j).getAttributes().getNamedItem("value");
				// An absent value attribute reads as an empty value.
				String featureValue = valueAttrib == null ? "" : valueAttrib.getNodeValue();
				
				if (nameAttrib != null) {
					featureAttrib = nameAttrib.getNodeValue();
					
					// DeviceAddress is matched whether it arrives as parm or parm-query.
					if (featureAttrib.equalsIgnoreCase("DeviceAddress")) {
						
						if (!featureValue.equalsIgnoreCase("")) {
							String str = featureValue.trim();
							// Splits a pipe-separated list, so "A|B" gives numberOfDevices 2;
							// "A||B" gives 3, with an empty middle entry.
							String str_array[] = str.split("\\|");
							
							Log.d(TAG, "getEmvTags response : " + str);
							profileSetting.numberOfDevices = str_array.length;
							profileSetting.deviceAddress = new ArrayList<String>();

							for (int k = 0; k < str_array.length; k++) {
								profileSetting.deviceAddress.add(str_array[k]);
							}
						}
						else {
							profileSetting.isInputAddressEmpty = true;
						}
						
					}
					else if (featureName.equalsIgnoreCase("parm-query") && featureAttrib.equalsIgnoreCase("BatteryLevel"))
						profileSetting.isBatteryRequested = true;
					
					else if (featureName.equalsIgnoreCase("parm-query") && featureAttrib.equalsIgnoreCase("Version"))
						profileSetting.isVersionRequested = true;
					
					else if (featureName.equalsIgnoreCase("parm-query") && featureAttrib.equalsIgnoreCase("Date")) {
						profileSetting.isDateRequested = true;
						// dateTimeNode counts Date and Time nodes seen so far, so
						// dateTimeQueryFirst is set only when a Date or Time query comes before
						// any Date or Time update. A parm Date followed by a parm-query Time
						// leaves it false.
						if (dateTimeNode == 0) {
							profileSetting.dateTimeQueryFirst = true;
							dateTimeNode++;
						}
					}
					else if (featureName.equalsIgnoreCase("parm-query") && featureAttrib.equalsIgnoreCase("Time")) {
						profileSetting.isTimeRequested = true;
						if (dateTimeNode == 0) {
							profileSetting.dateTimeQueryFirst = true;
							dateTimeNode++;
						}
					}
					else if (featureAttrib.equalsIgnoreCase("Date")) {
						profileSetting.isDateUpdate = true;
						dateTimeNode++;
						profileSetting.setDateValue = featureValue;
					}
					else if (featureAttrib.equalsIgnoreCase("Time")) {
						profileSetting.isTimeUpdate = true;
						dateTimeNode++;
						profileSetting.setTimeValue = featureValue;
					}
					else if (featureAttrib.equalsIgnoreCase("DownloadType")) { 
						profileSetting.isRequestUpdate = true; 
						profileSetting.downloadType = featureValue;
					}
					else if (featureAttrib.equalsIgnoreCase("IsUpgradeOnly")) {
						profileSetting.upgradeOnlyValue = featureValue;
						// Boolean.valueOf gives true only for "true" in any case; any other text,
						// including empty, gives false.
						profileSetting.isUpgradeOnly = Boolean.valueOf(featureValue); 
					}	
					else if (featureAttrib.equalsIgnoreCase("DownloadFile")) {
						profileSetting.isRequestUpdate = true; 
						profileSetting.downloadFileName = featureValue;
					}
					else if(featureAttrib.equalsIgnoreCase("MinPaymentDeviceBatteryLevel")) {
						if(!featureValue.equalsIgnoreCase("")) {
							profileSetting.MinPaymentDeviceBatteryLevel = StringToInt(featureValue);
						}
					}
					else if(featureAttrib.equalsIgnoreCase("MinMobileDeviceBatteryLevel")) {
						if(!featureValue.equalsIgnoreCase("")) {
							profileSetting.MinMobileDeviceBatteryLevel = StringToInt(featureValue);
						}
					}
					else if(featureAttrib.equalsIgnoreCase("NumberOfRetries")) {
						// Unlike the two battery levels, this is not guarded, so an empty value
						// stores -1 from StringToInt.
						profileSetting.NumberOfRetries = StringToInt(featureValue);
					}
					else {
						// Only the first unrecognised name is kept, together with a wait time of
						// 2; later unknown names only raise the count.
						invalidNode++;
						if (invalidNode == 1) {
							profileSetting.unsupportedString = featureAttrib;
							profileSetting.posAppShutdownWaitTime = 2;
						}
					}
				}
			}
		}
		return profileSetting;
	}

	/**
	 * Deserializes one object from the app's private file storage, returning null if the file is
	 * missing (silently), unreadable or of an unknown class.
	 */
	public static Object readObjectFromFile(Context context, String filename) {
		Object object = null;
		ObjectInputStream objectIn = null;

		FileInputStream fis = null;
		try {
			fis = context.getApplicationContext().openFileInput(filename);
			objectIn = new ObjectInputStream(fis);
			object = objectIn.readObject();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {

			// Closing the ObjectInputStream also closes fis, so fis is closed directly only when
			// the ObjectInputStream constructor failed.
			if (objectIn != null) {
				try {
					objectIn.close();
				} catch (IOException e1) {

				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {

				}
			}
		}
		return object;
	}

	/**
	 * Drops the first character of the file name's second underscore part: "D180_F1.2_A3" gives
	 * "1.2".
	 */
	public static String extractVersion(String str) {

		String res = str.trim().replaceAll(".*/", "");
		String array[] = res.split("\\_");
		String value = "";
		if (array[1] != null)
			value = array[1].substring(1, array[1].length());

		return value;
	}

	/**
	 * Needs three underscore parts: a D180, PD40 or EMVP prefix, an F part with hex digits after
	 * its first dot, and a part starting with A. For "D180_F1.2A_A3", "F1.2A" splits to "F1" and
	 * "2A", both of 2A's characters are hex, and "A3" starts with A, so it is valid. No path is
	 * stripped here, unlike the extract methods.
	 */
	public static boolean validateFileName(String str) {

		boolean isValid = false;
		if (!str.equalsIgnoreCase("")) {
			String res = str.trim();
			String array[] = res.split("\\_");
			// More than two underscores fails at once, and fewer than two fails at the A-part
			// check below.
			if (array.length <= 3 && (array[0].equalsIgnoreCase("D180") || array[0].equalsIgnoreCase("PD40") || array[0].equalsIgnoreCase("EMVP"))) {
				if (array.length > 1 && array[1].length() > 0) {
					String firmwarePart = array[1];
					if (firmwarePart.charAt(0) == 'F') {
						String firmware[] = firmwarePart.trim().split("\\.");
						if (firmware.length > 1) {
							// every character of the firmware part after the dot must be hexadecimal
							for (int i = 0; i < firmware[1].length(); i++) {
								// Returns false at the first non-hex character; only the text
								// between the first and second dot is checked.
								if (!isHexDigit(firmware[1].charAt(i))) {
									return isValid;
								}
							}
							// Only the first character of the third part is tested, so "A1.30.bin"
							// passes.
							if (array.length > 2 && array[2].length() > 0 && array[2].charAt(0) == 'A') {
								isValid = true;
							}
						}
					}
				}
			}
		}
		return isValid;
	}

	/**
	 * The file name's third part after its first character, up to its extension:
	 * "PD40_F1.2_A1.30.bin" gives "1.30".
	 */
	public static String extractAppVersion(String str) {

		String res = str.trim().replaceAll(".*/", "");
		String array[] = res.split("\\_");
		String value = "";
		// The regex cuts from the first character that is neither a digit nor a dot, together with
		// one dot just before it, so "A2.0-beta" becomes "2.0-beta" and then "2.0".
		if (array[1] != null && array[2] != null)
			value = array[2].substring(1).replaceAll("\\.?[^0-9.].*", "");
		Log.d(TAG, "Final extractAppVersion " + value);
		return value;
	}

	public String[] getMacAddressArray(String str) {

		// Splits the same pipe-separated format that getProfileSetting reads for DeviceAddress.
		String array[] = str.trim().split("\\|");
		return array;
	}
	
	/**
	 * Keeps only the text before the first dot, so "85.9" gives 85; an empty string gives -1.
	 */
	private static int StringToInt(String value) {
		
		if(!value.equalsIgnoreCase("")) {
			String array[] = value.split("\\.");
			try {
				return Integer.valueOf(array[0]);
			}
			catch (NumberFormatException e) {
			    e.getMessage();
			} 
			// Reached when the integer part does not parse, e.g. "abc", or ".5", whose part before
			// the dot is empty; both give 200.
			return 200;
		}
		else
			return -1;
	}

	/**
	 * Counts colon-separated groups only: "AA:BB:CC:DD:EE:FF" gives 6 and passes, whatever the
	 * groups contain.
	 */
	public static boolean isValidMac(String macAddress) {
		String array[] = macAddress.split(":");
		return (array.length >= 6);
	}

	public static float getBatteryLevel(Context context) {

		// With a null receiver, registerReceiver registers nothing and returns the last sticky
		// battery-changed intent.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level == -1 || scale == -1) {
			return 50.0f;
		}
		// Level 45 on scale 100 gives 45.0; if either extra is missing, 50.0 is returned instead.
		return ((float) level / (float) scale) * 100.0f;
	}

	public static String getStringFromDocument(Document doc) {
		
		String msg = null;

		DOMSource domSource = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tf = TransformerFactory.newInstance();

		try {
			Transformer transformer;
			// A transformer made without a stylesheet copies the DOM as-is, and on failure the
			// method returns null.
			transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			msg = writer.toString();

		} catch (TransformerException ex) {
			ex.printStackTrace();
		}

		return msg;
	}

	public static Document renameCharacterNode(Document doc) {

		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		Object result = null;
		XPathExpression expression;
		try {
			// Selects each characteristic that has any attribute whose name starts with "desc";
			// the trailing /.. steps from the attribute back to its element. A desc set by
			// setCharacterAttrib therefore makes that characteristic match.
			expression = xpath
					.compile("//characteristic/@*[starts-with(name(.), 'desc')]/..");
			if (expression != null)
				result = expression.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		NodeList nodes = null;
		if (result != null) {
			nodes = (NodeList) result;
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			doc.renameNode(nodes.item(i), null, "characteristic-error");
		}
		return doc;
	}

	/**
	 * Unlike the 0-based methods, j here is a 1-based index into every parm-query with that name
	 * in the whole document. An unknown queryParm, or a j out of range where item returns null,
	 * leaves the document unchanged.
	 */
	public static Document setAttrib(Document doc, String queryParm,
			String value, int j) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		Object result = null;
		XPathExpression expression = null;
		try {
			if (queryParm.equalsIgnoreCase("BatteryLevel")) {

				expression = xpath
						.compile("//parm-query[@name=\"BatteryLevel\"]");

			} else if (queryParm.equalsIgnoreCase("Version")) {

				expression = xpath.compile("//parm-query[@name=\"Version\"]");

			} else if (queryParm.equalsIgnoreCase("Date")) {

				expression = xpath.compile("//parm-query[@name=\"Date\"]");

			} else if (queryParm.equalsIgnoreCase("Time")) {

				expression = xpath.compile("//parm-query[@name=\"Time\"]");

			}
			if (expression != null)
				result = expression.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		NodeList nodes = null;
		Element el = null;
		if (result != null) {
			nodes = (NodeList) result;
			el = (Element) nodes.item(j - 1);
		}
		if (el != null) {
			el.setAttribute("value", value);
		}

		return doc;
	}

	public static Document setCharacterAttrib(Document doc, String value, int j) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		Object result = null;
		XPathExpression expression = null;
		try {

			expression = xpath
					.compile("//characteristic[@type=\"PaymentMgr\"]");

			result = expression.evaluate(doc, XPathConstants.NODESET);

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		NodeList nodes = null;
		if (result != null) {
			nodes = (NodeList) result;
			// Unlike setAttrib, j is 0-based here and in setParmError, setParmQueryError,
			// renameParm and setNodeValue, where it picks the characteristic to search.
			for (int i = 0; i < nodes.getLength(); i++) {
				Element el = (Element) nodes.item(i);
				if (el != null && i == j) {
					el.setAttribute("desc", value);
				}
			}
		}

		return doc;
	}

	/**
	 * The desc is set while the element is still named parm, because renameParm and this path
	 * match only "parm"; the same first match is then renamed to parm-error.
	 */
	public static Document setParmError(Document doc, String parmName,
			String value, int j) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		Object result = null;
		try {
			XPathExpression expression = xpath.compile(parmPath("parm", parmName, j));
			result = expression.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		NodeList nodes = null;
		if (result != null)
			nodes = (NodeList) result;
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element el = (Element) nodes.item(i);
				if (i == 0 && el != null) {
					el.setAttribute("desc", value);
				}
			}
		}
		return renameParm(doc, parmName, j);

	}

	public static Document setParmQueryError(Document doc, String parmName,
			String value, int j) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		Object result = null;
		try {
			// The desc is set and the element renamed in one step, and only the first match in the
			// chosen characteristic is changed.
			XPathExpression expression = xpath.compile(parmPath("parm-query", parmName, j));
			result = expression.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		NodeList nodes = null;
		if (result != null)
			nodes = (NodeList) result;
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element el = (Element) nodes.item(i);
				if (i == 0 && el != null) {
					el.setAttribute("desc", value);
					doc.renameNode(el, null, "parm-error");
				}
			}
		}
		return doc;

	}

	/**
	 * Only the first match is renamed; later parm elements with the same name in that
	 * characteristic keep their name.
	 */
	public static Document renameParm(Document doc, String parmName, int j) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		Object result = null;
		XPathExpression expression;
		try {
			expression = xpath.compile(parmPath("parm", parmName, j));
			result = expression.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		if (result != null) {
			NodeList nodes = (NodeList) result;
			for (int i = 0; i < nodes.getLength(); i++) {
				if (i == 0)
					doc.renameNode(nodes.item(i), null, "parm-error");
			}
		}
		return doc;
	}

	/**
	 * Unlike the indexed methods, this searches the whole document and renames every parm-query
	 * with this name to parm.
	 */
	public static Document renameParmQuery(Document doc, String str) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		Object result = null;
		XPathExpression expression;
		try {
			expression = xpath.compile("//parm-query[@name=\"" + str + "\"]");
			result = expression.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		if (result != null) {
			NodeList nodes = (NodeList) result;
			for (int i = 0; i < nodes.getLength(); i++) {
				doc.renameNode(nodes.item(i), null, "parm");
			}
		}
		return doc;
	}

	/**
	 * The elements of this name in the j-th PaymentMgr characteristic, counted from 0, so that an
	 * element renamed in an earlier characteristic does not move the index.
	 */
	private static String parmPath(String element, String name, int j) {
		// For element "parm", name "Date" and j 0 this gives
		// (//characteristic[@type="PaymentMgr"])[1]/parm[@name="Date"]. The parentheses make [1]
		// count across the whole document instead of among siblings.
		return "(//characteristic[@type=\"PaymentMgr\"])[" + (j + 1) + "]/" + element + "[@name=\"" + name + "\"]";
	}

	private static boolean isHexDigit(char ch) {
		// Accepts digits and a-f in either case; Character.isDigit also accepts non-ASCII Unicode
		// digits.
		return Character.isDigit(ch)
				|| (Character.toUpperCase(ch) >= 'A' && Character.toUpperCase(ch) <= 'F');
	}

	/**
	 * Splits on a space, e.g. "yyyy-MM-dd HH:mm:ss" gives the date part, or on a T when there is
	 * no space, as in "yyyy-MM-ddTHH:mm:ss".
	 */
	public static String extractDate(String str) {

		String res = str.trim();
		// Two spaces in a row give an empty middle element, so extractTime would then return "".
		String array[] = res.split("\\ ");
		if (array.length <= 1) {
			array = res.split("T");
		}
		return array[0];
	}

	public static String extractTime(String str) {

		String res = str.trim();
		String array[] = res.split("\\ ");
		if (array.length <= 1) {
			array = res.split("T");
		}
		// With no space and no T, the array has a single element and this throws
		// ArrayIndexOutOfBoundsException.
		return array[1];
	}

	public static boolean isValidDate(String inDate) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		// With lenient off, out-of-range fields such as month 13 are rejected rather than rolled
		// over. parse(String) stops after the pattern, so trailing text after a valid date still
		// passes.
		dateFormat.setLenient(false);
		try {
			dateFormat.parse(inDate.trim());
		} catch (ParseException pe) {
			return false;
		}
		return true;
	}

	public static boolean isValidTime(String inTime) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss",
				Locale.US);
		// Non-lenient HH takes 00 to 23, so "24:00:00" is rejected.
		dateFormat.setLenient(false);
		try {
			dateFormat.parse(inTime.trim());
		} catch (ParseException pe) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the value on the first parm with this name in the j-th characteristic; once renameParm
	 * has turned it into parm-error, it no longer matches and nothing changes.
	 */
	public static Document setNodeValue(Document doc, String str, String value,
			int j) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		Object result = null;
		try {
			XPathExpression expression = xpath.compile(parmPath("parm", str, j));
			result = expression.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		NodeList nodes = null;
		if (result != null)
			nodes = (NodeList) result;
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element el = (Element) nodes.item(i);
				if (i == 0 && el != null) {
					el.setAttribute("value", value);
				}
			}
		}
		return doc;
	}

}
