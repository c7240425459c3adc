/*
 * Mirrors one video record as Gson reads it from JSON, with each field bound to a SerializedName
 * key and exposed through getters and setters that store and return values unchanged. Streams nest
 * as StreamModel values in three places: the default_stream object, the original_stream object and
 * the streams list. Five string constants name status values, and no method in this class compares
 * state or stateString against them.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.DeviceInfo;

import java.util.List;

@SuppressWarnings("unused")
public class VideoModel extends BaseApiModel {

    /**
     * These are String values, so match a status read from JSON with equals, not ==.
     */
    public static final String STATUS_READY = "READY";
    public static final String STATUS_VERIFIED = "VERIFIED";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_PROCESSING = "PROCESSING";
    public static final String STATUS_EMPTY = "EMPTY";

    /**
     * Primitive flags such as this default to false when the key is missing, which reads the same
     * as an explicit false.
     */
    @SerializedName("auto_crop")
    private boolean autoCrop;
    @SerializedName("device_info")
    private DeviceInfo deviceInfo;
    /**
     * Object-typed, so Gson fills it with whatever the JSON holds; a number 4 arrives as Double
     * 4.0 and a JSON object as a Map.
     */
    @SerializedName("average_rating")
    private Object averageRating;
    /**
     * maxDuration and enforceDuration are stored separately; no method here compares duration with
     * maxDuration, whatever enforceDuration holds.
     */
    @SerializedName("max_duration")
    private double maxDuration;
    @SerializedName("description")
    private String description;
    @SerializedName("video_source")
    private String videoSource;
    /**
     * A plain flag; nothing here ties it to submissionDate being non-zero.
     */
    @SerializedName("submitted")
    private boolean submitted;
    @SerializedName("video_file_name")
    private String videoFileName;
    @SerializedName("created")
    private int created;
    /**
     * A separate StreamModel from the entries in streams; nothing here checks that it also appears
     * in that list.
     */
    @SerializedName("default_stream")
    private StreamModel defaultStream;
    @SerializedName("submission_date")
    private int submissionDate;
    @SerializedName("effect_profile")
    private String effectProfile;
    /**
     * A double, so fractional JSON values are kept; a missing key reads as 0.0.
     */
    @SerializedName("default_image_selector")
    private double defaultImageSelector;
    /**
     * Boxed Boolean, unlike the other flags, so null (key missing or JSON null) stays distinct
     * from false; unboxing a null into a boolean throws NullPointerException.
     */
    @SerializedName("approved")
    private Boolean approved;
    @SerializedName("meta_profile")
    private String metaProfile;
    /**
     * Date fields here are int, read as given with no conversion, and default to 0 when absent.
     */
    @SerializedName("resubmission_date")
    private int resubmissionDate;
    @SerializedName("video_profile")
    private String videoProfile;
    @SerializedName("key")
    private String key;
    @SerializedName("hd")
    private boolean hd;
    @SerializedName("duration")
    private double duration;
    @SerializedName("enforce_duration")
    private boolean enforceDuration;
    @SerializedName("title")
    private String title;
    @SerializedName("token")
    private String token;
    /**
     * Underscore because volatile is reserved in Java; the JSON key is still volatile.
     */
    @SerializedName("volatile")
    private boolean _volatile;
    @SerializedName("stream_submission_date")
    private int streamSubmissionDate;
    @SerializedName("state")
    private int state;
    /**
     * Readable companion to state, kept apart from it; setting one does not update the other.
     */
    @SerializedName("state_string")
    private String stateString;
    @SerializedName("type")
    private String type;
    /**
     * Gson builds this as a List of String; a missing key leaves it null rather than empty, so
     * check for null before iterating.
     */
    @SerializedName("tags")
    private List<String> tags;
    /**
     * A video-level flag that sits beside each stream's own hasVideo and hasAudio; no method
     * reconciles the two levels.
     */
    @SerializedName("only_audio")
    private boolean onlyAudio;
    @SerializedName("delete_old_streams")
    private boolean deleteOldStreams;
    @SerializedName("embed_video_url")
    private String embedVideoUrl;
    /**
     * The explicit null matches the default; after deserialization it is null when the key is
     * absent and a list of StreamModel otherwise, possibly empty.
     */
    @SerializedName("streams")
    private List<StreamModel> streams = null;
    @SerializedName("original_stream")
    private StreamModel originalStream;
    /**
     * Untyped payload; getData hands back the exact object Gson produced.
     */
    @SerializedName("data")
    private Object data;
    @SerializedName("owned")
    private boolean owned;
    @SerializedName("user_language")
    private boolean userLanguage;
    @SerializedName("expiration_days")
    private Object expirationDays;
    @SerializedName("moderation_reason")
    private String moderationReason;
    /**
     * autoCrop and autoPad are independent; both can be true at once, since no setter checks the
     * other.
     */
    @SerializedName("auto_pad")
    private boolean autoPad;
    @SerializedName("embed_image_url")
    private String embedImageUrl;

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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isOnlyAudio() {
        return onlyAudio;
    }

    public void setOnlyAudio(boolean onlyAudio) {
        this.onlyAudio = onlyAudio;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(double maxDuration) {
        this.maxDuration = maxDuration;
    }

    public boolean isEnforceDuration() {
        return enforceDuration;
    }

    public void setEnforceDuration(boolean enforceDuration) {
        this.enforceDuration = enforceDuration;
    }

    public String getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(String videoSource) {
        this.videoSource = videoSource;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * Returns the held list itself, so changes a caller makes to it show up in this model.
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * Stores the given reference, so later changes to the caller's list are visible here too.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(int submissionDate) {
        this.submissionDate = submissionDate;
    }

    public Object getExpirationDays() {
        return expirationDays;
    }

    public void setExpirationDays(Object expirationDays) {
        this.expirationDays = expirationDays;
    }

    public int getResubmissionDate() {
        return resubmissionDate;
    }

    public void setResubmissionDate(int resubmissionDate) {
        this.resubmissionDate = resubmissionDate;
    }

    public int getStreamSubmissionDate() {
        return streamSubmissionDate;
    }

    public void setStreamSubmissionDate(int streamSubmissionDate) {
        this.streamSubmissionDate = streamSubmissionDate;
    }

    public boolean isUserLanguage() {
        return userLanguage;
    }

    public void setUserLanguage(boolean userLanguage) {
        this.userLanguage = userLanguage;
    }

    public boolean isDeleteOldStreams() {
        return deleteOldStreams;
    }

    public void setDeleteOldStreams(boolean deleteOldStreams) {
        this.deleteOldStreams = deleteOldStreams;
    }

    public boolean isAutoCrop() {
        return autoCrop;
    }

    public void setAutoCrop(boolean autoCrop) {
        this.autoCrop = autoCrop;
    }

    public boolean isAutoPad() {
        return autoPad;
    }

    public void setAutoPad(boolean autoPad) {
        this.autoPad = autoPad;
    }

    public boolean isHd() {
        return hd;
    }

    public void setHd(boolean hd) {
        this.hd = hd;
    }

    public Object getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Object averageRating) {
        this.averageRating = averageRating;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    /**
     * May return null; see the field for the unboxing rule.
     */
    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public String getModerationReason() {
        return moderationReason;
    }

    public void setModerationReason(String moderationReason) {
        this.moderationReason = moderationReason;
    }

    public String getEffectProfile() {
        return effectProfile;
    }

    public void setEffectProfile(String effectProfile) {
        this.effectProfile = effectProfile;
    }

    public double getDefaultImageSelector() {
        return defaultImageSelector;
    }

    public void setDefaultImageSelector(double defaultImageSelector) {
        this.defaultImageSelector = defaultImageSelector;
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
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

    public String getVideoProfile() {
        return videoProfile;
    }

    public void setVideoProfile(String videoProfile) {
        this.videoProfile = videoProfile;
    }

    public String getMetaProfile() {
        return metaProfile;
    }

    public void setMetaProfile(String metaProfile) {
        this.metaProfile = metaProfile;
    }

    public String getStateString() {
        return stateString;
    }

    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    /**
     * Returns the held list or null; the shared-reference rule of getTags applies here too.
     */
    public List<StreamModel> getStreams() {
        return streams;
    }

    public void setStreams(List<StreamModel> streams) {
        this.streams = streams;
    }

    public StreamModel getOriginalStream() {
        return originalStream;
    }

    public void setOriginalStream(StreamModel originalStream) {
        this.originalStream = originalStream;
    }

    /**
     * Returns the nested default stream, or null when the JSON had none.
     */
    public StreamModel getDefaultStream() {
        return defaultStream;
    }

    public void setDefaultStream(StreamModel defaultStream) {
        this.defaultStream = defaultStream;
    }

    public String getEmbedImageUrl() {
        return embedImageUrl;
    }

    public void setEmbedImageUrl(String embedImageUrl) {
        this.embedImageUrl = embedImageUrl;
    }

    public String getEmbedVideoUrl() {
        return embedVideoUrl;
    }

    /**
     * URLs are kept as plain strings; nothing here parses or validates them.
     */
    public void setEmbedVideoUrl(String embedVideoUrl) {
        this.embedVideoUrl = embedVideoUrl;
    }


}
