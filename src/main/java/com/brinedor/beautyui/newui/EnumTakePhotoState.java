package com.brinedor.beautyui.newui;

/** The capture mode of the photo cameras: one for each selfie tab, and the face-swap photo. */
public enum EnumTakePhotoState { CAPTURE_BEAUTY, CAPTURE_FILTER, CAPTURE_MAKEUP, CAPTURE_PHOTO }
