/*
 * Declares an empty final class in the preview package that has no fields or methods.
 */
package com.valtatia.persomes.preview;

public final class MediaCache$$ExternalSyntheticBackport0{}
