/*
 * Supplies ArticleViewController's injected fields through Dagger's binding model. attach asks the
 * Linker for one binding per injected dependency, plus a members binding for the
 * AbstractEntityViewController superclass. getDependencies reports all ten of these as
 * members-injection dependencies so the graph links them. injectMembers then reads each binding
 * into the controller's package-private fields and hands the same object to the superclass
 * binding. attach must run before the other two methods, since they use the bindings it stores.
 */
package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Serves both as the binding registered under the class's members key and as the MembersInjector
 * used for that key.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<MemoryManager> _memoryManager;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<PeekabooManager> _peekabooManager;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    /**
     * Holds the superclass's members binding, so the fields injected there are filled for the same
     * object after this class's own fields.
     */
    private Binding<AbstractEntityViewController> supertype;

    public ArticleViewController$$InjectAdapter() {
        // A null provide key together with a "members/" key makes this a members-only binding, so
        // it never constructs the object itself; false marks it as not a singleton.
        super(null, "members/com.briviza.services.portfolio.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
    }

    /**
     * Each dependency is looked up by its fully qualified class name as the key, with
     * ArticleViewController recorded as the requester and this adapter's class loader used for
     * lookup.
     */
    @Override public void attach(Linker linker) {
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.briviza.services.portfolio.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.briviza.services.portfolio.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
        _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.SharedResourceUtils", ArticleViewController.class, getClass().getClassLoader());
        // The superclass is requested by its members key; the false flag lets it have no injected
        // members of its own.
        supertype = (Binding<AbstractEntityViewController>) linker.requestBinding(
                "members/com.briviza.services.portfolio.collectionview.controller.AbstractEntityViewController", ArticleViewController.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Only the members set is filled, because this binding never builds the object through a
     * constructor; getBindings is left untouched.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_peekabooManager);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * The own fields are assigned before the superclass injection runs. attach must have been
     * called first, because every binding field starts out null.
     */
    @Override public void injectMembers(ArticleViewController object) {
        object._controllerFactory = _controllerFactory.get();
        object._memoryManager = _memoryManager.get();
        object._purgeManager = _purgeManager.get();
        object._peekabooManager = _peekabooManager.get();
        object._operationFactory = _operationFactory.get();
        object._networkUtils = _networkUtils.get();
        object._entitlementService = _entitlementService.get();
        object._collectionEvents = _collectionEvents.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        supertype.injectMembers(object);
  }
}
