package com.valtatia.persomes.preview;

public final class MainActivity$$ExternalSyntheticBackport1 {}
