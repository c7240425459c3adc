/*
 * Gives access to the recording-info DAO that holds the upload queue.
 */
package com.syrovik.androidsdk.db;

public interface IDatabase {

    IRecordingInfoDao recordingInfoDao();
}
