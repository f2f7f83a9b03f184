package com.jalranex.droidtranslator.presentation.ui.controls;

/**
 * The chat list's country flag: a round crop, like the call screen's flags.
 */
public class FlagTransformation extends CircleTransform {
}
