package com.briviza.services.portfolio.signal;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a change of a property. This change can only point to one property.
 * If further information is needed, subclass this class.
 */
public class PropertyChange<T> {
    /**
     * Old and new values are typed Object whatever T is; T is only the type of the changed object.
     */
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;
    private final Object _origin;
    private final T _changedObject;

    /*
     * Creates a list holding a single property change without origin.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
        return createList(changedObject, propertyName, oldValue, newValue, null);
    }

    /**
     * Returns a mutable ArrayList holding exactly one change, so callers can append more changes
     * to it.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
        List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
        changeList.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue, origin));

        return changeList;
    }

    /**
     * No argument is checked, so any of them may be null; origin is null when the four-argument
     * createList is used.
     */
    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
    	 _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
        _origin = origin;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    public Object getOrigin() {
        return _origin;
    }

}
