package com.daimajia.swipe.util;

/**
 * Stand-in for the daimajia swipe layout 1.1.x Attributes: the item manager's mode. Single keeps at
 * most one row open; Multiple lets rows open independently.
 */
public class Attributes {
    public enum Mode { Single, Multiple }
}
