/*
 * Contract for overlay views that take part in bindings: each exposes signals for events and for
 * property changes, can register or unregister its children with an OverlayBindingActionService,
 * and reacts to match bindings. Event and PropertyChange are plain mutable payloads naming the
 * source view together with either the event type or the property's name and value.
 */
package com.briviza.services.portfolio.content.overlays.binding;

import com.briviza.services.portfolio.articlemodel.MatchOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.content.overlays.IOverlayView;
import com.briviza.services.portfolio.signal.Signal;

/**
 * Base binding interface for binding actions on {@link com.briviza.services.portfolio.content.overlays.IOverlayView}
 */
public interface IBindableOverlayView extends IOverlayView{

    Signal<Event> getEventSignal();

    Signal<PropertyChange> getPropertyChangeSignal();

    void registerChildrenForBinding(OverlayBindingActionService bindingService);

    void unregisterChildrenForBinding(OverlayBindingActionService bindingService);

    void handleMatch(MatchOverlayBinding matchOverlayBinding, boolean mediaLoadStrategy);

    final class Event {
        public IBindableOverlayView view;
        public OnEventOverlayBinding.Type type;
    }

    final class PropertyChange {
        public IBindableOverlayView view;
        public String name;
        public String value;
    }
}
