/*
 * Mirrors one stream of a video as Gson reads it from JSON, with each field bound to a
 * SerializedName key and exposed through getters and setters that store and return values
 * unchanged. Several facts arrive twice, as an int code and as a readable string (state and
 * state_string, streamable and streamable_string, creation_type and creation_type_string), and the
 * class keeps both without relating them. Nested objects are typed as NsfwModel and
 * AudioTranscriptionModel, while fields with no fixed shape are plain Object.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.List;

@SuppressWarnings("unused")
public class StreamModel extends BaseApiModel {

    /**
     * Primitive fields fall back to 0 or false when the JSON omits the key, so a missing value
     * cannot be told apart from a real zero or false.
     */
    @SerializedName("created")
    private int created;
    @SerializedName("type")
    private String type;
    @SerializedName("streamable_string")
    private String streamableString;
    @SerializedName("creation_type_string")
    private String creationTypeString;
    /**
     * Readable form of state; neither is derived from the other, so a setter call on one leaves
     * the other as it was.
     */
    @SerializedName("state_string")
    private String stateString;
    @SerializedName("video_has_audio")
    private boolean videoHasAudio;
    @SerializedName("video_height")
    private int videoHeight;
    @SerializedName("has_audio")
    private boolean hasAudio;
    @SerializedName("owned")
    private boolean owned;
    @SerializedName("token")
    private String token;
    @SerializedName("key")
    private String key;
    /**
     * Kept as a String rather than a nested StreamModel, like default_stream_id, so no linked
     * stream object is built here.
     */
    @SerializedName("parent_stream")
    private String parentStream;
    @SerializedName("video_token")
    private String videoToken;
    /**
     * Named with an underscore because volatile is a Java keyword; the SerializedName maps it back
     * to the JSON key volatile.
     */
    @SerializedName("volatile")
    private boolean _volatile;
    @SerializedName("state")
    private int state;
    /**
     * A double, so a fractional value such as 12.5 is read as is; an int field would make Gson
     * reject it.
     */
    @SerializedName("duration")
    private double duration;
    @SerializedName("video_profile_transcoding")
    private String videoProfileTranscoding;
    @SerializedName("video_sub_type")
    private String videoSubType;
    @SerializedName("effect_profile")
    private String effectProfile;
    @SerializedName("video_width")
    private int videoWidth;
    @SerializedName("has_image")
    private boolean hasImage;
    /**
     * Nested object that Gson builds as an NsfwModel; it stays null when the key is absent or
     * null.
     */
    @SerializedName("nsfw")
    private NsfwModel nsfw;
    @SerializedName("default_stream_id")
    private String defaultStreamId;
    @SerializedName("audio_transcription")
    private AudioTranscriptionModel audioTranscription;
    /**
     * Typed Object, so Gson keeps whatever JSON arrives: an array becomes a List, an object a Map
     * and a number a Double, so 3 comes back as 3.0.
     */
    @SerializedName("audio_keywords")
    private Object audioKeywords;
    @SerializedName("submission_date")
    private int submissionDate;
    @SerializedName("push_services_success")
    private Object pushServicesSuccess = null;
    @SerializedName("creation_type")
    private int creationType;
    /**
     * Sizes are int and hold at most 2,147,483,647; Gson rejects a larger JSON number instead of
     * wrapping it.
     */
    @SerializedName("audio_size")
    private int audioSize;
    @SerializedName("streamable")
    private int streamable;
    @SerializedName("image_size")
    private int imageSize;
    @SerializedName("has_video")
    private boolean hasVideo;

    @SerializedName("video_size")
    private int videoSize;
    @SerializedName("video_type")
    private String videoType;
    @SerializedName("video_analysis")
    private Object videoAnalysis;
    @SerializedName("subtitles")
    private Object subtitles;

    public boolean isVolatile() {
        return _volatile;
    }

    public void setVolatile(final boolean _volatile) {
        this._volatile = _volatile;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getCreationType() {
        return creationType;
    }

    public void setCreationType(int creationType) {
        this.creationType = creationType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStreamable() {
        return streamable;
    }

    public void setStreamable(int streamable) {
        this.streamable = streamable;
    }

    /**
     * Returned exactly as deserialized, so callers check its runtime type (Map, List or boxed
     * value) before use.
     */
    public Object getVideoAnalysis() {
        return videoAnalysis;
    }

    public void setVideoAnalysis(Object videoAnalysis) {
        this.videoAnalysis = videoAnalysis;
    }

    public AudioTranscriptionModel getAudioTranscription() {
        return audioTranscription;
    }

    public void setAudioTranscription(AudioTranscriptionModel audioTranscription) {
        this.audioTranscription = audioTranscription;
    }

    public Object getAudioKeywords() {
        return audioKeywords;
    }

    public void setAudioKeywords(Object audioKeywords) {
        this.audioKeywords = audioKeywords;
    }

    public Object getPushServicesSuccess() {
        return pushServicesSuccess;
    }

    /**
     * Takes a List but stores it in an Object field, so getPushServicesSuccess returns Object and
     * callers cast; a deserialized value keeps whatever shape Gson gave it.
     */
    public void setPushServicesSuccess(List<Object> pushServicesSuccess) {
        this.pushServicesSuccess = pushServicesSuccess;
    }

    public String getDefaultStreamId() {
        return defaultStreamId;
    }

    public void setDefaultStreamId(String defaultStreamId) {
        this.defaultStreamId = defaultStreamId;
    }

    public String getEffectProfile() {
        return effectProfile;
    }

    public void setEffectProfile(String effectProfile) {
        this.effectProfile = effectProfile;
    }

    public String getVideoProfileTranscoding() {
        return videoProfileTranscoding;
    }

    public void setVideoProfileTranscoding(String videoProfileTranscoding) {
        this.videoProfileTranscoding = videoProfileTranscoding;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getVideoSubType() {
        return videoSubType;
    }

    public void setVideoSubType(String videoSubType) {
        this.videoSubType = videoSubType;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public int getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(int audioSize) {
        this.audioSize = audioSize;
    }

    public int getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(int videoSize) {
        this.videoSize = videoSize;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * hasVideo, hasImage and hasAudio are independent flags; nothing here ties them to the size
     * fields such as videoSize.
     */
    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    /**
     * videoHasAudio comes from its own key and is stored apart from hasAudio; no method combines
     * the two.
     */
    public boolean isVideoHasAudio() {
        return videoHasAudio;
    }

    public void setVideoHasAudio(boolean videoHasAudio) {
        this.videoHasAudio = videoHasAudio;
    }

    public NsfwModel getNsfw() {
        return nsfw;
    }

    public void setNsfw(NsfwModel nsfw) {
        this.nsfw = nsfw;
    }

    public int getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(int submissionDate) {
        this.submissionDate = submissionDate;
    }

    /**
     * Typed Object here, while PlayingQueueModel carries a typed SubtitlesModel; nothing in this
     * class converts between them.
     */
    public Object getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(Object subtitles) {
        this.subtitles = subtitles;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public String getCreationTypeString() {
        return creationTypeString;
    }

    public void setCreationTypeString(String creationTypeString) {
        this.creationTypeString = creationTypeString;
    }

    public String getStreamableString() {
        return streamableString;
    }

    public void setStreamableString(String streamableString) {
        this.streamableString = streamableString;
    }

    public String getStateString() {
        return stateString;
    }

    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    public String getVideoToken() {
        return videoToken;
    }

    public void setVideoToken(String videoToken) {
        this.videoToken = videoToken;
    }

    public String getParentStream() {
        return parentStream;
    }

    public void setParentStream(String parentStream) {
        this.parentStream = parentStream;
    }
}
