/*
 * Declares an empty internal class that has no members and no behavior.
 */
package tv.vhx.api.analytics.models

internal class ExternalSyntheticBackport0
