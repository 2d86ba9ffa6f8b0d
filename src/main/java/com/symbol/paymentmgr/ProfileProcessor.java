/*
 * Takes an XML provisioning document and runs its PaymentMgr queries and updates against each
 * listed Bluetooth payment device through the EMDK payment API. It returns the same document with
 * the results written into it. processXML admits one document at a time through a static busy
 * flag. It waits in initializePaymentManager for onOpened to supply a PaymentManager and the
 * paired PD40 list, then calls handleDownload once per device address of each characteristic
 * element. handleDownload and the callbacks onData and onOpened meet on asyncLock: the worker
 * calls enable or downloadFile and waits, and the callback stores paymentResult and notifies.
 * Per-device status, battery, version, date and time collect in shared StringBuffers separated by
 * "|", are written into the document by updateNode_ResultStatus, and are cleared before the next
 * element.
 */
package com.symbol.paymentmgr;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.payment.BatteryData;
import com.symbol.emdk.payment.DeviceInfo;
import com.symbol.emdk.payment.PaymentData;
import com.symbol.emdk.payment.PaymentDevice;
import com.symbol.emdk.payment.PaymentException;
import com.symbol.emdk.payment.PaymentManager;
import com.symbol.emdk.payment.PaymentResults;

import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProfileProcessor extends IPaymentManager.Stub implements EMDKManager.EMDKListener, PaymentDevice.DataListener {

	/**
	 * Separates the entries of successive devices in the per-device buffers; checkForAllSuccess
	 * escapes it before splitting because | is a regular-expression metacharacter.
	 */
	static final String DELIMITER = "|" ;
	/**
	 * Static, so the busy state is shared by every instance. It is checked and set in one step when
	 * a profile arrives, and cleared wherever processXML answers it, and in onClosed.
	 */
	private static volatile boolean isProfileProcessing = false;
	private Context context = null;
	private PaymentMgrService paymentService = null;
	/**
	 * Set true by onData for any ENABLE callback, whatever its result, and cleared by
	 * handleDownload when the final enable result is not SUCCESS or enable throws; handleDownload
	 * talks to the device only while it is true.
	 */
	private boolean isEnabled = false;
	private EMDKManager emdkManager = null;
	/**
	 * Null until onOpened fills it, and set back to null whenever the EMDK manager is released;
	 * processXML uses that null, together with a non-null pairedDeviceList, to ask for a new
	 * manager.
	 */
	PaymentManager paymentManager = null;

	/**
	 * These buffers gather one value per device for the characteristic element being handled, with
	 * DELIMITER between devices; processXML and handleDownload append to them,
	 * updateNode_ResultStatus reads them, and processXML empties them before the next element.
	 */
	public  StringBuffer batteryLevel = new StringBuffer();
	public  StringBuffer version = new StringBuffer();
	public  StringBuffer time = new StringBuffer();
	public  StringBuffer date = new StringBuffer();
	public StringBuffer multiDescription = new StringBuffer() ;
	public StringBuffer deviceAddress = new StringBuffer();
	/**
	 * Count the PaymentMgr elements of the current document that query each value; they grow
	 * across elements, are passed to XMLParser.setAttrib, and are reset only after the whole
	 * document.
	 */
	public int noOfBatteryQueries = 0;
	public int noOfVersionQueries = 0;
	public int noOfDateQueries = 0;
	public int noOfTimeQueries = 0;

	/**
	 * Last result reported by onData or taken from a PaymentException; handleDownload reads it
	 * after each wait, so it keeps the previous device's value until a new result replaces it.
	 */
	PaymentResults paymentResult = PaymentResults.FAILURE;

	/**
	 * Monitor shared by handleDownload, initializePaymentManager, onData and onOpened: the workers
	 * wait on it, and the callbacks store their result and call notifyAll while holding it.
	 */
	Object asyncLock = new Object();

	/**
	 * Milliseconds initializePaymentManager waits for onOpened.
	 */
	final int TIMEOUT = 5000;
	/**
	 * Device selected by the current handleDownload call; initProfileXmlParams reads its device
	 * info.
	 */
	private PaymentDevice paymentDevice =null;
	/**
	 * Paired PD40 devices; null until initializePaymentManager gets a list, so a SUCCESS from that
	 * method means it is non-null.
	 */
	ArrayList<DeviceInfo> pairedDeviceList = null;
	/**
	 * One shared helper that builds and prefixes the error responses; the syntax-error paths also
	 * store the parser message in it through setValue.
	 */
	PmtSvcResults responseXml = new PmtSvcResults();

	private static final String TAG = ProfileProcessor.class.getCanonicalName();
	
	/**
	 * Registers no EMDK listener and leaves context null, so nothing here leads to onOpened.
	 */
	ProfileProcessor(){

	}
	/**
	 * Registers this object as the EMDK listener; the manager arrives later through onOpened, and
	 * a non-SUCCESS status here is thrown as a plain Exception.
	 */
	public ProfileProcessor(Context context,PaymentMgrService paymentService) throws Exception {
		this.context = context;
		this.paymentService = paymentService;
		// Get the EMDKManager object
		EMDKResults results = EMDKManager.getEMDKManager(context, this);
		if (results.statusCode == EMDKResults.STATUS_CODE.SUCCESS) {
			Log.d(TAG, "EMDK SUCCESS");
		} else {
			throw new Exception("EMDK Manager Error");
		}

	}
	
	/**
	 * 
	 * Main method which will process configurable xml
	 */

	@Override
	public String processXML(String profileXml) throws RemoteException {

		// Every return path after the busy flag is claimed clears it first; only the BUSY branch
		// leaves it alone.
		String responseString = "";

		Log.d("ProfileProcessor", "createProfile - profileName=" + profileXml);

		PmtSvcResults response = new PmtSvcResults();
		boolean isBusy;
		synchronized (ProfileProcessor.class) {
			isBusy = isProfileProcessing;
			isProfileProcessing = true;
		}
		// A document arriving while another is in progress gets BUSY at once and leaves the flag
		// set, since the running call still owns it.
		if (isBusy) {	
			response = new PmtSvcResults(PmtSvcResults.STATUS_CODE.BUSY) ;
			responseString = responseXml.preFixErrorCode(response.statusCode ,responseXml.createResponseXML(response.statusCode));
		} else {
			Log.d(TAG, "OutsideIsConnected" + isProfileProcessing);


			// A null or zero-length document is answered with EMPTY_PROFILE_XML before any parsing
			// or EMDK call.
			if (profileXml != null && !profileXml.equalsIgnoreCase("")) {

				Document doc = null;

				try {
					// Each of the three parse failures clears the busy flag and returns
					// XML_SYNTAX_ERROR, with the parser message stored in responseXml.
					doc = XMLParser.getDocumentFromString(profileXml);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					responseXml.setValue(PmtSvcResults.STATUS_CODE.XML_SYNTAX_ERROR.getValue() , e.getMessage());
					responseString = responseXml.preFixErrorCode(PmtSvcResults.STATUS_CODE.XML_SYNTAX_ERROR, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.XML_SYNTAX_ERROR));
					isProfileProcessing = false;
					return responseString;
				} catch (SAXException e) {
					e.printStackTrace();
					responseXml.setValue(PmtSvcResults.STATUS_CODE.XML_SYNTAX_ERROR.getValue() , e.getMessage());
					responseString = responseXml.preFixErrorCode(PmtSvcResults.STATUS_CODE.XML_SYNTAX_ERROR, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.XML_SYNTAX_ERROR));
					isProfileProcessing = false;
					return responseString;
				} catch (DOMException e) {
					e.printStackTrace();
					responseXml.setValue(PmtSvcResults.STATUS_CODE.XML_SYNTAX_ERROR.getValue() , e.getMessage());
					responseString = responseXml.preFixErrorCode(PmtSvcResults.STATUS_CODE.XML_SYNTAX_ERROR, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.XML_SYNTAX_ERROR));
					isProfileProcessing = false;
					return responseString;
				}

				// A manager released after an earlier document is opened again.
				if (paymentManager == null && pairedDeviceList != null)
					EMDKManager.getEMDKManager(context, this);
				// Blocks for up to TIMEOUT ms waiting on onOpened; it succeeds only with a payment
				// manager and a non-null paired list, which the loop below relies on.
				PmtSvcResults initResponse = initializePaymentManager();
				if (initResponse.statusCode	!= PmtSvcResults.STATUS_CODE.SUCCESS) {
					isProfileProcessing = false;
					responseString = responseXml.preFixErrorCode(initResponse.statusCode ,responseXml.createResponseXML(initResponse.statusCode)) ;
				} else {
					if (doc != null) {
						String chartype = "";
						// Both branches of the test below return, so only the first top-level node
						// is ever examined: it must be wap-provisioningdoc, or the whole document
						// is INVALID_PROFILE_XML.
						NodeList profileChildNodes = doc.getChildNodes();

						for (int i = 0; i < profileChildNodes.getLength(); i++) {
							String reqNode =profileChildNodes.item(i).getNodeName() ;
							Log.d(TAG, profileChildNodes.item(i).getNodeName());
							if (reqNode.equalsIgnoreCase("wap-provisioningdoc")) {
								NodeList profileChildElements = profileChildNodes.item(i).getChildNodes();
								NodeList replaceNode= doc.getElementsByTagName("characteristic");

								// Each child of the root must be a characteristic or
								// characteristic-query of type PaymentMgr; the first that is not
								// ends the call with INVALID_PROFILE_XML, and results already
								// written for earlier elements are not returned.
								for (int cElements = 0; cElements < profileChildElements.getLength(); cElements++) {
									Node profileRequestNode = profileChildElements.item(cElements);
									String profileElement = profileRequestNode.getNodeName();

									// chartype is not reset per element, so an element without a
									// type attribute keeps the type of the element before it. A
									// node with no attributes, such as white space, is no element
									// and ends the document as invalid below.
									Node attrObj = profileRequestNode.getAttributes() == null ? null : profileRequestNode.getAttributes().getNamedItem("type");
									if (attrObj!=null)
										chartype = attrObj.getNodeValue();

									if ((profileElement
											.equalsIgnoreCase("characteristic")
											||profileElement
											.equalsIgnoreCase("characteristic-query"))
											&& chartype
											.equalsIgnoreCase("PaymentMgr")) {
										NodeList innerNodes = profileChildElements.item(cElements).getChildNodes();
										ProfileSettings settings = XMLParser.getProfileSetting(innerNodes);
										// With no address given, every paired device is used,
										// named by its friendly name, and numberOfDevices is set
										// to match.
										if(settings.deviceAddress == null){
											settings.deviceAddress= new ArrayList<String>() ;
											for(DeviceInfo device : pairedDeviceList){
												settings.deviceAddress.add(device.getFriendlyName());
											}
											settings.numberOfDevices =  pairedDeviceList.size();
										}
										// response ends up as the last device's result, as the
										// Bluetooth or pairing status when nothing is paired, or
										// as null when the address list is empty;
										// updateNode_ResultStatus chooses its branch from it.
										response = null;
										// iteration counts down from numberOfDevices so that a
										// delimiter follows every device but the last; with three
										// devices it goes 3, 2, 1, giving a|b|c in each buffer.
										int iteration = settings.numberOfDevices;
										// With nothing paired, the element gets one status,
										// BLUETOOTH_OFF if the adapter is off and otherwise
										// REMOTE_DEVICE_NOT_PAIRED, and handleDownload is not
										// called.
										if(pairedDeviceList.size() == 0)
										{
											boolean isBluetoothOn = checkBluetoothOnOff();
											if(!isBluetoothOn)
												response = new PmtSvcResults(PmtSvcResults.STATUS_CODE.BLUETOOTH_OFF) ;
											else
												response = new PmtSvcResults(PmtSvcResults.STATUS_CODE.REMOTE_DEVICE_NOT_PAIRED) ;
											multiDescription.append(response.statusCode+":"+response.createResponseXML(response.statusCode));
										}
										// The counters must be raised before
										// updateNode_ResultStatus runs for this element, since it
										// passes them to setAttrib.
										updateNoOfQueries(settings);
										if(pairedDeviceList.size() != 0){
											for(String macAddress : settings.deviceAddress){
												// On its early returns handleDownload appends
												// nothing to the battery, version, date and time
												// buffers, but the delimiter below is still added,
												// so that device keeps an empty slot: a failed first
												// device and a second reporting 80 give |80.
												response = handleDownload(settings,macAddress , iteration);
												multiDescription.append(response.statusCode+":"+response.createResponseXML(response.statusCode));
												deviceAddress.append(macAddress);
												if(iteration >1 )
												{		multiDescription.append(DELIMITER) ;	
												deviceAddress.append(DELIMITER);
												batteryLevel.append(DELIMITER);
												version.append(DELIMITER);
												date.append(DELIMITER);
												time.append(DELIMITER);
												}
												iteration--;
											}
										}
										// The element's index among the root's children is passed
										// as the node level, and the buffers are emptied only
										// after they have been written into the document.
										doc = updateNode_ResultStatus(doc, replaceNode, cElements, settings, response);
										batteryLevel.delete(0, batteryLevel.length()) ;
										version.delete(0, version.length()) ;
										multiDescription.delete(0, multiDescription.length()) ;
										deviceAddress.delete(0, deviceAddress.length()) ;
										date.delete(0, date.length()) ;
										time.delete(0, time.length()) ;
									} else {
										isProfileProcessing = false;
										response =new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_PROFILE_XML);
										responseString = responseXml. preFixErrorCode(response.statusCode , responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_PROFILE_XML));
										return responseString ;
									}
								} // for loop profile Elements
								// Renaming runs once, after every element has been answered.
								doc= XMLParser.renameCharacterNode(doc);
								doc =XMLParser.renameParmQuery(doc, "BatteryLevel");
								doc =XMLParser.renameParmQuery(doc, "Version");
								doc =XMLParser.renameParmQuery(doc, "Date");
                                doc =XMLParser.renameParmQuery(doc, "Time");
								// The query counters reset here, so the next document counts its
								// queries from zero.
								isProfileProcessing = false;
								noOfBatteryQueries = 0 ;
								noOfVersionQueries = 0 ;
								noOfDateQueries= 0 ;
								noOfTimeQueries = 0 ;

								// The EMDK manager is released after every processed document, and its
								// payment manager with it.
								if (emdkManager != null) {
									emdkManager.release();
									paymentManager = null;
								}

								responseString = XMLParser.getStringFromDocument(doc);

								return responseString ;

							} else {
								isProfileProcessing = false;
								response = new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_PROFILE_XML) ;		
								responseString = responseXml. preFixErrorCode(response.statusCode , responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_PROFILE_XML));	
								return responseString ;
							}
						} // end for loop
					}
					// Reached only when doc is null or has no child nodes, because every branch
					// inside the loop returns; the caller then gets an empty string.
					isEnabled = false;
					isProfileProcessing = false;
				} // If initResponse
			} else {

				Log.d(TAG, "profileXml = null");		
				isProfileProcessing = false;
				response = new PmtSvcResults(PmtSvcResults.STATUS_CODE.EMPTY_PROFILE_XML); 
				responseString= responseXml. preFixErrorCode(response.statusCode , responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.EMPTY_PROFILE_XML)); 
			}
		}
		return responseString;
	}

	/**
	 * This method increments query count for each query parameter.
	 * @param node : ProfileSettings
	 */
	private void updateNoOfQueries(ProfileSettings node) {

		if(node.isBatteryRequested)
			noOfBatteryQueries++;
		if(node.isVersionRequested)
			noOfVersionQueries++;
		if(node.isDateRequested)
			noOfDateQueries++;
		if(node.isTimeRequested)
			noOfTimeQueries++;
	}

	/**
	 * This method returns doc that consist of result status node value after setting the result. 
	 * @param doc : Document
	 * @param node : NodeList
	 * @param nodeLevel : int
	 * @param settings : ProfileSettings
	 * @param responseSvc : PmtSvcResults
	 * @return Document
	 */
	private Document updateNode_ResultStatus(Document doc, NodeList node ,int nodeLevel, ProfileSettings settings, PmtSvcResults responseSvc) {
		// Only the next line depends on isInputAddressEmpty; the result block after it runs in
		// every case.
		if(settings.isInputAddressEmpty)
			doc = XMLParser.setNodeValue(doc, "DeviceAddress", deviceAddress.toString(), nodeLevel);  // for attaching address to profile xml
		
			// response is the last device's result, so a run whose last device succeeded takes
			// this branch even when an earlier one failed; with more than one device, the status
			// list is then written only if some entry is not SUCCESS:SUCCESS.
			if(responseSvc == null || responseSvc.statusCode	== PmtSvcResults.STATUS_CODE.SUCCESS)
			{
				if(settings.numberOfDevices > 1  && !checkForAllSuccess( multiDescription))
					doc = XMLParser.setCharacterAttrib(doc, multiDescription.toString(), nodeLevel);	
				
				if(settings.isBatteryRequested) // if query is present set only battery value and no error string 
					doc = XMLParser.setAttrib(doc, "BatteryLevel", batteryLevel.toString(), noOfBatteryQueries);
				if(settings.isVersionRequested)
					doc = XMLParser.setAttrib(doc, "Version", version.toString(), noOfVersionQueries);
				if(settings.isDateRequested)
					doc = XMLParser.setAttrib(doc, "Date", date.toString(), noOfDateQueries);
				if(settings.isTimeRequested)
					doc = XMLParser.setAttrib(doc, "Time", time.toString(), noOfTimeQueries);
			
			} 
			else { // set generic error string 
				// On failure the status list is always written, and the failing parameter is named
				// from the last result: parmCode for INVALID_VALUE, or the settings'
				// unsupportedString for FEATURE_NOT_SUPPORTED.
				doc = XMLParser.setCharacterAttrib(doc, multiDescription.toString(), nodeLevel);
				
					if(responseSvc.parmCode !=null && responseSvc.statusCode == PmtSvcResults.STATUS_CODE.INVALID_VALUE )
						doc = XMLParser.setParmError(doc ,responseSvc.parmCode.toString() ,  responseSvc.statusCode +":"+responseSvc.parmMessage, nodeLevel);	
					if(responseSvc.statusCode == PmtSvcResults.STATUS_CODE.FEATURE_NOT_SUPPORTED )
					{
						doc = XMLParser.setParmError(doc ,settings.unsupportedString ,  responseSvc.statusCode +":"+responseSvc.parmMessage, nodeLevel);
						doc = XMLParser.setParmQueryError(doc ,settings.unsupportedString ,  responseSvc.statusCode +":"+responseSvc.parmMessage, nodeLevel);
					
					}
				
					// Requested values are written on both branches, so a partial failure still
					// returns the values of the devices that succeeded.
					if(settings.isBatteryRequested) //always pass the battery string
					doc = XMLParser.setAttrib(doc, "BatteryLevel", batteryLevel.toString(), noOfBatteryQueries);
				if(settings.isVersionRequested)
					doc = XMLParser.setAttrib(doc, "Version", version.toString(), noOfVersionQueries);
				if(settings.isDateRequested)
					doc = XMLParser.setAttrib(doc, "Date", date.toString(), noOfDateQueries);
				if(settings.isTimeRequested)
					doc = XMLParser.setAttrib(doc, "Time", time.toString(), noOfTimeQueries);
			}
		
		return doc ;
	}

	/**
	 * This method will check for all success return code in statusCode.
	 * @param statusCode : StringBuffer
	 * @return true if every entry is SUCCESS:SUCCESS
	 */
	private boolean checkForAllSuccess(StringBuffer statusCode) {
		// Entries have the form status:description as built in processXML; with two devices,
		// SUCCESS:SUCCESS|SUCCESS:SUCCESS gives true and any other entry gives false. An empty
		// buffer splits into one empty entry and so gives false.
		String desc = statusCode.toString().trim() ;
		String[] desArr = desc.split("\\"+DELIMITER);
		for(int i =0 ;i<desArr.length;i++){
			if(!desArr[i].equalsIgnoreCase("SUCCESS:SUCCESS"))
				return false ;
		}
		return true ;
	}
	
	
	/**
	 * 
	 * This method will process payment device with the passed set of command
	 * based on the command
	 * 
	 */
	PmtSvcResults handleDownload(ProfileSettings settings , String macAddress, int index) {

		// Collects the battery level, versions and download settings of this one device.
		SvcResponseData data = new SvcResponseData();

		PaymentResults results = null;

		PmtSvcResults returnValue = null;
		PmtSvcResults.STATUS_CODE statusCode = null;

		int noRetries = settings.NumberOfRetries;
		
		// The whole call holds asyncLock; each wait below releases it so that onData can deliver a
		// result and notify.
		synchronized (asyncLock) {
			
			try {
				if(!pairedDeviceList.isEmpty())
				{
                    // A valid MAC address is looked up as an address; anything else is passed as a
                    // Bluetooth friendly name, which is what processXML supplies when the profile
                    // gives no address.
                    if(XMLParser.isValidMac(macAddress)){
						paymentDevice = paymentManager.getDevice(macAddress ,true);
					}
					else {
						paymentDevice = paymentManager.getDevice(macAddress ,false); //passes the bluetooth friendly name.
                      }
				}
				data.macAddress = macAddress ;

				// An unknown device returns at once, before a listener is added, so there is
				// nothing to remove.
				if (paymentDevice == null) {
					returnValue = new PmtSvcResults(PmtSvcResults.STATUS_CODE.REMOTE_DEVICE_NOT_PAIRED);
					return returnValue ;
				}
	 
				paymentDevice.addDataListener(this);

				// Each pass enables the device and waits for onData. With NumberOfRetries 2 and a
				// CONNECTION_ERROR every time, noRetries goes 2, 1, 0 and the device is enabled
				// three times; with 0 it is enabled once. A pass that still has retries left also
				// waits up to 500 ms before the result is checked.
				do {
					if (paymentDevice != null) {
						paymentDevice.enable();
					}

					asyncLock.wait();

					if(noRetries == 0)
						break;

					noRetries--;
					asyncLock.wait(500);

				} while (paymentResult == PaymentResults.CONNECTION_ERROR);
				
				// onData sets isEnabled for any ENABLE callback, so this line is what keeps a
				// failed final result from being treated as connected.
				if (paymentResult != PaymentResults.SUCCESS) {
					isEnabled = false;
				}
			} catch (InterruptedException e) {
				e.getMessage();
			} catch (PaymentException e) {
				// A failed enable must not leave the earlier device's result and flag in place.
				paymentResult = e.getResult();
				isEnabled = false;
			}


			// Battery, date and time, validation and download run only on a connected device;
			// otherwise control falls through to map whatever paymentResult holds.
			if (isEnabled) {

				Log.d(TAG, "Proceed to get battery level and version");
				BatteryData batteryData = paymentDevice.getBatteryLevel();

				// On a failed read, data.batteryLevel keeps its initial value.
				if (batteryData.getResult() == PaymentResults.SUCCESS) { //validate

					data.batteryLevel = batteryData.getValue();
				}
				try{
					// dateTimeQueryFirst decides whether the reported date and time are read
					// before or after an update below. The device string is split into date and
					// time on a space, or on a T.
					if(settings.dateTimeQueryFirst &&  settings.isDateRequested  )
					{
						String currentDateTime = paymentDevice.getDateTime();
						String date  = XMLParser.extractDate(currentDateTime);
						settings.date = date ;

					}
					if(settings.dateTimeQueryFirst &&  settings.isTimeRequested )
					{
						String currentDateTime =  paymentDevice.getDateTime();
						String time  = XMLParser.extractTime(currentDateTime);
						settings.time = time ;
					}

					////////date and time updated in case of upadate.
					if(settings.isDateUpdate && settings.isTimeUpdate )
					{
						// When both values are given they are joined with a space; when only one
						// is given, the other half is taken from the device's current clock, so it
						// stays unchanged.
						paymentDevice.setDateTime(settings.setDateValue+" "+settings.setTimeValue);  // Setting date time into device
					}
					else if(settings.isDateUpdate && !settings.isTimeUpdate)
					{
						String currentDateTime =  paymentDevice.getDateTime();  // returns mm/dd/yyyy hh:mm::s
						paymentDevice.setDateTime(settings.setDateValue+" "+XMLParser.extractTime(currentDateTime));  // Setting date time into device
					}
					else if(settings.isTimeUpdate  && !settings.isDateUpdate)
					{
						String currentDateTime =  paymentDevice.getDateTime();  // returns mm/dd/yyyy hh:mm::s
						paymentDevice.setDateTime( XMLParser.extractDate(currentDateTime)+" "+settings.setTimeValue);  // Setting date time into device
					}

					if(!settings.dateTimeQueryFirst &&  settings.isDateRequested )
					{
						String currentDateTime = paymentDevice.getDateTime();
						String date  = XMLParser.extractDate(currentDateTime);
						settings.date = date ;

					}
					if(!settings.dateTimeQueryFirst &&  settings.isTimeRequested )
					{
						String currentDateTime =  paymentDevice.getDateTime();
						String time  = XMLParser.extractTime(currentDateTime);
						settings.time = time ;
					}
				} catch (PaymentException e)
				{
					// A failure here only records the result; the remaining steps still run, and
					// the result is mapped at the end unless a later callback replaces it.
					paymentResult = e.getResult();
				}


				initProfileXmlParams(settings, data);

						// Queries without updates are checked only for unsupported or malformed
						// parameters; a failure disables the device, removes the listener and
						// returns before any values are appended.
						if(!settings.isRequestUpdate)
					{
							returnValue = validateUnsupportedParams(settings);
						if(returnValue.statusCode != PmtSvcResults.STATUS_CODE.SUCCESS) {
							try {
								paymentDevice.disable();
								paymentDevice.removeDataListener(this);
							} catch (PaymentException e) {
								e.printStackTrace();
							}
							return returnValue ;

						}
					}

						if(settings.isRequestUpdate )
					{
						// Update requests are fully validated, including battery levels and
						// version order, before any file is sent.
						returnValue = validateInputXml(settings, data);


						if(returnValue.statusCode != PmtSvcResults.STATUS_CODE.SUCCESS) {				
							try {
								paymentDevice.disable();
								paymentDevice.removeDataListener(this);
							} catch (PaymentException e) {
								e.printStackTrace();
							}		
							return returnValue ;
						}
						// validateInputXml has already rejected any other type, so one of the two
						// branches runs and results is set.
						PaymentDevice.DownloadType fileType; // Checks for Emv parm or Firmware download.
						// Case is ignored, as in validateInputXml.
						if (settings.downloadType.equalsIgnoreCase("FIRMWARE")) {
							fileType = PaymentDevice.DownloadType.FIRMWARE;
							results = paymentDevice.downloadFile(fileType,data.downloadFile);
						} else if (settings.downloadType.equalsIgnoreCase("EMVPARAM")) {
							fileType = PaymentDevice.DownloadType.EMVPARAM;
							results = paymentDevice.downloadFile(fileType,data.downloadFile);
						}


						// A rejected download maps the immediate result to a status, falling back
						// to FAILURE when no mapping exists.
						if (results != PaymentResults.SUCCESS) {
							try {
								paymentDevice.disable();
								paymentDevice.removeDataListener(this);
							} catch (PaymentException e) {
								e.printStackTrace();
							}
							if(results != null)
								statusCode = PmtSvcResults.mapResult(results);
							if(statusCode != null){
								returnValue = new PmtSvcResults(statusCode);

								return returnValue;
							}
							else {

								returnValue = new PmtSvcResults(PmtSvcResults.STATUS_CODE.FAILURE);

								return returnValue;
							}
						} else {
							try {
								// A started download finishes through onData's default case, which
								// stores the final result in paymentResult and wakes this wait.
								asyncLock.wait();    //Async callback for download processing. 
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}	
			}
			// paymentResult now holds the final result from the enable callback, the download
			// callback or a PaymentException.
			statusCode = PmtSvcResults.mapResult(paymentResult);


			try {
				// disable the PD in case of a firmware error, firmware download disconnects it on completion
				if(statusCode != PmtSvcResults.STATUS_CODE.SUCCESS && settings.downloadType.equalsIgnoreCase("FIRMWARE")
						&& statusCode != PmtSvcResults.STATUS_CODE.FAILED_CONNECT_TO_REMOTE_DEVICE )
					paymentDevice.disable();

				// Query-only calls always disconnect; update calls are disabled here only by the
				// firmware-error case above.
				if(!settings.isRequestUpdate)
					paymentDevice.disable();

				paymentDevice.removeDataListener(this);
			} catch (PaymentException e) {
				e.printStackTrace();
			}

			returnValue = null;
			if(statusCode!= null){
				if(statusCode == PmtSvcResults.STATUS_CODE.SUCCESS)
				{
					// Values are appended only on success; the version is written as F plus the
					// firmware version and A plus the application version, so firmware 1.2 and
					// application 3.4 give F1.2_A3.4. On failure, empty strings keep the slot.
					batteryLevel.append(data.batteryLevel);
					version.append( "F" + data.firmwareVersion + "_" + "A" + data.pmtVersion );
					date.append(settings.date);
					time.append(settings.time);

				}
				else {

					batteryLevel.append("");
					version.append("");
					date.append("");
					time.append("");

				}					
				// The returned result carries the whole battery and version buffers, including
				// earlier devices' entries.
				returnValue = new PmtSvcResults(statusCode , batteryLevel.toString() ,version.toString()) ;
			}
			else{
				returnValue = new PmtSvcResults(PmtSvcResults.STATUS_CODE.FAILURE); 
			}
			return returnValue ;
		}
	}

	
	/**
	 *  This method will validate unsupported input Xml parameter.
	 *  Set Date and Time
	 * @param settings : ProfileSettings
	 * @return PmtSvcResults
	 */
	
	private PmtSvcResults validateUnsupportedParams( ProfileSettings settings) {
		// Checks run in order and the first failure is returned; an empty value is reported as
		// missing before its format is checked.
		if(settings.posAppShutdownWaitTime !=0){ 
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.FEATURE_NOT_SUPPORTED, PmtSvcResults.PARAM_CODE.APP_POS_SHUTDOWN_TIME,  responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.FEATURE_NOT_SUPPORTED));
		}
		else if(settings.isDateUpdate && settings.setDateValue.equalsIgnoreCase("")){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.DATE, "The date is  Missing ");

		}
		else if(settings.isDateUpdate && !XMLParser.isValidDate(settings.setDateValue)){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.DATE, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_VALUE));

		}
		else if(settings.isTimeUpdate && settings.setTimeValue.equalsIgnoreCase("")){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.TIME, "The Time is  Missing ");
		}
		else if(settings.isTimeUpdate && !XMLParser.isValidTime(settings.setTimeValue)){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.TIME, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_VALUE));

		}
	
		return new PmtSvcResults(PmtSvcResults.STATUS_CODE.SUCCESS);
	}
	
	/**
	 * Sets up initial parameter for download. For Example downloadFile , downloadType ,firmwareVersion ,pmtVersion , Battery levels
	 * @param settings , data
	 */
	private void initProfileXmlParams(ProfileSettings settings,SvcResponseData data) {
		data.downloadType = settings.downloadType;
		data.downloadFile = settings.downloadFileName;

		DeviceInfo devInfo = paymentDevice.getDeviceInfo();

		if(devInfo !=null){
			data.firmwareVersion = devInfo.getFirmwareVersion() ;
			data.pmtVersion = devInfo.getApplicationVersion();
		}

		// -1 marks a level the profile left unset. The defaults are 3 for the payment device and
		// 30 for the mobile device, both inside the ranges validateInputXml accepts.
		if (settings.MinPaymentDeviceBatteryLevel == -1) {
			settings.MinPaymentDeviceBatteryLevel = 3;
		}
		if (settings.MinMobileDeviceBatteryLevel == -1) {
			settings.MinMobileDeviceBatteryLevel = 30;
		}
	}

	/**
	 * Validates Input Xml parameter before Applying it to device
	 * @param settings , data
	 */
	private PmtSvcResults validateInputXml( ProfileSettings settings,SvcResponseData data) {

        // Checks run in this order and the first failure wins, so a profile with both a low
        // battery and a bad download type is reported as battery low.
        if(settings.posAppShutdownWaitTime !=0){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.FEATURE_NOT_SUPPORTED, PmtSvcResults.PARAM_CODE.APP_POS_SHUTDOWN_TIME,  responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.FEATURE_NOT_SUPPORTED));
		}
		else if(settings.isDateUpdate && settings.setDateValue.equalsIgnoreCase("")){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.DATE, "The date is  Missing ");

		}
		else if(settings.isDateUpdate && !XMLParser.isValidDate(settings.setDateValue)){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.DATE, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_VALUE));

		}
		else if(settings.isTimeUpdate && settings.setTimeValue.equalsIgnoreCase("")){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.TIME, "The Time is  Missing ");
		}
		else if(settings.isTimeUpdate && !XMLParser.isValidTime(settings.setTimeValue)){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.TIME, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_VALUE));

		}
		else if(settings.downloadFileName.equalsIgnoreCase("")){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.DOWNLOAD_FILE, "The download File  Missing ");
		}
		else if(settings.downloadType.equalsIgnoreCase("")){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.DOWNLOAD_TYPE, "The download Type Missing ");
		}
		else if((!settings.upgradeOnlyValue.equalsIgnoreCase("true") && !settings.upgradeOnlyValue.equalsIgnoreCase("false")  && !settings.upgradeOnlyValue.equalsIgnoreCase("")) // To check for true or false
				&& (!settings.upgradeOnlyValue.equalsIgnoreCase("true") ||  !settings.upgradeOnlyValue.equalsIgnoreCase("false")) ){

			// upgradeOnlyValue must be true, false (in any case) or empty; anything else is
			// INVALID_VALUE.
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.IS_UPGRADE_ONLY, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_VALUE));
		}
		else if(settings.MinPaymentDeviceBatteryLevel <= 0 || settings.MinPaymentDeviceBatteryLevel > 4)
		{
			// The payment-device minimum must be 1 to 4, and the mobile minimum 0 to 100.
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.MIN_PMT_BATTERY_LEVEL, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_VALUE));
		}
		else if(settings.MinMobileDeviceBatteryLevel < 0 || settings.MinMobileDeviceBatteryLevel >100)
		{	
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.MIN_MOBILE_BATTERY_LEVEL, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_VALUE));

		}
		else if(data.batteryLevel < settings.MinPaymentDeviceBatteryLevel)
		{	
			// A device that reports 2 against a minimum of 3 gets REMOTE_DEVICE_BATTERY_LOW.
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.REMOTE_DEVICE_BATTERY_LOW);
		}
		else if((int) XMLParser.getBatteryLevel(context) < settings.MinMobileDeviceBatteryLevel) {	
			// The mobile device's own level is truncated to int before it is compared with its
			// minimum.
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.MOBILE_DEVICE_BATTERY_LOW);

		}
		
		
		else if(!settings.downloadType.equalsIgnoreCase("FIRMWARE") && !settings.downloadType.equalsIgnoreCase("EMVPARAM") ){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.DOWNLOAD_TYPE,responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_VALUE));

		}
		// For firmware, an empty upgradeOnlyValue means upgrade-only.
		if(settings.downloadType.equalsIgnoreCase("FIRMWARE"))
			if(settings.upgradeOnlyValue.equalsIgnoreCase(""))
				settings.isUpgradeOnly = true ;

		// NumberOfRetries must be 0 to 5.
		if(settings.NumberOfRetries < 0 || settings.NumberOfRetries > 5){
			return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.PARAM_CODE.NUM_OF_RETRIES, responseXml.createResponseXML(PmtSvcResults.STATUS_CODE.INVALID_VALUE));


		}
		if(settings.downloadType.equalsIgnoreCase("FIRMWARE")){

			// Only the last path segment is checked as a firmware file name; a name made only of
			// slashes splits into no parts and gives FILE_NOT_EXISTS.
			String downloadPath []= settings.downloadFileName.trim().split("/");
			if(settings.isUpgradeOnly){
				if(downloadPath.length > 0) {
					if(!XMLParser.validateFileName(downloadPath[downloadPath.length-1]))
					{
						return new PmtSvcResults(PmtSvcResults.STATUS_CODE.INVALID_FIRMWARE_FILE_NAME_FORMAT);
					}
				}else{
					return new PmtSvcResults(PmtSvcResults.STATUS_CODE.FILE_NOT_EXISTS);
				}
			}
		}

		if(settings.isUpgradeOnly && settings.downloadType.equalsIgnoreCase("FIRMWARE") ) { // check in case of upgrade contains only
			// Versions are compared part by part, so "2.0" is above "1.10". Firmware parts are
			// read as hex and application parts as decimal.
			String version = XMLParser.extractVersion(settings.downloadFileName);


			String appPmtVer = XMLParser.extractAppVersion(settings.downloadFileName);
			Log.d(TAG, "filePaxAppVersion" + appPmtVer);


			// The application version must be strictly newer: device 1.10 against file 1.9
			// compares 10 with 9 and is refused, and equal versions are refused too. The firmware
			// version may be equal: in hex, device 1.A against file 1.9 compares 10 with 9 and is
			// refused, while 1.9 against 1.9 passes.
			if(compareVersions(data.pmtVersion, appPmtVer, 10) >= 0)
			{
				return new PmtSvcResults(PmtSvcResults.STATUS_CODE.FIRMWARE_DOWNGRADE_NOT_ALLOWED);
			}
			else if(compareVersions(data.firmwareVersion, version, 16) > 0) // device's version > version
			{		
				return new PmtSvcResults(PmtSvcResults.STATUS_CODE.FIRMWARE_DOWNGRADE_NOT_ALLOWED);
			}
		}



		return new PmtSvcResults(PmtSvcResults.STATUS_CODE.SUCCESS);
	}

	

	/**
	 * Compares two dotted versions part by part, each part a number in this radix; a missing part
	 * counts as 0.
	 */
	private static int compareVersions(String first, String second, int radix) {
		// BigInteger lets parts of any length compare without overflow; a part that is not a
		// number in the radix throws NumberFormatException. For example, 1.2 and 1.2.0 compare
		// equal, since the missing third part counts as 0.
		String[] firstParts = first.split("\\."), secondParts = second.split("\\.");
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
			int order = new BigInteger(i < firstParts.length ? firstParts[i] : "0", radix)
					.compareTo(new BigInteger(i < secondParts.length ? secondParts[i] : "0", radix));
			if (order != 0)
				return order;
		}
		return 0;
	}

	/**
	 * Consulted only when no device is paired, to tell BLUETOOTH_OFF from
	 * REMOTE_DEVICE_NOT_PAIRED.
	 */
	private boolean checkBluetoothOnOff()	{

		BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		if (!bluetoothAdapter.isEnabled()) {
			return false ;
		}
		return true;

	}
	
	/**
	 * This method Initializes the payment Manager.
	 * @return PmtSvcResults
	 */
	private PmtSvcResults initializePaymentManager(){
		Log.d(TAG, "initializePaymentManager");
		// The timed wait ends early when onOpened notifies; if paymentManager is already set, the
		// call still waits until a notify or the full TIMEOUT.
		synchronized (asyncLock) {
			try {
				asyncLock.wait(TIMEOUT);
				if(paymentManager == null)
				{
					return new PmtSvcResults(PmtSvcResults.STATUS_CODE.EMDK_LISTNER_NOT_INITIALIZED);
				}
				try {
					// A PaymentException leaves pairedDeviceList as it was, which is null on a
					// first call and gives REMOTE_DEVICE_NOT_PAIRED below.
					pairedDeviceList = paymentManager.getPairedDevicesInfo(DeviceInfo.DeviceType.PD40);
				} catch (PaymentException e) {
					e.printStackTrace();
				}


			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		return pairedDeviceList == null ? new PmtSvcResults(PmtSvcResults.STATUS_CODE.REMOTE_DEVICE_NOT_PAIRED) :  new PmtSvcResults(PmtSvcResults.STATUS_CODE.SUCCESS);
	}

	@Override
	public void onData(PaymentData paymentData) {
		// Because handleDownload holds asyncLock from enable or downloadFile until its wait, a
		// callback on another thread cannot run in between, so its notify is not lost.
		synchronized (asyncLock) {

			switch (paymentData.getDataType()) {

			case ENABLE: {
				Log.d(TAG, "Enable SuccessFul");
				isEnabled = true;
				paymentResult = paymentData.getResult();
				Log.d(TAG, "paymentResult" + paymentResult);
				asyncLock.notifyAll();

				break;

			}

			// Any other data type, such as a download result, only stores the result and wakes the
			// waiter.
			default: {
				Log.d(TAG, "Data download" + paymentData.getResult());
				paymentResult = paymentData.getResult();
				asyncLock.notifyAll();
				break;

			}
			}

		}
	}

	@Override
	public void onOpened(EMDKManager emdkManager) {
		Log.d(TAG, "onOpened EMDKManager");
		// The half-second wait releases asyncLock; getting the payment instance and notifying
		// afterwards wakes initializePaymentManager's wait.
		synchronized (asyncLock) {
			this.emdkManager = emdkManager;
			try {
				asyncLock.wait(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.paymentManager = (PaymentManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.PAYMENT);
			asyncLock.notifyAll();
		}
	}

	public void onClosed() {
		isEnabled = false;
		// Clearing the busy flag here lets a new document in after the EMDK service goes away.
		isProfileProcessing = false;
		Log.d(TAG, "OnClosed");

		Intent intent = new Intent();

		intent.setAction(PaymentMgrService.INTENT_ACTION_PAYMNT_SERVICE_RESULT);
		intent.putExtra(PaymentMgrService.PAYMENT_SERVICE_RESULT_EX_DATA_NAME,"EMDK Service Destroyed");

		// Notify the application that the EMDK service is gone.
		context.sendBroadcast(intent);
		if (emdkManager != null) {
			// paymentManager is cleared with the release, so the next processXML call requests a
			// new manager when a paired list exists.
			emdkManager.release();
			paymentManager = null;
		}

	} // end onClosed
}// end class
