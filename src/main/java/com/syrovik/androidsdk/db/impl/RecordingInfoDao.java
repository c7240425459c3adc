/*
 * Wraps each blocking Room DAO call in an RxJava type that does the work on the io scheduler and
 * delivers results on the Android main thread. Nothing touches the database until the returned
 * stream is subscribed, because every call is deferred through fromAction, fromCallable or
 * fromIterable. popFirst composes getFirst and delete, so the read and the removal are two
 * separate database calls.
 */
package com.syrovik.androidsdk.db.impl;

import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.IRoomRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Dao facade to add RxJava to method return types
 */
public class RecordingInfoDao implements IRecordingInfoDao {

    private IRoomRecordingInfoDao roomDao;

    public RecordingInfoDao(IRoomRecordingInfoDao roomDao){
        this.roomDao = roomDao;
    }

    @Override
    public Completable add(RecordingInfo info) {
        // An exception thrown by the Room call reaches subscribers as onError rather than being
        // thrown here.
        return withSchedulers(Completable.fromAction(() ->
                roomDao.add(info)
        ));
    }

    @Override
    public Maybe<RecordingInfo> get(String token) {
        // When no row has this token, roomDao.get returns null and this Maybe completes empty
        // instead of emitting.
        return withSchedulers(Maybe.fromCallable(() ->
                roomDao.get(token)
        ));
    }

    @Override
    public Maybe<RecordingInfo> getFirst() {
        return withSchedulers(Maybe.fromCallable(() ->
                roomDao.getFirst()
        ));
    }

    @Override
    public Maybe<RecordingInfo> popFirst() {
        // On an empty table getFirst completes empty and nothing is deleted. Otherwise the row is
        // deleted first and only then re-emitted, so a failed delete ends in onError without the
        // record being emitted.
        return withSchedulers(getFirst()
                .flatMap(info -> delete(info).andThen(Maybe.just(info)))
        );
    }

    @Override
    public Completable delete(RecordingInfo recordingInfo) {
        return withSchedulers(Completable.fromAction(() ->
                roomDao.delete(recordingInfo)
        ));
    }

    @Override
    public Completable update(RecordingInfo recordingInfo) {
        return withSchedulers(Completable.fromAction(() ->
                roomDao.update(recordingInfo)
        ));
    }

    @Override
    public Flowable<RecordingInfo> getAll() {
        // The iterator lambda runs roomDao.getAll at subscription, loading every row into a list
        // before emitting them one at a time.
        return withSchedulers(Flowable.fromIterable(() ->
                roomDao.getAll().iterator()
        ));
    }

    @Override
    public Completable deleteAll() {
        return withSchedulers(Completable.fromAction(() ->
                roomDao.deleteAll()
        ));
    }

    @Override
    public Single<Integer> count() {
        return withSchedulers(Single.fromCallable(() ->
            roomDao.count()
        ));
    }

    /**
     * subscribeOn(io) moves the blocking call off the subscribing thread, and
     * observeOn(mainThread) delivers values, completion and errors on the Android main thread. The
     * overloads below apply the same pair to the other types.
     */
    private Completable withSchedulers(Completable completable) {
        return completable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private  <T> Maybe<T> withSchedulers(Maybe<T> maybe) {
        return maybe
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private  <T> Single<T> withSchedulers(Single<T> single) {
        return single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private  <T> Flowable<T> withSchedulers(Flowable<T> flowable) {
        return flowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
