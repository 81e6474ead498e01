/*
 * Fills the four injected fields of an Operation from dependency bindings. The linker calls attach
 * to resolve each binding by its fully qualified type name. getDependencies then reports those
 * bindings as needed for member injection. injectMembers copies each binding's current value into
 * the matching field. attach must run before injectMembers, since the binding fields stay null
 * until then.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the Operation's members
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation> {
    private Binding<OperationManager> _operationManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<ThreadUtils> _threadUtils;

    public Operation$$InjectAdapter() {
        // The null provide key and the members/ key register this adapter only for filling an
        // existing Operation's fields, not for creating one; false marks it as not a singleton.
        super(null, "members/com.briviza.services.portfolio.operation.Operation", false, Operation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _operationManager = (Binding<OperationManager>)linker.requestBinding("com.briviza.services.portfolio.operation.OperationManager", Operation.class,
                getClass().getClassLoader());
        
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", Operation.class,
                getClass().getClassLoader());
        
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", Operation.class,
                getClass().getClassLoader());
        
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", Operation.class,
                getClass().getClassLoader());  
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    	injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(Operation object) {
    	// Operation.postConstruct reads _signalFactory and _operationManager, so it must be called
    	// only after this method has filled them.
    	object._operationManager = _operationManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._threadUtils = _threadUtils.get();
    }
}
