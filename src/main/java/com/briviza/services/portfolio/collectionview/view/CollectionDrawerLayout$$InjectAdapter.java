/*
 * Dagger binding that fills the three @Inject fields of CollectionDrawerLayout. attach resolves
 * each dependency from the linker by its class-name key, and getDependencies reports them as
 * member-injection dependencies. injectMembers then copies each binding's current value into the
 * target's fields, so attach must run before injectMembers.
 */
package com.briviza.services.portfolio.collectionview.view;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionDrawerLayout$$InjectAdapter extends Binding <CollectionDrawerLayout> implements MembersInjector <CollectionDrawerLayout>
{
	private Binding <ChromeCustomization> _chromeCustomization;
	private Binding <DeviceUtils> _deviceUtils;
	private Binding <ThreadUtils> _threadUtils;

	public CollectionDrawerLayout$$InjectAdapter ()
	{
		// No provide key, since this binding only injects members; the members key names the
		// class, and false marks it as not a singleton.
		super (null, "members/com.briviza.services.portfolio.collectionview.view.CollectionDrawerLayout", false, CollectionDrawerLayout.class);
	}

	@Override
	public void attach (final Linker linker)
	{
		// CollectionDrawerLayout is passed as the requiring type for each lookup.
		_threadUtils = (Binding <ThreadUtils>) linker.requestBinding ("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", CollectionDrawerLayout.class, getClass ()
			.getClassLoader ());
		_deviceUtils = (Binding <DeviceUtils>) linker.requestBinding ("com.briviza.services.portfolio.utils.DeviceUtils", CollectionDrawerLayout.class, getClass ().getClassLoader ());
		_chromeCustomization = (Binding <ChromeCustomization>) linker.requestBinding ("com.briviza.services.portfolio.chrome.ChromeCustomization", CollectionDrawerLayout.class, getClass ()
			.getClassLoader ());
	}

	@Override
	public void getDependencies (final Set <Binding <?>> getBindings, final Set <Binding <?>> injectMembersBindings)
	{
		injectMembersBindings.add (_threadUtils);
		injectMembersBindings.add (_deviceUtils);
		injectMembersBindings.add (_chromeCustomization);
	}

	@Override
	public void injectMembers (final CollectionDrawerLayout object)
	{
		// Each get() yields the instance the linked binding provides; the fields stay unset until
		// this runs.
		object._threadUtils = _threadUtils.get ();
		object._deviceUtils = _deviceUtils.get ();
		object._chromeCustomization = _chromeCustomization.get ();
	}
}
