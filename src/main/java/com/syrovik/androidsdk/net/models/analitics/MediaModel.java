package com.syrovik.androidsdk.net.models.analitics;

import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * Media section of an analytics event.
 */
public class MediaModel extends BaseApiModel {
}
