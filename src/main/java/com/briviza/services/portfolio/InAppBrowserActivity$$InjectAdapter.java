package com.briviza.services.portfolio;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link InAppBrowserActivity} and injects its members.
 */
public final class InAppBrowserActivity$$InjectAdapter extends Binding<InAppBrowserActivity>
		implements MembersInjector<InAppBrowserActivity>, Provider<InAppBrowserActivity> {
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<DpsActivity> supertype;

	/**
	 * Creates a new binding to the constructor, optionally injected members,
	 * and their dependencies.
	 */
	public InAppBrowserActivity$$InjectAdapter() {
		// The first key provides the activity and the second injects members into an existing one.
		// false marks the binding as not a singleton.
		super("com.briviza.services.portfolio.InAppBrowserActivity", "members/com.briviza.services.portfolio.InAppBrowserActivity", false, InAppBrowserActivity.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override 
	public void attach(Linker linker) {
		_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", InAppBrowserActivity.class, getClass().getClassLoader());
		// Requests the superclass's members binding so that fields declared in DpsActivity are
		// injected too.
		supertype = (Binding<DpsActivity>) linker.requestBinding( "members/com.briviza.services.portfolio.utils.DpsActivity", InAppBrowserActivity.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Returns the binding's dependencies.
	 */
	@Override 
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both are member dependencies only. The constructor takes no arguments, so getBindings
		// stays empty.
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Returns a new instance of the injectable class.
	 */
	@Override 
	public InAppBrowserActivity get() {
		// The constructor already injects itself through the application graph, which must exist
		// at this point. injectMembers then assigns the fields again.
		InAppBrowserActivity result = new InAppBrowserActivity();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects dependencies into the fields and methods of {@code InAppBrowserActivity}.
	 */
	@Override 
	public void injectMembers(InAppBrowserActivity object) {
		object._chromeCustomization = _chromeCustomization.get();
		// Own field first, then the supertype's fields.
		supertype.injectMembers(object);
	}

}
