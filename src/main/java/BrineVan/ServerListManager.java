package BrineVan;

// Keeps the QQ platform server address (RMS "server", record 1) and gives LoginClient its
// socket:// address. The setting qq.server (MIDlet property, else System property) is used
// and stored when present; otherwise the stored address, otherwise the default.
public final class ServerListManager {
	static final String DEFAULT_ADDRESS = "socket://127.0.0.1:18001";
	private String address;

	public ServerListManager() {
		String setting = AppContext.midlet.getAppProperty("qq.server");
		if (setting == null)
			setting = System.getProperty("qq.server");
		if (setting != null) {
			address = setting;
			RecordStorage.saveServerData(ByteUtil.toUtf8(setting));
		} else {
			byte stored[] = RecordStorage.loadServerData();
			if (stored != null)
				address = ByteUtil.readUtf8(stored, 0, stored.length);
			else
				address = DEFAULT_ADDRESS;
		}
	}

	String getAddress() {
		return address;
	}
}
