package com.syrovik.androidsdk.ui.theming;

/**
 * Look of the player, kept in PlayerConfig.
 */
public class PlayerStyle {
}
