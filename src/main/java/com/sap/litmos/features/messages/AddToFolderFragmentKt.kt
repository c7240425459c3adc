@file:JvmName("AddToFolderFragmentKt")

package com.sap.litmos.features.messages

/**
 * Private to this file, so other files cannot reach these keys.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
