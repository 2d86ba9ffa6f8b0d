/*
 * Holds the outcome of one payment-service request: a STATUS_CODE, an optional PARAM_CODE with a
 * message, queried battery and version strings, and the readable description text kept in error.
 * Each constructor fills a different subset of fields, and most derive error from the status
 * through createResponseXML. STATUS_CODE carries numeric ids that are not its ordinals, plus one
 * static description shared by every instance, which setValue writes and the XML_SYNTAX_ERROR text
 * reads. mapResult converts a PaymentResults value into a STATUS_CODE.
 */
package com.symbol.paymentmgr;

import com.symbol.emdk.payment.PaymentResults;

public class PmtSvcResults {
    /**
     * Queried values default to empty strings, so constructors that skip them still leave non-null
     * text.
     */
    String batteryLevelQueried = "", versionQueried = "",parmMessage="";
    /**
     * Description text for the status, filled for SUCCESS as well, for example "Success".
     */
    String error;
    STATUS_CODE statusCode = null;
    PARAM_CODE parmCode = null;
    /**
     * Default result: UNDEFINED status with the text "Unknown error occurred." and an UNDEFINED
     * parameter.
     */
    PmtSvcResults(){
        error = createResponseXML(STATUS_CODE.UNDEFINED);
        statusCode = STATUS_CODE.UNDEFINED;
        parmCode = PARAM_CODE.UNDEFINED ;
    }
    PmtSvcResults(STATUS_CODE status){
        error = createResponseXML(status);
        statusCode = status;
        parmCode = PARAM_CODE.UNDEFINED ;
    }
    /**
     * Parameter-specific result: error is not assigned here, so it stays null, and the message is
     * taken from the caller as is.
     */
    PmtSvcResults(STATUS_CODE status,PARAM_CODE parmCode,String parmMessage){
        this.statusCode = status;
        this.parmCode = parmCode;
        this.parmMessage = parmMessage;
    }
    /**
     * Uses the caller's text verbatim as error instead of the built-in description; parmCode stays
     * null.
     */
    PmtSvcResults(STATUS_CODE status,String msgResponse){
        error = msgResponse;
        statusCode = status;
    }
    /**
     * Query result: description derived from the status plus the battery and version strings the
     * caller supplies.
     */
    PmtSvcResults(STATUS_CODE status,String batteryQueried,String versionQueried){
        error = createResponseXML(status);
        batteryLevelQueried = batteryQueried;
        this.versionQueried = versionQueried;
        statusCode = status;
    }
    /**
     * Same as the query constructor but marks multi-device results by appending "|": SUCCESS with
     * 2 devices gives "Success|", while 1 or 0 devices give "Success".
     */
    PmtSvcResults(STATUS_CODE status,String batteryQueried,String versionQueried,int numberOfDevices){
        error = createResponseXML(status);
        if (numberOfDevices > 1) {
            error = error.concat("|");
        }
        batteryLevelQueried = batteryQueried;
        this.versionQueried = versionQueried;
        statusCode = status;
    }
    /**
     * Only an id equal to XML_SYNTAX_ERROR's id (18) is stored; any other id is ignored. The text
     * goes into the static field, so it changes the XML_SYNTAX_ERROR description for every
     * instance and for all later calls.
     */
    public void setValue(int id, String description ){

        if ( id == STATUS_CODE.XML_SYNTAX_ERROR.getValue() )
            STATUS_CODE.description = description;

    }
    /**
     * Returns the shared static description whatever status is passed; it is null until setValue
     * stores one.
     */
    public String getDescription(STATUS_CODE statuscode) {
        return STATUS_CODE.description;
    }

