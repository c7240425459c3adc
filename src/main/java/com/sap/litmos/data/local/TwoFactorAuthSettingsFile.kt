/*
 * Room entity holding two-factor authentication settings for one domain and user: whether it is
 * required, integer frequency and method codes, a key stored in googleAuthKey, a message, and an
 * expiry date kept as a string.
 */
package com.sap.litmos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null id lets Room generate the key on insert, which is the state the no-arg constructor
 * produces.
 */
@Entity
class TwoFactorAuthSettingsFile (
    @PrimaryKey(autoGenerate = true )
    var id:Long?,
    var domainName:String?=null,
    var currentUserName:String?=null,
    var message:String?=null,
    var isTwoFactorAuthRequired:Boolean?=false,
    var frequency:Int?=0,
    var method:Int?=0,
    var googleAuthKey:String?=null,
    var frequencyExpireDate:String?=null,
)  {

    // No-arg constructor
    constructor() : this(
        id = null,
        domainName = null,
        currentUserName = null,
        message = null,
        isTwoFactorAuthRequired = false,
        frequency = 0,
        method = 0,
        googleAuthKey = null,
        frequencyExpireDate = null
    )
}
