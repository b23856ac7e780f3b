package tv.vhx.video

/** The tabs to show: the details always, the comments while the video has them. */
class VideoTabsTransform :
    suspend (VideoDetailTab.PlaybackSettingsTab.State, VideoDetailTab.CommentsTab.State?) -> List<VideoDetailTab> {
    override suspend fun invoke(
        settings: VideoDetailTab.PlaybackSettingsTab.State,
        comments: VideoDetailTab.CommentsTab.State?,
    ): List<VideoDetailTab> = listOfNotNull(VideoDetailTab.PlaybackSettingsTab(settings), comments?.let { VideoDetailTab.CommentsTab(it) })
}
