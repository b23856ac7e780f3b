package tv.vhx.controllers

/** The account may not be deleted. */
class ProtectedAccountException : Exception("This account is protected")
