/*
 * Builds MemoryManager instances for Dagger. attach looks up the five dependency bindings by key
 * through the linker. getDependencies reports SignalFactory as a constructor dependency and the
 * other four as field dependencies. get constructs the object with the SignalFactory and then
 * fills the four fields through injectMembers. attach must run before get or injectMembers, since
 * the binding fields stay null until then.
 */
package com.briviza.services.portfolio.content;

import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
    private Binding<BitmapUtils> bitmapUtilsBinding;
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<PreferencesService> preferencesServiceBinding;
    private Binding<ThreadUtils> threadUtilsBinding;
    private Binding<SignalFactory> signalFactoryBinding;
    
    public MemoryManager$$InjectAdapter() {
	// The third argument, true, marks the binding as a singleton, matching the @Singleton
	// annotation on MemoryManager.
	super("com.briviza.services.portfolio.content.MemoryManager", "members/com.briviza.services.portfolio.content.MemoryManager", true, MemoryManager.class);
    }
    
    @Override
    public void attach(Linker linker) {
	signalFactoryBinding = (Binding<SignalFactory>)linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", MemoryManager.class, getClass().getClassLoader());
	deviceUtilsBinding = (Binding<DeviceUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", MemoryManager.class, getClass().getClassLoader());
	threadUtilsBinding = (Binding<ThreadUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", MemoryManager.class, getClass().getClassLoader());
	bitmapUtilsBinding = (Binding<BitmapUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.BitmapUtils", MemoryManager.class, getClass().getClassLoader());
	preferencesServiceBinding = (Binding<PreferencesService>)linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", MemoryManager.class, getClass().getClassLoader());
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	// SignalFactory goes in getBindings because get passes it to the constructor; the other four
	// are only assigned to fields.
	getBindings.add(signalFactoryBinding);
	injectMembersBindings.add(deviceUtilsBinding);
	injectMembersBindings.add(threadUtilsBinding);
	injectMembersBindings.add(bitmapUtilsBinding);
	injectMembersBindings.add(preferencesServiceBinding);
    }
    
    @Override
    public MemoryManager get() {
	// MemoryManager's constructor also injects itself through the application graph, so the four
	// fields are already set before injectMembers assigns them again here.
	MemoryManager result = new MemoryManager(signalFactoryBinding.get());
	injectMembers(result);
	return result;
    }
    
    @Override
    public void injectMembers(MemoryManager object) {
	object._deviceUtils = deviceUtilsBinding.get();
	object._threadUtils = threadUtilsBinding.get();
	object._bitmapUtils = bitmapUtilsBinding.get();
	object._preferencesService = preferencesServiceBinding.get();
    }
}
