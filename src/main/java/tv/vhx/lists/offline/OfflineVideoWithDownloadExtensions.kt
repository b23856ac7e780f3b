package tv.vhx.lists.offline

// Low two bits are the network requirement flags
val OfflineVideoWithDownload.waitingNetworkRequirements: Boolean
    get() = requirementsNotMet and 3 != 0
