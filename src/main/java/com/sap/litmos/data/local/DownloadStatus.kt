package com.sap.litmos.data.local

/** Download row statuses; the DAO's queries inline them. */
const val STATUS_DOWNLOADED = "Download Complete"
const val STATUS_DOWNLOADING = "Downloading"
const val STATUS_DOWNLOADING_SCORM = "Downloading Scorm"
