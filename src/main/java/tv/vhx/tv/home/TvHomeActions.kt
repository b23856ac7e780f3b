/*
 * Navigation helpers for the TV home. The builders turn a bare video or collection id into a
 * fragment target. The end actions are lambdas that navigate only when invoked later. Two steps of
 * a permissions chain and the access-denied routing are also defined here.
 */
package tv.vhx.tv.home

import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter
import tv.vhx.routing.ItemFragmentFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The Video carries only its id.
 */
private fun videoTarget(videoId: Long, contextParent: ContextParent?) =
    ItemFragmentFactory.createVideoFragment(ItemContext(Video().apply { id = videoId }, contextParent))

/**
 * The Collection carries only its id and opens as the COLLECTION_DETAIL screen.
 */
private fun collectionTarget(collectionId: Long, contextParent: ContextParent?) =
    ItemFragmentFactory.createCollectionFragment(ItemContext(Collection().apply { id = collectionId }, contextParent), Screen.COLLECTION_DETAIL)

/** Once the stack is cleared for a deep link: the home takes the focus back. */
val TvHomeActivity.navigationStackEndAction: () -> Unit
    get() = { getContentFragment()?.view?.requestFocus() }

/**
 * Returns the action; nothing navigates until the lambda is called.
 */
fun fetchVideoEndAction(navigation: NavigationController, videoId: Long, contextParent: ContextParent?): () -> Unit =
    { navigation.navigateTo(videoTarget(videoId, contextParent)) }

/**
 * Opens the event's latest video by id, with no context parent.
 */
fun liveEventEndAction(navigation: NavigationController, latestVideo: LiveEvent.LiveVideoReference): () -> Unit =
    { navigation.navigateTo(videoTarget(latestVideo.id, null)) }

fun fetchCollectionEndAction(navigation: NavigationController, contextParent: ContextParent?, collectionId: Long): () -> Unit =
    { navigation.navigateTo(collectionTarget(collectionId, contextParent)) }

/**
 * Navigates to the collection first and then to the video, so the video is the last target shown.
 */
fun collectionVideoEndAction(navigation: NavigationController, collectionId: Long, videoId: Long, contextParent: ContextParent?): () -> Unit = {
    navigation.navigateTo(collectionTarget(collectionId, contextParent))
    navigation.navigateTo(videoTarget(videoId, contextParent))
}

/** After the permissions: the site configuration, then the viewer's purchases. */
val permissionsStep2 = { _: List<Long> -> BrandInteractor.getAppConfig().singleOrError() }
/**
 * Both steps ignore their input; the previous result serves only to start the next call.
 */
val permissionsStep3 = { _: Any -> AccessApiClient.getPayPerViewStatus() }

/**
 * The target depends only on the gate action and is routed with Screen.NONE.
 */
fun accessDeniedTarget(error: ExtraFileController.ExtraFileAccessDeniedException, action: GateAction): NavigationTarget =
    GateActionRouter(Screen.NONE).getTargetFor(action)

fun NavigationController.accessDeniedNavigate(target: NavigationTarget) = navigateTo(target)
