// Stand-in for the Zendesk SDK's error (no registry serves it).
package com.zendesk.service

class ErrorResponse(val reason: String)
