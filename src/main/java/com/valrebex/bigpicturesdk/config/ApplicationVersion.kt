/*
 * Turns a dotted version string into a Version that holds the original text and its three parts.
 * Construction fails with IllegalArgumentException for any other shape. Parsing happens in init:
 * the string is split on dots, the part count is checked, and then each part is checked for
 * blankness.
 */
package com.valrebex.bigpicturesdk.config

class ApplicationVersion(versionString: String) {

    val version: Version

    init {
        // Parts stay strings and are not checked as numbers, so "1.2.x" is accepted; only blank
        // parts such as in "1..3" are rejected.
        versionString.parseToIntegerComponents()
            .also { parsedVersionParts ->

                this.version = Version(
                    versionString,
                    parsedVersionParts.first,
                    parsedVersionParts.second,
                    parsedVersionParts.third
                )
            }
    }
    private fun String.parseToIntegerComponents(): Triple<String, String, String> {
        return this.split('.')
            .also {
                if (it.count() != VERSION_COMPONENTS_COUNT) {
                    throwVersionParsingException(this)
                }
                require(it.count() == VERSION_COMPONENTS_COUNT)
            }
            .run {
                Triple(
                    this[0].validateVersionPart(this@parseToIntegerComponents),
                    this[1].validateVersionPart(this@parseToIntegerComponents),
                    this[2].validateVersionPart(this@parseToIntegerComponents)
                )
            }
    }

    private fun String.validateVersionPart(fullVersion: String): String = this.also {
        if (isBlank()) {
            throwVersionParsingException(fullVersion)
        }
    }

    /**
     * Because it returns Nothing, calls in if-blocks end execution there.
     */
    private fun throwVersionParsingException(version: String): Nothing =
        throw IllegalArgumentException(
            "Unexpected version format passed to Big Picture. Received: $version. Expected x.x.x"
        )

    private companion object {
        private const val VERSION_COMPONENTS_COUNT = 3
    }
}
