package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@code Binding<JavascriptEventToViewerGesture>} for injecting members on JavascriptEventToViewerGesture. Note that
 * this only handles hook (field and method) injection. Constructor injection is handled separately.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture>
                                                                 implements
                                                                 MembersInjector<JavascriptEventToViewerGesture>
{
    /**
     * Filled by attach and dereferenced by injectMembers, so attach must run first.
     */
    private Binding<DpsGestureDetector> _centralGestureDetector;

    public JavascriptEventToViewerGesture$$InjectAdapter()
    {
        // The null provide key and false singleton flag make this binding inject members only,
        // under the members/ key for the class.
        super(null, "members/com.briviza.services.portfolio.webview.JavascriptEventToViewerGesture", false,
              JavascriptEventToViewerGesture.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // The key is the detector's fully qualified name, and requiredBy names this class as the
        // requester.
        _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector"
                                                                                                     ,
                                                                                      JavascriptEventToViewerGesture.class
                                                                                                     ,
                                                                                      getClass().getClassLoader());
    }

    /**
     * Adds the bindings this adapter depends on to the given sets.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // getBindings is left empty because only field injection is done.
        injectMembersBindings.add(_centralGestureDetector);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance, satisfying their dependencies using the
     * bindings provided in attach.
     */
    @Override
    public void injectMembers(JavascriptEventToViewerGesture object)
    {
        // Reads the bound detector again on each injection.
        object._centralGestureDetector = _centralGestureDetector.get();
    }
}
