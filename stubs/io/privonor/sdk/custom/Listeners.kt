// Stand-in for the Playtime rewards SDK's listeners and the partner app campaigns they receive.
package io.privonor.sdk.custom

data class PlaytimeCampaign(val packageName: String, val title: String, val coins: Int)

interface PlaytimeCampaignListener {
    fun onSuccess(campaigns: List<PlaytimeCampaign>)
    fun onError(exception: Exception)
}

interface PlaytimeRewardListener {
    fun onSuccess(rewards: List<PlaytimeCampaign>)
    fun onError(exception: Exception)
}

interface PlaytimePayoutListener {
    fun onSuccess(coins: Int)
    fun onError(exception: Exception)
}
