package com.syrovik.androidsdk.net.models.videos;

import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * The "nsfw" section of a stream.
 */
public class NsfwModel extends BaseApiModel {
}
