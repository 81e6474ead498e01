package com.briviza.services.portfolio.auth;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.ViewerException;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.SignInOperation;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Drives the sign-in of one NativeAuthenticationFragment: it validates the input through the
 * fragment, starts the sign-in on the AuthenticationModel, follows the operation, and reports the
 * outcome back to the fragment on the UI thread. Made and injected by AuthenticationHandlerFactory.
 */
public class AuthenticationHandler {

    @Inject AuthenticationModel _authenticationModel;
    @Inject ThreadUtils _threadUtils;

    private final NativeAuthenticationFragment _fragment;

    /**
     * The sign-in being followed. Null until one starts, or until attach finds one that was
     * started by an earlier instance of the fragment.
     */
    private SignInOperation _operation = null;

    /**
     * Held in a field because signals keep their handlers only weakly.
     */
    private final Signal.Handler<Operation<Void>> _stateChangeHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            respondToOperation(operation);
        }
    };

    public AuthenticationHandler(NativeAuthenticationFragment fragment) {
        _fragment = fragment;
    }

    /**
     * Starts a sign-in with the fragment's ID and password, once the fragment finds the network,
     * ID and password fine. Otherwise the fragment already shows what is missing.
     */
    public void handleAuthentication() {
        if (_fragment.isReadyToStartAuthentication()) {
            _fragment.clearError();
            _fragment.showProgressDialog();
            detach();
            _operation = _authenticationModel.signIn(_fragment.getAuthId(), _fragment.getPassword());
            if (_operation != null) {
                attach();
            } else {
                // Another sign-in or sign-out holds the model.
                respondToAuthentication(new IllegalStateException("The authentication model is busy"));
            }
        }
    }

    /**
     * Follows the sign-in again, e.g. after the fragment was paused or recreated. A sign-in that
     * ended while nobody followed it is reported at once.
     */
    public void attach() {
        if (_operation == null) {
            Operation<?> current = _authenticationModel.getCurrentStateChangingOperation();
            if (current instanceof SignInOperation) {
                _operation = (SignInOperation) current;
            }
        }
        if (_operation != null) {
            _operation.getStateChangeSignal().add(_stateChangeHandler);
            if (_operation.isDone()) {
                respondToOperation(_operation);
            }
        }
    }

    /**
     * Stops following the sign-in; the sign-in itself runs on.
     */
    public void detach() {
        if (_operation != null) {
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }
    }

    /**
     * Reports the outcome to the fragment on the UI thread: with no throwable and the user signed
     * in, the progress and the sign-in dialog close; otherwise the progress closes and the
     * fragment shows why sign-in failed.
     *
     * @param throwable why sign-in failed, or null to go by the model's state
     */
    public void respondToAuthentication(final Throwable throwable) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!_fragment.isAdded()) {
                    DpsLog.d(DpsLogCategory.AUTH_VIEW, "Sign-in ended after its dialog was removed.");
                    return;
                }

                if ((throwable == null) && _authenticationModel.isSignedIn()) {
                    DpsLog.d(DpsLogCategory.AUTH_VIEW, "Sign-in succeeded.");
                    _fragment.dismissProgressDialog();
                    _fragment.dismissAllowingStateLoss();
                } else {
                    DpsLog.d(DpsLogCategory.AUTH_VIEW, "Sign-in failed: %s", throwable);
                    _fragment.dismissProgressDialog();
                    _fragment.showTransientError(getErrorMessage(throwable));
                }
            }
        });
    }

    private void respondToOperation(Operation<?> operation) {
        OperationState state = operation.getState();

        if (state == OperationState.COMPLETED) {
            respondToAuthentication(null);
        } else if (state == OperationState.FAILED) {
            Throwable throwable = operation.getThrowable();
            respondToAuthentication((throwable != null) ? throwable : new IllegalStateException("Sign-in failed"));
        } else if (state == OperationState.CANCELLED) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_fragment.isAdded()) {
                        _fragment.dismissProgressDialog();
                    }
                }
            });
        }
    }

    /**
     * The exception's own text where it has one for users (e.g. refused credentials), else a
     * general one.
     */
    private static String getErrorMessage(Throwable throwable) {
        String message = null;
        if (throwable instanceof ViewerException) {
            message = ((ViewerException) throwable).getUserFacingErrorMessage();
        }
        if (message == null) {
            message = MainApplication.getResourceString(R.string.authenticationFailed);
        }
        return message;
    }
}