    /**
     * Maps every STATUS_CODE constant to a fixed English sentence, plain text rather than XML.
     * XML_SYNTAX_ERROR is the one case read from the shared description, so it returns whatever
     * setValue last stored, or null. A null status throws NullPointerException at the switch.
     */
    public String createResponseXML(STATUS_CODE statusCode) {

        String description= "";
        switch (statusCode) {
            case UNDEFINED:
                description="Unknown error occurred.";
                break;
            case FAILURE:
                description="Failure";
                break;
            case SUCCESS:
                description="Success";
                break;
            case NULL_POINTER:
                description="Null pointer is passed.";
                break;
            case EMPTY_PROFILE_XML:
                description="Profile XML is empty.";
                break;
            case BUSY:
                description="Processing the other request. Try later...";
                break;
            case REMOTE_DEVICE_NOT_PAIRED:
                description="Bluetooth remote device is not paired with mobile device.";
                break;
            case INVALID_VALUE:
                description="Value is not valid.";
                break;
            case FAILED_ENABLE_REMOTE_DEVICE:
                description="Failed to open connection with remote device.";
                break;
            case FAILED_CONNECT_TO_REMOTE_DEVICE:
                description="Failed to establish bluetooth connection with remote device.";
                break;
            case EMDK_LISTNER_NOT_INITIALIZED:
                description="EMDKListener  is not properly initialized.";
                break;
            case FIRMWARE_DOWNGRADE_NOT_ALLOWED:
                description="Downgrading the Firmware is not allowed.  Set isUpgradeOnly=false in profile and try.";
                break;
            case REMOTE_DEVICE_BATTERY_LOW:
                description="Remote device has low battery and operation can't be performed. ";
                break;
            case MOBILE_DEVICE_BATTERY_LOW:
                description=" Mobile device battery level is low and operation can't be performed.";
                break;
            case XML_SYNTAX_ERROR:
                description=getDescription(STATUS_CODE.XML_SYNTAX_ERROR);
                break;
            case REMOTE_DEVICE_DISCONNECTED:
                description="The remote device is got disconnected from mobile device.";
                break;
            case FEATURE_NOT_SUPPORTED:
                description="The feature or parameters or its value is not supported.";
                break;
            case FILE_NOT_EXISTS:
                description="The file specified in the profile xml does not exists.";
                break;
            case INVALID_PROFILE_XML:
                description="The profile xml syntax is incorrect or not supported.";
                break;
            case INVALID_FIRMWARE_FILE_NAME_FORMAT:
                description="The firmware file name format is invalid.";
                break;
            case AUTHENTICATION_FAILED:
                description="Remote device failed to  authenticate with mobile device.";
                break;
            case COMMUNICATION_ERROR:
                description="Error occurred during communication with the remote device.";
                break;
            case INCOMPLETE_UPDATE_FILE:
                description="The update file is incomplete or incorrect.";
                break;
            case INITIALIZATION_ERROR:
                description="Error occurred during Initialization.";
                break;
            case REMOTE_DEVICE_IN_USE:
                description="The remote device is used by other  application.";
                break;
            case REMOTE_DEVICE_TIME_OUT_ERROR:
                description="Remote device timed out during update process. Try again";
                break;
            case UNINITIALIZATION_ERROR:
                description="Error occurred during uninitialization.";
                break;
            case UPDATE_FILE_SIGNATURE_ERROR:
                description="The update file signature is not valid.";
                break;
            case UPDATE_FILE_TOO_LARGE:
                description="The update file passed is too large for remote device to update.";
                break;
            case DOWNLOAD_TIMEOUT:
                description="The download file request on payment device is timed out. Try again..";
                break;
            case BLUETOOTH_OFF:
                description="Bluetooth turned off on mobile device";
                break;
            case FILE_VERIFICATION_FAILED:
                description="The  download file format is not valid.";
                break;
        }
        return description;
    }
    /**
     * Prepends the enum constant name, since STATUS_CODE keeps the default toString: BUSY gives
     * "BUSY:Processing the other request. Try later...".
     */
    public String preFixErrorCode(STATUS_CODE statusCode, String description) {
        return statusCode+":"+ description;
    }
    /**
     * Parameters a result can point at; each constant overrides toString to return a camel-case
     * parameter name, for example IS_UPGRADE_ONLY gives "IsUpgradeOnly".
     */
    public enum PARAM_CODE {
        UNDEFINED {
            public String toString(){
                return "Undefined";
            }
        },
        DOWNLOAD_TYPE {
            public String toString(){
                return "DownloadType";
            }
        },
        DOWNLOAD_FILE {
            public String toString(){
                return "DownloadFile";
            }
        },
        MIN_PMT_BATTERY_LEVEL {
            public String toString(){
                return "MinPaymentDeviceBatteryLevel";
            }
        },
        MIN_MOBILE_BATTERY_LEVEL {
            public String toString(){
                return "MinMobileDeviceBatteryLevel";
            }
        },
        NUM_OF_RETRIES {
            public String toString(){
                return "NumberOfRetries";
            }
        },
        IS_UPGRADE_ONLY {
            public String toString(){
                return "IsUpgradeOnly";
            }
        },
        APP_POS_SHUTDOWN_TIME{
            public String toString(){
                return "POSAppShutdownWaitTime";
            }
        },
        DATE{
            public String toString(){
                return "Date";
            }
        },
        TIME{
            public String toString(){
                return "Time";
            }
        };

