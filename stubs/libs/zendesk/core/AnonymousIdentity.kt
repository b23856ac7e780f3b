// Stand-in for the Zendesk SDK's anonymous identity (no registry serves it): the requester's name and email.
package zendesk.core

class AnonymousIdentity(val name: String?, val email: String?)
