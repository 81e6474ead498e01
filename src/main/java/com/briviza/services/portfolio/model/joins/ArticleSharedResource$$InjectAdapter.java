package com.briviza.services.portfolio.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleSharedResource$$InjectAdapter
        extends Binding<ArticleSharedResource>
        implements MembersInjector<ArticleSharedResource>, Provider<ArticleSharedResource> {
    private Binding<DynamicContentSharedResource> supertype;

    public ArticleSharedResource$$InjectAdapter() {
        // The first key provides instances, the second injects members; false means a new instance
        // per get().
        super("com.briviza.services.portfolio.model.joins.ArticleSharedResource", "members/com.briviza.services.portfolio.model.joins.ArticleSharedResource", false, ArticleSharedResource.class);
    }

    /** Used internally to link bindings/providers together at run time. */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The supertype is looked up by its members key only, as only its fields need injecting,
        // not its construction.
        supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/com.briviza.services.portfolio.model.joins.DynamicContentSharedResource", ArticleSharedResource.class, getClass().getClassLoader(), false, true);
    }

    /** Used internally to get dependencies. */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed only as a members-injection dependency, since the no-arg constructor needs no
        // bindings.
        injectMembersBindings.add(supertype);
    }

    /** Returns the fully provisioned instance satisfying this binding. */
    @Override
    public ArticleSharedResource get() {
        ArticleSharedResource result = new ArticleSharedResource();
        injectMembers(result);
        return result;
    }

    /** Injects any {@code @Inject} annotated fields in the given instance, and its supertypes. */
    @Override
    public void injectMembers(ArticleSharedResource object) {
        supertype.injectMembers(object);
    }
}
