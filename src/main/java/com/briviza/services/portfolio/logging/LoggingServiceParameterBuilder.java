/*
 * Collects the arguments for the longer LoggingService.logClientEvent overload through chained
 * setters and sends them with send(). Each setter stores one value and returns the same builder,
 * so calls can be chained. send() writes every field to the debug log and then passes them to the
 * service in the overload's parameter order. The service reference is fixed at construction, and
 * LoggingService.createLogBuilder creates a builder bound to itself.
 */
package com.briviza.services.portfolio.logging;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

public class LoggingServiceParameterBuilder {
    private LoggingService _service;
    private String _entityId;
    private LoggingService.ClientEvent _event;
    private LoggingService.ClientEventErrorType _errorType;
    /**
     * The service leaves null values like these out of the event data.
     */
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    /**
     * Defaults to an empty string rather than null, so unless setMessage is passed null, the data
     * always contains a message= pair, which is empty when no message was set.
     */
    private String _message = "";
    private LoggingService.ClientEventUnderlyingReason _reason;
    private LoggingService.ClientEventPayload _payload;

    public LoggingServiceParameterBuilder(LoggingService service) {
        _service = service;
    }

    public LoggingServiceParameterBuilder setEntityId(String entityId) {
        _entityId = entityId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event) {
        _event = event;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType) {
        _errorType = errorType;
        return this;
    }

    public LoggingServiceParameterBuilder setMessage(String message) {
        _message = message;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason) {
        _reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload) {
        _payload = payload;
        return this;
    }

    /**
     * Nothing is reset after sending, so each call sends a separate event with the current field
     * values.
     */
    public void send() {
        DpsLog.d(DpsLogCategory.LOGGING, "entityId: "
                                + _entityId
                                + " _event: "
                                + _event
                                + " _errorType: "
                                + _errorType
                                + " _integratorId: "
                                + _integratorId
                                + " _articleId: "
                                + _articleId
                                + " _responseSizeExpected: "
                                + _responseSizeExpected
                                + " _responseSizeActual: "
                                + _responseSizeActual
                                + "_message: "
                                + _message
                                + " _reason: "
                                + _reason
                                + " _payload: "
                                + _payload);

        // The service queues the network request on its background executor, so send() returns
        // before anything is transmitted.
        _service.logClientEvent(_entityId,
            _event,
            _errorType,
            _integratorId,
            _articleId,
            _responseSizeExpected,
            _responseSizeActual,
            _message,
            _reason,
            _payload);
    }
}
