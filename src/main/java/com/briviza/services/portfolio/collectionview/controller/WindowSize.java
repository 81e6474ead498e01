package com.briviza.services.portfolio.collectionview.controller;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The window locations one entity may use in a lifecycle pass, centred on the entity's own
 * location.
 * <p/>
 * The window is a cross: IN_VIEW in the middle, NEAR and FAR locations to the left and right
 * (neighbouring entities, or the pages of a horizontal article) and above and below (the pages of
 * a vertical article, in the IN_VIEW column only). Before a pass the collection view controller
 * resets each entity's window with its centre and the locations nearer entities have not taken
 * (the maximum size). The entity's updateWindowSize then consumes the locations it uses; whatever
 * it leaves unconsumed goes on to the entities further out. The controller then sets the content
 * lifecycle of each consumed location.
 */
public class WindowSize {
    /**
     * The horizontal axis, left to right. The index is the distance from IN_VIEW plus 2.
     */
    private static final WindowLocation[] HORIZONTAL_AXIS = {
            WindowLocation.FAR_LEFT, WindowLocation.NEAR_LEFT, WindowLocation.IN_VIEW,
            WindowLocation.NEAR_RIGHT, WindowLocation.FAR_RIGHT };

    /**
     * The vertical axis, top to bottom. The index is the distance from IN_VIEW plus 2.
     */
    private static final WindowLocation[] VERTICAL_AXIS = {
            WindowLocation.FAR_UP, WindowLocation.NEAR_UP, WindowLocation.IN_VIEW,
            WindowLocation.NEAR_DOWN, WindowLocation.FAR_DOWN };

    /**
     * Null while the entity has no place in the window.
     */
    private WindowLocation _centerLocation = WindowLocation.IN_VIEW;
    private final EnumSet<WindowLocation> _availableLocations = EnumSet.allOf(WindowLocation.class);
    private final EnumSet<WindowLocation> _consumedLocations = EnumSet.noneOf(WindowLocation.class);

    public WindowSize() {
    }

    /**
     * Starts a pass: the entity sits at the centre and may consume the available locations. A null
     * centre leaves it nothing to consume.
     */
    void reset(final WindowLocation centerLocation, final Set<WindowLocation> availableLocations) {
        _centerLocation = centerLocation;
        _availableLocations.clear();
        _consumedLocations.clear();

        if (centerLocation != null) {
            _availableLocations.addAll(availableLocations);
            _availableLocations.add(centerLocation);
        }
    }

    /**
     * The location of the entity itself, or null when it has no place in the window.
     */
    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    /**
     * The locations the entity consumed in this pass.
     */
    Set<WindowLocation> getConsumedLocations() {
        return Collections.unmodifiableSet(EnumSet.copyOf(_consumedLocations));
    }

    /**
     * Consumes only the centre location.
     */
    public void consumeCenterLocation() {
        if (_centerLocation != null) {
            _consumedLocations.add(_centerLocation);
        }
    }

    /**
     * Consumes the column of the centre: the centre and, in the IN_VIEW column, every available
     * location above and below it.
     */
    public void consumeVerticalSlice() {
        if (_centerLocation == null) {
            return;
        }

        _consumedLocations.add(_centerLocation);
        if (_centerLocation == WindowLocation.IN_VIEW) {
            for (WindowLocation location : VERTICAL_AXIS) {
                if (_availableLocations.contains(location)) {
                    _consumedLocations.add(location);
                }
            }
        }
    }

    /**
     * Consumes the horizontal locations around the centre that map to an index in
     * [minIndex, maxIndex], where the centre maps to focusIndex and each step right adds one. The
     * locations past either end are left unconsumed for the neighbouring entities. outRange
     * receives the inclusive range of indexes consumed, or -1, -1 when none.
     */
    public void unconsumeAroundHorizontalSlice(final int[] outRange, final int focusIndex, final int minIndex, final int maxIndex) {
        consumeAround(HORIZONTAL_AXIS, outRange, focusIndex, minIndex, maxIndex);
    }

    /**
     * As unconsumeAroundHorizontalSlice, along the vertical axis. Outside the IN_VIEW column only
     * the centre itself can be consumed.
     */
    public void unconsumeAroundVerticalSlice(final int[] outRange, final int focusIndex, final int minIndex, final int maxIndex) {
        consumeAround(VERTICAL_AXIS, outRange, focusIndex, minIndex, maxIndex);
    }

    /**
     * Gives every location up, so the entity gets no lifecycle calls until the next pass.
     */
    public void setLocationsToDisabled() {
        _availableLocations.clear();
        _consumedLocations.clear();
    }

    private void consumeAround(final WindowLocation[] axis, final int[] outRange, final int focusIndex, final int minIndex, final int maxIndex) {
        outRange[0] = -1;
        outRange[1] = -1;

        if (_centerLocation == null || focusIndex < minIndex || focusIndex > maxIndex) {
            return;
        }

        _consumedLocations.add(_centerLocation);
        int low = focusIndex;
        int high = focusIndex;

        final int centerPosition = indexOf(axis, _centerLocation);
        if (centerPosition >= 0) {
            // Walk outward from the centre on each side; the first location that is taken or maps
            // past the content's end stops that side.
            for (int position = centerPosition + 1; position < axis.length; position++) {
                final int index = focusIndex + position - centerPosition;
                if (index > maxIndex || !_availableLocations.contains(axis[position])) {
                    break;
                }
                _consumedLocations.add(axis[position]);
                high = index;
            }
            for (int position = centerPosition - 1; position >= 0; position--) {
                final int index = focusIndex + position - centerPosition;
                if (index < minIndex || !_availableLocations.contains(axis[position])) {
                    break;
                }
                _consumedLocations.add(axis[position]);
                low = index;
            }
        }

        outRange[0] = low;
        outRange[1] = high;
    }

    private static int indexOf(final WindowLocation[] axis, final WindowLocation location) {
        for (int i = 0; i < axis.length; i++) {
            if (axis[i] == location) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for IN_VIEW and the locations to its left and right.
     */
    static boolean isHorizontal(final WindowLocation location) {
        return indexOf(HORIZONTAL_AXIS, location) >= 0;
    }

    /**
     * The horizontal location at the given distance from IN_VIEW, or null past FAR on either side.
     */
    static WindowLocation horizontalLocationAt(final int distance) {
        final int position = distance + 2;
        return (position >= 0 && position < HORIZONTAL_AXIS.length) ? HORIZONTAL_AXIS[position] : null;
    }
}
