package tv.vhx.billing

/** The app store's receipt of a purchase, sent to the site to grant access. */
class ReceiptData