        /**
         * Just the constant's toString, so NUM_OF_RETRIES gives "NumberOfRetries"; a null argument
         * throws NullPointerException.
         */
        public static String getErrorDescription(PARAM_CODE errorCode) {
            return errorCode.toString();
        }

    };
    /**
     * Ids are fixed and skip values, so they differ from ordinals: BUSY has id 7 but ordinal 5.
     */
    public enum STATUS_CODE {
        SUCCESS(0),FAILURE(1),UNDEFINED(2),NULL_POINTER(3),EMPTY_PROFILE_XML(4),BUSY(7),
        REMOTE_DEVICE_NOT_PAIRED(10),INVALID_VALUE(11),FAILED_ENABLE_REMOTE_DEVICE(12),FAILED_CONNECT_TO_REMOTE_DEVICE(13),
        EMDK_LISTNER_NOT_INITIALIZED(14),FIRMWARE_DOWNGRADE_NOT_ALLOWED(15),REMOTE_DEVICE_BATTERY_LOW(16),MOBILE_DEVICE_BATTERY_LOW(17),
        XML_SYNTAX_ERROR(18),REMOTE_DEVICE_DISCONNECTED(19),FEATURE_NOT_SUPPORTED(20),INVALID_PROFILE_XML(21),INVALID_FIRMWARE_FILE_NAME_FORMAT(22),
        INITIALIZATION_ERROR(23),UNINITIALIZATION_ERROR(24),REMOTE_DEVICE_IN_USE(25),UPDATE_FILE_SIGNATURE_ERROR(26),
        REMOTE_DEVICE_TIME_OUT_ERROR(27),AUTHENTICATION_FAILED(28),COMMUNICATION_ERROR(29),INCOMPLETE_UPDATE_FILE(30),UPDATE_FILE_TOO_LARGE(31),
        FILE_NOT_EXISTS(32),DOWNLOAD_TIMEOUT(33),BLUETOOTH_OFF(34),FILE_VERIFICATION_FAILED(35);

        /**
         * One static slot shared by all constants and all results; within this class only setValue
         * writes it and only the XML_SYNTAX_ERROR description reads it.
         */
        static String description;
        private final int id;

        STATUS_CODE(int id) { this.id = id; }

        /**
         * Returns the fixed id, which setValue uses for its comparison.
         */
        int getValue() { return id; }
    }

    /**
     * Converts the result's integer value to a status. Several values share one status (0 and 8
     * both give SUCCESS, 13 and 41 both give FAILED_CONNECT_TO_REMOTE_DEVICE), and any value not
     * listed, such as 99, falls to FAILURE, the same as 3.
     */
    public static STATUS_CODE mapResult (PaymentResults payResults) {
        STATUS_CODE statusCode;

        switch (payResults.getValue()) {
            case 3:
                statusCode = STATUS_CODE.FAILURE;
                break;
            case 0:
            case 8:
                statusCode= STATUS_CODE.SUCCESS;
                break;
            case 1:
                statusCode=STATUS_CODE.INVALID_VALUE;
                break;
            case 6:
                statusCode= STATUS_CODE.FAILED_ENABLE_REMOTE_DEVICE;
                break;
            case 13:
                statusCode= STATUS_CODE.FAILED_CONNECT_TO_REMOTE_DEVICE;
                break;
            case 41:
                statusCode= STATUS_CODE.FAILED_CONNECT_TO_REMOTE_DEVICE;
                break;
            case 12:
                statusCode= STATUS_CODE.REMOTE_DEVICE_BATTERY_LOW;
                break;
            case 28:
                statusCode= STATUS_CODE.COMMUNICATION_ERROR;
                break;
            case 26:
                statusCode= STATUS_CODE.INITIALIZATION_ERROR;
                break;
            case 53:
                statusCode= STATUS_CODE.INCOMPLETE_UPDATE_FILE;
                break;
            case 51:
                statusCode= STATUS_CODE.UPDATE_FILE_SIGNATURE_ERROR;
                break;
            case 50:
                statusCode= STATUS_CODE.UPDATE_FILE_TOO_LARGE;
                break;
            case 62:
                statusCode= STATUS_CODE.FILE_NOT_EXISTS;
                break;
            case 63:
                statusCode= STATUS_CODE.DOWNLOAD_TIMEOUT;
                break;

            case 64:
                statusCode= STATUS_CODE.BUSY;
                break;
            case 65:
                statusCode= STATUS_CODE.FILE_VERIFICATION_FAILED;
                break;

            default:
                statusCode = STATUS_CODE.FAILURE;
        }
        return statusCode;
    }
}
