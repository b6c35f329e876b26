package BrineVan;

// Holds the QQ session id (SID) that the platform server hands out at sign-in.
public final class SessionHandler {
	private String sessionId = null;

	public String getSessionId() {
		return sessionId;
	}

	void setSessionId(String sid) {
		sessionId = sid;
	}
}
