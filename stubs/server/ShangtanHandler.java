/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=shangtan` on the
 * application server. So far only the file server token that uploads need (getFileServerToken);
 * the messages, forms and comments of this service belong to later areas.
 */
package server;

class ShangtanHandler implements Handler {

	private final Store store;

	ShangtanHandler(Store store) {
		this.store = store;
	}

	public Reply handle(String name, Request req) {
		if ("getFileServerToken".equals(name)) {
			Store.Account a = store.caller(req);
			return a == null ? Reply.fail("10.106") : Reply.ok(store.fileToken(a.loginId));
		}
		return Reply.unknown();
	}
}
