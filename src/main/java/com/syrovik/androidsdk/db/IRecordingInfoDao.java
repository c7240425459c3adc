package com.syrovik.androidsdk.db;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * The upload queue. Every call runs on the io scheduler and answers on the main thread.
 */
public interface IRecordingInfoDao {

    Completable add(RecordingInfo info);

    Maybe<RecordingInfo> get(String token);

    Maybe<RecordingInfo> getFirst();

    Maybe<RecordingInfo> popFirst();

    Completable delete(RecordingInfo recordingInfo);

    Completable update(RecordingInfo recordingInfo);

    Flowable<RecordingInfo> getAll();

    Completable deleteAll();

    Single<Integer> count();
}
