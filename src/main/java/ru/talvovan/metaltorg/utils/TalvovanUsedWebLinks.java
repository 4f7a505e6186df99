package ru.talvovan.metaltorg.utils;

/**
 * The server's URLs. The server address is the setting "talvovan.server" (a system property), for
 * example http://127.0.0.1:8080; set empty, the app has no server links.
 */
public class TalvovanUsedWebLinks {

    public static final String SERVER_SETTING = "talvovan.server";
    public static final String DEFAULT_SERVER = "https://communities.example";

    public static String getServerAddress() {
        return System.getProperty(SERVER_SETTING, DEFAULT_SERVER);
    }

    public static String getUrlCreateCommunity() {
        return getUrl("/api/community/create");
    }

    public static String getUrlChangeCommunityUniqueName() {
        return getUrl("/api/community/change_unique_name");
    }

    public static String getUrlInviteUsersToCommunity() {
        return getUrl("/api/community/invite_users");
    }

    private static String getUrl(String path) {
        String server = getServerAddress();
        if (server == null || server.length() == 0)
            return "";
        return server + path;
    }
}
