/*
 * Dagger members-injection binding for ManifestXmlParseOperation. attach asks the linker for the
 * PurgeManager binding and for the members binding of the Operation superclass. getDependencies
 * reports both so the graph can be checked. injectMembers sets the subclass field first and then
 * lets the superclass binding fill inherited fields. attach must run before injectMembers, because
 * both binding fields stay null until it does.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for ManifestXmlParseOperation
 */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation>
                                                        implements MembersInjector<ManifestXmlParseOperation> {
    // Injectable Fields
    private Binding<PurgeManager> _purgeManager;
    private Binding<Operation> supertype;

    public ManifestXmlParseOperation$$InjectAdapter() {
        // The provide key is null, so this binding only injects members into an instance built
        // elsewhere. ManifestXmlParseOperation has no injectable constructor. The false argument
        // marks the binding as not a singleton.
        super(null, "members/com.briviza.services.portfolio.operation.download.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding(
                "com.briviza.services.portfolio.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>)
                linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestXmlParseOperation object) {
        object._purgeManager = _purgeManager.get();
        // Inherited injected fields are filled through the Operation members binding, after the
        // subclass's own field is set.
        supertype.injectMembers(object);
    }
}
