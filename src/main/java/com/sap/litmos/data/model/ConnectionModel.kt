/*
 * Plain holder pairing an integer connection type with a connected flag.
 */
package com.sap.litmos.data.model

/**
 * This is not a data class, so two instances compare by identity.
 */
class ConnectionModel(
    val type: Int,
    val isConnected: Boolean
)
