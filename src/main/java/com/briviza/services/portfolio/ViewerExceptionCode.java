package com.briviza.services.portfolio;

/** Enum Values for viewer exceptions code */
public enum ViewerExceptionCode {

    // 10XX Network state info
    /** Offline state - always check this first to procure a better user dialogue */
    NETWORK_UNAVAILABLE(1000),

    // 12XX Generic error codes
    /** Generic error, useful only as a fallback default */
    UNKNOWN_ERROR(1200),
    /** Invalid ticket provided on login */
    INVALID_TICKET(1210),

    // 14XX Server-reported failure codes
    /** Server rejected our input */
    INVALID_ARGUMENTS(1400),
    /** A requested object was not found */
    NOT_FOUND(1410),
    /** Server is currently unavailable */
    SERVICE_UNAVAILABLE(1420),
    /** Calling user is not authorized for given operation */
    UNAUTHORIZED(1430),
    /** Store try to verify informations about a purchase and was told by broker it was invalid. */
    INVALID_PURCHASE(1440),
    /** The provided broker does not exists */
    INVALID_BROKER(1450),
    /** The store is down and does'nt accept connexion */
    STORE_DOWN(1460),
    /** Project requires a store, but it was not configured **/
    PROJECT_CONFIGURATION(1470),
    /** Verification failed */
    VERIFICATION_FAILED(1480),
    /** Invalid credentials */
    INVALID_CREDENTIALS(1490),
    /** Purchase was cancelled by user */
    PAYMENT_CANCELLED(1500),
    /** Product not available */
    PRODUCT_NOT_AVAILABLE(1510),
    /** Store returned an unknown error **/
    STORE_ERROR(1520),

    // 16XX Server error responses
    /** The server denied our request for example by returning HTTP status code 404, but not any of the 14XX codes.
     * Using this code (below) you can see which actual HTTP status code generated the error in the message, If status code
     * is 404 it is probably more instructive to search for NOT_FOUND (14XX). If you search for 404 status code with 16XX
     * the above error code was ignored by the server
     */
    BAD_RESPONSE(1600),
    /** Invalid content type provided in the server's response */
    UNEXPECTED_CONTENT_TYPE(1610),

    // 18XX Internal server problems (other than bad responses)
    /** Internal server error (http status 500) */
    INTERNAL_SERVER_ERROR(1800),
    /** Server response from an entity configuration is not parseable (for example: invalid XML) */
    PARSE_ERROR(1810),

    // 20XX Download exceptions
    /** Thrown when downloadCompletionAccepted is invoked twice for the same folio */
    DOUBLE_COMPLETION(2000),
    /** Operation invoked while in an invalid state */
    INVALID_OPERATION_STATE(2010),

    // 22XX Download and fulfillment exceptions
    /** Thrown when the application does'nt support the version of the folio */
    APP_VERSION_NOT_SUPPORTED(2200),
    /** Thrown when the callback fails download operation */
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),
    /** Thrown when a file does'nt match md5hash or size **/
    DOWNLOAD_VERIFICATION_FAILED(2220),
    /** The entitlement cannot be fetched and/or verified */
    ENTITLEMENT_VERIFICATION_FAILED(2230),
    /** Not enought space to download folio **/
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),
    /** SD card filesystem error **/
    SD_FILESYSTEM_ERROR(2250),
    /** External Storage error **/
    EXTERNAL_STORAGE_ERROR(2260),
    /** Version of the folio format is not supported (see {@link MainApplication#MINIMUM_PARSEABLE_FORMAT_VERSION}) */
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
    /** Could'nt download article assets. */
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    // 24XX Purchase and fulfillment exceptions
    /** Thrown if the user is not enough free space to download a new item */
    NO_FREE_DISK_SPACE(2400),
    /** Fulfillment server is offline */
    FULFILLMENT_ERROR(2410),
    /** Entitlement error */
    ENTITLEMENT_ERROR(2420),


    // 26XX File system exception
    /** Thrown if a file could not be removed */
    INTERNAL_FILESYSTEM_EXCEPTION(2600),
    /** Thrown if extraction of a zip file failed */
    EXTRACTION_EXCEPTION(2610),
    /** Tried to validate a wrong MD5 file */
    INVALID_MD5(2620),

    // 28XX Purchasing exception
    /** Thrown if purchase fails */
    PURCHASING_EXCEPTION(2800),

    // 30XX Service search exceptions
    SEARCH_COLLECTION_NO_RESULTS(3000);

    /** internal enum code value */
    private final int _code;
    /**
     * Codes are grouped in hundreds by category (10XX network, 12XX generic, 14XX server-reported,
     * 16XX bad responses, 18XX internal server, 20XX to 24XX download and fulfillment, 26XX file
     * system, 28XX purchasing, 30XX search). Within a group they step by 10, leaving room to
     * insert new ones. All values are currently distinct; keep them so, because nothing here
     * enforces uniqueness. The value is only stored in _code. ViewerException messages show the
     * constant's name, so renaming a constant changes those messages while renumbering does not.
     */
    private ViewerExceptionCode(int code) { _code = code; }
}
