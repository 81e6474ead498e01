/*
 * Supplies DpsCordovaWebViewFactory instances to a Dagger 1 object graph. The linker first calls
 * attach to resolve bindings for BackgroundExecutor and ExtensibilityUtils. Then get builds the
 * factory with the executor as its constructor argument and runs injectMembers to fill the
 * _extensibilityUtils field. Both binding fields stay null until attach has run, so get and
 * injectMembers depend on that order.
 */
package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.utils.ExtensibilityUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {

    private Binding<BackgroundExecutor> executorBinding;
    private Binding<ExtensibilityUtils> extensibilityUtilsBinding;

    public DpsCordovaWebViewFactory$$InjectAdapter() {
        // The true flag registers the binding as a singleton, in line with the @Singleton
        // annotation on the factory class.
        super("com.briviza.services.portfolio.webview.DpsCordovaWebViewFactory", "members/com.briviza.services.portfolio.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
        extensibilityUtilsBinding = (Binding<ExtensibilityUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The executor goes into the get set because the constructor takes it, while
        // ExtensibilityUtils goes into the member set because only the injected field uses it.
        getBindings.add(executorBinding);
        injectMembersBindings.add(extensibilityUtilsBinding);
    }

    @Override
    public DpsCordovaWebViewFactory get() {
        // The constructor runs before member injection, so _extensibilityUtils is still null
        // inside the constructor and is set only by the next call.
        DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(executorBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DpsCordovaWebViewFactory object) {
        object._extensibilityUtils = extensibilityUtilsBinding.get();
    }

}
