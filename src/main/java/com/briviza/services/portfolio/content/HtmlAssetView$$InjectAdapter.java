/*
 * Injects HtmlAssetView's fields through Dagger's linker. attach resolves one binding for each of
 * the three injected dependencies and a members binding for DpsAbstractWebView. getDependencies
 * reports those bindings to the graph, and injectMembers fills the fields and then hands the
 * object to the superclass binding. attach must run before injectMembers, because the binding
 * fields stay null until it does.
 */
package com.briviza.services.portfolio.content;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link HtmlAssetView}'s members using field injection.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView>
{
	private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<DpsAbstractWebView> supertype;

	public HtmlAssetView$$InjectAdapter()
	{
		// The null provide key means this binding can only inject members into an existing view
		// and never constructs one. The false flag marks it as not a singleton.
		super(null, "members/com.briviza.services.portfolio.content.HtmlAssetView", false, HtmlAssetView.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param linker
	 *            the linker.
	 */
	@Override
	public void attach(Linker linker)
	{
		_contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory",
				HtmlAssetView.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", HtmlAssetView.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", HtmlAssetView.class, getClass().getClassLoader());
		// The "members/" prefix asks for the superclass's members-injection binding rather than a
		// binding that provides instances. This lets the superclass fill its own injected fields.
		supertype = (Binding<DpsAbstractWebView>)linker.requestBinding("members/com.briviza.services.portfolio.webview.DpsAbstractWebView", HtmlAssetView.class, getClass().getClassLoader(),
				false, true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param injectMembersBindings
	 *            the members injection bindings.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Every binding goes into the members set and getBindings is left untouched, because this
		// adapter has no constructor dependencies.
		injectMembersBindings.add(_contentLifecycleDelegateFactory);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(HtmlAssetView object)
	{
		// Each get() returns whatever the bound provider yields, so whether the view shares an
		// instance depends on how that dependency is bound.
		object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
		object._threadUtils = _threadUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
		// The subclass fields are set first, and then the superclass fills its own fields on the
		// same object.
		supertype.injectMembers(object);
	}
}
