package com.briviza.services.portfolio.auth;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationOwner;
import com.briviza.services.portfolio.operation.OperationOwnerDelegate;
import com.briviza.services.portfolio.operation.SignInOperation;
import com.briviza.services.portfolio.operation.SignOutOperation;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The user's sign-in state as the views see it. It mirrors the AuthenticationProvider, whose
 * "isAuthenticated" and "hasAuthentication" changes it dispatches again as "isSignedIn" and
 * "hasAuthentication" (both Boolean), and it owns the sign-in and sign-out operations, so only
 * one of them runs at a time.
 */
@Singleton
public class AuthenticationModel implements OperationOwner {

    private final AuthenticationProvider _authenticationProvider;
    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Held in a field because signals keep their handlers only weakly.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _providerChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            String propertyName = null;
            if ("isAuthenticated".equals(change.getPropertyName())) {
                propertyName = "isSignedIn";
            } else if ("hasAuthentication".equals(change.getPropertyName())) {
                propertyName = "hasAuthentication";
            }

            if (propertyName != null) {
                DpsLog.d(DpsLogCategory.AUTHENTICATION, "%s changed from %s to %s", propertyName, change.getOldValue(), change.getNewValue());
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, propertyName,
                        change.getOldValue(), change.getNewValue()));
            }
        }
    };

    @Inject
    public AuthenticationModel(AuthenticationProvider authenticationProvider, OperationFactory operationFactory,
                               BackgroundExecutor executor, SignalFactory signalFactory) {
        _authenticationProvider = authenticationProvider;
        _operationFactory = operationFactory;
        _executor = executor;
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider.getChangedSignal().add(_providerChangedHandler);
    }

    /**
     * Dispatches "isSignedIn" and "hasAuthentication" changes, one list per change.
     */
    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
        return _changedSignal;
    }

    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * True when the project lets users sign in, so the views offer it.
     */
    public boolean hasAuthentication() {
        return _authenticationProvider.hasAuthentication();
    }

    public boolean isAuthenticationUsingWebView() {
        return _authenticationProvider.isAuthenticationUsingWebView();
    }

    /**
     * Starts signing in on the background executor.
     *
     * @return the sign-in, or the one already running; null while a sign-out runs
     */
    public synchronized SignInOperation signIn(String username, String password) {
        Operation<?> current = getCurrentStateChangingOperation();
        if (current instanceof SignInOperation) {
            return (SignInOperation) current;
        } else if (current != null) {
            DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign-in requested while %s runs", current);
            return null;
        }

        SignInOperation operation = _operationFactory.createSignIn(this, username, password);
        start(operation);
        return operation;
    }

    /**
     * Starts signing out on the background executor.
     *
     * @return the sign-out, or the one already running; null while a sign-in runs
     */
    public synchronized SignOutOperation signOut() {
        Operation<?> current = getCurrentStateChangingOperation();
        if (current instanceof SignOutOperation) {
            return (SignOutOperation) current;
        } else if (current != null) {
            DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign-out requested while %s runs", current);
            return null;
        }

        SignOutOperation operation = _operationFactory.createSignOut(this);
        start(operation);
        return operation;
    }

    private void start(Operation<?> operation) {
        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "Unexpected DoubleStartException");
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
