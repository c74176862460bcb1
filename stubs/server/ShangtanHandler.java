/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=shangtan` on the
 * application server. So far only the file server token that uploads need (getFileServerToken);
 * the messages, forms and comments of this service belong to later areas.
 */
package server;

class ShangtanHandler implements Handler {

	private final Store store;
	/** 消息、评论、收藏、未读（NewsHandler.METHODS） */
	final NewsHandler news;
	/** 表单类型、笔记、接收人、流程（NotesHandler.METHODS） */
	final NotesHandler notes;
	/** 可分享图文的话题（ArticleHandler.METHODS） */
	final ArticleHandler articles;

	ShangtanHandler(Store store) {
		this.store = store;
		this.news = new NewsHandler(store);
		this.notes = new NotesHandler(store, news);
		this.articles = new ArticleHandler(store, news);
	}

	public Reply handle(String name, Request req) {
		if (store.square != null && (req.param("columnsCode") != null || req.param("msgIdentity", "").startsWith("MSG-SQ-"))) {
			return store.square.handle(name, req); // 发布到商圈栏目，商圈发布的详情与评论
		}
		if (NewsHandler.METHODS.contains(name)) {
			return news.handle(name, req);
		}
		if (NotesHandler.METHODS.contains(name)) {
			return notes.handle(name, req);
		}
		if (ArticleHandler.METHODS.contains(name)) {
			return articles.handle(name, req);
		}
		if ("getFileServerToken".equals(name)) {
			Store.Account a = store.caller(req);
			return a == null ? Reply.fail("10.106") : Reply.ok(store.fileToken(a.loginId));
		} else if ("listMessageOfUser".equals(name) && store.dlkHeart != null) {
			return store.dlkHeart.listMessageOfUser(req);
		}
		return Reply.unknown();
	}
}
