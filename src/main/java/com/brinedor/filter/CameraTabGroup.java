package com.brinedor.filter;

/** The selfie camera's capture modes, one tab each. */
public enum CameraTabGroup { Beauty, Filter, Makeup }
