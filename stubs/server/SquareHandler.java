/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=square` on the
 * website (the square of posts). So far only the file server token that uploads need
 * (getFileServerToken); the posts themselves belong to a later area.
 */
package server;

class SquareHandler implements Handler {

	private final Store store;

	SquareHandler(Store store) {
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
