/*
 * Wires injected collaborators into Collection instances for the dependency-injection runtime.
 * attach must run first. It asks the Linker for one binding per injected field type, keyed by the
 * type's fully qualified name, plus a members binding for ContentElement. getDependencies reports
 * all seven bindings as member-injection dependencies so the graph can be checked and linked. get
 * builds a Collection with the no-argument constructor and hands it to injectMembers.
 * injectMembers fills the six fields from their bindings, then lets the ContentElement binding
 * inject the inherited members.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<Collection>} implementation which satisfies
 * dependencies of instances of Collection, and performs field and method injections for Collection.
 * 
 * Note that this implementation does constructor injection when subclasses of Collection do not
 * declare an @Inject-annotated constructor.  When that occurs, injections of this type
 * must be done separately for the subclass. 
 */
public final class Collection$$InjectAdapter extends Binding<Collection>
    implements MembersInjector<Collection>, Provider<Collection> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<EntitlementService> _entitlementService;
  /**
   * Members binding of the superclass; it is only used to inject ContentElement's fields after
   * this class's own.
   */
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key, both built from
    // Collection's qualified name; false marks the binding as not a singleton.
    super("com.briviza.services.portfolio.model.Collection", "members/com.briviza.services.portfolio.model.Collection", false, Collection.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each lookup names Collection as the requester and resolves through the class loader that
    // loaded this adapter.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", Collection.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());
    supertype = (Binding<ContentElement>) linker.requestBinding("members/com.briviza.services.portfolio.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependencies.
   */
  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into the get set, because Collection is
    // built with a no-argument constructor and receives everything through fields.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Collection get() {
    // No descriptor is involved, so only injected fields and inherited members are filled;
    // descriptor-derived state stays at its defaults.
    Collection result = new Collection();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Collection object) {
    // Fields are assigned directly, so they must remain package-visible in Collection; each value
    // is whatever the bound provider yields.
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._signalFactory = _signalFactory.get();
    object._entitlementService = _entitlementService.get();
    // Inherited ContentElement members are injected last, through the superclass's own members
    // binding.
    supertype.injectMembers(object);
  }

}
