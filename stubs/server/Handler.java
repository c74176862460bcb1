/*
 * Stand-in for the app's backend (the real server can't be had here): one service of the stand-in
 * server (a `_s` service name or a *.do page), answering its methods (`_m` or `action`).
 */
package server;

interface Handler {

	/** name 是 _m 或 action；不认得的名字回 Reply.unknown() */
	Reply handle(String name, Request req) throws Exception;
}
