/*
 * Dagger binding that fills the injected SignalFactory field of AbstractContentViewModel. Dagger
 * calls attach first, which asks the linker for the SignalFactory binding. getDependencies then
 * reports that binding as a members-injection dependency. Finally injectMembers copies the
 * binding's current instance into the object.
 */
package com.briviza.services.portfolio.collectionview.model;

import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of
 * {@link AbstractContentViewModel}.
 */
public final class AbstractContentViewModel$$InjectAdapter
    extends
        Binding<AbstractContentViewModel>
    implements
        MembersInjector<AbstractContentViewModel>
{
    private Binding<SignalFactory> _signalFactory;

    public AbstractContentViewModel$$InjectAdapter()
    {
        // A null provide key and a false singleton flag give a members-only binding, known by its
        // "members/" key.
        super( null,
               "members/com.briviza.services.portfolio.collectionview.model.AbstractContentViewModel",
               false,
               AbstractContentViewModel.class );
    }

    @Override
    public void attach(final Linker linker)
    {
        _signalFactory = (Binding<SignalFactory>)
                         linker.requestBinding( "com.briviza.services.portfolio.signal.SignalFactory",
                                                AbstractContentViewModel.class,
                                                ( getClass().getClassLoader() ) );
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings,
                                final Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add( (_signalFactory) );
    }

    @Override
    public void injectMembers(final AbstractContentViewModel object)
    {
        // Needs attach to have run first; before that _signalFactory is null and this call throws.
        object._signalFactory = (_signalFactory.get());
    }
}
