package com.syrovik.androidsdk.net.models;

import java.io.Serializable;

/**
 * Base of every model sent to or read from the API. Serializable, so models travel in intents.
 */
public abstract class BaseApiModel implements Serializable {
}
