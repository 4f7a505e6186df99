package ru.talvovan.metaltorg.network;

import ru.talvovan.metaltorg.catalog.Element;
import ru.talvovan.metaltorg.utils.RVSLog;

/**
 * The signed-in user. Sign-in itself is outside this code: it hands the user to setCurrentUser.
 */
public class NClient {

    public static class User {
        public Element userElement;
        public int innerOrgId;
        public int innerRootElementId;

        public User(Element userElement, int innerOrgId, int innerRootElementId) {
            this.userElement = userElement;
            this.innerOrgId = innerOrgId;
            this.innerRootElementId = innerRootElementId;
        }
    }

    private static User currentUser = null;
    private static int lastInnerOrgId = -1;
    private static int lastInnerRootElementId = -1;

    public static User currentUser() {
        return currentUser;
    }

    /**
     * Null signs the user out; the inner organization and root element of the last user stay known.
     */
    public static void setCurrentUser(User user) {
        currentUser = user;
        if (user != null) {
            lastInnerOrgId = user.innerOrgId;
            lastInnerRootElementId = user.innerRootElementId;
            RVSLog.logInfo("NCL", "signed in " + (user.userElement != null ? user.userElement.getId() : -1));
        }
    }

    public static int currentOrLastInnerOrgId() {
        return currentUser != null ? currentUser.innerOrgId : lastInnerOrgId;
    }

    public static int currentOrLastInnerRootElementId() {
        return currentUser != null ? currentUser.innerRootElementId : lastInnerRootElementId;
    }

    /**
     * The text to show for a failed request: the caller's own text, never null.
     */
    public static String invalidateNetErrorText(String errorText) {
        return errorText != null ? errorText : "";
    }
}
