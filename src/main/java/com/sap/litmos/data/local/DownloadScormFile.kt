/*
 * Describes one downloaded file as a Room table row: its name, source URL and local path, byte
 * counts and percent for progress, status and cancel flag, and the user, course, module, package
 * and registration identifiers it belongs to. It also keeps engine configuration and runtime XML
 * text, with two booleans recording whether each has been synced.
 */
package com.sap.litmos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class DownloadScormFile (
    @PrimaryKey(autoGenerate = true )
    var id:Long?,
    var fileName:String?=null,
    var courseName:String?=null,
    var totalLength:Long?=0,
    var downloadedLength:Long?=0,
    var status:String?=null,
    var percentDownloaded:Int?=0,
    var moduleId:String?=null,
    var localFilePath:String?=null,
    var serverUrl:String?=null,
    var isCancel:Boolean?=false,
    var uniqueId:String?=null,
    var packageId:String?=null,
    var userId:Long?=0,
    var scormId:String?=null,
    var sent :Boolean?=false,
    var  scormEngineConfiguration :String?=null,
    var  isConfirgurationSynced :Boolean?=false,
    var  scormDescription :String?=null,
    var packageName :String?=null,
    var  registrationId :String?=null,
    var  runtimeXML :String?=null,
    var courseId : String? = null,
    var isRuntimeXMLSynced :Boolean=false,
    ) {

    // No-arg constructor
    constructor() : this(
        id = null,
        fileName = null,
        courseName = null,
        totalLength = 0,
        downloadedLength = 0,
        status = null,
        percentDownloaded = 0,
        moduleId = null,
        localFilePath = null,
        serverUrl = null,
        isCancel = false,
        uniqueId = null,
        packageId = null,
        userId = 0,
        scormId = null,
        sent = false,
        scormEngineConfiguration = null,
        isConfirgurationSynced = false,
        scormDescription = null,
        packageName = null,
        registrationId = null,
        runtimeXML = null,
        courseId = null,
        isRuntimeXMLSynced = false
    )
}
