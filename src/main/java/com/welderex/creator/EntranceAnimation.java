/*
 * Declares six entrance effects as enum constants.
 */
package com.welderex.creator;

/**
 * Supported entrance effects.
 */
public enum EntranceAnimation {
    FADE_IN,
    SCALE_IN,
    SLIDE_IN,
    SLIDE_IN_FROM_RIGHT,
    SLIDE_IN_FROM_TOP,
    SLIDE_IN_FROM_BOTTOM
}
