package tv.vhx.controllers

/** The call needs a signed-in user. */
class UserNotAuthenticatedException : Exception("No user is signed in")
