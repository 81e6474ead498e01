/*
 * Fills the @Inject fields of ManifestXmlDownloadOperation under Dagger 1. attach requests
 * bindings for the logging service and the chrome customization, plus a members-only binding for
 * AbstractDynamicContentDownloadOperation. injectMembers sets the two fields and then delegates to
 * that superclass binding. attach must run first, because the binding fields are null until then.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} of {@link ManifestXmlDownloadOperation} used
 * with Dagger 1.
 */
public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation> implements MembersInjector<ManifestXmlDownloadOperation>
{

    @SuppressWarnings("unchecked")
	public ManifestXmlDownloadOperation$$InjectAdapter()
    {
        // The provide key is null, so this adapter only injects existing instances and never
        // creates one, and the binding is not a singleton.
        super(null, "members/com.briviza.services.portfolio.operation.download.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
    }

    private Binding<AbstractDynamicContentDownloadOperation> superBinding;
    private Binding<LoggingService> _loggingService;
    private Binding<ChromeCustomization> _chromeCustomization;

    @SuppressWarnings("unchecked")
	@Override
    public void attach(Linker linker)
    {
    	_loggingService = (Binding<LoggingService>) linker.requestBinding("com.briviza.services.portfolio.logging.LoggingService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
    	_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        // The superclass is requested by members key with mustHaveInjections set to false and the
        // library flag set to true.
        superBinding = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.download.AbstractDynamicContentDownloadOperation", ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All three bindings are declared as members-injection dependencies, since none is used to
        // construct anything.
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(superBinding);
    }

    @Override
    public void injectMembers(ManifestXmlDownloadOperation object)
    {
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        // The superclass fields are filled after the subclass fields.
        superBinding.injectMembers(object);
    }

}
