package com.valrebex.bigpicturesdk.config

import com.valrebex.bigpicturesdk.utils.globalinfo.Team

/**
 * Details of the signed-in user that the client reports with every batch.
 */
interface UserInfoProvider {
    fun getSubscriptionType(): String?
    fun isStaff(): Boolean
    fun getTeams(): List<Team>?
    fun getUserId(): Long?
    fun getCreateGuestUserId(): Long?
    fun isGuestForCreate(): Boolean
    fun isInFreeTrial(): Boolean
    fun getFlags(): MutableList<String>?
}
