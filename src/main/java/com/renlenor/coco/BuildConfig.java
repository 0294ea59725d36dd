package com.renlenor.coco;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
