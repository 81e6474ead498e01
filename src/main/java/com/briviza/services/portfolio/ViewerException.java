package com.briviza.services.portfolio;

/**
 * Generic portfolio viewer exception. Specializations of this class have subtypes of
 * {@link ViewerExceptionCode}
 */
public abstract class ViewerException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * If set to true, then the error was temporary due some external problem and further
     * operation is worth of trying, otherwise further operation won't succeed
     * until the internal cause is fixed.
     *
     * Examples of temporary errors: network disconnection, server down,
     * timeout, etc. Example of non-temporary errors: invalid subscription,
     * no rights to a purchase, corrupted file, etc.
     */
    public boolean temporary = false;

    private final ViewerExceptionCode _errorCode;

    public ViewerException(final ViewerExceptionCode errorCode, final String msg) {
        // The code is appended by enum name, e.g. "Folio missing" with NOT_FOUND becomes "Folio
        // missing (Code NOT_FOUND)". The numeric value is not included.
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    public ViewerException(final ViewerExceptionCode errorCode, final String msg, final Throwable cause) {
        super(msg + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    /**
     * Only this constructor sets temporary. The others leave it false unless the public field is
     * assigned later.
     */
    public ViewerException(final ViewerExceptionCode errorCode, final String msg, boolean isTemporary) {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    /**
     * The code is fixed at construction and not null-checked. A null code still builds, with
     * "(Code null)" in the message.
     */
    public ViewerExceptionCode getErrorCode() { return _errorCode; }

    /**
     * Override this method in order to provide a user facing String version on the error
     * (for example: getHttpRequestStatus code 404 is code NOT_FOUND, but the associated user message
     * is "content not available, please try again later").
     * @return user facing error message
     */
    public String getUserFacingErrorMessage() { return null; }

}
