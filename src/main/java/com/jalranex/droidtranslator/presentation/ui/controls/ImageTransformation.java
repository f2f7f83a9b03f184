package com.jalranex.droidtranslator.presentation.ui.controls;

/**
 * The chat header's flag icon: a round crop, like the call screen's flags.
 */
public class ImageTransformation extends CircleTransform {
}
