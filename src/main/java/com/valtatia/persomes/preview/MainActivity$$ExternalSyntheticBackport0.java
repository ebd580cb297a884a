/*
 * Declares an empty final class in the same package as the activity.
 */
package com.valtatia.persomes.preview;

/**
 * Has no fields, methods or constructors beyond the default one.
 */
public final class MainActivity$$ExternalSyntheticBackport0 {}
