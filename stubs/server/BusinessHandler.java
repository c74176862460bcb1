/*
 * Stand-in for the app's backend (the real server can't be had here): the page businessService.do
 * (service "business", by action) - hideFriendRalation, which removes a card from the favourite
 * cards (BizcardFavActivity): the two are no longer friends. The reply is plain text "true"/"false".
 */
package server;

class BusinessHandler implements Handler {

	private final Store store;

	BusinessHandler(Store store) {
		this.store = store;
	}

	public Reply handle(String name, Request req) {
		if ("hideFriendRalation".equals(name)) {
			Store.Account a = store.caller(req);
			String other = req.param("contactId");
			if (a == null || other == null || !store.friendsOf(a.loginId).remove(other)) {
				return Reply.text("false");
			}
			store.friendsOf(other).remove(a.loginId);
			a.friendsTime = System.currentTimeMillis();
			if (store.account(other) != null) {
				store.account(other).friendsTime = a.friendsTime;
			}
			return Reply.text("true");
		}
		return Reply.unknown();
	}
}
