/*
 * Pairs a LoadAt load type with the view or article target it should open.
 */
package com.briviza.services.portfolio.collectionview.controller;

public class LoadAtTarget {
    public final LoadAt.Type type;
    public final LoadAt.Target target;

    public LoadAtTarget(LoadAt.Type loadAtType, LoadAt.Target loadAtTarget) {
        type = loadAtType;
        target = loadAtTarget;
    }
}
