package com.valrebex.bigpicturesdk.db.migration

enum class Migration(val invoke: MutableMap<String, Any?>.() -> Unit) {
    /**
     * Moves a legacy "tsMs" payload entry to the "ts_ms" key.
     */
    TIMESTAMP_SERIALIZATION({
        if (containsKey("tsMs")) {
            this["ts_ms"] = remove("tsMs")
        }
    });
}
